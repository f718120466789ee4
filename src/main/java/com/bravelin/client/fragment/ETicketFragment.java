/*
 * Shows one passenger's e-ticket as a barcode together with the passenger's name and card number.
 * newInstance sets the person and position directly on the instance. onSaveInstanceState stores
 * them in the Bundle so that onCreateView can restore them after recreation, before it builds the
 * view.
 */
package com.bravelin.client.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.beans.OrderPerson;
import com.bravelin.client.util2.FormatUtils;
import com.erliang.lib.zxing.encode.BarcodeBitmapUtil;

public class ETicketFragment extends Fragment {

    /**
     * Set by newInstance rather than through fragment arguments, so after recreation these values
     * come only from the saved Bundle.
     */
    private OrderPerson person;
    private int position;

    public static ETicketFragment newInstance(OrderPerson person, int position) {
        ETicketFragment f = new ETicketFragment();

        f.person = person;
        f.position = position;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If activity recreated (such as from screen rotate), restore the state saved by onSaveInstanceState().
        if (savedInstanceState != null && savedInstanceState.containsKey("ETicketFragment" + ":Content")) {
            person = (OrderPerson) savedInstanceState.getSerializable("ETicketFragment" + ":Content");
            position = savedInstanceState.getInt("ETicketFragment" + ":Position");
        }

        View view = inflater.inflate(R.layout.fragment_eticket, container, false);


        ImageView imv_bar_code_big = (ImageView) view.findViewById(R.id.imv_barCode);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_cardid = (TextView) view.findViewById(R.id.tv_cardid);

        // The barcode is 260 dp wide and a quarter of that tall, drawn from the person's e-ticket
        // value. If dipToPx returns 780, the bitmap is 780 by 195.
        int width = FormatUtils.dipToPx(getActivity(), 260.0F);

        Bitmap bitmap = BarcodeBitmapUtil.createBarcode(getActivity(), person.geteTicket(), width, width / 4, true);
        imv_bar_code_big.setImageBitmap(bitmap);
        tv_name.setText(person.getUsername());
        tv_cardid.setText(person.getUsercard());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreateView, and OrderPerson is stored as a
        // Serializable.
        outState.putSerializable("ETicketFragment" + ":Content", person);
        outState.putInt("ETicketFragment" + ":Position", position);
    }

}
