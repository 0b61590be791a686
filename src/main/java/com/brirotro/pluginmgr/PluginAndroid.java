/*
 * Bridges a native game layer to Android services: the ReceiveMessageProcess methods parse a JSON
 * request, switch on its "CallFunction" field and call the matching helper. Results go back to the
 * native side as JSON strings tagged with a "CallFunctionKey" through
 * PluginManager.nativeOnMessageResult. init looks up the country code before starting AsyncUTC,
 * because AsyncUTC picks its time server from the ISO3166Code field that getISO3166Code fills in.
 * Network time comes from one UDP NTP exchange on a background thread. Several helpers cast the
 * stored Context to Activity, so they need an Activity, and the loading dialog is static, so it is
 * shared across instances.
 */
package com.brirotro.pluginmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrilio.eulertrail.R;
import com.mobirix.util.BillLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAndroid implements PluginListener {
	
	/**
	 * Built lazily by ShowLoading and reset to null by HideLoading, so the next ShowLoading builds
	 * a new dialog.
	 */
	private static Dialog m_loadingDialog = null;
	Context _context = null;
	public PluginAndroid(Context context)
	{
		_context = context;
	}

	public void init(Context _ctx) {
		
		// _ctx replaces the stored context only when one was already set; a context that was null
		// from the constructor stays null, and the lookups below then fail inside their catch
		// blocks.
		if (_context != null) {
			_context = _ctx;
		}

		// Must run before AsyncUTC; otherwise the server choice uses the default "us" and always
		// lands on the north-america pool.
		getISO3166Code();

		AsyncUTC();

        String device_id = null;
        try {
            // getDeviceId can throw, for example without the phone permission, or return null;
            // either way the code falls back to ANDROID_ID, and if that also fails no AndroidID
            // message is sent.
            TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            device_id = tm.getDeviceId();
        } catch(Exception e) {}
        if (device_id == null) {
            try {
                device_id = android.provider.Settings.Secure.getString(_context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } catch(Exception e) {}
        }
        if (device_id != null) {
            JSONObject json_send = new JSONObject();
            try {
                json_send.put("CallFunctionKey", "AndroidID");
                json_send.put("AndroidID", device_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginManager.nativeOnMessageResult(json_send.toString());
        }
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		return false;
	}

	public String getSDKVersion() {
		return null;
	}

	public void ReceiveMessageProcess(String strData) {
		try {
		    JSONObject json = new JSONObject(strData);
		    // optString gives an empty string, not null, for a missing key, so a request without a
		    // name falls through every branch and does nothing.
		    String callFunc = json.optString("CallFunction");
		    if (callFunc == null) return;
			
		    if (callFunc.equals("agreeInfo")) {
				agreeInfo();
			}
			else if (callFunc.equals("ShowLoading")) {
				ShowLoading();
			}
			else if (callFunc.equals("HideLoading")) {
				HideLoading();
			}
			else if (callFunc.equals("CallHome")) {
				CallHome();
			}
			else if (callFunc.equals("GetUTC")) {
				GetUTC(json.optString("URL"));
			}
			else if (callFunc.equals("AsyncUTC")) {
				AsyncUTC();
			}
			else if (callFunc.equals("OpenURL")) {
				// OpenURL, OpenBanner, SendBillLog and Toast need a "Param" object; without one
				// optJSONObject returns null and the chained call throws a NullPointerException,
				// which the JSONException handler below does not catch.
				OpenURL(json.optJSONObject("Param").optString("URL"));
			}
			else if (callFunc.equals("OpenBanner")) {
				OpenBanner(json.optJSONObject("Param").optString("URL"));
			}
			else if (callFunc.equals("SendBillLog")) {
				SendBillLog(json.optJSONObject("Param").optString("DeviceID"), json.optJSONObject("Param").optString("GameID"), json.optJSONObject("Param").optString("Message"), json.optJSONObject("Param").optInt("Money"), json.optJSONObject("Param").optInt("Platform"), json.optJSONObject("Param").optBoolean("Debug"));
			}
			else if (callFunc.equals("Toast")) {
                // "Time" is passed straight through as the Toast duration, where 0 is LENGTH_SHORT
                // and 1 is LENGTH_LONG; a missing value gives 0.
                Toast.makeText(_context, json.optJSONObject("Param").optString("Message"), json.optJSONObject("Param").optInt("Time")).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean ReceiveMessageProcessBool(String strData) {

		return false;
	}

	public String ReceiveMessageProcessString(String strData) {
		try {
			JSONObject json = new JSONObject(strData);
			if(json.optString("CallFunction").equals("GetCountryCode"))
			{
				// Refreshes both country fields and also posts a CountryCode message before
				// returning the SIM-preferred code.
				getISO3166Code();
				return getISO3166Code1();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returned for any other function name and for JSON that fails to parse.
		return "";
	}

	public int ReceiveMessageProcessInt(String strData) {
		try {
			JSONObject json = new JSONObject(strData);
			if(json.optString("CallFunction").equals("GetSystemUptime"))
			{
				return GetSystemUptime();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getName() {
		return null;
	}

	public int GetSystemUptime() {
		// elapsedRealtime counts milliseconds since boot, including deep sleep; integer division
		// gives whole seconds, e.g. 90,500 ms becomes 90.
		return (int)(android.os.SystemClock.elapsedRealtime() / 1000);
	};

	/**
	 * Defaults kept when telephony yields no usable code; "us" sends AsyncUTC to the north-america
	 * pool, and RealISO3166Code stays "unknown" unless a network code is read.
	 */
	String ISO3166Code = "us";
	String RealISO3166Code = "unknown";
	public String getISO3166Code1() {

		return ISO3166Code;
	};

	public void CallHome() {
		Intent it = null;
		try {
			// 패키지 정보 가져오기
			ApplicationInfo info = _context.getPackageManager()
					.getApplicationInfo("com.android.vending", 0);

			// 패키지명 매칭 체크
			if (info.packageName.equals("com.android.vending")) {
				// 구글 마켓으로 이동
				it = _context.getPackageManager().getLaunchIntentForPackage(
						"com.android.vending");
				// The store app's launch intent is turned into a browsable VIEW of the developer
				// page so the store app opens it; when the package lookup throws
				// NameNotFoundException, the catch below builds a plain VIEW intent for the same
				// address instead.
				it.setAction(Intent.ACTION_VIEW);
				it.addCategory(Intent.CATEGORY_BROWSABLE);
				Uri uri = Uri
						.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER");

				it.setData(uri);
			} else {
				Uri uri = Uri
						.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER");
				it = new Intent(Intent.ACTION_VIEW, uri);
			}
		} catch (PackageManager.NameNotFoundException n) {
			Uri uri = Uri
					.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER");
			it = new Intent(Intent.ACTION_VIEW, uri);
		}

		if (it != null) {
			_context.startActivity(it);
		}
	};

	void agreeInfo() {
		if (_context != null) {
			// First step of a two-step consent; the cast needs the context to be an Activity.
			AgreedUseInfo.openAgreedDialog((Activity) _context,
					agreeUserCallback);
		}
	};

	/**
	 * Declining either dialog finishes the activity and ends the process; accepting this one opens
	 * the second dialog, and only accepting that second dialog sends "Agreed" to the native side.
	 */
	AgreedUseInfo.AgreedCallback agreeUserCallback = new AgreedUseInfo.AgreedCallback() {

		@Override
		public void callbackAgreed(boolean isAgreed) {
			if (isAgreed) {
				AgreedPersonInfo.openAgreedDialog((Activity) _context,
						agreePersonCallback);
			} else {
				((Activity) _context).finish();
				System.exit(0);
			}
		}
	};

	AgreedPersonInfo.AgreedCallback agreePersonCallback = new AgreedPersonInfo.AgreedCallback() {

		@Override
		public void callbackAgreed(boolean isAgreed) {
			if (isAgreed) {
                JSONObject json_send = new JSONObject();
                try {
                    json_send.put("CallFunctionKey", "Agreed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginManager.nativeOnMessageResult(json_send.toString());
			} else {
				((Activity) _context).finish();
				System.exit(0);
			}
		}

	};

    public void OpenURL(String strUrl) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse(strUrl));
        // If no app handles the URI, startActivity throws ActivityNotFoundException, which is not
        // caught here or in ReceiveMessageProcess.
        _context.startActivity(in);
    }
	
	public boolean checkInstallPackage(String strPackage)
	{
		PackageManager pm = ((Activity)_context).getPackageManager();
		boolean isInstall = false;


		try
		{
			// Surrounding spaces are trimmed from the name; the returned info is discarded, and
			// only whether the lookup throws NameNotFoundException matters.
			pm.getPackageInfo(strPackage.trim(), PackageManager.GET_META_DATA );
			isInstall = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			isInstall = false;
		}

		return isInstall;
	}

    public void OpenBanner(String strPackage) {

        boolean bRet = checkInstallPackage(strPackage);
        if (bRet) {
            PackageManager kpm = ((Activity) _context).getPackageManager();
            Intent intent = kpm.getLaunchIntentForPackage(strPackage);
            ((Activity) _context).startActivity(intent);
            // After launching the other app this process is killed, so the game ends and nothing
            // after this line runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            OpenURL("market://details?id=" + strPackage);
        }
    }

	public void GetUTC(final String url) {
		// The socket work runs on its own thread because send and receive block; any failure
		// (unknown host, 30000 ms timeout, I/O error) is swallowed by the empty catch and no
		// ReceiveUTC message is sent.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try (DatagramSocket d = new DatagramSocket()) {
					d.setSoTimeout(30000);
					InetAddress inetAddr = InetAddress.getByName(url);
					byte[] buf = new byte[NTP_PACKET_SIZE];
					DatagramPacket packet = new DatagramPacket(buf, buf.length,
							inetAddr, NTP_PORT);
					// The first byte holds the mode in its low three bits and the version in the
					// next three: 3 | (3 << 3) = 27; the rest of the 48 bytes stay zero.
					buf[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
					d.send(packet);

					// The reply is read into the same buffer and overwrites the request bytes.
					packet = new DatagramPacket(buf, buf.length);
					d.receive(packet);
					d.close();

					// Offset 32 is the seconds field of the server's receive timestamp, counted
					// from 1900 rather than 1970; it is passed on unconverted as a signed int.
					int nUTC = read32(buf, RECEIVE_TIME_OFFSET);
					Log.d("utc get", "utc : " + nUTC);
                    JSONObject json_send = new JSONObject();
                    try {
                        json_send.put("CallFunctionKey", "ReceiveUTC");
                        json_send.put("UTC", nUTC);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginManager.nativeOnMessageResult(json_send.toString());

				} catch (Exception e) {
				}
			}
		});
		t.start();
	}

	// Picks a regional NTP pool host based on the country code
	public void AsyncUTC() {
		String NTP_SERVER = "";
		// Math.random is below 1, so the prefix is 0, 1 or 2; e.g. 1 with code "kr" builds
		// "1.asia.pool.ntp.org", and a code in no list builds "1.pool.ntp.org".
		int randInt = (int) (Math.random() * 3);
		NTP_SERVER = NTP_SERVER + randInt;
		NTP_SERVER = NTP_SERVER + ".";

		if (ISO3166Code.startsWith("tz") || ISO3166Code.startsWith("za")
				|| ISO3166Code.startsWith("ao") || ISO3166Code.startsWith("mg")
				|| ISO3166Code.startsWith("ug") || ISO3166Code.startsWith("eg")
				|| ISO3166Code.startsWith("ly") || ISO3166Code.startsWith("tn")
				|| ISO3166Code.startsWith("ma") || ISO3166Code.startsWith("bw")) {
			NTP_SERVER = NTP_SERVER + "africa.";

		} else if (ISO3166Code.startsWith("ph")
				|| ISO3166Code.startsWith("my") || ISO3166Code.startsWith("tr")
				|| ISO3166Code.startsWith("sg") || ISO3166Code.startsWith("in")
				|| ISO3166Code.startsWith("hk") || ISO3166Code.startsWith("ae")
				|| ISO3166Code.startsWith("jp") || ISO3166Code.startsWith("bd")
				|| ISO3166Code.startsWith("il") || ISO3166Code.startsWith("kr")
				|| ISO3166Code.startsWith("th") || ISO3166Code.startsWith("ir")
				|| ISO3166Code.startsWith("tw") || ISO3166Code.startsWith("cn")
				|| ISO3166Code.startsWith("id") || ISO3166Code.startsWith("vn")
				|| ISO3166Code.startsWith("pk") || ISO3166Code.startsWith("om")
				|| ISO3166Code.startsWith("uz") || ISO3166Code.startsWith("lk")
				|| ISO3166Code.startsWith("kg") || ISO3166Code.startsWith("kh")
				|| ISO3166Code.startsWith("qa") || ISO3166Code.startsWith("sa")
				|| ISO3166Code.startsWith("iq") || ISO3166Code.startsWith("kz")
				|| ISO3166Code.startsWith("mv") || ISO3166Code.startsWith("kw")
				|| ISO3166Code.startsWith("jo")) {
			NTP_SERVER = NTP_SERVER + "asia.";

		} else if (ISO3166Code.startsWith("at") || ISO3166Code.startsWith("ch")
				|| ISO3166Code.startsWith("de") || ISO3166Code.startsWith("dk")
				|| ISO3166Code.startsWith("es") || ISO3166Code.startsWith("fr")
				|| ISO3166Code.startsWith("it") || ISO3166Code.startsWith("lu")
				|| ISO3166Code.startsWith("nl") || ISO3166Code.startsWith("no")
				|| ISO3166Code.startsWith("pl") || ISO3166Code.startsWith("se")
				|| ISO3166Code.startsWith("si") || ISO3166Code.startsWith("gb")
				|| ISO3166Code.startsWith("fi") || ISO3166Code.startsWith("ie")
				|| ISO3166Code.startsWith("ru") || ISO3166Code.startsWith("be")
				|| ISO3166Code.startsWith("pt") || ISO3166Code.startsWith("gr")
				|| ISO3166Code.startsWith("hu") || ISO3166Code.startsWith("bg")
				|| ISO3166Code.startsWith("ro") || ISO3166Code.startsWith("cz")
				|| ISO3166Code.startsWith("yu") || ISO3166Code.startsWith("ee")
				|| ISO3166Code.startsWith("by") || ISO3166Code.startsWith("sk")
				|| ISO3166Code.startsWith("ua") || ISO3166Code.startsWith("lt")
				|| ISO3166Code.startsWith("mk") || ISO3166Code.startsWith("md")
				|| ISO3166Code.startsWith("lv") || ISO3166Code.startsWith("hr")
				|| ISO3166Code.startsWith("rs") || ISO3166Code.startsWith("ba")
				|| ISO3166Code.startsWith("am") || ISO3166Code.startsWith("is")
				|| ISO3166Code.startsWith("li") || ISO3166Code.startsWith("al")
				|| ISO3166Code.startsWith("me") || ISO3166Code.startsWith("gi")
				|| ISO3166Code.startsWith("az") || ISO3166Code.startsWith("im")
				|| ISO3166Code.startsWith("cy")) {
			NTP_SERVER = NTP_SERVER + "europe.";

		} else if ((ISO3166Code.startsWith("ca"))
				|| (ISO3166Code.startsWith("us"))
				|| (ISO3166Code.startsWith("mx"))
				|| (ISO3166Code.startsWith("gt"))
				|| (ISO3166Code.startsWith("pa"))
				|| (ISO3166Code.startsWith("bs"))
				|| (ISO3166Code.startsWith("cr"))
				|| (ISO3166Code.startsWith("sv"))
				|| (ISO3166Code.startsWith("gu"))) {
			NTP_SERVER = NTP_SERVER + "north-america.";
		} else if (ISO3166Code.startsWith("au") || ISO3166Code.startsWith("nz")
				|| ISO3166Code.startsWith("nc") || ISO3166Code.startsWith("vu")) {
			NTP_SERVER = NTP_SERVER + "oceania.";

		} else if (ISO3166Code.startsWith("br") || ISO3166Code.startsWith("cl")
				|| ISO3166Code.startsWith("ar") || ISO3166Code.startsWith("ve")
				|| ISO3166Code.startsWith("pe") || ISO3166Code.startsWith("uy")
				|| ISO3166Code.startsWith("co") || ISO3166Code.startsWith("ec")) {
			NTP_SERVER = NTP_SERVER + "south-america.";
		}

		NTP_SERVER = NTP_SERVER + "pool";
		NTP_SERVER = NTP_SERVER + ".ntp.org";

		GetUTC(NTP_SERVER);
	}

    // check sim card country
    public void getISO3166Code()
    {
        // Get ISO 3166-1 compatible country code (ie, "it")
        try
        {
            // Any exception here, including a failed Activity cast, leaves both fields at their
            // previous values.
            TelephonyManager telMgr = (TelephonyManager)((Activity)_context).getSystemService(Context.TELEPHONY_SERVICE);

            String isoCard = telMgr.getSimCountryIso();

            // The SIM country is preferred for the code, and the real code is the network's
            // country. Without a two-letter SIM code, both come from the network, but not on CDMA.
            if (isoCard != null && isoCard.length() == 2)
            {
                // Lower-casing with Locale.US gives the same result on every device locale, e.g.
                // "KR" becomes "kr", matching the lower-case prefixes AsyncUTC tests.
                ISO3166Code = isoCard.toLowerCase(Locale.US);


                String isoNetwork = telMgr.getNetworkCountryIso();
                if (isoNetwork != null && isoNetwork.length() == 2)
                    RealISO3166Code = isoNetwork.toLowerCase(Locale.US);
            }
            else if (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                String iso = telMgr.getNetworkCountryIso();
                if (iso != null && iso.length() == 2)
                {
                    ISO3166Code = iso.toLowerCase(Locale.US);
                    // Without a SIM code, the network code fills both fields.
                    RealISO3166Code = ISO3166Code;
                }
            }
        }
        catch (Exception e)
        {
        }

        // Sent on every call, even after a failed lookup, carrying whatever values the fields
        // hold.
        JSONObject json_send = new JSONObject();
        try {
            json_send.put("CallFunctionKey", "CountryCode");
            json_send.put("Code", ISO3166Code);
            json_send.put("RealCode", RealISO3166Code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Country", ISO3166Code);
        PluginManager.nativeOnMessageResult(json_send.toString());
    }

	/**
	 * 48 bytes is the NTP header size and 123 the NTP port; the mode and version values feed the
	 * first request byte.
	 */
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_PORT = 123;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;

	private static final int RECEIVE_TIME_OFFSET = 32;

	// Reads four bytes as a big-endian value, treating each byte as unsigned
	private static int read32(byte[] buffer, int offset) {
		byte b0 = buffer[offset];
		byte b1 = buffer[offset + 1];
		byte b2 = buffer[offset + 2];
		byte b3 = buffer[offset + 3];

		int i0 = b0;
		int i1 = b1;
		int i2 = b2;
		int i3 = b3;
		// Each branch maps a negative byte to its unsigned value, the same as b & 0xFF; e.g. byte
		// 0xE3 (-29) becomes 0x63 + 0x80 = 227.
		if ((b0 & 0x80) == 0x80)
			i0 = (b0 & 0x7F) + 0x80;
		if ((b1 & 0x80) == 0x80)
			i1 = (b1 & 0x7F) + 0x80;
		if ((b2 & 0x80) == 0x80)
			i2 = (b2 & 0x7F) + 0x80;
		if ((b3 & 0x80) == 0x80)
			i3 = (b3 & 0x7F) + 0x80;
		// A first byte of 128 or more sets the sign bit, so e.g. E3 00 00 01 yields 0xE3000001, a
		// negative int.
		return (i0 << 24) + (i1 << 16) + (i2 << 8) + i3;
	}

    public void SendBillLog(String device_id, String game_id, String Message, int pMoney, int Platform, boolean bTest)
    {
        // Forwards the parameters unchanged; the cast needs the context to be an Activity.
        BillLog.sendLog((Activity) _context, device_id, game_id, Message, pMoney, Platform, bTest);
    }
    
	void ShowLoading()
	{		
		if( m_loadingDialog == null )
		{
			// Built once per show/hide cycle with the TransDialog style and a wrap-content
			// progress bar, tied to the context current at creation.
			m_loadingDialog = new Dialog(_context, R.style.TransDialog);
			ProgressBar pb = new ProgressBar(_context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			m_loadingDialog.addContentView(pb, params);
			// Not cancelable, so the back key does not close it; only HideLoading removes it.
			m_loadingDialog.setCancelable(false);
		}
		m_loadingDialog.show();
	}
	void HideLoading()
	{
		if( m_loadingDialog != null )
		{
			try{
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached; both catch blocks swallow such errors.
				if(m_loadingDialog.isShowing())
					m_loadingDialog.dismiss();
			}
			catch(IllegalArgumentException e){
			}
			catch(Exception e){
			}
			finally
			{
				// Runs even when dismiss fails, so a later ShowLoading always builds a fresh
				// dialog with the current context.
				m_loadingDialog = null;
			}
		}
	}
}
