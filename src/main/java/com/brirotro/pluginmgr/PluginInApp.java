/*
 * Runs Google Play in-app purchases through IabHelper and reports their outcomes to the native
 * side as JSON through PluginManager.nativeOnMessageResult. The four-argument init sets the helper
 * up. On success it queries the inventory, and mGotInventoryListener consumes the first owned
 * product among four fixed codes. A "Purchase" message starts the purchase flow, setting the
 * helper up first if that has not been done. A successful purchase is consumed after a delay, and
 * consumption sends "PurchaseS". Failures along the way send "PurchaseF". Purchase results reach
 * the helper only if the host forwards onActivityResult, and the purchase calls require the
 * Context to be an Activity.
 */
package com.brirotro.pluginmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mobirix.google.IabBroadcastReceiver;
import com.mobirix.google.IabHelper;
import com.mobirix.google.IabResult;
import com.mobirix.google.Inventory;
import com.mobirix.google.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInApp implements PluginListener, IabBroadcastReceiver.IabBroadcastListener{
	Context _context;

	boolean isDebug=false;
	/**
	 * Created by the four-argument init or lazily by Purchase, and set to null by onDestroy.
	 */
	public IabHelper mHelper = null;
	public String mGameID = "";
	/**
	 * Passed unchanged with mGameID to every IabHelper construction, including the lazy one in
	 * Purchase.
	 */
	public String mGameType = "0";
    IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Passed to launchPurchaseFlow; the helper compares it with the request code it later gets in
	 * handleActivityResult.
	 */
	static final int RC_REQUEST = 10003;
	
	public PluginInApp(Context context) { _context = context; }

	@Override
	public String getName() {
		return null;
	}


	@Override
	public void init(Context context) {
		_context = context;
	}

	/**
	 * This overload does the full setup; the one-argument init only stores the Context and creates
	 * no helper.
	 */
	public void init(Context context, String gameID, String aGameType, boolean bDebug) {
		init(context);
		isDebug = bDebug;
		mGameID = gameID;
		mGameType = aGameType;
		mHelper = new IabHelper(_context, mGameID, mGameType);  
		if(mHelper != null) mHelper.enableDebugLogging(isDebug);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				if (result.isSuccess())
				{
					mPurchaseLogin = true;
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add("ruby200");
					additionalSkuList.add("ruby410");
					additionalSkuList.add("ruby630");
					additionalSkuList.add("ruby1200");
					try {
						// Fetches details for the listed codes together with the owned items; the
						// result goes to mGotInventoryListener, which consumes a pending purchase.
						mHelper.queryInventoryAsync(true, additionalSkuList,null, mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
				}
			}
				
		});
		
		mBroadcastReceiver = new IabBroadcastReceiver(this);
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // Inventory-change broadcasts arrive at receivedBroadcast, which queries again; onDestroy
        // unregisters this receiver.
        _context.registerReceiver(mBroadcastReceiver, broadcastFilter);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	
	}

	@Override
	public void onPause() {
	
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		if (mBroadcastReceiver != null) {
            _context.unregisterReceiver(mBroadcastReceiver);
        }
        Log.d("PluginInapp", "Destroying helper.");
        if (mHelper != null) {
        	// Disposal waits for any running helper operation; the null marks the helper as gone
        	// for the guards in Purchase and PurchaseAgain.
        	mHelper.disposeWhenFinished();
            mHelper = null;
        }
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		
		boolean result = false;
		try{
			// Results go to the helper only after setup has succeeded. A true result means the
			// helper handled the request. Any exception is swallowed and false is returned.
			if(mHelper!=null && mPurchaseLogin)
				result = mHelper.handleActivityResult(requestCode, resultCode, data);
		}catch(Exception e){
			
		}
		
		return result;
	}


	@Override
	public String getSDKVersion()
	{
		return null;
	}

	// 리스너 인터페이스 구현
	@Override
	public void ReceiveMessageProcess(String strData) {
		
		try {
            // 문자열로 JSON 개체 생성
            JSONObject json = new JSONObject(strData);
            // JSON에서 CallFunction문자열 가져오기
            String callFunc = json.optString("CallFunction");
           
            if(callFunc != null) {
            	// "Purchase" is the only message handled, and it needs a "Param" object holding
            	// the product "Code".
            	if(callFunc.equals("Purchase")) {
            		String code = json.optJSONObject("Param").optString("Code");
            		Purchase(code);
            	}
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        }	
		
	}

	@Override
	public boolean ReceiveMessageProcessBool(String strData) {
		
		return false;
	}

	@Override
	public String ReceiveMessageProcessString(String strData) {
		return null;
	}
	
	@Override
	public int ReceiveMessageProcessInt(String strData) {
		return 0;
	}


	
	/**
	 * Set only when a setup callback reports success; it gates purchase launches, PurchaseAgain
	 * and onActivityResult.
	 */
	boolean mPurchaseLogin = false;
	/**
	 * mPurchaseCode is set only on the lazy-setup path. mLastPurchaseCode holds the last requested
	 * code, and that is what the success reply reports.
	 */
	String mPurchaseCode = "";
	String mLastPurchaseCode = "";
	
	@Override
	
	public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d("PluginInApp", "Received broadcast notification. Querying inventory.");
       
        try {
			// Any exception here, including one from a missing helper, is logged through complain.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (Exception e) {
			complain("Error querying inventory. Another async operation in progress.");
		}

    }
	
    void complain(String message) {
        Log.e("PluginInApp", "**** PluginInApp Error: " + message);
    }

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inv)
		{

			// Is it a failure?
			if (result.isFailure())
			{
				// Query failures reach the native side as "PurchaseF" with the billing response
				// code.
				sendErrorMessage(result.getResponse(), result.getMessage());
				return;
			}
			List<String> inappCodelist = new ArrayList<String>();
			inappCodelist.add("ruby200");
			inappCodelist.add("ruby410");
			inappCodelist.add("ruby630");
			inappCodelist.add("ruby1200");
			// Codes are checked in list order, and only the first one owned is consumed on each
			// pass. For example, if ruby410 and ruby1200 are both owned, only ruby410 is consumed.
			for(int i=0; i<inappCodelist.size(); i++)
			{
				if(inv.hasPurchase(inappCodelist.get(i))) {
					try {
						mHelper.consumeAsync(inv.getPurchase(inappCodelist.get(i)),
								mConsumeFinishedListener);
						return;
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
						return;
					}
				}
			}
			// If none of the codes is owned, "PurchaseF" is sent with errorCode 0 and an empty
			// message.
			sendErrorMessage(0, "");

		}
	};

	public void Purchase(String code){
		
		// This is stored before either branch, so the success reply names the code even when the
		// purchase starts from the setup callback.
		mLastPurchaseCode = code;
		
		if(mHelper!=null && mPurchaseLogin){
			try {
				mHelper.launchPurchaseFlow((Activity)_context, code, RC_REQUEST, mPurchaseFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}else{
			// Before setup has succeeded, a new helper is set up and the flow starts only in its
			// success callback. If setup fails, nothing is reported.
			mHelper = new IabHelper((Activity)_context, mGameID, mGameType);  
			if(mHelper != null) mHelper.enableDebugLogging(isDebug);						
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result)
				{
					if (result.isSuccess())
					{
						mPurchaseCode = code;
						mPurchaseLogin = true;
						try {
							mHelper.launchPurchaseFlow((Activity)_context, code, RC_REQUEST, mPurchaseFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
					}
				}
					
			});
		}
	}
	
	public void PurchaseAgain(){
		try{
			// Runs the inventory query again to consume a pending purchase. It does nothing before
			// setup, and any exception is ignored.
			if(mHelper!=null && mPurchaseLogin){
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		}catch(Exception e){
			
		}
		
	}
	
	public void sendErrorMessage( int code, String Message )
	{
		// The reply has the form
		// {"CallFunctionKey":"PurchaseF","errorCode":code,"strErrorMessage":Message}.
		JSONObject json_send = new JSONObject();
		try { 
			json_send.put("CallFunctionKey", "PurchaseF");
			json_send.put("errorCode", code);
			json_send.put("strErrorMessage", Message);
		} catch (JSONException e) { 
			e.printStackTrace();
		}
		
		PluginManager.nativeOnMessageResult(json_send.toString());
	}
	//결재 콜백 메소드
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, final Purchase info)
		{
			if (result.isFailure())
			{
				// 결재 오류 처리.
				sendErrorMessage(result.getResponse(), result.getMessage());
			}
			else
			{
				//결재가 성공적으로 처리가 되어서, 반드시 소비를 해주어야 한다.
				//1초 후에 UI 스레드에서 소비 처리를 한다.
				Thread thread = new Thread(new Runnable(){
					public void run(){
						try {
							// An interrupt only shortens the wait; consumption is still posted.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						((Activity)_context).runOnUiThread( new Runnable() {
							public void run() {
								try {
									mHelper.consumeAsync(info, mConsumeFinishedListener);
								} catch (IabHelper.IabAsyncInProgressException e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
				thread.start();
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
				
			// Consumption driven by the inventory query also lands here, and reports the last
			// requested code beside the product's actual Sku. Before any Purchase call, that code
			// is empty.
			if(result.isSuccess())
			{
				JSONObject json_send = new JSONObject();
				try { 
					json_send.put("CallFunctionKey", "PurchaseS");
					json_send.put("errorCode", 0);
					json_send.put("PurchaseCode", mLastPurchaseCode);
					json_send.put("Sku", purchase.getSku());
					json_send.put("OrderID", purchase.getOrderId());
				} catch (JSONException e) { 
					e.printStackTrace();
				}
				
				PluginManager.nativeOnMessageResult(json_send.toString());
			}
			else
			{
				// Any consume failure is reduced to errorCode 1 with the message "Failed".
				sendErrorMessage(1, "Failed");
			}

		}
	};

	@Override
	public boolean onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {

		// This plugin requests no permissions, so false is always returned.
		return false;
	}

}
