package ua.lorletor.kassir;

import android.support.v4.app.Fragment;

/**
 * One client: its fields (Frag1Klient), its extra attributes (GoodElFrag2).
 */
public class ViewPagerFragKlients extends ViewPagerFragDoc {

	@Override
	protected int pageCount() {
		return 2;
	}

	@Override
	protected Fragment page(int position) {
		if (position == 0)
			return new Frag1Klient();
		return new GoodElFrag2();
	}
}
