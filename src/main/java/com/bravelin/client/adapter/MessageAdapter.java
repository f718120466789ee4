/*
 * Turns MessageEntity items into message rows through BaseListAdapter. initView stores the title,
 * time and unread-mark views in a MessageHolder tag, and bindView fills them from the item at the
 * position.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.MessageEntity;

import java.util.List;

/**
 * One row per pushed message: title, time and an unread mark. A checkstatus of 2 means read.
 */
public class MessageAdapter extends BaseListAdapter<MessageEntity> {

	public MessageAdapter(Context context, List<MessageEntity> list) {
		super(context, list, R.layout.item_message);
	}

	@Override
	public void initView(View convertView, int position, BaseListAdapter<MessageEntity> adapter) {
		MessageHolder holder = new MessageHolder();
		holder.title = (TextView) convertView.findViewById(R.id.tv_message_title);
		holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
		holder.unread = convertView.findViewById(R.id.v_message_unread);
		convertView.setTag(holder);
	}

	@Override
	public void bindView(View convertView, int position, BaseListAdapter<MessageEntity> adapter) {
		MessageHolder holder = (MessageHolder) convertView.getTag();
		MessageEntity message = adapter.getItem(position);
		holder.title.setText(message.getTitle());
		// Each "\n\t\t" in pushTime becomes one space, so "A\n\t\tB" shows as "A B". pushTime must
		// not be null here.
		holder.time.setText(message.getPushTime().replace("\n\t\t", " "));
		// Every status other than 2, including the default 0, shows the mark. INVISIBLE keeps the
		// mark's space, so rows keep the same layout.
		holder.unread.setVisibility(message.getCheckstatus() != 2 ? View.VISIBLE : View.INVISIBLE);
	}

	class MessageHolder {
		TextView title;
		TextView time;
		View unread;
	}
}
