/*
 * Forwards analytics calls from the native side to FlurryAgent. ReceiveMessageProcess parses a
 * JSON message, reads its "CallFunction" name and "Param" object, and calls one wrapper method,
 * which passes the values on to Flurry. The activity lifecycle hooks open a Flurry session on
 * resume and close it on pause or destroy. They do this only when a Context has been set by the
 * constructor or by init. The two-argument init also sends a JSON reply back through
 * PluginManager.nativeOnMessageResult.
 */
package com.brirotro.pluginmgr;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFlurry implements PluginListener {
	/**
	 * Set by the constructor and by both init overloads; the lifecycle hooks skip all session
	 * calls while it is null.
	 */
	Context _context;
	boolean isDebug=false;
	public PluginFlurry(Context context) { _context = context; }
	
	@Override
	public String getName() {
		return "PluginFlurry";
	}

	@Override
	public void init(Context context) {
		_context = context;

		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(_context, "YOUR_FLURRY_API_KEY");
	}
	
	/**
	 * The Flurry key comes from the caller. Once FlurryAgent.init returns, the native side
	 * receives {"CallFunctionKey":"FlurryInitAfter"}. If put fails, the exception is only printed
	 * and the reply is still sent.
	 */
	public void init(Context context, String code) {
		_context = context;
		
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(_context,code);
		
		JSONObject json_send = new JSONObject();
		try { 
			json_send.put("CallFunctionKey", "FlurryInitAfter");
		} catch (JSONException e) { 
			e.printStackTrace();
		}
		
		PluginManager.nativeOnMessageResult(json_send.toString());
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		// A session starts only when a Context exists, so a plugin built with a null Context never
		// opens one.
		if(_context!=null) {
			try {
				// Loads the AsyncTask class before the session starts. A ClassNotFoundException is
				// only printed, and the session still starts.
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			FlurryAgent.onStartSession(_context);
		}
	}

	@Override
	public void onPause() {
		if(_context!=null) {
			// Closes the session opened in onResume; onDestroy makes the same call, so either path
			// ends it.
			FlurryAgent.onEndSession(_context);
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		if(_context!=null) {
			FlurryAgent.onEndSession(_context);
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// This plugin never consumes activity results, so false is always returned.
		return false;
	}
	@Override
	public boolean onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {

		return false;
	}
	@Override
	public String getSDKVersion() {
		// Reports Flurry's own release version as this plugin's SDK version.
		return FlurryAgent.getReleaseVersion();
	}


	public void setSessionContinueMillis(int millis)
	{
		Log.d("setSessionContinueMillis invoked!", "");
		// The value goes to Flurry unchanged; a message without "millis" arrives here as 0.
		FlurryAgent.setContinueSessionMillis(millis);
	}
	
	public void setCaptureUncaughtException(boolean isEnabled)
	{
		Log.d("setCaptureUncaughtException invoked!", "");
		FlurryAgent.setCaptureUncaughtExceptions(isEnabled);	
	}
	
	public void setDebugMode(boolean isDebugMode)
	{
		this.isDebug = isDebugMode;
		
		// Turning logging on also raises the level to DEBUG. Turning it off leaves the log level
		// as it was.
		FlurryAgent.setLogEnabled(isDebugMode);	
		if(isDebugMode) FlurryAgent.setLogLevel(android.util.Log.DEBUG);
		   
	}
	
	public void logError(String errorId, String message)
	{
		Log.d("logError invoked!", "");
	  
	    // Flurry's third argument, the error class, is always sent as an empty string.
	    FlurryAgent.onError(errorId, message, "");
	}

  
	public void logEvent(String eventId )
	{
		Log.d("logEvent(eventId) invoked!", eventId);
	    FlurryAgent.logEvent(eventId);
	 }
	
	public void logEvent(String eventId, Hashtable<String, String> paramMap)
	{
		Log.d("logEvent(eventId, paramMap) invoked!", eventId);
		
	
		FlurryAgent.logEvent(eventId, paramMap);
	}
	
	public void logTimedEventBegin(String eventId)
	{
		Log.d("logTimedEventBegin invoked!", "eventId");
	        
	    // The true flag starts a timed event, which logTimedEventEnd closes by passing the same
	    // id.
	    FlurryAgent.logEvent(eventId, true);
	}
	
	public void logTimedEventEnd(String eventId)
	{
	    Log.d("logTimedEventEnd invoked!", eventId);
	         
	    FlurryAgent.endTimedEvent(eventId);
	}
	
	/**
	 * The event id comes from "Param1" of the given object. If a "Param2" object is present, each
	 * of its keys is copied with its string value into a Hashtable. For example,
	 * {"Param1":"stage","Param2":{"level":"3"}} starts timed event "stage" with {level=3}. A
	 * missing "Param1" or a null eventInfo is caught below and only logged, and no event is sent.
	 */
	protected void logTimedEventBeginWithParams(JSONObject eventInfo)
	{
		Log.d("logTimedEventBegin invoked!", "");
		try{
			final String eventId = eventInfo.getString("Param1");	
		
			if(eventInfo.has("Param2")){
				final JSONObject params = eventInfo.getJSONObject("Param2");
				Iterator<?> it = params.keys();
				Hashtable<String, String> paramMap = new Hashtable<String, String>();
			
				while( it.hasNext() )
				{
					String key = (String)it.next();
					String value = params.getString(key); 
					paramMap.put(key, value);
				}		

				FlurryAgent.logEvent(eventId, paramMap, true);
			}	
			else FlurryAgent.logEvent(eventId, true);
		
		}
		catch (Exception e) {
			Log.e("Exception in logTimedEventBegin", e.toString());
		}
	}

	protected void setReportLocation(boolean enabled)
	{
		Log.d("setReportLocation invoked!", "");
	       
		try{
			FlurryAgent.setReportLocation(enabled);
		}
	    	catch (Exception e) {
				Log.e("Exception in setReportLocation", e.toString());
		}
	}

	protected void logPageView() 
	{
		try{
	     		FlurryAgent.onPageView();
		}
	    	catch (Exception e) {
			Log.e("Exception in logPageView", e.toString());
		}
	}
	
	protected void setVersionName(String versionName) 
	{
		Log.d("setVersionName invoked!", versionName);
		
		try{
			FlurryAgent.setVersionName(versionName);
		}
	    	catch (Exception e) {
			Log.e("Exception in setVersionName", e.toString());
		}
	}

	protected void setAge(int age) 
	{
		Log.d("setAge invoked!", "");
	        
		try{
			FlurryAgent.setAge(age);
		}
		catch (Exception e) {
			Log.e("Exception in setAge", e.toString());
		}
	}
	
	protected void setGender(int gender) 
	{
		byte bGender = 0;
		Log.d("setGender invoked!", "");
	        
		// Only 1 maps to byte 1; every other value, such as 0, 2 or -1, is sent as 0.
		if(1 == gender) bGender = 1;
		
		try{
	     	FlurryAgent.setGender(bGender);
		}
		catch (Exception e) {
			Log.e("Exception in setGender", e.toString());
		}
	}
		
	protected void setUserId(String userId)
	{
		Log.d("setUserId invoked!", userId);
		        
		try{
			FlurryAgent.setUserId(userId);
		}
		catch (Exception e) {
			Log.e("Exception in setUserId", e.toString());
		}
    	}

	// 리스너 인터페이스 구현
	@Override
	public void ReceiveMessageProcess(String strData) {
		
		// Each branch except logPageView reads its arguments from the "Param" object, so callers
		// must include it. Missing numeric fields become 0 and missing booleans become false. For
		// example, {"CallFunction":"setAge","Param":{}} calls setAge(0).
		try {
            // 문자열로 JSON 개체 생성
            JSONObject json = new JSONObject(strData);
            // JSON에서 CallFunction문자열 가져오기
            String callFunc = json.optString("CallFunction");
           
            // optString returns an empty string when "CallFunction" is absent, and that matches no
            // branch, so the message is ignored.
            if(callFunc != null) {
            	if(callFunc.equals("setUserId")) {
            		String userID = json.optJSONObject("Param").optString("UserID");
            		setUserId(userID);
            	}else if(callFunc.equals("setGender")){
            		int gender = json.optJSONObject("Param").optInt("gender");
            		setGender(gender);
            	}else if(callFunc.equals("setAge")){
            		int age = json.optJSONObject("Param").optInt("age");
            		setAge(age);
            	}else if(callFunc.equals("setVersionName")){
            		String versionName = json.optJSONObject("Param").optString("versionName");
            		setVersionName(versionName);
            	}else if(callFunc.equals("logPageView")){
            		logPageView();
            	}else if(callFunc.equals("setReportLocation")){
            		boolean reportLocation = json.optJSONObject("Param").optBoolean("reportLocation");
            		setReportLocation(reportLocation);
            	}else if(callFunc.equals("logTimedEventEnd")){
            		String eventID = json.optJSONObject("Param").optString("eventID");
            		logTimedEventEnd(eventID);
            	}else if(callFunc.equals("logTimedEventBegin")){
            		// Both timed-event messages take their id from the "eventID" key.
            		String eventID = json.optJSONObject("Param").optString("eventID");
            		logTimedEventBegin(eventID);            		
            	}else if(callFunc.equals("logError")){
            		// The error id is read from "errorID", not from "eventID".
            		String eventID = json.optJSONObject("Param").optString("errorID");
            		String message = json.optJSONObject("Param").optString("message");
            		logError(eventID, message);
            	}else if(callFunc.equals("setDebugMode")){
            		boolean DebugMode = json.optJSONObject("Param").optBoolean("DebugMode");
            		setDebugMode(DebugMode);
            	}else if(callFunc.equals("setCaptureUncaughtException")){
            		boolean isEnabled = json.optJSONObject("Param").optBoolean("isEnabled");
            		setCaptureUncaughtException(isEnabled);
            	}else if(callFunc.equals("setSessionContinueMillis")){
            		int millis = json.optJSONObject("Param").optInt("millis");
            		setSessionContinueMillis(millis);
            	}else if(callFunc.equals("logTimedEventBeginWithParams")){
            		JSONObject param = json.optJSONObject("Param");
            		// The whole "Param" object is handed over, so its ids are taken from "Param1"
            		// and "Param2".
            		logTimedEventBeginWithParams(param);
            	}else if(callFunc.equals("logEvent")){
            		// A plain event takes its id from the "Key" field.
            		String param = json.optJSONObject("Param").optString("Key");
            		logEvent(param);
            	}
            	
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        }	
		
	}

	@Override
	public boolean ReceiveMessageProcessBool(String strData) {
		// The message is parsed but not acted on; the result is false whatever the input.
		try{
			JSONObject json = new JSONObject(strData);
			String callFunc = json.optString("CallFunction");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public String ReceiveMessageProcessString(String strData) {
		// Like the boolean variant, this only parses the message and returns an empty string.
		try{
			JSONObject json = new JSONObject(strData);
			String callFunc = json.optString("CallFunction");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	@Override
	public int ReceiveMessageProcessInt(String strData) {
		// Every message yields 0.
		return 0;
	}


	
	
}
