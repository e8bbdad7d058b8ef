/*
 * Walks the app's opening screens and writes a screenshot of each. It calls AppHost.start and,
 * when a start.account property is given, creates that account in the cloud and saves it as a
 * former login. It then launches SplashActivity. For each screen it runs the app for 3 s, prints
 * the class and the screenshot path, and waits up to 10 s for the next screen.
 */
package com.drarono.eonreston;

import android.app.Activity;

import com.drarono.eonreston.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=StartApp): starts the stand-ins, launches SplashActivity as the launcher does,
 * follows each screen the app opens and writes a PNG of it to target/screens/. A fresh install by default; with
 * -Dstart.account=EMAIL -Dstart.password=PASSWORD the account is made on the cloud stand-in and saved as a former login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost.ScreenTest {

	@Test
	public void start() throws Exception {
		AppHost.start();
		String account = System.getProperty("start.account", "");
		if (!account.isEmpty()) {
			// The password defaults to "123456" when only the account is given. The nickname is
			// the account up to '@'.
			String password = System.getProperty("start.password", "123456");
			AppHost.cloud().addAccount(account, password, account.replaceAll("@.*", ""));
			AppHost.saveLogin(account, password);
		}
		Activity screen = AppHost.launch(SplashActivity.class);
		// Stops after six screens, or earlier when AppHost.next returns null because no further
		// screen opened.
		for (int i = 0; screen != null && i < 6; i++) {
			AppHost.run(3000);
			System.out.println("screen: " + screen.getClass().getName() + " -> " + AppHost.screenshot(screen));
			screen = AppHost.next(10000);
		}
	}
}
