/*
 * Checks, through Robolectric's shadows, that BlueService connected to a bonded device turns each
 * CR LF-ended line read from the device's socket into a BARCODE_COME broadcast with a barcode
 * extra, and reports its connection states to the Handler it was given. The test writes bytes into
 * the shadow socket's input and then polls the main looper until both barcodes arrive or the wait
 * runs out.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth scanner: its lines reach the screens as BARCODE_COME, its states the home Handler. */
@RunWith(RobolectricTestRunner.class)
public class BlueServiceTest {

	@Test
	public void scannedLinesBecomeBroadcastsAndStatesReachHandler() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));

		final List<Integer> states = new ArrayList<Integer>();
		// Only messages with what == 1 are kept, and only their arg1, so the list records the
		// sequence of states and nothing else.
		Handler home = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) // KassirMainActivity.MESSAGE_STATE_CHANGE
					states.add(msg.arg1);
			}
		};
		final List<String> barcodes = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				barcodes.add(intent.getStringExtra("barcode"));
			}
		}, new IntentFilter("BARCODE_COME"));

		// The service gets the home Handler, and its state messages arrive through that Handler on
		// the main looper, which is why the loop below idles that looper.
		BlueService service = new BlueService(app, home);
		service.connect(scanner);
		// the scanner ends each code with CR LF
		OutputStream scanned = shadowOf(scanner.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		scanned.write("4820000000017\r\n46001234\r\n".getBytes());
		scanned.flush();
		// Polls up to 500 times at 10 ms each (about 5 seconds), idling the main looper each round
		// so the broadcasts and messages posted by the reading thread are delivered; it stops as
		// soon as both barcodes have come.
		for (int i = 0; i < 500 && barcodes.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The state is read while the link is still running, before stop.
		assertEquals(3, service.getState());
		service.stop();
		// stop posts one more state message, so the looper is idled again before the lists are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[4820000000017, 46001234]", barcodes.toString());
		// Three state changes in order, the last one from stop; the two lines above arrived
		// without their CR LF.
		assertEquals("[2, 3, 0]", states.toString());
	}
}
