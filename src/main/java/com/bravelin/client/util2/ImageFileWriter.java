/*
 * Copies a raw resource to shareIc.jpg in the app's external files directory and returns its
 * absolute path, or "" when writing fails.
 */
package com.bravelin.client.util2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageFileWriter {

	private static String TAG = ImageFileWriter.class.getSimpleName();
	public static String copyResourceToFile(Context context, int resId){
		String path = "";
		File f = new File(context.getExternalFilesDir(null), "shareIc.jpg");
		// An existing file is reused as is, so a later call with another resId still returns the
		// first copy.
		if(f != null && f.exists()){
			path = f.getAbsolutePath();
		}else{
			InputStream is = null;
			OutputStream os = null;
			try {
				is = context.getResources().openRawResource(resId);
				os = new FileOutputStream(f);
				byte[] b = new byte[is.available()];
				is.read(b);
				os.write(b);
				is.close();
				os.close();
			} catch (IOException e) {
				Log.w("ExternalStorage", "Error writing " + f, e);
				return "";
			}
			path = f.getAbsolutePath();
		}
		return path;
	}
	
}
