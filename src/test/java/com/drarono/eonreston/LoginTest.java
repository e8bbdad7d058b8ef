/*
 * Exercises the login flow the way a user would. Each test seeds accounts on the CloudServer from
 * AppHost.cloud(), goes from the splash to Login2Activity with welcomeToLogin, and fills and
 * submits the form with login. It then checks the screen that opens next, the GlobalInfo lists and
 * the "login" preferences. AppHost.next returns the next activity the app opens within the given
 * milliseconds, or null when none opens, so the order of next calls must follow the order in which
 * screens open. main() skips the optional history download step, and RegisterTest.tip() returns
 * the tip the form shows.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.drarono.eonreston.ui.DownHistoryActivity;
import com.drarono.eonreston.ui.Login1Activity;
import com.drarono.eonreston.ui.Login2Activity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SetMainAccountActivity;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.ui.UserInfoActivity;
import com.drarono.eonreston.utils.GlobalInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cloud.User;

/** Log in from the welcome screen or by itself from the splash; forgot password; choosing the main profile. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHost.ScreenTest {

	@Test
	public void manualLoginLoadsTheWholeAccount() throws Exception {
		AppHost.start();
		// The account gets one friend, one member, one track of each kind, a clock and a remind
		// setting, so that every list a successful login fills has an entry to check.
		CloudServer c = AppHost.cloud();
		c.addAccount("full@example.com", "secret1", "Full");
		c.addAccount("pal@example.com", "secret1", "Pal");
		c.makeFriends("full@example.com", "pal@example.com");
		c.addMember("full@example.com", "Grandpa");
		// The boolean picks the list: false ends up in GlobalInfo.sleepMusics and true in
		// GlobalInfo.clockMusics, as the asserts after login show.
		c.addMusic(false, "Rain", "mp3", new byte[64]);
		c.addMusic(true, "Bird", "mp3", new byte[64]);
		User u = c.user("full@example.com");
		// The clock is stored in the user's clocks under its seqid, 77; after login only its hour,
		// 7, is checked.
		Map<String, Object> clock = new LinkedHashMap<String, Object>();
		clock.put("seqid", 77);
		clock.put("isOpen", 1);
		clock.put("weekday", 0x1f);
		clock.put("hour", 7);
		clock.put("minute", 30);
		u.clocks.put(77, clock);
		// A fresh map replaces remind; login should turn its hour, 22, into
		// sleepConfig.sleepRemind.hour.
		u.remind = new LinkedHashMap<String, Object>();
		u.remind.put("flag", 1);
		u.remind.put("weekday", 0x7f);
		u.remind.put("hour", 22);
		u.remind.put("minute", 45);

		Activity login = welcomeToLogin();
		// The same form is reused for every attempt because a refused input leaves it open; the
		// empty email, the malformed email and the empty password each produce their own tip.
		login(login, "", "secret1");
		assertEquals(login.getString(R.string.email_empty), RegisterTest.tip());
		login(login, "full@", "secret1");
		assertEquals(login.getString(R.string.email_address_error), RegisterTest.tip());
		login(login, "full@example.com", "");
		assertEquals(login.getString(R.string.pwd_empty), RegisterTest.tip());
		login(login, "full@example.com", "secret1");
		Activity main = main();
		assertEquals(MainActivity.class, main.getClass());

		assertEquals(u.id, GlobalInfo.userInfo.userId);
		assertEquals("Pal", GlobalInfo.friends.get(0).nickname);
		assertEquals("Grandpa", GlobalInfo.members.get(0).nickname);
		assertEquals("Rain", GlobalInfo.sleepMusics.get(0).name);
		assertEquals("Bird", GlobalInfo.clockMusics.get(0).name);
		assertEquals(7, GlobalInfo.clocks.get(0).hour);
		assertEquals(22, GlobalInfo.sleepConfig.sleepRemind.hour);
		SharedPreferences p = prefs();
		// A successful login keeps the password and the members in the "login" preferences, where
		// a refused login must leave the password key empty.
		assertEquals("secret1", p.getString("password", ""));
		assertTrue(p.getString("members", "").contains("Grandpa"));
		AppHost.run(5000); // the report page settles before the run ends
	}

	@Test
	public void refusedLoginStaysOnTheForm() throws Exception {
		AppHost.start();
		AppHost.cloud().addAccount("refused@example.com", "secret1", "Refused");
		Activity login = welcomeToLogin();
		// The account exists, so the refusal comes from the cloud's answer and not from the form's
		// own checks.
		login(login, "refused@example.com", "wrong11");
		// tip() waits for it: the tip lasts 1.5 s of the app's clock, which a background SystemClock.sleep also moves
		assertEquals("wrong password", RegisterTest.tip());
		// No screen may open within 3 s of app time after a refusal.
		assertEquals(null, AppHost.next(3000));
		assertEquals("", prefs().getString("password", ""));
	}

	@Test
	public void savedAccountLogsInOfflineWithoutNetwork() throws Exception {
		AppHost.start();
		AppHost.cloud().addAccount("offline@example.com", "secret1", "Offline");
		Activity login = welcomeToLogin();
		login(login, "offline@example.com", "secret1");
		assertEquals(MainActivity.class, main().getClass());

		// the next start has no network: the saved account opens offline
		GlobalInfo.userInfo.clear();
		// The shadow now reports no active network, so the cloud cannot be reached on this start.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppHost.launch(SplashActivity.class);
		// The splash opens the login form directly this time, and the form goes on to the main
		// screen without any click from the test.
		Activity next = AppHost.next(5000);
		assertEquals(Login2Activity.class, next.getClass());
		assertEquals(MainActivity.class, main().getClass());
		assertEquals("Offline", GlobalInfo.userInfo.nickname);
		AppHost.run(5000); // the report page settles before the run ends
	}

	@Test
	public void forgotPasswordSendsTheResetMail() throws Exception {
		AppHost.start();
		AppHost.cloud().addAccount("forgot@example.com", "secret1", "Forgot");
		Activity login = welcomeToLogin();
		login.findViewById(R.id.tv_forget_pwd).performClick();
		// Gives the form time to switch to the reset input before that field is read.
		AppHost.run(1500);
		EditText input = (EditText) login.findViewById(R.id.et_input);
		input.setText("nobody@example.com");
		login.findViewById(R.id.btn_ok).performClick();
		assertEquals(login.getString(R.string.account_not_exists), RegisterTest.tip());
		input.setText("forgot@example.com");
		// The dialog showing now is kept so that the wait below can tell the cloud's answer apart
		// from it.
		Dialog refused = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.btn_ok).performClick();
		// the cloud sends the mail, and its answer opens the tip that says so
		AppHost.until(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
		assertTrue(AppHost.cloud().mails.contains("password reset link to forgot@example.com"));
		Dialog tips = ShadowDialog.getLatestDialog();
		tips.findViewById(R.id.btn_ok).performClick();
		AppHost.run(1500);
		// Confirming the tip brings the login layout back into view.
		assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
	}

	@Test
	public void firstLoginWithMembersChoosesTheMainProfile() throws Exception {
		AppHost.start();
		CloudServer c = AppHost.cloud();
		c.addAccount("family@example.com", "secret1", "Dad");
		// addMember returns the member's id, which later becomes the account's id.
		int kid = c.addMember("family@example.com", "Kid");
		// The flag makes the login ask which profile is the main one instead of opening the main
		// screen.
		c.setChooseMain("family@example.com", true);
		Activity login = welcomeToLogin();
		login(login, "family@example.com", "secret1");
		Activity choose = AppHost.next(10000);
		assertEquals(SetMainAccountActivity.class, choose.getClass());
		ListView list = (ListView) choose.findViewById(R.id.list);
		// performItemClick needs the row's view, so the adapter builds it for row 1; both the
		// position and the id passed are 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		choose.findViewById(R.id.btn_ok).performClick();
		// the kid's profile is empty: it is filled first
		assertEquals(UserInfoActivity.class, AppHost.next(10000).getClass());
		// After the kid is chosen, the cloud's account for that email carries the kid's id, and
		// the app has switched to it as well.
		assertEquals(kid, c.user("family@example.com").id);
		assertEquals(kid, GlobalInfo.userInfo.userId);
	}

	@Test
	public void tenTapsOnTheTitleSwitchTheServer() throws Exception {
		AppHost.start();
		Activity login = welcomeToLogin();
		// The server dialog only appears after the tenth tap on the title.
		for (int i = 0; i < 10; i++) {
			login.findViewById(R.id.tv_login_title).performClick();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_socket_port)).setText("9999");
		// Only the port field is edited; the saved URL still equals the cloud's API URL, as
		// checked below.
		d.findViewById(R.id.btn_save).performClick();
		AppHost.run(100);
		// Saving restarts the app at the splash and finishes the login screen.
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		SharedPreferences tm = RuntimeEnvironment.getApplication().getSharedPreferences("TestModel", Context.MODE_PRIVATE);
		// The port and URL are saved in the "TestModel" preferences under SocketPoint and WebUrl.
		assertEquals(9999, tm.getInt("SocketPoint", 0));
		assertEquals(AppHost.cloud().getApiUrl(), tm.getString("WebUrl", ""));
		assertTrue(login.isFinishing());
	}

	static Activity welcomeToLogin() throws Exception {
		// The splash must reach the welcome screen within 5 s, and its login button must open the
		// form within 2 s.
		AppHost.launch(SplashActivity.class);
		Activity welcome = AppHost.next(5000);
		assertEquals(Login1Activity.class, welcome.getClass());
		welcome.findViewById(R.id.btn_login).performClick();
		Activity login = AppHost.next(2000);
		assertEquals(Login2Activity.class, login.getClass());
		return login;
	}

	/**
	 * The screen the login opens next, past the history download: Login2Activity goes through DownHistoryActivity when
	 * the history count has not come back within its half second, which it then leaves for the main screen.
	 */
	private static Activity main() throws Exception {
		Activity screen = AppHost.next(10000);
		// At most one DownHistoryActivity is skipped, and each wait gets its own 10 s.
		return screen instanceof DownHistoryActivity ? AppHost.next(10000) : screen;
	}

	/**
	 * Fills both fields and taps the button once without waiting, so callers follow it with tip()
	 * or next().
	 */
	static void login(Activity login, String email, String pwd) {
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
	}

	static SharedPreferences prefs() {
		// The app keeps the saved account in the "login" preferences file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
	}
}
