/*
 * Runs the goods screens end to end under Robolectric: the list's search and filter, new goods and
 * cards, deletion, photos, the movement report, and picking a good for a document. Tests open
 * screens through open(), which keeps each controller in screens. answer() then pauses, stops and
 * restarts the caller, delivers a started screen's result and resumes it, in the order Android
 * uses. Data helpers write goods, groups and document lines straight through DBConnector before
 * any screen opens. The camera is played by shoot() and the gallery by the Media provider.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.*;
import android.widget.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import ua.lorletor.kassir.db.DBConnector;

/** The goods jobs run as a user runs them; the steps are shared with ReferenceJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobsTest {

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		// screens and Media.ids are static, so they are cleared to drop activities and ids left by
		// earlier tests.
		screens.clear();
		Media.ids.clear();
		// Registers Media under MediaStore's authority, so the app's gallery queries and deletes
		// go to Media.ids.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Photos are written under external storage at photoDir(), which the assertions build
		// paths from.
		prefs().putString("photoDir", photoDir()).commit();
	}

	// Goods list: search as you type, filter by stock and group

	@Test
	public void goodsListSearchAndFilter() throws Exception {
		long grp = group("Молочное");
		good("Молоко", 25, "3", grp, "4820000000017");
		good("Кефир", 30, "0", grp, null);
		good("Хлеб", 12, "5", 0, null);
		GoodsActivity goods = open(GoodsActivity.class, tap(home(), R.id.btnGoodsList));
		rows(goods, R.id.goodsListView, 3);
		// The search matches Молоко only, regardless of letter case; clearing it brings back all
		// three goods.
		type(goods, R.id.goodsLikeSearch, "МОЛ");
		assertEquals("Молоко", cell(rows(goods, R.id.goodsListView, 1), 0, "goods_name"));
		type(goods, R.id.goodsLikeSearch, "");
		rows(goods, R.id.goodsListView, 3);
		Intent f = tap(goods, R.id.filterpaneltitle);
		FilterActivitu filter = open(FilterActivitu.class, f);
		// The stock filter drops Кефир, whose balance is "0". The group picked next drops Хлеб,
		// which has group 0, leaving only Молоко.
		filter.findViewById(R.id.checkbox_ostatki).performClick();
		Intent p = tap(filter, R.id.filtr_nomgrp);
		NomenGroupsActivity groups = open(NomenGroupsActivity.class, p);
		// The group list holds only Молочное, so row 0 is that group.
		click(rows(groups, R.id.typeListView, 1), 0);
		reply(filter, p, groups);
		tap(filter, "OK");
		reply(goods, f, filter);
		assertEquals("Молоко", cell(rows(goods, R.id.goodsListView, 1), 0, "goods_name"));
		// The filter panel's title joins the stock label and the chosen group on two lines.
		assertEquals(goods.getString(R.string.filtr_ostatki) + "\n Ном.Группа: Молочное", text(goods, R.id.filterpaneltitle));
	}

	// New good with prices, group, barcode; a barcode in use is refused

	@Test
	public void newGoodWithGroupAndBarcode() throws Exception {
		long grp = group("Хлебное");
		good("Батон", 10, "1", 0, "4820000000024");
		GoodsActivity goods = open(GoodsActivity.class, tap(home(), R.id.btnGoodsList));
		GoodElemActivity el = open(GoodElemActivity.class, tap(goods, "Добавить"));
		type(el, R.id.goodelement_name, "Хлеб Белый");
		type(el, R.id.goodelement_price, "12.50");
		type(el, R.id.goodelement_bar, "4820000000031");
		Intent p = tap(el, R.id.goodelement_group);
		NomenGroupsActivity groups = open(NomenGroupsActivity.class, p);
		click(rows(groups, R.id.typeListView, 1), 0);
		reply(el, p, groups);
		assertEquals("Хлебное", text(el, R.id.goodelement_group));
		tap(el, R.id.goodelement_save);
		assertTrue(el.isFinishing());
		// Looked up by lower-case name within the picked group; column 3 is the price saved from
		// "12.50".
		assertEquals(12.5, Double.parseDouble(one(db().getAllGoods("хлеб белый", false, grp), 3)), 0);
		assertEquals("Хлеб Белый", one(db().getGoodByBarcode("4820000000031"), 1));
		// Батон's barcode: a toast, the screen stays; another barcode saves that same good
		el = open(GoodElemActivity.class, tap(goods, "Добавить"));
		type(el, R.id.goodelement_name, "Батон нарезной");
		type(el, R.id.goodelement_bar, "4820000000024");
		tap(el, R.id.goodelement_save);
		// 4820000000024 already belongs to Батон, so saving is refused with a toast. The card
		// stays open with its typed fields.
		assertEquals(el.getString(R.string.db_barcode_exist), toast());
		assertFalse(el.isFinishing());
		type(el, R.id.goodelement_bar, "4820000000048");
		tap(el, R.id.goodelement_save);
		assertTrue(el.isFinishing());
		assertEquals(1, db().getAllGoods("батон нарезной", false, 0).getCount());
		// the same on a new good's card, whose second page has no lists yet
		ViewPagerFragGoods card = open(ViewPagerFragGoods.class, new Intent(app(), ViewPagerFragGoods.class).putExtra("oTableName", "table_goods"));
		// A new good's card has no attribute list yet; clearing, then adding with an OK but no
		// data, must not break it.
		tap(card, R.id.btn_cleardoprek);
		answer(card, tap(card, R.id.btn_adddoprek), Activity.RESULT_OK, null);
		type(card, R.id.goodelement_name, "Булка");
		type(card, R.id.goodelement_bar, "4820000000024");
		tap(card, R.id.goodelement_save);
		assertFalse(card.isFinishing());
		type(card, R.id.goodelement_bar, "4820000000086");
		tap(card, R.id.goodelement_save);
		assertTrue(card.isFinishing());
		assertEquals(1, db().getAllGoods("булка", false, 0).getCount());
		// a card page shown without a place on the screen
		host(new GoodElFrag1(), new Intent(), 0).destroy();
	}

	// Good card: main fields, extra attributes, barcodes edited and deleted

	@Test
	public void goodCard() throws Exception {
		String code = good("Молоко", 25, "3", group("Молочное"), "4820000000017");
		db().newBarcode(code, "4820000000055");
		GoodsActivity goods = open(GoodsActivity.class, tap(home(), R.id.btnGoodsList));
		click(rows(goods, R.id.goodsListView, 1), 0);
		ViewPagerFragGoods card = open(ViewPagerFragGoods.class, next(goods));
		assertEquals("Молочное", text(card, R.id.goodelement_group));
		Intent p = tap(card, R.id.btn_adddoprek);
		DopRekForm form = open(DopRekForm.class, p);
		type(form, R.id.doprek_name, "Срок");
		tap(form, R.id.doprek_type);
		// Item 0 of the type menu; the attribute then appears as the card's one row.
		menuItem(0);
		tap(form, R.id.doprek_save);
		reply(card, p, form);
		ListView attrs = rows(card, R.id.dopRekListView, 1);
		click(attrs, 0);
		// Tapping the attribute row opens a field dialog, and its text becomes the row's rdr_val.
		input("30 дней");
		assertEquals("30 дней", cell(attrs, 0, "rdr_val"));
		ListView bars = rows(card, R.id.barcodeskListView, 2);
		longPress(bars, 0);
		// Item 0 edits barcode row 0, replacing it with 4820000000062. Item 1 on row 1 deletes
		// after the OK below.
		menuItem(0);
		input("4820000000062");
		longPress(bars, 1);
		menuItem(1);
		ok();
		assertEquals(1, rows(card, R.id.barcodeskListView, 1).getCount());
		assertEquals(code, one(db().getGoodByBarcode("4820000000062"), 0));
		type(card, R.id.goodelement_price, "27");
		tap(card, R.id.goodelement_save);
		assertTrue(card.isFinishing());
		// Column 2 of the good's row is the price saved from the card.
		assertEquals(27, Double.parseDouble(one(db().getGoodByCode(code), 2)), 0);
	}

	// A good deleted, not while a document refers to it

	@Test
	public void deleteGoodRefusedWhileDocumentsReferToIt() throws Exception {
		docLine("Приход", 1, 0, good("Молоко", 25, "0", 0, null), 2, 25);
		good("Хлеб", 12, "0", 0, "4820000000024");
		GoodsActivity goods = open(GoodsActivity.class, tap(home(), R.id.btnGoodsList));
		// Row 0, Молоко, has a document line, so its deletion is refused. The list therefore still
		// has two rows when row 1, Хлеб, is deleted along with its barcode.
		for (int row = 0; row < 2; row++) {
			longPress(rows(goods, R.id.goodsListView, 2), row);
			menuItem(1);
			ok();
		}
		assertEquals("Есть ссылки. Удаление невозможно!", toast());
		assertEquals("Молоко", cell(rows(goods, R.id.goodsListView, 1), 0, "goods_name"));
		assertFalse(db().getGoodByBarcode("4820000000024").moveToFirst());
		// the goods list as a page: a deleted good leaves it; a tap opens the card
		good("Соль", 5, "0", 0, null);
		// The goods list hosted as a page in container 7. It now lists Молоко and Соль, and row 1,
		// Соль, is deleted.
		Activity page = host(new FragGoodsGroupList(), new Intent(), 7).get();
		longPress(rows(page, R.id.goodsListView, 2), 1);
		ok();
		click(rows(page, R.id.goodsListView, 1), 0);
		assertEquals("Молоко", next(page).getStringExtra("oName"));
	}

	// Photos: typed barcode, 4 digits, goods list, 1C server; the photo shown

	@Test
	public void photographGoodAndShowPhoto() throws Exception {
		good("Молоко", 25, "0", 0, "4820000000017");
		String kefir = good("Кефир", 30, "0", 0, "4820000010017");
		String bread = good("Хлеб", 12, "0", 0, "4820000000024");
		KassirMainActivity home = home();
		CameraDefActivity cam = open(CameraDefActivity.class, tap(home, R.id.btnPhotoAct));
		enter(cam, "4820000000024");
		// A typed barcode found locally names the photo after the good's code.
		assertEquals(photoDir() + bread + ".jpg", shoot(cam));
		assertEquals("Хлеб\nКод: " + bread, text(cam, R.id.last_photo));
		// shoot() added a gallery id and only delete() removes one. An empty list therefore shows
		// the screen removed the gallery copy.
		assertTrue(Media.ids.isEmpty());
		enter(cam, "999");
		assertEquals("ШК 999 не найден", toast());
		// An unknown barcode only shows a toast and never starts the camera.
		assertNull(next(cam));
		// the keypad's 4 digits fit two goods: one is picked
		answer(cam, tap(cam, R.id.cambutton2), Activity.RESULT_OK, new Intent().putExtra("output", "0017"));
		menuItem(1);
		assertEquals(photoDir() + kefir + ".jpg", shoot(cam));
		// from the goods list: no photo yet, then taken and shown
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		GoodsActivity goods = open(GoodsActivity.class, tap(home, R.id.btnGoodsList));
		ListView l = rows(goods, R.id.goodsListView, 3);
		longPress(l, 1);
		// Item 2 shows the photo and item 3 takes one; row 1 is Молоко.
		menuItem(2);
		assertEquals("Нет фото !", toast());
		longPress(l, 1);
		menuItem(3);
		cam = open(CameraDefActivity.class, next(goods));
		shoot(cam);
		assertTrue(cam.isFinishing());
		longPress(l, 1);
		menuItem(2);
		GoodsImageActivity img = open(GoodsImageActivity.class, next(goods));
		assertEquals(cell(l, 1, "goods_code") + " Молоко", text(img, R.id.imagename));
		assertNotNull(((ImageView) img.findViewById(R.id.imgGoodView)).getDrawable());
		// with workWithRemoteDB the barcode is looked up on the 1C server
		ServerSocket server = Socket1CTest.serveGoods("4820000000017;A1;Молоко;25.50");
		prefs().putBoolean("workWithRemoteDB", true).putString("serverIP", "127.0.0.1")
				.putString("serverPort", "" + server.getLocalPort()).commit();
		cam = open(CameraDefActivity.class, tap(home, R.id.btnPhotoAct));
		remote(cam, "4820000000017");
		// The photo is named after the code A1 from the server's reply, not a local good's code.
		assertEquals(photoDir() + "A1.jpg", shoot(cam));
		remote(cam, "999");
		server.close();
		assertEquals("ШК 999 не найден", toast());
		assertNull(next(cam));
		// a server slow to answer does not hold the screen
		final ServerSocket slow = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket s = slow.accept();
					Thread.sleep(1500);
					s.close();
				} catch (Exception e) {
				}
			}
		}.start();
		prefs().putString("serverPort", "" + slow.getLocalPort()).commit();
		// Brings the camera screen back to the front after its last photo, with no result.
		back(cam);
		// True means no toast or started screen appeared right after the barcode was entered, so
		// the main thread was not held by the lookup.
		assertTrue(remote(cam, "1"));
		slow.close();
		assertEquals("ШК 1 не найден", toast());
	}

	// Goods movement card, filtered in OtborActivity

	@Test
	public void goodsMovementCard() throws Exception {
		String milk = good("Молоко", 25, "0", 0, null);
		// Молоко gets in 10 at 20, out 3 at 25, and an inventory of 7; Хлеб gets one receipt of 5.
		docLine("Приход", 1, 0, milk, 10, 20);
		docLine("Реализация", -1, 0, milk, 3, 25);
		docLine("Инвентаризация", 0, 0, milk, 7, 25);
		docLine("Приход", 1, 0, good("Хлеб", 12, "0", 0, null), 5, 10);
		GoodsActivity goods = open(GoodsActivity.class, tap(home(), R.id.btnGoodsList));
		longPress(rows(goods, R.id.goodsListView, 2), 0);
		// Item 0 of the good's menu opens the movement report for that good.
		menuItem(0);
		ReportsSuper rep = open(ReportsSuper.class, next(goods));
		assertEquals("Товар: Молоко\n", text(rep, R.id.rep_supertitle_param));
		tap(rep, "Сформировать");
		ExpandableListView ev = (ExpandableListView) rep.findViewById(R.id.reportsuperView);
		ExpandableListAdapter a = ev.getExpandableListAdapter();
		assertEquals(1, a.getGroupCount());
		View g = a.getGroupView(0, true, null, ev);
		// The group totals the receipt's 10 as plus and the sale's 3 as minus.
		assertEquals(10, num(g, R.id.textGroupPlus), 0);
		assertEquals(3, num(g, R.id.textGroupMinus), 0);
		assertEquals(2, a.getChildrenCount(0));
		// Child 1 is the sale, 3 × 25 = 75. There are two children, receipt and sale; the
		// inventory line adds none.
		assertEquals(75, num(a.getChildView(0, 1, false, null, ev), R.id.textChildSum), 0);
		// the good cleared in the filter: every good
		Intent o = tap(rep, R.id.repsuperactions);
		OtborActivity otbor = open(OtborActivity.class, o);
		((ListView) otbor.findViewById(R.id.otborListView)).getChildAt(2).findViewById(R.id.clearbtn).performClick();
		tap(otbor, R.id.btnsetSuperFiltr);
		reply(rep, o, otbor);
		assertEquals("", text(rep, R.id.rep_supertitle_param));
		tap(rep, "Сформировать");
		// Without a good, both Молоко and Хлеб get a group.
		assertEquals(2, ev.getExpandableListAdapter().getGroupCount());
	}

	// A good picked for a document (its own filter); an unknown barcode attached

	@Test
	public void pickGoodForDocumentAndAttachBarcode() throws Exception {
		String milk = good("Молоко", 25, "3", 0, null);
		String bread = good("Хлеб", 12, "0", 0, "4820000000024");
		// forpodbor 1 with a docname opens the list to pick a good for that document, with its own
		// filter.
		Intent i = new Intent(app(), GoodsActivity.class).putExtra("req", 5).putExtra("forpodbor", 1)
				.putExtra("docname", "Реализация");
		GoodsActivity pick = open(GoodsActivity.class, i);
		rows(pick, R.id.goodsListView, 2);
		Intent f = tap(pick, R.id.filterpaneltitle);
		FilterActivitu filter = open(FilterActivitu.class, f);
		filter.findViewById(R.id.checkbox_ostatki).performClick();
		// The stock filter leaves Молоко alone, since Хлеб's balance is 0.
		tap(filter, "OK");
		reply(pick, f, filter);
		click(rows(pick, R.id.goodsListView, 1), 0);
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Intent res = shadowOf(pick).getResultIntent();
		assertEquals(milk + " Молоко", res.getStringExtra("oCode") + " " + res.getStringExtra("oName"));
		assertEquals(25, Double.parseDouble(res.getStringExtra("oPrice")), 0);
		// Reopened with the same intent, the list again shows one row, so the picking filter is
		// kept between openings.
		rows(open(GoodsActivity.class, i), R.id.goodsListView, 1);
		// attached to Хлеб; the same barcode again is refused
		for (int n = 0; n < 2; n++) {
			GoodsActivity att = open(GoodsActivity.class, new Intent(app(), GoodsActivity.class)
					.putExtra("oBar", "4820000000079").putExtra("oAction", "ADDBARCODE"));
			// Row 1 is Хлеб; after the tap, the OK confirms attaching oBar to it.
			click(rows(att, R.id.goodsListView, 2), 1);
			ok();
			assertTrue(att.isFinishing());
			// The first pass attaches the barcode; the second finds it in use and cancels with an
			// error toast.
			assertEquals(n == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(att).getResultCode());
		}
		assertEquals("Ошибка добавления штрихкода!", toast());
		assertEquals(bread, one(db().getGoodByBarcode("4820000000079"), 0));
	}

	// ---- the user's steps

	static final Map<Activity, ActivityController<?>> screens = new IdentityHashMap<Activity, ActivityController<?>>();

	static Application app() { return RuntimeEnvironment.getApplication(); }

	static DBConnector db() { return DBConnector.instance(app()); }

	static SharedPreferences.Editor prefs() { return PreferenceManager.getDefaultSharedPreferences(app()).edit(); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// Fails early when a tap started a different screen from the one the test expects.
		assertEquals(c.getName(), i.getComponent().getClassName());
		// setup() takes the screen through create, start and resume, as a user would see it.
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		screens.put(ctl.get(), ctl);
		return ctl.get();
	}

	/** A screen showing one page (in a view of id container, or none for 0). */
	static ActivityController<FragmentActivity> host(Fragment f, Intent i, int container) {
		// Not registered in screens, so answer() cannot be used with a hosted page.
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class, i).setup();
		FrameLayout v = new FrameLayout(c.get());
		v.setId(container);
		c.get().setContentView(v);
		// The commit runs on the main looper, so the idle that follows attaches the page before it
		// is returned.
		c.get().getSupportFragmentManager().beginTransaction().add(container, f, "page").commit();
		idle();
		return c;
	}

	static KassirMainActivity home() { return open(KassirMainActivity.class, new Intent(app(), KassirMainActivity.class)); }

	/** Taps a view (its id, or a button's text); gives the intent of the screen it started. */
	static Intent tap(Activity a, Object idOrText) {
		// An Integer is taken as a view id; a String is matched against the text of the buttons in
		// the window.
		View v = idOrText instanceof Integer ? a.findViewById((Integer) idOrText)
				: button(a.getWindow().getDecorView(), (String) idOrText);
		// performClick returns true only when the view had a click listener to run.
		assertTrue(v.performClick());
		idle();
		// Null when the tap started no screen.
		return next(a);
	}

	static View button(View v, String text) {
		// Depth-first search that returns the first Button whose text equals the given text
		// exactly, or null.
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	static double num(View v, int id) { return Double.parseDouble(((TextView) v.findViewById(id)).getText().toString()); }

	/** The list once it shows n rows (a search runs on a worker thread). */
	static ListView rows(Activity a, int id, int n) throws InterruptedException {
		ListView l = (ListView) a.findViewById(id);
		// Polls for up to about 5 s (500 × 10 ms). Idling each round lets results posted by the
		// worker thread reach the adapter.
		for (int i = 0; i < 500 && l.getAdapter().getCount() != n; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(n, l.getAdapter().getCount());
		return l;
	}

	static String cell(ListView l, int row, String col) {
		// The list's adapters are cursor based, so the item comes back as a Cursor moved to that
		// row.
		Cursor c = (Cursor) l.getAdapter().getItem(row);
		return c.getString(c.getColumnIndex(col));
	}

	static void click(ListView l, int row) {
		// A null view is passed, so listeners must rely only on the position and id.
		l.performItemClick(null, row, l.getAdapter().getItemId(row));
		idle();
	}

	static void longPress(ListView l, int row) {
		// Calls the long-click listener directly; it fails if the list has none.
		l.getOnItemLongClickListener().onItemLongClick(l, null, row, l.getAdapter().getItemId(row));
		idle();
	}

	/** The called screen has finished: its result goes back to the caller. */
	static void reply(Activity caller, Intent request, Activity called) {
		// The called screen must have finished, or there would be no result to hand back.
		assertTrue(called.isFinishing());
		answer(caller, request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
	}

	/** The caller comes back to the front with what another screen or app answered (request null: nothing). */
	static void answer(Activity caller, Intent request, int code, Intent data) {
		ActivityController<?> ctl = screens.get(caller);
		// Moves the caller through the states Android uses while another screen covers it. The
		// result then arrives before resume, as onActivityResult does.
		ctl.pause().stop().restart();
		if (request != null)
			shadowOf(caller).receiveResult(request, code, data);
		ctl.resume();
		idle();
	}

	static void back(Activity a) { answer(a, null, 0, null); }

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	/**
	 * Robolectric removes the intent it returns, so each started screen is seen once.
	 */
	static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static void menuItem(int item) {
		// Picks a row of the latest list dialog, such as a context menu or a choice list.
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types into the latest dialog's field and taps Ok. */
	static void input(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		ok();
	}

	static void enter(Activity cam, String bar) {
		EditText f = (EditText) cam.findViewById(R.id.caminputBarcodeFocusText);
		f.setText(bar);
		// A plain Enter key-down is what the camera screen takes as "barcode entered".
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** A barcode looked up on the 1C server; waits for the reply to show. Tells whether the screen was free before it. */
	static boolean remote(final Activity cam, String bar) throws Exception {
		// The reply shows as a new toast or a started camera screen, so the count before entering
		// the barcode is kept.
		final int toasts = ShadowToast.shownToastCount();
		Callable<Boolean> replied = new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the started intent in place for the later shoot() or next().
				return ShadowToast.shownToastCount() != toasts || shadowOf(cam).peekNextStartedActivity() != null;
			}
		};
		enter(cam, bar);
		// Checked right after enter() returns. A reply already present means the lookup ran before
		// the screen was handed back.
		boolean free = !replied.call();
		ExchangeJobsTest.waitFor(replied);
		return free;
	}

	// ---- data entered before

	static String good(String name, double price, String balance, long grp, String bar) {
		ContentValues cv = new ContentValues();
		// An empty code is sent, and saveGood returns the code the good was saved under.
		cv.put("goods_code", "");
		cv.put("goods_name", name);
		// The lower-case copy of the name is what the case-insensitive search in these tests
		// reads.
		cv.put("LNAME", name.toLowerCase());
		cv.put("goods_price", price);
		cv.put("goods_balance", balance);
		cv.put("goods_nomgrp", grp);
		String code = db().saveGood(cv);
		// Called even when bar is null, for goods with no barcode.
		db().newBarcode(code, bar);
		return code;
	}

	static long group(String name) {
		db().addNewNomGroupIfNotExist(name);
		// Reads the group's id back by name, whether it was just added or already there.
		return Long.parseLong(one(db().getDB().rawQuery("SELECT _id FROM t_nomengroups WHERE ng_name=?", new String[] { name }), 0));
	}

	static void docLine(String name, int flag, long sklad, String code, double qty, double price) {
		// The document total is qty × price; for example, docLine("Реализация", -1, 0, milk, 3,
		// 25) stores 75.
		long id = db().saveDoc(name, "1", "" + qty * price, "0", 0, "", flag, "", sklad);
		ContentValues cv = new ContentValues();
		cv.put("rowdocs_docs_id", id);
		cv.put("row_goods_code", code);
		cv.put("rowdocs_qty", qty);
		cv.put("rowdocs_price", price);
		cv.put("rowdocs_sum", qty * price);
		// The flag gives the line's direction: 1 for Приход, -1 for Реализация, 0 for
		// Инвентаризация.
		db().saveDocLine(cv, flag);
	}

	static String one(Cursor c, int col) {
		// Fails if the cursor is empty; the cursor is closed after one value is read.
		assertTrue(c.moveToFirst());
		String s = c.getString(col);
		c.close();
		return s;
	}

	// ---- the phone around the camera screen

	static String photoDir() { return Environment.getExternalStorageDirectory().getPath() + "/89Account/photo/"; }

	/** The camera app: writes the photo where it was asked to, and a copy into the gallery; answers OK. */
	static String shoot(Activity cam) throws Exception {
		// The camera screen must have started an image capture for this photo.
		Intent shot = next(cam);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The photo goes to the path the app put in EXTRA_OUTPUT, which the returned path lets
		// tests compare.
		File f = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 4 × 4 JPEG, so the photo screen has a real image to decode.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", f);
		// Ids grow with the list size, so the newest gallery copy has the largest id.
		Media.ids.add(Media.ids.size() + 1L);
		// OK with no data, since the photo is already at the asked path.
		answer(cam, shot, Activity.RESULT_OK, null);
		return f.getPath();
	}

	/** The media store: the gallery's image ids; a file given to the camera is scanned as itself. */
	public static class Media extends ContentProvider {
		/**
		 * Gallery image ids, oldest first; static, so tests and provider share them.
		 */
		static final List<Long> ids = new ArrayList<Long>();

		public Bundle call(String method, String arg, Bundle extras) {
			// Gives back the file path it is asked about as a file Uri under EXTRA_STREAM.
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			// Rows go newest first. With selection arguments, only ids above args[0] are returned,
			// so only photos newer than that id appear.
			for (int i = ids.size() - 1; i >= 0; i--)
				if (args == null || ids.get(i) > Long.parseLong(args[0])) {
					Object[] row = new Object[cols.length];
					// Every asked column gets the id, so whatever column the app reads holds it.
					Arrays.fill(row, ids.get(i));
					c.addRow(row);
				}
			return c;
		}

		public int delete(Uri u, String sel, String[] args) {
			// Removes the id given in args[0] and reports 1 row deleted, or 0 if it was not there.
			return ids.remove(Long.valueOf(args[0])) ? 1 : 0;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int update(Uri u, ContentValues v, String sel, String[] args) { return 0; }
	}
}
