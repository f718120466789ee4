/*
 * Editable passenger list. Each row's name and card fields have text watchers that write straight
 * back into the Contacts at that row's position, so the list passed in holds the live values that
 * getUsernames and getCardNumbers join with commas. addContact appends a blank entry and
 * removeContact deletes one, and both redraw. A row's remove link only reports its position to the
 * PassengerRemoveListener, which does the removing.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.util2.BankCardTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class PassengerAdapter extends BaseAdapter {
	PassengerRemoveListener listener;
	private LayoutInflater inflater;
	/**
	 * The constructor replaces this empty list with the caller's list and keeps that reference, so
	 * edits are visible to the caller.
	 */
	private List<Contacts> contacts = new ArrayList<Contacts>();

	public PassengerAdapter(Context context, List<Contacts> contacts) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contacts = contacts;
	}

	public void setOnRemoveListener(PassengerRemoveListener listener) {
		this.listener = listener;
	}

	public List<Contacts>getContacts(){
		return contacts;
	}
	
	/**
	 * The trailing comma is cut off: names A and B give "A,B", and an empty list gives "".
	 */
	public String getUsernames() {
		StringBuffer sb = new StringBuffer();
		for (Contacts contact : contacts) {
			sb.append(contact.getCyusername() + ",");
		}
		String usernames = "";
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			usernames = sb.toString();
		}
		return usernames;
	}

	public String getCardNumbers() {
		StringBuffer sb = new StringBuffer();
		for (Contacts contact : contacts) {
			sb.append(contact.getCyusercard() + ",");
		}
		String cardNumbers = "";
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			// Spaces are stripped from the joined result, so a card typed with spaces is sent
			// without them.
			cardNumbers = sb.toString().replaceAll(" ", "");
		}
		return cardNumbers;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	public Contacts getContact(int position) {
		return contacts.get(position);
	}

	public void addContact() {
		Contacts contact = new Contacts();
		contact.setCyusercard("");
		contact.setCyusername("");
		contacts.add(contact);
		this.notifyDataSetChanged();
	}

	public void removeContact(int index) {
		// Later entries shift down one place; the redraw sets new position tags on their rows.
		contacts.remove(index);
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.adapter_passenger_item, null);
			PassengerHolder holder = new PassengerHolder();
			holder.etName = (EditText) v.findViewById(R.id.edt_name);
			holder.etIdcode = (EditText) v.findViewById(R.id.edt_idcode);
			holder.tvRemove = (TextView) v.findViewById(R.id.tv_remove);
			holder.tvTip = (TextView) v.findViewById(R.id.tv_tip);
			holder.tvLabelCatnum = (TextView) v
					.findViewById(R.id.tv_label_catnum);
			// Watchers are added once per inflated view and read the position from the field's tag
			// when text changes, because the view is reused for other positions. This one has an
			// empty onTextChanged, so the parent's onTextChanged never runs for names.
			holder.etName.addTextChangedListener(new BankCardTextWatcher(
					holder.etName) {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int index = (Integer) editText.getTag();
					getContact(index).setCyusername(s.toString());
				}
			});
			holder.etIdcode.addTextChangedListener(new BankCardTextWatcher(
					holder.etIdcode) {

				@Override
				public void afterTextChanged(Editable s) {
					int index = (Integer) editText.getTag();
					getContact(index).setCyusercard(s.toString());
				}
			});
			v.setTag(holder);
		}
		PassengerHolder holder = (PassengerHolder) v.getTag();
		// The remove link shows only with more than one passenger, so the list cannot be emptied
		// from a row.
		if (getCount() > 1) {
			holder.tvRemove.setVisibility(View.VISIBLE);
		} else {
			holder.tvRemove.setVisibility(View.GONE);
		}
		// Tags must be set before setText below, which fires afterTextChanged; in the other order
		// the new contact's text would be written into the previous position's contact.
		holder.etName.setTag(position);
		holder.etIdcode.setTag(position);
		if (position == 0) {
			holder.tvTip.setVisibility(View.VISIBLE);
		} else {
			holder.tvTip.setVisibility(View.GONE);
		}
		Contacts contact = getContact(position);
		holder.etName.setText(contact.getCyusername());
		holder.etIdcode.setText(contact.getCyusercard());
		// Labels are 1-based: position 0 shows 乘客1.
		holder.tvLabelCatnum.setText("乘客" + (position + 1));
		holder.tvRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setOnRemoveListener must be called before any remove link is clicked.
				listener.onRemove(PassengerAdapter.this, position);
			}

		});
		return v;
	}

	class PassengerHolder {
		EditText etName;
		EditText etIdcode;
		TextView tvRemove;
		TextView tvLabelCatnum;
		TextView tvTip;
	}

	public interface PassengerRemoveListener {
		public void onRemove(PassengerAdapter adapter, int position);
	}
}
