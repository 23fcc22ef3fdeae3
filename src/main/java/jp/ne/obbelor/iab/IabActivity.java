/*
 * Runs one Google Play in-app purchase or subscription inside a blank activity that blocks input,
 * and returns the outcome to its caller through setResult. onCreate reads productId, confUrl and
 * type from the extras, checks IabManager availability and asks it for a developer payload.
 * onCreateDevPayloadResult then launches the buy intent, and onActivityResult posts the signed
 * purchase to the confUrl backend on a worker thread. Items already owned go through
 * launchOwnedItemConsumeFlow, which finds the owned purchase and posts it the same way. Worker
 * threads return to the UI thread through a Handler, and finish() hands back _resultCode and
 * _resultData.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.ne.obbelor.googleplay_nizikano2d_tw.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the payload listener so that IabManager.createDevPayload can call back into
 * onCreateDevPayloadResult.
 */
public class IabActivity extends Activity implements IabManager.OnCreateDevPayloadResultListener {

	/**
	 * Drawn once per process when the class loads, in the range 1 to 9999; onActivityResult passes
	 * results with any other request code to the superclass.
	 */
	private static final int REQUEST_CODE = new Random().nextInt(9999) + 1;

	/**
	 * Read by finish(). It starts at 0, which equals RESULT_CANCELED, so leaving before an outcome
	 * is set (for example by Back in debug mode) reports a cancel with null data.
	 */
	private int _resultCode;
	private Intent _resultData;
	private View _view;
	private ProgressDialog _progressDialog;
	private String _productId;
	private String _confUrl;
	private String _type;
	/**
	 * Set from a successful payload result, and deleted through IabManager when the purchase is
	 * cancelled or the item is already owned.
	 */
	private String _devPayload;

	/**
	 * エラー発生時のダイアログを表示
	 */
	private void showErrorDialog(int code, String message) {
		// プログレス非表示
		_progressDialog.dismiss();

		// メッセージ表示用のダイアログを作成
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			// The dialog cannot be cancelled, so this button is its only way out, and it always
			// ends the activity as a cancel with no data.
			public void onClick(DialogInterface dialog, int id) {
				// ダイアログを閉じる
				dialog.dismiss();

				_resultCode = RESULT_CANCELED;
				_resultData = null;
				finish();
			}
		};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.iabMessageDialogText);
		dialog.setMessage(message);
		dialog.setPositiveButton(R.string.iabMessageDialogButton, listener);
		dialog.setCancelable(false);

		// ダイアログを表示
		dialog.show();
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys, including Back, reach normal handling only in debug mode; otherwise every key is
		// swallowed while a purchase runs.
		if(IabManager.commonInstance().isDebugMode()) {
			return super.dispatchKeyEvent(event);
		} else {
			return true;
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity is consumed, whatever the mode.
		return true;
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// 結果セット
		setResult(_resultCode, _resultData);

		// 終了
		super.finish();
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 商品ID取得
		_productId = this.getIntent().getExtras().getString("productId");
		// Like productId, these need the launching intent to carry extras; type is later compared
		// with "inapp" and "subs".
		_confUrl = this.getIntent().getExtras().getString("confUrl");
		_type = this.getIntent().getExtras().getString("type");

		// Viewを作業データを表示(DebugMode時のみ)
		if(IabManager.commonInstance().isDebugMode()) {
			TextView textView = new TextView(getApplicationContext());
			textView.setMovementMethod(ScrollingMovementMethod.getInstance()); // スクロール
			_view = textView;
		} else {
			// Outside debug mode, a plain view painted white on each draw serves as a blank
			// backdrop behind the dialogs.
			_view = new View(getApplicationContext()) {
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					canvas.drawColor(Color.WHITE);
				}
			};
		}
		setContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Writes the debug header with no message; outside debug mode it does nothing. It runs
		// before _progressDialog exists, which is why updateView null-checks the dialog.
		this.updateView(null);

		// プログレスを作成して表示
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage(this.getString(R.string.iabMessageProgressDialogText));
		_progressDialog.setCancelable(false); // 閉じるボタンを無効
		_progressDialog.show();

		// BillingServiceが利用可能かチェック
		IabManager manager = IabManager.commonInstance();
		// Required bit mask for IabManager.getEnv(): 1 for an unknown type, 3 for "inapp", 5 for
		// "subs". All of its bits must be set, so env 5 (binary 101) passes subs but fails inapp
		// because bit 2 is clear.
		byte type = 1;
		if("inapp".equals(_type)) {
			type = 3;
		} else if("subs".equals(_type)) {
			type = 5;
		}
		if(!manager.isDisposed() && (manager.getEnv() & type) == type) {
			// The payload arrives later through onCreateDevPayloadResult, and the progress dialog
			// stays up until then.
			IabManager.commonInstance().createDevPayload(_productId, this);
		} else {
			// エラー
			this.showErrorDialog(1004, this.getString(R.string.iabMessageNotService));
		}
	}

	/**
	 * (non-Javadoc)
	 * @see jp.ne.obbelor.iab.IabManager.OnCreateDevPayloadResultListener#onCreateDevPayloadResult(java.lang.String)
	 */
	@Override
	public void onCreateDevPayloadResult(String result) {
		
		// A success looks like "OK:<payload>"; substring(3) drops the prefix and its separator, so
		// "OK:abc" gives "abc". A null or empty result goes to the else branch.
		if(!TextUtils.isEmpty(result) && result.startsWith("OK")) {
			// OK:計算されたdevPayload値
			_devPayload = result.substring(3);
			
			// 購入を開始する
			Bundle buyIntentBundle = IabManager.commonInstance().getBuyIntent(_productId, _devPayload, _type);
			if(buyIntentBundle == null) {
				// エラー
				this.showErrorDialog(1001, this.getString(R.string.iabMessageNotPurchase));
			} else {
				// 購入ダイアログが表示できるかチェック
				int responseCode = IabManager.commonInstance().getResponseCodeFromBundle(buyIntentBundle);
				switch(responseCode) {
				case 0: // 購入可能
					// 開始
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					try {
						// The request code must be REQUEST_CODE so that onActivityResult picks up
						// the Play result. The progress dialog is dismissed only once the launch
						// has succeeded.
						startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(),
								0, 0, 0);

						// プログレス非表示
						_progressDialog.dismiss();
					} catch (IntentSender.SendIntentException e) {
						// エラー
						this.showErrorDialog(1003, this.getString(R.string.iabMessageNotPurchase));
					}
					break;
				// The pending payload is deleted before the consume flow starts on its worker
				// thread.
				case 7: // すでに所有している
					// 保留中の購入を取り消す
					IabManager.commonInstance().deleteDevPayload(_devPayload);
					// 利用権の消費の流れへ
					launchOwnedItemConsumeFlow(_productId);
					break;
				default:
					// エラー
					this.showErrorDialog(1002,
							getString(R.string.iabMessageNotPurchase) + "(" + responseCode + ")");
					break;
				}
			}
		} else {
			// ペイロード生成失敗
			if (!updateView(result)) {
				// エラー
				this.showErrorDialog(3001, getString(R.string.iabMessageNotPayload));
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// BillingServiceが利用可能かチェック
		IabManager manager = IabManager.commonInstance();
		byte type = 1;
		if("inapp".equals(_type)) {
			type = 3;
		} else if("subs".equals(_type)) {
			type = 5;
		}
		// Repeats the availability test from onCreate, so nothing is sent once the manager is
		// disposed or the env bits no longer match.
		if(manager.isDisposed() || (manager.getEnv() & type) != type) {
			// エラー
			this.showErrorDialog(1005, this.getString(R.string.iabMessageNotService));
			return;
		}
		
		if (data == null) {
			// エラー
			this.showErrorDialog(9001, getString(R.string.iabMessageUnexpectedError));
			return;
		}
		// Read before the resultCode branch because a subscription cancel carrying code 7 leads to
		// the consume flow below.
		int responseCode = manager.getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		if (resultCode == RESULT_OK) {
			if (responseCode == 0) {
				if (purchaseData != null && dataSignature != null) {
					try {
						IabPurchase purchase = new IabPurchase(purchaseData, dataSignature);
				        buyComplete(purchase);
						// buyComplete only starts a worker thread, so the progress dialog is shown
						// again to cover the backend call; showErrorDialog or updateView hides it
						// later.
						_progressDialog.show();
					} catch (JSONException e) {
						// エラー
						this.showErrorDialog(9003, getString(R.string.iabMessageUnexpectedError));
					}
				} else {
					// エラー
					this.showErrorDialog(9002, getString(R.string.iabMessageUnexpectedError));
				}
			} else {
				// エラー
				this.showErrorDialog(9004, getString(R.string.iabMessageUnexpectedError) + "(" + responseCode + ")");
			}
		} else if (resultCode == RESULT_CANCELED) {
			// 保留中の購入を取り消す
			if (!TextUtils.isEmpty(_devPayload)) {
				IabManager.commonInstance().deleteDevPayload(_devPayload);
			}
			// Only subscriptions take the consume path here; a cancelled in-app purchase just
			// returns RESULT_CANCELED.
			if("subs".equals(_type) &&
		            responseCode == 7) { // 購入済みエラーの場合
				// 利用権の消費の流れへ
				launchOwnedItemConsumeFlow(_productId);
			} else {
				_resultCode = RESULT_CANCELED;
				_resultData = null;
				finish();
			}
		} else {
			// エラー
			this.showErrorDialog(9005, getString(R.string.iabMessageUnexpectedError));
		}
	}
	
	private void buyComplete(final IabPurchase purchase) throws JSONException {
		// Bound to the calling thread's looper, so the runnables posted from the worker thread
		// (dialogs, finish) run there.
		final Handler handler = new Handler();
    	final Context activity = this;
    	Runnable r = new Runnable(){
        	public void run(){
        		// 購入結果をサーバに送信
        		StringBuilder param = new StringBuilder();
        		// Builds the form body purchase=<json>&signature=<sig>&currency=<code>, with the
        		// values appended as they are.
        		param.append("purchase").append("=").append(purchase.getOriginalJson());
        		param.append("&");
        		param.append("signature").append("=").append(purchase.getSignature());
        		param.append("&");
        		IabManager im = IabManager.commonInstance();
        		String price_currency = "";
        		String productId = "";
        		try {
    				JSONObject object = new JSONObject(purchase.getOriginalJson());
    				productId = object.getString("productId");
        			HashMap<String, String> details = im.getDetails(productId);
        			price_currency = details.get("price_currency_code");
				} catch (JSONException e) {
	        		// If the purchase JSON has no productId, the currency field carries "err:"
	        		// plus the raw JSON so the request is still sent.
	        		price_currency = "err:"+purchase.getOriginalJson();
					e.printStackTrace();
				}
        		param.append("currency").append("=").append(price_currency);
        		
        		// 処理完了後に通知するハンドラ設定
        		ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						boolean isResult = false;
						int code = response.getStatusLine().getStatusCode();
						try {
							if(code==200) {
								final String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
								// A 200 counts as handled whatever the body says; isResult is the
								// value this handler returns to connectToBackend.
								isResult = true;

								// 結果に応じて処理
								boolean consume = responseData.startsWith("YES");
								// サブスクリプションの場合は"purchaseToken"で所有権を消費する
								if ("inapp".equals(_type)) {
									// update成功時
									if (consume) {
										// 利用権(Ownd Items)の消費(サブスクリプションは別途ダイアログで処理)
										IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
										// Analytics run only for consumed in-app purchases. A
										// JSONException from this call is caught below and only
										// printed, so the result flow goes on.
										buyCompleteAd(activity, purchase);
									}
								}

								// Both YES and NO end the activity with RESULT_OK. The body is
								// split on '|' and its second field becomes the loadUrl extra, so
								// "NO|page" gives loadUrl "page".
								if(consume | responseData.startsWith("NO")) {
									// 購入完了後のアクションをメイン画面側でさせる
									handler.post(new Runnable(){
									    public void run(){
									    	String[] bodys = responseData.split("\\|");
											_resultData = new Intent();
											_resultData.putExtra("loadUrl", bodys[1]);
											_resultCode = RESULT_OK;
											finish();
									    }
									});
								} else {
									// アクション結果を実行
									handler.post(new Runnable(){
									    public void run(){
									        // Other bodies are shown in the debug view. Outside
									        // debug mode updateView returns false, and error 2001
									        // closes the activity.
									        if(!updateView(responseData)) {
												// connect失敗
												showErrorDialog(2001, getString(R.string.iabMessageNotServerConnect));
											}
									    }
									});
								}
							} else {
								// 通信失敗
								// プログレス非表示
								handler.post(new Runnable(){
									public void run(){
										showErrorDialog(2002, getString(R.string.iabMessageNotServerConnect) + "(" + code + ")");
									}
								});
							}
						} catch (ClientProtocolException e) {
							throw e;
						} catch (IOException e) {
							throw e;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return isResult;
					}
        		};
        		
        		// A negative return means the request itself failed. Other values need no action
        		// here because the response handler posts the outcome.
        		int responseCode = IabManager.commonInstance().connectToBackend(_confUrl, param.toString(), responseHandler);
        		if(responseCode<0) {
            		// 通信失敗
    				// プログレス非表示
    				handler.post(new Runnable(){
    					public void run(){
    						showErrorDialog(2010, getString(R.string.iabMessageNotServerConnect) + "(" + responseCode + ")");
    					}
    				});
        		}
        	}
    	};
    	// Network work runs off the UI thread. The activity stays open behind the progress dialog
    	// until a posted runnable finishes it or shows an error.
    	new Thread(r).start();
	}
	
	private void buyCompleteAd(Context context, IabPurchase purchase) throws JSONException{
		JSONObject jsonObj = new JSONObject(purchase.getOriginalJson());
		String productId = jsonObj.getString("productId");
		
		// Details are looked up by the productId from the purchase JSON. Tapjoy gets the productId
		// stored in those details, while Facebook and AppsFlyer get the JSON one.
		HashMap<String,String> details = IabManager.commonInstance().getDetails(productId);
		 // 支払い完了後の処理
        double price = 0;
        try {
        	if(details.get("price_amount_micros") != null && details.get("price_amount_micros") != "") {
        		// Play gives prices in micros, so "1200000000" becomes 1200.0; a missing or
        		// unparsable value leaves price at 0.
        		price = Double.parseDouble(details.get("price_amount_micros"))/1000000.0;
        	}
        } catch (Exception e) {}
        String currency = details.get("price_currency_code");
		// --------------------------------------
        // Tapjoyの処理
        Tapjoy.trackPurchase(
        		details.get("productId"),			// content ID
        		currency,		// currency ISO code
        		price,
        		""			// payment type (ex. credit card, pay pal, Amazon payments)
        );

		// --------------------------------------
        // facebookアナリティクスの処理
        // facebookアナリティクスに紐づけられているアプリ情報を読み込み
        if(!FacebookSdk.isInitialized())
        	FacebookSdk.sdkInitialize(getApplicationContext());

        // 購入履歴ログを送信
        // 'fb_mobile_purchase'は、AppEventConstantによってFacebookSDKにも定義されている定数
        // 'fb_currency'や'fb_content_type','fb_content_id'は、パラメータ作成支援のために提供されている定数
        Bundle params = new Bundle();
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", "product");
        params.putString("fb_content_id", productId);
        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
        logger.logEvent(
                "fb_mobile_purchase",
                price,
                params
        );

		// --------------------------------------
        // appsflyerの処理
		Map<String, Object> appsFlyerValues = new HashMap<>();
		// af_revenue is the unit price computed above, and the quantity, validation and receipt
		// fields are sent empty.
		appsFlyerValues.put("af_revenue", price);
		appsFlyerValues.put("af_content_type", "Payment");
		appsFlyerValues.put("af_content_id", productId);
		appsFlyerValues.put("af_currency", currency);
		appsFlyerValues.put("af_quantity", "");
		appsFlyerValues.put("af_validated", "");
		appsFlyerValues.put("af_receipt_id", "");

		AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", appsFlyerValues);
	}

	/**
	 * 利用権の消費
	 */
	private void launchOwnedItemConsumeFlow(final String productId) {
    	// プログレス表示
		_progressDialog.show();

    	final Handler handler = new Handler();
    	Runnable r = new Runnable() {
        	public void run(){
        		// OwnedItemの一覧
        		ArrayList<IabPurchase> purchases = IabManager.commonInstance().getPurchases(_type);

            	// OwnedItemのPurchaseデータを取得
        		IabPurchase targetPurchase = null;
        		// The first owned purchase with a matching productId is used; if none matches,
        		// error 4001 ends the activity.
        		for(IabPurchase purchase : purchases) {
        			if(productId.equals(purchase.getProductId())) {
            			targetPurchase = purchase;
            			break;
        			}
        		}
        		if(targetPurchase!=null) {
        			final IabPurchase ownedPurchase = targetPurchase;
                	final String originalJson = ownedPurchase.getOriginalJson();
                	final String signature = ownedPurchase.getSignature();

                	// 処理完了後に通知するハンドラ設定
            		ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
						@Override
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
							boolean isResult = false;
							int code = response.getStatusLine().getStatusCode();
							try {
								if(code==200) {
									final String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
									isResult = true;

									// 結果に応じて処理
									boolean consume = responseData.startsWith("YES");
									// サブスクリプションの場合は"purchaseToken"で所有権を消費する
									if ("inapp".equals(_type)) {
										// update成功時
										if (consume) {
											// 利用権(Ownd Items)の消費(サブスクリプションは別途ダイアログで処理)
											IabManager.commonInstance().consumePurchase(ownedPurchase.getPurchaseToken());
										}
									}

									// Handled as in buyComplete, except that a consumed item is
									// not reported to the analytics trackers.
									if(consume | responseData.startsWith("NO")) {
										// 購入完了後のアクションをメイン画面側でさせる
										handler.post(new Runnable(){
										    public void run(){
										    	String[] bodys = responseData.split("\\|");
												_resultData = new Intent();
												_resultData.putExtra("loadUrl", bodys[1]);
												_resultCode = RESULT_OK;
												finish();
										    }
										});
									} else {
										// アクション結果を実行
										handler.post(new Runnable(){
										    public void run(){
										        if(!updateView(responseData)) {
													// connect失敗
													showErrorDialog(2003, getString(R.string.iabMessageNotServerConnect));
												}
										    }
										});
									}
								} else {
									// 通信失敗
									// プログレス非表示
									handler.post(new Runnable(){
										public void run(){
											showErrorDialog(2004, getString(R.string.iabMessageNotServerConnect) + "(" + code + ")");
										}
									});
								}
							} catch (ClientProtocolException e) {
								throw e;
							} catch (IOException e) {
								throw e;
							}
							return isResult;
						}
            		};

                	// Unlike buyComplete, the body carries only purchase and signature, with no
                	// currency field.
                	StringBuilder param = new StringBuilder();
                	param.append("purchase").append("=").append(originalJson);
                	param.append("&");
                	param.append("signature").append("=").append(signature);
            		int responseCode = IabManager.commonInstance().connectToBackend(_confUrl, param.toString(), responseHandler);
            		if(responseCode<0) {
                		// 通信失敗
        				// プログレス非表示
        				handler.post(new Runnable(){
        					public void run(){
        						showErrorDialog(2011, getString(R.string.iabMessageNotServerConnect) + "(" + responseCode + ")");
        					}
        				});
            		}
        		} else {
            		// 対象の利用権なし
    				// プログレス非表示
    				handler.post(new Runnable(){
    					public void run(){
    						showErrorDialog(4001, getString(R.string.iabMessageNotItem));
    					}
    				});
        		}
    		}
    	};
    	new Thread(r).start();
	}

	/**
	 * View内容を更新
	 */
	private boolean updateView(String message) {
		// DebugModeのみの処理
		if(!(_view instanceof TextView)) {
			// DebugModeでない場合は処理無し
			return false;
		}
		
		// TextView取得
		TextView textView = (TextView) _view;
		
		// Shows the env mask in binary, for example 5 as "101", so the set capability bits can be
		// read directly.
		String env = Integer.toBinaryString(IabManager.commonInstance().getEnv());

		// 説明テキストをセット
		StringBuilder builder = new StringBuilder();
		builder.append("【 DebugMode 】<br />");
		builder.append("[Env] = "+env+"<br />");
		builder.append("[Type] = "+_type+"<br />");
		builder.append("[ProductId] = "+_productId+"<br />");
		builder.append("[ConfUrl] = "+_confUrl+"<br />");
		builder.append("<br />");
		builder.append("Backキーで戻る<br />");
		builder.append("-----<br />");
		if (!TextUtils.isEmpty(message)) {
			// Html.fromHtml reads the message as HTML, so backend bodies and payload results may
			// carry markup.
			builder.append(message);
		}
		CharSequence text = Html.fromHtml(builder.toString());
		textView.setText(text);
		textView.invalidate();

		// Null on the first call, which onCreate makes before it creates the dialog.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		
		// True tells callers the message was shown, so they skip the error dialog and leave the
		// activity open until Back is pressed.
		return true;
	}
}
