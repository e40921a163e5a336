/*
 * Drives the home screen and the screens it opens as a user would: startup folders and section
 * toggles, the login gate, the Bluetooth scanner link, the balance recheck, licence registration,
 * the proposal form, help pages and settings keys. Each test starts from a reset database and a
 * fixed ANDROID_ID, which the proposal post carries as uuid. Tests that need the network call
 * standIn(), which starts a local HTTP server and points the JVM's http proxy properties at it.
 * tearDown stops that server and clears the properties. The main looper is idled by hand after
 * clicks so posted work lands before the asserts.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.stubs.HttpServers;
import ua.lorletor.kassir.utils.lic;

/** The home screen's jobs and the licence rules, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * A fresh temporary folder for each test; standIn() gives the HTTP server one of these, so
	 * each test reads only the files its own requests produced.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	/**
	 * Set only by standIn(). tearDown reads null as meaning no server was started and no proxy
	 * properties need undoing.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		app = RuntimeEnvironment.getApplication();
		// A fixed device id; the proposal test expects exactly this value as the uuid the server
		// stored.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a9d0c31e2f4b788");
	}

	@After
	public void tearDown() {
		// The proxy properties are set only together with the server, so they are cleared only
		// then. System properties outlive the test, and left set they would send later tests' HTTP
		// to a stopped port.
		if (server != null) {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	// ---------- helpers

	private KassirMainActivity home() {
		// setup() runs the whole start sequence up to a visible, resumed activity, so the home
		// screen's startup work has run when the caller continues.
		return Robolectric.buildActivity(KassirMainActivity.class).setup().get();
	}

	/** The screen the last tap opened, started with its intent. */
	private static <T extends Activity> T opened(Activity from, Class<T> cls) {
		// Consumes the next started intent, so two calls in a row expect two separate starts. The
		// class check fails at once if the tap opened some other screen.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Robolectric's paused main looper runs posted messages only when idled, so handlers
		// triggered by the click have run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the text shows (bounded). */
	private static void waitFor(TextView v, String text) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, for work off the main thread to post
		// its text. The assert after the loop reports the last text seen if the expected one never
		// arrived.
		for (int i = 0; i < 500 && !text.equals(v.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, v.getText().toString());
	}

	/** The HTTP stand-in as the system proxy; its files land in the returned folder. */
	private File standIn() throws Exception {
		File dir = tmp.newFolder();
		// The port the server actually bound is read back from its address on the next lines, so
		// the proxy setting always names the live server.
		server = HttpServers.start(0, dir);
		// With http.proxyHost and http.proxyPort set, plain-HTTP requests made through Java's URL
		// connections go to this local server whatever host the app names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return dir;
	}

	private boolean licRecordEmpty() {
		// The licence record lives in the lic_db preferences file; an empty file means nothing was
		// stored.
		return app.getSharedPreferences("lic_db", Context.MODE_PRIVATE).getAll().isEmpty();
	}

	// ---------- jobs

	@Test
	public void startMakesFoldersStoresInventoryNameAndTogglesSections() {
		KassirMainActivity home = home();
		// The app's working folder under external storage; tmplts and Backup must exist as soon as
		// the home screen has started.
		String root = Environment.getExternalStorageDirectory().getPath() + "/89Account/";
		assertTrue(new File(root + "tmplts").isDirectory());
		assertTrue(new File(root + "Backup").isDirectory());
		assertEquals("Инвентаризация", app.getSharedPreferences("global_db", Context.MODE_PRIVATE).getString("docNameInv", ""));
		// Each section's header is taken as the view just before it in the same parent, so the
		// layout must keep header and section next to each other. Two clicks check that the header
		// first hides the section and then shows it again.
		for (int id : new int[] { R.id.docslayout, R.id.refslayout, R.id.otherlayout }) {
			View section = home.findViewById(id);
			ViewGroup parent = (ViewGroup) section.getParent();
			View header = parent.getChildAt(parent.indexOfChild(section) - 1);
			header.performClick();
			assertEquals(View.GONE, section.getVisibility());
			header.performClick();
			assertEquals(View.VISIBLE, section.getVisibility());
		}
	}

	@Test
	public void loginRefusesWrongPasswordAdminPassesAndUnlicensedGcmDoesNothing() {
		// With useLogin on, the home screen starts loginActivity for a result as part of its
		// startup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useLogin", true).commit();
		// a registration id GCM gave earlier: a licensed login would send it to the app server
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "r1").commit();
		KassirMainActivity home = home();
		// peek leaves the intent queued so opened() can still consume it, while req keeps the
		// request for returning the login result to home.
		ShadowActivity.IntentForResult req = shadowOf(home).peekNextStartedActivityForResult();
		loginActivity login = opened(home, loginActivity.class);
		assertEquals("Admin", ((EditText) login.findViewById(R.id.server_login)).getText().toString());

		((EditText) login.findViewById(R.id.server_password)).setText("x");
		// A wrong password keeps the login screen open and shows the error hint in the response
		// field.
		click(login, R.id.btnRegister);
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.hint_login_err), ((TextView) login.findViewById(R.id.server_response)).getText().toString());

		((EditText) login.findViewById(R.id.server_password)).setText("");
		// Admin with an empty password is accepted: the screen finishes and the name is saved as
		// lastLogin in global_db.
		click(login, R.id.btnRegister);
		assertTrue(login.isFinishing());
		assertEquals("Admin", app.getSharedPreferences("global_db", Context.MODE_PRIVATE).getString("lastLogin", ""));
		// Robolectric does not pass results between built activities, so the result the login
		// screen set is handed to home by hand.
		shadowOf(home).receiveResult(req.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertFalse(home.isFinishing());
		// unlicensed: no GCM receiver, no AsyncTask sending the id
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			assertFalse(w.getIntentFilter().hasAction("ua.lorletor.kassir.DISPLAY_MESSAGE"));
		assertTrue(home.mRegisterTask == null);
	}

	@Test
	public void backingOutOfLoginClosesHome() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useLogin", true).commit();
		KassirMainActivity home = home();
		// Here the request is consumed directly and the login screen is built from it, because
		// nothing else needs the queued intent.
		ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
		loginActivity login = Robolectric.buildActivity(loginActivity.class, req.intent).setup().get();
		// Backing out leaves the login screen with the default cancelled result, and home answers
		// that by finishing itself.
		login.onBackPressed();
		shadowOf(home).receiveResult(req.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(home.isFinishing());
	}

	@Test
	public void bluetoothScannerConnectsAndScansReachTheOpenScreen() throws Exception {
		// Bluetooth is switched on both in the preferences and in the shadow adapter, with one
		// bonded device. That device becomes the first entry in the paired list.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("blueEnabled", true).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(scanner).setName("Scanner");
		shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));

		KassirMainActivity home = home();
		// Idled once so the title set during startup is in place before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.title_not_connected), home.getTitle().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnConnect).getVisibility());
		click(home, R.id.btnConnect);
		ShadowActivity.IntentForResult req = shadowOf(home).peekNextStartedActivityForResult();
		DeviceListActivity list = opened(home, DeviceListActivity.class);
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// Tapping the first paired row finishes the list with a result, which is then delivered to
		// home by hand.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(list.isFinishing());
		shadowOf(home).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The connection is made off the main thread, so the loop idles for up to about five
		// seconds until the title shows the connected text.
		for (int i = 0; i < 500 && !home.getString(R.string.title_connected_to).equals(home.getTitle().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(home.getString(R.string.title_connected_to), home.getTitle().toString());

		// a sale document is open; the scanner sends a line
		DocumentJobsTest.good("1", "Молоко", "25", "20", "5", "4820000000017");
		// The same barcode string is sent by the scanner below, and the sale document open at that
		// point must gain a row from it.
		DocObj doc = DocumentJobsTest.open(R.id.btnRealization).get();
		// The test relies on getting the socket the app connected with for this device and UUID.
		// Bytes written to its input feeder are what the app reads, and the CR LF closes one
		// scanned line.
		shadowOf(scanner.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
				.getInputStreamFeeder().write("4820000000017\r\n".getBytes());
		// Scans are read and applied off the main thread, so this waits up to about five seconds
		// for the row to appear.
		for (int i = 0; i < 500 && DocumentJobsTest.count(doc, R.id.docObjListView) == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, DocumentJobsTest.count(doc, R.id.docObjListView));
		// The total of 25.00 comes from the single scanned row.
		assertEquals("25.00", DocumentJobsTest.text(doc, R.id.valueTotal));

		// the link drops: the phone waits for the scanner again
		shadowOf(scanner.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
				.getInputStreamFeeder().close();
		for (int i = 0; i < 500 && !home.getString(R.string.title_not_connected).equals(home.getTitle().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Связь со сканером потеряна", ShadowToast.getTextOfLatestToast());
		assertEquals(home.getString(R.string.title_not_connected), home.getTitle().toString());
	}

	@Test
	public void bluetoothOffSwitchesTheSettingOff() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("blueEnabled", true).commit();
		// The adapter reports off while the setting says on. Startup then writes the setting back
		// to false, shows a toast and hides the connect button.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		KassirMainActivity home = home();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("blueEnabled", true));
		assertEquals("Включите Bluetooth и повторите !", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, home.findViewById(R.id.btnConnect).getVisibility());
	}

	@Test
	public void checkErrorsRecomputesBalancesFromTheDocuments() {
		KassirMainActivity home = home();
		DBConnector db = DBConnector.instance(app);
		String bread = good(db, "Хлеб"), milk = good(db, "Молоко");
		// A receipt line of 5 with flag 1 and a sale line of 2 with flag -1 give a true bread
		// balance of 5 − 2 = 3. Milk has no lines, so its true balance is 0.
		line(db, db.saveDoc("Приход", "", "50", "0", 0, "2024-03-01", 1, "", 0), bread, 5, 1);
		line(db, db.saveDoc("Реализация", "", "20", "0", 0, "2024-03-02", -1, "", 0), bread, 2, -1);
		// balances gone wrong
		db.setNewGoodBalance(bread, 100);
		db.setNewGoodBalance(milk, 7);

		// The check asks for confirmation first; only the positive button runs the recomputation.
		shadowOf(home).clickMenuItem(R.id.menu_checkerror);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Вы знаете, что делаете ?", shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("База актуализована", ShadowToast.getTextOfLatestToast());
		// The balances are rebuilt from the document lines, 100 becoming 3 and 7 becoming 0, so
		// the stored values are replaced rather than adjusted.
		assertEquals(3.0, Double.parseDouble(db.getBalanceAndPricesByCode(bread)[0]), 1e-6);
		assertEquals(0.0, Double.parseDouble(db.getBalanceAndPricesByCode(milk)[0]), 1e-6);
	}

	/**
	 * Saves a goods item with an empty goods_code and returns the code saveGood gives back, which
	 * the lines then refer to. LNAME gets the lower-cased name.
	 */
	static String good(DBConnector db, String name) {
		ContentValues cv = new ContentValues();
		cv.put("goods_code", "");
		cv.put("goods_name", name);
		cv.put("LNAME", name.toLowerCase());
		return db.saveGood(cv);
	}

	/**
	 * One document line at a fixed price of 10, so the sum is qty × 10, e.g. 5 → 50. The flag goes
	 * to saveDocLine; in the balance test 1 adds to the balance and -1 subtracts from it.
	 */
	static void line(DBConnector db, long docId, String code, double qty, int flag) {
		ContentValues cv = new ContentValues();
		cv.put("rowdocs_docs_id", docId);
		cv.put("row_goods_code", code);
		cv.put("rowdocs_qty", qty);
		cv.put("rowdocs_price", 10);
		cv.put("rowdocs_sum", qty * 10);
		cv.put("rowdocs_disk", 0);
		db.saveDocLine(cv, flag);
	}

	@Test
	public void registerSendsPinAndTheLicenceStandInRefuses() throws Exception {
		standIn();
		KassirMainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.menu_register);
		LicenseRegActivity reg = opened(home, LicenseRegActivity.class);
		EditText pin = (EditText) reg.findViewById(R.id.lic_pincode);
		TextView resp = (TextView) reg.findViewById(R.id.lic_response);

		// a pin of the wrong length is refused before sending
		pin.setText("12345678");
		click(reg, R.id.btnLicSend);
		// Eight digits are refused locally with a toast, and the response field stays empty
		// because no answer came back.
		assertEquals("Ошибочная лицензия !", ShadowToast.getTextOfLatestToast());
		assertEquals("", resp.getText().toString());

		// Nine digits pass the length check and go to the local server through the proxy. Its
		// answer carries no licence, so nothing is stored and checkLic1 stays false.
		pin.setText("123456789");
		click(reg, R.id.btnLicSend);
		waitFor(resp, "Нет данных о лицензии");
		assertTrue(licRecordEmpty());
		assertFalse(lic.checkLic1(app));
	}

	@Test
	public void proposalPostsToTheFeedbackStandInAndShowsTheReply() throws Exception {
		// The folder is kept so the test can read back what the server wrote into feedback.txt.
		File dir = standIn();
		KassirMainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.menu_proposal);
		ProposalActivity prop = opened(home, ProposalActivity.class);
		EditText email = (EditText) prop.findViewById(R.id.input_email);
		((EditText) prop.findViewById(R.id.input_proposal)).setText("Добавьте отчёт");

		// a bad e-mail is refused
		email.setText("shop@mail");
		click(prop, R.id.btnProposal);
		// The address lacks a dot after the @, and the form refuses it with a toast before
		// posting.
		assertEquals("Укажите e-mail для связи с Вами !", ShadowToast.getTextOfLatestToast());

		email.setText("shop@mail.ua");
		click(prop, R.id.btnProposal);
		// The reply is shown with the platform line separator appended, so the expected text ends
		// with it. waitFor covers the delay of the off-thread post.
		waitFor((TextView) prop.findViewById(R.id.proposal_response), "Спасибо, предложение принято" + System.getProperty("line.separator"));
		// The server's record must hold the e-mail and the proposal text joined by a colon under
		// proposal, and the device id set in setUp under uuid.
		String stored = new String(Files.readAllBytes(new File(dir, "feedback.txt").toPath()), "UTF-8");
		assertTrue(stored, stored.contains("proposal=shop@mail.ua:Добавьте отчёт"));
		assertTrue(stored, stored.contains("uuid=5a9d0c31e2f4b788"));
	}

	@Test
	public void helpAndAboutShowTheirAssetPages() throws Exception {
		KassirMainActivity home = home();
		shadowOf(home).clickMenuItem(R.id.menu_help);
		HelpActivity help = opened(home, HelpActivity.class);
		// Help loads help.html from the app's assets into the WebView.
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.txtRawResource)).getLastLoadedUrl());
		// The About button opens the same HelpActivity, which then loads about.html instead.
		click(home, R.id.btnAbout);
		HelpActivity about = opened(home, HelpActivity.class);
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.txtRawResource)).getLastLoadedUrl());
		// Opening each asset throws if the page is absent, which fails the test; each stream is
		// closed at once.
		for (String page : new String[] { "help", "about", "import", "importFromServer", "NomenGroupsActivity" })
			app.getAssets().open(page + ".html").close();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsOfferEveryKeyTheCodeReads() {
		KassirMainActivity home = home();
		click(home, R.id.btnRef);
		PreferenceActivity prefs = opened(home, Prefs.class);
		// Each key must resolve to a Preference on the settings screen. The last key comes from a
		// string resource, so that resource and the settings layout must agree.
		for (String key : new String[] { "blueEnabled", "useLogin", "workWithRemoteDB", "serverIP", "serverPort", "photoDir",
				"defemail", "excgoodurl", "askForPricePref", "askForQtyPref", "autoNumDoc", "cicleScanByCamera",
				"defSearchByBarcode", "ring_tone_pref", home.getString(R.string.server_ip) })
			assertNotNull(key, prefs.findPreference(key));
	}

	// ---------- the licence rules

	@Test
	public void licRefusesWithNothingStoredAndWithAnotherDevicesRecord() {
		// With nothing in lic_db, checkLic1 refuses.
		assertFalse(lic.checkLic1(app));
		// the record setlic1 keeps, as granted to another device
		app.getSharedPreferences("lic_db", Context.MODE_PRIVATE).edit().putString("pin", "123456789")
				.putString("device", "another-android-id").commit();
		// A stored pin under a different device value still fails the check.
		assertFalse(lic.checkLic1(app));
		// the licence screen still offers the pin
		LicenseRegActivity reg = Robolectric.buildActivity(LicenseRegActivity.class).setup().get();
		// While the check fails, the licence screen keeps the send button visible so a pin can be
		// entered again.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.btnLicSend).getVisibility());
	}
}
