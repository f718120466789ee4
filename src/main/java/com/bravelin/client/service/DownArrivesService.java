/*
 * Downloads the list of cities reachable from a given start city and stores it locally, handling
 * one start city per queued intent. onHandleIntent reads the stored version for that city and
 * posts it with the city name. It then blocks on a latch until the shared response handler's
 * onFinish counts it down. Because the handler reads the startCity field, this wait keeps each
 * reply paired with the city that asked for it. A reply is saved only when its code is "100" and
 * it carries a non-empty station list and a non-empty cityVersion.
 */
package com.bravelin.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.db.ArrivePlaceStore;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * 下载所有可到达城市数据
 *
 */
public class DownArrivesService extends IntentService {
    private final String logTag = "service_down_arrives";
    /**
     * Set anew for every intent and read by the response handler when it logs and saves the reply.
     */
    private String startCity;
    // Counted down once the reply for startCity is handled, so the next intent cannot change it first.
    private CountDownLatch replied;
    /**
     * Created once in onCreate and reused for every request, so all requests share the startCity
     * and replied fields.
     */
    JsonHttpResponseHandler responseHandler;

    public DownArrivesService() {
        super("down_arrives");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.i(startCity + "：arrivescitys：", response.toString());
                    String code = response.getString("code");
                    // Any other code leaves the stored cities untouched.
                    if ("100".equals(code)) {
                        JSONObject dataObject = response.getJSONObject("data");
                        if (dataObject != null) {
                            List<CityEntity> cities = JSON.parseArray(dataObject.getString("stations"), CityEntity.class);
                            String cityVersion = dataObject.getString("cityVersion");
                            // An empty list or a blank version skips the save, so the previously
                            // stored data and version stay as they are; parse errors fall to the
                            // catch below and are only logged.
                            if (cities.size() > 0 && !TextUtils.isEmpty(cityVersion)) {
                                // Stored under startCity, which cannot change yet because the
                                // worker thread is still waiting on the latch.
                                ArrivePlaceStore.getInstance(DownArrivesService.this).saveCanArriveCities(cities, startCity, cityVersion);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request stores nothing; onFinish still runs afterwards and releases the
                // waiting worker.
                Log.e(logTag, "Exception: " + Log.getStackTraceString(throwable));
            }

            @Override
            public void onFinish() {
                // onFinish follows both success and failure, so the worker thread never waits on
                // an answered request.
                replied.countDown();
            }
        };
        // The reply is handled on the request's thread, before onFinish.
        responseHandler.setUsePoolThread(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String start = intent.getStringExtra("start");
            if (!TextUtils.isEmpty(start)) {
                startCity = start;
                String startCityVersion = ArrivePlaceStore.getInstance(this).getArriveVersion(startCity);
                RequestParams params = HttpHelper.createParams(this, "getArriveList.json");
                params.put("startCity", startCity);
                params.put("cityVersion", startCityVersion);
                Log.i("DO_GETARRIVELIST ", startCity + "'s arrivescitys startCity :" + startCityVersion);
                // A fresh latch is made per request, before the post, so the handler always counts
                // down the latch the current request waits on.
                replied = new CountDownLatch(1);
                HttpHelper.post(this, "user/bcLine/getArriveList.json", params, responseHandler);
                try {
                    // Blocks the IntentService worker thread. If it is interrupted, the method
                    // returns early and the next intent may overwrite startCity before this reply
                    // arrives.
                    replied.await();
                } catch (InterruptedException e) {
                    Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
                }
            }
        }
    }
}
