/*
 * Walks through the reference-book screens reached from the home screen: nomenclature groups,
 * clients, warehouses and users. Each test adds entries through the UI, edits them and checks the
 * result in the list or the database. Groups and warehouses also test that deletion is refused
 * while goods or documents refer to an entry. Clients and warehouses test pick mode, opened with
 * forpodbor, which returns the tapped entry to the caller. The UI helpers come by static import
 * from GoodsJobsTest, whose screens list is cleared along with the database.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.lorletor.kassir.GoodsJobsTest.*;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** The reference books: groups, clients, warehouses, users, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceJobsTest {

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		// screens is static state from GoodsJobsTest; clearing it keeps screens from an earlier
		// test out of this one.
		screens.clear();
	}

	// Groups added, edited, deleted (not while goods use one), imported from xls

	@Test
	public void nomenclatureGroups() throws Exception {
		NomenGroupsActivity g = open(NomenGroupsActivity.class, tap(home(), R.id.btnNomGrpList));
		tap(g, R.id.btnAddnewEl);
		input("Молочное");
		tap(g, R.id.btnAddnewEl);
		input("Хлеб");
		ListView l = rows(g, R.id.typeListView, 2);
		click(l, 1);
		input("Хлебное");
		assertEquals("Хлебное", cell(l, 1, "ng_name"));
		// A goods item is put in the first group, so that group now has a reference.
		good("Молоко", 25, "0", l.getAdapter().getItemId(0), null);
		longPress(l, 0);
		// Item 2 of the row's context menu deletes. The referenced group is kept and a toast
		// explains why.
		menuItem(2);
		ok();
		assertEquals("Есть ссылки. Удаление невозможно!", toast());
		// The second group has no goods, so deleting it leaves one row.
		longPress(l, 1);
		menuItem(2);
		ok();
		rows(g, R.id.typeListView, 1);

		// the first column of an xls file: new names become groups
		CashAndImportJobsTest.writeXls("groups.xls", new String[][] { { "Молочное" }, { "Овощи" }, { "" }, { "Фрукты" } });
		pickFile(g, "groups.xls");
		// Молочное already exists and the blank cell is skipped, so only Овощи and Фрукты are
		// added: 1 + 2 = 3 rows, with Фрукты third.
		assertEquals("Фрукты", cell(rows(g, R.id.typeListView, 3), 2, "ng_name"));
		Thread.sleep(200); // the progress dialog, wherever shown, is gone for good
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		// a file that is no workbook
		Files.write(new File(Environment.getExternalStorageDirectory(), "89Account/bad.xls").toPath(), "a;b".getBytes());
		pickFile(g, "bad.xls");
		assertEquals("Ошибка чтения файла!", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static void pickFile(NomenGroupsActivity g, String name) {
		// The group screen's excel button starts the file choice, and the name is picked through
		// CashAndImportJobsTest's helper.
		tap(g, R.id.btnexcelnomgrp);
		CashAndImportJobsTest.pickFile(name);
	}

	// Clients added, searched, edited on their card, picked

	@Test
	public void clients() throws Exception {
		good("Молоко", 25, "0", 0, "4820000000017");
		KlientsActivity k = open(KlientsActivity.class, tap(home(), R.id.btnKlientsList));
		for (String name : new String[] { "Петров", "Иванов" }) {
			KlientElemActivity el = open(KlientElemActivity.class, tap(k, "Добавить"));
			type(el, R.id.klientelement_name, name);
			type(el, R.id.klientelement_phone, "123");
			tap(el, R.id.klientelement_save);
			assertTrue(el.isFinishing());
			back(k);
		}
		rows(k, R.id.klientsListView, 2);
		// ПЕТ matches Петров although the case differs, leaving one row.
		type(k, R.id.klientsLikeSearch, "ПЕТ");
		ListView l = rows(k, R.id.klientsListView, 1);
		assertEquals("Петров", cell(l, 0, "kl_name"));
		click(l, 0);
		ViewPagerFragKlients card = open(ViewPagerFragKlients.class, next(k));
		assertEquals("Петров", text(card, R.id.klientelement_name));
		// A client just created has no barcodes on its card.
		rows(card, R.id.barcodeskListView, 0);
		type(card, R.id.klientelement_email, "petrov@mail.example");
		tap(card, R.id.klientelement_save);
		assertTrue(card.isFinishing());
		// The saved e-mail is read back from the database by the row's client code.
		assertEquals("petrov@mail.example", db().getKlientMail(cell(l, 0, "kl_code")));
		// a document picks a client
		KlientsActivity pick = open(KlientsActivity.class, new Intent(app(), KlientsActivity.class).putExtra("forpodbor", 1));
		l = rows(pick, R.id.klientsListView, 2);
		click(l, 0);
		// Иванов is first in the list although it was added second.
		assertEquals("Иванов", shadowOf(pick).getResultIntent().getStringExtra("oName"));
		assertEquals(cell(l, 0, "kl_code"), shadowOf(pick).getResultIntent().getStringExtra("oCode"));
	}

	// Warehouses added, edited, deleted (not while documents use one), picked

	@Test
	public void warehouses() throws Exception {
		SkladListActivity s = open(SkladListActivity.class, tap(home(), R.id.btnSkladsList));
		for (String name : new String[] { "Основной", "Запасной" }) {
			SkladElemActivity el = open(SkladElemActivity.class, tap(s, R.id.skladaction));
			type(el, R.id.skladelement_name, name);
			tap(el, R.id.skladelement_save);
			assertTrue(el.isFinishing());
			back(s);
		}
		ListView l = rows(s, R.id.skladListView, 2);
		// Row 1 is Основной, the first one added. Its id is kept for the document and for the pick
		// result.
		long main = l.getAdapter().getItemId(1);
		click(l, 1);
		SkladElemActivity el = open(SkladElemActivity.class, next(s));
		assertEquals("Основной", text(el, R.id.skladelement_name));
		type(el, R.id.skladelement_email, "sklad@mail.example");
		tap(el, R.id.skladelement_save);
		back(s);
		assertEquals("sklad@mail.example", cell(l, 1, "skl_email"));
		// A receipt document on this warehouse gives it a reference, so the delete that follows is
		// refused.
		docLine("Приход", 1, main, "1", 1, 1);
		longPress(l, 1);
		menuItem(2);
		ok();
		assertEquals("Есть ссылки. Удаление невозможно!", toast());
		// Запасной in row 0 has no documents and is deleted.
		longPress(l, 0);
		menuItem(2);
		ok();
		rows(s, R.id.skladListView, 1);
		// a document picks a warehouse
		SkladListActivity pick = open(SkladListActivity.class, new Intent(app(), SkladListActivity.class).putExtra("forpodbor", 1));
		l = rows(pick, R.id.skladListView, 1);
		click(l, 0);
		// Pick mode returns the warehouse id as the SkladID extra, together with its name.
		assertEquals(main, shadowOf(pick).getResultIntent().getLongExtra("SkladID", 0));
		assertEquals("Основной", shadowOf(pick).getResultIntent().getStringExtra("oName"));
	}

	// Users listed, added, password changed, rights screen

	@Test
	public void users() throws Exception {
		UserListActivity u = open(UserListActivity.class, tap(home(), R.id.btnUsersList));
		// A fresh database holds a single user, Admin.
		ListView l = rows(u, R.id.userListView, 1);
		assertEquals("Admin", cell(l, 0, "username"));
		UserObjActivity add = open(UserObjActivity.class, tap(u, "Добавить"));
		type(add, R.id.server_login, "Кассир");
		type(add, R.id.server_password, "1");
		type(add, R.id.server_repeatpassword, "2");
		tap(add, R.id.btnRegister);
		// A repeat password that differs is refused with the act_passnomatch message.
		assertEquals(add.getString(R.string.act_passnomatch), toast());
		type(add, R.id.server_repeatpassword, "1");
		tap(add, R.id.btnRegister);
		assertEquals("OK!", text(add, R.id.server_response));
		assertTrue(db().userLoginOK("Кассир", "1"));
		back(u);
		l = rows(u, R.id.userListView, 2);
		// a new, empty password is asked about first
		click(l, 1);
		UserObjActivity ed = open(UserObjActivity.class, next(u));
		assertEquals("Кассир", text(ed, R.id.server_login));
		// Saving with the empty password asks for confirmation first. Once confirmed, the user
		// logs in with an empty password.
		tap(ed, R.id.btnRegister);
		ok();
		assertEquals("OK!", text(ed, R.id.server_response));
		assertTrue(db().userLoginOK("Кассир", ""));
		// The rights screen receives the user's name in the mUserName extra.
		UserRightsActivity r = open(UserRightsActivity.class, tap(ed, R.id.btnRyles));
		assertEquals("Кассир", r.getIntent().getStringExtra("mUserName"));
		assertEquals(r.getString(R.string.rules_help), text(r, R.id.ruleshelp));
	}
}
