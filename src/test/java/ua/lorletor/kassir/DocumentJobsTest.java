/*
 * Runs the goods-document jobs end to end: journals with their period and client filter, header
 * editing and attributes, deleting, filling an inventory from balances, sending a document as an
 * Excel file, printing, copying prices into goods, and closing with its settlement posting. The
 * helpers act as a user would and read the outcome from the screens or straight from the database
 * with SQL. next builds each screen from the intent its caller started and keeps that screen's
 * controller in ctl, so a test that needs pause, resume or destroy takes ctl right after the call,
 * before another next replaces it.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.lorletor.kassir.db.DBConnector;
import ua.lorletor.kassir.utils.DateHelper;

/** The goods documents from the home screen's document buttons: journal, header, delete, menu jobs, close. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

	/**
	 * Static so it outlives the call to next; it holds only the controller of the last screen next
	 * built.
	 */
	static ActivityController<?> ctl;

	@Before
	public void setUp() throws Exception {
		// Each test begins after TestDb.reset, so counts and balances are measured from that
		// starting state.
		TestDb.reset();
	}

	// ---- helpers: what a user does, and where the user sees it

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static DBConnector db() {
		return DBConnector.instance(RuntimeEnvironment.getApplication());
	}

	/**
	 * A Boolean is stored as a boolean and anything else is cast to String, so any other type
	 * throws ClassCastException; commit writes it before the next screen is built.
	 */
	static void pref(String key, Object v) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (v instanceof Boolean) e.putBoolean(key, (Boolean) v); else e.putString(key, (String) v);
		e.commit();
	}

	/** The screen `from` started, built with its intent (its controller in ctl). */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		// Fails unless the next started intent names class c; with no start, or an intent without
		// a component, getComponent throws a NullPointerException instead.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// setup creates, starts and resumes the screen, and the idle runs what it posted while
		// starting.
		ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
		ctl = a;
		idle();
		return a.get();
	}

	/** Taps the button that shows this text. */
	static void tap(Activity a, String text) {
		View f = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, f);
		f.performClick();
		idle();
	}

	/**
	 * Only Buttons match here, unlike a search over any visible TextView; visibility is not
	 * checked, so a hidden button with the same label can be found first.
	 */
	static View find(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return v;
		// Depth-first; the ViewGroup test in the loop condition ends the loop at once for a leaf.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text without idling or clicking, so the screen uses it only when a later action
	 * reads the field.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The callee's answer reaches its caller. */
	static void answer(Activity caller, Activity callee) {
		// Delivers the callee's result code and intent to the caller as the answer to the intent
		// the callee was started with, as the framework does when a screen returns.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	static AlertDialog dlg() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks list item i of the latest AlertDialog, then idles.
	 */
	static void item(int i) {
		shadowOf(dlg()).clickOnItem(i);
		idle();
	}

	/**
	 * Takes the latest dialog of any kind; DatePickerDialog and TimePickerDialog are AlertDialogs,
	 * which lets pick confirm with this.
	 */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The date (or time) picker that opened: set and confirmed. */
	static void pick(int a, int b, int c) {
		// For a date a is the year, b the zero-based month and c the day; for a time a is the hour
		// and b the minute, and c is ignored. So b = 2 is the third month.
		Object d = ShadowDialog.getLatestDialog();
		if (d instanceof DatePickerDialog) ((DatePickerDialog) d).updateDate(a, b, c); else ((TimePickerDialog) d).updateTime(a, b);
		ok();
	}

	/** Taps a row of a list (or presses it long). */
	static void row(Activity a, int listId, int pos, boolean longPress) {
		// A long press calls the listener directly and a plain tap goes through performItemClick;
		// both pass a null view and the row's adapter id.
		ListView lv = (ListView) a.findViewById(listId);
		if (longPress)
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, lv.getItemIdAtPosition(pos));
		else
			lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	static int count(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	static DocList list(int homeButton) {
		// A new home screen on each call, so the journal opened shows what the database holds at
		// that moment.
		KassirMainActivity home = Robolectric.buildActivity(KassirMainActivity.class).setup().get();
		home.findViewById(homeButton).performClick();
		return next(home, DocList.class);
	}

	/** A new document of that home button's kind, numbered automatically; the header editor it opens is left. */
	@SuppressWarnings("unchecked")
	static ActivityController<DocObj> open(int homeButton) {
		// autoNumDoc keeps the add action from asking for a tag.
		pref("autoNumDoc", true);
		DocList l = list(homeButton);
		tap(l, "Добавить");
		next(l, DocObj.class);
		ActivityController<DocObj> d = (ActivityController<DocObj>) ctl;
		// A new document opens the header editor first; that start is taken off the queue here and
		// the editor is never built.
		assertEquals(ViewPagerFragDoc.class.getName(), shadowOf(d.get()).getNextStartedActivity().getComponent().getClassName());
		return d;
	}

	/** The header as the header editor saves it, then its answer. */
	static void header(DocObj doc, String klient, long sklad) {
		// Writes the number, client code, a fixed date-time and the warehouse id straight to the
		// database, then answers the document as if the editor had returned RESULT_OK with no
		// data, so the document picks up the new header.
		db().updDocShapka(doc.getIntent().getLongExtra("docid", 0), "№ 1", klient, "2024-03-05 10:00:00", sklad);
		shadowOf(doc).receiveResult(new Intent(doc, ViewPagerFragDoc.class), Activity.RESULT_OK, null);
	}

	static void good(String code, String name, String price, String inPrice, String balance, String bar) {
		ContentValues v = new ContentValues();
		v.put("goods_code", code);
		v.put("goods_name", name);
		// LNAME holds the lower-cased name; the given code is kept, as the queries on goods_code
		// '1' below rely on.
		v.put("LNAME", name.toLowerCase());
		v.put("goods_price", price);
		v.put("goods_inputprice", inPrice);
		v.put("goods_balance", balance);
		db().insertGoodWithCode(v);
		db().newBarcode(code, bar);
	}

	static void klient(String name, String mail) {
		ContentValues k = new ContentValues();
		k.put("kl_name", name);
		k.put("kl_email", mail);
		db().saveKlient(k);
	}

	static void sklad(String name) {
		ContentValues s = new ContentValues();
		s.put("skl_name", name);
		db().saveSklad(s);
	}

	/** A barcode typed (or sent by a keyboard scanner) into the document, then Enter. */
	static void scan(Activity doc, String bar) {
		EditText e = (EditText) doc.findViewById(R.id.inputBarcodeFocusText);
		e.setText(bar);
		// IME_NULL is the action an Enter key from a hardware keyboard sends, which is how a
		// keyboard-type scanner ends a code; onEditorAction hands it to the field's editor action
		// listener.
		e.onEditorAction(EditorInfo.IME_NULL);
		idle();
	}

	/** Keys typed on the Keypanel that `caller` opened, then OK. */
	static void keypad(Activity caller, String keys) {
		Keypanel k = next(caller, Keypanel.class);
		// Each character is tapped as the button labelled with it, so keys may hold only
		// characters the keypad shows, such as digits and the point.
		for (char c : keys.toCharArray())
			tap(k, String.valueOf(c));
		tap(k, "OK");
		answer(caller, k);
	}

	/**
	 * Item numbers follow the header button's menu, which differs by kind: 0 opens the header
	 * editor; in a sale 1 sends, 3 prints and 5 closes; in a receipt 1 sends and 4 copies prices;
	 * in an inventory 1 and 2 fill from balances, 3 sends, 4 collapses lines and 6 closes.
	 */
	static void menu(Activity doc, int i) {
		click(doc, R.id.buttonshapka);
		item(i);
	}

	static String one(String sql) {
		// No bind arguments are passed, so ids are concatenated into the SQL text; the result is
		// the first column of the first row, or null.
		Cursor c = db().getDB().rawQuery(sql, null);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	static void is(double expected, String value) {
		// Numbers parsed from SQL text are compared within 1e-9, so '5' and '5.0' both pass.
		assertEquals(expected, Double.parseDouble(value), 1e-9);
	}

	// ---- the journal of one kind for a period and client, with its total

	@Test
	public void journalForPeriodAndClient() {
		klient("Иванов", "");
		klient("Петров", "");
		// Three sales (flag -1) of 10.50, 20 and 5, and one receipt (flag 1) the sales journal
		// must leave out: 10.50 + 20 + 5 = 35.50. The clients are referred to by the codes '1' and
		// '2'.
		db().saveDoc("Реализация", "№ 1", "10.50", "0", 0, "2024-03-01 10:00:00", -1, "1", 0);
		db().saveDoc("Реализация", "№ 2", "20", "0", 0, "2024-03-10 10:00:00", -1, "2", 0);
		db().saveDoc("Реализация", "№ 3", "5", "0", 0, "2024-04-10 10:00:00", -1, "1", 0);
		db().saveDoc("Приход", "№ 4", "99", "0", 0, "2024-03-05 10:00:00", 1, "1", 0);
		DocList l = list(R.id.btnRealization);
		ActivityController<?> lc = ctl;
		assertEquals(3, count(l, R.id.docListView));
		assertEquals("35.50", text(l, R.id.AbstractDocList_totalSum));
		row(l, R.id.docListView, 1, false);
		assertEquals(2, next(l, DocObj.class).getIntent().getLongExtra("docid", 0));
		tap(l, "Период");
		DateIntervals di = next(l, DateIntervals.class);
		// The free interval uses the two date fields; the begin date is picked with month index 2,
		// the first day of the third month.
		click(di, R.id.radio_free);
		click(di, R.id.some_date1);
		pick(2024, 2, 1);
		// a day-first end date opens the picker on today
		type(di, R.id.some_date2, "30.04.2024");
		click(di, R.id.some_date2);
		FilterJobsTest.pickDate(FilterJobsTest.TODAY, 2024, 3, 30);
		click(di, R.id.klient_otbor);
		KlientsActivity k = next(di, KlientsActivity.class);
		// Row 0 is the first client saved, and the picker's answer goes back to the interval
		// screen.
		row(k, R.id.klientsListView, 0, false);
		answer(di, k);
		tap(di, "OK");
		assertTrue(di.isFinishing());
		// Resuming makes the journal reload with the period and client just chosen.
		lc.pause().resume();
		// Иванов's sales from 2024-03-01 to 2024-04-30
		assertEquals(2, count(l, R.id.docListView));
		// Only client 1's sales inside the period remain: 10.50 + 5 = 15.50, while the 20 on
		// client 2 drops out.
		assertEquals("15.50", text(l, R.id.AbstractDocList_totalSum));
		assertEquals("Иванов", text(l, R.id.txtOtbor));
		// The title starts with the kind and then the begin date.
		assertTrue(l.getTitle().toString().startsWith("Реализация 2024-03-01"));
	}

	// the last N days end today and hold N days; the last N months start on the 1st
	@Test
	public void periodOfDaysAndMonths() {
		// Sales of 1 dated 0, 6, 7 and 40 days back: the last 7 days take 0 and 6 (2.00), leaving
		// out the one 7 days back, and the last 3 months from the first of the month take all four
		// (4.00).
		for (int d : new int[] { 0, 6, 7, 40 })
			db().saveDoc("Реализация", "№", "1", "0", 0, DateHelper.getDateBeforeNow(d) + " 10:00:00", -1, "", 0);
		DocList l = list(R.id.btnRealization);
		tap(l, "Период");
		DateIntervals di = next(l, DateIntervals.class);
		click(di, R.id.radio_days);
		type(di, R.id.last_days, "7");
		tap(di, "OK");
		// A new journal is built rather than resumed, so the chosen period has to outlast the
		// interval screen that set it.
		l = list(R.id.btnRealization);
		assertEquals("2.00", text(l, R.id.AbstractDocList_totalSum));
		tap(l, "Период");
		di = next(l, DateIntervals.class);
		click(di, R.id.radio_month);
		type(di, R.id.last_month, "3");
		tap(di, "OK");
		assertEquals("4.00", text(list(R.id.btnRealization), R.id.AbstractDocList_totalSum));
	}

	// ---- create (a typed tag, or an auto-number) and edit the header

	@Test
	public void createAndEditHeader() {
		klient("Иванов", "");
		sklad("Склад 2");
		DocList l = list(R.id.btnPrihod);
		// Without autoNumDoc the add action asks for a tag, which is stored as the document's
		// docs_comment.
		tap(l, "Добавить");
		((EditText) shadowOf(dlg()).getView()).setText("A-17");
		ok();
		DocObj doc = next(l, DocObj.class);
		assertEquals("A-17", one("SELECT docs_comment FROM table_docs WHERE docs_prihrash = 1"));

		// The date and time pickers and the client and warehouse pickers each answer the header
		// editor; saving it then answers the document.
		ViewPagerFragDoc head = next(doc, ViewPagerFragDoc.class);
		click(head, R.id.shapka_setdate);
		// Month index 2 is the third month; the time picker then gets hour 9, minute 15.
		pick(2024, 2, 5);
		click(head, R.id.shapka_settime);
		pick(9, 15, 0);
		click(head, R.id.shapka_klient);
		KlientsActivity k = next(head, KlientsActivity.class);
		row(k, R.id.klientsListView, 0, false);
		answer(head, k);
		click(head, R.id.shapka_sklad);
		SkladListActivity sk = next(head, SkladListActivity.class);
		row(sk, R.id.skladListView, 0, false);
		answer(head, sk);
		type(head, R.id.shapka_comment, "A-18");
		click(head, R.id.shapka_save);
		answer(doc, head);
		// The first 16 characters of docs_date (the date with hours and minutes) are joined with
		// the client code and the warehouse name found through docs_sklad.
		assertEquals("2024-03-05 09:15|1|Склад 2", one("SELECT substr(docs_date,1,16)||'|'||docs_klient||'|'||skl_name"
				+ " FROM table_docs JOIN table_sklads s ON s._id = docs_sklad"));
		// The title is the kind, the new comment, the client's name and a percent field of 0.0.
		assertEquals("Приход A-18 Иванов: % = 0.0", doc.getTitle().toString());
	}

	// ---- the header's attributes page sets a value of an attribute defined for documents

	@Test
	public void headerAttributesPage() {
		// Menu item 0 opens the header editor again, here on a document that already exists.
		DocObj doc = open(R.id.btnPrihod).get();
		menu(doc, 0);
		ViewPagerFragDoc head = next(doc, ViewPagerFragDoc.class);
		ViewPager pager = (ViewPager) head.findViewById(R.id.viewpager);
		// The pager has three pages, and page 1 lists the attributes.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		click(head, R.id.btn_adddoprek);
		DopRekForm form = next(head, DopRekForm.class);
		// The attribute form opens with table_docs as the owner, so the attribute belongs to
		// documents.
		assertEquals("table_docs", text(form, R.id.doprek_owner));
		type(form, R.id.doprek_name, "Договор");
		type(form, R.id.doprek_type, "String");
		click(form, R.id.doprek_save);
		answer(head, form);
		// Tapping the attribute asks for its value in a dialog whose view is the EditText.
		row(head, R.id.dopRekListView, 0, false);
		((EditText) shadowOf(dlg()).getView()).setText("Д-5");
		ok();
		// The value is stored in table_regdoprek with the document id as its owner.
		assertEquals("Д-5", one("SELECT rdr_val FROM table_regdoprek WHERE rdr_ownerid = " + doc.getIntent().getLongExtra("docid", 0)));

		// The editor is closed and reopened to see the value read back from the database, in
		// column 3 of the list's cursor.
		head.finish();
		menu(doc, 0);
		head = next(doc, ViewPagerFragDoc.class);
		ListView attrs = (ListView) head.findViewById(R.id.dopRekListView);
		assertEquals("Д-5", ((Cursor) attrs.getAdapter().getItem(0)).getString(3));
	}

	// ---- delete one document (its lines leave the balances), delete all

	@Test
	public void deleteOneAndAll() {
		good("1", "Молоко", "10", "8", "5", "4820000000011");
		ActivityController<DocObj> d = open(R.id.btnRealization);
		// After the scan and the pause the balance reads 4: 5 - 1 for the one line sold.
		scan(d.get(), "4820000000011");
		d.pause();
		is(4, one("SELECT goods_balance FROM table_goods"));
		// A second sale of 3 with no lines; the journal total is the scanned sale's 10 plus 3.
		db().saveDoc("Реализация", "№ 9", "3", "0", 0, "", -1, "", 0);
		DocList l = list(R.id.btnRealization);
		assertEquals("13.00", text(l, R.id.AbstractDocList_totalSum));
		// Long press and confirm delete row 0, the scanned sale: its line goes back to stock
		// (balance 5) and the total falls to 3.00.
		row(l, R.id.docListView, 0, true);
		ok();
		assertEquals(1, count(l, R.id.docListView));
		assertEquals("3.00", text(l, R.id.AbstractDocList_totalSum));
		is(5, one("SELECT goods_balance FROM table_goods"));
		// Delete all, confirmed, empties table_docs, the receipt of another kind included.
		db().saveDoc("Приход", "№ 10", "3", "0", 0, "", 1, "", 0);
		click(l, R.id.AbstractDocList_delall);
		ok();
		assertEquals(0, count(l, R.id.docListView));
		is(0, one("SELECT COUNT(*) FROM table_docs"));
	}

	// with logins on, a user other than Admin or the author may not open or delete
	@Test
	public void otherUserIsRefused() {
		db().saveDoc("Реализация", "№ 1", "3", "0", 0, "", -1, "", 0);
		pref("useLogin", true);
		// The login is neither Admin nor the document's author, and useLogin is on.
		RuntimeEnvironment.getApplication().getSharedPreferences("global_db", 0).edit().putString("lastLogin", "Оля").commit();
		// The journal is built directly from its docname, dvig and doctype extras instead of
		// through the home screen.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DocList.class);
		i.putExtra("docname", "Реализация").putExtra("dvig", "-1").putExtra("doctype", "rnak");
		DocList l = Robolectric.buildActivity(DocList.class, i).setup().get();
		String denied = l.getString(R.string.act_acsessdenied);
		row(l, R.id.docListView, 0, true);
		// Long press, delete all and a plain tap are each refused; the tap starts no screen and
		// the document stays.
		assertEquals(denied, shadowOf(dlg()).getMessage());
		click(l, R.id.AbstractDocList_delall);
		assertEquals(denied, shadowOf(dlg()).getMessage());
		row(l, R.id.docListView, 0, false);
		assertNull(shadowOf(l).getNextStartedActivity());
		is(1, one("SELECT COUNT(*) FROM table_docs"));
	}

	// ---- an inventory filled from balances (unlicensed: all stock, though a warehouse is set), lines collapsed

	@Test
	public void inventoryFillAndCollapse() {
		good("1", "Молоко", "10", "8", "5", "4820000000011");
		// Balances 5, -2 and 0: one good each for positive, negative and zero stock.
		good("2", "Хлеб", "4", "3", "-2", "4820000000028");
		good("3", "Соль", "2", "1", "0", "4820000000035");
		sklad("Склад 2");
		DocObj doc = open(R.id.btnInventory).get();
		header(doc, "", 1);
		menu(doc, 1);
		// Item 1 fills the positive balances: 5 at the sale price 10 gives 50.00; item 2 replaces
		// that with the negative one, -2 at 4 = -8.00, and neither adds the good with zero stock.
		assertEquals("1", one("SELECT group_concat(row_goods_code) FROM table_rowdocs"));
		assertEquals("50.00", text(doc, R.id.valueTotal));
		menu(doc, 2);
		assertEquals("2", one("SELECT group_concat(row_goods_code) FROM table_rowdocs"));
		assertEquals("-8.00", text(doc, R.id.valueTotal));

		// Two scans add two separate lines of good 1 (three lines in all); item 4 merges them into
		// one line of quantity 2, and the goods balance stays 5 since an inventory moves none.
		scan(doc, "4820000000011");
		scan(doc, "4820000000011");
		assertEquals(3, count(doc, R.id.docObjListView));
		menu(doc, 4);
		assertEquals(2, count(doc, R.id.docObjListView));
		is(2, one("SELECT rowdocs_qty FROM table_rowdocs WHERE row_goods_code = '1'"));
		is(5, one("SELECT goods_balance FROM table_goods WHERE goods_code = '1'"));
	}

	// ---- send as xls (plain, inventory, the sale receipt from the template), print

	static String dir() {
		return Environment.getExternalStorageDirectory().getPath() + "/89Account/";
	}

	static Sheet sent(Activity doc, String file) throws Exception {
		// The started intent is a chooser whose EXTRA_INTENT is the ACTION_SEND with the file as
		// EXTRA_STREAM; the same file is then opened with JExcelAPI and its first sheet returned.
		Intent send = shadowOf(doc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(dir() + file)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		return Workbook.getWorkbook(new File(dir() + file)).getSheet(0);
	}

	@Test
	public void sendPlainAndInventory() throws Exception {
		klient("Иванов", "ivanov@example.com");
		// The recipients are the defemail preference first, then the client's e-mail.
		pref("defemail", "shop@example.com");
		good("1", "Молоко", "10", "8.5", "5", "4820000000011");
		DocObj doc = open(R.id.btnPrihod).get();
		header(doc, "1", 0);
		scan(doc, "4820000000011");
		menu(doc, 1);
		// peek leaves the start queued so that sent can take it.
		Intent send = shadowOf(doc).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "shop@example.com", "ivanov@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Кассир;№ 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The file name is the first four letters of the kind, an underscore and the number.
		Sheet sh = sent(doc, "Прих_№ 1.xls");
		// Cells are (column, row) from zero: the title in C1, the good's name in C4, a discount
		// heading in G3 and the purchase price 8.5 in F5.
		assertEquals("Приход № 1  2024-03-05 10:00:00", sh.getCell(2, 0).getContents());
		assertEquals("Молоко|Скидка", sh.getCell(2, 3).getContents() + "|" + sh.getCell(6, 2).getContents());
		is(8.5, sh.getCell(5, 4).getContents());

		DocObj inv = open(R.id.btnInventory).get();
		scan(inv, "4820000000011");
		menu(inv, 3);
		// The inventory is numbered 2, after the receipt, and its sheet has a barcode column in G.
		sh = sent(inv, "Инве_№ 2.xls");
		assertEquals("Штрихкод|4820000000011", sh.getCell(6, 2).getContents() + "|" + sh.getCell(6, 3).getContents());
	}

	@Test
	public void sendReceiptFromTemplateAndPrint() throws Exception {
		// A receipt template with bracketed markers for the number, the date and the line fields,
		// which the sale's file fills in.
		WriteExcelTest.writeCheckTemplate(dir(), "Чек [numdoc] от [datedoc]", "[nn]", "[tovar]", "[qty]", "[price]", "[sum]");
		good("1", "Молоко", "10", "8", "5", "4820000000011");
		good("2", "Хлеб", "4.5", "3", "5", "4820000000028");
		DocObj doc = open(R.id.btnRealization).get();
		scan(doc, "4820000000011");
		scan(doc, "4820000000028");
		// One Молоко at 10 and two Хлеб at 4.5 make 10 + 9 = 19.00.
		scan(doc, "4820000000028");
		menu(doc, 1);
		Sheet sh = sent(doc, "Реал_№ 1.xls");
		// The date marker becomes today in dd.MM.yyyy, as getDateOurFormat gives it.
		assertEquals("Чек № 1 от " + DateHelper.getDateOurFormat(DateHelper.getNowFormatedDate()), sh.getCell(0, 0).getContents());
		assertEquals("3|Хлеб", sh.getCell(0, 4).getContents() + "|" + sh.getCell(1, 4).getContents());
		is(4.5, sh.getCell(4, 4).getContents());
		assertEquals("Итого: 19.00", sh.getCell(0, 5).getContents());

		menu(doc, 3);
		PrintDialogActivity p = next(doc, PrintDialogActivity.class);
		WebView web = (WebView) p.findViewById(R.id.webview);
		// The print screen loads the print dialog page in a WebView; below, the test plays the
		// page's part by calling onPageFinished and the JavaScript interface.
		assertEquals("https://www.google.com/cloudprint/dialog.html", shadowOf(web).getLastLoadedUrl());
		// the print service's dialog page: it loads, reads the document, then closes the screen
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:printDialog.setPrintDocument("));
		PrintDialogActivity.PrintDialogJavaScriptInterface js =
				(PrintDialogActivity.PrintDialogJavaScriptInterface) shadowOf(web).getJavascriptInterface("AndroidPrintDialog");
		assertEquals("application/vnd.ms-excel|Печать|base64", js.getType() + "|" + js.getTitle() + "|" + js.getEncoding());
		// The interface gives the page the same .xls bytes that were sent, encoded in Base64.
		assertArrayEquals(Files.readAllBytes(new File(dir(), "Реал_№ 1.xls").toPath()), Base64.decode(js.getContent(), Base64.DEFAULT));
		// The page's close message finishes the print screen.
		js.onPostMessage("cp-dialog-on-close");
		assertTrue(p.isFinishing());
	}

	// ---- a receipt's prices copied into the goods' purchase prices

	@Test
	public void copyPricesIntoGoods() {
		good("1", "Молоко", "10", "8", "5", "4820000000011");
		DocObj doc = open(R.id.btnPrihod).get();
		scan(doc, "4820000000011");
		// The long press opens the line menu; item 0 opens the keypad, where the new price 9.5 is
		// typed.
		row(doc, R.id.docObjListView, 0, true);
		item(0);
		keypad(doc, "9.5");
		// Item 4, after confirmation, copies the line prices into the goods: the purchase price
		// becomes 9.5 and the sale price stays 10.
		menu(doc, 4);
		ok();
		assertEquals("Справочник обновлен !!!", ShadowToast.getTextOfLatestToast());
		// Adding 0 turns the stored text into a number, so both values print as reals.
		assertEquals("9.5|10.0", one("SELECT (goods_inputprice+0)||'|'||(goods_price+0) FROM table_goods"));
	}

	// ---- close: the totals saved, the settlement posted; an inventory posts and moves nothing

	@Test
	public void closePostsSettlement() {
		klient("Иванов", "");
		good("1", "Молоко", "10", "8", "5", "4820000000011");
		ActivityController<DocObj> d = open(R.id.btnRealization);
		DocObj doc = d.get();
		long id = doc.getIntent().getLongExtra("docid", 0);
		// Client 1 in the header receives the settlement; two scans at 10 make 20 and bring the
		// balance from 5 down to 3.
		header(doc, "1", 0);
		scan(doc, "4820000000011");
		scan(doc, "4820000000011");
		is(3, one("SELECT goods_balance FROM table_goods"));
		menu(doc, 5);
		assertTrue(doc.isFinishing());
		// The controller is taken through pause, stop and destroy so the closed screen ends as the
		// framework would end it before the database is read.
		d.pause().stop().destroy();
		is(20, one("SELECT docs_sum FROM table_docs WHERE _id = " + id));
		// A sale posts with flag -1 and raises the client's balance by its sum: 0 + 20 = 20.
		assertEquals("20.0|-1|1|Реализация", one("SELECT (vzaim_sum+0)||'|'||vzaim_flag||'|'||vz_client_code||'|'||vz_doctype"
				+ " FROM table_vzaim WHERE vz_docid = " + id));
		is(20, one("SELECT kl_balance FROM table_klients"));
		ActivityController<DocObj> inv = open(R.id.btnInventory);
		scan(inv.get(), "4820000000011");
		// Item 6 closes the inventory: the settlement count stays 1 and the goods balance stays 3
		// despite its scan.
		menu(inv.get(), 6);
		inv.pause().stop().destroy();
		is(1, one("SELECT COUNT(*) FROM table_vzaim"));
		is(3, one("SELECT goods_balance FROM table_goods"));
	}
}
