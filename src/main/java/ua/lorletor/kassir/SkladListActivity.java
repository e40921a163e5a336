/*
 * Lists sklad rows from DBConnector.getSkladList through a ColoredCursorAdapter that shows
 * skl_name and skl_email. A tap either returns the row to the caller (when started with forpodbor
 * set to 1) or opens SkladElemActivity for it, and a long press offers add, edit, delete or
 * cancel. The shared cursor mCursor is opened in onCreate, requeried in onResume and after a
 * delete attempt, and closed in onDestroy. A delete goes ahead only when getSkladRefsInDocs
 * returns no rows for the sklad.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ua.lorletor.kassir.db.DBConnector;

public class SkladListActivity extends Activity{
	/**
	 * The launching intent, kept so that pick mode can add extras to it and hand it back as the
	 * result.
	 */
	Intent intent;
	ListView skladList;
	/**
	 * Set to 1 by the caller's forpodbor extra for pick mode; any other value, including the
	 * default 0, makes a tap open the editor.
	 */
	private int isPodbor;
	private ListAdapter listAdapter;
	private Cursor mCursor;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skladlist);
		mContext = this;
		intent = getIntent();
		isPodbor = intent.getIntExtra("forpodbor", 0);
		skladList = (ListView) findViewById(R.id.skladListView);
		
		
		skladList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The adapter item is the cursor moved to pos, and columns are read by index, so
				// name and email must stay at columns 1 and 2 of the query.
				Cursor c = (Cursor) listAdapter.getItem(pos);
				String oName = c.getString(1);
				String oEmail = c.getString(2);
				if (isPodbor == 1){
					intent.putExtra("SkladID", id);
					intent.putExtra("oName", oName);
					// The result reuses the launching intent with SkladID and oName added, then
					// the screen closes.
					setResult( Activity.RESULT_OK, intent);
					finish();
				}
				else {
					openSkladElement( id, oName, oEmail );
				}
			}//onItemClick
		});
			
		skladList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
					long mId) {
				// Returning true consumes the long press, so onItemClick does not fire as well.
				showLongClickRowMenu( pos, mId );
				return true;
			}
			
		});
			
		// The cursor must exist before initAdapter binds it to the list.
		mCursor = DBConnector.instance(this).getSkladList();
		initAdapter();
	}//onCreate
	
	public void initAdapter(){
		listAdapter = new ColoredCursorAdapter(this, R.layout.simpleitem2, mCursor, new String[]{"skl_name","skl_email"}, 
				new int[]{R.id.sklitem1,R.id.sklitem2});
		skladList.setAdapter(listAdapter);
	}//initAdapter
	
	public void addNewSklad(View v)
	{
		Intent intent = new Intent(mContext,SkladElemActivity.class);
		startActivity(intent);
	}//addNewSklad

	public void showSkladMenudDlg(View v) {
	}//showSkladMenudDlg
	
	
	
	private void showLongClickRowMenu( int mPos, final long mId )
	{
		Cursor c = (Cursor) listAdapter.getItem(mPos);
		final String oName = c.getString(1);
		final String oEmail = c.getString(2);

		// The order of these entries sets the indexes 0 to 3 that onClick below checks.
		final CharSequence[] menuItems = {	getString(R.string.act_add), 
											getString(R.string.act_edit), 
											getString(R.string.act_delete), 
											"Cancel"
										};
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int item) {
	    		   if (item == 0) 
	    		   {
	   					// Add opens the editor with no extras, so it starts on an empty record.
	   					Intent intent = new Intent(mContext,SkladElemActivity.class);
	   					startActivity(intent);
	    		   }
	    		   else
	    		   if (item == 1) 
	    		   {
	   					// Edit passes name, email and id but, unlike openSkladElement, no
	   					// oTableName.
	   					Intent intent = new Intent(mContext,SkladElemActivity.class);
	    				intent.putExtra("oName", oName);
	    				intent.putExtra("oEmail", oEmail);
	   					intent.putExtra("SkladID", mId);
	   					startActivity(intent);
	    		   }
	    		   else
	    		   if (item == 2) 
	    		   {
			    		   AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    		   builder.setMessage(getString(R.string.act_deletequestion))
			    		          .setCancelable(false)
			    		          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    		              public void onClick(DialogInterface dialog, int id) {
				    		    		    // Any row returned means documents still refer to this
				    		    		    // sklad, and the delete is refused.
				    		    		    Cursor c  = DBConnector.instance(mContext).getSkladRefsInDocs( mId );
				    		    		    if ( c.getCount() != 0 || c == null)
				    		    		    	Toast.makeText(mContext, "Есть ссылки. Удаление невозможно!", Toast.LENGTH_SHORT).show();
				    		    		    else {
				    		    		    	DBConnector.instance(mContext).delSklad( mId );
				    		    		    	// onResume is called here to requery mCursor so the
				    		    		    	// list drops the deleted row.
				    		    		    	onResume();
				    		    		    }
				    		            // The reference cursor is closed on both branches.
				    		            c.close();
				    		            mCursor.requery();
			    		              }
			    		          })
			    		          .setNegativeButton("No", new DialogInterface.OnClickListener() {
			    		              public void onClick(DialogInterface dialog, int id) {
			    		                   dialog.cancel();
			    		              }
			    		          });
			    		   AlertDialog alert = builder.create();
			    		   alert.show();
	    		   }
	    		   else
	    		   if (item == 3) 
	    		   {
	    			   dialog.cancel();
	    		   }
	    	   }
	    });
	    	    
    	   AlertDialog dialog = builder.create();
    	   dialog.show();
	    
	}//showLongClickRowMenu
	
	public void openSkladElement(long sklID, String oName, String oEmail)
	{
		Intent intent = new Intent(this, SkladElemActivity.class);
		intent.putExtra("SkladID", sklID);
		intent.putExtra("oName", oName);
		intent.putExtra("oEmail", oEmail);
		// Only this path sends oTableName, set to table_sklads.
		intent.putExtra("oTableName", "table_sklads");
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Requerying on each resume shows changes saved in SkladElemActivity after returning.
		mCursor.requery();
	}
	
	@Override
	protected void onDestroy() {
		// The cursor is closed only if it is still open.
		if (!mCursor.isClosed())
			mCursor.close();
		super.onDestroy();
	}	
	
}
