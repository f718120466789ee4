/*
 * Pull-parser helpers for skipping a subtree, reading element text, and filling an object's fields
 * from child elements.
 */
package com.bravelin.client.util2;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserUtils {
	public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Must start on a START_TAG; depth counting ends on its matching END_TAG, past any nested
		// elements.
		if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
		for (int depth = 1; depth != 0;) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
				    break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
	
	public static String readText(XmlPullParser xpp) throws IOException, XmlPullParserException{
		String result = "";
		// An empty element returns "" with the parser left on its END_TAG.
		if(xpp.next() == XmlPullParser.TEXT){
			result = xpp.getText();
			xpp.nextTag();
		}
		return result;
	}
	
	public static <T> T readObject(XmlPullParser xpp, Class<T> clazz, String tag) throws IOException, IllegalAccessException, InstantiationException, XmlPullParserException{
		xpp.require(XmlPullParser.START_TAG, null, tag);
		T obj = clazz.newInstance();
		Field[] fields = clazz.getDeclaredFields();
		// readText and skipElement consume each child through its END_TAG, so the first END_TAG
		// seen here is the parent's.
		while(xpp.next() != XmlPullParser.END_TAG){
			if(xpp.getEventType() == XmlPullParser.START_TAG){
				String name = xpp.getName();
				boolean skip = true;
				for(Field f : fields){
					if(name.equals(f.getName())){
						xpp.require(XmlPullParser.START_TAG, null, f.getName());
						f.setAccessible(true);
						// Fields must be String-typed, or set throws IllegalArgumentException;
						// inherited fields never match.
						f.set(obj, readText(xpp));
						xpp.require(XmlPullParser.END_TAG, null, f.getName());
						skip = false;
					}
				}
				if(skip){
					skipElement(xpp);
				}
			}
		}
		return obj;
	}
}
