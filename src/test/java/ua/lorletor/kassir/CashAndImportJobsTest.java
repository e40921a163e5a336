/*
 * Drives whole user jobs against a database reset before each test: cash receipt and payment
 * documents through their journal, Excel import into goods documents with saved column presets,
 * and the keypad's calculator button. The helpers at the top stand for what a user does (tap a
 * labelled view, click or long-press a row, choose a file in the open dialog) and read the outcome
 * back with raw SQL on the DBConnector's database. Each started screen is built from the intent
 * its caller recorded, taken with getNextStartedActivity, and answers are handed back with
 * receiveResult, so the tests follow the app's own chain of screens.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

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

/** Excel import into a document with column presets; cash documents; the keypad's calculator. */
@RunWith(RobolectricTestRunner.class)
public class CashAndImportJobsTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		// Each test begins after TestDb.reset, so the counts and balances asserted below are
		// measured from that starting state.
		TestDb.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * setup takes the screen through create, start and resume, so its views exist and its lists
	 * are filled when this returns.
	 */
	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Removes and returns the oldest intent the activity started, or null if there is none, so
	 * successive calls consume the starts in order.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view showing this text (buttons without an id). */
	static boolean tap(View v, String text) {
		// Depth-first search for a visible TextView (buttons included) whose text equals the label
		// exactly; the first match is clicked and the search stops. Only the TextView branch
		// checks visibility, so the children of a hidden group are still searched.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * The label comes from a string resource; the test fails if no view shows it, and the idle
	 * lets the click's posted work run.
	 */
	static void tap(Activity a, int textId) {
		assertTrue(tap(a.getWindow().getDecorView(), a.getString(textId)));
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first column of the first row, or null when the query gives no rows; the cursor
	 * is closed before returning.
	 */
	static String sql1(String sql, String... args) {
		Cursor c = db().getDB().rawQuery(sql, args);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/**
	 * Idling first lets a pending list refresh finish before the click; idling after runs what the
	 * item handler posted.
	 */
	static void clickRow(ListView lv, int pos) {
		idle();
		lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	/**
	 * Calls the long-click listener directly with a null view and the row's id; unlike clickRow it
	 * does not idle, so the caller reads the dialog or idles itself.
	 */
	static void longPress(ListView lv, int pos) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, lv.getItemIdAtPosition(pos));
	}

	/**
	 * Reads kl_balance from the first row of the clients table; the tests that call it create a
	 * single client.
	 */
	static double bal() {
		return Double.parseDouble(sql1("SELECT kl_balance FROM table_klients"));
	}

	/**
	 * An empty goods_code is passed, and the string saveGood returns is used as the good's code in
	 * the sheets and queries below.
	 */
	static String newGood(String name, String price) {
		return db().saveGood(cv("goods_code", "", "goods_name", name, "goods_price", price));
	}

	/**
	 * The code is read back by name after saving, since saveKlient's return value is not used.
	 */
	static String newKlient(String name) {
		db().saveKlient(cv("kl_code", "", "kl_name", name));
		return sql1("SELECT kl_code FROM table_klients WHERE kl_name = ?", name);
	}

	/**
	 * Pairs alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static ContentValues cv(String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			v.put(kv[i], kv[i + 1]);
		return v;
	}

	static DBConnector db() {
		return DBConnector.instance(RuntimeEnvironment.getApplication());
	}

	/** The cash document screen: the client comes from the clients picker, then the sum, then save. */
	static void fillAndSave(DocPKO_RKO doc, String klCode, String sum) {
		// Tapping the client field starts the clients picker, whose intent is taken and answered
		// at once with RESULT_OK and the oCode and oName extras.
		doc.findViewById(R.id.doc_klient).performClick();
		shadowOf(doc).receiveResult(next(doc), Activity.RESULT_OK, new Intent().putExtra("oCode", klCode).putExtra("oName", "К"));
		((EditText) doc.findViewById(R.id.doc_sum)).setText(sum);
		doc.findViewById(R.id.doc_save).performClick();
	}

	@Test
	public void cashReceiptJournalCreateEditPostDelete() {
		// With autoNumDoc on, adding a document skips the tag dialog and numbers it, as the title
		// checked below shows; the payment test leaves it off and gets the dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoNumDoc", true).commit();
		String kl = newKlient("Иванов");
		KassirMainActivity home = start(KassirMainActivity.class, null);
		home.findViewById(R.id.btnPKO).performClick();
		// The journal's controller is kept so pause and resume can make it reload after each save.
		ActivityController<AbstractDocListNew> lc = Robolectric.buildActivity(AbstractDocListNew.class, next(home)).setup();
		AbstractDocListNew list = lc.get();
		tap(list, R.string.act_add);

		DocPKO_RKO doc = start(DocPKO_RKO.class, next(list));
		assertEquals("Приход денег № 1", text(doc, R.id.doc_title));
		// client and sum are required
		doc.findViewById(R.id.doc_save).performClick();
		assertEquals("Клиент должен быть указан !!!", ShadowToast.getTextOfLatestToast());
		// Saving with an empty sum: the client is set by now, so the check moves on to the sum and
		// the screen stays open.
		fillAndSave(doc, kl, "");
		assertEquals("Сумма должна быть указана !!!", ShadowToast.getTextOfLatestToast());
		assertFalse(doc.isFinishing());
		fillAndSave(doc, kl, "150.5");
		assertTrue(doc.isFinishing());
		// A receipt posts with flag 1 and lowers the client's balance by its sum: 0 - 150.5 =
		// -150.5.
		assertEquals("1", sql1("SELECT vzaim_flag FROM table_vzaim WHERE vz_doctype = 'Приход денег'"));
		assertEquals(-150.5, bal(), 1e-9);

		// Pausing and resuming reloads the journal; the total is shown with two decimals, 150.5 as
		// 150.50.
		lc.pause().resume();
		ListView lv = (ListView) list.findViewById(R.id.docListView);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("150.50", text(list, R.id.AbstractDocList_totalSum));

		// edit: the posting is replaced, not added
		clickRow(lv, 0);
		// The row click started the document screen for that document; the sum comes back as
		// typed, 150.5, and the client field shows the client's name.
		doc = start(DocPKO_RKO.class, next(list));
		assertEquals("150.5", text(doc, R.id.doc_sum));
		assertEquals("Иванов", text(doc, R.id.doc_klient));
		((EditText) doc.findViewById(R.id.doc_sum)).setText("100");
		doc.findViewById(R.id.doc_save).performClick();
		// Had the edit added a second posting, the balance would be -250.5; -100 shows the old
		// posting was replaced.
		assertEquals(-100, bal(), 1e-9);
		lc.pause().resume();
		assertEquals("100.00", text(list, R.id.AbstractDocList_totalSum));

		// delete by long press: the document and its posting go
		longPress(lv, 0);
		// The long press asks for confirmation, and the positive button deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals("0", sql1("SELECT COUNT(*) FROM table_vzaim"));
		assertEquals(0, bal(), 1e-9);
	}

	@Test
	public void cashPaymentWithTypedTagDeletedOnlyByItsAuthor() {
		String kl = newKlient("Петров");
		KassirMainActivity home = start(KassirMainActivity.class, null);
		home.findViewById(R.id.btnRKO).performClick();
		Intent li = next(home);
		AbstractDocListNew list = start(AbstractDocListNew.class, li);
		tap(list, R.string.act_add);
		// Without autoNumDoc the add action asks for a tag in a dialog whose view is the EditText;
		// the typed tag becomes the title and the payment's z_num.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText("Р-7");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DocPKO_RKO doc = start(DocPKO_RKO.class, next(list));
		assertEquals("Расход денег Р-7", text(doc, R.id.doc_title));
		fillAndSave(doc, kl, "40");
		// A payment posts with flag -1 and raises the client's balance: 0 + 40 = 40, the mirror of
		// the receipt.
		assertEquals("-1", sql1("SELECT vzaim_flag FROM table_vzaim WHERE vz_doctype = 'Расход денег'"));
		assertEquals(40, bal(), 1e-9);
		assertEquals("Р-7", sql1("SELECT z_num FROM rko_docs"));

		// with logins on, another user may not delete Admin's document
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useLogin", true).commit();
		// The current user comes from lastLogin in the global_db preferences, and here it is
		// someone other than the document's author.
		app.getSharedPreferences("global_db", 0).edit().putString("lastLogin", "Петя").commit();
		// A fresh journal is built from the same intent so that it starts with the login settings
		// just written.
		ListView lv = (ListView) start(AbstractDocListNew.class, li).findViewById(R.id.docListView);
		longPress(lv, 0);
		assertEquals("Доступ запрещен !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Writes an .xls with JExcelAPI into the 89Account folder of external storage, where the file
	 * dialog opens; rows[r][c] becomes the cell at column c, row r, and an empty inner array
	 * leaves a blank line.
	 */
	static void writeXls(String name, String[][] rows) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "89Account");
		dir.mkdirs();
		WritableWorkbook wb = Workbook.createWorkbook(new File(dir, name));
		WritableSheet s = wb.createSheet("1", 0);
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				s.addCell(new Label(c, r, rows[r][c]));
		wb.write();
		wb.close();
	}

	/** Picks the file in the OpenFileDlg that "Выбрать" opens on 89Account. */
	static void chooseFile(ExcelImportDoc imp, String name) {
		tap(imp, R.string.choose);
		pickFile(name);
	}

	static void pickFile(String name) {
		ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.opendlg_list);
		// Clicks each row whose item map has this filename; the dialog's list items are maps keyed
		// by filename.
		for (int i = 0; i < files.getCount(); i++)
			if (name.equals(((java.util.Map<?, ?>) files.getItemAtPosition(i)).get("filename")))
				clickRow(files, i);
	}

	@Test
	public void excelImportIntoNewInventory() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoNumDoc", true).commit();
		// The code saveGood returns is written into the sheet, so the first data row names a good
		// that exists.
		String code = newGood("Мыло", "1");
		// the default preset: code B, name C, qty D, price E, sum F, data from line 4
		writeXls("inv.xls", new String[][] { { "Накладная" }, {}, { "", "Код" }, { "", code, "Мыло", "2", "3,5", "7" },
				{ "", "99", "Чужой", "1", "1", "1" } });

		KassirMainActivity home = start(KassirMainActivity.class, null);
		home.findViewById(R.id.btnInventory).performClick();
		DocList dl = start(DocList.class, next(home));
		tap(dl, R.string.act_add);
		DocObj doc = start(DocObj.class, next(dl));
		next(doc); // the header editor a new document opens
		doc.findViewById(R.id.buttonexcel).performClick();
		// The import intent is kept: its DocID extra names the document, later imports are started
		// from it, and it is the request the document screen is answered with.
		Intent ii = next(doc);
		ExcelImportDoc imp = start(ExcelImportDoc.class, ii);
		tap(imp, R.string.imp_start);
		assertEquals("Выберите файл !", ShadowToast.getTextOfLatestToast());
		chooseFile(imp, "inv.xls");
		assertTrue(text(imp, R.id.mFileToImport).endsWith("/89Account/inv.xls"));
		((EditText) imp.findViewById(R.id.mFirstLine)).setText("");
		tap(imp, R.string.imp_start);
		assertEquals("Не указана 1-я строка файла !", ShadowToast.getTextOfLatestToast());
		((EditText) imp.findViewById(R.id.mFirstLine)).setText("4");
		tap(imp, R.string.imp_start);
		assertTrue(imp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());

		// the known good is imported, the unknown one skipped (creating goods is off); an inventory moves no balance
		long docId = ii.getLongExtra("DocID", 0);
		// One line only, since the row with code 99 matched no good.
		assertEquals("1", sql1("SELECT COUNT(*) FROM table_rowdocs WHERE rowdocs_docs_id = ?", "" + docId));
		// The price written as 3,5 with a comma was read as 3.5.
		assertEquals(3.5, Double.parseDouble(sql1("SELECT rowdocs_price FROM table_rowdocs WHERE row_goods_code = ?", code)), 1e-9);
		assertEquals(0, Double.parseDouble(sql1("SELECT goods_balance FROM table_goods")), 1e-9);
		// Passing the import intent back as the result lets the document screen reload its lines,
		// now one.
		shadowOf(doc).receiveResult(ii, Activity.RESULT_OK, ii);
		assertEquals(1, ((ListView) doc.findViewById(R.id.docObjListView)).getAdapter().getCount());

		// barcodes in column A, data from line 1: an unknown code with a known barcode takes that good
		db().newBarcode(code, "4820000000011");
		// Column A holds the barcode and column B the unknown code 77; with spin_bar at position 1
		// (column A, in the same numbering where spin_code's default 2 is column B) the row
		// resolves to the existing good, so the lines go to 2 while the goods table keeps 1 row.
		writeXls("bar.xls", new String[][] { { "4820000000011", "77", "Мыло", "1", "2", "2" } });
		importRows(ii, "bar.xls", 0, false);
		// Line count and goods count are joined with a bar in one query: 2 lines, 1 good.
		assertEquals("2|1", sql1("SELECT COUNT(*) || '|' || (SELECT COUNT(*) FROM table_goods) FROM table_rowdocs"));
		// a price that can't be read (matching by code, then by barcode) is reported, not passed as done
		writeXls("bad.xls", new String[][] { { "4820000000011", code, "Мыло", "1", "1 234,50", "1" } });
		// by selects spinsinhro position 0, then 1, the two matching modes named above; the price
		// 1 234,50 with a space must fail in both.
		for (int by = 0; by < 2; by++) {
			// Resetting the toasts keeps a toast from the previous round from satisfying the
			// check.
			ShadowToast.reset();
			importRows(ii, "bad.xls", by, true);
			assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка, часть строк не загружена"));
		}
	}

	static void importRows(Intent ii, String file, int by, boolean updPrice) {
		ExcelImportDoc imp = start(ExcelImportDoc.class, ii);
		chooseFile(imp, file);
		((Spinner) imp.findViewById(R.id.spinsinhro)).setSelection(by);
		((Spinner) imp.findViewById(R.id.spin_bar)).setSelection(1);
		((EditText) imp.findViewById(R.id.mFirstLine)).setText("1");
		if (updPrice) imp.findViewById(R.id.impEditPrice).performClick();
		tap(imp, R.string.imp_start);
	}

	@Test
	public void excelImportRefusedOutsideInventoryWithoutLicence() throws Exception {
		writeXls("in.xls", new String[][] { {}, {}, {}, { "", "1", "Мыло", "2", "3", "6" } });
		// A receipt document (flag 1, doctype pnak) made directly in the database; the refusal
		// toast limits the free version to inventories.
		long docId = db().saveDoc("Приход", "№ 1", "0", "0", 0, "", 1, "", 0);
		Intent i = new Intent(app, ExcelImportDoc.class).putExtra("DocID", docId).putExtra("mFlagDvig", 1).putExtra("doctype", "pnak");
		ExcelImportDoc imp = start(ExcelImportDoc.class, i);
		chooseFile(imp, "in.xls");
		tap(imp, R.string.imp_start);
		assertEquals("В бесплатной версии только в Инвентаризацию!", ShadowToast.getTextOfLatestToast());
		assertFalse(imp.isFinishing());
		// Nothing is written: the refusal comes before any line is stored.
		assertEquals("0", sql1("SELECT COUNT(*) FROM table_rowdocs"));
	}

	@Test
	public void importPresetsSaveRestoreDelete() {
		Intent i = new Intent(app, ExcelImportDoc.class).putExtra("DocID", 1L).putExtra("mFlagDvig", 0).putExtra("doctype", "inv");
		ExcelImportDoc imp = start(ExcelImportDoc.class, i);
		Spinner spCode = (Spinner) imp.findViewById(R.id.spin_code);
		// The code column's default position is 2, column B of the default preset.
		assertEquals(2, spCode.getSelectedItemPosition());
		spCode.setSelection(7);
		tap(imp, R.string.nastr_save);
		DialogSaveNastr save = start(DialogSaveNastr.class, next(imp));
		// long press deletes a preset: the default "Основная" goes
		ListView lv = (ListView) save.findViewById(R.id.mSavedNastr);
		longPress(lv, 0);
		// Item 0 of the long-press menu deletes; the default preset was the only one, so the list
		// empties.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, lv.getAdapter().getCount());
		save.findViewById(R.id.startSaveNastr).performClick();
		// Saving with no name, neither typed nor picked from the list, is refused.
		assertEquals("Укажите или выберите имя настройки", ShadowToast.getTextOfLatestToast());
		((EditText) save.findViewById(R.id.mNewNastrName)).setText("Поставщик");
		save.findViewById(R.id.startSaveNastr).performClick();
		assertTrue(save.isFinishing());
		// The preset is stored under its name in the importuniversal preferences as twelve fields
		// split by ';'; the third to seventh are the code, name, qty, price and sum columns (7, 3,
		// 4, 5, 6) and the last is the first data line, 4.
		assertEquals("0;0;7;3;4;5;6;false;false;false;false;4",
				app.getSharedPreferences("importuniversal", 0).getString("Поставщик", null));

		// The code column is put back to 2 so the restore is seen to change it.
		spCode.setSelection(2);
		tap(imp, R.string.nastr_restore);
		Intent ri = next(imp);
		DialogSaveNastr restore = start(DialogSaveNastr.class, ri);
		lv = (ListView) restore.findViewById(R.id.mSavedNastr);
		assertEquals(1, lv.getCount());
		clickRow(lv, 0);
		// The restore screen's result code and intent are delivered to the import screen by hand,
		// as the import screen's answer.
		shadowOf(imp).receiveResult(ri, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
		assertEquals(7, spCode.getSelectedItemPosition());
		// The restored preset's name becomes the screen's title.
		assertEquals("Поставщик", imp.getTitle().toString());
	}

	@Test
	public void keypadCalculatorOrToast() {
		Intent i = new Intent(app, Keypanel.class).putExtra("req", 2).putExtra("input_value", "Штрихкод");
		Keypanel kp = start(Keypanel.class, i);
		tap(kp, R.string.calculator);
		// With activity checking off, the start is only recorded, and its component names the
		// stock Android calculator.
		assertEquals(new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"), next(kp).getComponent());
		// a device without it
		shadowOf(app).checkActivities(true);
		tap(kp, R.string.calculator);
		assertEquals("Устройство не имеет калькулятора по умолчанию", ShadowToast.getTextOfLatestToast());
	}
}
