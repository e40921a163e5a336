package ua.lorletor.kassir;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * One client: its fields (Frag1Klient), its extra attributes (GoodElFrag2).
 * The pages read the element from this activity's intent; FragmentActivity hands them the results
 * of the screens they start.
 */
public class ViewPagerFragKlients extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabgood_lay);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return new Frag1Klient();
				return new GoodElFrag2();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}
}
