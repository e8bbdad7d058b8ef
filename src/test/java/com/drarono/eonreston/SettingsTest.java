/*
 * Drives the settings tab end to end under Robolectric. Every test reaches MainActivity through
 * toSettings, which calls toMain and then restart. toMain calls AppHost.start, sets up the account
 * and its profile in AppHost.cloud() and saves the login. restart launches SplashActivity and
 * follows screens until the main one appears. Each test then clicks a row, takes the opened
 * activity from AppHost.next within a timeout, and checks the screen as well as what reached the
 * cloud or the saved preferences.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.drarono.eonreston.ui.AboutActivity;
import com.drarono.eonreston.ui.AccountManageActivity;
import com.drarono.eonreston.ui.ChangePwdActivity;
import com.drarono.eonreston.ui.FeedBackActivity;
import com.drarono.eonreston.ui.Login1Activity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.ui.UseSkillActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloud.User;

/** The settings tab: account management and password, feedback, usage tips, about, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHost.ScreenTest {

	/**
	 * The wrong old password must leave the account as it was and show a tip. The right one
	 * ("secret1", the password toMain gives every account) must update both the cloud user and the
	 * "password" preference, and close the screen.
	 */
	@Test
	public void changePasswordRefusesAWrongOldOne() throws Exception {
		MainActivity main = toSettings("pwd@example.com");
		main.findViewById(R.id.account_manage).performClick();
		Activity manage = AppHost.next(2000);
		assertEquals(AccountManageActivity.class, manage.getClass());
		manage.findViewById(R.id.changepwd).performClick();
		Activity change = AppHost.next(2000);
		assertEquals(ChangePwdActivity.class, change.getClass());
		type(change, "wrong11", "newpwd1", "newpwd1");
		assertEquals("the old password is wrong", RegisterTest.tip());
		type(change, "secret1", "newpwd1", "newpwd1");
		// Polls until the screen finishes. Only then are the cloud user and the saved password
		// read, so the check sees the completed change.
		AppHost.until(() -> change.isFinishing());
		assertEquals("newpwd1", AppHost.cloud().user("pwd@example.com").password);
		assertEquals("newpwd1", LoginTest.prefs().getString("password", ""));
		assertTrue(change.isFinishing());
	}

	/**
	 * The message is checked in the last entry of the cloud's feedback list, so entries added
	 * earlier do not disturb the test. The entry must also carry the logged-in account's email.
	 */
	@Test
	public void feedbackReachesTheCloud() throws Exception {
		MainActivity main = toSettings("fb@example.com");
		main.findViewById(R.id.feedback).performClick();
		Activity fb = AppHost.next(2000);
		assertEquals(FeedBackActivity.class, fb.getClass());
		((EditText) fb.findViewById(R.id.message)).setText("The alarm is too loud");
		fb.findViewById(R.id.send).performClick();
		// Runs the app for 2.5 s so the send can reach the cloud before the feedback list is read.
		AppHost.run(2500);
		Map<String, Object> last = AppHost.cloud().feedback.get(AppHost.cloud().feedback.size() - 1);
		assertEquals("The alarm is too loud", last.get("message"));
		assertEquals("fb@example.com", last.get("email"));
	}

	@Test
	public void usageTipsAboutAndLogOut() throws Exception {
		MainActivity main = toSettings("tips@example.com");
		main.findViewById(R.id.useskill).performClick();
		Activity tips = AppHost.next(2000);
		assertEquals(UseSkillActivity.class, tips.getClass());
		// The usage-tips pager must hold exactly seven pages. The screen is then finished so the
		// About row can be opened from the main screen.
		assertEquals(7, ((ViewPager) tips.findViewById(R.id.viewpager)).getAdapter().getCount());
		tips.finish();
		main.findViewById(R.id.about).performClick();
		Activity about = AppHost.next(2000);
		assertEquals(AboutActivity.class, about.getClass());
		// no newer package held: the update button says so
		assertEquals(about.getString(R.string.bt_update_about), ((TextView) about.findViewById(R.id.bt_update_about)).getText().toString());
		about.finish();

		// Logging out takes effect only after the dialog's OK is clicked. The login screen must
		// then open and the saved "account" preference must read as empty.
		main.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(Login1Activity.class, AppHost.next(2000).getClass());
		assertEquals("", LoginTest.prefs().getString("account", ""));
	}

	/**
	 * Fills the old, new and repeated password fields and presses OK. The activity must be a
	 * ChangePwdActivity for these ids to resolve.
	 */
	static void type(Activity change, String old, String new1, String new2) {
		((EditText) change.findViewById(R.id.et_old_pwd)).setText(old);
		((EditText) change.findViewById(R.id.et_new_pwd1)).setText(new1);
		((EditText) change.findViewById(R.id.et_new_pwd2)).setText(new2);
		change.findViewById(R.id.btn_ok).performClick();
	}

	/** An account with a whole profile, logged in by itself from the splash, on the settings tab. */
	static MainActivity toSettings(String email) throws Exception {
		MainActivity main = toMain(email);
		AppHost.run(5000); // the report page settles, as a user looks at it before going on
		main.findViewById(R.id.setting).performClick();
		// Lets the tab switch settle before callers click rows on the settings page.
		AppHost.run(500);
		return main;
	}

	/**
	 * Makes the account first, then logs in with it.
	 */
	static MainActivity toMain(String email) throws Exception {
		return toMain(email, true);
	}

	/** Logs in as a saved account (made first when make) with a whole profile, as the splash does by itself. */
	static MainActivity toMain(String email, boolean make) throws Exception {
		// AppHost.start must run before cloud() is used, and it runs on every call.
		AppHost.start();
		if (make) {
			AppHost.cloud().addAccount(email, "secret1", email.replaceAll("@.*", ""));
		}
		// The profile is set on the cloud's user after creation. With make false, the account must
		// already exist there, because its user is read and changed here.
		User u = AppHost.cloud().user(email);
		u.gender = 1;
		u.birthday = "1980-02-03";
		u.height = 180;
		u.weight = 80;
		// Saves these credentials as a former login so the splash can log in by itself.
		AppHost.saveLogin(email, "secret1");
		return restart();
	}

	/** Starts the app again from the splash (the saved account logs in by itself) up to the main screen. */
	static MainActivity restart() throws Exception {
		AppHost.launch(SplashActivity.class);
		// Waits up to 5 s for the first screen after the splash, then up to 10 s for each later
		// one, skipping screens until MainActivity. A null means no screen opened in time, and
		// assertNotNull then fails.
		Activity screen = AppHost.next(5000);
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		assertNotNull(screen);
		// The main screen passes through AppHost.reportsLoaded before it is returned.
		AppHost.reportsLoaded(screen);
		return (MainActivity) screen;
	}
}
