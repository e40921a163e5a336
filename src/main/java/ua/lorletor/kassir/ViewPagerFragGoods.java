package ua.lorletor.kassir;

import android.support.v4.app.Fragment;

/**
 * One good: its fields (GoodElFrag1), its extra attributes and barcodes (GoodElFrag2).
 */
public class ViewPagerFragGoods extends ViewPagerFragDoc {

	@Override
	protected int pageCount() {
		return 2;
	}

	@Override
	protected Fragment page(int position) {
		if (position == 0)
			return new GoodElFrag1();
		return new GoodElFrag2();
	}
}
