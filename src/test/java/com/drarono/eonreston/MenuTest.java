/*
 * Logs in through SettingsTest.toMain and follows the left menu into other activities, standing in
 * for the system at each hand-off. AppHost.next yields the activity the app started,
 * shadowOf(...).receiveResult delivers a finished screen's result back, and the fake CloudServer
 * is then read to see what the app saved. The tests cover the profile and avatar round trip
 * through the camera and crop screens, turning a family member into an account or removing it, and
 * the friends ranking page, whose JavaScript bridge is called directly to open the friend search
 * or a friend's downloaded night.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.ui.AloneReportActivity;
import com.drarono.eonreston.ui.DownHistoryActivity;
import com.drarono.eonreston.ui.ImageCropActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.RegistMemberActivity;
import com.drarono.eonreston.ui.SearchFriendActivity;
import com.drarono.eonreston.ui.UserInfoActivity;
import com.drarono.eonreston.ui.WebViewUI;
import com.drarono.eonreston.utils.GlobalInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import cloud.CloudServer;
import cloud.User;

/** The left menu: the profile and avatar, family members, the friends ranking. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppHost.ScreenTest {

	@Test
	public void profileAndAvatarAreSavedAndReadBackAtTheNextLogin() throws Exception {
		MainActivity main = SettingsTest.toMain("avatar@example.com");
		// Five seconds of app time let the main screen finish its start-up loading before the menu
		// is used.
		AppHost.run(5000);
		main.findViewById(R.id.iv_userPic_sldingFragment).performClick();
		Activity profile = AppHost.next(2000);
		assertEquals(UserInfoActivity.class, profile.getClass());
		((EditText) profile.findViewById(R.id.et_name)).setText("Renamed");
		// the birthday picker, left as it opened
		profile.findViewById(R.id.layout_age).performClick();
		// The picker is confirmed unchanged; the birthday later expected in the cloud, 1980-02-03,
		// is the date it opens with.
		AppHost.run(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();

		// Without mounted storage the app cannot use the external directory that the photo file
		// lives in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
		// the camera takes a photo into the file the app names; the crop screen frames it
		profile.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		// The camera intent is only recorded, not run, so the test writes the photo itself: a
		// 640x480 blue JPEG at quality 90 under the file name the app chose.
		Intent camera = shadowOf(profile).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
				UserInfoActivity.PHOTO_FILE_NAME));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data intent, so the photo reaches the app only through the file
		// written above.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		// Handling the camera result starts the crop screen, which the test launches from that
		// very intent.
		Intent cropIntent = shadowOf(profile).getNextStartedActivity();
		Activity crop = AppHost.launch(cropIntent);
		assertEquals(ImageCropActivity.class, crop.getClass());
		crop.findViewById(R.id.iv_ok).performClick();
		// The crop screen's own result code and intent are delivered to the profile under the crop
		// request, as the system would on return.
		shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		// The header's right button saves; the nickname and avatar reach the cloud asynchronously,
		// hence the wait for both.
		profile.findViewById(R.id.iv_right).performClick();
		AppHost.until(() -> "Renamed".equals(AppHost.cloud().user("avatar@example.com").nickname)
				&& !AppHost.cloud().user("avatar@example.com").avatar.isEmpty());
		User u = AppHost.cloud().user("avatar@example.com");
		assertEquals("Renamed", u.nickname);
		assertEquals("1980-02-03", u.birthday);
		// The uploaded avatar is expected under the cloud's file URL and must download as
		// non-empty content.
		assertTrue(u.avatar.startsWith(AppHost.cloud().getFileUrl()));
		assertTrue(RegisterTest.get(u.avatar).length() > 0);

		// the next start logs in again and reads both back, once the profile has closed after its "Saved" tip
		AppHost.until(() -> profile.isFinishing());
		SettingsTest.restart();
		// After the restart the values come only from the new log in, read into
		// GlobalInfo.userInfo.
		AppHost.until(() -> "Renamed".equals(GlobalInfo.userInfo.nickname) && u.avatar.equals(GlobalInfo.userInfo.picUrl));
		assertEquals("Renamed", GlobalInfo.userInfo.nickname);
		assertEquals(u.avatar, GlobalInfo.userInfo.picUrl);
	}

	@Test
	public void familyMemberBecomesAnAccountOrIsDeleted() throws Exception {
		CloudServer c = AppHost.cloud();
		c.start();
		c.addAccount("mum@example.com", "secret1", "Mum");
		// addMember returns the member's id, which later checks compare with the created account
		// and the removed member.
		int kid = c.addMember("mum@example.com", "Kid");
		int gran = c.addMember("mum@example.com", "Gran");
		MainActivity main = SettingsTest.toMain("mum@example.com", false);
		AppHost.run(5000);
		AdapterView<?> people = (AdapterView<?>) main.findViewById(R.id.rv_attentionFriend);
		// Position 1 of the strip is the first family member, here Kid; no item view is passed
		// because only the position is used.
		people.performItemClick(null, 1, 0);
		Activity member = AppHost.next(2000);
		Intent asked = member.getIntent();
		assertEquals(RegistMemberActivity.class, member.getClass());
		((EditText) member.findViewById(R.id.et_account)).setText("kid@example.com");
		((EditText) member.findViewById(R.id.et_pwd)).setText("kidpwd1");
		((EditText) member.findViewById(R.id.et_confirmpwd)).setText("kidpwd1");
		member.findViewById(R.id.btn_create).performClick();
		AppHost.run(3000);
		// The new account keeps the member's id, so the member becomes the account instead of a
		// copy being made.
		assertEquals(kid, c.user("kid@example.com").id);
		assertTrue(c.user("mum@example.com").friends.contains(kid));
		// Kid also appears first in the phone's friend list, now that it is a friend account.
		assertEquals("Kid", GlobalInfo.friends.get(0).nickname);
		assertTrue(member.isFinishing());
		// The member screen's result is handed to the main screen under the intent that opened it,
		// so the strip reloads.
		shadowOf(main).receiveResult(asked, shadowOf(member).getResultCode(), null);

		people.performItemClick(null, 1, 0); // Gran, now the only member
		member = AppHost.next(2000);
		// The member screen opens filled with the tapped member's nickname.
		assertEquals("Gran", ((EditText) member.findViewById(R.id.et_nickname)).getText().toString());
		member.findViewById(R.id.btn_remove).performClick();
		// Removal needs the confirming button of the dialog that the remove button opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		AppHost.run(3000);
		// The cloud must drop Gran from the members, and the phone's member list must end up
		// empty.
		assertFalse(c.user("mum@example.com").members.contains(c.user(gran)));
		assertEquals(0, GlobalInfo.members.size());
	}

	@Test
	public void rankingPageOpensTheFriendSearch() throws Exception {
		CloudServer c = AppHost.cloud();
		c.start();
		c.addAccount("ranker@example.com", "secret1", "Ranker");
		c.addAccount("rival@example.com", "secret1", "Rival");
		c.makeFriends("ranker@example.com", "rival@example.com");
		MainActivity main = SettingsTest.toMain("ranker@example.com", false);
		AppHost.run(5000);
		main.findViewById(R.id.tv_rank_friends).performClick();
		Activity web = AppHost.next(2000);
		assertEquals(WebViewUI.class, web.getClass());
		WebView view = (WebView) web.findViewById(R.id.webView);
		// The loaded URL is fetched from the cloud to read the ranking page the WebView shows; the
		// page must list both names.
		String page = RegisterTest.get(shadowOf(view).getLastLoadedUrl());
		assertTrue(page, page.contains("Rival") && page.contains("Ranker"));
		((WebViewUI.Js2Android) shadowOf(view).getJavascriptInterface("pelrerex")).attentionFriend();
		assertEquals(SearchFriendActivity.class, AppHost.next(2000).getClass());
	}

	@Test
	public void rankingRowOpensTheFriendsNight() throws Exception {
		CloudServer c = AppHost.cloud();
		c.addAccount("leader@example.com", "secret1", "Leader");
		int pal = c.addAccount("pal@example.com", "secret1", "Pal");
		c.makeFriends("leader@example.com", "pal@example.com");
		// The friend gets three nights, so the ranking has a latest night to offer.
		c.addNights(ReportsTest.nights(pal, 3));
		MainActivity main = SettingsTest.toMain("leader@example.com", false);
		AppHost.run(5000);
		main.findViewById(R.id.tv_rank_friends).performClick();
		WebView view = (WebView) AppHost.next(2000).findViewById(R.id.webView);
		// the page's row of the friend calls the bridge with the friend and the start of the latest night
		Matcher row = Pattern.compile("rankInfo\\('" + pal + "','(\\d+)'\\)").matcher(RegisterTest.get(shadowOf(view).getLastLoadedUrl()));
		assertTrue(row.find());
		((WebViewUI.Js2Android) shadowOf(view).getJavascriptInterface("pelrerex")).rankInfo(String.valueOf(pal), row.group(1));
		Activity download = AppHost.next(2000);
		assertEquals(DownHistoryActivity.class, download.getClass());
		// the friend's nights download and are analysed on the phone, in real time
		for (long t0 = System.currentTimeMillis(); !download.isFinishing() && System.currentTimeMillis() - t0 < 60000;) {
			AppHost.run(200);
		}
		Activity report = AppHost.next(2000);
		assertEquals(AloneReportActivity.class, report.getClass());
		AppHost.run(3000);
		// The report must show the friend's own night, the one whose start the row passed, with
		// the friend's name and a numeric score.
		DayServer.DataBean shown = ((AloneReportActivity) report).getDayDataBean();
		assertEquals(pal, shown.getSumm().getMemberId());
		assertEquals(Integer.parseInt(row.group(1)), shown.getSumm().getStartTime());
		assertEquals("Pal", ((TextView) report.findViewById(R.id.tv_friend_name)).getText().toString());
		assertTrue(((TextView) report.findViewById(R.id.tv_score)).getText().toString().matches("\\d+"));
	}
}
