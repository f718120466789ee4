/*
 * Shows the coupon help page as a list of question and answer pairs taken from two string arrays
 * in the resources. Each pair becomes a map whose two keys SimpleAdapter binds to the two text
 * views of the coupon_item layout.
 */
package com.bravelin.client.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookCouponActivity extends HeaderActivity {

	private ListView couponList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_look);
		setHeaderTitle("如何获取优惠券");
		initHeaderViews();

		String[] couponQuestion = this.getResources().getStringArray(
				R.array.coupon_question);
		String[] couponAnswer = this.getResources().getStringArray(
				R.array.coupon_answer);
		couponList = (ListView) findViewById(R.id.coupon_question_list);

		List<Map<String, String>> couponQuestionList = new ArrayList<Map<String, String>>();
		Map<String, String> couponQuestionMap = null;
		// The loop runs over the answers, so the question array needs at least as many entries; an
		// extra question is dropped, and a missing one throws.
		for (int i = 0; i < couponAnswer.length; i++) {
			couponQuestionMap = new HashMap<String, String>();
			couponQuestionMap.put("couponQuestion", couponQuestion[i]);
			couponQuestionMap.put("couponAsked", couponAnswer[i]);
			Log.i("ic-id", couponQuestion[i] + "-i=" + i);
			couponQuestionList.add(couponQuestionMap);
		}

		// The key array and the id array are paired by position: couponQuestion fills
		// R.id.couponQuestion and couponAsked fills R.id.couponAsked.
		SimpleAdapter couponAdapter = new SimpleAdapter(this,
				couponQuestionList, R.layout.coupon_item, new String[] {
						"couponQuestion", "couponAsked" }, new int[] {
						R.id.couponQuestion, R.id.couponAsked });
		couponList.setAdapter(couponAdapter);

	}

}
