/*
 * Robolectric tests for the exchange screen reached from the home screen's database button, plus
 * ExchangeActivity and RegisterActivity built directly. Tests press buttons found by their shown
 * text and answer the latest alert dialog. They then poll with waitFor, running the main looper,
 * until background work posts its toast, log line or text; noWorkerLeft then checks that the
 * screen's nested-class threads have ended. Goods imports, the XLS export, backup and restore use
 * the 89Account folder on external storage, and network cases use a local HTTP server or server
 * socket on a free port, closed in finally blocks.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.dropbox.Auth;
import ua.lorletor.kassir.stubs.HttpServers;
import ua.lorletor.kassir.utils.DateHelper;

/** The exchange screen (home "database" button -> ExpImpActivity) and the screens nothing starts (1C test, registration). */
@RunWith(RobolectricTestRunner.class)
public class ExchangeJobsTest {

	/**
	 * Two header lines, then barcode;code;name;price rows, optionally with two more fields; the
	 * assertions read the fifth field as the second price column and the sixth as a goods group,
	 * and the third row has no barcode.
	 */
	static final String GOODS = "goods\n2\n4820000000017;A1;Молоко;25.50\n4820000000024;B2;Хлеб;10;7;Бакалея\n;C3;Без ШК;1\n";

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
	}

	@Test
	public void importsGoodsFromFile() throws Exception {
		// The file import reads import.txt from the 89Account folder.
		Files.write(new File(acc(), "import.txt").toPath(), GOODS.getBytes(StandardCharsets.UTF_8));
		ExpImpActivity a = expImp();
		click(a, R.string.goods_download);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertToast("Загрузка завершена");
		assertGoodsImported(a);
		noWorkerLeft(ExpImpActivity.class);
	}

	@Test
	public void downloadsGoodsFromServer() throws Exception {
		File dir = Files.createTempDirectory("srv").toFile();
		Files.write(new File(dir, "goods.txt").toPath(), GOODS.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system choose a free port, read back through getAddress for the URL.
		HttpServer server = HttpServers.start(0, dir);
		try {
			// The download URL setting points at the local server; the downloaded file is then
			// expected as importbase.txt.
			prefs().putString("excgoodurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/getdata").commit();
			ExpImpActivity a = expImp();
			click(a, R.string.goods_download_server);
			answer(DialogInterface.BUTTON_POSITIVE);
			assertToast("Загрузка завершена");
			assertTrue(new File(acc(), "importbase.txt").exists());
			assertGoodsImported(a);
			noWorkerLeft(ExpImpActivity.class);
		} finally {
			// Stopped in finally so a failing assertion does not leave the port bound.
			server.stop(0);
		}
	}

	private static void assertGoodsImported(Activity a) {
		DBConnector db = DBConnector.instance(a);
		// Looks the good up by the last four barcode digits; columns 0 to 3 hold code, name and
		// the two prices.
		Cursor c = db.getGoodsBy4Dig("0017");
		assertTrue(c.moveToFirst());
		// 4 fields: the input price is the price
		assertEquals("A1 Молоко 25.5 25.5", c.getString(0) + " " + c.getString(1) + " " + c.getDouble(2) + " " + c.getDouble(3));
		c = db.getGoodByBarcode("4820000000024");
		assertTrue(c.moveToFirst());
		assertEquals(7.0, c.getDouble(3), 0);
		// the group was created, the row without a barcode skipped
		assertEquals(1, db.getAllGoods("", false, Long.parseLong(db.getDB().compileStatement(
				"SELECT _id FROM t_nomengroups WHERE ng_name='Бакалея'").simpleQueryForString())).getCount());
		// Two goods are listed for group argument 0, which the test takes as proof that the row
		// without a barcode was skipped.
		assertEquals(2, db.getAllGoods("", false, 0).getCount());
	}

	@Test
	public void xlsGoodsImportOnlySaysItIsPaid() throws Exception {
		click(expImp(), R.string.goods_download_xls);
		assertEquals("Доступно в платной версии!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void exportsEveryDocumentToXls() throws Exception {
		ExpImpActivity a = expImp();
		DBConnector db = DBConnector.instance(a);
		sale(db);
		click(a, R.string.export);
		assertToast("Выгрузка документов завершена");
		// Sale no. 7 is expected in Прод_7.xls, with the header in cell (2,0), the line in row 3
		// and the total in row 4.
		Sheet s = Workbook.getWorkbook(new File(acc(), "Прод_7.xls")).getSheet(0);
		assertTrue(s.getCell(2, 0).getContents().startsWith("Продажа 7"));
		assertEquals("A1|Молоко|2.000|25.50|51.00", s.getCell(1, 3).getContents() + "|" + s.getCell(2, 3).getContents() + "|"
				+ s.getCell(3, 3).getContents() + "|" + s.getCell(4, 3).getContents() + "|" + s.getCell(5, 3).getContents());
		assertEquals("Итого 51.00", s.getCell(4, 4).getContents() + " " + s.getCell(5, 4).getContents());
		noWorkerLeft(ExpImpActivity.class);
	}

	/** Every thread the screen started has ended. */
	static void noWorkerLeft(final Class<?> screen) throws Exception {
		// A thread counts as the screen's worker while any frame of its stack runs in a nested or
		// anonymous class of the screen, whose names start with the outer name plus "$"; waitFor
		// retries until none is left or 10 s pass.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (StackTraceElement[] st : Thread.getAllStackTraces().values())
					for (StackTraceElement e : st)
						if (e.getClassName().startsWith(screen.getName() + "$")) return false;
				return true;
			}
		});
	}

	// a good A1 "Молоко" and today's sale no. 7 of 2 x 25.50
	static long sale(DBConnector db) {
		// Only code and name are set on the good; the line below carries quantity 2, price 25.5
		// and sum 51 directly.
		ContentValues g = new ContentValues();
		g.put("goods_code", "A1");
		g.put("goods_name", "Молоко");
		db.insertGoodWithCode(g);
		// The returned id ties the line to the document through rowdocs_docs_id.
		long doc = db.saveDoc("Продажа", "7", "51", "0", 0, DateHelper.getNowFormatedDate(), -1, "", 0);
		ContentValues l = new ContentValues();
		l.put("rowdocs_docs_id", doc);
		l.put("row_goods_code", "A1");
		l.put("rowdocs_qty", 2);
		l.put("rowdocs_price", 25.5);
		l.put("rowdocs_sum", 51);
		l.put("rowdocs_disk", 0);
		db.saveDocLine(l, -1);
		return doc;
	}

	@Test
	public void backsUpFiveTimesAndSendsThenRestores() throws Exception {
		prefs().putString("defemail", "boss@shop.ua").commit();
		ExpImpActivity a = expImp();
		DBConnector db = DBConnector.instance(a);
		sale(db);
		// Five backups are allowed and the dialog counts the remaining ones down from 4 to 0; only
		// the first is answered Yes.
		for (int i = 0; i < 5; i++) {
			click(a, R.string.backup_db);
			assertEquals("Осталось " + (4 - i) + "сохранений. Отправить куда-нибудь ?",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			answer(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		}
		// Yes offered backup.db to the e-mail of the settings
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/x-sqlite3", send.getType());
		assertEquals(Uri.fromFile(new File(acc(), "Backup/backup.db")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("boss@shop.ua", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// the sixth is refused and leaves the backup as it was
		db.DelDoc(1, 0, "");
		assertEquals(0, db.getDocsList("", "", "", "").getCount());
		// The sixth backup is refused, so the saved copy still holds the sale and restoring brings
		// the one document back.
		click(a, R.string.backup_db);
		assertToast("В бесплатной версии не сохраняется более 5 раз !!!");
		click(a, R.string.restore_db);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertToast("База успешно восстановлена");
		assertEquals(1, DBConnector.instance(a).getDocsList("", "", "", "").getCount());
	}

	@Test
	public void linksDropbox() throws Exception {
		Button b = linkDropbox(expImp());
		assertEquals("Dropbox подключен", b.getText().toString());
		assertTrue(Auth.getMAPI(RuntimeEnvironment.getApplication()).getSession().isLinked());
	}

	static Button linkDropbox(ExpImpActivity a) {
		click(a, R.string.dropbox);
		// The Dropbox button starts Auth; it is built from that intent and its auth button clicked
		// to link the session.
		Auth auth = Robolectric.buildActivity(Auth.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Button b = (Button) auth.findViewById(R.id.auth_button);
		b.performClick();
		return b;
	}

	@Test
	public void oneCTestRequest() throws Exception {
		// A socket server for the 1C exchange that answers with this goods line.
		ServerSocket server = Socket1CTest.serveGoods("96627;K1;Тест;1.00");
		try {
			prefs().putString("serverIP", "127.0.0.1").commit();
			ExchangeActivity a = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
			// The screen fills the server address from the serverIP setting; only the port is
			// typed in.
			assertEquals("127.0.0.1", ((EditText) a.findViewById(R.id.server_ip)).getText().toString());
			((EditText) a.findViewById(R.id.port)).setText(String.valueOf(server.getLocalPort()));
			a.findViewById(R.id.butStartExchange).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The result comes from another thread and is logged under the tag Baya, so
					// the test polls the log.
					return !ShadowLog.getLogsForTag("Baya").isEmpty();
				}
			});
			assertEquals(" Тест ALL SUPER", ShadowLog.getLogsForTag("Baya").get(0).msg);
			// a server that closes without a reply, then an empty port: an error is logged, nothing crashes
			final ServerSocket mute = new ServerSocket(0);
			new Thread(new Runnable() {
				public void run() {
					try { java.net.Socket s = mute.accept(); s.getInputStream().read(new byte[64]); s.close(); } catch (Exception e) {}
				}
			}).start();
			// Each port, the mute server's and then an empty one, must lead to an ERROR entry; the
			// log is cleared first so the wait sees only the new entry.
			for (String p : new String[] { String.valueOf(mute.getLocalPort()), "" }) {
				ShadowLog.clear();
				((EditText) a.findViewById(R.id.port)).setText(p);
				a.findViewById(R.id.butStartExchange).performClick();
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return !ShadowLog.getLogsForTag("Baya").isEmpty();
					}
				});
				assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("Baya").get(0).type);
			}
			mute.close();
		} finally {
			server.close();
		}
	}

	@Test
	public void registersOnServer() throws Exception {
		File dir = Files.createTempDirectory("srv").toFile();
		HttpServer server = HttpServers.start(0, dir);
		// Routing plain HTTP through the local server as a proxy lets the registration request
		// reach it whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			((EditText) a.findViewById(R.id.server_login)).setText("shop1");
			((EditText) a.findViewById(R.id.server_password)).setText("pw");
			a.findViewById(R.id.btnRegister).performClick();
			final TextView resp = (TextView) a.findViewById(R.id.server_response);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return resp.getText().toString().startsWith("Регистрация принята");
				}
			});
			String got = new String(Files.readAllBytes(new File(dir, "register.txt").toPath()), StandardCharsets.UTF_8);
			// The served folder's register.txt is expected to hold the posted login and password
			// form.
			assertTrue(got, got.contains("login=shop1&password=pw"));
		} finally {
			// Cleared so later tests in the same JVM do not go through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	// ---------- helpers

	/** Home screen, its "database" button, the exchange screen it opens. */
	public static ExpImpActivity expImp() {
		// Built through the home screen so the exchange screen receives the very intent the
		// database button sends.
		KassirMainActivity home = Robolectric.buildActivity(KassirMainActivity.class).setup().get();
		home.findViewById(R.id.btnDbActivity).performClick();
		return Robolectric.buildActivity(ExpImpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	public static File acc() {
		// Created on demand so tests can write import files before the screen runs.
		File d = new File(Environment.getExternalStorageDirectory(), "89Account");
		d.mkdirs();
		return d;
	}

	static android.content.SharedPreferences.Editor prefs() {
		// Callers must commit the returned editor for the change to be seen.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** Taps the button that shows this text. */
	public static void click(Activity a, int text) {
		// Searches the window's whole view tree for the button and fails the test if none was
		// clicked, then idles the main looper so work posted by the click runs.
		assertTrue(click(a.getWindow().getDecorView(), a.getString(text)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean click(View v, String text) {
		// contentEquals compares with the button's CharSequence text; performClick returns false
		// when no click listener is set, so the search goes on to later views.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static void answer(int button) {
		// Presses a button of the most recent alert dialog, then idles the main looper.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void assertToast(String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends as soon as any toast exists, then the latest one is compared, so a
				// toast shown earlier in the same test ends it at once.
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Polls for up to 10 s, running the main looper between polls. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// 500 polls of 20 ms give the 10 s limit; idling the main looper between polls runs
		// results that background threads post to it.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last check after the loop turns a timeout into a test failure.
		assertTrue("timed out", done.call());
	}
}
