/*
 * Three starts through SplashActivity, each after AppHost.start. A fresh install must move on to
 * Login1Activity within 5 s. Pressing back on the splash must keep any screen from opening. A
 * saved account that exists in the cloud must reach MainActivity, passing through whatever screens
 * come between.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.drarono.eonreston.ui.Login1Activity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start through SplashActivity, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost.ScreenTest {

	@Test
	public void freshInstallShowsTheWelcomeScreen() throws Exception {
		AppHost.start();
		AppHost.launch(SplashActivity.class);
		Activity next = AppHost.next(5000);
		assertEquals(Login1Activity.class, next.getClass());
	}

	@Test
	public void backOnTheSplashOpensNoScreenAfterIt() throws Exception {
		AppHost.start();
		Activity splash = AppHost.launch(SplashActivity.class);
		// the user goes back before the splash moves on
		splash.onBackPressed();
		// The finished splash is closed through AppHost before checking that nothing opens within
		// 5 s.
		AppHost.closeFinished(splash);
		assertNull(AppHost.next(5000));
	}

	@Test
	public void savedAccountLogsInToTheMainScreen() throws Exception {
		AppHost.start();
		AppHost.cloud().addAccount("auto@example.com", "secret1", "Auto");
		AppHost.saveLogin("auto@example.com", "secret1");
		AppHost.launch(SplashActivity.class);
		Activity screen = AppHost.next(5000);
		// Each screen in between gets up to 10 s to give way. A null stops the loop, and the
		// assertion then compares against null, so a timeout fails with no class shown.
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		assertEquals(MainActivity.class, screen == null ? null : screen.getClass());
	}
}
