/*
 * Sends JSON POST, PUT and GET requests to the server through Apache HttpClient and returns each
 * response body as a string; a separate form-encoded login call returns the body only on HTTP 200.
 * Every call builds its own client and stores the response's status line in a field, so callers
 * read getStatusLine right after the call whose status they need. The JSON calls add the stored
 * token as an "Authentication" header and ask for gzip, and getBody unzips such bodies before
 * decoding them. Only the GET call uses NetworkingTimeOut; the login call uses its own 12-second
 * limits.
 */
package com.brirovio.apps.foodz.networking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpStatus;

import com.brirovio.apps.foodz.Helper;

public class Networking {
	/**
	 * Status of the most recent request that got a response; null until then, and overwritten by
	 * every call that gets a response.
	 */
	private StatusLine mStatusLine;
	
	/**
	 * Connection and socket timeout in milliseconds, 10000 being 10 seconds; read only by
	 * getHttpResponseAsString.
	 */
	int NetworkingTimeOut = 10000;
	
	/**
	 * Value of the "Authentication" header on the JSON calls; stays null when built with the
	 * no-argument constructor.
	 */
	String Token = null;
	
	public Networking(){
		
	}
	
	public Networking(String token){
		Token = token;
	}
	
	public Networking(String token, int timeOut){
		NetworkingTimeOut = timeOut;
		Token = token;
	}
	
	public StatusLine getStatusLine(){
		return mStatusLine;
	}
	
    /**
     * Helper.ServerUrl turns path into the target URL, and postData is sent as a UTF-8 JSON body.
     * No timeouts are set, so the client defaults apply rather than NetworkingTimeOut.
     */
    public String PostData(String path, String postData ) throws Exception {   
        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpPost httpost = new HttpPost(Helper.ServerUrl(path));
        StringEntity se = new StringEntity(postData,HTTP.UTF_8);

        
        httpost.setEntity(se);
        
        httpost.setHeader("Accept", "application/json");
        httpost.setHeader("Content-type", "application/json");
        httpost.setHeader("Authentication", Token);
        
        httpost.setHeader("Accept-Encoding", "gzip");
        httpost.setHeader("Cache-Control", "no-cache");




        HttpResponse response = httpclient.execute(httpost);

        // The body is read before the status is stored, so if reading throws, mStatusLine still
        // holds the previous request's status.
        String Res = getBody(response.getEntity());
        mStatusLine = response.getStatusLine();
        
        return Res;
    }
    
    /**
     * Same flow as PostData, with PUT as the method and the same headers and default timeouts.
     */
    public String PutData(String path, String postData ) throws Exception {   
        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpPut httput = new HttpPut(Helper.ServerUrl(path));
        StringEntity se = new StringEntity(postData,HTTP.UTF_8);

        
        httput.setEntity(se);
        
        httput.setHeader("Accept", "application/json");
        httput.setHeader("Content-type", "application/json");
        httput.setHeader("Authentication", Token);
        
        httput.setHeader("Accept-Encoding", "gzip");
        httput.setHeader("Cache-Control", "no-cache");

        
        HttpResponse response = httpclient.execute(httput);

        String Res = getBody(response.getEntity());
        mStatusLine = response.getStatusLine();
        
        return Res;
    }
    
	public String getHttpResponseAsString(String url)
			throws ClientProtocolException, IOException {

		// Both the connect and the read timeout come from NetworkingTimeOut, for example 10000 ms
		// with the default constructor.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				NetworkingTimeOut);
		HttpConnectionParams.setSoTimeout(httpParameters,
				NetworkingTimeOut);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParameters);
		HttpGet mHttpGet = new HttpGet(Helper.ServerUrl(url));
		
		mHttpGet.setHeader("Accept-Encoding", "gzip");
		mHttpGet.setHeader("Cache-Control", "no-cache");
	
        mHttpGet.setHeader("Accept", "application/json");
        mHttpGet.setHeader("Content-type", "application/json");
        mHttpGet.setHeader("Authentication", Token);
        
		HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);

		// Stays "" when no response object is returned; status and body are only updated together
		// inside the check.
		String Res = "";
		if (mHttpResponse != null) {
			Res = getBody(mHttpResponse.getEntity());
			mStatusLine = mHttpResponse.getStatusLine();
		}

		return Res;
	}
	
	/** The body as text, un-gzipped when the server compressed it as the Accept-Encoding header allows. */
	private static String getBody(HttpEntity entity) throws IOException {
		if (entity != null && entity.getContentEncoding() != null
				&& "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
			// The length is given as -1 because the unzipped size is unknown. The original content
			// type is copied so EntityUtils.toString still finds the charset it declares.
			InputStreamEntity unzipped = new InputStreamEntity(new GZIPInputStream(entity.getContent()), -1);
			unzipped.setContentType(entity.getContentType());
			entity = unzipped;
		}
		return EntityUtils.toString(entity);
	}

	/**
	 * Sends username and password as form fields to a fixed login URL, without the token header.
	 * It returns the body when the status is 200 and null otherwise. The status line is stored in
	 * either case, so the caller can tell a rejected login from other failures.
	 */
	public String Authentificate(String username, String password) throws Exception
	{
		List <BasicNameValuePair> params 
		= new ArrayList <BasicNameValuePair> (2);

		params.add (new BasicNameValuePair ("username", username));
		params.add (new BasicNameValuePair ("password", password));

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 12000);
		HttpConnectionParams.setSoTimeout(httpParameters, 12000);
		
		HttpClient httpclient = new DefaultHttpClient (httpParameters);
		HttpPost httppost = new HttpPost (
		"https://203.0.113.10/resto/Api/RestoApi/SimpleLogin");
		httppost.setEntity (new UrlEncodedFormEntity (params));
		HttpResponse response = httpclient.execute (httppost);
		mStatusLine = response.getStatusLine();
		String result = null;
		
		if (mStatusLine.getStatusCode() == HttpStatus.SC_OK)
		{
			HttpEntity entity = response.getEntity();
			
			result = EntityUtils.toString(entity);
		}
		
		return result;
	}
}
