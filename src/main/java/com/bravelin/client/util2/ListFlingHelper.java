/*
 * Resolves the private fling runnable field and its endFling method once, when the class loads.
 */
package com.bravelin.client.util2;

import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通过反射调用AbsListView的endFling()，停止滚动
 */
public class ListFlingHelper {
	static private Field flingRunnableField = null;
	static private Method endFlingMethod = null;
	static {
		try {
			flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
			flingRunnableField.setAccessible(true);
			endFlingMethod = flingRunnableField.getType().getDeclaredMethod("endFling");
			endFlingMethod.setAccessible(true);
		} catch (Exception e) {
			// If either lookup fails the helper stays disabled and stopFling does nothing.
			endFlingMethod = null;
		}
	}
	
	static public void stopFling(ListView listView) {
		if (endFlingMethod != null) {
			try {
				// Exceptions here, such as a null runnable, are swallowed.
				endFlingMethod.invoke(flingRunnableField.get(listView));
			} catch (Exception e) {
			}
		}
	}
}
