/*
 * Exposes one static array of eight int values in a fixed order.
 */
package app.constants;

public class ResourceIds {
	// resource ids
	public static final int[] ids = new int[]{
			2131099678,
			2131099681,
			2131099675,
			2131099679,
			2131099677,
			2131099674,
			2131099680,
			2131099676
	};
}
