/*
 * Stores and retrieves named strings in the private "importuniversal" preferences file. It works
 * either as a save dialog or as a restore picker, depending on the boolean "save" extra. In save
 * mode the caller's "dataToSave" string is written under a name that is typed in or tapped in the
 * list. In restore mode tapping a name returns its stored string and the name on the launching
 * intent as the result. In both modes a long press offers deletion, after which the list is
 * rebuilt from the preferences so it shows the current keys.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DialogSaveNastr extends Activity {
	EditText edNastrName;
	ArrayAdapter<String> adapter;

	ListView LWnastroiki;
	SharedPreferences spNastr;
	/**
	 * Value written by SaveCurNastr; it comes from the "dataToSave" extra and is null when the
	 * caller supplied none.
	 */
	String dataToSave;

	boolean isSave;
	/**
	 * The launching intent is reused as the result intent, so any extras it arrived with go back
	 * to the caller along with those added here.
	 */
	Intent intent;
	Button startSaveBtn;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();

		isSave = intent.getBooleanExtra("save", false);
		dataToSave = intent.getStringExtra("dataToSave");
		setContentView(R.layout.dialog_save_nastr);
		startSaveBtn = (Button) findViewById(R.id.startSaveNastr);
		edNastrName = (EditText) findViewById(R.id.mNewNastrName);
		LWnastroiki = (ListView) findViewById(R.id.mSavedNastr);
		spNastr = getSharedPreferences("importuniversal", MODE_PRIVATE);
		// Every key in the file becomes one list row; row order follows the returned map's key
		// set, not insertion or name order.
		Map<String, ?> NastroikiHash = spNastr.getAll();
		Set<String> keysNastr = NastroikiHash.keySet();
		List<String> Nastrlist = new ArrayList<String>(keysNastr);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, Nastrlist);
		LWnastroiki.setAdapter(adapter);

		LWnastroiki.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, int pos, long l) {
				// The row text is passed on as the preference key to delete.
				showLongClickRowMenu(pos, l, adapter.getItem(pos).toString());

				// Returning true consumes the long press, so the ordinary click listener does not
				// also fire.
				return true;
			}
		});
		if (isSave) {
			LWnastroiki.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					// Tapping an existing name copies it into the edit field, so saving then
					// overwrites that entry.
					edNastrName.setText(adapter.getItem(i).toString());
				}
			});
		} else {
			setTitle("Восстановить настройку");
			// Restore mode hides the name field and the save button, so tapping a row is the only
			// way to finish with a result.
			edNastrName.setVisibility(View.GONE);
			startSaveBtn.setVisibility(View.GONE);
			LWnastroiki.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					// Falls back to an empty string if the key is no longer in the preferences.
					intent.putExtra("dataRestore",
							spNastr.getString(adapter.getItem(i).toString(),
									""));
					intent.putExtra("nameNastr", adapter.getItem(i).toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			});

		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	/**
	 * Button handler: an empty name is rejected with a toast and the dialog stays open. Otherwise
	 * the value is written, replacing any entry with the same name, and RESULT_OK is returned.
	 */
	public void SaveCurNastr(View v) {
		if (edNastrName.getText().toString().length() < 1) {
			Toast.makeText(this, "Укажите или выберите имя настройки",
					Toast.LENGTH_SHORT).show();
		} else {
			SharedPreferences.Editor e = spNastr.edit();
			e.putString(edNastrName.getText().toString(), dataToSave);
			// commit writes synchronously, so the entry is stored before the caller receives the
			// result.
			e.commit();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void showLongClickRowMenu(int mPos, final long mId,
			final String nastrName) {
		CharSequence menuItems[] = new CharSequence[] {
				getString(R.string.act_deletequestion), "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_chooseAction));
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Index 0 is the delete entry and index 1 is Cancel, matching the order of
				// menuItems.
				if (item == 0) {
					SharedPreferences.Editor e = spNastr.edit();
					e.remove(nastrName);
					e.commit();
					reCreateAdapter();

				} else if (item == 1) {
					dialog.cancel();
				}

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds a fresh adapter from the current keys; the click listeners read the adapter field, so
	 * they resolve positions against the new list.
	 */
	public void reCreateAdapter() {
		spNastr = getSharedPreferences("importuniversal", MODE_PRIVATE);
		Map<String, ?> NastroikiHash = spNastr.getAll();
		Set<String> keysNastr = NastroikiHash.keySet();
		List<String> Nastrlist = new ArrayList<String>(keysNastr);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, Nastrlist);
		LWnastroiki.setAdapter(adapter);
	}
}
