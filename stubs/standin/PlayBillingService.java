// Plain stand-in for Google Play's billing service and its purchase screen: a catalogue, owned
// purchases signed with a key of its own, and a screen that answers unpaid unless a test calls
// setPaid(true).
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {

	private final Context _context;
	private final HashMap<String, JSONObject> _products = new HashMap<>();
	// 商品ID -> {type, 購入データ, 署名, トークン}
	private final HashMap<String, String[]> _owned = new HashMap<>();
	private String[] _request;
	private boolean _paid;
	private KeyPair _keys;

	public PlayBillingService(Context context) {
		_context = context;
	}

	public synchronized void addProduct(String productId, String type, long priceMicros, String currency) throws JSONException {
		_products.put(productId, new JSONObject().put("productId", productId).put("type", type)
				.put("price", priceMicros / 1000000.0 + " " + currency).put("price_amount_micros", priceMicros)
				.put("price_currency_code", currency).put("title", productId));
	}

	public synchronized void setPaid(boolean paid) {
		_paid = paid;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> list = new ArrayList<>();
		for(String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject details = _products.get(id);
			if(details != null && type.equals(details.optString("type"))) {
				list.add(details.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", list);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		JSONObject details = _products.get(sku);
		if(details == null || !type.equals(details.optString("type"))) {
			return response(4);
		}
		if(_owned.containsKey(sku)) {
			return response(7);
		}
		_request = new String[] {sku, type, developerPayload};
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0,
				new Intent("standin.BUY").setPackage(_context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * 購入画面の結果: dataを埋め、結果コードを返す
	 */
	public synchronized int answer(Intent data) throws Exception {
		if(!_paid) {
			data.putExtra("RESPONSE_CODE", 1);
			return Activity.RESULT_CANCELED;
		}
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", _context.getPackageName())
				.put("productId", _request[0]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", _request[2]).put("purchaseToken", token).toString();
		if(_keys == null) {
			// A key pair of its own, made once per object; Play signs real purchase data with the
			// app's Play key, not this one.
			_keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(_keys.getPrivate());
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		_owned.put(_request[0], new String[] {_request[1], json, signature, token});
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return Activity.RESULT_OK;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for(String productId : _owned.keySet()) {
			String[] owned = _owned.get(productId);
			if(type.equals(owned[0])) {
				items.add(productId);
				data.add(owned[1]);
				signatures.add(owned[2]);
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for(Iterator<String[]> owned = _owned.values().iterator(); owned.hasNext();) {
			if(owned.next()[3].equals(purchaseToken)) {
				owned.remove();
				return 0;
			}
		}
		return 8;
	}
}
