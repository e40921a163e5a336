/*
 * Robolectric tests for the lines of a goods document: each test opens a receipt (btnPrihod) or a
 * sale (btnRealization) screen through the shared helpers of DocumentJobsTest. It then adds or
 * edits lines by scanner, keypad, goods list or new-good form, and checks the stored rows with SQL
 * and the totals shown on screen. setUp resets the database through TestDb before every test and
 * seeds three goods, so every expected code, price and balance starts from the same state. line()
 * reads one column of table_rowdocs across all lines for compact assertions.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.lorletor.kassir.DocumentJobsTest.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A goods document's lines: added by barcode, keypad, goods list or a new good; quantity, price, discount, search. */
@RunWith(RobolectricTestRunner.class)
public class DocumentLinesTest {

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		// Per the assertions below, the third argument is the sale price, the fourth the purchase
		// price, the fifth the starting balance (10) and the last the barcode.
		good("1", "Молоко", "19.99", "15", "10", "4820000001234");
		good("2", "Хлеб", "4.5", "3", "10", "4600000001234");
		good("3", "Соль", "2", "1", "10", "4600000000035");
	}

	static String line(String col) {
		// printf('%g') drops trailing zeros, so 15.0 reads "15" and 19.99 stays "19.99"; the
		// subquery orders values by _id so they follow insertion order; over no rows group_concat
		// yields NULL, which quantityPriceDelete relies on.
		return one("SELECT group_concat(printf('%g', " + col + "), ';') FROM (SELECT " + col + " FROM table_rowdocs ORDER BY _id)");
	}

	// ---- full barcode typed + Enter, from the camera scanner app, from the Bluetooth scanner

	@Test
	public void addByBarcode() {
		DocObj doc = open(R.id.btnPrihod).get();
		scan(doc, "4820000001234");
		// A receipt raises the balance: 10 + 1 = 11.
		is(11, one("SELECT goods_balance FROM table_goods WHERE goods_code = '1'"));

		// Registering an activity for the zxing SCAN intent with the shadow package manager gives
		// the camera button an app to start, so its intent can be captured.
		Intent scanApp = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scanApp, ri);
		click(doc, R.id.btn_scan_camera);
		Intent asked = shadowOf(doc).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", asked.getAction());
		// Delivers the scanner's reply as if the app had returned it; the barcode travels in the
		// SCAN_RESULT extra.
		shadowOf(doc).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600000001234"));
		idle();
		// cicleScanByCamera (on by default): the scanner is asked again
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(doc).getNextStartedActivity().getAction());

		// The Bluetooth path arrives as a BARCODE_COME broadcast carrying the code in the
		// "barcode" extra.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("BARCODE_COME").putExtra("barcode", "4600000000035"));
		idle();
		assertEquals(3, count(doc, R.id.docObjListView));
		// a receipt takes the purchase prices
		assertEquals("1;2;3", line("row_goods_code"));
		assertEquals("15;3;1", line("rowdocs_price"));
		// The purchase prices of one unit of each good: 15 + 3 + 1.
		assertEquals("19.00", text(doc, R.id.valueTotal));
	}

	// the settings: ask the quantity (and, on receipts, then the price) after a scan; a remote database adds nothing
	@Test
	public void scanSettings() {
		pref("askForQtyPref", true);
		pref("askForPricePref", true);
		DocObj doc = open(R.id.btnPrihod).get();
		scan(doc, "4820000001234");
		// The first keypad entry is the quantity and the second the price, so the total is 2 x 16
		// = 32.00.
		keypad(doc, "2");
		keypad(doc, "16");
		assertEquals("2", line("rowdocs_qty"));
		assertEquals("32.00", text(doc, R.id.valueTotal));
		// With the remote database setting on, a scan on a sale only shows the toast and leaves
		// the list empty.
		pref("workWithRemoteDB", true);
		ActivityController<DocObj> d = open(R.id.btnRealization);
		scan(d.get(), "4820000001234");
		assertEquals("В настройках укажите Database type - local", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(d.get(), R.id.docObjListView));
	}

	// ---- by the last 4 digits (one hit, several, none) or by goods code (Keypanel's switch)

	@Test
	public void addByKeypad() {
		DocObj doc = open(R.id.btnRealization).get();
		click(doc, R.id.button2);
		// "0035" ends only the barcode of Соль, so it is added without a choice.
		keypad(doc, "0035");
		click(doc, R.id.button2);
		keypad(doc, "1234");
		// "1234" ends the barcodes of both Молоко and Хлеб, so a two-item pick list opens; item 1
		// is Хлеб, per the codes asserted at the end.
		assertEquals(2, dlg().getListView().getAdapter().getCount());
		item(1);
		click(doc, R.id.button2);
		keypad(doc, "9999");
		assertEquals("ШК4 9999 не найден", ShadowToast.getTextOfLatestToast());
		click(doc, R.id.button2);
		Keypanel k = next(doc, Keypanel.class);
		// Tapping this switch makes the keypad search by goods code, so "1" adds Молоко.
		tap(k, k.getString(R.string.search_by_4bar));
		tap(k, "1");
		tap(k, "OK");
		answer(doc, k);
		assertEquals("3;2;1", line("row_goods_code"));
		// A sale takes the sale prices, unlike the receipt in addByBarcode.
		assertEquals("2;4.5;19.99", line("rowdocs_price"));
	}

	// ---- from the goods list

	@Test
	public void addFromGoodsList() {
		DocObj doc = open(R.id.btnRealization).get();
		click(doc, R.id.buttonpodbor);
		GoodsActivity g = next(doc, GoodsActivity.class);
		// The first row of the goods list is Молоко (code 1), per the asserted line and total.
		row(g, R.id.goodsListView, 0, false);
		answer(doc, g);
		assertEquals("1", line("row_goods_code"));
		assertEquals("19.99", text(doc, R.id.valueTotal));
	}

	// ---- an unknown barcode makes a new good, or is attached to an existing one; the line follows

	@Test
	public void unknownBarcode() {
		DocObj doc = open(R.id.btnRealization).get();
		scan(doc, "2000000000017");
		assertEquals(doc.getString(R.string.dlg_actionForBarNotFound), shadowOf(dlg()).getTitle());
		// Item 0 opens the new-good form with the scanned barcode already filled in.
		item(0);
		GoodElemActivity ge = next(doc, GoodElemActivity.class);
		assertEquals("2000000000017", text(ge, R.id.goodelement_bar));
		type(ge, R.id.goodelement_name, "Сахар");
		type(ge, R.id.goodelement_price, "30");
		click(ge, R.id.goodelement_save);
		answer(doc, ge);

		scan(doc, "2000000000024");
		// Item 1 opens the goods list to attach the barcode to an existing good; picking row 0 and
		// confirming attaches it to Молоко.
		item(1);
		GoodsActivity g = next(doc, GoodsActivity.class);
		row(g, R.id.goodsListView, 0, false);
		ok();
		answer(doc, g);
		assertEquals("4;1", line("row_goods_code"));
		// The new good got code 4, the one after the three seeded goods.
		assertEquals("Сахар", one("SELECT goods_name FROM table_goods WHERE goods_code = '4'"));
		assertEquals("4", one("SELECT barcodes_owner_code FROM table_barcodes WHERE barcodes_barcode = '2000000000017'"));
		assertEquals("1", one("SELECT barcodes_owner_code FROM table_barcodes WHERE barcodes_barcode = '2000000000024'"));
		// 30 for the new good plus 19.99 for Молоко.
		assertEquals("49.99", text(doc, R.id.valueTotal));
	}

	// ---- a line's quantity (sums to the cent; 0 deletes), its price, delete

	@Test
	public void quantityPriceDelete() {
		DocObj doc = open(R.id.btnRealization).get();
		scan(doc, "4820000001234");
		scan(doc, "4600000001234");
		// A short tap on a line opens the keypad for its quantity, showing the balance after the
		// one unit already sold: 10 - 1 = 9.
		row(doc, R.id.docObjListView, 0, false);
		Keypanel k = next(doc, Keypanel.class);
		assertEquals("Ост. 9", text(k, R.id.keypanel_balance));
		tap(k, "3");
		tap(k, "OK");
		answer(doc, k);
		// 3 x 19.99 = 59.97, and the balance follows the new quantity: 10 - 3 = 7.
		assertEquals("59.97;4.5", line("rowdocs_sum"));
		is(7, one("SELECT goods_balance FROM table_goods WHERE goods_code = '1'"));
		// A long press opens a menu: item 0 changes the price, item 1 (below) deletes the line.
		row(doc, R.id.docObjListView, 0, true);
		item(0);
		keypad(doc, "12.5");
		assertEquals("12.5;4.5", line("rowdocs_price"));
		// 3 x 12.5 + 4.5 = 42.00.
		assertEquals("42.00", text(doc, R.id.valueTotal));
		row(doc, R.id.docObjListView, 1, true);
		item(1);
		// Deleting the Хлеб line returns its unit to the balance.
		is(10, one("SELECT goods_balance FROM table_goods WHERE goods_code = '2'"));
		row(doc, R.id.docObjListView, 0, false);
		// A quantity of 0 removes the last line, so line("_id") is NULL and Молоко's balance is
		// back to 10.
		keypad(doc, "0");
		assertNull(line("_id"));
		is(10, one("SELECT goods_balance FROM table_goods WHERE goods_code = '1'"));
		// An empty document's total is shown without a leading zero.
		assertEquals(".00", text(doc, R.id.valueTotal));
	}

	// ---- the document discount rewrites every line

	@Test
	public void discount() {
		ActivityController<DocObj> d = open(R.id.btnRealization);
		DocObj doc = d.get();
		scan(doc, "4820000001234");
		scan(doc, "4600000001234");
		click(doc, R.id.valueDiskont);
		// 10% off each line: 19.99 gives 17.99 with a discount of 2 (the cut is rounded to the
		// cent), 4.5 gives 4.05 with 0.45; totals 22.04 and 2.45.
		keypad(doc, "10");
		assertTrue(doc.getTitle().toString().endsWith("% = 10.0"));
		assertEquals("17.99;4.05", line("rowdocs_sum"));
		assertEquals("2;0.45", line("rowdocs_disk"));
		assertEquals("22.04", text(doc, R.id.valueTotal));
		assertEquals("2.45", text(doc, R.id.valueDiskont));
		// The percent is checked in table_docs after the activity is paused.
		d.pause();
		is(10, one("SELECT docs_persent FROM table_docs"));
	}

	// ---- search mode finds a line instead of adding one

	@Test
	public void searchMode() {
		DocObj doc = open(R.id.btnRealization).get();
		scan(doc, "4820000001234");
		// Menu item 2 switches search mode on, shown by a red background on linearLayout1; the
		// second call below switches it off.
		menu(doc, 2);
		assertEquals(0xFFFF0000, ((ColorDrawable) doc.findViewById(R.id.linearLayout1).getBackground()).getColor());
		// In search mode a barcode already in the document adds nothing, and one not in it shows
		// the toast.
		scan(doc, "4820000001234");
		scan(doc, "4600000001234");
		assertEquals("Товар в документе не найден", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(doc, R.id.docObjListView));
		menu(doc, 2);
		scan(doc, "4600000001234");
		assertEquals(2, count(doc, R.id.docObjListView));
	}
}
