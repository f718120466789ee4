// Stand-in for FlycoRoundView's RoundViewDelegate (com.flyco.roundview.RoundViewDelegate), which
// no registry serves. It draws the view's background as a rounded GradientDrawable: fill colour,
// stroke colour and width, corner radius (or half the height). Widths and radii are in dp.
// From layout XML it reads the attributes rv_backgroundColor, rv_strokeColor, rv_strokeWidth,
// rv_cornerRadius and rv_isRadiusHalfHeight when the app declares them (<attr> in res/values).
package com.flyco.roundview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class RoundViewDelegate {
    private final View view;
    private final Context context;
    private int backgroundColor;
    private int strokeColor;
    private float strokeWidth;
    private float cornerRadius;
    private boolean radiusHalfHeight;

    public RoundViewDelegate(View view, Context context, AttributeSet attrs) {
        this.view = view;
        this.context = context;
        if (attrs != null) readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name == null || !name.startsWith("rv_")) continue;
            int id = attrs.getAttributeNameResource(i);
            if (id == 0) continue;
            TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{id});
            if ("rv_backgroundColor".equals(name)) backgroundColor = ta.getColor(0, backgroundColor);
            else if ("rv_strokeColor".equals(name)) strokeColor = ta.getColor(0, strokeColor);
            else if ("rv_strokeWidth".equals(name)) strokeWidth = ta.getDimension(0, 0) / density();
            else if ("rv_cornerRadius".equals(name)) cornerRadius = ta.getDimension(0, 0) / density();
            else if ("rv_isRadiusHalfHeight".equals(name)) radiusHalfHeight = ta.getBoolean(0, false);
            ta.recycle();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        setBgSelector();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        setBgSelector();
    }

    public void setStrokeWidth(float strokeWidthDp) {
        this.strokeWidth = strokeWidthDp;
        setBgSelector();
    }

    public void setCornerRadius(float cornerRadiusDp) {
        this.cornerRadius = cornerRadiusDp;
        setBgSelector();
    }

    public boolean isRadiusHalfHeight() {
        return radiusHalfHeight;
    }

    /** Builds and sets the background from the current values. */
    public void setBgSelector() {
        // One plain drawable is built, with no pressed state; FlycoRoundView's delegate builds a
        // StateListDrawable that also draws pressed colours.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(radiusHalfHeight ? view.getHeight() / 2f : dp2px(cornerRadius));
        drawable.setStroke(dp2px(strokeWidth), strokeColor);
        view.setBackground(drawable);
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    private int dp2px(float dp) {
        return (int) (dp * density() + 0.5f);
    }
}
