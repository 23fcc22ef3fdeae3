/*
 * Holds one purchase's raw JSON and its signature, reading productId and purchaseToken once in the
 * constructor; malformed JSON throws JSONException, so no half-built object exists.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入データ(INAPP_PURCHASE_DATA)とその署名
 */
public class IabPurchase {

	private String _originalJson;
	private String _signature;
	private String _productId;
	private String _purchaseToken;

	public IabPurchase(String json, String signature) throws JSONException {
		JSONObject object = new JSONObject(json);
		_originalJson = json;
		_signature = signature;
		// optString gives an empty string, never null, when a key is missing.
		_productId = object.optString("productId");
		_purchaseToken = object.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	public String getProductId() {
		return _productId;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}
}
