// Stand-in for erliang's BarcodeBitmapUtil (com.erliang.lib.zxing.encode), a local library no
// registry serves: draws a real CODE_128 barcode through zxing core, the same as BarcodeCreator.
package com.erliang.lib.zxing.encode;

import android.content.Context;
import android.graphics.Bitmap;

import com.erliang.lib.zxing.code.BarcodeCreator;

public class BarcodeBitmapUtil {
    public static Bitmap createBarcode(Context context, String contents, int desiredWidth, int desiredHeight,
                                       boolean displayCode) {
        return BarcodeCreator.createBarcode(context, contents, desiredWidth, desiredHeight, displayCode);
    }
}
