package ua.lorletor.kassir;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the phone. It launches KassirMainActivity with the app's manifest and
 * resources and prints what the home screen shows. Run: mvn -q test -Dtest=KassirStart
 */
@RunWith(RobolectricTestRunner.class)
public class KassirStart {

	@Test
	public void start() {
		KassirMainActivity home = Robolectric.buildActivity(KassirMainActivity.class).setup().get();
		System.out.println("== " + home.getTitle());
		print(home.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
