/*
 * Static helpers for user messages: an alert dialog with a single dismiss button, dismissal of a
 * shared progress dialog, and logging combined with a custom toast. The static fields keep the
 * current progress dialog and the last toast between calls.
 */
package com.bravelin.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bravelin.client.view.CustomToast;

/**
 * 消息提示工具类
 */
public class MessageUtil {
	private static String hexDigits = "0123456789ABCDEF";
	private static Dialog progressDialog;
	private static Toast toast;
	
	public  static String actionOpenDocument = "android.intent.action.OPEN_DOCUMENT";
	public static int kitKatSdkInt = 19;

	

	public static final void showAlertDialog(Context context, String message, String title) {
		if(null == message){
			return;
		}
		
		// Each comma becomes a line break, so "a,b" shows as two lines; a null message returns
		// before any dialog is built.
		message = message.replace(",", "\n");
		Log.d("Util", message);
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton("知道了", null).create();
		alertDialog.show();
	}

	public static final void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling the field makes a repeated call a no-op.
			progressDialog = null;
		}
	}
	

	/**
	 * A level of "w" or "e" picks warning or error logging, and any other value, including null,
	 * logs at debug.
	 */
	public static final void logAndToastWithLevel(final Activity activity, final String message, String level) {
		if ("w".equals(level)) {
			Log.w("sdkDemo", message);
		} else if ("e".equals(level)) {
			Log.e("sdkDemo", message);
		} else {
			Log.d("sdkDemo", message);
		}

		// Posting to the UI thread lets callers use this from background threads.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(toast != null){
					// Cancelling the earlier toast lets the new message replace it instead of
					// waiting in line behind it.
					toast.cancel();//取消前一次弹出的消息提示框
					toast = null;
				}
				
				toast = CustomToast.createToast(activity, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public static final void logAndToast(final Activity activity, final String message) {
		// A null level always falls through to debug logging.
		logAndToastWithLevel(activity, message, null);
	}

}
