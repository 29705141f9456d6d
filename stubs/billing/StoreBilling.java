// Stand-in for the app-store billing service (the maker's store client is not part of the project).
// No store is reachable here: every purchase answers unpaid.
package billing;

import android.app.Activity;

public final class StoreBilling {
	private StoreBilling() {
	}

	/** Asks the store to sell one item; true only when it was paid. */
	public static boolean purchase(Activity activity, String sku) {
		return false;
	}
}
