package ua.lorletor.kassir;

/**
 * One client: its fields (Frag1Klient), its extra attributes (GoodElFrag2).
 */
public class ViewPagerFragKlients extends ViewPagerFragDoc {

	@Override
	protected Class<?>[] pages() {
		return new Class<?>[] { Frag1Klient.class, GoodElFrag2.class };
	}
}
