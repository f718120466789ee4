/*
 * Shows hot routes in a two-column grid. Each cell holds the start and arrival captions, a
 * description, and a badge when the hot flag is "1". The background shape depends on the position
 * and the total count, so that only the grid's outer corners are rounded.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.HotLine;

import java.util.List;

public class HotLineAdapter extends BaseListAdapter<HotLine> {
    private String className = getClass().getSimpleName();

    public HotLineAdapter(Context context, List<HotLine> items, int resId) {
        super(context, items, resId);
    }

    public HotLineAdapter(Context context, List<HotLine> items) {
        // Default constructor that uses the item_hotline layout.
        this(context, items, R.layout.item_hotline);
    }

    @Override
    public void initView(View convertView, int position,
            BaseListAdapter<HotLine> adapter) {
        HotLineViewHolder holder = new HotLineViewHolder();
        holder.rootView = (ViewGroup) convertView.findViewById(R.id.rootview);
        holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
        holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
        // The holder is kept in the view tag, so bindView only reads it back.
        holder.imvHot = (ImageView) convertView.findViewById(R.id.imv_label_hot);

        convertView.setTag(holder);
    }

    @Override
    public void bindView(View convertView, int position,
            BaseListAdapter<HotLine> adapter) {
        HotLineViewHolder holder = (HotLineViewHolder) convertView.getTag();

        HotLine item = adapter.getItem(position);
        // Any value other than "1" hides the badge, which also clears a badge left on a recycled
        // cell.
        if (item.getHot().equals("1")) {
            holder.imvHot.setVisibility(View.VISIBLE);
        } else {
            holder.imvHot.setVisibility(View.GONE);
        }
        holder.tvName.setText(item.getStartCaption() + " - "
                + item.getArriveCaption());
        holder.tvDesc.setText(item.getDesc());

        // Corner shapes by count: 2 items get left and right. 4 items get top-left, top-right,
        // bottom-left, bottom-right. With 6 items, positions 2 and 3 get plain left and right
        // rects and 4 and 5 the bottom corners. Positions 0 and 1 are tested first, so they never
        // take a bottom shape. An odd count puts the last item in the left column, so the last
        // two swap their bottom corners.
        int count = getCount();
        // With 3 items, position 0 takes top-left but position 1 takes plain right (3 is not below
        // 4 only for the second test), and position 2 is last with an odd count, so it takes
        // bottom-left.
        if (position == 0) {
            if (count < 3) {
                holder.rootView.setBackgroundResource(R.drawable.shape_round_left);
            } else {
                holder.rootView
                        .setBackgroundResource(R.drawable.shape_round_top_left);
            }
        } else if (position == 1) {
            if (count < 4) {
                holder.rootView.setBackgroundResource(R.drawable.shape_round_right);
            } else {
                holder.rootView.setBackgroundResource(R.drawable.shape_round_top_right);
            }
        } else if (position == getCount() - 1) {
            holder.rootView
                    .setBackgroundResource(count % 2 == 1 ? R.drawable.shape_round_bottom_left
                            : R.drawable.shape_round_bottom_right);
        } else if (position == getCount() - 2) {
            holder.rootView
                    .setBackgroundResource(count % 2 == 1 ? R.drawable.shape_round_bottom_right
                            : R.drawable.shape_round_bottom_left);
        } else {
            // Even positions are in the left column and odd positions in the right one.
            if (position % 2 == 0) {
                holder.rootView.setBackgroundResource(R.drawable.shape_rect_left);
            } else if (position % 2 == 1) {
                holder.rootView.setBackgroundResource(R.drawable.shape_rect_right);
            }
        }
    }

    class HotLineViewHolder {
        ViewGroup rootView;
        TextView tvName;
        TextView tvDesc;
        ImageView imvHot;
    }
}
