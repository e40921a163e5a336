package ua.lorletor.kassir.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

/**
 * The data layer: every query and write of the screens goes through one shared instance over
 * MyDatabaseHelper's single database. Cursors always carry _id and are closed by the caller.
 * Document lines move goods_balance by quantity * movement flag (+1 in, -1 out, 0 none).
 */
public class DBConnector {
	private static DBConnector _instance;
	private Context mContext;
	private MyDatabaseHelper mHelper;
	private SQLiteDatabase mDb;

	/** The database stays the first one; the settings are read through the caller's application. */
	public static synchronized DBConnector instance(Context ctx) {
		if (_instance == null) {
			_instance = new DBConnector(ctx.getApplicationContext());
		}
		_instance.mContext = ctx.getApplicationContext();
		return _instance;
	}

	private DBConnector(Context ctx) {
		mContext = ctx;
		mHelper = MyDatabaseHelper.instance(ctx);
		mDb = mHelper.getWritableDatabase();
	}

	/** Closes the database, so that a file copied in its place is what the next instance() opens. */
	public static synchronized void close() {
		if (_instance != null) {
			_instance.mHelper.close();
			_instance = null;
		}
	}

	public SQLiteDatabase getDB() {
		return mDb;
	}

	// ---------- helpers

	private static String[] sqlArgs(Object... v) {
		String[] s = new String[v.length];
		for (int i = 0; i < v.length; i++) s[i] = v[i] == null ? null : String.valueOf(v[i]);
		return s;
	}

	/** Number from a value of the screens: "12.5", ".00", a Float, null or "" (0). */
	private static double num(Object o) {
		if (o == null) return 0;
		try {
			return Double.parseDouble(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** First column of the first row as text, "" when there is none. */
	private String str(String sql, String... args) {
		Cursor c = q(sql, args);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s == null ? "" : s;
	}

	/** Login of the current user: "Admin" unless logins are on. */
	private String curUser() {
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("useLogin", false))
			return mContext.getSharedPreferences("global_db", Context.MODE_PRIVATE).getString("lastLogin", "Admin");
		return "Admin";
	}

	/** Date bounds "yyyy-MM-dd" ("", " " as DateIntervals keeps an empty date, or null: no bound); the end takes the whole day. */
	private static String dates(String col, String b, String e, ArrayList<String> args) {
		String w = "";
		b = b == null ? null : b.trim();
		e = e == null ? null : e.trim();
		if (!empty(b)) {
			w += " AND substr(" + col + ",1,10) >= substr(?,1,10)";
			args.add(b);
		}
		if (!empty(e)) {
			w += " AND substr(" + col + ",1,10) <= substr(?,1,10)";
			args.add(e);
		}
		return w;
	}

	private Cursor query(String sql, ArrayList<String> args) {
		return q(sql, args.toArray(new String[args.size()]));
	}

	/** rawQuery; a null argument (no code given) is looked up as "". */
	private Cursor q(String sql, String... args) {
		if (args != null) for (int i = 0; i < args.length; i++) if (args[i] == null) args[i] = "";
		return mDb.rawQuery(sql, args);
	}

	/** A new unique code: the largest numeric code + 1. */
	private String newCode(String table, String col) {
		return str("SELECT IFNULL(MAX(CAST(" + col + " AS INTEGER)),0)+1 FROM " + table);
	}

	private void moveBalance(String code, double delta) {
		if (delta != 0)
			mDb.execSQL("UPDATE table_goods SET goods_balance = IFNULL(goods_balance,0) + ? WHERE goods_code = ?",
					new Object[] { delta, code });
	}

	/** Takes back the settlement postings of a document and their effect on kl_balance. */
	private void unpost(long docId, String docType) {
		mDb.execSQL("UPDATE table_klients SET kl_balance = IFNULL(kl_balance,0) + IFNULL((SELECT SUM(vzaim_flag*vzaim_sum)"
				+ " FROM table_vzaim WHERE vz_docid = ? AND vz_doctype = ? AND vz_client_code = kl_code),0)"
				+ " WHERE kl_code IN (SELECT vz_client_code FROM table_vzaim WHERE vz_docid = ? AND vz_doctype = ?)",
				sqlArgs(docId, docType, docId, docType));
		mDb.delete("table_vzaim", "vz_docid = ? AND vz_doctype = ?", sqlArgs(docId, docType));
	}

	// ---------- whole database

	/** Drops every table and creates them anew, as on a fresh install. */
	public void clearDbAndCreate() {
		mHelper.clearDB(mDb);
	}

	public void clearDocs() {
		mHelper.clearDocs(mDb);
	}

	// ---------- goods, barcodes, balances

	public Cursor getAllGoods(String search, boolean onlyWithBalance, long nomGrpId) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT * FROM table_goods WHERE 1=1";
		if (!empty(search)) {
			sql += " AND LNAME LIKE ?";
			args.add("%" + search.toLowerCase() + "%");
		}
		if (onlyWithBalance) sql += " AND IFNULL(goods_balance,0) > 0";
		if (nomGrpId != 0) {
			sql += " AND goods_nomgrp = ?";
			args.add(String.valueOf(nomGrpId));
		}
		return query(sql + " ORDER BY goods_name", args);
	}

	private static final String GOOD_COLS = "SELECT DISTINCT g.goods_code, g.goods_name, g.goods_price, g.goods_inputprice, g._id AS _id";

	/** Columns 0..3: code, name, sale price, purchase price. */
	public Cursor getGoodByBarcode(String bar) {
		return q(GOOD_COLS + " FROM table_barcodes b JOIN table_goods g ON g.goods_code = b.barcodes_owner_code"
				+ " WHERE b.barcodes_barcode = ?", sqlArgs(bar));
	}

	public Cursor getGoodsBy4Dig(String last4) {
		return q(GOOD_COLS + " FROM table_barcodes b JOIN table_goods g ON g.goods_code = b.barcodes_owner_code"
				+ " WHERE b.barcodes_qindex = ?", sqlArgs(last4));
	}

	public Cursor getGoodByCode(String code) {
		return q(GOOD_COLS + " FROM table_goods g WHERE g.goods_code = ?", sqlArgs(code));
	}

	public String getBarFirstByGoodsCode(String code) {
		return str("SELECT barcodes_barcode FROM table_barcodes WHERE barcodes_owner_code = ? ORDER BY _id LIMIT 1", code);
	}

	/** {balance, sale price, purchase price}; zeros for an unknown code. */
	public String[] getBalanceAndPricesByCode(String code) {
		String[] res = { "0", "0", "0" };
		Cursor c = q("SELECT IFNULL(goods_balance,0), goods_price, goods_inputprice FROM table_goods WHERE goods_code = ?", sqlArgs(code));
		if (c.moveToFirst()) {
			for (int i = 0; i < 3; i++) if (c.getString(i) != null) res[i] = c.getString(i);
		}
		c.close();
		return res;
	}

	/** An empty goods_code creates a good with a new code; returns the code. */
	public String saveGood(ContentValues cv) {
		ContentValues v = new ContentValues(cv);
		String code = v.getAsString("goods_code");
		if (empty(code)) {
			code = newCode("table_goods", "goods_code");
			v.put("goods_code", code);
			mDb.insert("table_goods", null, v);
		} else {
			mDb.update("table_goods", v, "goods_code = ?", sqlArgs(code));
		}
		return code;
	}

	public long insertGoodWithCode(ContentValues cv) {
		return mDb.insert("table_goods", null, cv);
	}

	public void setNewGoodPrices(String code, boolean updPurchase, boolean updSale, float purchasePrice, float salePrice) {
		ContentValues v = new ContentValues();
		if (updPurchase) v.put("goods_inputprice", String.valueOf(purchasePrice));
		if (updSale) v.put("goods_price", String.valueOf(salePrice));
		if (v.size() > 0) mDb.update("table_goods", v, "goods_code = ?", sqlArgs(code));
	}

	/** -1 for an empty or existing barcode. */
	public long newBarcode(String goodsCode, String bar) {
		if (empty(bar)) return -1;
		ContentValues v = new ContentValues();
		v.put("barcodes_barcode", bar);
		v.put("barcodes_owner_code", goodsCode);
		v.put("barcodes_qindex", last4(bar));
		return mDb.insert("table_barcodes", null, v);
	}

	private static String last4(String bar) {
		return bar.length() > 4 ? bar.substring(bar.length() - 4) : bar;
	}

	public Cursor getBarcodesByGood(String code) {
		return q("SELECT _id, barcodes_barcode FROM table_barcodes WHERE barcodes_owner_code = ? ORDER BY _id", sqlArgs(code));
	}

	public void updateBarCode(long id, String value) {
		ContentValues v = new ContentValues();
		v.put("barcodes_barcode", value);
		v.put("barcodes_qindex", last4(value));
		mDb.updateWithOnConflict("table_barcodes", v, "_id = ?", sqlArgs(id), SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void delBarCodeById(long id) {
		mDb.delete("table_barcodes", "_id = ?", sqlArgs(id));
	}

	public Cursor getGoodRefsInDocs(String code) {
		return q("SELECT _id FROM table_rowdocs WHERE row_goods_code = ?", sqlArgs(code));
	}

	public void delGood(long id, String code) {
		mDb.delete("table_goods", "_id = ?", sqlArgs(id));
		mDb.delete("table_barcodes", "barcodes_owner_code = ?", sqlArgs(code));
		mDb.delete("table_regdoprek", "rdr_ownerid = ? AND rdr_drrid IN (SELECT _id FROM table_doprekvizitsref"
				+ " WHERE drr_ownertable = 'table_goods')", sqlArgs(id));
	}

	public void clearGoodBalance() {
		mDb.execSQL("UPDATE table_goods SET goods_balance = 0");
	}

	/** Balances as the documents give them: CODE, QTY = sum of qty * flag. */
	public Cursor OstatkiTovaraByDoc() {
		return q("SELECT MIN(r._id) AS _id, r.row_goods_code AS CODE, SUM(r.rowdocs_qty*d.docs_prihrash) AS QTY"
				+ " FROM table_rowdocs r JOIN table_docs d ON d._id = r.rowdocs_docs_id GROUP BY r.row_goods_code");
	}

	public void setNewGoodBalance(String code, float balance) {
		ContentValues v = new ContentValues();
		v.put("goods_balance", String.valueOf(balance));
		mDb.update("table_goods", v, "goods_code = ?", sqlArgs(code));
	}

	/** table and column are constants of the code. */
	public String getNameById(String table, String column, long id) {
		return str("SELECT " + column + " FROM " + table + " WHERE _id = ?", sqlArgs(id));
	}

	// ---------- nomenclature groups

	public Cursor getNomGroupList() {
		return q("SELECT _id, ng_name FROM t_nomengroups ORDER BY ng_name");
	}

	/** "_id" 0 makes a new group. */
	public void saveNomGroup(ContentValues cv) {
		saveById("t_nomengroups", cv);
	}

	private void saveById(String table, ContentValues cv) {
		ContentValues v = new ContentValues(cv);
		Long id = v.getAsLong("_id");
		v.remove("_id");
		if (id == null || id == 0) mDb.insert(table, null, v);
		else mDb.updateWithOnConflict(table, v, "_id = ?", sqlArgs(id), SQLiteDatabase.CONFLICT_IGNORE);
	}

	public Cursor getNomGroupRefsInGoods(long id) {
		return q("SELECT _id FROM table_goods WHERE goods_nomgrp = ?", sqlArgs(id));
	}

	public void delNomGroup(long id) {
		mDb.delete("t_nomengroups", "_id = ?", sqlArgs(id));
	}

	public void addNewNomGroupIfNotExist(String name) {
		if (str("SELECT _id FROM t_nomengroups WHERE ng_name = ?", name).length() == 0) {
			ContentValues v = new ContentValues();
			v.put("ng_name", name);
			mDb.insert("t_nomengroups", null, v);
		}
	}

	// ---------- warehouses

	public Cursor getSkladList() {
		return q("SELECT _id, skl_name, skl_email FROM table_sklads ORDER BY skl_name");
	}

	public void saveSklad(ContentValues cv) {
		saveById("table_sklads", cv);
	}

	public Cursor getSkladRefsInDocs(long id) {
		return q("SELECT _id FROM table_docs WHERE docs_sklad = ?", sqlArgs(id));
	}

	public void delSklad(long id) {
		mDb.delete("table_sklads", "_id = ?", sqlArgs(id));
	}

	public String getSkladName(long id) {
		return str("SELECT skl_name FROM table_sklads WHERE _id = ?", sqlArgs(id));
	}

	// ---------- clients

	public Cursor getAllKlients(String search) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT _id, kl_code, kl_name, kl_balance, kl_phone, kl_email FROM table_klients";
		if (!empty(search)) {
			sql += " WHERE LNAME LIKE ?";
			args.add("%" + search.toLowerCase() + "%");
		}
		return query(sql + " ORDER BY kl_name", args);
	}

	/** An empty kl_code creates a client with a new code. */
	public void saveKlient(ContentValues cv) {
		ContentValues v = new ContentValues(cv);
		String code = v.getAsString("kl_code");
		if (empty(code)) {
			v.put("kl_code", newCode("table_klients", "kl_code"));
			mDb.insert("table_klients", null, v);
		} else {
			mDb.update("table_klients", v, "kl_code = ?", sqlArgs(code));
		}
	}

	public String getKlientName(String code) {
		return str("SELECT kl_name FROM table_klients WHERE kl_code = ?", code);
	}

	public String getKlientMail(String code) {
		return str("SELECT kl_email FROM table_klients WHERE kl_code = ?", code);
	}

	// ---------- extra attributes

	/** Columns: 0 attribute id (_id), 1 drr_name, 2 drr_type, 3 rdr_val, 4 value row id ("" if none). */
	public Cursor getDopReksById(long ownerId, String ownerTable) {
		return q("SELECT f._id AS _id, f.drr_name AS drr_name, IFNULL(f.drr_type,'') AS drr_type,"
				+ " IFNULL(v.rdr_val,'') AS rdr_val, IFNULL(v._id,'') AS rdr_id FROM table_doprekvizitsref f"
				+ " LEFT JOIN table_regdoprek v ON v.rdr_drrid = f._id AND v.rdr_ownerid = ?"
				+ " WHERE f.drr_ownertable = ? ORDER BY f._id", sqlArgs(ownerId, ownerTable));
	}

	public void saveDopRek(ContentValues cv) {
		mDb.insert("table_doprekvizitsref", null, cv);
	}

	public void updOrInsDopRek(String value, long ownerId, long attrId, long valueRowId) {
		ContentValues v = new ContentValues();
		v.put("rdr_val", value);
		if (valueRowId > 0) {
			mDb.update("table_regdoprek", v, "_id = ?", sqlArgs(valueRowId));
		} else {
			v.put("rdr_ownerid", ownerId);
			v.put("rdr_drrid", attrId);
			mDb.insert("table_regdoprek", null, v);
		}
	}

	public void delDopRek(long attrId) {
		mDb.delete("table_doprekvizitsref", "_id = ?", sqlArgs(attrId));
		mDb.delete("table_regdoprek", "rdr_drrid = ?", sqlArgs(attrId));
		mDb.delete("table_doprekvizitsvals", "drv_drrid = ?", sqlArgs(attrId));
	}

	public void delDopRekById(long ownerId, String ownerTable) {
		mDb.delete("table_regdoprek", "rdr_ownerid = ? AND rdr_drrid IN (SELECT _id FROM table_doprekvizitsref"
				+ " WHERE drr_ownertable = ?)", sqlArgs(ownerId, ownerTable));
	}

	// ---------- goods documents

	/** Positions: 3 docs_comment, 7 docs_user, 8 docs_sklad, 9 skl_name. "" means no filter. */
	public Cursor getDocsList(String docName, String dateBegin, String dateEnd, String klCode) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT d._id AS _id, d.docs_date AS docs_date, d.docs_name AS docs_name, d.docs_comment AS docs_comment,"
				+ " d.docs_sum AS docs_sum, d.docs_klient AS docs_klient, k.kl_name AS kl_name, d.docs_user AS docs_user,"
				+ " d.docs_sklad AS docs_sklad, s.skl_name AS skl_name FROM table_docs d"
				+ " LEFT JOIN table_klients k ON k.kl_code = d.docs_klient LEFT JOIN table_sklads s ON s._id = d.docs_sklad"
				+ " WHERE 1=1";
		if (!empty(docName)) {
			sql += " AND d.docs_name = ?";
			args.add(docName);
		}
		sql += dates("d.docs_date", dateBegin, dateEnd, args);
		if (!empty(klCode)) {
			sql += " AND d.docs_klient = ?";
			args.add(klCode);
		}
		return query(sql + " ORDER BY d.docs_date, d._id", args);
	}

	public Cursor getDocData(long docId) {
		return q("SELECT * FROM table_docs WHERE _id = ?", sqlArgs(docId));
	}

	/** The lines in their order; _id is the line id. */
	public Cursor getDocTable(long docId) {
		return q("SELECT r._id AS _id, r.row_goods_code AS row_goods_code, IFNULL(g.goods_name,'') AS goods_name,"
				+ " r.rowdocs_qty AS rowdocs_qty, r.rowdocs_price AS rowdocs_price, r.rowdocs_sum AS rowdocs_sum,"
				+ " r.rowdocs_disk AS rowdocs_disk FROM table_rowdocs r LEFT JOIN table_goods g ON g.goods_code = r.row_goods_code"
				+ " WHERE r.rowdocs_docs_id = ? ORDER BY r._id", sqlArgs(docId));
	}

	/**
	 * docId 0 inserts and returns the new id (an empty date becomes now, the user is stamped);
	 * otherwise updates, and an empty date keeps the stored one.
	 */
	public long saveDoc(String docName, String comment, String sum, String percent, long docId, String date,
			int flag, String klCode, long skladId) {
		ContentValues v = new ContentValues();
		v.put("docs_name", docName);
		v.put("docs_comment", comment);
		v.put("docs_sum", sum);
		v.put("docs_persent", percent);
		v.put("docs_prihrash", flag);
		v.put("docs_klient", klCode);
		v.put("docs_sklad", skladId);
		return saveStamped("table_docs", v, docId, "docs_date", date, "docs_user");
	}

	/** docId 0 inserts with the date (now if empty) and the user; else updates, an empty date keeping the stored one. */
	private long saveStamped(String table, ContentValues v, long docId, String dateCol, String date, String userCol) {
		if (!empty(date)) v.put(dateCol, date);
		if (docId == 0) {
			if (empty(date)) v.put(dateCol, now());
			v.put(userCol, curUser());
			return mDb.insert(table, null, v);
		}
		mDb.update(table, v, "_id = ?", sqlArgs(docId));
		return docId;
	}

	public void updDocShapka(long docId, String comment, String klCode, String date, long skladId) {
		ContentValues v = new ContentValues();
		v.put("docs_comment", comment);
		v.put("docs_klient", klCode);
		v.put("docs_date", date);
		v.put("docs_sklad", skladId);
		mDb.update("table_docs", v, "_id = ?", sqlArgs(docId));
	}

	/** Takes the document's lines back out of the balances, then deletes it and its postings. */
	public void DelDoc(long docId, int flag, String docName) {
		if (flag != 0)
			mDb.execSQL("UPDATE table_goods SET goods_balance = IFNULL(goods_balance,0) - ? * (SELECT SUM(rowdocs_qty)"
					+ " FROM table_rowdocs WHERE rowdocs_docs_id = ? AND row_goods_code = goods_code)"
					+ " WHERE goods_code IN (SELECT row_goods_code FROM table_rowdocs WHERE rowdocs_docs_id = ?)",
					sqlArgs(flag, docId, docId));
		mDb.delete("table_rowdocs", "rowdocs_docs_id = ?", sqlArgs(docId));
		mDb.delete("table_docs", "_id = ?", sqlArgs(docId));
		unpost(docId, docName);
	}

	/** Inserts a line and returns its id; the balance moves by qty * flag. */
	public long saveDocLine(ContentValues cv, int flag) {
		long id = mDb.insert("table_rowdocs", null, cv);
		if (id != -1) moveBalance(cv.getAsString("row_goods_code"), num(cv.get("rowdocs_qty")) * flag);
		return id;
	}

	/** Rewrites line "_id"; "OLDKVO" is its old quantity. Returns -1 on failure. */
	public long replaceDocLine(ContentValues cv, int flag) {
		ContentValues v = new ContentValues(cv);
		double oldQty = num(v.get("OLDKVO"));
		v.remove("OLDKVO");
		long id = v.getAsLong("_id");
		if (mDb.update("table_rowdocs", v, "_id = ?", sqlArgs(id)) != 1) return -1;
		moveBalance(v.getAsString("row_goods_code"), (num(v.get("rowdocs_qty")) - oldQty) * flag);
		return id;
	}

	public void delDocLine(long rowId, float oldQty, String goodsCode, int flag) {
		if (mDb.delete("table_rowdocs", "_id = ?", sqlArgs(rowId)) > 0) moveBalance(goodsCode, -num(oldQty) * flag);
	}

	/** Only for inventories (no movement), so the balances stay. */
	public void clearDocTable(String docId) {
		mDb.delete("table_rowdocs", "rowdocs_docs_id = ?", sqlArgs(docId));
	}

	private static final String LINE_INS = "INSERT INTO table_rowdocs"
			+ " (rowdocs_docs_id, row_goods_code, rowdocs_qty, rowdocs_price, rowdocs_sum, rowdocs_disk) ";

	/** Fills an inventory with the goods' balances: how 1 the positive ones, -1 the negative ones. */
	public boolean fillDocByOstatok(long docId, int how) {
		try {
			mDb.execSQL(LINE_INS + "SELECT ?, goods_code, goods_balance, goods_price, ROUND(goods_balance*goods_price,2), 0"
					+ " FROM table_goods WHERE IFNULL(goods_balance,0) * ? > 0 ORDER BY goods_name", sqlArgs(docId, how));
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/** As fillDocByOstatok, with the balances of one warehouse's documents. */
	public boolean fillDocByOstatokTEST(long docId, int how, long skladId) {
		try {
			mDb.execSQL(LINE_INS + "SELECT ?, r.row_goods_code, SUM(r.rowdocs_qty*d.docs_prihrash) AS q, IFNULL(g.goods_price,0),"
					+ " ROUND(SUM(r.rowdocs_qty*d.docs_prihrash)*IFNULL(g.goods_price,0),2), 0"
					+ " FROM table_rowdocs r JOIN table_docs d ON d._id = r.rowdocs_docs_id"
					+ " LEFT JOIN table_goods g ON g.goods_code = r.row_goods_code"
					+ " WHERE d.docs_sklad = ? GROUP BY r.row_goods_code HAVING q * ? > 0 ORDER BY g.goods_name",
					sqlArgs(docId, skladId, how));
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/** Merges the lines of each good into one line (the totals per good stay). */
	public boolean getSvertkaDocTable(long docId) {
		String maxId = str("SELECT IFNULL(MAX(_id),0) FROM table_rowdocs");
		mDb.beginTransaction();
		try {
			mDb.execSQL(LINE_INS + "SELECT rowdocs_docs_id, row_goods_code, SUM(rowdocs_qty), MAX(rowdocs_price),"
					+ " SUM(rowdocs_sum), SUM(rowdocs_disk) FROM table_rowdocs WHERE rowdocs_docs_id = ?"
					+ " GROUP BY row_goods_code ORDER BY MIN(_id)", sqlArgs(docId));
			mDb.delete("table_rowdocs", "rowdocs_docs_id = ? AND _id <= ?", sqlArgs(docId, maxId));
			mDb.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			mDb.endTransaction();
		}
	}

	/** Writes the lines' prices into the goods: flag 1 the purchase price, else the sale price. */
	public void updPriceFromDoc(long docId, int flag) {
		String col = flag == 1 ? "goods_inputprice" : "goods_price";
		mDb.execSQL("UPDATE table_goods SET " + col + " = (SELECT rowdocs_price FROM table_rowdocs WHERE rowdocs_docs_id = ?"
				+ " AND row_goods_code = goods_code ORDER BY _id DESC LIMIT 1)"
				+ " WHERE goods_code IN (SELECT row_goods_code FROM table_rowdocs WHERE rowdocs_docs_id = ?)", sqlArgs(docId, docId));
	}

	/**
	 * (Re)posts a document to the settlements: the posting of the same vz_docid and vz_doctype is
	 * replaced. The client's kl_balance (what the client owes) moves by -flag * sum.
	 */
	public void saveDocRegisters(ContentValues cv, int flag) {
		long docId = cv.getAsLong("vz_docid");
		unpost(docId, cv.getAsString("vz_doctype"));
		ContentValues v = new ContentValues(cv);
		v.put("vzaim_flag", flag);
		mDb.insert("table_vzaim", null, v);
		mDb.execSQL("UPDATE table_klients SET kl_balance = IFNULL(kl_balance,0) - ? WHERE kl_code = ?",
				new Object[] { flag * num(cv.get("vzaim_sum")), cv.getAsString("vz_client_code") });
	}

	// ---------- cash documents (pko_docs, rko_docs)

	private Cursor cashList(String table, String dateBegin, String dateEnd, String klCode) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT z._id AS _id, z.z_date AS z_date, z.z_num AS z_num, z.z_sum AS z_sum, k.kl_name AS kl_name,"
				+ " z.z_comment AS z_comment, z.z_user AS z_user, z.z_klient AS z_klient FROM " + table + " z"
				+ " LEFT JOIN table_klients k ON k.kl_code = z.z_klient WHERE 1=1" + dates("z.z_date", dateBegin, dateEnd, args);
		if (!empty(klCode)) {
			sql += " AND z.z_klient = ?";
			args.add(klCode);
		}
		return query(sql + " ORDER BY z.z_date, z._id", args);
	}

	public Cursor getPKODocsList(String dateBegin, String dateEnd, String klCode) {
		return cashList("pko_docs", dateBegin, dateEnd, klCode);
	}

	public Cursor getRKODocsList(String dateBegin, String dateEnd, String klCode) {
		return cashList("rko_docs", dateBegin, dateEnd, klCode);
	}

	public Cursor getDocPKORKOData(long docId, String tableName) {
		return q("SELECT * FROM " + tableName + " WHERE _id = ?", sqlArgs(docId));
	}

	/** As saveDoc: docId 0 inserts (date now if empty, user stamped), else updates keeping an empty date. */
	public long saveDocPKORKO(long docId, String tableName, String date, String number, String comment, String sum,
			String klCode) {
		ContentValues v = new ContentValues();
		v.put("z_num", number);
		v.put("z_comment", comment);
		v.put("z_sum", sum);
		v.put("z_klient", klCode);
		return saveStamped(tableName, v, docId, "z_date", date, "z_user");
	}

	public void delPKORKO(long docId, String tableName, String docName) {
		mDb.delete(tableName, "_id = ?", sqlArgs(docId));
		unpost(docId, docName);
	}

	// ---------- reports

	private static final String ROWS_FROM = " FROM table_rowdocs r JOIN table_docs d ON d._id = r.rowdocs_docs_id"
			+ " LEFT JOIN table_goods g ON g.goods_code = r.row_goods_code";

	/** Sales (flag -1) or purchases (1) per good; [1] is the totals row with SUM at position 3. */
	public Cursor[] ProdagiZakupkiTovara(String dateBegin, String dateEnd, int flag) {
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(flag));
		String where = " WHERE d.docs_prihrash = ?" + dates("d.docs_date", dateBegin, dateEnd, args);
		Cursor[] res = new Cursor[2];
		res[0] = query("SELECT MIN(r._id) AS _id, IFNULL(g.goods_name,'') AS TOVAR, SUM(r.rowdocs_qty) AS QTY,"
				+ " SUM(r.rowdocs_sum) AS SUM, r.row_goods_code AS CODE, SUM(r.rowdocs_disk) AS DISC" + ROWS_FROM + where
				+ " GROUP BY r.row_goods_code ORDER BY TOVAR", args);
		res[1] = query("SELECT 0 AS _id, '' AS TOVAR, IFNULL(SUM(r.rowdocs_qty),0) AS QTY, IFNULL(SUM(r.rowdocs_sum),0) AS SUM,"
				+ " '' AS CODE, IFNULL(SUM(r.rowdocs_disk),0) AS DISC" + ROWS_FROM + where, args);
		return res;
	}

	/** Profit of the sales: sum - qty * purchase price; [1] has the total at position 1. */
	public Cursor[] Pribil(String dateBegin, String dateEnd) {
		ArrayList<String> args = new ArrayList<String>();
		String where = " WHERE d.docs_prihrash = -1" + dates("d.docs_date", dateBegin, dateEnd, args);
		String profit = "SUM(r.rowdocs_sum - r.rowdocs_qty*IFNULL(g.goods_inputprice,0))";
		Cursor[] res = new Cursor[2];
		res[0] = query("SELECT MIN(r._id) AS _id, IFNULL(g.goods_name,'') AS TOVAR, SUM(r.rowdocs_qty) AS QTY, "
				+ profit + " AS SUM, r.row_goods_code AS CODE" + ROWS_FROM + where
				+ " GROUP BY r.row_goods_code ORDER BY TOVAR", args);
		res[1] = query("SELECT 0 AS _id, IFNULL(" + profit + ",0) AS SUM" + ROWS_FROM + where, args);
		return res;
	}

	/** Counted (fact) against booked (uchet) inventory per good: FACT, RAZH = fact - uchet, PRICE, SUMRAS. */
	private Cursor rashogd(long uchet, long fact, String having) {
		return q("SELECT MIN(r._id) AS _id, r.row_goods_code AS CODE, IFNULL(g.goods_name,'') AS TOVAR,"
				+ " SUM(CASE WHEN r.rowdocs_docs_id = ? THEN r.rowdocs_qty ELSE 0 END) AS FACT,"
				+ " ROUND(SUM(CASE WHEN r.rowdocs_docs_id = ? THEN r.rowdocs_qty ELSE -r.rowdocs_qty END),3) AS RAZH,"
				+ " IFNULL(g.goods_price,0) AS PRICE,"
				+ " ROUND(SUM(CASE WHEN r.rowdocs_docs_id = ? THEN r.rowdocs_qty ELSE -r.rowdocs_qty END)*IFNULL(g.goods_price,0),2) AS SUMRAS"
				+ " FROM table_rowdocs r LEFT JOIN table_goods g ON g.goods_code = r.row_goods_code"
				+ " WHERE r.rowdocs_docs_id IN (?,?) GROUP BY r.row_goods_code HAVING " + having + " ORDER BY TOVAR",
				sqlArgs(fact, fact, fact, uchet, fact));
	}

	public Cursor RashogdeniaInv(long uchetDocId, long factDocId) {
		return rashogd(uchetDocId, factDocId, "RAZH <> 0");
	}

	public Cursor RashogdeniaInvNedost(long uchetDocId, long factDocId) {
		return rashogd(uchetDocId, factDocId, "RAZH < 0");
	}

	public Cursor RashogdeniaInvIzlish(long uchetDocId, long factDocId) {
		return rashogd(uchetDocId, factDocId, "RAZH > 0");
	}

	/**
	 * Goods movement card: one row per line of the movement documents, ordered by the goods id in
	 * column 0. extraWhere holds ready conditions on goods_code / goods_nomgrp.
	 */
	public Cursor[] KartaDvigeniaTovara(String dateBegin, String dateEnd, String extraWhere) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT g._id AS _id, g.goods_code AS CODE, IFNULL(g.goods_name,'') AS TOVAR, d.docs_prihrash AS PRIHRASH,"
				+ " IFNULL(r.rowdocs_qty,0) AS QTY, IFNULL(r.rowdocs_price,0) AS PRICE, IFNULL(r.rowdocs_sum,0) AS SUM,"
				+ " d._id AS DOCID, d.docs_date AS DATEDOC, d.docs_name AS DOCTYPE, d.docs_comment AS COMMENT,"
				+ " IFNULL(s.skl_name,'') AS SKLAD, IFNULL(k.kl_name,'') AS KLIENT"
				+ " FROM table_rowdocs r JOIN table_docs d ON d._id = r.rowdocs_docs_id"
				+ " JOIN table_goods g ON g.goods_code = r.row_goods_code"
				+ " LEFT JOIN table_sklads s ON s._id = d.docs_sklad LEFT JOIN table_klients k ON k.kl_code = d.docs_klient"
				+ " WHERE d.docs_prihrash <> 0" + dates("d.docs_date", dateBegin, dateEnd, args)
				+ (extraWhere == null ? "" : extraWhere) + " ORDER BY g._id, d.docs_date, r._id";
		return new Cursor[] { query(sql, args) };
	}

	// ---------- users

	public void insertAdminIfNotCreated() {
		ContentValues v = new ContentValues();
		v.put("username", "Admin");
		v.put("userpasswd", "");
		mDb.insertWithOnConflict("t_users", null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public Cursor getUserList() {
		return q("SELECT _id, username FROM t_users ORDER BY username");
	}

	public boolean userLoginOK(String user, String password) {
		return str("SELECT _id FROM t_users WHERE username = ? AND IFNULL(userpasswd,'') = ?",
				user, password == null ? "" : password).length() > 0;
	}

	/** Inserts (returns the id, -1 for an existing name) or changes the password (-1 if no such user). */
	public long createUpdateUser(String user, String password, boolean isNew) {
		ContentValues v = new ContentValues();
		v.put("userpasswd", password);
		if (isNew) {
			v.put("username", user);
			return mDb.insert("t_users", null, v);
		}
		return mDb.update("t_users", v, "username = ?", sqlArgs(user)) > 0 ? 1 : -1;
	}

	// ---------- scheduled tasks

	/** One map per task with its columns; the row id under "id". */
	public ArrayList<HashMap<String, String>> getTaskList() {
		ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
		Cursor c = q("SELECT * FROM table_tasks ORDER BY _id");
		while (c.moveToNext()) {
			HashMap<String, String> m = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				String col = c.getColumnName(i);
				m.put("_id".equals(col) ? "id" : col, c.getString(i));
			}
			res.add(m);
		}
		c.close();
		return res;
	}

	public void updTaskParams(int taskId, String isActive, String dropSinh, String startTime) {
		ContentValues v = new ContentValues();
		v.put("is_active", isActive);
		v.put("drop_sinh", dropSinh);
		v.put("start_time", startTime);
		mDb.update("table_tasks", v, "_id = ?", sqlArgs(taskId));
	}
}
