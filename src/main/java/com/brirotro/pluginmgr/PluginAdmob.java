/*
 * Shows Google Mobile Ads over the host activity: a medium-rectangle ad in a vertical overlay, a
 * smart banner pinned to the bottom of a second overlay, and an optional interstitial. The host
 * drives it with JSON strings sent to ReceiveMessageProcess, whose CallFunction value picks a
 * show, hide, request or interstitial method. Results go back as JSON with a CallFunctionKey
 * through PluginManager.nativeOnMessageResult. The four-argument init must run first, with an
 * Activity context, because it stores the ad unit keys that initMiddle and initBottom read and it
 * builds the interstitial. Lifecycle callbacks pass resume, pause and destroy on to both banners.
 */
package com.brirotro.pluginmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrilio.eulertrail.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAdmob implements PluginListener {
  /**Admob 關於廣告的參數 */
	private AdView mAdMiddle = null;
  private AdView mAdBottom = null;
  
  /**
   * Elapsed-realtime milliseconds of the last middle-ad load start or load completion; hideAd
   * requests a new load only when more than two minutes have passed since this time.
   */
  private long mAdTime = 0;
  
  Context _context = null;
  
  /**
   * Checked once, in the four-argument init. When false, mInterstitial stays null, so
   * preloadInterstitialAd does nothing and showInterstitialAd only sends the close message.
   */
  boolean AD_MOB_ENABLE_FULLSCREEN = true;
  private InterstitialAd mInterstitial = null;


  /**
   * Set when the host asks for the banner; onAdLoaded reads it to reveal a banner that was
   * requested before its load finished.
   */
  boolean bottomViewShow = false;
    
  /**
   * True after the banner's onAdLoaded. showBottomAd makes the banner visible only while this is
   * true, and hideBottomAd clears it when it starts a new load.
   */
  boolean bottomViewload = false;
  
  
  /**
   * Ad unit IDs, empty until the four-argument init sets them; they must be set before initMiddle
   * and initBottom read them.
   */
  String middlekey = "";
  String bottomkey = "";
  /**
   * Overlay that holds the banner; onDestroy empties it.
   */
  RelativeLayout bottomLayout = null;
  
  
	public PluginAdmob(Context context) {
		_context = context;

	}
  
	@Override
	public void init(Context context) {
		_context = context;
    
	}
  
	/**
	 * Stores the keys and builds both banners, plus the interstitial when AD_MOB_ENABLE_FULLSCREEN
	 * is set, then tells the host with AdmobInitAfter. The interstitial is not loaded here: the
	 * host must call preloadInterstitialAd first, and after that each close reloads it.
	 */
	public void init(Context context, String key, String interstitial_key, String bottom_key) {
		init(context);
		
		middlekey = key;
		bottomkey = bottom_key;
		
		initMiddle();
		
		initBottom();
		
		if (AD_MOB_ENABLE_FULLSCREEN) {
    		mInterstitial = new InterstitialAd(context);
    		mInterstitial.setAdUnitId(interstitial_key);
			mInterstitial.setAdListener(new AdListener() {
				@Override
		          public void onAdClosed() {
		            super.onAdClosed();
		            // Loading the next interstitial right away lets a later showInterstitialAd
		            // find one ready; the host is then told the ad closed.
		            preloadInterstitialAd();
		            
		            CloseInterstitialAdMessage();

		          }
		          @Override
		          public void onAdFailedToLoad(int errorCode) {
		        	 
		        	  Log.d("ADMob", "Load Failed Code : "+errorCode);

		          }
		       });
    	}
    	
    	Log.d("PluginAdmob", "Init AdMob Android");
    	
    	JSONObject json_send = new JSONObject();
    	try {
    		json_send.put("CallFunctionKey", "AdmobInitAfter");
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	PluginManager.nativeOnMessageResult(json_send.toString());
	}
    
    /**
     * Builds the medium-rectangle view once, inside a full-screen vertical LinearLayout added over
     * the activity's content. It starts the first load and keeps the view hidden until showAd.
     * Later calls do nothing while mAdMiddle is set, and the cast requires _context to be an
     * Activity.
     */
    void initMiddle(){
    	if(mAdMiddle == null)
        {
            mAdMiddle = new AdView(_context);
            mAdMiddle.setFocusable(false);
            mAdMiddle.setAdSize(AdSize.MEDIUM_RECTANGLE);
            mAdMiddle.setAdUnitId(middlekey);
            mAdMiddle.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Stamping the load time makes hideAd wait two minutes from this load before
                    // it requests another.
                    mAdTime = SystemClock.elapsedRealtime();
                }
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    JSONObject json_send = new JSONObject(); 
                      try {
                		json_send.put("CallFunctionKey", "AdMiddleClose");
                	} catch (JSONException e) {
                		e.printStackTrace();
                	}
                	
                	PluginManager.nativeOnMessageResult(json_send.toString());
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
              	  Log.d("ADMob", "Load Failed Code : "+errorCode);
                }
                @Override
                public void onAdLeftApplication() {
                    if (mAdMiddle != null)
                        mAdMiddle.clearFocus();
                }
            });
            
            LinearLayout layout = new LinearLayout(_context);
            layout.setOrientation(LinearLayout.VERTICAL);
            ((Activity) _context).addContentView(layout,
                        new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            layout.addView(mAdMiddle);
            
        
        // Back only clears the ad's focus and is reported as handled, so it does not reach the
        // activity while the ad has focus. Other keys pass on.
        mAdMiddle.setOnKeyListener(new View.OnKeyListener() {
                
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean despatched = false;
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mAdMiddle.clearFocus();
                        despatched = true;
                        break;
                    default:
                        break;
                    }
                    return despatched;
                }
            });
            
            // Stamping before the request as well means hideAd will not reload within two minutes,
            // even if this load never completes.
            mAdTime = SystemClock.elapsedRealtime();
            mAdMiddle.loadAd(_getAdRequest());
            mAdMiddle.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds the smart banner once inside a full-screen RelativeLayout, starts its load while the
     * banner is hidden, and sends the host its pixel height under ADBottomSize so the host can
     * leave room for it.
     */
    void initBottom(){
    	if(mAdBottom == null)
        {
            mAdBottom = new AdView(_context);
            mAdBottom.setAdSize(AdSize.SMART_BANNER);
            mAdBottom.setFocusable(false);
            mAdBottom.setAdUnitId(bottomkey);
            mAdBottom.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
            
                    // Marks the banner ready; if showBottomAd was called while it was loading, the
                    // banner is shown now.
                    bottomViewload = true;
                    if(bottomViewShow)
                    	showBottomAd();
                }
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    
                    // Clearing the show request keeps a later load from revealing the banner on
                    // its own.
                    bottomViewShow = false;
                    
                    
                    JSONObject json_send = new JSONObject(); 
                    try {
                  		json_send.put("CallFunctionKey", "AdClose");
                  	} catch (JSONException e) {
                  		e.printStackTrace();
                  	}
                  	
                  	PluginManager.nativeOnMessageResult(json_send.toString());
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
            	  Log.d("ADMob", "Load Failed Code : "+errorCode);

                }
                @Override
                public void onAdLeftApplication() {
                    if (mAdBottom != null)
                        mAdBottom.clearFocus();
                }
                @Override
                public void onAdOpened() {
                    if (mAdBottom != null)
                        mAdBottom.clearFocus();
                }
            });
            
            bottomLayout = new RelativeLayout(_context);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            param.addRule(RelativeLayout.ALIGN_BOTTOM, RelativeLayout.TRUE);
            ((Activity) _context).addContentView(bottomLayout, param);
            
            bottomLayout.addView(mAdBottom);
            
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(0, mAdBottom.getHeight(), mAdBottom.getWidth(), 0);
            // Pins the banner to the bottom edge of bottomLayout.
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mAdBottom.setLayoutParams(params1);
            
            mAdBottom.loadAd(_getAdRequest());
            mAdBottom.setVisibility(View.GONE);
            
            initbottomAD();
            
            mAdBottom.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean despatched = false;
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mAdBottom.clearFocus();
                        despatched = true;
                        break;
                    default:
                        break;
                    }
                    return despatched;
                }
            });
            mAdBottom.setFocusable(false); 
                        
            // The height comes from the ad size and the context's display, not from layout, so it
            // is known before the banner loads or is drawn.
            int layoutheight = mAdBottom.getAdSize().getHeightInPixels(_context);
            
            JSONObject json_send = new JSONObject();
            try {
          		json_send.put("CallFunctionKey", "ADBottomSize");
          		json_send.put("Height", layoutheight);
          		
          	} catch (JSONException e) {
          		e.printStackTrace();
          	}
          	
          	PluginManager.nativeOnMessageResult(json_send.toString());
        }
    }
    
    void initbottomAD(){
    	
    }
 
	@Override
	public void onResume() {
		// Both banners must exist or neither is resumed; onPause and onDestroy use the same check.
		if ((mAdMiddle != null) && (mAdBottom != null))
        {
            mAdMiddle.resume();
            mAdBottom.resume();
        } 
	}
  
	@Override
	public void onPause() {
		if ((mAdMiddle != null) && (mAdBottom != null))
        {
            mAdMiddle.pause();
            mAdBottom.pause();
        }
    
	}
  
	@Override
	public void onDestroy() { 
		if ((mAdMiddle != null) && (mAdBottom != null))
        {
            // Destroys and drops both views so that a later initMiddle or initBottom would build
            // new ones, then clears the banner overlay.
            mAdMiddle.destroy();
            mAdBottom.destroy();
            mAdBottom = null;
            mAdMiddle = null;
            bottomLayout.removeAllViews();
        }
	}
  
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
  
	@Override
	public String getSDKVersion() {
		// Reports the Play services version integer from resources as a string, or null while no
		// context is set.
		return _context != null ? "" + _context.getResources().getInteger(R.integer.google_play_services_version) : null;
	}
  
    @Override
    public void onStart() {
        
    }
    @Override
    public void onStop() {
        
    }
	@Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        return false;
    }

	@Override
	public void ReceiveMessageProcess(String strData) {
		// Malformed JSON is only logged. A missing or unknown CallFunction matches no branch and
		// is ignored.
		try {
			JSONObject json = new JSONObject(strData);
			String callFunc = json.optString("CallFunction");
			if (callFunc != null) {
                
				if (callFunc.equals("showAd")) {
					showAd();
				} 
				else if (callFunc.equals("hideAd")) {
					hideAd();
				}
        else if (callFunc.equals("showBottomAd")) {
          showBottomAd();
        } 
        else if (callFunc.equals("hideBottomAd")) {
          hideBottomAd();
        }
        else if (callFunc.equals("requestAd")) {
          requestAd();
        }
        else if (callFunc.equals("requestMiddleAd")) {
          requestMiddleAd();
        }
        else if (callFunc.equals("preloadInterstitialAd")) {
          preloadInterstitialAd();
        } 
        else if (callFunc.equals("showInterstitialAd")) {
          showInterstitialAd();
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
    public String getName() {
        return "PluginFlurry";
    }
    
    /**
     * Sends ADMOB_Interstitial_Close. It goes out both after a real close and when no ad could be
     * shown, so the host can continue either way.
     */
    private void CloseInterstitialAdMessage()
    {
    	JSONObject json_send = new JSONObject();
		try {
			json_send.put("CallFunctionKey",
					"ADMOB_Interstitial_Close");

		} catch (JSONException e) {

			e.printStackTrace();
		}

		PluginManager.nativeOnMessageResult(json_send.toString());
    }
    
    /**
     * Each load builds a fresh request with the listed test devices and child-directed treatment
     * switched on, so every ad in this class is requested under that flag.
     */
    private AdRequest _getAdRequest()
    {
        AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("0AE873386525D3B869FA075BFB376262")
                        .addTestDevice("7E66C6650DC1F65D2A8DC8C038760D77")
                        .addTestDevice("343563BC0850570DA3AA3BD9EFC6EFB6")
                        .addTestDevice("792D82ABBD7282C4C24A5E585A3E8293")
                        .addTestDevice("39B00C90AE459983B10C414AA9FBCB70")
                        .addTestDevice("4A02B6E0F0BEFCB048F943FCA3C28837")
                        .addTestDevice("BE110FE0835868F1715A62660B433FB3")
                        .addTestDevice("2E2BA67E6F55002F25D6EA9974FA9F9A")
                        .tagForChildDirectedTreatment(true)
                        .build();
        	return adRequest;
    }
    	
	/**
	 * Makes the middle ad visible with a 160 ms accelerating scale from half size to full size
	 * about its centre. If the view was destroyed, it is rebuilt first.
	 */
	public void showAd()
    {                
    	if(mAdMiddle != null)
        {
            mAdMiddle.setVisibility(View.VISIBLE);
        	
    		final ScaleAnimation scale = new ScaleAnimation(
                    0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            AnimationSet as = new AnimationSet(true);
            as.addAnimation(scale);
            as.setInterpolator(new AccelerateInterpolator());
            as.setDuration(160);
            mAdMiddle.startAnimation(as);
        }
        else
        {
            // initMiddle sets mAdMiddle, so the calls below have a view to act on.
            initMiddle();
            mAdMiddle.setVisibility(View.VISIBLE);

            final ScaleAnimation scale = new ScaleAnimation(
                    0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            AnimationSet as = new AnimationSet(true);
            as.addAnimation(scale);
            as.setInterpolator(new AccelerateInterpolator());
            as.setDuration(160);
            mAdMiddle.startAnimation(as);
            
        }
    	
    }
    
    /**
     * Hides the middle ad and starts a fresh load if more than 120000 ms (2 * 60 * 1000) have
     * passed since mAdTime. For example, with a load at 10000, hiding at 100000 gives 90000 ms and
     * no reload; hiding at 140000 gives 130000 ms, so it reloads and mAdTime becomes 140000.
     */
    public void hideAd()
    {
        if(mAdMiddle != null)
        {
            long aTime = SystemClock.elapsedRealtime();
            if (aTime - mAdTime > 2 * 60 * 1000)
            {
                mAdTime = aTime;
                mAdMiddle.loadAd(_getAdRequest());
            }
            mAdMiddle.setVisibility(View.GONE);
        }
        else
        {
            // initMiddle stamps mAdTime with the current time, so right after a rebuild the
            // two-minute check below fails and no second load is requested.
            initMiddle();
            long aTime = SystemClock.elapsedRealtime();
            if (aTime - mAdTime > 2 * 60 * 1000)
            {
                mAdTime = aTime;
                mAdMiddle.loadAd(_getAdRequest());
            }
            mAdMiddle.setVisibility(View.GONE);
        }
    }
    
    /**
     * Once the banner has loaded, shows it with the same 160 ms scale-in that showAd uses.
     */
    public void showBottomAd()	{
  	// not loaded yet: remember the request, onAdLoaded shows it later
  	if(!bottomViewload)
  	{
  		bottomViewShow = true;
  	}
  	else {
  	  	if(mAdBottom != null)
          {
            mAdBottom.setVisibility(View.VISIBLE);

            final ScaleAnimation scale = new ScaleAnimation(
                    0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            AnimationSet as = new AnimationSet(true);
            as.addAnimation(scale);
            as.setInterpolator(new AccelerateInterpolator());
            as.setDuration(160);
            mAdBottom.startAnimation(as);
            
            bottomViewShow = true;
          }
          else
          {
            // After a rebuild the banner becomes visible at once, with no scale animation, even
            // though its new load has only just started.
            initBottom();
            mAdBottom.setVisibility(View.VISIBLE);
          }
  	}
	}
    
    /**
     * Starts a new banner load and leaves visibility and both flags unchanged; onAdLoaded will
     * still reveal the banner if a show is pending.
     */
    public void requestAd()
    {
      mAdBottom.loadAd(_getAdRequest());
    }
    
    /**
     * Starts a new middle-ad load without updating mAdTime.
     */
    public void requestMiddleAd()
    {
      mAdMiddle.loadAd(_getAdRequest());
    }

  /**
   * Hides the banner and starts a fresh load. Clearing both flags means the next showBottomAd
   * waits for that load, and only a new show request will make the banner visible.
   */
  public void hideBottomAd()
    {
        if(mAdBottom != null)
        {
            mAdBottom.loadAd(_getAdRequest());
            mAdBottom.setVisibility(View.GONE);
            bottomViewShow = false;
            bottomViewload = false;
        }
        else
        {
            bottomViewShow = false;
            bottomViewload = false;
            // Both flags are reset before the rebuild, so the new banner stays hidden when its
            // load completes.
            initBottom();
        }
    }
    
    /**
     * Does nothing when the interstitial was never built.
     */
    public void preloadInterstitialAd(){
     	if(mInterstitial!=null)
     	{
     		mInterstitial.loadAd(_getAdRequest());
     	}
    }

    /**
     * Shows a loaded interstitial and reports its close through onAdClosed. Otherwise it starts a
     * load and sends the close message at once, so the host learns the interstitial is over
     * whether or not one appeared.
     */
    public void showInterstitialAd(){
     	if(mInterstitial!=null)
        {
            if (mInterstitial.isLoaded()) 
            {
         	  
                mInterstitial.show();
            }
            else
            {
                preloadInterstitialAd();
                CloseInterstitialAdMessage();
            }
     	}
     	else
     	{
     		CloseInterstitialAdMessage();
     	}
    }
    


}
