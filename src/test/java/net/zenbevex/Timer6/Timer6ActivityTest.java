/*
 * Tests Timer6Activity by clicking its tagged buttons and then checking the service intents,
 * alarms, toasts, notification, dialogs and timer view that result. Each test starts from a fresh
 * activity built by launch. A click only records the AlarmService intent, so tests hand that
 * intent to startService to run the service's create and start steps. ring imitates the alarm
 * firing by taking the saved intent from the scheduled PendingIntent and delivering it again. The
 * real clock drives the times, so the time checks accept ranges rather than exact values.
 */
package net.zenbevex.Timer6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Drives each job through Timer6Activity's own views, with Robolectric as Android. */
@RunWith(RobolectricTestRunner.class)
public class Timer6ActivityTest {

	/**
	 * Drives the activity's lifecycle; destroy is called on it to end the timer view's redraws.
	 */
	ActivityController<Timer6Activity> screen;
	Timer6Activity activity;
	/**
	 * Child 4 of the layout: the hour, minute and second EditTexts at 0 to 2, then the yokujitu
	 * CheckBox at 3.
	 */
	LinearLayout fields;

	@Before
	public void launch() {
		// setup runs create, start and resume, so the views exist before each test reads them.
		screen = Robolectric.buildActivity(Timer6Activity.class).setup();
		activity = screen.get();
		fields = (LinearLayout) activity.layout.getChildAt(4);
	}

	@Test
	public void launchShowsTheScreen() {
		LinearLayout layout = activity.layout;
		assertEquals("タイマー開始", ((Button) layout.getChildAt(0)).getText().toString());
		RadioGroup radios = (RadioGroup) layout.getChildAt(1);
		assertEquals("1分計", ((RadioButton) radios.getChildAt(0)).getText().toString());
		assertEquals("3分計", ((RadioButton) radios.getChildAt(1)).getText().toString());
		assertEquals("5分計", ((RadioButton) radios.getChildAt(2)).getText().toString());
		assertTrue(((RadioButton) radios.getChildAt(0)).isChecked());
		assertEquals("アラーム設定", ((Button) layout.getChildAt(2)).getText().toString());
		for (int i = 0; i < 3; i++) {
			assertEquals("00", ((EditText) fields.getChildAt(i)).getText().toString());
		}
		assertEquals("翌日", yokujitu().getText().toString());
		assertFalse(yokujitu().isChecked());
		assertEquals("アラーム取り消し", ((Button) layout.getChildAt(5)).getText().toString());
	}

	@Test
	public void timerStartSchedulesAlarmNotifiesAndShowsTimerView() throws Exception {
		((RadioButton) ((RadioGroup) activity.layout.getChildAt(1)).getChildAt(1)).performClick();
		// Captured before the click, so the 3-minute trigger must fall within 180000 ms of this
		// moment and of the moment after the service starts.
		long before = System.currentTimeMillis();
		Intent started = click("kaisi");
		// The second radio is selected, so timeint arrives as the string "3".
		assertEquals("3", started.getStringExtra("timeint"));

		startService(started);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 180000
				&& alarm.triggerAtTime <= System.currentTimeMillis() + 180000);
		assertEquals("アラームサービスを開始しました。", ShadowToast.getTextOfLatestToast());
		Notification notification = notification();
		assertEquals("アラームサービス", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Timer6Activity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Starting the timer adds the timer view to the main layout.
		assertSame(activity.layout, activity.view.getParent());
		shadowOf(activity.view).clearWasInvalidated();
		// The real sleep gives the redraw loop time to post work, and idle runs it on the main
		// looper; invalidation shows that the loop is live.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity.view).wasInvalidated());

		// Leaving the screen ends the redraws.
		screen.destroy();
		// The first sleep and idle drain any redraw already queued at destroy, and the flag is
		// cleared after them, so the second window counts only new redraws.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity.view).clearWasInvalidated();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(activity.view).wasInvalidated());
	}

	@Test
	public void absoluteAlarmSchedulesTodayOrTheNextDay() {
		// 24:00:00 is always still ahead today: Calendar rolls it over to the coming midnight.
		type("24", "0", "0");
		Intent started = click("settei");
		assertEquals("24/0/0", started.getStringExtra("h_m_s"));
		assertEquals("false", started.getStringExtra("yokujitu"));
		startService(started);
		// Both sides are compared in whole seconds because the trigger time carries milliseconds.
		// getNextScheduledAlarm also removes the alarm from the shadow's list, so the next check
		// reads only the alarm scheduled after it.
		assertEquals(at(24, 0, 0, 0), alarms().getNextScheduledAlarm().triggerAtTime / 1000);

		type("7", "5", "0");
		yokujitu().performClick();
		started = click("settei");
		assertEquals("7/5/0", started.getStringExtra("h_m_s"));
		assertEquals("true", started.getStringExtra("yokujitu"));
		startService(started);
		// With the yokujitu box checked, 07:05:00 lands one day later in this check.
		assertEquals(at(7, 5, 0, 1), alarms().getNextScheduledAlarm().triggerAtTime / 1000);
	}

	@Test
	public void absoluteAlarmRejectsBadInputWithADialog() {
		// Each row holds the hour, minute and second inputs, then the message the dialog must
		// show.
		String[][] cases = {
				{"", "0", "0", "再入力して下さい。"},
				{"25", "0", "0", "時を再入力して下さい。"},
				{"1", "61", "0", "分を再入力して下さい。"},
				{"1", "0", "61", "秒を再入力して下さい。"},
				// 00:00:00 today is already past.
				{"0", "0", "0", "再入力して下さい。"},
		};
		for (String[] c : cases) {
			type(c[0], c[1], c[2]);
			// A null intent means the input was rejected before any service start was recorded.
			assertNull(click("settei"));
			assertEquals(c[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void cancelRemovesTheScheduledAlarm() {
		startService(click("kaisi"));
		// With the default 1-minute radio, starting the timer schedules exactly one alarm.
		assertEquals(1, alarms().getScheduledAlarms().size());
		activity.layout.findViewWithTag("cancel").performClick();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("アラーム設定を取消しました。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firedAlarmRingsInTheSameInstanceAndANewInstanceSchedulesAgain() {
		ServiceController<AlarmService> controller = startService(click("kaisi"));
		// Delivering the fired intent to the same instance makes it play the raw resource.
		Intent fired = ring(controller);
		MediaPlayer player = controller.get().player;
		assertTrue(player.isPlaying());
		assertEquals(R.raw.schumann, shadowOf(player).getSourceResId());
		assertEquals("Alerm! Alarm!", ShadowToast.getTextOfLatestToast());
		// Once the 1000 ms length registered in ring has passed, the service has dropped its
		// player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(controller.get().player);

		controller.destroy();
		controller = startService(fired);
		assertNull(controller.get().player);
		// A fresh instance given the same fired intent plays nothing and schedules one alarm. ring
		// already took the fired alarm off the list, so this one is new.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void singleTapStopsTheService() {
		ServiceController<AlarmService> controller = startService(click("kaisi"));
		ring(controller);
		MediaPlayer player = controller.get().player;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 400, 0));
		// Waiting past the double-tap timeout settles the tap as a single tap, not the first half
		// of a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
		Intent stopped = shadowOf(activity).getNextStoppedService();
		assertEquals(AlarmService.class.getName(), stopped.getComponent().getClassName());

		// Android would destroy the service on that stop; Robolectric leaves it to the test.
		controller.destroy();
		// Destroying the service removes notification 0 and stops and clears its player.
		assertNull(notification());
		assertFalse(player.isPlaying());
		assertNull(controller.get().player);
	}

	@Test
	public void timerViewShowsStartCurrentAndElapsedTime() {
		click("kaisi");
		Timer3DrawView view = activity.view;
		// Any bitmap-backed canvas lets draw refresh the three text fields.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		assertTrue(view.text_kaisijikoku.matches("開始時刻\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(view.text_jikoku.matches("現在時刻\\d\\d:\\d\\d:\\d\\d"));
		// The timer has just started, so elapsed time shows 0 to 9 seconds.
		assertTrue(view.text_keika.matches("経過時間00:00:0\\d"));

		// Elapsed time borrows from seconds to minutes to hours: started 59:59 ago.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.SECOND, -(59 * 60 + 59));
		// Setting the view's start fields back by 59:59 makes the next draw compute its elapsed
		// time from that earlier start.
		view.hour1 = start.get(Calendar.HOUR_OF_DAY);
		view.minute1 = start.get(Calendar.MINUTE);
		view.second1 = start.get(Calendar.SECOND);
		view.draw(canvas);
		// 01:00:0x is also accepted in case the clock moves on a few seconds before the draw.
		assertTrue(view.text_keika, view.text_keika.matches("経過時間(00:59:59|01:00:0\\d)"));
	}

	/** Clicks the button with this tag and returns the service intent it started, or null. */
	private Intent click(String tag) {
		activity.layout.findViewWithTag(tag).performClick();
		// getNextStartedService removes the intent it returns, so each click in a loop reads only
		// its own start.
		return shadowOf(activity).getNextStartedService();
	}

	private void type(String hour, String minute, String second) {
		((EditText) fields.getChildAt(0)).setText(hour);
		((EditText) fields.getChildAt(1)).setText(minute);
		((EditText) fields.getChildAt(2)).setText(second);
	}

	private CheckBox yokujitu() {
		return (CheckBox) fields.getChildAt(3);
	}

	/** Android would start the service from this recorded intent; Robolectric records it instead. */
	private ServiceController<AlarmService> startService(Intent intent) {
		// Flags are 0 and the start id is 1; ring reuses the controller with start id 2.
		return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
	}

	/** Fires the scheduled alarm into the same service instance, with the host's media info. */
	private Intent ring(ServiceController<AlarmService> controller) {
		// Registers a 1000 ms duration with no preparation delay for the resource's URI, so the
		// shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ activity.getPackageName() + "/" + R.raw.schumann), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		controller.withIntent(fired).startCommand(0, 2);
		return fired;
	}

	private Notification notification() {
		// The service posts its notification under id 0; the result is null once that notification
		// is cancelled.
		return shadowOf((NotificationManager)
				activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/** Seconds since the epoch of today's H:M:S, days later. */
	private static long at(int hour, int minute, int second, int days) {
		// Calendar is lenient, so hour 24 rolls over to 00:00 of the next day. Milliseconds are
		// kept from now and then dropped by the division.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis() / 1000;
	}
}
