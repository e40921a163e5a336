/*
 * The list is a ColoredCursorAdapter over DBConnector's user cursor, held in mCursor for the
 * activity's life: requeried on every resume and closed in onDestroy. Taps and the add button both
 * pass control to UserObjActivity, either by user name or with the Addnew flag.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ua.lorletor.kassir.db.DBConnector;

/**
 * Lists the users. A tap opens the user in UserObjActivity; the add button opens it empty.
 */
public class UserListActivity extends Activity {

	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userslist);
		ListView userList = (ListView) findViewById(R.id.userListView);
		mCursor = DBConnector.instance(this).getUserList();
		userList.setAdapter(new ColoredCursorAdapter(this, R.layout.simpleitem, mCursor,
				new String[] {"username"}, new int[] {R.id.simpleitem1}));
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// For a cursor adapter the item is the shared cursor already moved to pos, so the
				// name is read from the tapped row.
				Cursor c = (Cursor) parent.getItemAtPosition(pos);
				Intent intent = new Intent(UserListActivity.this, UserObjActivity.class);
				intent.putExtra("mUserName", c.getString(c.getColumnIndex("username")));
				startActivity(intent);
			}
		});
	}

	// users added in UserObjActivity appear on return
	@Override
	protected void onResume() {
		super.onResume();
		mCursor.requery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCursor.close();
	}

	/**
	 * Public, with a single View parameter: the shape a layout's android:onClick attribute calls.
	 */
	public void addNewUser(View v) {
		Intent intent = new Intent(this, UserObjActivity.class);
		intent.putExtra("Addnew", true);
		startActivity(intent);
	}
}
