package ua.lorletor.kassir.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ua.lorletor.kassir.GoodsActivity;
import ua.lorletor.kassir.NomenGroupsActivity;
import ua.lorletor.kassir.R;

/**
 * The four rows of the report filter (OtborActivity): begin date, end date, goods, group.
 * A tap on a date opens the host's date dialog (1 or 2, the current date under "date1"),
 * a tap on goods or group opens the picker (requests 3 and 4); the button clears the row.
 */
public class OtborAdapter extends BaseAdapter {

	private final ArrayList<OtborFields> mList;
	private final LayoutInflater mInflater;

	public OtborAdapter(Context context, ArrayList<OtborFields> list) {
		mList = list;
		mInflater = LayoutInflater.from(context);
		list.add(new OtborFields("Дата начала"));
		list.add(new OtborFields("Дата окончания"));
		list.add(new OtborFields("Товар"));
		list.add(new OtborFields("Группа"));
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : mInflater.inflate(R.layout.simpleitemhoriz, parent, false);
		final OtborFields row = mList.get(position);
		((TextView) v.findViewById(R.id.field1)).setText(row.getName());
		((TextView) v.findViewById(R.id.val1)).setText(row.getValue_str());
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				choose(position, row);
			}
		});
		v.findViewById(R.id.clearbtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				row.setValue_str(null);
				row.setValue_code(null);
				notifyDataSetChanged();
			}
		});
		return v;
	}

	@SuppressWarnings("deprecation")
	private void choose(int position, OtborFields row) {
		Activity host = ActivityHelper.getActivity();
		if (position < 2) {
			Bundle b = new Bundle();
			b.putString("date1", row.getValue_str());
			host.showDialog(position + 1, b);
		} else {
			Intent i = new Intent(host, position == 2 ? GoodsActivity.class : NomenGroupsActivity.class);
			i.putExtra("forpodbor", 1);
			host.startActivityForResult(i, position + 1);
		}
	}
}
