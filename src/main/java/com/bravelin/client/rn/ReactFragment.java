/*
 * Fragment that hosts the "IndexContainer" React component in a ReactRootView. Once the view
 * exists, it starts the component with launch properties that describe the app build. It passes
 * pause and resume on to the shared ReactInstanceManager and unmounts the root view on destroy. It
 * also sends two broadcasts that RNBridgeModule listens for: activity results become
 * "send_login_result" with "login_ok" or "fail", and becoming visible again sends "rnTabResume".
 */
package com.bravelin.client.rn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravelin.client.BaseFragment;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.view.StatusLayoutManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.umeng.message.UmengRegistrar;

public class ReactFragment extends BaseFragment implements DefaultHardwareBackBtnHandler
{
    private ReactRootView reactRootView;
    private StatusLayoutManager reactViewController;
    
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Runs after onCreateView has set reactRootView, which startReactView relies on.
     */
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.startReactView();
    }
    
    private void startReactView() {
        this.reactRootView.startReactApplication(this.getReactNativeHost().getReactInstanceManager(), this.getMainComponentName(), this.buildLaunchBundle());
    }
    
    /**
     * These values become the root component's initial props. The channel falls back to "kuaiba"
     * when the UMENG_CHANNEL meta-data entry is absent. If the package lookup fails, the version
     * stays empty and the channel keeps that default.
     */
    protected Bundle buildLaunchBundle() {
        String channelName = "kuaiba";
        String appVersion = "";
        final Context appContext = this.getActivity().getApplicationContext();
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
            final ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            channelName = appInfo.metaData.getString("UMENG_CHANNEL", "kuaiba");
        }
        catch (PackageManager.NameNotFoundException err) {
            Log.e("", err.getMessage());
        }
        final String pushRegisterId = UmengRegistrar.getRegistrationId(appContext);
        final Bundle bundle = new Bundle();
        bundle.putString("opsrc", channelName);
        bundle.putString("c", "android");
        bundle.putString("ver", appVersion);
        bundle.putString("env", HttpHelper.getApiEnv());
        bundle.putString("did", pushRegisterId);
        return bundle;
    }
    
    protected String getMainComponentName() {
        return "IndexContainer";
    }
    
    protected ReactNativeHost getReactNativeHost() {
        // Casts the Application, so the app's Application class must implement ReactApplication.
        return ((ReactApplication)this.getActivity().getApplication()).getReactNativeHost();
    }
    
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the fragment framework attaches the returned view.
        final View layout = inflater.inflate(R.layout.fragment_react, null);
        this.reactRootView = (ReactRootView)layout.findViewById(R.id.react_rootview);
        this.reactViewController = new StatusLayoutManager(this.getActivity(), this.reactRootView);
        return layout;
    }
    
    public void onPause() {
        super.onPause();
        // hasInstance() is checked first, so pausing or resuming never makes
        // getReactInstanceManager create an instance as a side effect.
        if (this.getReactNativeHost().hasInstance()) {
            this.getReactNativeHost().getReactInstanceManager().onHostPause();
        }
    }
    
    public void onResume() {
        super.onResume();
        if (this.getReactNativeHost().hasInstance()) {
            // Passing this fragment as the back-button handler means React falls back to
            // invokeDefaultOnBackPressed, which is empty here.
            this.getReactNativeHost().getReactInstanceManager().onHostResume(this.getActivity(), this);
        }
    }
    
    public void onDestroy() {
        super.onDestroy();
        // reactRootView is set to null after unmounting, so a later onDestroy skips the unmount.
        if (this.reactRootView != null) {
            this.reactRootView.unmountReactApplication();
            this.reactRootView = null;
        }
    }
    
    /**
     * Reports every activity result as a broadcast on the application context. Only request code
     * 1110 with RESULT_OK counts as "login_ok". Every other result, including results for other
     * request codes, is sent as "fail", which makes RNBridgeModule reject all parked requests.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Intent intent = new Intent();
        intent.setAction("send_login_result");
        if (requestCode == 1110 && resultCode == Activity.RESULT_OK) {
            intent.putExtra("login_result", "login_ok");
            this.getActivity().getApplicationContext().sendBroadcast(intent);
        }
        else {
            intent.putExtra("login_result", "fail");
            this.getActivity().getApplicationContext().sendBroadcast(intent);
        }
    }
    
    public void onHiddenChanged(final boolean hidden) {
        // Only the change to visible sends "rnTabResume", which RNBridgeModule turns into an
        // "rnPageOnResume" event for JavaScript.
        if (!hidden) {
            final Intent rnTabResumeIntent = new Intent();
            rnTabResumeIntent.setAction("rnTabResume");
            this.getActivity().getApplicationContext().sendBroadcast(rnTabResumeIntent);
        }
    }
    
    public void invokeDefaultOnBackPressed() {
    }
}
