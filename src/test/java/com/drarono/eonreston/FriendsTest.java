/*
 * End-to-end tests of friend features and report sharing, with each account logged in through the
 * splash against the JVM-wide CloudServer. A test switches accounts by calling logIn again, which
 * restarts the app through AppHost.start, so one test can play both sides of a request. Screens
 * are reached through the left menu list, the notice button and dialogs picked from Robolectric's
 * shown dialogs. Results are checked on the screens, in GlobalInfo and in the server's user
 * records. The class does not extend AppHost.ScreenTest, so its own @After runs the looper two
 * more seconds and then calls stop().
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.ui.AboutFriendActivity;
import com.drarono.eonreston.ui.DownHistoryActivity;
import com.drarono.eonreston.ui.FriendReportActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SplashActivity;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.view.ShareDialog;
import com.drarono.eonreston.view.TipsDialog;
import com.drarono.eonreston.view.YesNoDialog;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/** Friends between two accounts on the cloud stand-in, from the left menu of the main screen, and sharing a report. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@After
	public void end() throws Exception {
		// the last screen finishes loading before the program ends
		AppHost.run(2000);
		// Closes the screens after every test, as ScreenTest does, so one test's handlers do not
		// run on into the next.
		AppHost.stop();
	}

	@Test
	public void followAndAcceptBetweenTwoAccounts() throws Exception {
		CloudServer cloud = AppHost.cloud();
		// addAccount returns the member id, which is used later to look up server records and
		// friend lists.
		int ann = cloud.addAccount("ann@example.com", "secret1", "Ann");
		int bob = cloud.addAccount("bob@example.com", "secret1", "Bob");
		// Acting as the first account: it searches for the second from the first menu entry, opens
		// its detail and follows it.
		MainActivity main = logIn("ann@example.com");
		Activity search = menuItem(main, 0);
		((EditText) search.findViewById(R.id.et_account)).setText("bob@example.com");
		search.findViewById(R.id.iv_search).performClick();
		Activity detail = AppHost.next(5000);
		assertEquals("Bob", text(detail, R.id.tv_name));
		detail.findViewById(R.id.btn_attention).performClick();
		// The tip dialog comes only after the server answers, so it is awaited before its OK
		// button is tapped.
		AppHost.until(() -> shown(TipsDialog.class) != null);
		shown(TipsDialog.class).findViewById(R.id.btn_ok).performClick();

		// logIn restarts the app as the second account. The notice button is then checked by the
		// resource its background was created from.
		main = logIn("bob@example.com");
		assertEquals(R.drawable.selector_icon_notice,
				shadowOf(main.findViewById(R.id.btn_notice).getBackground()).getCreatedFromResId());
		main.findViewById(R.id.btn_notice).performClick();
		Activity requests = AppHost.next(2000);
		// Requests load from the server in the background, so the list is awaited before a row is
		// read.
		AppHost.until(() -> count(requests) > 0);
		// row() builds a new row view from the adapter, not necessarily the one on screen, and
		// taps on it reach the listeners the adapter set.
		View row = row(requests, 0);
		assertEquals("Ann", text(row, R.id.tv_name));
		row.findViewById(R.id.btn_accept).performClick();
		AppHost.until(() -> count(requests) == 0);
		// Accepting a request updates both the server's friend list and the app's GlobalInfo
		// cache.
		assertTrue(cloud.user(bob).friends.contains(ann));
		assertEquals("Ann", GlobalInfo.getFriend(ann).getDisplayName());

		main = logIn("ann@example.com");
		// Position 1 is the first entry after add-a-friend.
		assertEquals("Bob", menuName(main, 1));
	}

	@Test
	public void ignoreARequest() throws Exception {
		CloudServer cloud = AppHost.cloud();
		cloud.addAccount("carl@example.com", "secret1", "Carl");
		int dana = cloud.addAccount("dana@example.com", "secret1", "Dana");
		// The request is made directly on the server, so the second account finds it at login.
		cloud.addFriendRequest("carl@example.com", "dana@example.com");
		MainActivity main = logIn("dana@example.com");
		main.findViewById(R.id.btn_notice).performClick();
		Activity requests = AppHost.next(2000);
		AppHost.until(() -> count(requests) > 0);
		// the row's swipe menu holds one item, "delete"
		ViewGroup row = (ViewGroup) row(requests, 0);
		assertEquals("Carl", text(row, R.id.tv_name));
		// Child 1 of the row is its swipe menu, and child 0 of that menu is the delete item.
		ViewGroup menu = (ViewGroup) row.getChildAt(1);
		assertEquals(requests.getString(R.string.delete), ((TextView) menu.getChildAt(0)).getText().toString());
		menu.getChildAt(0).performClick();
		AppHost.until(() -> count(requests) == 0);
		assertEquals(0, count(requests));
		// Deleting the request adds no friend on the server.
		assertTrue(cloud.user(dana).friends.isEmpty());
		// the cloud no longer lists it
		main.findViewById(R.id.btn_notice).performClick();
		Activity again = AppHost.next(2000);
		View list = again.findViewById(R.id.listView_SwipeMenuListView);
		// With no requests left the list is set to GONE rather than shown empty.
		AppHost.until(() -> list.getVisibility() == View.GONE);
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void remarkNameIsSavedAndShownInTheMenu() throws Exception {
		CloudServer cloud = AppHost.cloud();
		int eve = cloud.addAccount("eve@example.com", "secret1", "Eve");
		int finn = cloud.addAccount("finn@example.com", "secret1", "Finn");
		// The accounts are already friends on the server, so menu position 1 opens the friend's
		// report screen.
		cloud.makeFriends("eve@example.com", "finn@example.com");
		MainActivity main = logIn("eve@example.com");
		Activity report = menuItem(main, 1);
		AppHost.run(1000);
		assertEquals("Finn", text(report, R.id.tv_title));
		report.findViewById(R.id.tv_about).performClick();
		Activity about = AppHost.next(2000);
		((EditText) about.findViewById(R.id.et_remarkname)).setText("Brother");
		// The left title button closes the screen, and closed() waits for it to finish before the
		// saved remark is checked.
		about.findViewById(R.id.iv_left).performClick();
		closed(about);
		assertEquals("Brother", cloud.user(eve).remarkNames.get(finn));
		assertEquals("Brother", menuName(main, 1));
		// The friends list is cached as JSON under "friends" in the login preferences and has to
		// carry the new remark.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE)
				.getString("friends", "").contains("\"remarkName\":\"Brother\""));
	}

	@Test
	public void unfollowAFriend() throws Exception {
		CloudServer cloud = AppHost.cloud();
		int gail = cloud.addAccount("gail@example.com", "secret1", "Gail");
		int hank = cloud.addAccount("hank@example.com", "secret1", "Hank");
		cloud.makeFriends("gail@example.com", "hank@example.com");
		MainActivity main = logIn("gail@example.com");
		Activity report = menuItem(main, 1);
		AppHost.run(1000);
		report.findViewById(R.id.tv_about).performClick();
		Activity about = AppHost.next(2000);
		about.findViewById(R.id.btn_cancel_attention).performClick();
		// The dialog is looked up right after the tap with no waiting, so the tap shows it
		// synchronously.
		shown(YesNoDialog.class).findViewById(R.id.btn_ok).performClick();
		closed(about);
		assertFalse(cloud.user(gail).friends.contains(hank));
		assertFalse(cloud.user(hank).friends.contains(gail));
		assertNull(GlobalInfo.getFriend(hank));
		assertTrue(about.isFinishing());
		// the friend's screen closes too and the main screen shows the own reports again
		AppHost.returnResult(about, report);
		assertTrue(report.isFinishing());
		// The main screen opens again, and the current member is back to the logged-in account.
		assertTrue(AppHost.next(1000) instanceof MainActivity);
		assertEquals(gail, SleepApplication.getScreenManager().getCurrentUserMemberID());
	}

	@Test
	public void searchChecksTheAddressAndTellsAnUnknownOne() throws Exception {
		AppHost.cloud().addAccount("ida@example.com", "secret1", "Ida");
		MainActivity main = logIn("ida@example.com");
		Activity search = menuItem(main, 0);
		EditText account = (EditText) search.findViewById(R.id.et_account);
		account.setText("ida@example.com");
		search.findViewById(R.id.iv_search).performClick();
		// Searching for one's own address fails at once, with no waiting. An unknown address needs
		// the server's reply, so that case is awaited.
		assertEquals(search.getString(R.string.search_friend_err), tip());
		account.setText("nobody@example.com");
		search.findViewById(R.id.iv_search).performClick();
		AppHost.until(() -> "account does not exist".equals(tip()));
		assertEquals("account does not exist", tip());
		// next(0) checks once without running the looper, and no screen has opened.
		assertNull(AppHost.next(0));
		// a user with a Nox alone uses a device of the company too
		AppHost.cloud().addAccount("mia@example.com", "secret1", "Mia");
		// The account's only device is type 2, and the detail's device line still has to show the
		// company_name string.
		AppHost.cloud().addDevice("mia@example.com", 2, "NOX0000000042", "1.2");
		account.setText("mia@example.com");
		search.findViewById(R.id.iv_search).performClick();
		Activity detail = AppHost.next(5000);
		assertEquals(search.getString(R.string.company_name), text(detail, R.id.tv_device));
	}

	@Test
	public void aFriendsReportsFromTheCloud() throws Exception {
		CloudServer cloud = AppHost.cloud();
		cloud.addAccount("jo@example.com", "secret1", "Jo");
		int kai = cloud.addAccount("kai@example.com", "secret1", "Kai");
		cloud.makeFriends("jo@example.com", "kai@example.com");
		// Three of the friend's nights from ReportsTest.nights are put on the server. The report
		// screen downloads them first.
		cloud.addNights(ReportsTest.nights(kai, 3));
		MainActivity main = logIn("jo@example.com");
		Activity report = menuItem(main, 1);
		AppHost.run(1000);
		// The report screen opens the history download screen on its own, and its result is handed
		// back once it closes.
		Activity download = AppHost.next(2000);
		assertTrue(download instanceof DownHistoryActivity);
		closed(download);
		AppHost.returnResult(download, report);
		// All three nights are now stored locally under the friend's member id.
		assertEquals(3, new SummaryDao().getAllSummary(kai).size());
		report.findViewById(R.id.day_report).performClick();
		MainActivity day = (MainActivity) AppHost.next(1000);
		// day == main shows that launch took the singleTask path: the report above was finished
		// and destroyed, and main got the intent through onNewIntent.
		assertTrue(day == main && report.isDestroyed()); // the one main screen, the report above it closed
		// the day pager loads the nights on a thread that takes at least 300 ms of real time
		AppHost.until(() -> day.findViewById(R.id.tv_score) != null && text(day, R.id.tv_score).length() > 0);
		// The current member switches to the friend while the friend's reports are shown.
		assertEquals(kai, SleepApplication.getScreenManager().getCurrentUserMemberID());
		assertEquals("Kai", text(day, R.id.tv_friend_name));
		assertTrue(text(day, R.id.tv_score).matches("\\d+"));
		day.findViewById(R.id.iv_left_back).performClick(); // back to the friend's reports
		report = AppHost.next(1000);
		AppHost.run(1000);
		assertEquals(kai, report.getIntent().getIntExtra("userId", 0));
		report.findViewById(R.id.week_report).performClick();
		MainActivity week = (MainActivity) AppHost.next(1000);
		AppHost.run(2000);
		assertEquals(week.getString(R.string.ReportWeekTitle), text(week, R.id.tv_label));
		// The back key on the week page returns to the friend's report list, as the left button
		// did for the day page.
		week.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		report = AppHost.next(1000);
		AppHost.run(1000);
		assertTrue(report instanceof FriendReportActivity);
		report.findViewById(R.id.month_report).performClick();
		MainActivity month = (MainActivity) AppHost.next(1000);
		AppHost.run(2000);
		assertEquals(month.getString(R.string.ReportMonthTitle), text(month, R.id.tv_label));
		// The month page shows the friend's name in the included friend header.
		assertEquals("Kai", text(month.findViewById(R.id.include_head_report_week_friend), R.id.tv_friend_name));
	}

	@Test
	public void shareAReport() throws Exception {
		AppHost.cloud().addAccount("lea@example.com", "secret1", "Lea");
		MainActivity main = logIn("lea@example.com");
		AppHost.run(1000);
		// Opens the own sleep report page, whose right title button opens the share dialog.
		main.findViewById(R.id.sleep_report).performClick();
		AppHost.run(1000);
		main.findViewById(R.id.iv_right).performClick();
		AppHost.run(100);
		share(0);
		// Without the required app installed, the first platform only shows the not_install_weixin
		// toast.
		assertEquals(main.getString(R.string.not_install_weixin), ShadowToast.getTextOfLatestToast());
		// with WeChat on the phone the screenshot goes to the Umeng SDK, which reports the share as not done
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Installing a package with that name is all the app's check needs.
		shadowOf(main.getPackageManager()).installPackage(wechat);
		main.findViewById(R.id.iv_right).performClick();
		AppHost.run(100);
		share(0);
		AppHost.run(500);
		// The screenshot is written to external storage before it is handed on, so the file has
		// content even though the share fails.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "medica/images/shareImg.jpg").length() > 0);
		// The failure toast carries the SDK's code -101 followed by the no_auth text.
		assertEquals(main.getString(R.string.share_fail) + "[-101] " + main.getString(R.string.no_auth),
				ShadowToast.getTextOfLatestToast());
	}

	/** Logs in an account as a former login through the start (splash, auto login); returns the main screen. */
	private static MainActivity logIn(String email) throws Exception {
		// Calls AppHost.start() anew for each login, so switching accounts within a test drops the
		// previous account's screens and state.
		AppHost.start();
		AppHost.saveLogin(email, "secret1");
		AppHost.launch(SplashActivity.class);
		Activity screen = AppHost.next(5000);
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		AppHost.reportsLoaded(screen);
		return (MainActivity) screen;
	}

	/** Runs the app until the screen closes. */
	private static void closed(Activity screen) throws Exception {
		// Waits at most 30 s and asserts nothing, so callers check the result afterwards.
		AppHost.until(() -> screen.isFinishing());
	}

	/** The rows of the friend requests list. */
	private static int count(Activity requests) {
		// Counts the adapter's rows, including any not laid out on screen.
		return ((ListView) requests.findViewById(R.id.listView_SwipeMenuListView)).getAdapter().getCount();
	}

	/** Taps an entry of the left menu's list (0: add a friend, then members and friends); returns the screen it opens. */
	private static Activity menuItem(MainActivity main, int position) throws Exception {
		AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.rv_attentionFriend);
		// getChildAt returns the on-screen row at that index, which matches the position only
		// while the list is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, 0);
		return AppHost.next(2000);
	}

	/** The name the left menu's list shows at a position. */
	private static String menuName(MainActivity main, int position) {
		AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.rv_attentionFriend);
		// Builds a new row view from the adapter, so it reads the data even for rows that are not
		// laid out.
		return text(list.getAdapter().getView(position, null, list), R.id.tv_atten_friend_name);
	}

	private static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.listView_SwipeMenuListView);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a platform of the share dialog that is showing. */
	private static void share(int position) {
		// The first page of the dialog's pager holds the platform buttons, and position counts the
		// children on that page.
		ViewGroup page = (ViewGroup) ((ViewGroup) shown(ShareDialog.class).findViewById(R.id.viewpager)).getChildAt(0);
		page.getChildAt(position).performClick();
	}

	private static String text(Object in, int id) {
		// Accepts an activity or a view to search in; anything else throws ClassCastException.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The text of the newest tip (DialogUtil.showTips). */
	private static String tip() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches newest first and returns the first dialog that has a message view, whether or
		// not it is still showing.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View v = dialogs.get(i).findViewById(R.id.tv_message);
			if (v != null) {
				return ((TextView) v).getText().toString();
			}
		}
		return null;
	}

	/** The newest dialog of a kind that is showing. */
	private static Dialog shown(Class<? extends Dialog> kind) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			// Only dialogs still showing count, newest first; returns null if there are none.
			if (kind.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}
}
