/*
 * Robolectric tests that run IabActivity end to end against a local GameServer and a
 * PlayBillingService registered as Play's billing service. Each test configures the shared
 * IabManager through PurchaseExample.setup, starts the activity, and answers the purchase screen
 * when a purchase is reached. It then waits for the activity to finish or show a dialog. The
 * checks cover the result code and loadUrl handed back, what Play still owns, the analytics log
 * lines, and the payloads the server still holds as pending.
 */
package jp.ne.obbelor.iab;

import static jp.ne.obbelor.iab.PurchaseExample.buy;
import static jp.ne.obbelor.iab.PurchaseExample.idleUntil;
import static jp.ne.obbelor.iab.PurchaseExample.setup;
import static jp.ne.obbelor.iab.PurchaseExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.ne.obbelor.googleplay_nizikano2d_tw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.GameServer;
import standin.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {

	/**
	 * Server and Play are made fresh for every test; the IabManager singleton carries over between
	 * tests, but each setup call rebinds it.
	 */
	private GameServer _server;
	private String _base;
	private PlayBillingService _play;

	@Before
	public void setUp() throws Exception {
		_server = new GameServer();
		_base = _server.start();
		_play = new PlayBillingService(RuntimeEnvironment.getApplication());
		// Prices are in micros: 1200000000 / 1000000 = 1200.0, the amount the log assertions in
		// buyItem expect.
		_play.addProduct("item01", "inapp", 1200000000L, "JPY");
		_play.addProduct("monthly", "subs", 500000000L, "JPY");
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/** The latest dialog shown, unless it is the progress dialog. */
	static AlertDialog errorDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so without this check the progress dialog would pass
		// for an error dialog.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	static void pressBack(Activity activity) {
		// Sends both the down and the up event, as a real key press does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private ShadowActivity finished(Activity activity) throws InterruptedException {
		// Returns whether or not the activity finished within the wait; the assertions that follow
		// catch a timeout.
		idleUntil(activity::isFinishing);
		return shadowOf(activity);
	}

	private int owned(String type) {
		// Counts the purchases of the given type that Play still holds, asking it directly.
		return _play.getPurchases(3, "", type, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	private static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	/** The caller gets RESULT_OK and the page that the server gave for the product. */
	private void assertLoaded(ShadowActivity shadow, String productId) {
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// GameServer answers /confirm for a still-pending payload with YES and a /done URL for the
		// product; the activity is expected to return that URL as loadUrl.
		assertEquals(_base + "/done?productId=" + productId, shadow.getResultIntent().getStringExtra("loadUrl"));
	}

	private void buyPaid(String productId, String type) throws Exception {
		_play.setPaid(true);
		setup(_play, _base + "/payload", false);
		IabActivity activity = start(productId, _base + "/confirm", type);
		buy(activity, _play);
		assertLoaded(finished(activity), productId);
	}

	@Test
	public void buyItem() throws Exception {
		buyPaid("item01", "inapp");
		// A confirmed inapp purchase is consumed, so Play owns none afterwards; subscribe expects
		// the subscription to stay owned.
		assertEquals(0, owned("inapp"));
		assertTrue(logs("Tapjoy").contains("trackPurchase item01 JPY 1200.0"));
		assertTrue(logs("FacebookSdk").contains("logEvent fb_mobile_purchase 1200.0"));
		assertTrue(logs("FacebookSdk").contains("fb_currency=JPY"));
		assertTrue(logs("AppsFlyer").contains("af_revenue=1200.0"));
		assertTrue(logs("AppsFlyer").contains("af_currency=JPY"));
	}

	@Test
	public void subscribe() throws Exception {
		buyPaid("monthly", "subs");
		assertEquals(1, owned("subs"));
	}

	@Test
	public void recoverOwnedItem() throws Exception {
		_play.setPaid(true);
		setup(_play, _base + "/payload", false);
		// /missing answers 404, so confirmation fails after Play has been paid and the item stays
		// owned.
		IabActivity first = start("item01", _base + "/missing", "inapp");
		buy(first, _play);
		idleUntil(() -> errorDialog() != null);
		assertEquals(first.getString(R.string.iabMessageNotServerConnect) + "(404)", shadowOf(errorDialog()).getMessage());
		assertEquals(1, owned("inapp"));

		// The second run buys nothing: it expects the owned item to be confirmed against /confirm,
		// where the first run's payload is still pending, and then consumed.
		assertLoaded(finished(start("item01", _base + "/confirm", "inapp")), "item01");
		assertEquals(0, owned("inapp"));
	}

	@Test
	public void leaveUnpaid() throws Exception {
		// setPaid is never called, so the purchase screen answers RESULT_CANCELED with response
		// code 1.
		setup(_play, _base + "/payload", false);
		IabActivity activity = start("item01", _base + "/confirm", "inapp");
		buy(activity, _play);
		ShadowActivity shadow = finished(activity);
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
		assertEquals(0, owned("inapp"));
		// The payload created for the unpaid purchase must be deleted by a background request, so
		// the test waits for the server's pending set to empty.
		idleUntil(() -> _server.pending().isEmpty());
		assertTrue(_server.pending().isEmpty());
	}

	@Test
	public void errorDialogEndsCanceled() throws Exception {
		// Passing null registers no billing service, and the activity is expected to open with the
		// iabMessageNotService dialog.
		setup(null, _base + "/payload", false);
		IabActivity activity = start("item01", _base + "/confirm", "inapp");
		assertEquals(activity.getString(R.string.iabMessageNotService), shadowOf(errorDialog()).getMessage());
		errorDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void debugMode() throws Exception {
		setup(_play, _base + "/missing", true);
		IabActivity activity = start("item01", _base + "/confirm", "inapp");
		// Waits until the progress dialog is no longer showing.
		idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String text = ((TextView) shadowOf(activity).getContentView()).getText().toString();
		// Env is shown as the bits 1, 2 and 4 all set, i.e. 7 written in binary.
		assertTrue(text.contains("[Env] = 111\n[Type] = inapp\n[ProductId] = item01\n[ConfUrl] = " + _base + "/confirm\n"));
		assertNull(errorDialog());
		pressBack(activity);
		assertTrue(activity.isFinishing());

		setup(_play, _base + "/missing", false);
		IabActivity plain = start("item01", _base + "/confirm", "inapp");
		idleUntil(() -> errorDialog() != null);
		// Without debug mode the same payload failure shows the iabMessageNotPayload error dialog.
		assertEquals(plain.getString(R.string.iabMessageNotPayload), shadowOf(errorDialog()).getMessage());
		pressBack(plain);
		// While that error dialog is up, the back key does not finish the activity.
		assertFalse(plain.isFinishing());
	}
}
