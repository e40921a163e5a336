/*
 * Clicks each of the sixteen home-screen buttons in turn and checks that the click starts the
 * activity class paired with it. Each started screen is then built from that same intent and must
 * come up with a content view. The database is reset first so every screen opens on the same data.
 */
package ua.lorletor.kassir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each home button opens its screen, and that screen starts with its layout. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonsTest {

	@Before
	public void setUp() throws Exception {
		// Resets the test database so the screens built below start from the same state on every
		// run.
		TestDb.reset();
	}

	@Test
	public void eachHomeButtonOpensItsScreen() {
		// Pairs of button id and the activity class its click must start. Several buttons share
		// DocList or AbstractDocListNew, so this check tells only the class, not which list those
		// screens show.
		Object[][] buttons = {
				{ R.id.btnInventory, DocList.class }, { R.id.btnPrihod, DocList.class },
				{ R.id.btnRealization, DocList.class }, { R.id.btnOrder, DocList.class },
				{ R.id.btnPKO, AbstractDocListNew.class }, { R.id.btnRKO, AbstractDocListNew.class },
				{ R.id.btnGoodsList, GoodsActivity.class }, { R.id.btnNomGrpList, NomenGroupsActivity.class },
				{ R.id.btnSkladsList, SkladListActivity.class }, { R.id.btnKlientsList, KlientsActivity.class },
				{ R.id.btnUsersList, UserListActivity.class }, { R.id.btnReportsList, Reports.class },
				{ R.id.btnDbActivity, ExpImpActivity.class }, { R.id.btnPhotoAct, CameraDefActivity.class },
				{ R.id.btnRef, Prefs.class }, { R.id.btnAbout, HelpActivity.class } };
		KassirMainActivity home = Robolectric.buildActivity(KassirMainActivity.class).setup().get();
		for (Object[] b : buttons) {
			home.findViewById((Integer) b[0]).performClick();
			// getNextStartedActivity removes the intent from Robolectric's queue, so each pass
			// sees only the intent its own click produced.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
			// The screen is built with the exact intent the home screen sent, so any extras it
			// reads while starting are present.
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) b[1], started).setup().get();
			assertNotNull(screen.getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}
}
