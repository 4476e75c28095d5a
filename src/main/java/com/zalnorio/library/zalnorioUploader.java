package com.zalnorio.library;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Upload a data request to a specific URL
 * Very helpful for non-blocking UI stuff
 */
public class zalnorioUploader extends Thread {
    private String _url;
    private String _data;
    
    public zalnorioUploader(String strURL, String strData) {
    	this._url = strURL;
    	this._data = strData;
    }
    
    /**
     * Posts to the given URL (Synchronously) data previous passed to the default request
     */
    @Override
    public void run() {
    	
	    // Each upload uses a new client and a single POST.
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpPost httpPost = new HttpPost(_url);
	
	    try {
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        
	        // The whole payload is sent URL-encoded in one form field named "text".
	        nameValuePairs.add(new BasicNameValuePair("text", _data));
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        // The response is not checked, and errors are dropped without retry or any report to
	        // the caller.
	        httpClient.execute(httpPost);

	    } catch (UnsupportedEncodingException e) {
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {}
    	
    }
}
