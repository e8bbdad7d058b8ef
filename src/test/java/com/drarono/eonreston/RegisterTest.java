/*
 * Drives the register flow through AppHost on Robolectric. The splash hands over to the welcome
 * screen, whose new-user button opens the account form. The form passes its local checks, the
 * agreement box and the cloud's account check, then opens the profile screen and, after that, the
 * device choice. Results are read back from the fake cloud's user record and from the saved
 * preferences. The helpers fill the form's three fields, poll for the message of the latest tip
 * dialog and fetch the licence page over HTTP.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarono.eonreston.ui.CreateAccountActivity;
import com.drarono.eonreston.ui.Login1Activity;
import com.drarono.eonreston.ui.SelectDeviceActivity;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.ui.UserInfoActivity;
import com.drarono.eonreston.ui.UserLicenseAgreementActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloud.User;

/** Register: welcome -> "I'm new" -> the form with its checks and the licence page -> the profile -> the device choice. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppHost.ScreenTest {

	/**
	 * Walks the whole happy path in one go, so each screen's assertions rely on the screens before
	 * it having been left in the expected state.
	 */
	@Test
	public void newUserRegistersFillsTheProfileAndChoosesADevice() throws Exception {
		AppHost.start();
		AppHost.launch(SplashActivity.class);
		Activity welcome = AppHost.next(5000);
		assertEquals(Login1Activity.class, welcome.getClass());
		welcome.findViewById(R.id.btn_new).performClick();
		Activity form = AppHost.next(2000);
		assertEquals(CreateAccountActivity.class, form.getClass());

		// the licence link opens the agreement, served by the web host
		TextView agree = (TextView) form.findViewById(R.id.tv_agree);
		Spannable text = (Spannable) agree.getText();
		// Only the first clickable span of the agreement text is tapped, so the text must carry
		// the licence link before any other link.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agree);
		Activity licence = AppHost.next(2000);
		assertEquals(UserLicenseAgreementActivity.class, licence.getClass());
		// The shadow records the URL the licence screen's WebView last loaded; fetching that URL
		// again proves the host really serves the agreement page.
		String url = shadowOf((WebView) licence.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(get(url).contains("User licence agreement"));
		licence.finish();

		// The first create is tapped with the agreement box still unchecked, so the tip must be
		// the licence refusal even though every field is valid.
		type(form, "new@example.com", "abc123", "abc123");
		form.findViewById(R.id.btn_create).performClick();
		assertEquals(form.getString(R.string.not_agree_license), tip());
		((CheckBox) form.findViewById(R.id.cb_agree)).setChecked(true);
		form.findViewById(R.id.btn_create).performClick();
		Activity profile = AppHost.next(8000);
		assertEquals(UserInfoActivity.class, profile.getClass());
		// The cloud user is read once here; the later profile assertions read the same object,
		// which only works if the cloud updates that record in place.
		User u = AppHost.cloud().user("new@example.com");
		assertEquals("abc123", u.password);

		// the profile: name, sex, birthday, height and weight with their pickers
		((EditText) profile.findViewById(R.id.et_name)).setText("Newbie");
		profile.findViewById(R.id.layout_sex).performClick();
		AppHost.run(200);
		Dialog sex = ShadowDialog.getLatestDialog();
		((android.widget.RadioButton) sex.findViewById(R.id.rb_female)).setChecked(true);
		AppHost.run(300);
		profile.findViewById(R.id.layout_age).performClick();
		AppHost.run(200);
		// Each picker is submitted unchanged, so the expected 160 and 50 below are the values the
		// height and weight pickers start at.
		ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
		profile.findViewById(R.id.layout_height).performClick();
		AppHost.run(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
		profile.findViewById(R.id.layout_weight).performClick();
		AppHost.run(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
		profile.findViewById(R.id.btn_ok).performClick();
		Activity devices = AppHost.next(8000);
		assertEquals(SelectDeviceActivity.class, devices.getClass());
		assertEquals("Newbie", u.nickname);
		// Checking the female radio button leads to a stored gender of 2.
		assertEquals(2, u.gender);
		// Only the shape of the birthday is checked, four digits, dash, two, dash, two, because
		// the age picker's default depends on today's date.
		assertTrue(u.birthday.matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals(160, u.height);
		assertEquals(50, u.weight);
		// The saved password shows the new account was also kept for the next automatic log in.
		assertEquals("abc123", LoginTest.prefs().getString("password", ""));
	}

	@Test
	public void theFormRefusesBadInputAndATakenAccount() throws Exception {
		AppHost.start();
		// An existing account is seeded first so that the last case can reach the cloud's
		// duplicate-account answer.
		AppHost.cloud().addAccount("taken@example.com", "secret1", "Taken");
		AppHost.launch(SplashActivity.class);
		AppHost.next(5000).findViewById(R.id.btn_new).performClick();
		Activity form = AppHost.next(2000);
		((CheckBox) form.findViewById(R.id.cb_agree)).setChecked(true);
		// Each row holds the email, the password, the confirmation and the tip that must follow.
		// Only the last row passes every local check, so only it depends on the server's text.
		String[][] cases = {
				{"", "abc123", "abc123", form.getString(R.string.email_empty)},
				{"taken@", "abc123", "abc123", form.getString(R.string.email_address_error)},
				{"a@example.com", "", "", form.getString(R.string.pwd_empty)},
				{"a@example.com", "abc12", "abc12", form.getString(R.string.pwd_less_6)},
				{"a@example.com", "abc 123!", "abc 123!", form.getString(R.string.pwd_err)},
				{"a@example.com", "abc123", "", form.getString(R.string.confirm_pwd_empty)},
				{"a@example.com", "abc123", "abc124", form.getString(R.string.two_pwd_diff)},
				{"taken@example.com", "abc123", "abc123", "account already exists"}};
		// The rows run on the same form without reopening it, so each tip must replace the
		// previous one for the assertion to see the new message.
		for (String[] c : cases) {
			type(form, c[0], c[1], c[2]);
			form.findViewById(R.id.btn_create).performClick();
			AppHost.run(500);
			assertEquals(c[3], tip());
		}
		// The refused duplicate must not overwrite the existing account's password.
		assertEquals("secret1", AppHost.cloud().user("taken@example.com").password);
		// the check code is sent to a phone number only
		View checkCode = form.findViewById(R.id.btn_checkcode);
		assertTrue(checkCode.isShown());
		type(form, "taken@", "", "");
		checkCode.performClick();
		assertEquals(form.getString(R.string.phone_number_error), tip());
		type(form, "+4915112345678", "", "");
		checkCode.performClick();
		// Polls the cloud's outgoing messages every 100 ms of run time, up to 100 times, until one
		// ends with the phone number. The send is asynchronous.
		for (int t = 0; t < 100 && AppHost.cloud().mails.stream().noneMatch(m -> m.endsWith(" to +4915112345678")); t++) {
			AppHost.run(100);
		}
		// The message must carry a six-digit code, and the null from next below shows that asking
		// for a code opens no new screen.
		assertTrue(AppHost.cloud().mails.stream().anyMatch(m -> m.matches("check code \\d{6} to \\+4915112345678")));
		assertEquals(null, AppHost.next(500));
	}

	/**
	 * Sets all three fields at once; passing empty strings clears a field, which several refusal
	 * cases rely on.
	 */
	static void type(Activity a, String email, String pwd, String confirm) {
		((EditText) a.findViewById(R.id.et_account)).setText(email);
		((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
		((EditText) a.findViewById(R.id.et_confirmpwd)).setText(confirm);
	}

	/** The message of the tip (DialogUtil.showTips) shown last. */
	static String tip() throws Exception {
		// the server's answer takes real time: each step waits some too
		for (int t = 0; t < 6000; t += 50) {
			// At most 120 rounds of 50 ms run time plus 20 ms of real sleep, so a missing tip
			// costs at least 2.4 seconds of real time before null is returned.
			AppHost.run(50);
			Thread.sleep(20);
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a dialog that is still showing and has a message view counts. The latest dialog
			// may be a picker or one already dismissed.
			TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tv_message);
			if (m != null) {
				return m.getText().toString();
			}
		}
		return null;
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole body one token; an empty body would make next throw
		// NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
