/*
 * Lists insurance options, each with a checkbox and a detail icon. Checked flags live on the
 * entities, and checkedInsurance tracks the one last checked, so checking another can first
 * uncheck it; getCheckedInsurance returns it. The listener is a static field, so it is shared by
 * every instance and replaced each time one is constructed.
 */
package com.bravelin.client.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.InsuranceEntity;

import java.util.List;

public class InsuranceAdapter extends BaseListAdapter<InsuranceEntity> {

    /**
     * onDetailClick fires on a detail icon tap. onCheckCleared fires after every checkbox click,
     * whether the click checked or unchecked.
     */
    public static interface InsuranceSelectListener {

        void onDetailClick(InsuranceEntity insurance);

        void onCheckCleared();

    }

    /**
     * Static, so events from any instance go to the listener passed to the most recently built
     * adapter.
     */
    private static InsuranceSelectListener listener;
    private InsuranceEntity checkedInsurance;

    /**
     * Private; reached only through the listener constructor, which supplies the item_insurance
     * layout.
     */
    private InsuranceAdapter(Context context, List<InsuranceEntity> items,
            int resId) {
        super(context, items, resId);
    }

    public InsuranceAdapter(Context context, List<InsuranceEntity> items,
            InsuranceSelectListener listener) {
        this(context, items, R.layout.item_insurance);
        InsuranceAdapter.listener = listener;
    }

    @Override
    public void initView(View convertView, int position,
            BaseListAdapter<InsuranceEntity> adapter) {
        InsuranceViewHolder holder = new InsuranceViewHolder();
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        // A focusable child inside a ListView row takes the row's clicks, so the checkbox is made
        // non-focusable.
        holder.checkBox.setFocusable(false);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
        holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
        holder.tvDetail = (TextView) convertView.findViewById(R.id.detail);
        holder.imvInsureDesc = (ImageView) convertView.findViewById(R.id.imv_insure_desc);
        convertView.setTag(holder);
    }

    @Override
    public void bindView(View convertView, final int position,
            final BaseListAdapter<InsuranceEntity> adapter) {

        InsuranceViewHolder holder = (InsuranceViewHolder) convertView.getTag();

        final InsuranceEntity insurance = adapter.getItem(position);
        holder.tvDetail.setText(insurance.getIsrAmountDesc());
        holder.tvPrice.setText(insurance.getIsrPrice() + "元/份");
        holder.tvTitle.setText(insurance.getIsrDesc());
        // Set from the entity on every bind, so a recycled row shows this item's state and not the
        // previous one's.
        holder.checkBox.setChecked(insurance.getIsChecked());

        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unchecking drops the tracking. Checking first clears the tracked entity, then
                // marks this one. The refresh and the callback come last, so the listener already
                // sees the new getCheckedInsurance value.
                if (insurance.getIsChecked()) {
                    insurance.setIsChecked(false);

                    checkedInsurance = null;
                } else {
                    clearChecked();

                    insurance.setIsChecked(true);

                    checkedInsurance = insurance;
                }
                notifyDataSetChanged();

                listener.onCheckCleared();
            }
        });
        holder.imvInsureDesc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDetailClick(insurance);
            }
        });
    }

    public InsuranceEntity getCheckedInsurance() {
        return checkedInsurance;
    }

    /**
     * Uses indexOf (equals) to find the tracked entity and unchecks it, then always nulls the
     * tracking. It does not refresh the list.
     */
    public void clearChecked() {
        if (null != checkedInsurance) {
            int index = items.indexOf(checkedInsurance);
            if (index >= 0 && index < items.size()) {
                items.get(index).setIsChecked(false);
            }
        }

        this.checkedInsurance = null;
    }

    /**
     * Matches on isrDesc and marks only the first match. Other entities keep their flags, and the
     * list is not refreshed.
     */
    public void checkInsurance(InsuranceEntity insurance) {
        final String isrDesc = insurance.getIsrDesc();
        for (InsuranceEntity item : items) {
            if (item.getIsrDesc().equals(isrDesc)) {
                item.setIsChecked(true);

                this.checkedInsurance = item;

                break;
            }
        }
    }

    public class InsuranceViewHolder {
        public CheckBox checkBox;
        public TextView tvTitle;
        public TextView tvPrice;
        public TextView tvDetail;
        public ImageView imvInsureDesc;
    }

}
