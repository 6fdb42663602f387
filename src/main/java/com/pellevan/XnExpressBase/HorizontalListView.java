package com.pellevan.XnExpressBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

/**
 * A horizontal strip of adapter views: the framework's Gallery, which scrolls sideways and gives
 * item click and selection events. The selection is the item last set or tapped, and a tap reports
 * it as selected; the Gallery's own selection, which follows the centred item while the strip
 * scrolls, is neither reported nor returned.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {
	private int mSelection;
	private OnItemSelectedListener mOnItemSelectedListener;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalListView(Context context) {
		super(context);
	}

	@Override
	public void setSelection(int position) {
		mSelection = position;
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mSelection - getFirstVisiblePosition());
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemSelectedListener != null) mOnItemSelectedListener.onItemSelected(this, view, position, id);
		return super.performItemClick(view, position, id);
	}
}
