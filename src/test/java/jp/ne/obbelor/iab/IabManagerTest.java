/*
 * Unit tests of IabManager's environment bits, response-code reading and HTTP posting.
 * environmentBits binds a PlayBillingService that supports inapp only, checks the bits, then drops
 * the connection by hand. The other two tests need no binding: one feeds bundles and intents, the
 * other posts to a local GameServer before and after stopping it.
 */
package jp.ne.obbelor.iab;

import static jp.ne.obbelor.iab.IabActivityTest.errorDialog;
import static jp.ne.obbelor.iab.PurchaseExample.setup;
import static jp.ne.obbelor.iab.PurchaseExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import jp.ne.obbelor.googleplay_nizikano2d_tw.R;

import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {

	private final IabManager _manager = IabManager.commonInstance();

	@Test
	public void environmentBits() {
		PlayBillingService inappOnly = new PlayBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Any code other than 0 marks the type unsupported, so only bits 1 and 2 get set.
				return "inapp".equals(type) ? 0 : 3;
			}
		};
		setup(inappOnly, null, false);
		assertEquals(3, _manager.getEnv());
		assertFalse(_manager.isDisposed());
		// 011: a subscription needs bit 2
		IabActivity activity = start("monthly", null, "subs");
		assertEquals(activity.getString(R.string.iabMessageNotService), shadowOf(errorDialog()).getMessage());

		// Calls the recorded connection's disconnect callback, as when Play's process goes away;
		// env returns to 0 and the manager counts as disposed.
		shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertEquals(0, _manager.getEnv());
		assertTrue(_manager.isDisposed());
	}

	@Test
	public void responseCodeAsIntegerLongOrMissing() {
		Bundle bundle = new Bundle();
		// An empty bundle has no code and reads as 0.
		assertEquals(0, _manager.getResponseCodeFromBundle(bundle));
		bundle.putLong("RESPONSE_CODE", 7L);
		assertEquals(7, _manager.getResponseCodeFromBundle(bundle));
		// putExtra with an int stores an Integer, the other boxed type getResponseCodeFromBundle
		// accepts.
		assertEquals(1, _manager.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 1)));
		assertEquals(0, _manager.getResponseCodeFromIntent(new Intent()));
	}

	@Test
	public void connectToBackend() throws Exception {
		GameServer server = new GameServer();
		String base = server.start();
		String[] body = new String[1];
		ResponseHandler<Boolean> handler = response -> {
			body[0] = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == 200;
		};
		assertEquals(1, _manager.connectToBackend(base + "/payload", "mode=create&productId=item01", handler));
		assertTrue(body[0].startsWith("OK:"));
		// This handler reads the body before checking the status, so the 404 still returns
		// normally and gives 0.
		assertEquals(0, _manager.connectToBackend(base + "/missing", "", handler));
		server.stop();
		// With the server stopped the connection fails with an IOException, giving -1.
		assertEquals(-1, _manager.connectToBackend(base + "/payload", "", handler));
	}
}
