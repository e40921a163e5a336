/*
 * Exercises the reports screen: sales, purchase and profit reports for a date period, comparisons
 * between two inventory documents, and export of a report to an xls file sent by e-mail. setUp
 * seeds three goods, each with a sale price of 10 and its own purchase price, and doc() writes
 * documents and their lines straight through DBConnector. The reports screen is held in an
 * ActivityController so ok() can pause and resume it around the filter's result. filterReq carries
 * the filter request from filter() to ok(). make() turns the shown rows and the total into one
 * string so each report is checked with a single assert.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.lorletor.kassir.db.DBConnector;

/** Reports: period reports, inventory comparisons, export and send. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

	private DBConnector db;
	/**
	 * Set by openReports and kept as a controller so ok() can drive the screen's lifecycle.
	 */
	private ActivityController<Reports> reports;
	/**
	 * Set by filter() and read by ok(), so ok() must follow a filter() call.
	 */
	private ShadowActivity.IntentForResult filterReq;
	private String bread, milk, salt;

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		db = DBConnector.instance(RuntimeEnvironment.getApplication());
		bread = good("Хлеб", 6);
		milk = good("Молоко", 20);
		salt = good("Соль", 3);
	}

	// ---------- helpers

	private String good(String name, double inputPrice) {
		ContentValues cv = new ContentValues();
		cv.put("goods_code", "");
		cv.put("goods_name", name);
		cv.put("LNAME", name.toLowerCase());
		// Every item sells at 10; goods_inputprice is the purchase price, which the profit report
		// subtracts.
		cv.put("goods_price", 10);
		cv.put("goods_inputprice", inputPrice);
		return db.saveGood(cv);
	}

	/** A document whose lines come as code, qty, price; the balances move by flag. */
	private long doc(String name, String date, int flag, Object... lines) {
		// The comment is the name plus the date; the totals are passed as 0 and the sums come only
		// from the lines.
		long id = db.saveDoc(name, name + " " + date, "0", "0", 0, date, flag, "", 0);
		// Lines are read in triples, so their count must be a multiple of three; bread, 10, 6
		// becomes qty 10, price 6 and sum 60.
		for (int i = 0; i < lines.length; i += 3) {
			ContentValues cv = new ContentValues();
			cv.put("rowdocs_docs_id", id);
			cv.put("row_goods_code", (String) lines[i]);
			// Casting to Number lets the varargs take both ints and doubles.
			double qty = ((Number) lines[i + 1]).doubleValue(), price = ((Number) lines[i + 2]).doubleValue();
			cv.put("rowdocs_qty", qty);
			cv.put("rowdocs_price", price);
			cv.put("rowdocs_sum", qty * price);
			cv.put("rowdocs_disk", 0);
			db.saveDocLine(cv, flag);
		}
		return id;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home → Reports. */
	private Reports openReports() {
		KassirMainActivity home = Robolectric.buildActivity(KassirMainActivity.class).setup().get();
		home.findViewById(R.id.btnReportsList).performClick();
		reports = Robolectric.buildActivity(Reports.class, shadowOf(home).getNextStartedActivity()).setup();
		return reports.get();
	}

	/** The report menu's item: 0 the filter, 1 send. */
	private static void menu(Reports rep, int item) {
		// repactions opens a dialog list, and the item index picks from it by position.
		rep.findViewById(R.id.repactions).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Opens the filter from the report menu; the caller fills it, then ok() returns it. */
	private FilterActivitu filter(Reports rep) {
		menu(rep, 0);
		filterReq = shadowOf(rep).getNextStartedActivityForResult();
		return Robolectric.buildActivity(FilterActivitu.class, filterReq.intent).setup().get();
	}

	/** The filter's OK; the report screen gets its result and comes back. */
	private void ok(Reports rep, FilterActivitu f) {
		// The OK button is taken as the last child of the form holding filtr_uchetinvent, so it
		// depends on that layout order.
		ViewGroup form = (ViewGroup) f.findViewById(R.id.filtr_uchetinvent).getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
		// Pausing before the result and resuming after it follows the real order of events, so
		// what the screen does on resume sees the new filter.
		reports.pause();
		shadowOf(rep).receiveResult(filterReq.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		reports.resume();
	}

	private static void pickDate(FilterActivitu f, int id, int y, int m, int d) {
		f.findViewById(id).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so m - 1 turns March, 3, into 2.
		dlg.updateDate(y, m - 1, d);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the variant in the spinner and taps "make report"; gives the rows as shown, then the total. */
	private static String make(Reports rep, int variant) {
		((Spinner) rep.findViewById(R.id.repvariant_spinner)).setSelection(variant);
		idle();
		ViewGroup params = (ViewGroup) rep.findViewById(R.id.reportparamlay);
		// The button that makes the report is the second child of reportparamlay.
		params.getChildAt(1).performClick();
		idle();
		ListView list = (ListView) rep.findViewById(R.id.reportsView);
		StringBuilder s = new StringBuilder();
		// A null adapter, as when a report is refused, gives no rows and only the total.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Only the rep1 to rep4 cells a row actually has are appended, each followed by a
			// space.
			for (int id : new int[] { R.id.rep1, R.id.rep2, R.id.rep3, R.id.rep4 })
				if (row.findViewById(id) != null)
					s.append(((TextView) row.findViewById(id)).getText()).append(' ');
			// The row's last space becomes ';' and a space follows, e.g. "Хлеб 4 40; ". With no
			// rows the string starts straight with the total.
			s.setCharAt(s.length() - 1, ';');
			s.append(' ');
		}
		return s + "= " + ((TextView) rep.findViewById(R.id.repvalueTotal)).getText();
	}

	// ---------- jobs

	@Test
	public void salesPurchasesProfitForAPeriod() {
		// Only the first two documents fall in March; the April sale lies outside the period.
		doc("Приход", "2024-03-01", 1, bread, 10, 6, milk, 2, 20);
		doc("Реализация", "2024-03-05", -1, bread, 4, 10);
		doc("Реализация", "2024-04-02", -1, bread, 1, 10, milk, 1, 25);
		Reports rep = openReports();
		FilterActivitu f = filter(rep);
		pickDate(f, R.id.filtr_date1, 2024, 3, 1);
		pickDate(f, R.id.filtr_date2, 2024, 3, 31);
		ok(rep, f);
		assertEquals("Период:2024-03-01 по 2024-03-31", ((TextView) rep.findViewById(R.id.rep_title_param)).getText().toString());

		// Sales in March: bread 4 × 10 = 40.
		assertEquals("Хлеб 4 40; = 40", make(rep, 0));
		// Purchases: milk 2 × 20 = 40 and bread 10 × 6 = 60, for a total of 100.
		assertEquals("Молоко 2 40; Хлеб 10 60; = 100", make(rep, 1));
		// profit: 40 - 4 * 6
		assertEquals("Хлеб 4 16; = 16", make(rep, 2));
	}

	@Test
	public void inventoryDifferencesShortagesSurpluses() {
		long uchet = doc("Инвентаризация", "2024-03-10", 0, bread, 10, 10, milk, 3, 10);
		// The second inventory counts 8 bread, 5 milk and 1 salt, against 10, 3 and none in the
		// first.
		long fact = doc("Инвентаризация", "2024-03-11", 0, bread, 8, 10, milk, 5, 10, salt, 1, 10);
		Reports rep = openReports();
		// no inventories chosen yet
		make(rep, 3);
		assertEquals("Не указаны  инвентаризации !", ShadowToast.getTextOfLatestToast());

		FilterActivitu f = filter(rep);
		// the inventory list (DocList) answers each pick with the document's id and comment
		f.findViewById(R.id.filtr_factinvent).performClick();
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("docID", fact).putExtra("comment", "Факт"));
		f.findViewById(R.id.filtr_uchetinvent).performClick();
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("docID", uchet).putExtra("comment", "Учет"));
		ok(rep, f);
		assertEquals("Факт: Факт Учет: Учет", ((TextView) rep.findViewById(R.id.rep_title_param)).getText().toString());

		// Differences: milk 5 − 3 = 2, salt 1 − 0 = 1, bread 8 − 10 = −2; the total field shows
		// 0.0.
		assertEquals("Молоко 5 2; Соль 1 1; Хлеб 8 -2; = 0.0", make(rep, 3));
		// Shortages only: bread −2 at price 10 = −20.
		assertEquals("Хлеб -2 10 -20; = 0.0", make(rep, 4));
		// Surpluses only: milk 2 × 10 = 20, salt 1 × 10 = 10.
		assertEquals("Молоко 2 10 20; Соль 1 10 10; = 0.0", make(rep, 5));
	}

	@Test
	public void exportTheReportToXlsAndSendIt() throws Exception {
		// defemail becomes the recipient of the report sent below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("defemail", "boss@shop.ua").commit();
		// today's sale: the default period is today to today
		doc("Реализация", "", -1, bread, 3, 10);
		Reports rep = openReports();
		assertEquals("Хлеб 3 30; = 30", make(rep, 0));
		// Item 1 of the report menu sends the report just made.
		menu(rep, 1);

		Intent chooser = shadowOf(rep).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent is wrapped in a chooser, and EXTRA_INTENT holds it.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/vnd.ms-excel", send.getType());
		assertEquals("boss@shop.ua", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String today = ua.lorletor.kassir.utils.DateHelper.getNowFormatedDate();
		assertEquals("Кассир;Продажи(Sale) за период c " + today + " по " + today, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attachment is a local file named tmprep.xls, opened here with jxl.
		File xls = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("tmprep.xls", xls.getName());
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		// jxl takes column then row. Row 3 holds the data row, with the code in column 1 and the
		// name in column 2. Row 4 holds Итого in column 3 and the total, 30, as a number in column
		// 4.
		assertEquals(bread, sheet.getCell(1, 3).getContents());
		assertEquals("Хлеб", sheet.getCell(2, 3).getContents());
		assertEquals("Итого", sheet.getCell(3, 4).getContents());
		assertEquals(30.0, ((jxl.NumberCell) sheet.getCell(4, 4)).getValue(), 1e-9);
	}
}
