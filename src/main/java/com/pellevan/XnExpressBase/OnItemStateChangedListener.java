package com.pellevan.XnExpressBase;

import android.view.View;
import android.widget.AdapterView;

/**
 * Callback reporting that an adapter view item's selected state changed, with its position and new
 * state.
 */
public interface OnItemStateChangedListener {
	public void OnItemStateChanged(final AdapterView<?> parent, final View view, int position, boolean selected);
}
