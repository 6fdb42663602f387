/*
 * Launches the base main activity, setting the shared static Config.isPro flag to true before the
 * inherited onCreate runs.
 */
package com.pellevan.XnExpressPro;

import android.os.Bundle;

import com.pellevan.XnExpressBase.Config;

public class MainActivity extends com.pellevan.XnExpressBase.MainActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Config.isPro = true;
		super.onCreate(savedInstanceState);
	}
}
