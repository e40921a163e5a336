package ua.lorletor.kassir;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * A document's header (Frag1Doc), extra attributes (GoodElFrag2) and details (Frag3Details).
 * The pages read the element from this activity's intent; FragmentActivity hands them the results
 * of the screens they start. ViewPagerFragGoods and ViewPagerFragKlients show their own two pages.
 */
public class ViewPagerFragDoc extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabgood_lay);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		final Class<?>[] pages = pages();
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return Fragment.instantiate(ViewPagerFragDoc.this, pages[position].getName());
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
	}

	/** The pages in their order. */
	protected Class<?>[] pages() {
		return new Class<?>[] { Frag1Doc.class, GoodElFrag2.class, Frag3Details.class };
	}
}
