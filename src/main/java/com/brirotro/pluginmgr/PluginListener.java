/*
 * Defines the contract every plugin implements: a name and SDK version, init, message handlers
 * that take a string and return nothing, a boolean, a string or an int, and hooks for activity
 * lifecycle, result and permission callbacks.
 */
package com.brirotro.pluginmgr;

import android.content.Context;
import android.content.Intent;

public interface PluginListener {
	String getName();

	String getSDKVersion();
	
	void init(Context context);
	
	void ReceiveMessageProcess(String str);
	
	boolean ReceiveMessageProcessBool(String str);
	String ReceiveMessageProcessString(String str);
	int ReceiveMessageProcessInt(String str);

	// 액티비티 라이프 사이클에 대한 인터페이스
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
	
	//액티비티 리절트 인터페이스
	boolean onActivityResult(int requestCode, int resultCode, Intent data);	
	// request 권한 요청 결과
	boolean onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults);

}
