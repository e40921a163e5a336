/*
 * Lets the user enter a server host and port and, on a button press, runs a socket exchange on a
 * new background thread. Progress reaches the screen only through the handler, which gets a
 * percentage as the message code. onResume refills the host field from the default shared
 * preferences each time the screen returns, so a value changed in the settings screen opened from
 * the menu shows up afterwards. callSocket holds a full load path: it clears the database, streams
 * semicolon-separated rows from the server, and hands them to ExchangeAdapter in batches of 100
 * while posting percentages to the handler.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import ua.lorletor.kassir.db.DBConnector;

public class ExchangeActivity extends Activity {

	private Button socketButton;
	private EditText ipAddress;
	private EditText port;
	private TextView mes;
	private ProgressBar mProgress;

	private ExchangeAdapter adapter_loader;
	private SQLiteDatabase db;

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there.
	 * msg.what carries a percentage from 0 to 100, which sets the bar and is also shown as text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgress.setProgress(msg.what);
			mes.setText(Integer.toString(msg.what));
		}
	};
	
	/**
	 * Menu item ids that onOptionsItemSelected matches against.
	 */
	private static final int IDM_PREFS = 101;
	private static final int IDM_SAVE = 102;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.exchange);
		mProgress = (ProgressBar) findViewById(R.id.progressBar1);

		ipAddress = (EditText) findViewById(R.id.server_ip);
		port = (EditText) findViewById(R.id.port);
		socketButton = (Button) findViewById(R.id.butStartExchange);
		mes = (TextView) findViewById(R.id.mesexchangecomplete);

		// Socket calls cannot run on the main thread, so each click starts its own thread, and
		// repeated taps open parallel connections.
		socketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						callSocketTest(ipAddress.getText().toString(), port
								.getText().toString());
					}
				});
				thread.start();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, IDM_PREFS, 0, getString(R.string.prefs));
		menu.add(0, IDM_SAVE, 0, "Сохранить");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for either known item and false for any other id, which leaves that item to
		// the framework.
		switch (item.getItemId()) {
		case IDM_PREFS:
			this.showSettings();
			// fall through: both items are handled
		case IDM_SAVE:
		return true;
		}
		return false;
	}

	/**
	 * Sends one fixed line and reads one reply line, then logs the second ';'-separated field;
	 * nothing is stored. The finally block closes the writer, reader and socket in separate try
	 * blocks, so a failed close does not skip the others.
	 */
	private void callSocketTest(String IPdress, String portString) {
		Socket socket = null;
		BufferedWriter writer = null;
		BufferedReader reader = null;

		try {
			socket = new Socket(IPdress, Integer.parseInt(portString));
			writer = new BufferedWriter(new OutputStreamWriter(socket
					.getOutputStream()));
			// Replies are decoded as cp1251, while the writer uses the platform default charset.
			reader = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "cp1251"));

			// посылает на сервер
			String input = "96627";
			// The length is input.length() + 1 so the appended newline is sent too, which ends the
			// line the server reads.
			writer.write(input + "\n", 0, input.length() + 1);
			writer.flush();

			// получает ответ от сервера
			String dataSTR;
			String outputLine;
			String[] tmp;

			// Blocks until a full line arrives or the server closes the stream.
			outputLine = reader.readLine();
			// A null reply or one with no ';' throws an unchecked exception, as does an empty or
			// non-numeric port; the handler below logs them like an I/O error.
			tmp = outputLine.split(";");
			dataSTR = tmp[0];
			String f = tmp[1];
			Log.d("Baya", " " + f +" ALL SUPER");

		} catch (Exception e) {
			Log.e("Baya", " IO IOException calling socket", e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				Log.e("Baya", " WRITER WRITER calling socket", e);
			}
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Log.e("Baya", " READER READER calling socket", e);
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.e("Baya", " SOCKET SOCKET calling socket", e);
			}
		}
	}

	/**
	 * The port arrives as portString. The database is cleared before connecting, so a failed connection
	 * leaves the tables empty.
	 */
	private void callSocket(String ip, String portString) {

		Socket socket = null;
		BufferedWriter writer = null;
		BufferedReader reader = null;

		// db and adapter_loader are replaced on every call, so each load writes through a fresh
		// adapter over the recreated database.
		DBConnector.instance(this).clearDbAndCreate();
		db = DBConnector.instance(this).getDB();
		adapter_loader = new ExchangeAdapter(db);

		try {
			socket = new Socket(ip, Integer.parseInt(portString));

			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"cp1251"));

			// посылает на сервер
			String input = "START";
			writer.write(input + "\n", 0, input.length() + 1);
			writer.flush();

			// первая строка ответа - кол-во строк для контроля
			long count_f = Long.parseLong(reader.readLine());

			long counter = 0;
			// счетчики
			long transaction_counter = 0;
			// создаем ArrayList для хранения данных
			List<String[]> dataList = new ArrayList<String[]>();
			
			
			String outputLine;
			while ((outputLine = reader.readLine()) != null) {
				
				// Encodes as UTF-8 and decodes with the default charset; on Android the default is
				// UTF-8, so the text comes back unchanged.
				byte[] btbyte = outputLine.getBytes("UTF8");
				String f = new String(btbyte);

				String[] tmp = f.split(";");
				// 0 - ШК 1 - ARTICUL 2 - NAME 3 - PRICE 4 - INPUT PRICE 5 - NOMGROUP
				dataList.add(tmp);
				transaction_counter++;
				counter++;

				// Rows are written in transactions of 100. The float division keeps the fraction;
				// with an integer division every batch before the last would give 0. For example,
				// count_f = 250 posts 40 after 100 rows and 80 after 200; the last 50 rows are
				// written after the loop.
				if (transaction_counter == 100) {
					adapter_loader.insertData(dataList);
					// обнуляем счетчики
					transaction_counter = 0;
					// обнуляем список с данными
					dataList.clear();
					// увеличиваем ProgressBar
					int per = (int) (((float) counter / count_f)*100); 
					handler.sendEmptyMessage(per);
				}
			}
			//залить остатки данных в базу
			if (transaction_counter > 0) if (adapter_loader.insertData(dataList));
			handler.sendEmptyMessage(100);

		} catch (Exception e) {
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {}
			
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {}
			
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {}

		}
	}

	public void showSettings() {
		Intent i = new Intent(this, Prefs.class);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Read on every resume, not only on create.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String item = prefs.getString(getString(R.string.server_ip), // key
				"192.168.1.1"); // Значение по умолчанию
		ipAddress.setText(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
