/*
 * Drives the filter and editor screens under Robolectric the way a user would. Each test starts a
 * screen with the intent its caller would build, clicks views, and answers the date dialogs and
 * the screens it starts. It then checks the texts shown, the result intent, or the saved database
 * rows. The static helpers read the current date dialog and ListView rows, and return a result to
 * an activity for the screen it just started. A shadow makes showDialog(int, Bundle) reach the
 * activity's own dialog code with its Bundle.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static ua.lorletor.kassir.CashAndImportJobsTest.*;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ua.lorletor.kassir.utils.DateHelper;

/** OtborActivity, FilterActivitu in its three modes, DopRekForm, DocShapka and SuperDocActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest {

	/**
	 * Date part of the current timestamp in the yyyy-MM-dd form the assertions use. A date dialog
	 * opened with no date set starts on it.
	 */
	static final String TODAY = DateHelper.getNowFormatedDate().substring(0, 10);
	Application app;

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** The date dialog now shown: checks its start date, picks another and presses OK. */
	static void pickDate(String shown, int y, int m0, int d) {
		// The dialog the tapped row or button just opened; a cast failure here means it was not a
		// date dialog.
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		android.widget.DatePicker p = dlg.getDatePicker();
		// DatePicker months are zero-based, so callers pass m0 that way. For example,
		// pickDate(TODAY, 2024, 2, 5) leaves the screen showing 2024-03-05.
		assertEquals(shown, DateHelper.formatFromPicker(p.getYear(), p.getMonth(), p.getDayOfMonth()));
		dlg.updateDate(y, m0, d);
		// The positive button runs the activity's date listener; idling then applies any UI
		// updates it posted.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Idles first so the list has laid out its children. getChildAt counts visible children, so
	 * pos matches the adapter position only while the list is unscrolled.
	 */
	static View row(ListView lv, int pos) {
		idle();
		return lv.getChildAt(pos);
	}

	/**
	 * The row's value lives in its val1 TextView; an empty string means the row was cleared.
	 */
	static String rowValue(ListView lv, int pos) {
		return ((TextView) row(lv, pos).findViewById(R.id.val1)).getText().toString();
	}

	/**
	 * Takes the intent of the screen just started and delivers RESULT_OK with the given data, as
	 * if that screen had returned. The asked intent is returned so the test can check which screen
	 * was called and with what extras.
	 */
	static Intent answer(Activity a, Intent result) {
		Intent asked = next(a);
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
		return asked;
	}

	/** Robolectric's showDialog(int, Bundle) calls only onCreateDialog(int); this runs Android's, which passes the Bundle. */
	@Implements(Activity.class)
	public static class PlatformShowDialog extends ShadowActivity {
		/**
		 * The activity this shadow stands beside, needed to call its real method.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct reflector call runs Activity's own showDialog(int, Bundle), bypassing
			// this shadow and so avoiding recursion.
			return reflector(Direct.class, real).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	/**
	 * Needs the shadow so the date dialogs opened from OtborActivity receive their Bundle.
	 */
	@Test
	@Config(shadows = PlatformShowDialog.class)
	public void goodsMovementFilter() {
		// GoodsActivity's "Карточка товара" opens the report with the good
		Intent gi = new Intent(app, ReportsSuper.class).putExtra("goods_id", 1L).putExtra("goods_code", "7").putExtra("goods_name", "Мыло");
		// Started with the goods extras, so the report's filter opens with the good already set.
		ReportsSuper rep = start(ReportsSuper.class, gi);
		rep.findViewById(R.id.repsuperactions).performClick();
		Intent oi = next(rep);
		OtborActivity ot = start(OtborActivity.class, oi);
		ListView lv = (ListView) ot.findViewById(R.id.otborListView);
		// Rows are start date, end date, good and group, in that order; row 2 already holds the
		// good from the report's extras.
		assertEquals(4, lv.getCount());
		assertEquals("Мыло", rowValue(lv, 2));

		row(lv, 0).performClick();
		pickDate(TODAY, 2024, 2, 5);
		row(lv, 1).performClick();
		// Month 2 is March, so the end date becomes 2024-03-31; the second opening expects its
		// dialog to start there.
		pickDate(TODAY, 2024, 2, 31);
		assertEquals("2024-03-05", rowValue(lv, 0));
		row(lv, 3).performClick();
		Intent asked = answer(ot, new Intent().putExtra("oID", "3").putExtra("oName", "Напитки"));
		assertEquals(NomenGroupsActivity.class.getName(), asked.getComponent().getClassName());
		// forpodbor 1 asks the group list to return a pick instead of opening for editing.
		assertEquals(1, asked.getIntExtra("forpodbor", 0));
		assertEquals("Напитки", rowValue(lv, 3));
		// Each row's clear button empties just that row's value.
		row(lv, 2).findViewById(R.id.clearbtn).performClick();
		assertEquals("", rowValue(lv, 2));
		ot.findViewById(R.id.btnsetSuperFiltr).performClick();
		assertTrue(ot.isFinishing());
		// Hands the filter's result to the report, as returning from OtborActivity would.
		shadowOf(rep).receiveResult(oi, shadowOf(ot).getResultCode(), shadowOf(ot).getResultIntent());
		assertEquals("Группа: Напитки", text(rep, R.id.rep_supertitle_param));

		// opened again it carries the dates: the end date's dialog starts from its value (key "date1")
		rep.findViewById(R.id.repsuperactions).performClick();
		oi = next(rep);
		ot = start(OtborActivity.class, oi);
		lv = (ListView) ot.findViewById(R.id.otborListView);
		row(lv, 1).performClick();
		// Month 3 is April, so the end date becomes 2024-04-30. The start date stays 2024-03-05,
		// carried over from the first opening.
		pickDate("2024-03-31", 2024, 3, 30);
		row(lv, 2).performClick();
		asked = answer(ot, new Intent().putExtra("oCode", "8").putExtra("oName", "Сок"));
		// The good row opens the goods list, and its oCode answer becomes goods_code "8".
		assertEquals(GoodsActivity.class.getName(), asked.getComponent().getClassName());
		ot.findViewById(R.id.btnsetSuperFiltr).performClick();
		Intent res = shadowOf(ot).getResultIntent();
		assertEquals("2024-03-05", res.getStringExtra("dateBegin"));
		assertEquals("2024-04-30", res.getStringExtra("dateEnd"));
		assertEquals("8", res.getStringExtra("goods_code"));
		// The group code "3" is the oID picked in the first opening, kept across the reopening.
		assertEquals("3", res.getStringExtra("nomgrp_code"));
		shadowOf(rep).receiveResult(oi, Activity.RESULT_OK, res);
		assertEquals("Товар: Сок\nГруппа: Напитки", text(rep, R.id.rep_supertitle_param));
	}

	/** Home, Отчеты, report variant, Меню, the filter item. */
	Intent reportFilter(int variant) {
		KassirMainActivity home = start(KassirMainActivity.class, null);
		tap(home, R.string.db_reports);
		// The report list is started with the intent the home screen's Reports tap produced.
		Reports rep = start(Reports.class, next(home));
		((Spinner) rep.findViewById(R.id.repvariant_spinner)).setSelection(variant);
		rep.findViewById(R.id.repactions).performClick();
		// Item 0 of the actions menu is the one that starts the filter screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// The intent for FilterActivitu, set up for the chosen report variant.
		return next(rep);
	}

	@Test
	public void reportFilterPeriod() {
		// Variant 0 asks for a period, so the date row shows and the inventory pickers are hidden.
		FilterActivitu f = start(FilterActivitu.class, reportFilter(0));
		assertEquals(View.VISIBLE, f.findViewById(R.id.laydate1).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.filtr_factinvent).getVisibility());
		f.findViewById(R.id.filtr_date1).performClick();
		// Month 0 is January, so date1 becomes 2024-01-02; date2 is left untouched and stays
		// today.
		pickDate(TODAY, 2024, 0, 2);
		tap(f, android.R.string.ok);
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals("2024-01-02", shadowOf(f).getResultIntent().getStringExtra("date1"));
		assertEquals(TODAY, shadowOf(f).getResultIntent().getStringExtra("date2").substring(0, 10));
	}

	@Test
	public void reportFilterInventoriesPickedFromDocList() {
		// Two inventories and one Приход document; the pickers must offer only the inventories.
		long fact = db().saveDoc("Инвентаризация", "Факт", "0", "0", 0, "", 0, "", 0);
		long uchet = db().saveDoc("Инвентаризация", "Учет", "0", "0", 0, "", 0, "", 0);
		db().saveDoc("Приход", "Чужой", "0", "0", 0, "", 1, "", 0);
		FilterActivitu f = start(FilterActivitu.class, reportFilter(3));
		assertEquals(View.GONE, f.findViewById(R.id.laydate1).getVisibility());
		// Pass 0 picks the fact inventory from row 0, and pass 1 picks the accounting one from row
		// 1. Each pick's DocList result is returned to the filter.
		for (int which = 0; which < 2; which++) {
			f.findViewById(which == 0 ? R.id.filtr_factinvent : R.id.filtr_uchetinvent).performClick();
			Intent asked = next(f);
			DocList dl = start(DocList.class, asked);
			ListView lv = (ListView) dl.findViewById(R.id.docListView);
			assertEquals(2, lv.getCount()); // the inventories only
			clickRow(lv, which);
			assertTrue(dl.isFinishing());
			shadowOf(f).receiveResult(asked, shadowOf(dl).getResultCode(), shadowOf(dl).getResultIntent());
		}
		assertEquals("Факт", text(f, R.id.filtr_factinvent));
		tap(f, android.R.string.ok);
		Intent res = shadowOf(f).getResultIntent();
		assertEquals(fact, res.getLongExtra("inventFactID", 0));
		assertEquals(uchet, res.getLongExtra("inventUchetID", 0));
		assertEquals("Учет", res.getStringExtra("uchetInvTitle"));
	}

	@Test
	public void goodsListFilterBalancesAndGroup() {
		KassirMainActivity home = start(KassirMainActivity.class, null);
		home.findViewById(R.id.btnGoodsList).performClick();
		GoodsActivity goods = start(GoodsActivity.class, next(home));
		goods.findViewById(R.id.filterpaneltitle).performClick();
		FilterActivitu f = start(FilterActivitu.class, next(goods));
		// In the goods-list mode there is no period row, but there is a stock checkbox.
		assertEquals(View.GONE, f.findViewById(R.id.laydate1).getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.checkbox_ostatki).getVisibility());
		f.findViewById(R.id.checkbox_ostatki).performClick();
		f.findViewById(R.id.filtr_nomgrp).performClick();
		answer(f, new Intent().putExtra("oID", "4").putExtra("oName", "Напитки"));
		assertEquals("Напитки", text(f, R.id.filtr_nomgrp));
		tap(f, android.R.string.ok);
		Intent res = shadowOf(f).getResultIntent();
		assertTrue(res.getBooleanExtra("filtr_ostatki", false));
		assertEquals(4L, res.getLongExtra("nomenGroupID", -1));
		assertEquals("Напитки", res.getStringExtra("nomenGroupName"));
		// Clearing the group sends 0, not the -1 default, so the extra is still present after
		// clearing.
		f.findViewById(R.id.btnClearNomGrp).performClick();
		tap(f, android.R.string.ok);
		assertEquals(0L, shadowOf(f).getResultIntent().getLongExtra("nomenGroupID", -1));
	}

	@Test
	public void defineExtraAttribute() {
		// as the goods card's "add" starts it
		Intent i = new Intent(app, DopRekForm.class).putExtra("id", 5L).putExtra("oTableName", "table_goods");
		DopRekForm f = start(DopRekForm.class, i);
		assertEquals("table_goods", text(f, R.id.doprek_owner));
		((EditText) f.findViewById(R.id.doprek_name)).setText("Срок");
		f.findViewById(R.id.doprek_type).performClick();
		// Item 1 of the type menu is saved as the type "Date".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		f.findViewById(R.id.doprek_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		// Concatenating with '|' checks name, type and owner in one single-row query.
		assertEquals("Срок|Date|table_goods",
				sql1("SELECT drr_name || '|' || drr_type || '|' || drr_ownertable FROM table_doprekvizitsref"));
	}

	@Test
	public void standaloneHeaderEditor() {
		long id = db().saveDoc("Приход", "№ 1", "0", "0", 0, "2024-03-15 09:05:30", 1, "", 0);
		// the extras the document screen gives its header editor
		Intent i = new Intent(app, DocShapka.class).putExtra("id", id).putExtra("oDate", "2024-03-15 09:05:30")
				.putExtra("oKlient", "").putExtra("oComment", "№ 1").putExtra("SkladID", 0L);
		DocShapka sh = start(DocShapka.class, i);
		assertEquals("№ 1", text(sh, R.id.shapka_comment));
		sh.findViewById(R.id.shapka_setdate).performClick();
		// The dialog starts on the document's date; picking month 3 day 1 gives April 1. The time
		// 09:05:30 is kept, so the field shows 2024-04-01 09:05:30.
		pickDate("2024-03-15", 2024, 3, 1);
		assertEquals("2024-04-01 09:05:30", text(sh, R.id.shapka_date));
		sh.findViewById(R.id.shapka_sklad).performClick();
		// The warehouse pick's SkladID 3 is what the save writes to docs_sklad.
		answer(sh, new Intent().putExtra("SkladID", 3L).putExtra("oName", "Склад 3"));
		sh.findViewById(R.id.shapka_klient).performClick();
		// The client pick's oCode "12", not its name, is what lands in docs_klient.
		answer(sh, new Intent().putExtra("oCode", "12").putExtra("oName", "Иванов"));
		((EditText) sh.findViewById(R.id.shapka_comment)).setText("№ 2");
		sh.findViewById(R.id.shapka_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sh).getResultCode());
		// One query checks comment, client, date and warehouse together, in the order written by
		// the save.
		assertEquals("№ 2|12|2024-04-01 09:05:30|3", sql1("SELECT docs_comment || '|' || docs_klient || '|' || docs_date"
				+ " || '|' || docs_sklad FROM table_docs WHERE _id = ?", "" + id));
	}

	@Test
	public void otherDocumentEditorAddsScannedLine() throws Exception {
		String code = newGood("Мыло", "2.5");
		db().newBarcode(code, "4820000000011");
		long id = db().saveDoc("Инвентаризация", "№ 1", "0", "0", 0, "", 0, "", 0);
		Intent i = new Intent(app, SuperDocActivity.class).putExtra("docid", id).putExtra("docname", "Инвентаризация");
		// setup() runs create, start and resume, so the barcode field is ready to take input.
		SuperDocActivity sd = Robolectric.buildActivity(SuperDocActivity.class, i).setup().get();
		EditText bar = (EditText) sd.findViewById(R.id.inputBarcodeFocusText);
		bar.setText("4820000000011");
		// IME_NULL is the editor action the field handles as "barcode entered", so one line is
		// added.
		bar.onEditorAction(EditorInfo.IME_NULL);
		assertEquals(1, ((ListView) sd.findViewById(R.id.docObjListView)).getAdapter().getCount());
		// With a single line from a good priced 2.5, the total shows 2.50 with two decimals.
		assertEquals("2.50", text(sd, R.id.valueTotal));
		assertEquals(code, sql1("SELECT row_goods_code FROM table_rowdocs WHERE rowdocs_docs_id = ?", "" + id));
		// lines from an xls (code in column B, qty in D); the progress dialog is gone when they are in, leaving no thread
		writeXls("sd.xls", new String[][] { { "", code, "Мыло", "2" } });
		sd.findViewById(R.id.buttonexcel).performClick();
		pickFile("sd.xls");
		// The import shows a progress dialog that must be closed once the rows are added.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ExchangeJobsTest.noWorkerLeft(SuperDocActivity.class);
		// The xls row adds a second line next to the scanned one.
		assertEquals(2, ((ListView) sd.findViewById(R.id.docObjListView)).getAdapter().getCount());
	}
}
