/*
 * Inflates the detailsfrag layout and finds its ListView. It also copies the "id", "oName" and
 * "oTableName" extras from the host activity's intent into fields.
 */
package ua.lorletor.kassir;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class Frag3Details extends Fragment {

	ListView detailsListView;
	String mName, mTableName;
	Intent intent;
	long idForOpen;
	Context mContext; 
	Cursor mCursor;
	SimpleCursorAdapter listAdapter;
		
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View viewThis = null;
		// With no container no view is built and every field stays unset.
		if ( container == null )
		{ // Нет родительской View
			return null;
		}

		viewThis = inflater.inflate(R.layout.detailsfrag, container, false);
		
		detailsListView = (ListView) viewThis.findViewById(R.id.detailsListView);
		
	    intent = super.getActivity().getIntent();
	    // A missing "id" reads as 0; a missing name or table name reads as null.
	    idForOpen = intent.getLongExtra("id", 0);
	    mName = intent.getStringExtra("oName");
	    mTableName = intent.getStringExtra("oTableName");
	    
		return viewThis;

	}	

}
