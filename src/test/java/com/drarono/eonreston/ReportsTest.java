/*
 * Seeds the fake cloud with synthetic nights from nights() and night(), logs in from the splash
 * screen with logIn, and checks the day, week and month report pages against values worked out
 * again from what the cloud holds (score, weekScore, weekMinutes). The visible pager page is found
 * by shownFragment and shownPage, calendar cells are read through reflection by field, scored and
 * pickNight, and views searches view trees by id. Other tests exercise the week advice rule
 * directly, the chart editor's saved order, remarks in both directions, advice texts downloaded
 * from the cloud, and a night that failed to upload being sent again at the next log in.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.HistoryDwon_Data_bean;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.bean.RemarkBean;
import com.drarono.eonreston.dao.RemarkBeanDao;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.dao.UpHistoryErrDao;
import com.drarono.eonreston.fragment.WeekCommFragment;
import com.drarono.eonreston.server.impl.AdviceComment;
import com.drarono.eonreston.server.impl.AnalysisServerImpi;
import com.drarono.eonreston.server.impl.SleepAdviceVo;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.view.calendar.CalendarView;
import com.drarono.eonreston.view.calendar.Cell;
import com.drarono.eonreston.view.calendar.PopCalendarView;
import com.drarono.eonreston.ui.SplashActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/** The reports from the start: nights held by the cloud download after the log in and show as day, week and month reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppHost.ScreenTest {

	@Test
	public void nightsDownloadInPagesAndShowAsDayReports() throws Exception {
		int uid = AppHost.cloud().addAccount("day@example.com", "secret1", "Day");
		AppHost.cloud().addNights(nights(uid, 12));
		MainActivity main = logIn("day@example.com");
		// two pages of nights, each analysed on the phone and sent back with its analysis
		assertEquals(12, new SummaryDao().getAllSummary(uid).size());
		// Each night the cloud holds must have gained an analysis, which means the phone uploaded
		// its result back.
		for (Map<String, Object> n : AppHost.cloud().nights(uid)) {
			assertNotNull(n.get("analysis"));
		}
		AppHost.run(3000);
		// logIn already consumed the start of the main screen, so any further start queued on the
		// application would be a second one.
		assertNull("the download opens the main screen once", shadowOf(main.getApplication()).getNextStartedActivity());
		int start = pickNight(main);
		// The score shown for the picked night must equal the scale the cloud holds for that
		// start.
		assertEquals(String.valueOf(score(uid, start)), ((TextView) shownPage(main).findViewById(R.id.tv_score)).getText().toString());
	}

	@Test
	public void weekAndMonthReportsBrowseCompareAndPage() throws Exception {
		int uid = AppHost.cloud().addAccount("week@example.com", "secret1", "Week");
		AppHost.cloud().addNights(nights(uid, 10));
		MainActivity main = logIn("week@example.com");
		main.findViewById(R.id.sleep_report).performClick();
		AppHost.run(5000);
		View page = shownPage(main);
		assertTrue(page.findViewById(R.id.ll_hasData).isShown());
		// Hours are the average minutes of the newest week divided by 60 with integer division: an
		// average of 435 minutes shows "7".
		assertEquals(String.valueOf(weekMinutes(uid, 0) / 60), text(page, R.id.tv_week_hours));
		main.findViewById(R.id.rb_right_report).performClick();
		AppHost.run(5000);
		assertEquals(String.valueOf(weekScore(uid, 0)), text(shownPage(main), R.id.tv_weekComm_Avg));
		// the header's arrow goes one week back
		main.OnClickBefore(null);
		AppHost.run(5000);
		assertEquals(String.valueOf(weekScore(uid, 1)), text(shownPage(main), R.id.tv_weekComm_Avg));
		// the month report of the same nights: the header's "Month report" (its switch button is hidden in these reports)
		main.findViewById(R.id.tv_reportMonth).performClick();
		AppHost.run(5000);
		main.findViewById(R.id.rb_right_report).performClick();
		AppHost.run(5000);
		int all = 0;
		for (Map<String, Object> n : AppHost.cloud().nights(uid)) {
			all += num(n, "analysis", "scale");
		}
		// The month average expected is the integer mean of all ten nights' scale, for instance
		// 753 / 10 = 75.
		assertEquals(String.valueOf(all / 10), text(shownPage(main), R.id.tv_weekComm_Avg));
	}

	@Test
	public void aWeekWithoutTheWeekBeforeItShowsNoComparisonAfterOneWithIt() throws Exception {
		int uid = AppHost.cloud().addAccount("compare@example.com", "secret1", "Compare");
		// fifteen nights: at least two weeks before the newest, and the oldest without a week before it
		AppHost.cloud().addNights(nights(uid, 15));
		MainActivity main = logIn("compare@example.com");
		main.findViewById(R.id.sleep_report).performClick();
		AppHost.run(3000);
		main.findViewById(R.id.rb_right_report).performClick();
		AppHost.run(5000);
		WeekCommFragment page = (WeekCommFragment) shownFragment(main);
		List<Integer> keys = weekKeys(uid);
		// weekKeys is newest first, so the last two entries are the second-oldest and the oldest
		// weeks.
		int older = keys.get(keys.size() - 2), oldest = keys.get(keys.size() - 1);
		byte sex = SleepApplication.getScreenManager().getCurrentUserSex();
		// A key splits back into weekYear and week: key 1005 gives 1005 / 100 = 10 and 1005 % 100
		// = 5.
		page.findData(older / 100, older % 100, uid, sex);
		AppHost.run(5000);
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.btn_previousweek).getVisibility());
		page.findData(oldest / 100, oldest % 100, uid, sex);
		AppHost.run(5000);
		// The previous-week button must be visible for a week with nights before it and invisible
		// for the oldest week.
		assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.btn_previousweek).getVisibility());
	}

	@Test
	public void theCalendarsDropTheScoresOfTheMonthShownBefore() throws Exception {
		int uid = AppHost.cloud().addAccount("paged@example.com", "secret1", "Paged");
		AppHost.cloud().addNights(nights(uid, 3));
		MainActivity main = logIn("paged@example.com");
		main.findViewById(R.id.btn_report_week).performClick();
		AppHost.run(1000);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The calendar opened from the day report's button shows the month of the latest nights,
		// which must hold scored days.
		PopCalendarView days = (PopCalendarView) pop.getContentView().findViewById(R.id.calendar);
		assertTrue(scored(days) > 0);
		// nextMonth moves past the newest night, so no scored cell from the month shown before may
		// remain.
		days.nextMonth();
		assertEquals(0, scored(days));
		// the month calendar, given the month of the newest night
		Summary last = new SummaryDao().queryLastData(uid, false);
		short[] at = TimeUtill.getSleepTimeInfo(last.getStartTime(), last.getTimezone());
		CalendarView month = new CalendarView(main);
		// setData takes milliseconds, and a start in seconds times 1000 exceeds the int range,
		// hence the long literal.
		month.setData(last.getStartTime() * 1000L, new SummaryDao().getDataBean(at[0], at[1], uid), 0);
		assertTrue(scored(month) > 0);
		month.previousMonth();
		assertEquals(0, scored(month));
	}

	@Test
	public void weekAdviceTakesBedtimesEitherSideOfMidnightAsRegular() throws Exception {
		AdviceComment texts = new AdviceComment();
		Map<String, SleepAdviceVo> advices = new HashMap<String, SleepAdviceVo>();
		SleepAdviceVo irregular = new SleepAdviceVo();
		// The same map, holding only one irregularity advice, serves both languages, so the result
		// is checked by the identity of that advice object.
		advices.put("WeekSleepIrregularity", irregular);
		texts.setEnAdvices(advices);
		texts.setZhAdvices(advices);
		// a week of eight-hour nights, in bed at 23:50 and at 00:10 by turns
		Calendar c = Calendar.getInstance();
		// The seconds and milliseconds of the current time are left as they are; only the hour and
		// minute are set.
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 50);
		List<Analysis> week = new ArrayList<Analysis>();
		for (int d = 0; d < 7; d++) {
			Analysis a = new Analysis();
			// Odd days start 20 * 60 = 1200 s later, so bedtimes alternate between 23:50 and 00:10
			// across midnight.
			a.setStartTime((int) (c.getTimeInMillis() / 1000) + d % 2 * 20 * 60);
			// A light sleep of 480 minutes gives each night its eight hours.
			a.setLightSleepDuration(480);
			week.add(a);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		assertFalse(new AnalysisServerImpi().getWeekComment(week, null, texts).getRisks().contains(irregular));
		// one night in bed four hours earlier
		week.get(2).setStartTime(week.get(2).getStartTime() - 4 * 3600);
		assertTrue(new AnalysisServerImpi().getWeekComment(week, null, texts).getRisks().contains(irregular));
	}

	/** How many days of a calendar show a night's score. */
	static int scored(Object calendar) throws Exception {
		int n = 0;
		for (Cell[] week : (Cell[][]) field(calendar, "mCells")) {
			for (Cell c : week) {
				n += c.getScore() > 0 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void theChartEditorChangesTheChartsOfTheWeekReport() throws Exception {
		int uid = AppHost.cloud().addAccount("chart@example.com", "secret1", "Chart");
		AppHost.cloud().addNights(nights(uid, 4));
		MainActivity main = logIn("chart@example.com");
		main.findViewById(R.id.sleep_report).performClick();
		AppHost.run(3000);
		main.findViewById(R.id.rb_right_report).performClick();
		AppHost.run(5000);
		ListView charts = (ListView) shownPage(main).findViewById(R.id.list_week_comm);
		// With four nights the week list is expected to hold three charts plus one more row.
		assertEquals(3 + 1, charts.getAdapter().getCount());
		views(charts, R.id.item_graph_editor).get(0).performClick();
		Activity editor = AppHost.next(1000);
		// "+" on the first hidden chart (bedtime) puts it back, last
		ListView hidden = (ListView) editor.findViewById(R.id.noshowList);
		// The "+" button of the first row of the hidden list brings that chart back to the shown
		// ones.
		views(hidden, R.id.iv_left).get(0).performClick();
		editor.findViewById(R.id.btn_back).performClick();
		// The editor's start intent is taken before the editor closes, so its result can be
		// delivered to the main screen afterwards.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		AppHost.closeFinished(editor);
		// The saved order in orderSP has the restored chart, 2, appended after the three already
		// shown.
		assertEquals("1,5,6,2", main.getSharedPreferences("orderSP", 0).getString("WeekOrderName", ""));
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
		AppHost.run(5000);
		charts = (ListView) shownPage(main).findViewById(R.id.list_week_comm);
		// Once the result arrives the week page reloads with four charts plus the extra row.
		assertEquals(4 + 1, charts.getAdapter().getCount());
	}

	@Test
	public void aWeekWithoutNightsShowsNoData() throws Exception {
		AppHost.cloud().addAccount("empty@example.com", "secret1", "Empty");
		MainActivity main = logIn("empty@example.com");
		main.findViewById(R.id.sleep_report).performClick();
		AppHost.run(3000);
		// Without nights both the day page and the week page must show their no-data layout.
		assertTrue(shownPage(main).findViewById(R.id.ll_noData).isShown());
		main.findViewById(R.id.rb_right_report).performClick();
		AppHost.run(3000);
		assertTrue(shownPage(main).findViewById(R.id.ll_noData).isShown());
	}

	@Test
	public void remarksDownloadWithTheNightsAndUploadWhenSaved() throws Exception {
		int uid = AppHost.cloud().addAccount("remark@example.com", "secret1", "Remark");
		AppHost.cloud().addNights(nights(uid, 3));
		int first = num(AppHost.cloud().nights(uid).get(0), "summary", "startTime");
		RemarkBean held = new RemarkBean();
		held.setStartTime(first);
		held.setLevel(30);
		held.setRemark("too much coffee");
		// The system remark is stored as a JSON array string, the form the cloud keeps.
		held.setSystemRemark("[\"coffeeDrinking\"]");
		AppHost.cloud().addRemarks(uid, new Gson().toJson(new RemarkBean[] {held}));
		MainActivity main = logIn("remark@example.com");
		// Remarks download after the nights, so the test waits until the local store has the text
		// for the first night.
		AppHost.until(() -> new RemarkBeanDao().queryByStartTime(first).getRemark() != null);
		assertEquals("too much coffee", new RemarkBeanDao().queryByStartTime(first).getRemark());
		// a remark on a night picked in the calendar
		int start = pickNight(main);
		shownPage(main).findViewById(R.id.btn_score_self_comm).performClick();
		// The self-rating button of the picked night opens the remark screen.
		Activity remark = AppHost.next(3000);
		((SeekBar) remark.findViewById(R.id.sb_feel)).setProgress(80);
		((EditText) remark.findViewById(R.id.et_remark_feel)).setText("slept well");
		remark.findViewById(R.id.btn_share).performClick();
		AppHost.run(3000);
		Map<String, Object> sent = null;
		for (Map<String, Object> r : AppHost.cloud().remarks(uid)) {
			// Remarks are matched by the start of the night that pickNight chose.
			if (((Number) r.get("startTime")).intValue() == start) {
				sent = r;
			}
		}
		assertEquals("slept well", sent.get("remark"));
		// The cloud's map holds the level as a Long, hence 80L; an Integer 80 would not be equal.
		assertEquals(80L, sent.get("level"));
		assertTrue(remark.isFinishing());
	}

	@Test
	public void theCloudsAdviceTextsDownloadAtTheLogInAndShowOnTheDayReport() throws Exception {
		int uid = AppHost.cloud().addAccount("advice@example.com", "secret1", "Advice");
		AppHost.cloud().addNights(nights(uid, 2));
		// the cloud holds a newer set than the app's bundled one, with other night comments
		String bundled = new String(Files.readAllBytes(Paths.get("src/main/assets/advice_comment.json")), "UTF-8");
		JsonObject set = JsonParser.parseString(bundled).getAsJsonObject();
		// Version 2 marks the cloud's set as newer than the bundled one, so the app downloads it
		// at the log in.
		set.getAsJsonObject("data").addProperty("version", 2);
		// Each tier of the Chinese night comments is replaced by a single text "cloud: <tier>",
		// which can only come from the cloud.
		JsonObject night = set.getAsJsonObject("data").getAsJsonObject("zhAdvices").getAsJsonObject("Comment_night");
		for (String tier : new String[] {"wonderful", "good", "normal", "poor"}) {
			JsonArray texts = new JsonArray();
			texts.add("cloud: " + tier);
			night.add(tier, texts);
		}
		AppHost.cloud().setAdviceComment(set.toString());
		try {
			MainActivity main = logIn("advice@example.com");
			// the day pager loads its nights in a thread that takes at least 300 ms of real time
			for (int i = 0; i < 50 && main.findViewById(R.id.tv_score) == null; i++) {
				AppHost.run(200);
			}
			int start = pickNight(main);
			// the score opens its breakdown: the night's comment
			shownPage(main).findViewById(R.id.tv_score).performClick();
			AppHost.run(2000);
			String advice = null;
			for (Map<String, Object> n : AppHost.cloud().nights(uid)) {
				if (num(n, "summary", "startTime") == start) {
					advice = (String) ((Map<?, ?>) n.get("analysis")).get("advice");
				}
			}
			// The analysis stored in the cloud holds its advice as a JSON string whose "comment"
			// field names the tier, for example "good", and the page must then show "cloud: good".
			String tier = JsonParser.parseString(advice).getAsJsonObject().get("comment").getAsString();
			assertEquals("cloud: " + tier, text(shownPage(main), R.id.tv_comm_comment));
		} finally {
			// later tests get the bundled set again
			AppHost.cloud().setAdviceComment(bundled);
		}
	}

	@Test
	public void aNightTheCloudMissedIsSentAgainAtTheNextLogIn() throws Exception {
		int uid = AppHost.cloud().addAccount("offline@example.com", "secret1", "Offline");
		MainActivity main = PhoneNightTest.mainScreen("offline@example.com", "secret1");
		for (int i = 0; i < 50 && main.findViewById(R.id.img_can_click_startsleep) == null; i++) {
			AppHost.run(200);
		}
		PhoneNightTest.Accelerometer sensor = new PhoneNightTest.Accelerometer();
		sensor.start();
		// the phone monitors: first its placement test (the phone is moved)
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		Activity guide = AppHost.next(3000);
		// The main screen is paused while the placement guide runs in front of it.
		AppHost.controller(main).pause();
		sensor.restlessFrom = 0;
		guide.findViewById(R.id.bt_test_start).performClick();
		// The test step runs on real time, so the thread sleeps 300 ms before the app time is run.
		Thread.sleep(300);
		AppHost.run(1000);
		guide.findViewById(R.id.bt_test_start).performClick();
		AppHost.run(500);
		// the night's samples count from zero before the resume starts the night and its listener
		sensor.night(10, 20);
		// The resume is what starts the night and its listener, after the samples have been set to
		// count from zero.
		AppHost.controller(main).resume();
		// the cloud cannot be reached through the night and when the night's record is made
		AppHost.cloud().stop();
		// the screen is off: no frames drawn
		ShadowChoreographer.setPaused(true);
		for (int m = 0; m < 30;) {
			// One simulated minute passes for each 32 * 60 samples the sensor has delivered: 3840
			// samples allow m to reach 2. Each step moves the clock on by 60 s and idles the main
			// looper, and the loop ends after 30 minutes.
			if (sensor.delivered / (32 * 60) > m) {
				m++;
				ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				Thread.sleep(1);
			}
		}
		main.findViewById(R.id.iv_getup).performClick();
		// the night's record is made (after two seconds) and its upload fails: the app keeps it to send again
		for (int i = 0; i < 100 && new UpHistoryErrDao().queryDataByMemeberId(uid).isEmpty(); i++) {
			AppHost.run(1000);
		}
		assertEquals(1, new UpHistoryErrDao().queryDataByMemeberId(uid).size());
		// The local summary of the night is kept to compare with what the cloud later receives.
		Summary night = new SummaryDao().queryLastData(uid, false);
		// the next start, with the cloud back: the log in sends the night
		AppHost.cloud().start();
		// A fresh main screen logs in again, now with the cloud reachable, and is expected to send
		// the kept night.
		PhoneNightTest.mainScreen("offline@example.com", "secret1");
		for (int i = 0; i < 100 && !new UpHistoryErrDao().queryDataByMemeberId(uid).isEmpty(); i++) {
			AppHost.run(1000);
		}
		List<Map<String, Object>> held = AppHost.cloud().nights(uid);
		// The cloud must hold exactly this night, with the same start and record count, and the
		// local retry list must be empty.
		assertEquals(1, held.size());
		assertEquals(night.getStartTime(), num(held.get(0), "summary", "startTime"));
		assertEquals(night.getRecordCount(), num(held.get(0), "summary", "recordCount"));
		assertTrue(new UpHistoryErrDao().queryDataByMemeberId(uid).isEmpty());
	}

	/** Opens the calendar of the day reports, taps the newest day holding a night and returns the night's start. */
	static int pickNight(MainActivity main) throws Exception {
		main.findViewById(R.id.btn_report_week).performClick();
		AppHost.run(1000);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		PopCalendarView cal = (PopCalendarView) pop.getContentView().findViewById(R.id.calendar);
		Cell cell = null;
		// Cells are scanned row by row and the last scored one is kept, which is the latest scored
		// day in the grid; if no day is scored, cell stays null and the touch below throws.
		for (Cell[] week : (Cell[][]) field(cal, "mCells")) {
			for (Cell c : week) {
				if (c.getScore() > 0) {
					cell = c;
				}
			}
		}
		// A single down event at the centre of the cell selects that day; the popup is then
		// expected to close.
		cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.getBound().centerX(),
				cell.getBound().centerY(), 0));
		AppHost.run(3000);
		assertFalse(pop.isShowing());
		return cell.getOneStart();
	}

	/** The view of the report page on screen: the pager's page the user sees. */
	static View shownPage(MainActivity main) {
		Fragment page = shownFragment(main);
		return page == null ? null : page.getView();
	}

	/**
	 * Looks through the child fragments of each added top-level fragment and returns the first
	 * page that the pager marks as visible to the user and that has a view; null if none.
	 */
	static Fragment shownFragment(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!f.isAdded()) {
				continue;
			}
			for (Fragment page : f.getChildFragmentManager().getFragments()) {
				if (page != null && page.getUserVisibleHint() && page.getView() != null) {
					return page;
				}
			}
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Reads one number from a night map, such as night.summary.startTime, and truncates it to an
	 * int.
	 */
	static int num(Map<String, Object> night, String part, String key) {
		return ((Number) ((Map<?, ?>) night.get(part)).get(key)).intValue();
	}

	/** The score the cloud holds for a night. */
	static int score(int uid, int start) throws Exception {
		for (Map<String, Object> n : AppHost.cloud().nights(uid)) {
			if (num(n, "summary", "startTime") == start) {
				return num(n, "analysis", "scale");
			}
		}
		// -1 means that the cloud holds no night with that start.
		return -1;
	}

	/** The nights of the back-th newest week (weekYear*100+week of their analysis). */
	static List<Map<String, Object>> week(int uid, int back) throws Exception {
		// The TreeMap groups nights by weekYear*100+week; its descending values put the newest
		// week at index 0, and a back beyond the last week throws.
		java.util.TreeMap<Integer, List<Map<String, Object>>> weeks = new java.util.TreeMap<Integer, List<Map<String, Object>>>();
		for (Map<String, Object> n : AppHost.cloud().nights(uid)) {
			int key = num(n, "analysis", "weekYear") * 100 + num(n, "analysis", "week");
			if (!weeks.containsKey(key)) {
				weeks.put(key, new ArrayList<Map<String, Object>>());
			}
			weeks.get(key).add(n);
		}
		return new ArrayList<List<Map<String, Object>>>(weeks.descendingMap().values()).get(back);
	}

	/** The weeks holding nights (weekYear*100+week), newest first. */
	static List<Integer> weekKeys(int uid) throws Exception {
		java.util.TreeSet<Integer> keys = new java.util.TreeSet<Integer>();
		for (Map<String, Object> n : AppHost.cloud().nights(uid)) {
			keys.add(num(n, "analysis", "weekYear") * 100 + num(n, "analysis", "week"));
		}
		return new ArrayList<Integer>(keys.descendingSet());
	}

	static int weekScore(int uid, int back) throws Exception {
		int all = 0;
		for (Map<String, Object> n : week(uid, back)) {
			all += num(n, "analysis", "scale");
		}
		// Integer mean of the week's scales: 80, 75 and 71 give 226 / 3 = 75.
		return all / week(uid, back).size();
	}

	static int weekMinutes(int uid, int back) throws Exception {
		int all = 0;
		for (Map<String, Object> n : week(uid, back)) {
			all += num(n, "analysis", "duration");
		}
		// Integer mean of the week's durations in minutes, taken the same way as weekScore.
		return all / week(uid, back).size();
	}

	/** Logs in with a saved account from the splash as the user's phone does and follows the screens to the main one. */
	static MainActivity logIn(String email) throws Exception {
		AppHost.start();
		AppHost.saveLogin(email, "secret1");
		// The splash screen reads the saved log in and leads through the screens; each one started
		// is taken in turn.
		Activity screen = AppHost.launch(SplashActivity.class);
		// the history download analyses and uploads each night: it takes some real time
		for (int i = 0; i < 40 && !(screen instanceof MainActivity); i++) {
			// Up to 40 screens are followed, each waited for up to 30 s; a null result keeps the
			// current screen, and the cast below fails if the main screen is never reached.
			Activity next = AppHost.next(30000);
			screen = next == null ? screen : next;
		}
		AppHost.reportsLoaded(screen);
		return (MainActivity) screen;
	}

	/**
	 * Depth-first search that lists a parent before its children, so index 0 is the first match in
	 * layout order.
	 */
	static List<View> views(View root, int id) {
		List<View> l = new ArrayList<View>();
		if (root.getId() == id) {
			l.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				l.addAll(views(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return l;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field has to be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The history upload of nights, one a day ending last night, as a RestOn records them (no analysis yet). */
	static String nights(int memberId, int count) {
		// The base is today at 23:00:00, with the current milliseconds kept; each night starts n
		// days before it.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		List<HistoryDwon_Data_bean> list = new ArrayList<HistoryDwon_Data_bean>();
		// Counting n down from count to 1 lists the oldest night first and ends with last night.
		for (int n = count; n >= 1; n--) {
			Calendar d = (Calendar) c.clone();
			d.add(Calendar.DAY_OF_MONTH, -n);
			// Durations cycle with n % 4: n = 1 gives 430 minutes, 2 gives 440, 3 gives 450 and 4
			// gives 420.
			list.add(night(memberId, (int) (d.getTimeInMillis() / 1000), 420 + 10 * (n % 4), n));
		}
		return new Gson().toJson(list);
	}

	static HistoryDwon_Data_bean night(int memberId, int start, int minutes, int seed) {
		Summary s = new Summary();
		s.setMemberId(memberId);
		s.setDeviceId("10A0000000001");
		s.setSource(1);
		s.setStartTime(start);
		// One record per 60 s step, so the record count equals the minutes of the night.
		s.setTimeStep(60);
		s.setRecordCount(minutes);
		// The timezone is the default zone's offset at that start, in seconds.
		s.setTimezone(TimeZone.getDefault().getOffset(start * 1000L) / 1000);
		Detail d = new Detail();
		d.setMemberId(memberId);
		d.setStartTime(start);
		byte[] breath = new byte[minutes], status = new byte[minutes], value = new byte[minutes];
		short[] heart = new short[minutes];
		for (int m = 0; m < minutes; m++) {
			// Depth follows a 90-minute cosine cycle from 0 to 1 (m = 45 gives cos(pi) = -1, so
			// depth 1) and is scaled by 0.6 from minute 300 on.
			double depth = (1 - Math.cos(2 * Math.PI * m / 90.0)) / 2 * (m < 300 ? 1 : 0.6);
			double r = noise(m, seed);
			// Minutes 190 to 193 get status 5 and no breath or heart values, which stay 0.
			if (m >= 190 && m < 194) {
				status[m] = 5;
				value[m] = 1;
				continue;
			}
			// At depth 1 with r = 0.5, breath is round(16 - 3 + 1 - 1) = 13.
			breath[m] = (byte) Math.round(16 - 3 * depth + 2 * r - 1);
			heart[m] = (short) Math.round(68 - 10 * depth + 4 * noise(m, seed + 7) - 2);
			// Status 4 is set in the first 15 minutes when r < 0.4, and elsewhere about 3% of the
			// time; otherwise status 6 is set at low depth when r < 0.25.
			if (m < 15 && r < 0.4 || noise(m, seed + 3) < 0.03) {
				status[m] = 4;
				value[m] = 1;
			} else if (depth < 0.15 && r < 0.25) {
				status[m] = 6;
				value[m] = 1;
			}
		}
		d.setBreathRate(breath);
		d.setHeartRate(heart);
		d.setStatus(status);
		d.setStatusValue(value);
		HistoryDwon_Data_bean b = new HistoryDwon_Data_bean();
		b.setSummary(s);
		b.setDetail(d);
		return b;
	}

	/**
	 * Hashes a minute and a seed into a value from 0 to 1 inclusive, using the low 16 bits divided
	 * by 65535; int overflow simply wraps. The same inputs always give the same value, so every
	 * run builds identical nights.
	 */
	private static double noise(int m, int k) {
		int h = (m * 73856093) ^ (k * 19349663);
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		h ^= h >>> 15;
		return (h & 0xffff) / 65535.0;
	}
}
