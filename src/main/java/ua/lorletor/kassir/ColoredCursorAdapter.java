/*
 * Cursor-backed counterpart of ColoredAdater: each row is bound by SimpleCursorAdapter, then odd
 * positions get SHADE.
 */
package ua.lorletor.kassir;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/**
 * A list over a cursor with every second row shaded.
 */
public class ColoredCursorAdapter extends SimpleCursorAdapter {

	/**
	 * ARGB colour shared with ColoredAdater, so both kinds of list shade their rows alike.
	 */
	static final int SHADE = 0x30FFFFFF;

	@SuppressWarnings("deprecation")
	public ColoredCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// 0 resets recycled row views that were shaded before.
		v.setBackgroundColor(position % 2 == 1 ? SHADE : 0);
		return v;
	}
}
