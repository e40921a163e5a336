/*
 * Edits one scheduled task. onCreate fills the form from the intent extras, and the time picker
 * writes an H:M string into timeToStart. setTaskParams either sets a daily repeating alarm that
 * broadcasts to AlarmBroadcastReceiver or cancels it, then saves the active flag, the Dropbox flag
 * and the time to the database and closes the screen. taskId serves as the PendingIntent request
 * code, so setting and cancelling for one task address the same alarm.
 */
package ua.lorletor.kassir.tasks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ua.lorletor.kassir.R;
import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DateHelper;
import ua.lorletor.kassir.utils.lic;

public class TaskActivity extends Activity {

    public static final int TASK_BACKUP = 1;
    public static final int TASK_SEND_SALE_REP_EMAIL = 2;
    public static final int TASK_SEND_SALE_REP_SMS = 3;

    TextView taskName;
    CheckBox checkActive;
    CheckBox checkDropBox;
    TextView timeToStart;
    /**
     * Parsed from the taskNumber extra, or 0 when that extra is absent; it is both the database
     * key and the alarm request code.
     */
    private int taskId;
    EditText task_email_address;
    CheckBox task_sendemail;


    static final int DATE_DIALOG_ID = 123;
    static final int TIME_DIALOG_ID = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskactivity);
        taskName = (TextView) findViewById(R.id.taskname);
        timeToStart = (TextView) findViewById(R.id.task_time);
        checkActive = (CheckBox) findViewById(R.id.task_active);
        task_email_address = (EditText) findViewById(R.id.task_email_address);
        task_sendemail = (CheckBox) findViewById(R.id.task_sendemail);
        checkDropBox = (CheckBox) findViewById(R.id.task_dropbox);

        Intent taskIntent = getIntent();
        taskName.setText(taskIntent.getStringExtra("taskName"));

        // For a task whose name contains this label, the Dropbox checkbox is enabled or disabled
        // by the result of lic.checkLic1.
        if (taskIntent.getStringExtra("taskName").contains("Архивация")) {
            checkDropBox.setEnabled(lic.checkLic1(this));
        }

        // The flags arrive as "1" or "0" strings; any other value, or a missing extra, leaves the
        // box unchecked.
        if (taskIntent.getStringExtra("taskActive") != null) {
            if (taskIntent.getStringExtra("taskActive").equals("1")) {
                checkActive.setChecked(true);
            }
        }

        if (taskIntent.getStringExtra("dropbox") != null) {
            if (taskIntent.getStringExtra("dropbox").equals("1")) {
                checkDropBox.setChecked(true);
            }
        }

        String taskIdStr = taskIntent.getStringExtra("taskNumber");
        if (taskIdStr != null) {
            // Integer.valueOf throws NumberFormatException on a non-numeric id.
            taskId = Integer.valueOf(taskIdStr);
        } else {
            taskId = 0;
        }

        timeToStart.setText(taskIntent.getStringExtra("taskStartOn"));
    }

    public void setAlarm(long triger) {
        // After the first trigger the alarm repeats once a day.
        long intervalMs = AlarmManager.INTERVAL_DAY;
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intentBroadcast = new Intent(this, AlarmBroadcastReceiver.class);
        // The receiver picks its job by a substring of this name and reads this flag; both are
        // fixed when the alarm is set, so they change only when setTaskParams runs again.
        intentBroadcast.putExtra("taskname", taskName.getText().toString());
        intentBroadcast.putExtra("saveToDropBox", checkDropBox.isChecked());

        PendingIntent pi = getDistinctPendingIntent(intentBroadcast, taskId);
        // RTC_WAKEUP reads triger as wall-clock epoch milliseconds and wakes the device when it
        // fires.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, triger, intervalMs, pi);

    }

    protected PendingIntent getDistinctPendingIntent(Intent mIntent,
                                                     int requestId) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and intent, so saving a task again updates what its alarm carries.
        PendingIntent pi = PendingIntent.getBroadcast(this, requestId, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    public void cancelRepeatingAlarm() {
        // Cancelling matches on the request code and the intent's component, not its extras, so
        // this bare intent finds the alarm set by setAlarm.
        Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
        PendingIntent pi = getDistinctPendingIntent(intent, taskId);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);
    }

    public void setTaskParams(View v) {
        if (checkActive.isChecked()) {
            String timeStr = timeToStart.getText().toString();
            // With the task active but no time entered, nothing is scheduled or saved and the
            // screen stays open.
            if (timeStr == null || timeStr.length() <= 0) {
                Toast.makeText(this, "Не указано время!", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] timeArr = timeStr.split(":");
            // Expects "H:M", e.g. "7:5" gives hour 7 and minute 5; text without a colon throws on
            // timeArr[1].
            long triger = DateHelper.getMsFromHourMin(Integer.valueOf(timeArr[0]), Integer.valueOf(timeArr[1]));
            setAlarm(triger);
        } else {
            cancelRepeatingAlarm();
        }
        // Saved on both paths, after the alarm change, so the stored flags match the alarm state.
        saveNewTaskParamsToDb();

        finish();
    }

    public void saveNewTaskParamsToDb() {
        String active = "0";
        if (checkActive.isChecked()) {
            active = "1";
        }
        String drop = "0";
        if (checkDropBox.isChecked()) {
            drop = "1";
        }

        DBConnector.instance(this).updTaskParams(taskId, active, drop, timeToStart.getText().toString());
    }

    public void openTimePick(View v) {
        showDialog(TIME_DIALOG_ID);
    }

    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selhour, int selmin) {
            // Minutes are not zero-padded, so 7:05 becomes "7:5"; the parsers split on ':' and
            // accept that form.
            timeToStart.setText(String.valueOf(selhour) + ":" + String.valueOf(selmin));
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // An empty field opens the picker at 00:00.
        String timeStr = timeToStart.getText().toString();
        int hour = 0;
        int minute = 0;
        if (timeStr != null && timeStr.length() > 0) {
            String[] timeArr = timeStr.split(":");
            hour = Integer.valueOf(timeArr[0]);
            minute = Integer.valueOf(timeArr[1]);
        }

        // The activity calls onCreateDialog only the first time an id is shown and then reuses the
        // dialog, so later openings keep the first start time.
        switch (id) {
            case TIME_DIALOG_ID:
                // start the picker at the currently entered time
                dialog = new TimePickerDialog(this, timePickerListener, hour, minute, true);
        }
        // Any other id returns null.
        return dialog;
    }
}
