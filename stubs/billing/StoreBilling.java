// Stand-in for the app-store billing service (the maker's store client is not part of the project).
// No store is reachable here: every purchase answers unpaid. Only a test's own call to setPaidForTest
// may change the answer; the app never calls it.
package billing;

import android.app.Activity;

public final class StoreBilling {
	private static boolean paid;

	private StoreBilling() {
	}

	public static void setPaidForTest(boolean answer) {
		paid = answer;
	}

	/** Asks the store to sell one item; true only when it was paid. */
	public static boolean purchase(Activity activity, String sku) {
		return paid;
	}
}
