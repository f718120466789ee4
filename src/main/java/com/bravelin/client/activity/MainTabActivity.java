/*
 * Hosts the app's four main tabs in a TabLayout and picks which one opens: on launch from a
 * tabindex query in a view deep link, and later from a KEY_TAB_ID extra when a new intent reaches
 * the running instance. The tabTitles array gives the tab labels and also the tags passed to
 * findFragmentByTag to reach the rent and order fragments. On creation it compares the installed
 * versionName with the version info stored in AppPreferences, and on a mismatch it shows an
 * optional or a forced update dialog that hands the download URL to UpdateAppService. Back presses
 * are caught for a double-press exit.
 */
package com.bravelin.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.entity.VersionInfoEntity;
import com.bravelin.client.fragment.MainFragment;
import com.bravelin.client.fragment.MineFragment;
import com.bravelin.client.fragment.OrderFragment;
import com.bravelin.client.rn.ReactFragment;
import com.bravelin.client.service.UpdateAppService;
import com.bravelin.client.util2.StatusCodes;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.TabLayout;
import com.umeng.analytics.MobclickAgent;

public class MainTabActivity extends DbBaseActivity {
    private TabLayout tabLayout;
    private FragmentManager fragmentManager;
    /**
     * Extra read by onNewIntent to choose the tab; when absent, the default 1 (the second tab
     * added) is used.
     */
    public static String KEY_TAB_ID = "key_tabid";
    /**
     * Labels in the order the tabs are added: intercity ride, bus tickets, my orders, mine.
     * Entries 0 and 2 are also the tags given to findFragmentByTag, so editing a title changes
     * what those lookups search for.
     */
    private final String[] tabTitles = {"跨城约车", "汽车票", "我的订单", "我的"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_maintabs);

        fragmentManager = getSupportFragmentManager();
        Intent data = getIntent();
        int tabIndex = 1;
        if (data != null) {
            String action = data.getAction();
            if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
                Uri uri = data.getData();
                if (uri != null) {
                    // A missing parameter yields null, and Integer.parseInt throws
                    // NumberFormatException for null as well as for non-numeric text, so both keep
                    // the default 1; a view URI with ?tabindex=2 opens the OrderFragment tab.
                    String tab = uri.getQueryParameter("tabindex");
                    try {
                        tabIndex = Integer.parseInt(tab);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // setUp runs before any addTab, so the layout has the fragment manager and container id by
        // the time tabs are added.
        tabLayout.setUp(fragmentManager, R.id.realtabcontent);
        tabLayout.addTab(new TabLayout.TabInfo(tabTitles[0], R.drawable.sel_tab_rent, 0), new ReactFragment());
        tabLayout.addTab(new TabLayout.TabInfo(tabTitles[1], R.drawable.sel_tab_query, 0), new MainFragment());
        tabLayout.addTab(new TabLayout.TabInfo(tabTitles[2], R.drawable.sel_tab_order, 0), new OrderFragment());
        tabLayout.addTab(new TabLayout.TabInfo(tabTitles[3], R.drawable.sel_tab_my, 0), new MineFragment());

        // Selecting the first tab hides its tip marker and stores the click, which is what keeps
        // the check after setCurrentTab from showing the marker on later launches.
        tabLayout.setTabViewListener(new TabLayout.TabSwitchListener() {
            @Override
            public void onTabSelected(int index) {
                if (index == 0) {
                    tabLayout.setTabMsgTipHide(0);
                    AppPreferences.setRentTabClicked(MainTabActivity.this, true);
                }
            }

            @Override
            public void onTabUnselected(int index) {

            }
        });
        tabLayout.setCurrentTab(tabIndex);
        if (!AppPreferences.getRentTabClicked(this)) {
            tabLayout.setTabMsgTipShow(0);
        }

        // If the package lookup fails, version stays empty, so any non-empty stored newversion
        // differs and the dialog is offered.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), e.getMessage());
        }

        final VersionInfoEntity entity = AppPreferences.getVersionInfo(this);
        if (entity != null) {
            final String newversion = entity.getNewversion();

            if (!TextUtils.isEmpty(newversion)) {
                // Only equality is tested, so a stored newversion lower than the installed one
                // still shows the dialog.
                if (!newversion.equals(version))
                    showUpdateDialog(entity);
            }
        }
    }

    /**
     * STATUS_PENDING gives an optional update that can be put off for this newversion,
     * STATUS_FAILURE gives one whose only other choice is leaving, and an empty or any other
     * status shows nothing.
     */
    public void showUpdateDialog(final VersionInfoEntity entity) {
        final CustomAlertDialog dialog = new CustomAlertDialog(this);
        String upgradestatus = entity.getUpgradestatus();
        final String newVersion = entity.getNewversion();

        if (!TextUtils.isEmpty(upgradestatus)) {
            if (upgradestatus.equals(StatusCodes.STATUS_PENDING)) {
                String ignoreVersion = AppPreferences.getIgnoreVersion(getApplicationContext());
                // The prompt is skipped only when "later" was already chosen for exactly this
                // newversion; a different newversion no longer matches and asks again.
                if (TextUtils.isEmpty(ignoreVersion) || !ignoreVersion.equals(newVersion)) {
                    dialog.setTitle("有新版本哦,是否下载更新?");
                    dialog.setMessage(entity.getVersioncontent());
                    dialog.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPreferences.setIgnoreVersion(getApplicationContext(), newVersion);
                            dialog.dismiss();
                        }
                    });

                    dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(MainTabActivity.this, UpdateAppService.class);
                            intent.putExtra(UpdateAppService.apkUrlExtraKey, entity.getDownloadurl());
                            startService(intent);
                        }
                    });

                    dialog.show();
                }
            } else if (upgradestatus.equals(StatusCodes.STATUS_FAILURE)) {
                dialog.setTitle("重要更新，请务必下载！");
                dialog.setMessage(entity.getVersioncontent());
                // Declining here finishes the activity rather than just closing the dialog.
                dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainTabActivity.this, UpdateAppService.class);
                        intent.putExtra(UpdateAppService.apkUrlExtraKey, entity.getDownloadurl());
                        startService(intent);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one instead of the launch
        // intent.
        setIntent(intent);
        Log.i("onNewIntent", "MainTabActivity");
        int tabid = intent.getIntExtra(KEY_TAB_ID, 1);
        // For the orders tab both refresh timestamps are reset to 0 and the order fragment is
        // given a sub-tab: the caller's OrderFragment.TAB_KEY, or tab_busticket_orders when none
        // is passed.
        if (tabid == 2) {
            String tabkey = intent.getStringExtra(OrderFragment.TAB_KEY);
            AppPreferences.setOrderlistRefreshTime(this, 0L);
            AppPreferences.setRentOrderlistRefreshTime(this, 0L);
            String tabTag;
            if (TextUtils.isEmpty(tabkey)) {
                tabTag = "tab_busticket_orders";
            } else {
                tabTag = tabkey;
            }
            OrderFragment fragment = (OrderFragment) fragmentManager.findFragmentByTag(tabTitles[2]);
            fragment.setPendingTab(tabTag);
        }
        tabLayout.setCurrentTab(tabid);
        // Runs queued fragment transactions now, so the tab switch is applied before this method
        // returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RNBridgeModule's autoLogin starts the login from this activity; the rent tab answers it
        if (requestCode == 1110) {
            fragmentManager.findFragmentByTag(tabTitles[0]).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Time of the previous back press in milliseconds; starting at 0, the first press always shows
     * the hint.
     */
    long lastBackTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                long backtime = System.currentTimeMillis();
                // a second back press within two seconds exits
                if (backtime - lastBackTime < 2000) {
                    exitApp();
                } else {
                    CustomToast.createToast(this, "再按一次，退出程序", Toast.LENGTH_SHORT).show();
                }
                // Updated on every press, so each press is measured from the one just before it:
                // presses at 10.0 s and 11.5 s exit, while presses at 10.0 s and 12.5 s show the
                // hint again.
                lastBackTime = backtime;
            }
            break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // For the back key true is returned, so the default back handling does not run; other keys
        // went to super above.
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removing the support library's saved fragment state means a recreated activity does not
        // restore old fragments next to the four new ones onCreate adds.
        outState.remove("android:support:fragments");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
