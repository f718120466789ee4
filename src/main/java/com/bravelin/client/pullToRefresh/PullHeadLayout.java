/*
 * Header shown above a pulled-down view. It inflates a layout with a pull arrow, a refreshing
 * icon, a state icon and a label, and setState switches among three states that set the label and
 * decide which icon shows and animates. init loads two rotate animations and gives both a linear
 * interpolator, so the arrow flip and the spin turn at a constant speed. The owning layout reads
 * getState to choose transitions and calls clearIconAnimation once the header has fully retracted.
 */
package com.bravelin.client.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravelin.client.R;

public class PullHeadLayout extends FrameLayout {

	private int state = STATE_NORMAL;
	private TextView stateText;
	private View pullIcon;
	private View refreshingIcon;
	private View stateIcon;//state icon
	private RotateAnimation reverseAnim, rotateAnim;

	public PullHeadLayout(Context context) {
		super(context);
		init(context);
	}

	public PullHeadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullHeadLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * UP_REFRESH only flips the pull arrow and changes the text. NORMAL clears that animation so
	 * the arrow returns to its resting direction, and stops and hides the refreshing icon.
	 */
	protected void setState(int s) {
		this.state = s;
		// A value other than the three constants is stored but leaves the views untouched.
		// UP_REFRESH does not change stateIcon or refreshingIcon, so their look carries over from
		// the previous state.
		switch (state) {
		case STATE_NORMAL:
			stateIcon.setVisibility(View.GONE);
			stateText.setText(R.string.pull_to_refresh);
			pullIcon.clearAnimation();
			pullIcon.setVisibility(View.VISIBLE);
			refreshingIcon.clearAnimation();
			refreshingIcon.setVisibility(View.GONE);
			break;
		case STATE_UP_REFRESH:
			stateText.setText(R.string.release_to_refresh);
			pullIcon.startAnimation(reverseAnim);
			break;
		case STATE_REFRESHING:
			pullIcon.clearAnimation();
			refreshingIcon.setVisibility(View.VISIBLE);
			pullIcon.setVisibility(View.INVISIBLE);
			refreshingIcon.startAnimation(rotateAnim);
			stateText.setText(R.string.refreshing);
			break;
		}
	}

	public int getState() {
		return state;
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.refresh_head, this);
		setBackgroundColor(0xfff2f2f2);
		pullIcon = findViewById(R.id.pull_icon);
		stateText = (TextView) findViewById(R.id.state_tv);
		refreshingIcon = findViewById(R.id.refreshing_icon);
		stateIcon = findViewById(R.id.state_iv);
		// Both casts require the animation resources to have a rotate root, or init throws a
		// ClassCastException.
		reverseAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.reverse_anim);
		rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
		LinearInterpolator lir = new LinearInterpolator();
		reverseAnim.setInterpolator(lir);
		rotateAnim.setInterpolator(lir);
	}

	/**
	 * Only the pull arrow is cleared here. A spin running on the refreshing icon keeps going until
	 * setState(NORMAL).
	 */
	public void clearIconAnimation() {
		pullIcon.clearAnimation();
	}

	static final int STATE_NORMAL = 0;
	static final int STATE_UP_REFRESH = 1;
	static final int STATE_REFRESHING = 2;
}
