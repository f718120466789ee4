/*
 * Builds a Toast whose view is the toast_base layout, with the given message in its message text
 * view, anchored to the bottom of the screen.
 */
package com.bravelin.client.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.R;
import com.bravelin.client.util2.FormatUtils;

public class CustomToast extends Toast {


    /**
     * Returns a plain Toast rather than a CustomToast, and the caller still has to call show().
     */
    public static Toast createToast(Context context, CharSequence message, int duration){
        Toast result = new Toast(context);

        LayoutInflater inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.toast_base, null);
        TextView tv = (TextView) v.findViewById(R.id.message);
        tv.setText(message);

        result.setView(v);
        result.setDuration(duration);

        setToastPosition(context,result);

        return result;
    }

    private static void setToastPosition(Context context,Toast toast){
        // Keeps the toast's current horizontal offset and lifts it from the bottom by
        // FormatUtils.dipToPx(context, 120).
        toast.setGravity(Gravity.BOTTOM,toast.getXOffset(), FormatUtils.dipToPx(context,120.0F));

    }


    protected CustomToast() {
        super(null);
    }


}
