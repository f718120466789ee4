/*
 * EditText that shows a clear icon at its right end only while it has focus and holds text, and
 * empties itself when that icon area is tapped. Every constructor reaches initClearIcon, which
 * registers the view as its own focus listener and text watcher. Both callbacks lead to
 * onFocusChange, which adds or removes the right compound drawable through setClearIconVisible.
 */
package com.bravelin.client.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.bravelin.client.R;

public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    /**
     * 删除按钮的引用
     */
    private Drawable clearDrawable;

    /**
     * 构造方法
     */
    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        //这里构造方法也很重要，不加这个很多属性不能再XML里面定义
        this(context, attrs, android.R.attr.editTextStyle);

    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initClearIcon();
    }

    /**
     * 初始化删除图标
     */
    private void initClearIcon() {
        //获取EditText的DrawableRight,假如没有设置我们就使用默认的图片；
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.btn_del_input);
        }
        // Bounds must be set here because setClearIconVisible uses setCompoundDrawables, which
        // draws with the drawable's own bounds.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        // The icon starts hidden. The focus listener registered next is the view's only one, so a
        // caller's later setOnFocusChangeListener replaces it, and focus changes then stop
        // toggling the icon.
        setClearIconVisible(false);

        //设置焦点改变的监听
        this.setOnFocusChangeListener(this);
        //设置输入框里面内容发生改变的监听
        addTextChangedListener(this);
    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件
     * 当我们按下的位置 在  EditText的宽度 - 图标到控件右边的间距 - 图标的宽度 和
     * EditText的宽度 - 图标到控件右边的间距之间我们就算点击了图标，竖直方向没有考虑
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps count only while the icon is shown, and only on finger up. For a width of 600,
        // right padding of 20 and an icon of 48 px, x must fall between 532 and 580.
        if (getCompoundDrawables()[2] != null) {

            boolean isTouchClearDrawable = event.getAction() == MotionEvent.ACTION_UP
                    && (event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())
                    && (event.getX() < ((getWidth() - getPaddingRight())))
            );

            if (isTouchClearDrawable) {
                // Emptying the text fires onTextChanged, which hides the icon.
                this.setText("");
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
     *
     * @param visible 是否显示
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {
        // Applies the focus rule with the current focus, so typing the first character shows the
        // icon and deleting the last one hides it.
        onFocusChange(this, isFocused());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * 设置晃动动画
     */
    public void setShakeAnimation() {
        this.setAnimation(createShakeAnimation(5));
    }

    /**
     * 晃动动画
     *
     * @param counts 1秒钟晃动多少下
     * @return 晃动动画
     */
    public static Animation createShakeAnimation(int counts) {
        // Moves from 0 to 10 px along X. CycleInterpolator(counts) repeats this as a sine wave
        // counts times over the 1000 ms duration, so 5 gives five shakes in one second.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }
}
