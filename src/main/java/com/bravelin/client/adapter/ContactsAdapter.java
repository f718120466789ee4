/*
 * Shows a contact list whose behaviour depends on mode. Mode 13 hides the check boxes, 11 allows
 * one checked contact and 12 allows up to three. Checked state is kept on each Contacts object, so
 * getView restores each box from it and getCheckedContacts scans the whole list. Each box's
 * CheckClickListener updates those flags, and in mode 11 the selectedContact reference too, then
 * redraws the list. The edit icon passes its contact to ContactsListener.onContactDelete.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.R;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {

    private ArrayList<Contacts> contacts;
    private Context context;
    private Contacts selectedContact = null;
    /**
     * The constructor always overwrites this default.
     */
    private int mode = 13;

    ContactsListener listener;

    public ContactsAdapter(Context context, ArrayList<Contacts> contacts, int mode) {
        this.contacts = contacts;
        this.context = context;
        this.mode = mode;
    }

    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {

        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only as distinct as the Contacts hashCode values.
        return getItem(position).hashCode();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactsHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contacts_item, parent, false);
            holder = new ContactsHolder();
            holder.checkedLayout = (ViewGroup) convertView.findViewById(R.id.checkedLayout);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_contact);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_contact_name);
            holder.idcardView = (TextView) convertView.findViewById(R.id.tv_contact_idcard);
            holder.editIcon = (ImageView) convertView.findViewById(R.id.iv_edit);
            holder.defLabel = (TextView) convertView.findViewById(R.id.tv_def_label);
            convertView.setTag(holder);
        } else {
            holder = (ContactsHolder) convertView.getTag();
        }
        if (position == 0 || position != this.getCount() - 1) {
        }
        final Contacts contact = contacts.get(position);
        // mode 13: plain list without check boxes
        if (mode == 13) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.editIcon.setVisibility(View.GONE);
        }
        // A pType of 1 shows the default label on the row.
        if (contact.getpType() == 1) {
            holder.defLabel.setVisibility(View.VISIBLE);
        } else {
            holder.defLabel.setVisibility(View.GONE);
        }
        holder.nameView.setText(contact.getCyusername());
        holder.idcardView.setText(FormatUtils.formatIdCard(contact.getCyusercard()));
        holder.checkBox.setChecked(contact.isCheck());
        // Listeners are made anew on each bind so a reused row acts on the contact it now shows.
        holder.checkBox.setOnClickListener(new CheckClickListener(contact));
        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContactDelete(contact);
                }
            }
        });
        return convertView;
    }

    /**
     * Only the reference is set and no flags change; in mode 11 the next check clears the contact
     * found at this one's indexOf position.
     */
    public void setSelectedContact(Contacts contact) {
        this.selectedContact = contact;
    }

    /**
     * 获取选中的联系人
     */
    public List<Contacts> getCheckedContacts() {
        List<Contacts> checkedList = new ArrayList<Contacts>();
        for (Contacts contact : contacts) {
            if (contact.isCheck()) {
                checkedList.add(contact);
            }
        }
        return checkedList;
    }


    public int getMode() {
        return this.mode;
    }


    public class ContactsHolder {

        public ViewGroup checkedLayout;
        public CheckBox checkBox;
        public ImageView editIcon;
        public TextView nameView;
        public TextView idcardView;
        public TextView defLabel;

    }

    class CheckClickListener implements View.OnClickListener {

        Contacts contact;

        public CheckClickListener(Contacts contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View v) {

            // Any mode other than 11 or 12 changes nothing, but the list is still redrawn.
            switch (ContactsAdapter.this.mode) {
                // single selection
                case 11:
                    // Clicking the checked contact clears the selection; clicking another clears
                    // the previous one, found by indexOf, then checks this one. onContactChecked
                    // fires in both cases, so the receiver reads isCheck to tell them apart.
                    if (contact.isCheck()) {
                        ContactsAdapter.this.selectedContact = null;
                        contact.setCheck(false);
                    } else {
                        if (selectedContact != null) {
                            int index = contacts.indexOf(selectedContact);
                            if (index >= 0 && index < contacts.size()) {
                                contacts.get(index).setCheck(false);
                            }
                        }
                        contact.setCheck(true);
                        selectedContact = contact;
                    }
                    if (listener != null) {
                        listener.onContactChecked(contact);
                    }
                    break;
                // multiple selection, at most 3
                case 12:
                    if (contact.isCheck()) {
                        contact.setCheck(false);
                    } else {
                        // The count is taken before this click: with three checked, a fourth click
                        // shows the toast and leaves the contact unchecked.
                        if (getCheckedContacts().size() >= 3) {
                            CustomToast.createToast(context, "最多添加3名乘客！", Toast.LENGTH_SHORT).show();
                        } else {
                            contact.setCheck(true);

                        }
                    }
                    break;
            }
            // Rebinding resets every box from its contact's flag, which undoes the box's own
            // toggle when a click was refused.
            notifyDataSetChanged();
        }

    }

    public interface ContactsListener {

        public void onContactChecked(Contacts contact);

        public void onContactDelete(Contacts contact);
    }
}
