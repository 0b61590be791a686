/*
 * Sends Google Analytics hits for the host: an app-start event and a screen view on init, events
 * and screen views on TrackingEvent and TrackingView messages, and a purchase with one product on
 * NewTracking. Every hit goes through one lazily created tracker, which exists only after the
 * two-argument init has stored a tracking ID. onStart and onStop report activity start and stop,
 * which requires the context to be an Activity.
 */
package com.brirotro.pluginmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAnalytics implements PluginListener {
  Context _context = null;
  Tracker mTracker = null;
  /**
   * Tracking ID; while it is null, getTracker returns null and message-driven hits are skipped.
   */
  String mAnalyticsKey = null;
    

	public PluginAnalytics(Context context) {
		_context = context;
	}
  
	@Override
	public void init(Context context) {
		_context = context;
    
    onStart();
	}
  
	/**
	 * Stores the tracking ID, reports activity start, then sends an Analytics Start event and an
	 * App Start screen view. These sends use getTracker without a null check, so key must be
	 * non-null.
	 */
	public void init(Context context, String key) {
		_context = context;
		mAnalyticsKey = key;
    
    onStart();
    
    getTracker()
          .send(new HitBuilders.EventBuilder()
              .setCategory("App Event")
              .setAction("Analytics Start")
              .build());
    getTracker().setScreenName("App Start");
    getTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}
  
	@Override
	public void onResume() {
	
	}
  
	@Override
	public void onPause() {
	
	}
  
	@Override
	public void onDestroy() { 

	}
  
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        return false;
    }

	@Override
	public void ReceiveMessageProcess(String strData) {
		// Malformed JSON is only logged, and a missing or unknown CallFunction is ignored.
		// TrackingEvent sends the Action value under the fixed category Category; TrackingView
		// sets the screen name from View and then sends.
		try {
			JSONObject json = new JSONObject(strData);
			String callFunc = json.optString("CallFunction");
			if (callFunc != null) {
				if (callFunc.equals("NewTracking")) {
					NewTracking(strData);
				} else if (callFunc.equals("TrackingEvent")) {
          Tracker t = getTracker();
          if (t != null)
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Category")
                    .setAction(json.optString("Action"))
                    .build());
				} else if (callFunc.equals("TrackingView")) {
          Tracker t = getTracker();
          if (t != null) {
            // The screen name stays set on the tracker, so later hits carry it too.
            t.setScreenName(json.optString("View"));
            t.send(new HitBuilders.ScreenViewBuilder().build());
          }
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
  //有回傳 bool 值的訊息
	@Override
	public boolean ReceiveMessageProcessBool(String strData) {
		return false;
	}
  //有回傳 string 值的訊息
	@Override
	public String ReceiveMessageProcessString(String strData) {
		return null;
	}
  //有回傳 int 值的訊息
  @Override
	public int ReceiveMessageProcessInt(String strData) {
		return 0;
	}
  
	@Override
	public void onStart() {
    // Get an instance of the GoogleAnalytics object.
    GoogleAnalytics analytics =GoogleAnalytics.getInstance(_context);

    // Report the activity that the app is starting.
    analytics.reportActivityStart((Activity) _context);
	}
  
	@Override
	public void onStop() {
    GoogleAnalytics.getInstance(_context).reportActivityStop((Activity) _context);
	}
  
	
  @Override
	public String getSDKVersion() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}
  
  public void TrackingTransaction(String strData){
  }

  public void TrackingItem(String strData){
  }

  /**
   * Creates the tracker on first use and reuses it after that; synchronized so two threads cannot
   * each create one.
   */
  synchronized Tracker getTracker(){
    if(mTracker == null && mAnalyticsKey != null)
    {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(_context);
      mTracker = analytics.newTracker(mAnalyticsKey);
    }
    return mTracker;
  }
  
  /**
   * Builds a purchase hit from the Param object. TransactionID serves as both the transaction id
   * and the product id. OrderRevenue, Tex, Shipping and Price are read as doubles and Quantity as
   * an int. The product and its action are attached to a screen view named transaction.
   */
  public void NewTracking(String strData){
    try {
      JSONObject json = new JSONObject(strData);
      ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
              .setTransactionId(json.optJSONObject("Param").optString("TransactionID"))
              .setTransactionAffiliation("In-app Store")
              .setTransactionRevenue(json.optJSONObject("Param").optDouble("OrderRevenue"))
              .setTransactionTax(json.optJSONObject("Param").optDouble("Tex"))
              .setTransactionShipping(json.optJSONObject("Param").optDouble("Shipping"));

      Product product = new Product()
              .setId(json.optJSONObject("Param").optString("TransactionID"))
              .setName(json.optJSONObject("Param").optString("ProductName"))
              .setCategory("Shop")
              .setBrand("Google")
              .setVariant(json.optJSONObject("Param").optString("ProductCode"))
              .setPrice(json.optJSONObject("Param").optDouble("Price"))
              .setQuantity(json.optJSONObject("Param").optInt("Quantity"));

      HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
              .addProduct(product)
              .setProductAction(productAction);
      Tracker t = getTracker();
      if (t != null) {
        // Set screen name.
        t.setScreenName("transaction");

        // The currency code is set on the tracker itself, so later hits keep it as well.
        t.set("&cu", "KRW"); // Set the currency to KRW.

        // Send a screen view.
        t.send(builder.build());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
