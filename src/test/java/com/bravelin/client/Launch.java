/*
 * Boots the app from its launcher screen in Robolectric with native graphics, moves on to the
 * activity the welcome screen starts, waits for network answers and image loading, then draws the
 * whole window to a PNG and writes every shown text, one per line, in view-tree order. The
 * qualifiers give a 360 by 840 dp screen at xhdpi, twice the base density, so the window and the
 * image are 720 by 1680 pixels.
 */
package com.bravelin.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The run command (README): the host's part. Starts the stand-in server, boots the app's
 * launcher activity, follows it to MainTabActivity and writes target/screen.png and
 * target/screen.txt (the visible texts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h840dp-xhdpi")
public class Launch {

	@BeforeClass
	public static void startServer() {
		// before the application starts: DbApplication.onCreate already calls the server
		AppTest.server();
	}

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Real time in which the welcome screen does its work, start-up replies arrive and the
		// next activity gets started.
		AppTest.run(2500);
		// Robolectric does not follow started activities: the intent is taken from the
		// application's queue of started ones, and the test builds MainTabActivity from it itself.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		// Three more seconds for the main screen's own requests to be answered.
		AppTest.run(3000);
		// the paused clock runs no frame by itself: the first step lays the window out (the banners
		// then ask for their images), the second passes Picasso's batch delay that hands them over
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			AppTest.run(1000);
		}
		View root = tabs.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs does nothing when target already exists; both output paths are relative to the
		// working directory.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
			texts(root, out);
		}
	}

	private static void texts(View v, PrintWriter out) {
		// isShown is false when the view or any ancestor is not visible, so whole hidden branches
		// are skipped.
		if (!v.isShown()) {
			return;
		}
		// Empty texts are left out, so blank labels add no lines to the file.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
