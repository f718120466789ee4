package com.bravelin.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bravelin.client.R;

/**
 * 画一个实心圆点的控件
 */

public class DotView extends View {
    private int     color;//颜色
    private float   radius;//半径
    private TextPaint paint;

    public DotView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    //The defStyle parameter specifies a style resource defining the default values for the view. This parameter can't be 0 if you want to use the theme's default style (?attr/buttonStyle).
    public DotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    /**
     * 解析自定义属性
     *
     * @param attrs    TypedArray values
     * @param defStyle Style resource ID
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.DotView, defStyle, 0);

        //记录颜色 与半径
        color = a.getColor(R.styleable.DotView_dv_solidColor, Color.BLUE);
        //getDimension返回像素值
        radius = a.getDimension(R.styleable.DotView_dv_radius, 16);

        // The TypedArray must be recycled after the values are read.
        a.recycle();

        // 初始化画笔
        paint = new TextPaint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The desired size is the diameter, truncated to an int. For example, a radius of 7.5
        // gives 15.
        int widthMeasured = resolveSize((int) (radius * 2), widthMeasureSpec);
        int heightMeasured = resolveSize((int) (radius * 2), heightMeasureSpec);


        //存储测量的大小
        setMeasuredDimension(widthMeasured, heightMeasured);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centred in the actual size, which may differ from the measured diameter.
        super.onDraw(canvas);

        //画一个实心圆
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
    }
}
