package ua.lorletor.kassir.db;

import java.io.File;

import ua.lorletor.kassir.Reports;
import ua.lorletor.kassir.WriteExcel;
import ua.lorletor.kassir.utils.DateHelper;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

/**
 * Reports made without a screen, for the scheduled tasks.
 */
public class StaticReports {

	/**
	 * Today's sales per good, the sheet of Reports.exportToExcel, in
	 * 89Account/reports/prodagi_<date>.xls. Returns the file, or null on failure.
	 */
	public static File Prodagi(Context ctx) {
		String today = DateHelper.getNowFormatedDate();
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/reports/");
		dir.mkdirs();
		File file = new File(dir, "prodagi_" + today + ".xls");
		Cursor[] c = DBConnector.instance(ctx.getApplicationContext()).ProdagiZakupkiTovara(today, today, -1);
		Cursor cur = c[0];
		c[1].close();
		WriteExcel docSheet = new WriteExcel();
		try {
			docSheet.setOutputFile(file.getPath());
			Reports.writeSales(docSheet, cur, "Продажи за период c " + today + " по " + today);
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			cur.close();
		}
		return file;
	}
}
