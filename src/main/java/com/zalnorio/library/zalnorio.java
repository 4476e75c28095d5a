package com.zalnorio.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Singleton entry point. Start must run before any other public method: until a Start finds a
 * network there is no session, and the others send nothing.
 */
public final class zalnorio {
	
	/**
	 * Associated TAG of this component, to be used in a logging filter
	 */
	public static final String TAG = "ZALNORIO";
	
	/**
     * Singleton pattern implementation of a class instance
     */
    private static zalnorio ref;
    
    public static String ZALNORIO_VER = "0.6";
    
    /**
     * Base address of the analytics server; each message goes to a path below it
     */
    public static String ZALNORIO_URL = "https://www.analytics.example/ggl/";
    
    /**
     * Event related variables, needed to identify the execution and application on the server
     */
    private String strGUID = "";
    private String strAppID = "";
    private Context appContext;
    /**
     * Until Start finds a network no session is open: no event is sent and Stop has nothing to
     * close.
     */
    private Boolean sentBeginAnalytics = false, sentEndAnalytics = true;
    
    private StringBuilder dataToSend;
    
    // Telephony network type codes
    private static final int NETWORK_TYPE_HSDPA = 8;
    private static final int NETWORK_TYPE_HSUPA = 9;
    private static final int NETWORK_TYPE_HSPA = 10;
    private static final int NETWORK_TYPE_IDEN = 11;
    private static final int NETWORK_TYPE_EVDO_B = 12;
    
    private zalnorio() {
    }	
    
    /**
     * Since this is a singleton, cloning is not allowed
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException {
        
        throw new CloneNotSupportedException();
    }
    
    /**
     * Instance returned is always a singleton one (same instance!)
     * @return The instance prepared for ZALNORIO Analytics
     */
    public synchronized static zalnorio Instance() {
        // The method is synchronized so that two threads calling at once cannot each create an
        // instance.
        if (ref == null) {
            ref = new zalnorio();
        }
        
        return ref;
    }
    
    /**
     * Entry point for ZALNORIO component - needed in all apps
     * @param strCode Code for the application given by ZALNORIO
     * @param currentContext The current context (thing like Main)
     */
    public void Start(String strCode, Context currentContext) {
    	appContext = currentContext;
    	// With no connection, Start does nothing at all: no session id is made and both flags keep
    	// their previous values.
    	if(isNetworkAvailable()){
    		Log.v("test network", "true");
    		// A new random id is made on each Start, and every later message of the session
    		// carries it.
    		strGUID = UUID.randomUUID().toString();
    		strAppID = strCode;
    		sentBeginAnalytics = true;
    		sentEndAnalytics = false;
    		PostStartAnalytics();
    	}

    }
    
    /**
     * Check connection network status
     * 
     * @return Boolean
     */
    private boolean isNetworkAvailable(){
	    ConnectivityManager conMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null active network means no connection, so it is tested before isAvailable and
	    // isConnected are called on it.
	    if (conMgr.getActiveNetworkInfo() != null 
	    		&& conMgr.getActiveNetworkInfo().isAvailable() 
	    		&& conMgr.getActiveNetworkInfo().isConnected()) {
	        return true;        
	    }
	    return false;
    }
    
    /**
     * The end of the applicaton - needed in all apps
     */
    public void Stop() {
    	// The flag allows only one closing message per session. It is set only after a send is
    	// started, so a Stop made while offline can be repeated later.
    	if(!sentEndAnalytics){
    		if(isNetworkAvailable()){
		    	StringBuilder sb = new StringBuilder("");
		    	
		    	sb.append(String.format("<session id='%s' key='%s' ver='%s'>", 
		    	    strGUID, strAppID, getAppVersion()));
		    	sb.append(String.format("<closingtime>%s</closingtime>", getTimeAsDatetime()));
		    	sb.append("</session>");
		    	
		    	SendDataTo(ZALNORIO_URL + "pe", sb.toString());
		    	sentEndAnalytics = true;
	    	}
    	}
    }
    
    private String Escape(String str) {
    	// Ampersands are replaced first, so the later replacements cannot be re-escaped. Quotes
    	// and angle brackets become entities, for example a'b becomes a&apos;b.
    	str = str.replace("&", "&amp;");
    	str = str.replace("\"", "&quot;");
    	str = str.replace("'", "&apos;");
    	str = str.replace("<", "&lt;");
    	str = str.replace(">", "&gt;");
  	    return str;
    }
    
    /**
     * For ZALNORIO Analytics custom events.
     * @param eventName The event name
     */
    public void postEvent(String eventName) {
    	if(sentBeginAnalytics){
    		if(isNetworkAvailable()){
		        StringBuilder dataToEA = new StringBuilder();
		        
		        dataToEA.append("<session id='");
		        dataToEA.append(strGUID);
		        dataToEA.append("' key='");
		        dataToEA.append(strAppID);
		        dataToEA.append("' ver='");
		        dataToEA.append(getAppVersion());
		        dataToEA.append("'>");
		        
		        dataToEA.append("<event name = '");
		        // The name is trimmed and then escaped before it goes into the single-quoted name
		        // attribute.
		        dataToEA.append(Escape(eventName.trim()));
		        dataToEA.append("'>");
		        
		        dataToEA.append("</event>");
		        dataToEA.append("</session>");
		        
		        SendDataTo(ZALNORIO_URL + "ea2", dataToEA.toString());
    		}
        }
    }
    
    /**
     * For ZALNORIO Analytics custom events.
     * @param eventName The event name
     * @param eventAttributes HashMap string list of attributes
     */
    public void postEventAttribute(String eventName, HashMap<String,String> eventAttributes) {
    	if(sentBeginAnalytics){
    		if(isNetworkAvailable()){
		        StringBuilder dataToEA = new StringBuilder();
		        
		        dataToEA.append("<session id='");
		        dataToEA.append(strGUID);
		        dataToEA.append("' key='");
		        dataToEA.append(strAppID);
		        dataToEA.append("' ver='");
		        dataToEA.append(getAppVersion());
		        dataToEA.append("'>");
		        
		        dataToEA.append("<event name = '");
		        dataToEA.append(Escape(eventName.trim()));
		        dataToEA.append("'>");
		        
		        // An empty map gives an event with no attribute elements. Attribute order follows
		        // HashMap iteration and is not fixed.
		        if (eventAttributes.size() > 0) {
		            for (String strKey : eventAttributes.keySet())
		            {
		                dataToEA.append("<attribute name='");
		                dataToEA.append(Escape(strKey));
		                dataToEA.append("'><![CDATA[");
		                // Keys are escaped, but values are written as they are, inside CDATA.
		                dataToEA.append(eventAttributes.get(strKey));
		                dataToEA.append("]]></attribute>");
		            }
		        }
		        
		        dataToEA.append("</event>");
		        dataToEA.append("</session>");
		        
		        SendDataTo(ZALNORIO_URL + "ea2", dataToEA.toString());
		        
    		}
        }
    }
    
    /**
     * Each message gets its own thread, so messages sent close together may reach the server in
     * any order.
     */
    private void SendDataTo(String url, String data) {
        
        // Spin up an uploader thread
    	zalnorioUploader uploader = new zalnorioUploader(url, data);
        uploader.start();
    }
    
    /**
     * This builds the session-start message. Its header carries ZALNORIO_VER, while the event and
     * closing messages carry the app's version.
     */
    private void PostStartAnalytics() {
    	if(isNetworkAvailable()){
		    dataToSend = new StringBuilder();
		    dataToSend.append(String.format("<session id='%s' key='%s' ver='%s'>", 
		        strGUID, strAppID, ZALNORIO_VER)
		    );
		    
		    dataToSend.append(String.format("<udid>%s</udid>", getDeviceId()));
		    dataToSend.append(String.format("<appname>%s</appname>", getAppName()));
		    dataToSend.append(String.format("<appver>%s</appver>", getAppVersion()));
		    dataToSend.append(String.format("<platform>%s</platform>", getPlatform()));
		    dataToSend.append(String.format("<lmodel>%s</lmodel>", getDeviceManufacturer()));
		    dataToSend.append(String.format("<model>%s</model>", getDeviceModel()));
		    dataToSend.append(String.format("<phoneos>%s</phoneos>", getPhoneOS()));
		    dataToSend.append(String.format("<phoneosver>%s</phoneosver>", getPhoneOSVer()));
		    dataToSend.append(String.format("<lang>%s</lang>", getPhoneLanguage()));
		    dataToSend.append(String.format("<country>%s</country>", getPhoneCountry()));
		    dataToSend.append(String.format("<starttime>%s</starttime>", getTimeAsDatetime()));
		    dataToSend.append(String.format("<inettype>%s</inettype>", getNetworkType() ));
		    dataToSend.append(String.format("<modelsize>%d</modelsize>", getAvailableMemory() ));
		    
		    dataToSend.append("</session>");
		    
		    SendDataTo(ZALNORIO_URL + "ps", dataToSend.toString());
		    // The flag is cleared again so that a Stop after this Start sends its own closing
		    // message.
		    sentEndAnalytics = false;
    	}
    }
    
    /**
     * This is the memory currently available, in bytes, not the total.
     */
    private long getAvailableMemory(){
    	
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.availMem;
    }
    
    private String getNetworkType() {
    	TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
    	WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
    	
    	// Wi-Fi being enabled wins over any mobile network type. If the Wi-Fi query fails, the
    	// check falls through to telephony.
    	try{
	    	if(wifiManager.isWifiEnabled()){
	    		return "WiFi";
	    	}
    	}catch(Exception e){
    		
    	}
    	
    	try{
	    	switch(tm.getNetworkType()){
	    			case TelephonyManager.NETWORK_TYPE_1xRTT: 
	    				return "1xRTT"; 
	    				
	    			case TelephonyManager.NETWORK_TYPE_CDMA: 
	    				return "CDMA"; 	
	    				
	    			case TelephonyManager.NETWORK_TYPE_EDGE: 
	    				return "edge"; 
	    				
	    			case TelephonyManager.NETWORK_TYPE_EVDO_0: 
	    				return "EVDO_0"; 
	    				
	    			case TelephonyManager.NETWORK_TYPE_EVDO_A: 
	    				return "EVDO_A"; 
	    				
	    			case TelephonyManager.NETWORK_TYPE_EVDO_B:
	    				return "EVDO_B";  
	    				
	    			case TelephonyManager.NETWORK_TYPE_GPRS: 
	    				return "GPRS";
	    				
	    			case TelephonyManager.NETWORK_TYPE_HSDPA: 
	    				return "HSDPA"; 	
	    				
	    			case TelephonyManager.NETWORK_TYPE_HSPA: 
	    				return "HSPA"; 
	    				
	    			case TelephonyManager.NETWORK_TYPE_HSUPA: 
	    				return "HSUPA"; 
	    				
	    			case TelephonyManager.NETWORK_TYPE_IDEN: 
	    				return "IDEN"; 
	    				
	    			case TelephonyManager.NETWORK_TYPE_UMTS: 
	    				return "UMTS";
	    				
	    			case TelephonyManager.NETWORK_TYPE_UNKNOWN: 
	    				return "unknown";
	    				
	    			// Codes not listed here are reported as "new", and a failing query is reported
	    			// as "none".
	    			default: 
	    				return "new";
	    	}
    	}catch(Exception e){
    		return "none";
    	}
    }
    
    private Object getPhoneCountry() {
		return Locale.getDefault().getCountry();
	}

    private Object getPhoneLanguage() {
		return Locale.getDefault().getLanguage();
	}
    
    private Object getPhoneOSVer() {
		return Build.VERSION.RELEASE;
	}
    
    private String getPhoneOS() {
		return "Android";
	}
	
	private Object getDeviceModel() {
		return Build.MODEL;
	}
	
	private Object getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}
	
	private Object getPlatform() {
		return "Android";
	}

	/**
	 * The device id is hashed with SHA-256 and sent as hex. If there is no id, null is returned,
	 * and String.format writes it as "null".
	 */
	private String getDeviceId() {        
    	String androidId = Settings.System.getString(appContext.getContentResolver(),
    	        android.provider.Settings.Secure.ANDROID_ID);
    	
    	if (androidId == null) return null;

    	try {
    		MessageDigest        digest = MessageDigest.getInstance("SHA-256");
    		byte[]               hash = digest.digest(androidId.getBytes());
    		// Signum 1 keeps the number non-negative. toString(16) drops leading zeros, so the
    		// result can be shorter than 64 characters.
    		BigInteger           hashedNumber = new BigInteger(1, hash);
    	
    		return hashedNumber.toString(16);
    	} catch(NoSuchAlgorithmException e) {
    		return "Unknown";
    	}
	}
	
	private String getAppVersion(){
		final PackageManager pm = appContext.getPackageManager();
		
		try {
			return pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}
    
    private String getAppName(){
    	final PackageManager pm = appContext.getPackageManager();
    	
    	try {
    		// This returns the package name, not the user-visible label.
    		return pm.getPackageInfo(appContext.getPackageName(), 0).packageName;
    	} catch (PackageManager.NameNotFoundException e) {
    		return "unknown";
    	}
    }
    
    /**
     * Internal helper method for sending data in the request
     * @return The date/time as string
     */
	private String getTimeAsDatetime() {
		// The offset is a fixed literal, and the zone is set to UTC so the time matches it. An
		// example output is yyyy-MM-ddTHH:mm:ss-00:00 with the digits filled in.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-00:00");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

}
