/*
 * Lets the user keep a list of up to ten common prices. It fetches the saved list from the server
 * on start, adds prices typed into a decimal field after checking them, and posts the whole list
 * back on save. Typed amounts are multiplied by 100 and rounded before they join the shared prices
 * list, which the MoneyEditAdapter displays and the save request serialises. A TextWatcher trims
 * the input as the user types. Saving finishes the screen with RESULT_OK only after the server
 * replies with code 0.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravelin.client.R;
import com.bravelin.client.adapter.MoneyEditAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.DIYMoney;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.widget.NotScrollListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DIYMoneyActivity extends AppCompatActivity {

    private LinearLayout addLayout;
    private EditText priceInput;
    private NotScrollListView priceList;
    private MoneyEditAdapter adapter;
    /**
     * Upper bound on list size; addnewmoney refuses a new price once prices holds this many
     * entries.
     */
    private int maxCount = 10;
    /**
     * Single list shared by the adapter, the loaded server prices and the save request; each
     * change must be followed by adapter.notifyDataSetChanged to show up.
     */
    private List<DIYMoney> prices = new ArrayList<>();
    private double maxPrice = 200;
    private double minPrice = 0.01;
    private String priceText;     //用户输入的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zidingyi_money);
        // Views are bound first and the adapter is created before loadPrices, because the response
        // callback appends to prices and then notifies this adapter.
        initViews();
        adapter = new MoneyEditAdapter(this, prices);
        priceList.setAdapter(adapter);
        loadPrices();
    }

    private void initViews() {
        addLayout = (LinearLayout) findViewById(R.id.LL_diy_add);
        priceInput = (EditText) findViewById(R.id.et_diy_input);
        priceList = (NotScrollListView) findViewById(R.id.lv_diy_item);
        priceInput.setInputType(InputType.TYPE_CLASS_PHONE);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The watcher runs after every edit and keeps the text to at most four characters while it
        // has no dot after the first character, or to two digits after the dot.
        priceInput.addTextChangedListener(new PriceInputWatcher());

        // 窗口显示时弹出键盘（onCreate 时输入框还没有窗口）
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Fetches the saved prices and appends each to prices, giving the i-th entry id i and num 0;
     * an empty data array leaves both the list and the view untouched.
     */
    private void loadPrices() {
        RequestParams params = HttpHelper.createDefaultParams(DIYMoneyActivity.this);
        params.put("", "");
        HttpHelper.post(this, "/osapi/cashier/commonPrice/query.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                //根据code编码处理返回的数据
                try {
                    Log.i("DIYMoneyActivity", res.toString());
                    int code = res.getInt("code");
                    // Code 0 means success; any other code goes with the server message to
                    // ErrorHandler.
                    if (code == 0) {
                        JSONArray jsonArray = res.getJSONArray("data");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Object pr = jsonArray.get(i);
                                // Each price is read as an integer and stored as received,
                                // alongside the x100 values from addnewmoney, and it is sent back
                                // unchanged on save.
                                int price = ((JSONObject) pr).getInt("price");
                                //把所有的价格都存入集合
                                DIYMoney diyMoney = new DIYMoney();
                                diyMoney.setId(i);
                                diyMoney.setNum(0);
                                diyMoney.setPrice(price);
                                prices.add(diyMoney);

                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errMsg = res.optString("msg");
                        ErrorHandler.handleError(code + "", errMsg, DIYMoneyActivity.this, 1110);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorHandler.showServerError(e, getApplication());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                ErrorHandler.showNetworkError(throwable, getApplication());
                Log.i("DIYMoneyActivity", "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * Adds the typed price. It rejects empty input (or a lone decimal point), zero, a price
     * already in the list, and any entry past maxCount.
     */
    public void addnewmoney(View view) {
        priceText = priceInput.getText().toString().trim();
        // The lone "." check matters because Double.parseDouble(".") throws NumberFormatException.
        if (!TextUtils.isEmpty(priceText) && !".".equals(priceText)) {
            // Converts to hundredths: "12.5" gives 1250.0.
            double aDouble = Double.parseDouble(priceText) * 100;
            // 四舍五入，避免浮点误差少算一分
            Integer nInt = (int) Math.round(aDouble);
            // The zero test uses the unrounded value, so "0" and "0.00" are rejected here.
            if (aDouble != 0) {
                // An empty list cannot hold a duplicate, so the first price is added without the
                // scan.
                if (prices.size() == 0) {
                    DIYMoney diyMoney = new DIYMoney();
                    diyMoney.setPrice(nInt);
                    prices.add(diyMoney);
                    priceInput.setText("");
                } else if (prices.size() < maxCount) {
                    boolean flag = false;
                    // Linear scan for an equal rounded price; the list holds at most maxCount
                    // entries, so it stays short.
                    for (int i = 0; i < prices.size(); i++) {
                        if (nInt == prices.get(i).getPrice()) {
                            flag = true;
                            Log.i("DIYMoneyActivity", "重复：" + prices.get(i).toString());
                            break;
                        }
                    }
                    if (flag == false) {
                        DIYMoney diyMoney = new DIYMoney();
                        diyMoney.setPrice(nInt);
                        prices.add(diyMoney);
                        priceInput.setText("");
                    } else {
                        Toast.makeText(this, "已经有此价格，请重新输入", Toast.LENGTH_SHORT).show();
                        // The input is cleared on a duplicate too, but it is kept when the list is
                        // full.
                        priceInput.setText("");
                    }
                } else {
                    Toast.makeText(this, "最多输入" + maxCount + "条数据", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "最低0.01元！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请先输入价格，最低0.01元！", Toast.LENGTH_SHORT).show();
        }


        Log.e("list", prices.toString());
        // Notified on every path, including rejections, since one of the branches above may have
        // added an entry.
        adapter.notifyDataSetChanged();
    }

    /**
     * Save handler: it refuses an empty list, otherwise joins the prices in list order into one
     * comma-separated string (1250 and 300 become "1250,300") and posts it as the price parameter.
     */
    public void baocun(View view) {
        Log.i("DIYMoneyActivity", prices.toString());
        if(prices.size()<=0){
            Toast.makeText(this,"请先添加新价格，再进行保存！",Toast.LENGTH_SHORT).show();
        }else{
            RequestParams params = HttpHelper.createDefaultParams(DIYMoneyActivity.this);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < prices.size(); i++) {
                // The int cast drops any fraction, so each value goes out as a plain integer.
                Integer price = (int) prices.get(i).getPrice();
                if (i == 0){
                    sb.append(price);
                }else{
                    sb.append(","+price);
                }
            }
            params.put("price", sb.toString());
            Toast.makeText(this, "正在保存请稍后", Toast.LENGTH_SHORT).show();
            HttpHelper.post(this, "/osapi/cashier/commonPrice/change.json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                    super.onSuccess(statusCode, headers, res);
                    //根据code编码处理返回的数据
                    try {
                        Log.i("DIYMoneyActivity", "返回的结果：" + res.toString());
                        int code = res.getInt("code");
                        // On code 0 the screen returns RESULT_OK with an empty "result" extra and
                        // closes; on any other code it stays open, so the list can be edited and
                        // saved again.
                        if (code == 0) {
                            Toast.makeText(DIYMoneyActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("result","");
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(DIYMoneyActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                            String errMsg = res.optString("msg");
                            ErrorHandler.handleError(code + "", errMsg, DIYMoneyActivity.this, 1110);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorHandler.showServerError(e, getApplication());
                        Toast.makeText(DIYMoneyActivity.this, "异常", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    ErrorHandler.showNetworkError(throwable, getApplication());
                    Log.i("DIYMoneyActivity", "Exception: " + Log.getStackTraceString(throwable));
                    Toast.makeText(DIYMoneyActivity.this, "onFailure", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    class PriceInputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String temp = editable.toString();
            //小数点的位置
            int posDot = temp.indexOf(".");
            // No dot (-1) or a leading dot (0) means only the total length is checked: typing a
            // fifth character, as in "12345", deletes index 4 and leaves "1234".
            if (posDot <= 0) {
                //dot index <0:没有 dotindex=0:整数为0 dotindex>0:有小数点
                if (temp.length() > 4) {
                    // Deleting edits the Editable again and re-enters this method, which then
                    // finds the length within bounds.
                    editable.delete(4, 5);
                }
            } else {
                // With a dot after the first character, a third digit after it is removed at
                // posDot + 3: "12.345" has posDot 2 and three decimals, so index 5 goes, leaving
                // "12.34".
                if (temp.length() - posDot - 1 > 2) {
                    editable.delete(posDot + 3, posDot + 4);
                }

            }

        }
    }

    /**
     * Back button from the layout; it closes without saving or setting a result.
     */
    public void leftBtnClick(View view) {
        finish();
    }
}
