/*
 * Drives the scheduled-task screens under Robolectric. From the exchange screen it opens the task
 * list, picks a task by position, edits and saves it, then checks the row that DBConnector stored
 * and the alarm registered with the shadow AlarmManager. Firing the alarm's PendingIntent runs the
 * task, so the tests then check what the task did: the uploaded sales report spreadsheet, toasts
 * and local report files. Each test starts from an empty database, and a task must be saved before
 * there is any alarm to fire.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.lorletor.kassir.ExchangeJobsTest.*;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.tasks.AlarmBroadcastReceiver;
import ua.lorletor.kassir.tasks.TaskActivity;
import ua.lorletor.kassir.utils.DateHelper;

/** Scheduled tasks: exchange screen -> task list -> task; the daily alarm and what it runs. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

	@Before
	public void setUp() throws Exception {
		// Clearing the static helpers makes DBConnector.instance build a fresh database, so task
		// rows and sales from one test never reach another.
		TestDb.reset();
	}

	@Test
	public void salesReportTaskRunsDailyAndGoesToDropbox() throws Exception {
		ExpImpActivity a = expImp();
		linkDropbox(a);
		sale(DBConnector.instance(a));
		// Position 1 of the three-row task list is the sales report task; the backup test below
		// uses position 0.
		TaskActivity t = openTask(a, 1);
		assertEquals("Отчет о продажах", ((TextView) t.findViewById(R.id.taskname)).getText().toString());
		((CheckBox) t.findViewById(R.id.task_active)).setChecked(true);
		((CheckBox) t.findViewById(R.id.task_dropbox)).setChecked(true);
		click(t, R.string.task_time);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime followed by the positive button acts as the user picking 21:05; idling the
		// looper lets the dialog's callback put the time on the screen before it is saved.
		d.updateTime(21, 5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(t, R.string.save);
		// A save that succeeds closes the screen; the refused save in the backup test leaves it
		// open.
		assertTrue(t.isFinishing());
		HashMap<String, String> row = DBConnector.instance(a).getTaskList().get(1);
		// The start time is stored without zero padding, so 21:05 is kept as "21:5", and both
		// ticked boxes are stored as "1".
		assertEquals("1 1 21:5", row.get("is_active") + " " + row.get("drop_sinh") + " " + row.get("start_time"));

		// The saved active task gives one daily repeating wake-up alarm whose first trigger is the
		// next 21:05, the same value that DateHelper.getMsFromHourMin returns.
		ShadowAlarmManager.ScheduledAlarm al = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, al.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, al.getIntervalMs());
		assertEquals(DateHelper.getMsFromHourMin(21, 5), al.getTriggerAtMs());
		// the alarm goes off: today's sales report is uploaded to Dropbox, then deleted here
		al.operation.send();
		// The report name carries today's date, so this is the file that today's alarm run
		// uploads.
		final File up = new File(Environment.getExternalStorageDirectory(),
				"Dropbox/89Account/Reports/prodagi_" + DateHelper.getNowFormatedDate() + ".xls");
		assertToast("Файл успешно загружен");
		// Row 3 is the first goods row of the report, and columns 1 to 4 hold the code, the name,
		// the quantity with three decimals and the sum with two.
		Sheet s = Workbook.getWorkbook(up).getSheet(0);
		assertEquals("A1 Молоко 2.000 51.00", s.getCell(1, 3).getContents() + " " + s.getCell(2, 3).getContents() + " "
				+ s.getCell(3, 3).getContents() + " " + s.getCell(4, 3).getContents());
		// Once the upload succeeds, the local copy under reports/ is gone.
		assertFalse(new File(acc(), "reports/" + up.getName()).exists());
		// no network when the alarm goes off: the main thread goes on, and the upload waits for the network
		assertTrue(up.delete());
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Timing the send checks that handling the alarm while offline returns within 5 seconds,
		// so the upload must wait somewhere other than the main thread.
		long start = System.currentTimeMillis();
		al.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - start < 5000);
		shadowOf(cm).setActiveNetworkInfo(net);
		// Restoring the network lets the waiting upload finish; the check polls until the file is
		// in Dropbox and the local copy is gone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return up.exists() && !new File(acc(), "reports/" + up.getName()).exists();
			}
		});
		// Dropbox unlinked: the upload fails and the report stays here
		RuntimeEnvironment.getApplication().getSharedPreferences("dropbox", 0).edit().clear().commit();
		al.operation.send();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Приложение не аутентифицировано.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(new File(acc(), "reports/" + up.getName()).exists());
	}

	@Test
	public void backupTaskIsLicensedOnlyAndUntickingCancelsTheAlarm() throws Exception {
		ExpImpActivity a = expImp();
		linkDropbox(a);
		TaskActivity t = openTask(a, 0);
		// unlicensed: no Dropbox for the backup; an active task needs a time
		assertFalse(t.findViewById(R.id.task_dropbox).isEnabled());
		((CheckBox) t.findViewById(R.id.task_active)).setChecked(true);
		// Saving an active task with no time is refused with a toast, and the screen stays open.
		click(t, R.string.save);
		assertToast("Не указано время!");
		assertFalse(t.isFinishing());
		((TextView) t.findViewById(R.id.task_time)).setText("10:0");
		// The time typed as "10:0" has the same unpadded form the screen stores, so this save
		// succeeds and schedules the alarm.
		click(t, R.string.save);
		ShadowAlarmManager.ScheduledAlarm al = alarms().getNextScheduledAlarm();
		// The saved intent is what the alarm would deliver; its taskname extra names the backup
		// task, and it is reused below to run that task directly.
		Intent fired = shadowOf(al.operation).getSavedIntent();
		assertEquals("Архивация", fired.getStringExtra("taskname"));

		// Reopening the task reads its stored state back, which shows the active flag survived the
		// save.
		t = openTask(a, 0);
		assertTrue(((CheckBox) t.findViewById(R.id.task_active)).isChecked());
		((CheckBox) t.findViewById(R.id.task_active)).setChecked(false);
		click(t, R.string.save);
		// Unticking the box and saving cancels the alarm and stores is_active as "0".
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("0", DBConnector.instance(a).getTaskList().get(0).get("is_active"));

		// the backup task itself does nothing without a licence
		new AlarmBroadcastReceiver().onReceive(a, fired.putExtra("saveToDropBox", true));
		// Even with saveToDropBox set, the unlicensed run writes no backup file, neither locally
		// nor in Dropbox.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(acc(), "Backup/backup.db").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Dropbox/89Account/Backup/backup.db").exists());
	}

	@Test
	public void alarmTimeIsTheNextOccurrence() {
		// now is taken once, before the loop, so both cases are compared against the same moment.
		long now = System.currentTimeMillis();
		// A shift of two hours back gives a time already past today, whose next occurrence is
		// tomorrow; two hours ahead gives one still due today. Both must fall within one day after
		// now.
		for (int shift : new int[] { -2, 2 }) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.HOUR_OF_DAY, shift);
			int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
			long t = DateHelper.getMsFromHourMin(h, m);
			assertTrue(t > now && t <= now + AlarmManager.INTERVAL_DAY);
			c.setTimeInMillis(t);
			// The trigger time keeps the requested hour and minute, with the seconds at 0.
			assertEquals(h + ":" + m + ":0", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
		}
	}

	/**
	 * Each call starts from the exchange screen's tasks button, builds the list screen from the
	 * intent it started, checks there are exactly 3 tasks, clicks the row at pos and builds
	 * TaskActivity from the intent that click started, so every open reads the database as it is
	 * now.
	 */
	private static TaskActivity openTask(ExpImpActivity a, int pos) {
		click(a, R.string.tasks);
		android.app.Activity list = Robolectric.buildActivity(ua.lorletor.kassir.tasks.TasksListsActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.tasklist);
		assertEquals(3, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(pos);
		return Robolectric.buildActivity(TaskActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/**
	 * The shadow of the application's AlarmManager records the alarms set through it so the tests
	 * can inspect them.
	 */
	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}
}
