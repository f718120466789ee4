/*
 * Sizes, fills and shows or hides a RoundTextView used as a count badge or as a plain dot, turning
 * dp values into pixels with the view's display density. Both methods change the view's existing
 * layout params and then set them back, so the view must sit in a RelativeLayout or the cast
 * throws ClassCastException; a null view is ignored.
 */
package com.bravelin.client.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;

public class BadgeHelper {

    /**
     * 给RoundTextView设置badge
     */
    public static void setBadgeCount(Context context, RoundTextView roundTextView, int count) {
        if (roundTextView == null) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) roundTextView.getLayoutParams();

        DisplayMetrics dm = roundTextView.getResources().getDisplayMetrics();//default metrics
        RoundViewDelegate delegate = roundTextView.getDelegate();
        roundTextView.setVisibility(View.VISIBLE);

        //高度默认
        layoutParams.height = (int) (15 * dm.density);

        // Zero and negative counts hide the badge. Height is 15 dp, which is 30 px at density 2.0;
        // at density 1.5 the cast truncates 22.5 to 22.
        if (count <= 0) {
            roundTextView.setVisibility(View.GONE);//不显示

        } else if (count > 0 && count < 10) {//0到9
            // A single digit gets a 15 dp width to match the height, so the badge stays square.
            layoutParams.width = (int) (15 * dm.density);
            roundTextView.setText(count + "");


        } else if (count > 9 && count < 100) {//10到99
            // Two digits wrap their text with 4 dp side padding; at density 2.0, 42 is the text
            // width plus 16 px.
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            roundTextView.setPadding((int) (4 * dm.density), 0, (int) (4 * dm.density), 0);
            roundTextView.setText(count + "");

        } else {//大于99
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            roundTextView.setPadding((int) (4 * dm.density), 0, (int) (4 * dm.density), 0);
            roundTextView.setText("99+");

        }

        roundTextView.setLayoutParams(layoutParams);
    }

    /**
     * 点
     */
    public static void showDot(RoundTextView roundTextView) {
        if (roundTextView == null) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) roundTextView.getLayoutParams();

        DisplayMetrics dm = roundTextView.getResources().getDisplayMetrics();//default metrics
        RoundViewDelegate delegate = roundTextView.getDelegate();
        roundTextView.setVisibility(View.VISIBLE);

        //高度默认
        layoutParams.height = (int) (18 * dm.density);

        // A stroke width of 0 leaves only the fill, drawn as a dot with no text.
        delegate.setStrokeWidth(0f);

        //消息内容
        roundTextView.setText("");

        //宽高为5dp
        layoutParams.width = (int) (5 * dm.density);
        // This 5 dp height replaces the 18 dp height set above.
        layoutParams.height = (int) (5 * dm.density);

        roundTextView.setLayoutParams(layoutParams);

    }

}
