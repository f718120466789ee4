/*
 * Shows coupon rows for a list, and can also act as a picker where a tap checks a single coupon.
 * BaseListAdapter calls initView once for each new row, which stores a CouponViewHolder in the
 * view tag. It then calls bindView on every bind, which reads that holder back and fills it from
 * the CouponEntity. With a select listener, a checkbox click changes the entity's checked flag,
 * uses checkedCoupon and clearChecked to uncheck the previously tracked coupon, tells the listener
 * and refreshes the list. Without a listener, checkboxes are hidden and only spacing is adjusted.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.CouponEntity;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.util2.PreciseMath;

import java.text.ParseException;
import java.util.List;

public class CouponAdapter extends BaseListAdapter<CouponEntity> {

    /**
     * Both callbacks fire only when a click checks a coupon: onCouponCleared first, then
     * onCouponChecked with the row's item. A click that unchecks a coupon fires neither.
     */
    public static interface CouponSelectListener {

        void onCouponChecked(CouponEntity coupon);

        void onCouponCleared();

    }

    /**
     * Set only by the listener constructor; the resId constructor leaves it null.
     */
    private CouponSelectListener selectListener;
    /**
     * Coupon last checked by a click or by checkCoupon; clearChecked uses it to find the entity to
     * uncheck. A click that unchecks an item leaves this field pointing at that item.
     */
    private CouponEntity checkedCoupon;
    /**
     * Loaded only in the listener constructor, so with the resId constructor it stays null when
     * initView applies it.
     */
    private Typeface typeface;

    public CouponAdapter(Context context, List<CouponEntity> items, int resId) {
        super(context, items, resId);
    }

    /**
     * Chains to the resId constructor with the adapter_coupon layout, then stores the listener and
     * loads the font from the app assets.
     */
    public CouponAdapter(Context context, List<CouponEntity> items,
            CouponSelectListener listener) {
        this(context, items, R.layout.adapter_coupon);
        selectListener = listener;

        typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/BebasNeue Regular.ttf");
    }

    @Override
    public void initView(View convertView, int position,
            BaseListAdapter<CouponEntity> adapter) {
        // Looks each child view up once per inflated row, so that bindView only has to cast the
        // tag instead of searching the tree again.
        CouponViewHolder holder = new CouponViewHolder();
        holder.tvLabelUnit = (TextView) convertView.findViewById(R.id.tv_label_unit);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        holder.imvChecked = (ImageView) convertView.findViewById(R.id.imv_checked);
        holder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
        holder.tvValidDate = (TextView) convertView.findViewById(R.id.tv_valid_date);
        holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
        holder.tvValueDesc = (TextView) convertView.findViewById(R.id.tv_value_desc);
        holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
        holder.rootLayout = (ViewGroup) convertView.findViewById(R.id.rlayout_root);
        holder.realRootLayout = (ViewGroup) convertView.findViewById(R.id.rlayout_real_root);

        // The font belongs to the view, not the item, so it is set once here and kept across
        // rebinds.
        holder.tvValue.setTypeface(typeface);

        convertView.setTag(holder);
    }

    @Override
    public void bindView(final View convertView, final int position,
            final BaseListAdapter<CouponEntity> adapter) {
        final CouponViewHolder holder = (CouponViewHolder) convertView.getTag();
        final CouponEntity item = adapter.getItem(position);
        // Order type 99 gets the layout's own colours for name and date. Any other value switches
        // both to the red tone.
        if (item.getOrderType() != 99) {
            holder.tvName.setTextColor(Color.parseColor("#FFFD695A"));
            holder.tvValidDate.setTextColor(Color.parseColor("#FFFD695A"));
        } else {
            holder.tvName.setTextColor(Color.parseColor("#333333"));
            holder.tvValidDate.setTextColor(Color.parseColor("#999999"));
        }
        // Coupon type 3 shows a discount value ("打折券", unit "折"). Every other type shows a fixed
        // amount off in yuan ("立减券", unit "元").
        if (item.getCouponType() == 3) {
            Spannable span = new SpannableString(""
                    + item.getDisCount());
            // Both spans use the same 48sp size, one over the first character and one over the
            // rest, so the whole value ends up at 48sp.
            span.setSpan(
                    new AbsoluteSizeSpan(FormatUtils.spToPx(context, 48)), 0, 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(
                    new AbsoluteSizeSpan(FormatUtils.spToPx(context, 48)), 1,
                    span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.tvValue.setText(span);

            holder.tvValueDesc.setText("打折券");
            holder.tvLabelUnit.setText("折");
        } else {
            // The amount is stored in cents, for example 1500 becomes 15.0. Double.toString always
            // prints a fraction digit ("15.0"), so the string then goes through
            // AppUtils.trimTrailingZeros before it is shown.
            String money = Double.toString(PreciseMath.divide(
                    item.getMinusAmountCent(), 100d));
            money = AppUtils.trimTrailingZeros(money);
            holder.tvValue.setText(money);
            holder.tvValueDesc.setText("立减券");
            holder.tvLabelUnit.setText("元");
        }
        holder.tvDesc.setText(item.getDisCountDesc());
        holder.tvName.setText(item.getCouponName());
        // Cuts the end timestamp down to its date part. On a ParseException only the stack trace
        // is printed, and the date view keeps the text it already had.
        try {
            String date = DateFormatter.reformatDate(item.getEndTime(),
                    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
            holder.tvValidDate.setText("有效期至 " + date);
        } catch (final ParseException e) {
            e.printStackTrace();
        }

        // In listener mode the params are set back unchanged. In display mode the left margin is
        // set to 20dp before they are applied.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tvName.getLayoutParams();
        if (null != selectListener) {
            // This listener is registered before setChecked, so restoring the item's state on the
            // next step also sets the background and check mark on a recycled row.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (isChecked) {
                        holder.realRootLayout.setBackgroundResource(R.drawable.shape_coupon_checked);
                        holder.imvChecked.setVisibility(View.VISIBLE);
                    } else {
                        holder.realRootLayout.setBackgroundResource(R.drawable.shape_round_coupon);
                        holder.imvChecked.setVisibility(View.GONE);
                    }
                }
            });
            holder.checkBox.setChecked(item.isChecked());
            // The logic reads the entity's flag rather than the view's, because the CheckBox has
            // already toggled itself when onClick runs. notifyDataSetChanged then rebinds every
            // row, so each box matches its entity again.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (item.isChecked()) {
                        item.setIsChecked(false);
                    } else {
                        clearChecked();
                        selectListener.onCouponCleared();

                        item.setIsChecked(true);
                        checkedCoupon = item;

                        selectListener.onCouponChecked(getItem(position));
                    }

                    notifyDataSetChanged();
                }
            });
            // getCanUse of 0 disables the row and makes the checkbox INVISIBLE, which keeps its
            // space. Any other value re-enables both, which a recycled row needs.
            if (item.getCanUse() == 0) {
                holder.rootLayout.setEnabled(false);
                holder.checkBox.setVisibility(View.INVISIBLE);
            } else {
                holder.rootLayout.setEnabled(true);
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            holder.tvName.setLayoutParams(params);
        } else {
            // Display mode: the checkbox is removed from layout, and only the first row gets 10dp
            // of top padding. Every other row is reset to 0.
            holder.checkBox.setVisibility(View.GONE);

            params.leftMargin = FormatUtils.dipToPx(context, 20);
            holder.tvName.setLayoutParams(params);

            if (position == 0) {
                holder.rootLayout.setPadding(holder.rootLayout.getPaddingLeft(),
                        FormatUtils.dipToPx(context, 10),
                        holder.rootLayout.getPaddingRight(), holder.rootLayout.getPaddingBottom());
            } else {
                holder.rootLayout.setPadding(holder.rootLayout.getPaddingLeft(), 0,
                        holder.rootLayout.getPaddingRight(), holder.rootLayout.getPaddingBottom());
            }
        }

        // Runs in both modes: the last row gets 15dp of bottom padding and every other row is
        // reset to 0, so a recycled last-row view does not keep the extra space.
        if (position == getCount() - 1) {
            holder.rootLayout.setPadding(holder.rootLayout.getPaddingLeft(),
                    holder.rootLayout.getPaddingTop(), holder.rootLayout.getPaddingRight(),
                    FormatUtils.dipToPx(context, 15));
        } else {
            holder.rootLayout.setPadding(holder.rootLayout.getPaddingLeft(),
                    holder.rootLayout.getPaddingTop(), holder.rootLayout.getPaddingRight(),
                    0);
        }
    }

    /**
     * Finds the tracked coupon through indexOf (equals) and clears its flag, then always drops the
     * tracking. It does not refresh the list; the click path calls notifyDataSetChanged
     * afterwards.
     */
    public void clearChecked() {
        if (null != checkedCoupon) {
            int index = items.indexOf(checkedCoupon);
            if (index >= 0 && index < items.size()) {
                items.get(index).setIsChecked(false);
            }
        }

        this.checkedCoupon = null;
    }

    /**
     * Marks and tracks the first item whose couponId matches. Other items keep their flags, the
     * list is not refreshed, and when nothing matches the state stays unchanged.
     */
    public void checkCoupon(CouponEntity coupon) {
        final String couponId = coupon.getCouponId();
        for (CouponEntity item : items) {
            if (item.getCouponId().equals(couponId)) {
                item.setIsChecked(true);
                this.checkedCoupon = item;

                return;
            }
        }
    }

    public class CouponViewHolder {

        public ViewGroup rootLayout;
        public ViewGroup realRootLayout;
        public TextView tvName;
        public TextView tvDesc;
        public TextView tvValue;
        public TextView tvValueDesc;
        public TextView tvValidDate;
        public CheckBox checkBox;
        public TextView tvLabelUnit;
        public ImageView imvChecked;
    }

}
