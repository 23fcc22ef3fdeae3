/*
 * Keeps one process-wide connection to Google Play's in-app billing service (API version 3) and
 * posts form requests to the game server. setup binds the service, and its ServiceConnection
 * callbacks set _service and _env, which the billing calls read. Until onServiceConnected has run,
 * getBuyIntent gives null, isDisposed is true and getEnv is 0. Developer payloads go through
 * postPayload and connectToBackend on a new thread for each request. createDevPayload hands its
 * result back through a Handler on the calling thread, and purchases read from Play become
 * IabPurchase objects.
 */
package jp.ne.obbelor.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Playの課金サービスとゲームサーバへの接続(プロセスに1つ)
 */
public class IabManager {

	/**
	 * Passed as the apiVersion argument of every service call.
	 */
	private static final int API_VERSION = 3;

	private static IabManager _instance;

	/**
	 * Holds the application context rather than the one given to setup, so it outlives any
	 * activity passed in; it supplies the package name and unbinds the previous connection.
	 */
	private Context _context;
	private String _devPayloadUrl;
	private boolean _debugMode;
	private ServiceConnection _connection;
	private IInAppBillingService _service;
	/**
	 * Bit set: 1 once the service is bound, 2 if inapp billing is supported, 4 if subs is; 0 while
	 * unbound. For example, both types supported gives 7, inapp only gives 3.
	 */
	private int _env;

	public interface OnCreateDevPayloadResultListener {
		void onCreateDevPayloadResult(String result);
	}

	/**
	 * synchronized so two threads calling at once cannot each create an instance; setup itself is
	 * not synchronized.
	 */
	public static synchronized IabManager commonInstance() {
		if(_instance == null) {
			_instance = new IabManager();
		}
		return _instance;
	}

	/**
	 * 初期設定: 課金サービスに接続し、環境ビット(1 サービスあり, 2 inapp, 4 subs)を求める
	 */
	public void setup(Context context, String devPayloadUrl, boolean debugMode) {
		// 前回の接続を解除
		if(_connection != null) {
			// Unbinds with the old context before _context is replaced, so each repeated setup
			// call leaves only the newest connection bound; _service and _env are cleared so
			// nothing reads the old binding before the new callback arrives.
			_context.unbindService(_connection);
			_service = null;
			_env = 0;
		}
		_context = context.getApplicationContext();
		_devPayloadUrl = devPayloadUrl;
		_debugMode = debugMode;
		_connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				_service = IInAppBillingService.Stub.asInterface(binder);
				// Traced: a service answering 0 for both types gives 1|2|4 = 7; one that answers 3
				// for subs gives 1|2 = 3; a binder without the interface gives 0.
				_env = _service == null ? 0 : 1 | (isSupported("inapp") ? 2 : 0) | (isSupported("subs") ? 4 : 0);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
				_env = 0;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Android rejects an implicit intent for bindService, so the Play package is named
		// explicitly.
		intent.setPackage("com.android.vending");
		// The return value is not checked; if nothing answers the bind, no callback comes and _env
		// keeps its last value, 0 after a reset.
		_context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
	}

	private boolean isSupported(String type) {
		try {
			// Only response code 0 counts as supported; any other code, or a failed remote call,
			// gives false.
			return _service.isBillingSupported(API_VERSION, _context.getPackageName(), type) == 0;
		} catch (RemoteException e) {
			return false;
		}
	}

	public boolean isDebugMode() {
		return _debugMode;
	}

	public int getEnv() {
		return _env;
	}

	public boolean isDisposed() {
		// True before the first connection and again after onServiceDisconnected.
		return _service == null;
	}

	/**
	 * ペイロードを生成し、呼び出し元のスレッドで結果(200以外はnull)を渡す
	 */
	public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, such as the main thread, or the constructor throws.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				// result is the response body on status 200 and null otherwise, including when the
				// request itself failed.
				final String result = postPayload("mode=create&productId=" + productId);
				handler.post(new Runnable() {
					public void run() {
						listener.onCreateDevPayloadResult(result);
					}
				});
			}
		}).start();
	}

	/**
	 * 保留中のペイロードを削除
	 */
	public void deleteDevPayload(final String devPayload) {
		// Fire and forget: the server's reply and any failure are dropped.
		new Thread(new Runnable() {
			public void run() {
				postPayload("mode=delete&devPayload=" + devPayload);
			}
		}).start();
	}

	private String postPayload(String param) {
		// One-element array so the anonymous handler can write the body back; it stays null unless
		// the status is 200.
		final String[] body = new String[1];
		connectToBackend(_devPayloadUrl, param, new ResponseHandler<Boolean>() {
			@Override
			public Boolean handleResponse(HttpResponse response) throws IOException {
				if(response.getStatusLine().getStatusCode() != 200) {
					return false;
				}
				// The body is read only for 200, so a 404 makes the handler give false,
				// connectToBackend 0, and postPayload null.
				body[0] = EntityUtils.toString(response.getEntity(), "UTF-8");
				return true;
			}
		});
		return body[0];
	}

	/**
	 * paramをそのままPOSTする: 1 ハンドラがtrue, 0 false, -1 通信失敗
	 */
	public int connectToBackend(String url, String param, ResponseHandler<Boolean> handler) {
		// A fresh client for each call; the finally block shuts its connection manager down on
		// success and on failure alike.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(param, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
			post.setEntity(entity);
			// An IOException thrown while sending, or by the handler itself, lands in the catch
			// and gives -1.
			return client.execute(post, handler) ? 1 : 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public Bundle getBuyIntent(String productId, String devPayload, String type) {
		// Null when unbound or when the remote call fails; otherwise Play's bundle, carrying
		// RESPONSE_CODE and, on success, BUY_INTENT.
		if(_service == null) {
			return null;
		}
		try {
			return _service.getBuyIntent(API_VERSION, _context.getPackageName(), productId, type, devPayload);
		} catch (RemoteException e) {
			return null;
		}
	}

	public int getResponseCodeFromBundle(Bundle bundle) {
		// Integer、Longのどちらでも返る
		Object code = bundle.get("RESPONSE_CODE");
		// Both boxed types are Numbers, so one cast covers them; a missing or non-numeric code
		// reads as 0, the same value as Play's success code.
		return code instanceof Number ? ((Number) code).intValue() : 0;
	}

	public int getResponseCodeFromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent with no extras also reads as 0.
		return extras == null ? 0 : getResponseCodeFromBundle(extras);
	}

	/**
	 * 商品詳細のJSONの項目(inapp、subsの順に探す)。不明な商品は空
	 */
	public HashMap<String, String> getDetails(String productId) {
		HashMap<String, String> details = new HashMap<>();
		ArrayList<String> ids = new ArrayList<>();
		ids.add(productId);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", ids);
		// inapp is searched first and the first match returns at once; a remote or JSON failure
		// for one type is printed and the next type is still tried.
		for(String type : new String[] {"inapp", "subs"}) {
			try {
				ArrayList<String> list = _service.getSkuDetails(API_VERSION, _context.getPackageName(), type, query)
						.getStringArrayList("DETAILS_LIST");
				if(list == null) {
					continue;
				}
				for(String json : list) {
					JSONObject object = new JSONObject(json);
					if(productId.equals(object.optString("productId"))) {
						for(Iterator<String> keys = object.keys(); keys.hasNext();) {
							String key = keys.next();
							details.put(key, object.getString(key));
						}
						return details;
					}
				}
			} catch (RemoteException | JSONException e) {
				e.printStackTrace();
			}
		}
		// Empty when neither type lists the product or both lookups failed.
		return details;
	}

	public ArrayList<IabPurchase> getPurchases(String type) {
		ArrayList<IabPurchase> purchases = new ArrayList<>();
		try {
			// A null continuation token asks for the first page only; a continuation token in the
			// reply is not followed.
			Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(), type, null);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for(int i = 0; data != null && i < data.size(); i++) {
				// data and signatures are parallel lists matched by index; one unparsable entry
				// ends the loop through the catch, returning the purchases built before it.
				purchases.add(new IabPurchase(data.get(i), signatures.get(i)));
			}
		} catch (RemoteException | JSONException e) {
			e.printStackTrace();
		}
		return purchases;
	}

	public int consumePurchase(String purchaseToken) {
		try {
			// Play's response code, 0 when consumed; -1 marks a failed remote call and is not one
			// of Play's codes.
			return _service.consumePurchase(API_VERSION, _context.getPackageName(), purchaseToken);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
