/*
 * Unit conversions, reading a contact's phone numbers, and space-grouping or masking fixed-length
 * numbers for display; formatBankCard's 6-4-4-rest grouping puts spaces at indexes 6, 11 and 16,
 * which BankCardTextWatcher uses for its cursor moves.
 */
package com.bravelin.client.util2;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FormatUtils {

	private static String TAG = FormatUtils.class.getSimpleName();

	public static int dipToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds positive results to nearest, e.g. 3dp at density
		// 1.5 gives 4.5 + 0.5 = 5px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int spToPx(Context context, float sp) {
		// scaledDensity also folds in the user's font-size setting.
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * cursor must sit on a Contacts row with HAS_PHONE_NUMBER and _ID and is left open; each phone
	 * row of that contact adds its NUMBER, and none yields an empty list.
	 */
	public static List<String> readContactPhones(Context context, Cursor cursor) {
		List<String> phoneList = new ArrayList<String>();
		int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
		if (hasPhoneNumber > 0) {
			String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			Cursor phoneCursor = context.getContentResolver().query(
					Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = " + contactId, null, null);
			if (phoneCursor.moveToFirst()) {
				do {
					int phoneNumberIndex = phoneCursor.getColumnIndex(Phone.NUMBER);
					int phoneTypeIndex = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
					
					String phoneNumber = phoneCursor.getString(phoneNumberIndex);
					phoneList.add(phoneNumber);
				} while (phoneCursor.moveToNext());
			}

			if (phoneCursor != null && !phoneCursor.isClosed()) {
				phoneCursor.close();
			}

		}

		return phoneList;
	}

	public static String formatMobileNumber(String mobile) {
		// Trims first, then needs exactly 11 characters, else throws IllegalArgumentException;
		// "12345678901" becomes "123 4567 8901".
		if (TextUtils.isEmpty(mobile) || mobile.trim().length() != 11) {
			throw new IllegalArgumentException("idcard's length must be 18");
		}
		mobile = mobile.trim();
		StringBuffer sb = new StringBuffer();
		sb.append(mobile.substring(0, 3)).append(" ");
		sb.append(mobile.substring(3, 7)).append(" ");
		sb.append(mobile.substring(7, 11));
		return sb.toString();
	}
	
	public static String maskIdCard(String idCard) {
		// Keeps the first 6 and last 4 of an 18-character value and puts 8 asterisks between, so
		// the length stays 18.
		if (TextUtils.isEmpty(idCard) || idCard.trim().length() != 18) {
			throw new IllegalArgumentException("idcard's length must be 18");
		}
		idCard = idCard.trim();
		StringBuffer sb = new StringBuffer();
		sb.append(idCard.substring(0, 6));
		sb.append("********");
		sb.append(idCard.substring(14, 18));
		return sb.toString();
	}

	public static String formatIdCard(String idCard) {
		// Same 18-character rule, grouped 6-4-4-4.
		if (TextUtils.isEmpty(idCard) || idCard.trim().length() != 18) {
			throw new IllegalArgumentException("idcard's length must be 18");
		}
		idCard = idCard.trim();
		StringBuffer sb = new StringBuffer();
		sb.append(idCard.substring(0, 6)).append(" ");
		sb.append(idCard.substring(6, 10)).append(" ");
		sb.append(idCard.substring(10, 14)).append(" ");
		sb.append(idCard.substring(14, 18));
		return sb.toString();
	}

	public static String formatBankCard(String bankCard) {
		if (TextUtils.isEmpty(bankCard)) {
			return bankCard;
		}
		// Existing spaces are stripped first, so already-grouped input is regrouped rather than
		// doubled; e.g. "1234567890123456789" becomes "123456 7890 1234 56789" and "12345678"
		// becomes "123456 78".
		bankCard = bankCard.trim().replaceAll(" ", "");
		int length = bankCard.length();
		StringBuffer sb = new StringBuffer();
		if (length < 6) {
			sb.append(bankCard);
		} else {
			sb.append(bankCard.substring(0, 6)).append(" ");
			if (length < 10) {
				sb.append(bankCard.substring(6));
			} else {
				sb.append(bankCard.substring(6, 10)).append(" ");
				if (length < 14) {
					sb.append(bankCard.substring(10));
				} else {
					sb.append(bankCard.substring(10, 14)).append(" ");
					sb.append(bankCard.substring(14));
				}
			}
		}
		return sb.toString();
	}
}
