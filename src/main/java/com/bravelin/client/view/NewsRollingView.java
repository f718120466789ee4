package com.bravelin.client.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravelin.client.R;
import com.bravelin.client.activity.WebViewActivity;
import com.bravelin.client.beans.NoticeEntity;
import com.bravelin.client.util2.FormatUtils;

import java.util.List;

public class NewsRollingView extends LinearLayout {
    private Context context;
    private View noticeView;
    private List<NoticeEntity> notices;
    private ViewFlipper flipper;

    /**
     * Binds one notice to its TextView. Notices with an empty URL do nothing when tapped.
     */
    class NoticeClickListener implements OnClickListener {
        private NoticeEntity notice;
        private Context context;

        public NoticeClickListener(Context context, NoticeEntity notice) {
            this.context = context;
            this.notice = notice;
        }

        @Override
        public void onClick(View v) {
            String noticeUrl = notice.getUrl();
            if (!TextUtils.isEmpty(noticeUrl)) {
                Intent news = new Intent(context, WebViewActivity.class);
                // The URL and the title text are passed to WebViewActivity under these extra keys.
                news.putExtra("key_webview_url", noticeUrl);
                news.putExtra("key_edit_item", "通知");
                context.startActivity(news);
            }
        }
    }

    public NewsRollingView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public NewsRollingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public void showNotices(List<NoticeEntity> notices) {
        this.notices = notices;
        // Clearing first makes repeated calls replace the items instead of appending to them. The
        // list must not be null because the loop walks it directly.
        flipper.removeAllViews();
        for (NoticeEntity notice : notices) {
            TextView tv = new TextView(context);
            tv.setTextSize(12);
            // Horizontal padding is 5dp converted to pixels; vertical padding is zero.
            tv.setPadding(FormatUtils.dipToPx(context, 5.0f), 0, FormatUtils.dipToPx(context, 5.0f), 0);
            tv.setTextColor(getResources().getColor(R.color.black));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine();
            tv.setText(notice.getNotice());
            tv.setOnClickListener(new NoticeClickListener(context, notice));
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            flipper.addView(tv, params);
        }
        // A single item stays static and an empty list shows nothing.
        if (flipper.getChildCount() > 1) {
            flipper.startFlipping();
        }
    }

    public void initView() {
        // Inflated without a parent, then added with MATCH_PARENT params, which take the place of
        // the layout root's own params.
        noticeView = LayoutInflater.from(context).inflate(R.layout.layout_notice, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(noticeView, params);

        flipper = (ViewFlipper) noticeView.findViewById(R.id.viewflipper);
        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.side_bottom_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.side_top_out));
    }

    public void startFlipping() {
        // Uses the same guard as showNotices, so zero or one item never flips.
        if (flipper.getChildCount() > 1) {
            flipper.startFlipping();
        }
    }

    public void stopFlipping() {
        flipper.stopFlipping();
    }
}
