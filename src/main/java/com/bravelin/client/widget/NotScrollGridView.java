/*
 * Grid view that grows to the full height of its rows instead of scrolling inside a bounded
 * height.
 */
package com.bravelin.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NotScrollGridView extends GridView{

	public NotScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NotScrollGridView(Context context) {
		super(context);
	}

	public NotScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The largest size a MeasureSpec holds, since the mode takes the top two bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
