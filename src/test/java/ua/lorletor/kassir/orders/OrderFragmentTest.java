/*
 * Checks that the order screen fetches one table's order over a local socket and lists its rows.
 * The test starts a socket server loaded with order lines, points the app's serverIP/serverPort
 * settings at it, opens the order activity for one table, then waits for the list to fill.
 */
package ua.lorletor.kassir.orders;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import ua.lorletor.kassir.R;
import ua.lorletor.kassir.Socket1CTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// the order screen asks the 1C server (settings serverIP/serverPort) for its table's order and lists the rows
@RunWith(RobolectricTestRunner.class)
public class OrderFragmentTest {

	@Test
	public void showsOrderRows() throws Exception {
		// The two lines are for tables 3 and 4 of the same office and hall, so a request for table
		// 3 should return only the first.
		ServerSocket server = Socket1CTest.serveGoods("order;1;2;3;10;A1;Молоко;;;;25.50;51.00;2",
				"order;1;2;4;11;B2;Хлеб;;;;10.00;10.00;1");
		try {
			// commit() writes the settings before the activity is built and reads them.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("serverIP", "127.0.0.1").putString("serverPort", String.valueOf(server.getLocalPort())).commit();
			Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderWorkActivity.class)
					.putExtra("ofic_id", "1").putExtra("zal_id", "2").putExtra("stol_id", "3");
			OrderWorkActivity a = Robolectric.buildActivity(OrderWorkActivity.class, i).setup().get();
			ListView list = (ListView) a.findViewById(R.id.listOrder);
			// Waits about 5 seconds at most (100 × 50 ms), running posted main-thread work so the
			// fetched rows reach the adapter.
			for (int t = 0; t < 100 && list.getAdapter().getCount() == 0; t++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("Молоко", ((TextView) row.findViewById(R.id.orderGoodsName)).getText().toString());
			// The quantity is the last field of the first line; its sum 51.00 is 25.50 × 2.
			assertEquals("2", ((TextView) row.findViewById(R.id.orderQTY)).getText().toString());
		} finally {
			// Runs even when an assertion fails, so the listening port is always released.
			server.close();
		}
	}
}
