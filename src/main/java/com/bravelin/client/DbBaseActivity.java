/*
 * Base activity that adds each instance to the application's shared activities list in onCreate
 * and removes it in onDestroy, so exitApp can finish every live activity before killing the
 * process. onCreate also starts the push agent, logs the device registration id and builds the one
 * loading dialog that showLoading and hideLoading toggle. Every touch first hides the soft
 * keyboard if a focused view holds it. onDestroy asks HttpHelper to cancel requests made for this
 * activity before the list entry is removed.
 */
package com.bravelin.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

public class DbBaseActivity extends AppCompatActivity{
	
	public String className = this.getClass().getSimpleName();
	
	private DbApplication app;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//umeng
		PushAgent.getInstance(this).onAppStart();
		Log.i("device_token", UmengRegistrar.getRegistrationId(this));
		
		// app must be set here, because onDestroy and exitApp read it without a null check.
		app = (DbApplication)getApplication();
		app.activities.add(this);
		loadingDialog = new LoadingDialog(this,"提交信息中...");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		HttpHelper.cancelRequests(this);	
		if (app.activities.contains(this)) {
			app.activities.remove(this);
		}
		super.onDestroy();
	}
	/**
	 * 终止整个程序
	 */
	public void exitApp(){
		for (Activity activity : app.activities) {
			activity.finish();
		}
		// Analytics is told before killProcess, since nothing in this method runs after that call.
		MobclickAgent.onKillProcess(this);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = this.getWindow().getCurrentFocus();
        // Runs on every touch, including taps on the focused field itself, and the event is still
        // passed on unchanged.
        if(v != null && imm.isActive(v) && v.getWindowToken() != null){
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }
	
	public void showLoading(String message){
		// While the dialog is already showing, this call does nothing, so a new message does not
		// replace the one on screen.
		if(loadingDialog != null && !loadingDialog.isShowing()){
			loadingDialog.setMessage(message);
			loadingDialog.show();
		}
	}
	
	public void hideLoading(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}
	
	public void showToast(String str){
		CustomToast.createToast(this, str, Toast.LENGTH_SHORT).show();
	}
	
}
