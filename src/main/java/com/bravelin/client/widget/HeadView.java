/*
 * Title bar that inflates its header layout into itself and caches the header, the button row, the
 * title and the left and right buttons, each in a text and an image variant. The setters for a
 * side switch which variant is visible, and the click setters wire up both variants, so a click
 * works whichever one is shown. The getters return the live child views, so changes made through
 * them bypass that pairing.
 */
package com.bravelin.client.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.client.R;

/**
 * 描述：A1Head 标题view
 */
public class HeadView extends FrameLayout {

	private String TAG = "TitleBarView";
	private Context context;

	private FrameLayout header;// 头部
	private RelativeLayout headerButtonLayout;// 按钮布局
	private Button headerLeftButton;
	private ImageButton headerLeftButtonImg;
	private Button headerRightButton;
	private ImageButton headerRightButtonImg;
	private TextView headerTitleView;

	public HeadView(Context context) {
		this(context, null);
	}

	public HeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @param context Current context
	 * @param attrs XML attributes
	 * @param defStyleAttr default style attribute
	 */
	public HeadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		context.obtainStyledAttributes(attrs, R.styleable.HeadView).recycle();
		// The context must be stored before initViews, which inflates the layout with it.
		this.context = context;
		initViews();
	}

	/**
	 * Inflating with this view as root adds the layout's children here, so the lookups below
	 * search them. An id missing from the layout leaves its field null, and the matching setter
	 * then throws NullPointerException.
	 */
	private void initViews() {
		// 加载布局
		LayoutInflater.from(context).inflate(R.layout.a1_head, this);
		// 头部
		header = (FrameLayout) findViewById(R.id.header);
		// 按钮布局
		headerButtonLayout = (RelativeLayout) findViewById(R.id.headerButtonLayout);
		// 初始化按钮控件
		headerLeftButton = (Button) findViewById(R.id.headerLeftButton);
		headerLeftButtonImg = (ImageButton) findViewById(R.id.headerLeftButtonImg);
		headerRightButton = (Button) findViewById(R.id.headerRightButton);
		headerRightButtonImg = (ImageButton) findViewById(R.id.headerRightButtonImg);
		// 标题
		headerTitleView = (TextView) findViewById(R.id.headerTitleView);
	}

	/**
	 * 功能：设置头部右边Button的点击事件
	 */
	public void setRightBtnClick(OnClickListener listener) {
		// The same listener goes on both variants, so the click still works after switching
		// between text and image.
		headerRightButton.setOnClickListener(listener);
		headerRightButtonImg.setOnClickListener(listener);
	}

	/**
	 * 功能：设置头部左边Button的点击事件
	 */
	public void setLeftBtnClick(OnClickListener listener) {
		headerLeftButton.setOnClickListener(listener);
		headerLeftButtonImg.setOnClickListener(listener);
	}

	/**
	 * 功能：隐藏左边按钮
	 */
	public void hideLeftButtons() {
		headerLeftButton.setVisibility(View.GONE);
		headerLeftButtonImg.setVisibility(View.GONE);
	}


	/**
	 * Shows the text variant of the left button again, the opposite of hideLeftButtons.
	 */
	public void showLeftButton() {
		// Only the text variant comes back; after hideLeftButtons the image button stays gone.
		headerLeftButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 功能：隐藏右边按钮
	 */
	public void hideRightButtons() {
		headerRightButton.setVisibility(View.GONE);
		headerRightButtonImg.setVisibility(View.GONE);
	}

	/**
	 * 功能：设置头部右边按钮的文字
	 */
	public void setRightBntText(String text) {
		// Sets the text and hides the image, but does not change the text button's own visibility,
		// so after setRightBntImg or hideRightButtons it stays hidden.
		headerRightButton.setText(text);
		headerRightButtonImg.setVisibility(View.GONE);
	}

	/**
	 * 功能：设置头部左边按钮的resource-id.
	 */
	public void setLeftBntImg(int iconRes) {
		// Switches the left side to its image variant; showLeftButton switches it back to text.
		headerLeftButton.setVisibility(View.GONE);
		headerLeftButtonImg.setVisibility(View.VISIBLE);
		headerLeftButtonImg.setImageResource(iconRes);
	}

	/**
	 * 功能：设置头部右边按钮的resource-id.
	 */
	public void setRightBntImg(int iconRes) {
		// Like setLeftBntImg, the text button is hidden and the image shown.
		headerRightButton.setVisibility(View.GONE);
		headerRightButtonImg.setVisibility(View.VISIBLE);
		headerRightButtonImg.setImageResource(iconRes);
	}

	/**
	 * 功能：设置头部标题栏
	 */
	public void setHeaderTitle(String title) {
		headerTitleView.setText(title);
	}

	/**
	 * 功能：获取头部标题
	 */
	 public String getHeaderTitle() {
		return headerTitleView.getText().toString();
	}

	/**
	 * 功能：获取头部左边按钮文本
	 */
	public String getHeaderLeftTitle(){
		return headerLeftButton.getText().toString();
	}
	
	/**
	 * 功能：设置头部标题栏
	 */
	public void setHeaderTitle(int titleRes) {
		// The int is a string resource id, which the TextView resolves.
		headerTitleView.setText(titleRes);
	}

	/**
	 * 功能：获取头部
	 */
	public ViewGroup getHeaderLayout() {
		return header;
	}

	/**
	 * 功能：获取头部左边Button
	 */
	public Button getHeaderLeftButton() {
		// Only the text variants are exposed; the image buttons have no getters.
		return headerLeftButton;
	}

	/**
	 * 功能：获取头部右边Button
	 */
	public Button getHeaderRightButton() {
		return headerRightButton;
	}

	/**
	 * 功能：获取头部标题
	 */
	public TextView getHeaderTitleView() {
		return headerTitleView;
	}

	/**
	 * 功能：获取头部按钮布局
	 */
	public RelativeLayout getHeaderButtonLayout() {
		return headerButtonLayout;
	}

	/**
	 * 功能：设置头部标题栏的监听事件
	 */
	public void setHeaderTitleOnclick(OnClickListener onClickListener) {
		headerTitleView.setOnClickListener(onClickListener);
	}

	public void setLeftBtnCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Each drawable gets its intrinsic size as bounds, and null removes the drawable on that
		// side.
		headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	public void setRightBtnCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		headerRightButton.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	public void setHeaderTitleCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		headerTitleView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}
}
