package com.pellevan.XnExpressBase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A horizontal strip of adapter views: the framework's Gallery, which scrolls sideways and gives
 * item click and selection events.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalListView(Context context) {
		super(context);
	}
}
