package ua.lorletor.kassir;

/**
 * One good: its fields (GoodElFrag1), its extra attributes and barcodes (GoodElFrag2).
 */
public class ViewPagerFragGoods extends ViewPagerFragDoc {

	@Override
	protected Class<?>[] pages() {
		return new Class<?>[] { GoodElFrag1.class, GoodElFrag2.class };
	}
}
