/*
 * Lists the scheduled tasks from the database and opens TaskActivity for the tapped one. Every
 * onResume reloads the list and sets a new adapter, so changes saved in TaskActivity appear on
 * return. The click handler reads rows through listAdapter, which onResume sets before any tap can
 * happen.
 */
package ua.lorletor.kassir.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import ua.lorletor.kassir.R;
import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.TaskListSimpleAdapter;

public class TasksListsActivity extends Activity {

    ListView taskList;
    public static final int REQ_OPEN_TASK = 1;

    Context mContext;

    ArrayList<HashMap<String, String>> dataList;
    private ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasklistactivity);

        mContext = this;

        taskList = (ListView) findViewById(R.id.tasklist);

        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                    long itemId) {
                // Each row maps database column names to string values; they are copied into the
                // extras under the key names TaskActivity reads.
                HashMap<String, String> task = (HashMap<String, String>) listAdapter.getItem(pos);
                Intent taskIntent = new Intent(mContext, TaskActivity.class);
                taskIntent.putExtra("taskName", task.get("name"));
                taskIntent.putExtra("taskNumber", task.get("id"));
                taskIntent.putExtra("taskActive", task.get("is_active"));
                taskIntent.putExtra("taskEdinica", task.get("rep_edin"));
                taskIntent.putExtra("taskInterval", task.get("rep_val"));
                taskIntent.putExtra("taskStartOn", task.get("start_time"));
                taskIntent.putExtra("dropbox", task.get("drop_sinh"));
                taskIntent.putExtra("taskEmail", task.get("email_to"));
                taskIntent.putExtra("taskSMS", task.get("sms_to"));

                // onActivityResult only calls super, so the refresh after editing comes from
                // onResume.
                startActivityForResult(taskIntent, REQ_OPEN_TASK);

            }
        });
    }

    public void initAdapter() {
        listAdapter = new TaskListSimpleAdapter(this, dataList);
        taskList.setAdapter(listAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here also covers the first display, since onResume always follows onCreate.
        dataList = DBConnector.instance(this).getTaskList();
        initAdapter();
    }

}
