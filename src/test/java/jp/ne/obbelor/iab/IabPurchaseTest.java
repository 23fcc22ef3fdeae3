/*
 * Checks that truncated purchase JSON makes the IabPurchase constructor throw JSONException.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.junit.Test;

public class IabPurchaseTest {

	@Test(expected = JSONException.class)
	public void badJsonThrows() throws Exception {
		new IabPurchase("{\"productId\":", "signature");
	}
}
