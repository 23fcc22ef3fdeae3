/*
 * Static helpers shared by the activity and manager tests, plus one runnable purchase that prints
 * the activity's text and its result. setup registers a PlayBillingService for Play's bind intent
 * and configures IabManager; start launches IabActivity with its extras; buy answers the purchase
 * screen; idleUntil polls the main looper. The purchase test chains them in that order, against a
 * local GameServer in debug mode.
 */
package jp.ne.obbelor.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.GameServer;
import standin.PlayBillingService;

/**
 * The host's and the caller's part of a purchase: mvn -q test -Dtest=PurchaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

	/** Registers the stand-in as Play's billing service and sets the manager up. */
	static void setup(PlayBillingService play, String payloadUrl, boolean debugMode) {
		Application application = RuntimeEnvironment.getApplication();
		// With play null nothing is registered for the bind intent, which the tests use to get an
		// activity with no billing service.
		if(play != null) {
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "InAppBillingService"), play);
		}
		IabManager.commonInstance().setup(application, payloadUrl, debugMode);
		// Idling the main looper lets the pending connection callback run, so getEnv and
		// isDisposed already reflect the binding when setup returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static IabActivity start(String productId, String confUrl, String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IabActivity.class)
				.putExtra("productId", productId).putExtra("confUrl", confUrl).putExtra("type", type);
		// setup() drives the activity through create, start and resume, so its onCreate work has
		// begun when this returns.
		return Robolectric.buildActivity(IabActivity.class, intent).setup().get();
	}

	/** Runs the main looper until done holds, for the activity's threads, five seconds at most. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give roughly five seconds; on timeout it returns without failing.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the purchase screen, then hands its answer back to the activity. */
	static void buy(IabActivity activity, PlayBillingService play) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// Waits until the activity has launched the purchase screen's intent sender.
		idleUntil(() -> shadow.getLastIntentSenderRequest() != null);
		Intent data = new Intent();
		int resultCode = play.answer(data);
		// Replies with the request code the activity used, so its onActivityResult treats it as
		// the purchase screen's answer.
		shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	@Test
	public void purchase() throws Exception {
		GameServer server = new GameServer();
		String base = server.start();
		PlayBillingService play = new PlayBillingService(RuntimeEnvironment.getApplication());
		// 120000000 micros is 120.0 JPY.
		play.addProduct("item01", "inapp", 120000000L, "JPY");
		setup(play, base + "/payload", true);

		IabActivity activity = start("item01", base + "/confirm", "inapp");
		buy(activity, play);
		idleUntil(activity::isFinishing);

		ShadowActivity shadow = shadowOf(activity);
		Intent result = shadow.getResultIntent();
		System.out.println(((TextView) shadow.getContentView()).getText());
		System.out.println((shadow.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
				+ " loadUrl=" + (result == null ? null : result.getStringExtra("loadUrl")));
		// Waits for any pending payload to be removed before the server stops, so no background
		// request is cut off.
		idleUntil(() -> server.pending().isEmpty());
		server.stop();
	}
}
