// Stand-in for erliang's BarcodeCreator (com.erliang.lib.zxing.code), a local library no registry
// serves. It hands the contents on to zxing core to draw a real CODE_128 barcode bitmap of the
// given size; with displayCode the contents are printed under the bars. Returns null for
// contents CODE_128 cannot carry.
package com.erliang.lib.zxing.code;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeCreator {
    public static Bitmap createBarcode(Context context, String contents, int desiredWidth, int desiredHeight,
                                       boolean displayCode) {
        int textHeight = displayCode ? desiredHeight / 4 : 0;
        int barsHeight = desiredHeight - textHeight;
        BitMatrix matrix;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, desiredWidth, barsHeight, hints);
        } catch (Exception e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height + textHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (displayCode) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textHeight * 0.8f);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float baseline = height + (textHeight - fm.bottom - fm.top) / 2f;
            canvas.drawText(contents, width / 2f, baseline, paint);
        }
        return bitmap;
    }
}
