/*
 * Drives the main screen under Robolectric after a log in against the fake cloud that
 * AppHost.cloud() holds, and checks where each tap leads. A tab is identified by the fragment
 * class that fills frag_frame, and a menu entry by the simple name of the activity the app asked
 * to start. Both helpers run the app for a short time first so that posted work can settle. The
 * other tests cut the network, press back into the exit dialog, swipe the monitoring guide away,
 * and count the threads the real-time graph screen leaves running.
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
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListAdapter;

import com.drarono.eonreston.fragment.MyDeviceFragment;
import com.drarono.eonreston.fragment.RealSleepAndDayReportFragment;
import com.drarono.eonreston.fragment.SettingFragment;
import com.drarono.eonreston.fragment.SleepHelperFragment;
import com.drarono.eonreston.fragment.LoopFragment;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.RealtTimeGraphActivity;
import com.drarono.eonreston.view.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: its tabs through the left menu, the menu's entries, the header button, the exception bar, the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHost.ScreenTest {

	@Test
	public void tabsAndMenuEntriesOpenTheirScreens() throws Exception {
		// One family member and one friend give the attention strip its content; the loop below
		// expects three items, opened in the order of the screens array.
		AppHost.cloud().addAccount("main@example.com", "secret1", "Main");
		AppHost.cloud().addMember("main@example.com", "Kid");
		AppHost.cloud().addAccount("pal@example.com", "secret1", "Pal");
		AppHost.cloud().makeFriends("main@example.com", "pal@example.com");
		MainActivity main = PhoneNightTest.mainScreen("main@example.com", "secret1");
		assertEquals(RealSleepAndDayReportFragment.class, tab(main));

		// The left menu has to be open before its entries can be tapped.
		main.findViewById(R.id.iv_left).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.sleep_report).performClick();
		assertEquals(LoopFragment.class, tab(main));
		main.findViewById(R.id.sleep_helper).performClick();
		assertEquals(SleepHelperFragment.class, tab(main));
		main.findViewById(R.id.setting).performClick();
		assertEquals(SettingFragment.class, tab(main));
		main.findViewById(R.id.mydevice).performClick();
		assertEquals(MyDeviceFragment.class, tab(main));
		// While the device tab is shown, the header's right button is expected to open the device
		// picker.
		main.findViewById(R.id.iv_right).performClick();
		assertEquals("SelectDeviceActivity", started());
		main.findViewById(R.id.sleep_realtime).performClick();
		assertEquals(RealSleepAndDayReportFragment.class, tab(main));

		main.findViewById(R.id.iv_userPic_sldingFragment).performClick();
		assertEquals("UserInfoActivity", started());
		main.findViewById(R.id.tv_rank_friends).performClick();
		assertEquals("WebViewUI", started());
		main.findViewById(R.id.btn_notice).performClick();
		assertEquals("NewFriendsActivity", started());
		// Item 0 is expected to open the friend search, item 1 the member screen and item 2 the
		// friend's report.
		HorizontalListView people = (HorizontalListView) main.findViewById(R.id.rv_attentionFriend);
		ListAdapter adapter = people.getAdapter();
		assertEquals(3, adapter.getCount());
		String[] screens = { "SearchFriendActivity", "RegistMemberActivity", "FriendReportActivity" };
		for (int i = 0; i < 3; i++) {
			// A freshly built item view is passed so the click listener receives a real row, with
			// the position reused as the item id.
			people.performItemClick(adapter.getView(i, null, people), i, i);
			assertEquals(screens[i], started());
		}
	}

	@Test
	public void exceptionBarAndExitDialog() throws Exception {
		AppHost.cloud().addAccount("bar@example.com", "secret1", "Bar");
		MainActivity main = PhoneNightTest.mainScreen("bar@example.com", "secret1");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection once the broadcast below makes it
		// check again.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver handles the broadcast asynchronously, so the app runs 500 ms before the
		// static exceptDrawable list and the bar are read.
		AppHost.run(500);
		Gallery bar = (Gallery) main.findViewById(R.id.exceptList);
		assertTrue(MainActivity.exceptDrawable.contains(R.drawable.bg_no_wify));
		assertEquals(View.VISIBLE, bar.getVisibility());

		// onKeyDown is called directly with a back key event, which is expected to open the exit
		// dialog rather than close the screen at once.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.run(200);
		// tv_ok is the confirming button of the latest dialog; the screen should then be
		// finishing.
		View ok = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok);
		ok.performClick();
		AppHost.run(200);
		assertTrue(main.isFinishing());
	}

	@Test
	public void monitorGuideSwipedToTheRightEdgeCloses() throws Exception {
		AppHost.cloud().addAccount("guide@example.com", "secret1", "Guide");
		MainActivity main = PhoneNightTest.mainScreen("guide@example.com", "secret1");
		// The guide dialog is the latest dialog right after the main screen opens.
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		// the user swipes the guide all the way to the right edge
		int width = main.getResources().getDisplayMetrics().widthPixels;
		long t = SystemClock.uptimeMillis();
		// Down at x = 0, move to the full display width, and up there, all at y = 10 and 100 ms
		// apart, make one swipe across the whole screen.
		guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
		guide.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, width, 10, 0));
		guide.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, width, 10, 0));
		// Dismissal may be posted, so the test waits for it instead of checking at once.
		AppHost.until(() -> !guide.isShowing());
		assertFalse(guide.isShowing());
	}

	@Test
	public void realTimeGraphsPointThreadEndsWithItsScreen() throws Exception {
		// The graph screen is launched on its own, without a log in, so only its own worker
		// threads are counted.
		AppHost.start();
		Activity graph = AppHost.launch(RealtTimeGraphActivity.class);
		// Exactly one thread declared inside the graph activity runs while the screen is open.
		assertEquals(1, graphThreads());
		graph.findViewById(R.id.iv_left).performClick();
		// closeFinished completes the finishing started by the back button, so the thread's end is
		// tied to the screen's destruction.
		AppHost.closeFinished(graph);
		AppHost.until(() -> graphThreads() == 0);
		assertEquals(0, graphThreads());
	}

	/** The running threads that the real-time graph screen started. */
	private static long graphThreads() {
		// Only Thread subclasses declared inside RealtTimeGraphActivity match, since nested and
		// anonymous classes are named Outer$...; a plain Thread running a Runnable from that
		// activity is not counted.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(RealtTimeGraphActivity.class.getName() + "$")).count();
	}

	/**
	 * Returns the class of the fragment in frag_frame after 300 ms of app time; it throws if the
	 * frame is empty.
	 */
	private static Class<?> tab(MainActivity main) throws InterruptedException {
		AppHost.run(300);
		return main.getSupportFragmentManager().findFragmentById(R.id.frag_frame).getClass();
	}

	/** The screen the app asked the system to start last (its simple class name). */
	private static String started() throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so consecutive calls report
		// consecutive starts and give null once none is queued.
		AppHost.run(100);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A short class name such as ".ui.UserInfoActivity" becomes "UserInfoActivity"; a name
		// without a dot is kept whole because lastIndexOf returns -1.
		String name = intent == null ? null : intent.getComponent().getShortClassName();
		return name == null ? null : name.substring(name.lastIndexOf('.') + 1);
	}
}
