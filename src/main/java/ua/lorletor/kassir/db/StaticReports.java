package ua.lorletor.kassir.db;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.write.WritableSheet;
import ua.lorletor.kassir.WriteExcel;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

/**
 * Reports made without a screen, for the scheduled tasks.
 */
public class StaticReports {

	/**
	 * Today's sales per good, laid out as Reports.exportToExcel does, in
	 * 89Account/reports/prodagi_<date>.xls. Returns the file, or null on failure.
	 */
	public static File Prodagi(Context ctx) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/reports/");
		dir.mkdirs();
		File file = new File(dir, "prodagi_" + today + ".xls");
		Cursor[] c = DBConnector.instance(ctx.getApplicationContext()).ProdagiZakupkiTovara(today, today, -1);
		Cursor cur = c[0];
		c[1].close();
		WriteExcel docSheet = new WriteExcel();
		try {
			docSheet.setOutputFile(file.getPath());
			WritableSheet excelSheet = docSheet.init("Test");
			docSheet.addlabelNoBorder(excelSheet, 2, 0, "Продажи за период c " + today + " по " + today);
			int row = 2, col = 1;
			docSheet.setDoubleHeight(0);
			// шапка
			docSheet.addLabelCenter(excelSheet, col, row, "Код");
			docSheet.addLabelCenter(excelSheet, col + 1, row, "Наименование товара");
			docSheet.addLabelCenter(excelSheet, col + 2, row, "Кол-во");
			docSheet.addLabelCenter(excelSheet, col + 3, row, "Сумма");
			docSheet.addLabelCenter(excelSheet, col + 4, row, "Скидка");
			row++;
			col = 2; // колонка наименования
			double totSum = 0d, totDiskount = 0d;
			while (cur.moveToNext()) {
				docSheet.addLabel(excelSheet, 1, row, cur.getString(cur.getColumnIndex("CODE")));
				String tovar = cur.getString(cur.getColumnIndex("TOVAR"));
				docSheet.addLabel(excelSheet, col, row, tovar);
				docSheet.addNumber3(excelSheet, col + 1, row, cur.getFloat(cur.getColumnIndex("QTY")));
				double sum = cur.getFloat(cur.getColumnIndex("SUM"));
				docSheet.addNumber2(excelSheet, col + 2, row, sum);
				totSum += sum;
				double disc = cur.getFloat(cur.getColumnIndex("DISC"));
				docSheet.addNumber2(excelSheet, col + 3, row, disc);
				totDiskount += disc;
				if (tovar.length() > 30) docSheet.setDoubleHeight(row);
				row++;
			}
			// итог
			docSheet.addlabelNoBorder(excelSheet, col + 1, row, "Итого");
			docSheet.addNumber2Total(excelSheet, col + 2, row, totSum);
			docSheet.addNumber2Total(excelSheet, col + 3, row, totDiskount);
			docSheet.close();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			cur.close();
		}
		return file;
	}
}
