/*
 * Binds each row through SimpleAdapter, then shades odd positions (1, 3, 5…) with
 * ColoredCursorAdapter's SHADE.
 */
package ua.lorletor.kassir;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The lines of a document with every second row shaded.
 */
public class ColoredAdater extends SimpleAdapter {

	public ColoredAdater(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Even rows get 0, transparent, because a recycled row view may still carry the shade from
		// an odd position.
		v.setBackgroundColor(position % 2 == 1 ? ColoredCursorAdapter.SHADE : 0);
		return v;
	}
}
