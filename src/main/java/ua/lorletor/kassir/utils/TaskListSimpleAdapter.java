package ua.lorletor.kassir.utils;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ua.lorletor.kassir.R;

/**
 * The scheduled tasks by name; getItem gives the task's map.
 */
public class TaskListSimpleAdapter extends SimpleAdapter {

	public TaskListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		super(context, data, R.layout.simpleitemtask, new String[] { "name" }, new int[] { R.id.simpletaskname });
	}
}
