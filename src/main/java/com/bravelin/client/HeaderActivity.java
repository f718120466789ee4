/*
 * Activity base for screens with a shared header bar. Each setContentView(int) call looks up the
 * title and the text and image variants of the left and right buttons in the new layout. The
 * setters then switch which variant is visible. A subclass must set a layout that contains these
 * ids before calling the setters, or findViewById leaves the fields null. leftBtnClick closes the
 * activity; rightBtnClick and leftBtnClickFinish do nothing here.
 */
package com.bravelin.client;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderActivity extends DbBaseActivity {
	private FrameLayout headerLayout;
	private RelativeLayout headerButtonLayout;
	private Button leftButton;
	private ImageButton leftButtonImg;
	private Button rightButton;
	private ImageButton rightButtonImg;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The lookup runs after super so the new layout's views exist; only this overload is
		// overridden, so setContentView(View) leaves the header fields unset.
		initHeaderViews();
	}


	protected void initHeaderViews(){
		headerLayout = (FrameLayout) this.findViewById(R.id.header);
		headerButtonLayout = (RelativeLayout) this.findViewById(R.id.headerButtonLayout);
		leftButton = (Button) this.findViewById(R.id.headerLeftButton);
		leftButtonImg = (ImageButton) this.findViewById(R.id.headerLeftButtonImg);
		rightButton = (Button) this.findViewById(R.id.headerRightButton);
		rightButtonImg = (ImageButton) this.findViewById(R.id.headerRightButtonImg);
		titleView = (TextView) this.findViewById(R.id.headerTitleView);
	}

	public void rightBtnClick(View v) {

	}

	public void leftBtnClick(View v) {
		this.finish();
	}

	public void leftBtnClickFinish(View v) {
		
	}
	
	public void hideRightButton() {
		rightButton.setVisibility(View.GONE);
		rightButtonImg.setVisibility(View.GONE);
	}
	
	/**
	 * The text variant is shown and the image variant hidden, the reverse of setHeaderIcon.
	 */
	public void showRightButton(String btnTitle) {
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(btnTitle);
		rightButtonImg.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the image variant of the left button with this drawable and hides the text variant.
	 */
	public void setHeaderIcon(int resId) {
		leftButtonImg.setImageResource(resId);
		leftButtonImg.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.GONE);
	}

	public void setHeaderTitle(String title){
		titleView.setText(title);
	}
	
	public Button getRightButton(){
		return this.rightButton;
	}
}
