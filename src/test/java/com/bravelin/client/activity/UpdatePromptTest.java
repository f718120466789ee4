/*
 * Checks the update prompt shown when the tab shell starts. The tests wait until the app has
 * stored the newer version info, then start MainTabActivity and take the dialog it shows. A
 * declined optional update is not asked again. Accepting it starts UpdateAppService with the
 * package URL, and running that service downloads the file, offers it to the package installer and
 * posts a finished notification.
 */
package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.service.UpdateAppService;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The server has published version 1.1; the installed app is 1.0. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

	@BeforeClass
	public static void publish() {
		// Publishing happens before any test class in this file starts an activity, so the app's
		// version check at start sees 1.1.
		AppTest.server().setAppVersion("1.1", "2");
	}

	@AfterClass
	public static void unpublish() {
		// Puts the published version back to 1.0, so later test classes see no update offer.
		AppTest.server().setAppVersion("1.0", "2");
	}

	private static Dialog startTabs() {
		final Context app = RuntimeEnvironment.getApplication();
		// The version info is fetched in the background; the dialog only appears once 1.1 is
		// stored.
		AppTest.waitFor(() -> AppPreferences.getVersionInfo(app) != null
				&& "1.1".equals(AppPreferences.getVersionInfo(app).getNewversion()));
		Robolectric.buildActivity(MainTabActivity.class).setup();
		// The dialog is taken as the latest one shown by the shadow dialog tracker.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void declinedOptionalVersionIsNotAskedAgain() {
		Dialog dialog = startTabs();
		assertEquals("有新版本哦,是否下载更新?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		dialog.findViewById(R.id.btn_negetive).performClick();
		// The negative button dismisses the dialog.
		assertTrue(!dialog.isShowing());
		// A second start shows no new dialog, so the latest dialog is still the declined one.
		Robolectric.buildActivity(MainTabActivity.class).setup();
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void updateDownloadsTheServersPackageAndOffersToInstallIt() throws Exception {
		Dialog dialog = startTabs();
		// Clears the started services first, so the next one is the service started by the
		// positive button.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		dialog.findViewById(R.id.btn_positive).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Drops any activities started so far, so the install intent is the next one when the
		// download ends.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The package URL is the server's base URL plus the download path.
		assertEquals(AppTest.server().baseUrl() + "download/kuaiba-update.apk",
				start.getStringExtra(UpdateAppService.apkUrlExtraKey));

		// Runs the service by hand with flags 0 and start id 1, since Robolectric does not run
		// started services by itself.
		Robolectric.buildService(UpdateAppService.class, start).create().startCommand(0, 1);
		final Context app = RuntimeEnvironment.getApplication();
		// The download runs off the main thread; the install activity is started only once the
		// file is written.
		AppTest.waitFor(() -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
		Intent install = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data points at the downloaded file, read from disk.
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertEquals(8192, apk.length);
		assertTrue(new String(apk, "UTF-8").startsWith("stand-in update package kuaiba-update.apk for version 1.1"));
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notification id 0 carries the download-complete title in its extras.
		assertEquals("下载完成", notes.getNotification(0).extras.getString("android.title"));
	}
}
