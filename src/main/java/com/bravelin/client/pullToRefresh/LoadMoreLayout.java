/*
 * Footer view that shows a list's load-more status. It inflates a layout holding a spinning icon
 * and a label, and setState maps one of five integer states to the icon's visibility and animation
 * and to the label text. The animation is bound to the icon once in init, and setState only starts
 * or cancels it after that. getState returns the last value passed to setState.
 */
package com.bravelin.client.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.client.R;

public class LoadMoreLayout extends FrameLayout {
	private int state = STATE_NORMAL;
	private ImageView loadingIcon;
	private TextView  stateText;
	private RotateAnimation loadingAnim;

	public LoadMoreLayout(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.load_more, this);
		setBackgroundColor(0xfff2f2f2);
		loadingIcon = (ImageView) findViewById(R.id.loading_icon);
		stateText = (TextView) findViewById(R.id.loadstate_tv);
		loadingAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.loading_anim);
		// Binding the animation here lets setState start and cancel it without attaching it again.
		// init must run before any setState call, because every branch uses these fields.
		loadingIcon.setAnimation(loadingAnim);
	}

	public int getState() {
		return state;
	}

	static final int STATE_NORMAL = 0;
	static final int STATE_LOADING = 1;
	static final int STATE_NOTHING = 2;
	static final int STATE_LOAD_FAIL = 3;
	static final int STATE_NO_MORE = 4;

	protected void setState(int state) {
		this.state = state;
		// A value other than the five constants is still stored in state but changes nothing on
		// screen. NOTHING hides both the icon and the label with GONE. The other non-loading
		// states keep the icon INVISIBLE, so it still holds its space beside the text.
		switch (state) {
		case STATE_NORMAL:
			loadingAnim.cancel();
			loadingIcon.setVisibility(View.INVISIBLE);
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.more);
			break;
		case STATE_LOADING:
			loadingIcon.setVisibility(View.VISIBLE);
			loadingAnim.start();
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.loading);
			break;
		case STATE_NOTHING:
			loadingAnim.cancel();
			loadingIcon.setVisibility(View.GONE);
			stateText.setVisibility(View.GONE);
			break;
		case STATE_LOAD_FAIL:
			loadingAnim.cancel();
			loadingIcon.setVisibility(View.INVISIBLE);
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.loading_fail);
			break;
		case STATE_NO_MORE:
			loadingAnim.cancel();
			loadingIcon.setVisibility(View.INVISIBLE);
			stateText.setText(R.string.str_nomore);
			stateText.setVisibility(View.VISIBLE);
			break;
		}
	}
}
