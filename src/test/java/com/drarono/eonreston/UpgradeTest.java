/*
 * Checks two upgrade paths after a newer package is added to the cloud. In the first, the splash
 * opens UpgradeActivity, the upgrade button downloads the package, and an install intent must
 * point at a file holding exactly the package's bytes. In the second, the offer is ignored and the
 * settings page must mark the version row as new. That row and About's update button must both
 * open UpgradeActivity for the same version. Each test removes the package in finally, so the
 * cloud holds no newer app afterwards.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.ui.UpgradeActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app upgrade: the splash's update check finds a newer package, which is downloaded and handed to the installer;
 * the settings' version row and About offer it too.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppHost.ScreenTest {

	@Test
	public void newerAppIsDownloadedAndInstalled() throws Exception {
		AppHost.start();
		// the phone's storage: mounted, 1 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the external storage directory with 2^20 blocks in total, and 2^18 blocks both
		// free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
		byte[] apk = new byte[5000];
		// A byte pattern of i * 7 rather than zeros, so a truncated or shifted download fails the
		// byte comparison.
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 7);
		}
		AppHost.cloud().addAppPackage(5, "1.5", "Faster reports", false, apk);
		try {
			AppHost.launch(SplashActivity.class);
			Activity upgrade = AppHost.next(5000);
			assertEquals(UpgradeActivity.class, upgrade.getClass());
			upgrade.findViewById(R.id.btn_upgrede).performClick();
			Intent install = null;
			// Polls up to 100 times at 100 ms, about 10 s, for the started install intent. If none
			// arrives, install stays null and the next line throws.
			for (int t = 0; t < 100 && install == null; t++) {
				AppHost.run(100);
				install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The intent's data path names the downloaded file, whose bytes must equal the package
			// exactly.
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			AppHost.cloud().removeAppPackages();
		}
	}

	@Test
	public void aboutOffersTheNewerAppTheSplashFound() throws Exception {
		// The account is made and saved through a first full start. The second AppHost.start and
		// splash launch then find the package added between them.
		SettingsTest.toMain("about@example.com"); // a former login
		AppHost.start(); // the app started again
		AppHost.cloud().addAppPackage(6, "1.6", "Week charts", false, new byte[100]);
		try {
			AppHost.launch(SplashActivity.class);
			Activity upgrade = AppHost.next(5000);
			assertEquals(UpgradeActivity.class, upgrade.getClass());
			upgrade.findViewById(R.id.btn_ignore).performClick(); // not now
			MainActivity main = (MainActivity) AppHost.next(2000);
			// Lets the main screen settle for 5 s before switching to settings, as toSettings
			// does.
			AppHost.run(5000);
			main.findViewById(R.id.setting).performClick();
			AppHost.run(500);
			assertEquals(View.VISIBLE, main.findViewById(R.id.iv_app_new).getVisibility());
			// Clicking the version row opens the upgrade offer again, while the main activity
			// stays reachable for the About click that follows.
			main.findViewById(R.id.software_ver).performClick(); // the version row's marker
			assertEquals(UpgradeActivity.class, AppHost.next(2000).getClass());
			main.findViewById(R.id.about).performClick();
			Button update = (Button) AppHost.next(2000).findViewById(R.id.bt_update_about);
			assertEquals("Upgrade to 1.6", update.getText().toString());
			update.performClick();
			Activity offered = AppHost.next(2000);
			assertEquals(UpgradeActivity.class, offered.getClass());
			assertEquals("New version 1.6", ((TextView) offered.findViewById(R.id.tv_title)).getText().toString());
		} finally {
			AppHost.cloud().removeAppPackages();
		}
	}
}
