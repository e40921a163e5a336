/*
 * Home screen of the app: it makes the template and backup folders on external storage, stores a
 * default inventory document name, and, when the useLogin preference is set, requires a login
 * before anything else. Its button handlers start the other activities, some with extras taken
 * from the pressed button. The optional Bluetooth scanner works through one shared BlueService:
 * canWorkWithBT creates it lazily, onResume starts or stops it from the blueEnabled preference,
 * and mHandler turns its messages into title or toast updates. A successful login result triggers
 * GCM registration, whose receiver and background task are released in onDestroy.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.lic;

public class KassirMainActivity extends Activity {

	/**
	 * Request code for the device picker; its result is a Bluetooth address that is handed to
	 * mScanService.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	
	private static final int DLG_REPAIRDB = 1;
	/**
	 * Request code for the login screen; any result other than RESULT_OK closes this activity.
	 */
	private static final int LOGIN_OK = 77;

	/**
	 * Background server registration started by gcmRegister; it is cleared when the task finishes,
	 * so onDestroy cancels only a task still running.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	private String mUser;
	
	private SharedPreferences prefs;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BlueService mScanService = null;
	private String mPassword;
	/**
	 * Cached copy of the blueEnabled preference, re-read in onResume and canWorkWithBT because the
	 * settings screen can change it.
	 */
	private boolean BlueScanEnabled;

	private Button btnConnect;
	Button btnInvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.globContext = this;    	
        // Both folders are created on every start; mkdirs does nothing if they already exist.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/tmplts/");
        dir.mkdirs();
        File dirBackup = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/Backup/");
        dirBackup.mkdirs();
	    
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        setContentView(R.layout.home);

		SharedPreferences spGlob = getSharedPreferences("global_db", MODE_PRIVATE);
		
		btnInvent = (Button) findViewById(R.id.btnInventory);
		String inventDocName = spGlob.getString("docNameInv","");
		// Only the first launch seeds docNameInv with the inventory button's label; a stored name
		// is never overwritten here.
		if (inventDocName.length() == 0){
			SharedPreferences.Editor e = spGlob.edit();
			e.putString("docNameInv", btnInvent.getText().toString());
			e.commit();
		}
		btnConnect = (Button) findViewById(R.id.btnConnect);
		BlueScanEnabled = prefs.getBoolean("blueEnabled", false);
		if (prefs.getBoolean("useLogin", false)){
			Intent loginIntent = new Intent(this, loginActivity.class);
			// The result comes back as LOGIN_OK in onActivityResult, where a cancelled login
			// finishes this screen.
			startActivityForResult(loginIntent, LOGIN_OK);
		}
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public synchronized void onResume() {
		// The connect button stays hidden unless the scanner is enabled and a service exists, so
		// connect() is only reachable once mScanService is set.
		btnConnect.setVisibility(View.GONE);
		super.onResume();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		BlueScanEnabled = prefs.getBoolean("blueEnabled", false);

		// canWorkWithBT must run before the null check, because it may create mScanService in this
		// same call; with blueEnabled false it is skipped entirely.
		if (BlueScanEnabled && canWorkWithBT() && mScanService != null) {
			btnConnect.setVisibility(View.VISIBLE);
			if (mScanService.getState() == BlueService.STATE_NONE) {
				mScanService.start();
			}
		}
		// Turning the preference off stops a running service but keeps the object for reuse if it
		// is turned on again.
		if (!BlueScanEnabled && mScanService != null){
			mScanService.stop();
	    }
		
	}

	/**
	 * Returns true only when the preference is on, the device has an adapter and the adapter is
	 * enabled; in that case it also makes sure the service exists.
	 */
	private boolean canWorkWithBT() {
		boolean res = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		BlueScanEnabled = prefs.getBoolean("blueEnabled", false);
		if (BlueScanEnabled) {
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()) {
					if (mScanService == null)
						setupBlueService();
					res = true;
				} else {
					// A disabled adapter switches the preference off, so the user has to enable
					// Bluetooth and turn the option on again in settings.
					editor.putBoolean("blueEnabled", false);
					editor.commit();
					Toast.makeText(this, "Включите Bluetooth и повторите !",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		return res;
	}

	private void setupBlueService() {
		// The service reports back through mHandler, so its state and toast messages arrive on the
		// UI thread.
		mScanService = new BlueService(this, mHandler);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mRegisterTask != null)
			mRegisterTask.cancel(true);

		// The receiver is registered only by gcmRegister, which runs after a successful login;
		// Android throws IllegalArgumentException when unregistering a receiver that was never
		// registered, so that case is caught and ignored.
		if (mHandleMessageReceiver != null && lic.checkLic1(getApplicationContext())){
			try {
				unregisterReceiver(mHandleMessageReceiver);
			} catch (IllegalArgumentException e) {
			} 
			GCMRegistrar.onDestroy(this);
		}
		
		if (mScanService != null)
			mScanService.stop();
	}

	/**
	 * Handles messages from BlueService; codes other than MESSAGE_STATE_CHANGE and MESSAGE_TOAST
	 * are ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// arg1 carries the scanner connection state
				switch (msg.arg1) {
				case BlueService.STATE_CONNECTED:
					setTitle(R.string.title_connected_to);
					break;
				case BlueService.STATE_CONNECTING:
					setTitle(R.string.title_connecting);
					break;
				case BlueService.STATE_LISTEN:
				// Listening and idle are both shown to the user as not connected.
				case BlueService.STATE_NONE:
					setTitle(R.string.title_not_connected);
					break;
				}
				break;
				
			case MESSAGE_TOAST:
				// The toast text is read from the message bundle under the TOAST key.
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	
	public void TestShop(View v) {

	}

	/**
	 * The document list is configured entirely by the pressed button: its text is the document
	 * name, its tag is passed as "dvig" and its hint as the document type, so every button using
	 * this handler needs a tag and a hint.
	 */
	public void ShowDocList(View v) {
		Intent intent = new Intent(this, DocList.class);
		intent.putExtra("docname", ((Button) v).getText());
		intent.putExtra("dvig", v.getTag().toString());
		intent.putExtra("doctype", ((Button) v).getHint().toString());
		startActivity(intent);

	}

	public void OpenPKORKO(View v) {
		Intent intent = new Intent(this, AbstractDocListNew.class);
		// The direction comes from the button label: a label containing "+" opens incoming money
		// over pko_docs, any other label opens outgoing money over rko_docs.
		if (((Button) v).getText().toString().contains("+")) {
			intent.putExtra("docname", "Приход денег");
			intent.putExtra("doctablename", "pko_docs");
		} else {
			intent.putExtra("docname", "Расход денег");
			intent.putExtra("doctablename", "rko_docs");
		}
		startActivity(intent);
	}

	public void OpenGoodsList(View v) {
		Intent intent = new Intent(this, GoodsActivity.class);
		intent.putExtra("oAction", "READEDIT");
		startActivity(intent);
	}

	public void OpenNomGrpList(View v) {
		Intent intent = new Intent(this, NomenGroupsActivity.class);
		startActivity(intent);
	}

	public void OpenKlientssList(View v) {
		Intent intent = new Intent(this, KlientsActivity.class);
		startActivity(intent);
	}

	public void OpenUsersList(View v) {
		Intent intent = new Intent(this, UserListActivity.class);
		startActivity(intent);
	}

	public void OpenSkladsList(View v) {
		Intent intent = new Intent(this, SkladListActivity.class);
		startActivity(intent);
	}
	public void OpenReports(View v) {
		Intent intent = new Intent(this, Reports.class);
		startActivity(intent);
	}
	
	public void startDbActivity(View v) {
		Intent intent = new Intent(this, ExpImpActivity.class);
		startActivity(intent);
	}

	void ShowRepairDB() {
		showDialogs(this, "Вы знаете, что делаете ?", DLG_REPAIRDB);
	}

	/**
	 * Rebuilds stored goods balances: all balances are cleared first, then each CODE row of
	 * OstatkiTovaraByDoc writes its QTY back, so a code absent from the query does not keep an old
	 * figure.
	 */
	void StartRepairDB() {
		DBConnector.instance(this).clearGoodBalance();
		Cursor mC = DBConnector.instance(this).OstatkiTovaraByDoc();
		String mCode;
		float mBalance = 0;
		while (mC.moveToNext()) {
			mCode = mC.getString(mC.getColumnIndex("CODE"));
			mBalance = mC.getFloat(mC.getColumnIndex("QTY"));
			DBConnector.instance(this).setNewGoodBalance(mCode, mBalance);
		}
		mC.close();
		Toast.makeText(this, "База актуализована", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Shows a confirmation dialog and, on Ok, runs the step chosen by action; only DLG_REPAIRDB
	 * has a step, and Cancel just closes the dialog.
	 */
	private void showDialogs(Context mContext, String mes, final int action) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(mContext)
		.setMessage(mes) 
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (action) {
				case DLG_REPAIRDB:
					StartRepairDB();
					break;
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}

	void StartRegister() {
		Intent intent = new Intent(this, LicenseRegActivity.class);
		startActivity(intent);
	}

	void StartProposal() {
	    Intent intent = new Intent(this, ProposalActivity.class);
	    startActivity(intent);
	}
	
	public void startPhoto(View v) {
	    Intent intent = new Intent(this, CameraDefActivity.class);
	    startActivity(intent);
	}  
	
	public void showSettings(View v) {
		Intent i = new Intent(this, Prefs.class);
		startActivity(i);
	}

	public void connect(View v) {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	/**
	 * Receives the results of the device picker and of the login screen.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:

			if (resultCode == Activity.RESULT_OK) {
				// The chosen address is resolved through the adapter and passed to the running
				// scanner service for connection.
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				mScanService.connect(device);
			}
			break;
			
		case LOGIN_OK:
			if (resultCode == Activity.RESULT_OK){
				// The logged-in user name is kept, and only now is GCM registration attempted.
				mUser = data.getStringExtra("user");
		        gcmRegister();
			}else{
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	void showHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	public void showAbout(View v) {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("helpFile", "about");
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_register:
			StartRegister();
			break;
		case R.id.menu_help:
			showHelp();
			break;
		case R.id.menu_proposal:
			StartProposal();
			break;
		case R.id.menu_checkerror:
			ShowRepairDB();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    /**
     * Message codes and bundle keys for messages sent to mHandler.
     */
    public final static String DEVICE_NAME = "device_name";
    public final static String TOAST = "toast";
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

	/**
	 * Runs only when lic.checkLic1 returns true: without a stored registration id it asks GCM for
	 * one; with an id not yet confirmed on the server, it registers it there in the background and
	 * drops the GCM registration if that fails, so a later call begins again.
	 */
	public void gcmRegister() {
		if (lic.checkLic1(getApplicationContext())) {
			final String SERVER_URL = "http://gcm-server.example";
			final String SENDER_ID = "YOUR_SENDER_ID";
			checkNotNull(SERVER_URL, "SERVER_URL");
			checkNotNull(SENDER_ID, "SENDER_ID");
			GCMRegistrar.checkDevice(this);
			// Registered before any registration step so that broadcasts with this action are
			// received while the activity lives; onDestroy unregisters it.
			registerReceiver(mHandleMessageReceiver, new IntentFilter("ua.lorletor.kassir.DISPLAY_MESSAGE"));
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				GCMRegistrar.register(this, SENDER_ID);
			} else {
				if (!GCMRegistrar.isRegisteredOnServer(this)) {
					final Context activity = this;
					mRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							boolean registered = ServerUtilities.register(activity, regId);
							if (!registered)
								GCMRegistrar.unregister(activity);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}
					};
					mRegisterTask.execute(null, null, null);
				}
			}
		} 
	}
	
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
			intent.getExtras().getString("message");
        }
    };
    
	/**
	 * Fails fast with a message from error_config naming the missing setting.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	
	/**
	 * Toggles the documents section; isShown is also false when an ancestor is hidden, in which
	 * case the section is made visible.
	 */
	public void HideShowLayDoc(View v) {
		LinearLayout l = (LinearLayout) findViewById(R.id.docslayout);
		if (l.isShown()) l.setVisibility(View.GONE);
		else l.setVisibility(View.VISIBLE);
	}	

	public void HideShowLayRef(View v) {
		LinearLayout l = (LinearLayout) findViewById(R.id.refslayout);
		if (l.isShown()) l.setVisibility(View.GONE);
		else l.setVisibility(View.VISIBLE);
	}	

	public void HideShowLayOther(View v) {
		LinearLayout l = (LinearLayout) findViewById(R.id.otherlayout);
		if (l.isShown()) l.setVisibility(View.GONE);
		else l.setVisibility(View.VISIBLE);
	}	
	
}
