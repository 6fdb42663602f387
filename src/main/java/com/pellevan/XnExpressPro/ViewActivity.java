/*
 * Opens the base view activity, setting the shared static Config.isPro flag to true ahead of the
 * inherited onCreate.
 */
package com.pellevan.XnExpressPro;

import android.os.Bundle;

import com.pellevan.XnExpressBase.Config;

public class ViewActivity extends com.pellevan.XnExpressBase.ViewActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Config.isPro = true;
		super.onCreate(savedInstanceState);
	}
}
