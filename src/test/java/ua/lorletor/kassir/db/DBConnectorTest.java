/*
 * Exercises DBConnector as the screens call it, on a Robolectric SQLite database. The tests cover
 * several areas: document lines move goods balances, a client's settlement posts once per
 * document, reports total a day's sales and profit, search runs on the lower-cased name, a
 * version-1 file is upgraded, and the scheduled sales report is written to a spreadsheet. Each
 * test instance gets the connector from its fields. The helpers good, line and one create rows and
 * read single values, so each test states only the numbers it checks.
 */
package ua.lorletor.kassir.db;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

/** The rules the jobs rest on, through DBConnector as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class DBConnectorTest {
	Context ctx = RuntimeEnvironment.getApplication();
	DBConnector db = DBConnector.instance(ctx);
	/**
	 * Formatted as yyyy-MM-dd, this matches the date part of docs_date and serves as both bounds
	 * of the document list.
	 */
	String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * With an empty goods_code, saveGood assigns the code and returns it, and the tests use that
	 * code; LNAME holds the lower-cased name that search runs on.
	 */
	String good(String name, String balance, String price, String inputPrice) {
		ContentValues cv = new ContentValues();
		cv.put("goods_code", "");
		cv.put("goods_name", name);
		cv.put("LNAME", name.toLowerCase());
		cv.put("goods_price", price);
		cv.put("goods_inputprice", inputPrice);
		cv.put("goods_balance", balance);
		cv.put("goods_nomgrp", "0");
		return db.saveGood(cv);
	}

	double balance(String code) {
		// Element 0 of getBalanceAndPricesByCode is the balance.
		return Double.parseDouble(db.getBalanceAndPricesByCode(code)[0]);
	}

	ContentValues line(long docId, String code, String qty, String price) {
		ContentValues cv = new ContentValues();
		cv.put("rowdocs_docs_id", docId);
		cv.put("row_goods_code", code);
		cv.put("rowdocs_qty", qty);
		cv.put("rowdocs_price", price);
		// The line sum is quantity times price, for example 3 × 20 = 60.
		cv.put("rowdocs_sum", String.valueOf(Double.parseDouble(qty) * Double.parseDouble(price)));
		cv.put("rowdocs_disk", "0");
		return cv;
	}

	/**
	 * Reads one column of the first row and closes the cursor; it fails if the cursor is empty.
	 */
	String one(Cursor c, String col) {
		assertTrue(c.moveToFirst());
		String s = c.getString(c.getColumnIndex(col));
		c.close();
		return s;
	}

	@Test
	public void documentsDatesUsersAndBalances() {
		// With useLogin on and lastLogin set to "Оля", new documents carry that user.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("useLogin", true).commit();
		ctx.getSharedPreferences("global_db", Context.MODE_PRIVATE).edit().putString("lastLogin", "Оля").commit();
		String code = good("Хлеб", "10", "20", "15");

		// new sale: empty date becomes now, the user is stamped; the numbering update keeps the date
		long doc = db.saveDoc("Продажа", "", "0", "0", 0, "", -1, "", 0);
		// Two sales are made so that the one moved to 2020 can be shown missing from today's list
		// while the other stays last.
		long doc2 = db.saveDoc("Продажа", "", "0", "0", 0, "", -1, "", 0);
		db.getDB().execSQL("UPDATE table_docs SET docs_date = '2020-01-02 03:04:05' WHERE _id = " + doc);
		// Passing doc as the id updates that document with its number; the date set just before
		// must survive this update.
		db.saveDoc("Продажа", "№ " + doc, "0", "0", doc, "", -1, "", 0);
		assertEquals("2020-01-02 03:04:05", one(db.getDocData(doc), "docs_date"));
		Cursor list = db.getDocsList("Продажа", today, today, "");
		assertTrue(list.moveToLast());
		assertEquals(doc2, list.getLong(list.getColumnIndex("_id")));
		// An empty date is filled with today's date and a time to the second; column 7 holds the
		// user.
		assertTrue(list.getString(1).matches(today + " \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Оля", list.getString(7));
		while (list.moveToPrevious()) assertTrue(list.getLong(0) != doc);
		list.close();
		// Cash order documents get the user too, in z_user.
		long pko = db.saveDocPKORKO(0, "pko_docs", "", "", "", "0", "");
		assertEquals("Оля", one(db.getDocPKORKOData(pko, "pko_docs"), "z_user"));

		// lines: save, replace (OLDKVO as String or Float), delete, and deleting the document
		long row = db.saveDocLine(line(doc, code, "3", "20"), -1);
		// Each saved line takes its quantity off the balance: 10 − 3 = 7.
		assertEquals(7, balance(code), 1e-9);
		ContentValues cv = line(doc, code, "5", "20");
		cv.put("_id", row);
		// replaceDocLine uses OLDKVO to undo the old quantity, 7 + 3 − 5 = 5; deleting the 5 then
		// brings the balance back to 10.
		cv.put("OLDKVO", 3f);
		assertTrue(db.replaceDocLine(cv, -1) != -1);
		assertEquals(5, Double.parseDouble(one(db.getDocTable(doc), "rowdocs_qty")), 1e-9);
		assertEquals(5, balance(code), 1e-9);
		db.delDocLine(row, 5f, code, -1);
		assertEquals(10, balance(code), 1e-9);
		db.saveDocLine(line(doc, code, "2", "20"), -1);
		cv = line(doc, code, "4", "20");
		cv.put("_id", db.saveDocLine(line(doc, code, "1", "20"), -1));
		// OLDKVO given as the String "1" works the same way: lines of 2 and 1 leave 7, and
		// replacing 1 by 4 gives 7 + 1 − 4 = 4.
		cv.put("OLDKVO", "1");
		db.replaceDocLine(cv, -1);
		assertEquals(4, balance(code), 1e-9);
		// Deleting the document returns both lines' quantities, 4 + 2 + 4 = 10, and removes its
		// lines.
		db.DelDoc(doc, -1, "Продажа");
		assertEquals(10, balance(code), 1e-9);
		assertEquals(0, db.getDocTable(doc).getCount());
	}

	@Test
	public void settlementsReportsAndSearch() {
		ContentValues kl = new ContentValues();
		kl.put("kl_code", "");
		kl.put("kl_name", "Иванов");
		kl.put("LNAME", "иванов");
		kl.put("kl_balance", "0");
		db.saveKlient(kl);
		// The client is found by an upper-case part of the name, and the code saveKlient assigned
		// is read back.
		String klCode = one(db.getAllKlients("ИВАН"), "kl_code");

		// a sale closed twice posts once; deleting it takes the posting back
		String milk = good("Молоко Домашнее", "0", "30", "25");
		// Кефир is never sold, so the day's sales show only Молоко.
		good("Кефир", "0", "40", "35");
		long doc = db.saveDoc("Продажа", "", "0", "0", 0, "2001-02-03 10:00:00", -1, klCode, 0);
		db.saveDocLine(line(doc, milk, "2", "30"), -1);
		db.saveDocLine(line(doc, milk, "1", "30"), -1);
		ContentValues vz = new ContentValues();
		vz.put("vz_docid", doc);
		vz.put("vz_date", "2001-02-03 10:00:00");
		vz.put("vz_client_code", klCode);
		vz.put("vz_doctype", "Продажа");
		vz.put("vzaim_sum", "90.00");
		// Posting the same document twice leaves one row in table_vzaim and a client balance of
		// 90, not 180.
		db.saveDocRegisters(vz, -1);
		db.saveDocRegisters(vz, -1);
		Cursor c = db.getDB().rawQuery("SELECT * FROM table_vzaim WHERE vz_docid = " + doc, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(90, Double.parseDouble(one(db.getAllKlients("иванов"), "kl_balance")), 1e-9);

		// sales and profit of that day
		String day = "2001-02-03";
		// The first cursor lists the goods sold that day; column 3 of the second is the total, 3 ×
		// 30 = 90.
		Cursor[] sales = db.ProdagiZakupkiTovara(day, day, -1);
		assertEquals("Молоко Домашнее", one(sales[0], "TOVAR"));
		assertTrue(sales[1].moveToFirst());
		assertEquals(90, Double.parseDouble(sales[1].getString(3)), 1e-9);
		Cursor[] profit = db.Pribil(day, day);
		assertTrue(profit[1].moveToFirst());
		// Profit is (30 − 25) × 3 = 15; with 1 instead of -1 as the last argument, the report has
		// no rows for this sale.
		assertEquals(15, Double.parseDouble(profit[1].getString(1)), 1e-9);
		assertEquals(0, db.ProdagiZakupkiTovara(day, day, 1)[0].getCount());

		// Deleting the sale removes its posting, and the client balance returns to 0.
		db.DelDoc(doc, -1, "Продажа");
		c = db.getDB().rawQuery("SELECT * FROM table_vzaim WHERE vz_docid = " + doc, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(0, Double.parseDouble(one(db.getAllKlients("иванов"), "kl_balance")), 1e-9);

		// search by the lower-cased name, whatever the case typed
		assertEquals(milk, one(db.getAllGoods("ДОМАШ", false, 0), "goods_code"));
		assertEquals(0, db.getAllGoods("творог", false, 0).getCount());
	}

	@Test
	public void upgradesAFirstVersionFileWithANamelessGood() throws Exception {
		// Resetting and deleting the file makes DBConnector.instance open the hand-built version-1
		// file, so the upgrade runs.
		ua.lorletor.kassir.TestDb.reset();
		ctx.deleteDatabase("kassir.db");
		SQLiteDatabase v1 = ctx.openOrCreateDatabase("kassir.db", 0, null);
		v1.execSQL("CREATE TABLE table_goods (_id INTEGER PRIMARY KEY AUTOINCREMENT, goods_code TEXT UNIQUE NOT NULL, goods_name TEXT, goods_price REAL DEFAULT 0)");
		v1.execSQL("CREATE TABLE table_docs (_id INTEGER PRIMARY KEY AUTOINCREMENT, docs_name TEXT)");
		// One good has a NULL name and another has an apostrophe in its name, so the upgrade must
		// cope with both.
		v1.execSQL("INSERT INTO table_goods (goods_code, goods_name, goods_price) VALUES ('1', NULL, 5), ('2', 'Сыр O''Neil', 7)");
		v1.setVersion(1);
		v1.close();
		DBConnector up = DBConnector.instance(ctx);
		// After the upgrade the NULL name stays NULL, and LNAME holds the lower-cased name with
		// the apostrophe intact; the price reads back as 7.0.
		assertNull(one(up.getGoodByCode("1"), "goods_name"));
		assertEquals("сыр o'neil 7.0", one(up.getDB().rawQuery("SELECT LNAME || ' ' || goods_price AS r FROM table_goods WHERE goods_code = '2'", null), "r"));
		// Resetting and deleting again keeps later tests from opening this upgraded file.
		ua.lorletor.kassir.TestDb.reset();
		ctx.deleteDatabase("kassir.db");
	}

	@Test
	public void scheduledSalesReportFile() throws Exception {
		String code = good("Сыр Российский", "5", "100", "80");
		long doc = db.saveDoc("Продажа", "", "0", "0", 0, "", -1, "", 0);
		db.saveDocLine(line(doc, code, "2", "100"), -1);
		// Prodagi writes today's sales to an .xls file. The row is found by the good's name, with
		// the code in column 1, the quantity 2 in column 3 and the sum 200 in column 4.
		File f = StaticReports.Prodagi(ctx);
		assertTrue(f.getName().endsWith(".xls"));
		Sheet sh = Workbook.getWorkbook(f).getSheet(0);
		Cell name = sh.findCell("Сыр Российский");
		assertEquals(code, sh.getCell(1, name.getRow()).getContents());
		assertEquals(2, ((NumberCell) sh.getCell(3, name.getRow())).getValue(), 1e-9);
		assertEquals(200, ((NumberCell) sh.getCell(4, name.getRow())).getValue(), 1e-9);
		assertNotNull(sh.findCell("Итого"));
	}
}
