/*
 * Device picker started for a result: one list is filled with bonded devices at once, the other
 * with unbonded devices reported during a discovery the user starts. Both lists share one click
 * handler, which stops discovery and returns the tapped row's address. A receiver registered for
 * the activity's whole life adds found devices and shows a placeholder when discovery ends with
 * none.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired Bluetooth devices and, after a scan, the ones found nearby. A tap returns the
 * device's address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Preset, so leaving by Back, or any way other than tapping a real device, reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
				// The scan button hides itself after one tap, so discovery is started from it only
				// once per screen.
				v.setVisibility(View.GONE);
			}
		});

		// Rows are "name\naddress"; the address is the last 17 characters.
		ArrayAdapter<String> paired = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(paired);
		pairedList.setOnItemClickListener(mDeviceClick);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(mNewDevices);
		newList.setOnItemClickListener(mDeviceClick);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any discovery can start, and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
			paired.add(device.getName() + "\n" + device.getAddress());
		// The paired header appears only when there is at least one bonded device; otherwise the
		// list holds a single placeholder row without an address.
		if (paired.getCount() > 0)
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
		else
			paired.add(getString(R.string.none_paired));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery belongs to the adapter, not to this screen, so it is stopped here rather than
		// left running.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan still in progress is cancelled before a new one starts.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// the "none" rows carry no address
			if (info.indexOf('\n') < 0)
				return;
			// Discovery is stopped before returning, since the chosen device is connected to next
			// and discovery would still be running.
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired ones are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevices.add(device.getName() + "\n" + device.getAddress());
			} else {
				// Any action other than ACTION_FOUND is discovery finishing, the only other action
				// in the filter.
				setTitle(R.string.select_device);
				if (mNewDevices.getCount() == 0)
					mNewDevices.add(getString(R.string.none_found));
			}
		}
	};
}
