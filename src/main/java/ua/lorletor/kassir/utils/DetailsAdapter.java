/*
 * Binds the goods movement card to a two-level list from plain maps: one group row per good and
 * one child row per document line.
 */
package ua.lorletor.kassir.utils;

import android.content.Context;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.Map;

import ua.lorletor.kassir.R;

/**
 * The goods movement card: a group per good (in and out totals), a line per document.
 */
public class DetailsAdapter extends SimpleExpandableListAdapter {

	public DetailsAdapter(Context context, ArrayList<Map<String, String>> groups,
			ArrayList<ArrayList<Map<String, String>>> childs) {
		// Keys and view ids pair up by position, so adding a column means adding its key and its
		// view id at the same index in both arrays.
		super(context, groups, R.layout.details_group,
				new String[] { "TOVAR", "PRIHODQTY", "RASHODQTY" },
				new int[] { R.id.textGroup, R.id.textGroupPlus, R.id.textGroupMinus },
				childs, R.layout.details_child,
				new String[] { "DATEDOC", "DOCTYPE", "KLIENT", "SKLAD", "QTY", "PRICE", "SUM" },
				new int[] { R.id.textChild, R.id.textChildDoc, R.id.textChildKlient, R.id.textChildSklad,
						R.id.textChildQty, R.id.textChildPrice, R.id.textChildSum });
	}
}
