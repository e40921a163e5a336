/*
 * Binds each client row through SimpleCursorAdapter, then colours it by reading kl_balance from
 * the adapter's cursor at that row's position.
 */
package ua.lorletor.kassir;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/**
 * The clients list: a client who owes (kl_balance above zero) is shown in red.
 */
public class ColoredClientsAdapter extends SimpleCursorAdapter {

	@SuppressWarnings("deprecation")
	public ColoredClientsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		Cursor c = getCursor();
		// The cursor must be moved to this row before reading; a failed move counts as no debt,
		// and a balance of exactly 0 stays uncoloured.
		boolean debt = c.moveToPosition(position) && c.getDouble(c.getColumnIndex("kl_balance")) > 0;
		// 0 clears the red from a recycled row view.
		v.setBackgroundColor(debt ? 0x60FF0000 : 0);
		return v;
	}
}
