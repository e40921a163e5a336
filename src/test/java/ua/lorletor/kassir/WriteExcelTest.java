/*
 * Checks WriteExcel's output by reading it back, both through ReadExcel and through jxl directly.
 * The first test writes two documents with one WriteExcel, calling setOutputFile, init, the cell
 * writers and close in that order for each file, then reads the second file. The second test
 * builds a receipt template at 89Account/tmplts/check.xls, fills it through initCheck and
 * replaceInTmpltLabel, and checks the saved file. Both write under Robolectric's external storage
 * directory.
 */
package ua.lorletor.kassir;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WriteExcelTest {

	// a document as exportToExcel writes it is read back by ReadExcel.read (fillDocFromExcel: code, qty);
	// one instance writes several files (ExpImpActivity), each starting anew
	@Test
	public void documentReadsBack() throws Exception {
		// The 89Account folder is created first because WriteExcel writes straight to a path
		// inside it.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/89Account/";
		new File(dir).mkdirs();
		WriteExcel w = new WriteExcel();
		String[][] docs = {{"A1", "Молоко", "2"}, {"B2", "Хлеб", "1.5"}};
		// Using one instance for both files checks that close followed by setOutputFile and init
		// starts a new workbook rather than adding to the previous one.
		for (int d = 0; d < docs.length; d++) {
			w.setOutputFile(dir + "doc" + d + ".xls");
			WritableSheet sh = w.init("Sheet1");
			w.addlabelNoBorder(sh, 2, 0, "Расх 1  2024-01-02");
			w.setDoubleHeight(0);
			w.addLabelCenter(sh, 1, 2, "Код");
			w.addLabelCenter(sh, 3, 2, "Кол-во");
			w.addLabel(sh, 1, 3, docs[d][0]);
			w.addLabel(sh, 2, 3, docs[d][1]);
			w.addNumber3(sh, 3, 3, Double.parseDouble(docs[d][2]));
			w.addNumber2(sh, 4, 3, 10.5);
			w.addlabelNoBorder(sh, 4, 4, "Итого");
			w.addNumber2Total(sh, 5, 4, 21);
			w.close();
		}
		ReadExcel r = new ReadExcel();
		r.setInputFile(dir + "doc1.xls");
		String[][] rows = r.read();
		// read returns rows 0 to 4, the last row written, so there are 5. For each row it gives
		// the code column (1) at index 0 and the quantity column (3) at index 1, which is why row
		// 3 yields B2 and 1.5.
		assertEquals(5, rows.length);
		assertEquals("Код", rows[2][0]);
		assertEquals("B2", rows[3][0]);
		assertEquals(1.5, Double.parseDouble(rows[3][1]), 1e-9);
		// The name is checked through jxl because ReadExcel does not return that column.
		assertEquals("Хлеб", Workbook.getWorkbook(new File(dir + "doc1.xls")).getSheet(0).getCell(2, 3).getContents());
	}

	// the receipt from 89Account/tmplts/check.xls: header keys replaced, footer sheet given, then dropped
	@Test
	public void receiptFromTemplate() throws Exception {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/89Account/";
		// The template has a header cell with two keys and a line row of three placeholders.
		writeCheckTemplate(dir, "Чек № [numdoc] от [datedoc]", "[tovar]", "[qty]");

		WriteExcel w = new WriteExcel();
		w.setOutputFile(dir + "Расх_7.xls");
		WritableSheet sh = w.initCheck("Sheet1");
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("[numdoc]", "7");
		keys.put("[datedoc]", "02.01.2024");
		// The keys are replaced inside the named Shapka area, so [numdoc] becomes 7 and [datedoc]
		// becomes 02.01.2024.
		w.replaceInTmpltLabel(sh, w.getWorkbook().findByName("Shapka"), keys);
		// The Stroka area is still on row 2 and the footer text is still unreplaced, which shows
		// initCheck brought over both sheets and their names.
		assertEquals(2, w.getWorkbook().findByName("Stroka")[0].getTopLeft().getRow());
		assertEquals("Итого: [total]", w.excelSheetSecond.getWritableCell(0, 0).getContents());
		((Label) sh.getWritableCell(0, 2)).setString("Молоко");
		w.addNumber3(sh, 1, 2, 2);
		// Removing sheet 1 drops the footer before writing, leaving a receipt with a single sheet.
		w.getWorkbook().removeSheet(1);
		w.close();

		Workbook out = Workbook.getWorkbook(new File(dir + "Расх_7.xls"));
		assertEquals(1, out.getNumberOfSheets());
		Sheet res = out.getSheet(0);
		assertEquals("Чек № 7 от 02.01.2024", res.getCell(0, 0).getContents());
		assertEquals("Молоко", res.getCell(0, 2).getContents());
		assertEquals(2, Double.parseDouble(res.getCell(1, 2).getContents()), 1e-9);
	}

	/** 89Account/tmplts/check.xls: the header line, one line row of these cells, and the footer sheet. */
	static void writeCheckTemplate(String dir, String header, String... lineCells) throws Exception {
		new File(dir + "tmplts").mkdirs();
		WritableWorkbook t = Workbook.createWorkbook(new File(dir + "tmplts/check.xls"));
		WritableSheet s0 = t.createSheet("Чек", 0);
		s0.addCell(new Label(0, 0, header));
		int col = 0;
		for (String c : lineCells)
			s0.addCell(new Label(col++, 2, c));
		WritableSheet s1 = t.createSheet("Подвал", 1);
		s1.addCell(new Label(0, 0, "Итого: [total]"));
		// last is the last column the line cells use, so all three named areas span columns 0 to
		// last; with three cells that is 0 to 2.
		int last = lineCells.length - 1;
		t.addNameArea("Shapka", s0, 0, 0, last, 0);
		t.addNameArea("Stroka", s0, 0, 2, last, 2);
		t.addNameArea("Podval", s1, 0, 0, last, 0);
		// jxl saves the workbook only on write, which must come before close.
		t.write();
		t.close();
	}
}
