package com.garvelio.youtube.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.garvelio.utils.Log;
import com.garvelio.youtube.GoogleConstants;
import com.garvelio.youtube.OnCompleteListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Static helpers that build Apache HttpClient requests. Every request gets its own newly built
 * client.
 */
public class NetUtils implements GoogleConstants {
	public static enum DownLoadType {
		GET, DELETE
	}

	public static enum UploadType {
		POST, PUT
	}

	/**
	 * Called to URL-encode a given ArrayList of name value pairs
	 * 
	 * @param nameValuePairs
	 *            the name value pairs to encode
	 * @return encoded string
	 * @throws UnsupportedEncodingException
	 */
	public static String getURLEncoded(ArrayList<NameValuePair> nameValuePairs)
			throws UnsupportedEncodingException {
		// Pairs are joined with '&' and encoded as UTF-8 form data, e.g. (a, "x y") and (b, "1")
		// give "a=x+y&b=1".
		return URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8);
	}

	/**
	 * Called to get the file entity
	 * 
	 * @param file
	 * @param mimeType
	 * @return the fileEntity
	 * @throws UnsupportedEncodingException
	 */
	public static FileEntity getFileEntity(File file, String mimeType)
			throws UnsupportedEncodingException {
		// With a null listener, progress goes only to YoutubeService.handler messages.
		FileEntity fileEntity = new CountingFileEntity(file, mimeType,null);
		fileEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
				CONTENT_ENCODING_TYPE));
		return fileEntity;
	}

	/**
	 * Call to get the string entity for passed string
	 * 
	 * @param data
	 * @return the string entity for passed data
	 * @throws UnsupportedEncodingException
	 */
	public static StringEntity getStringEntity(String data)
			throws UnsupportedEncodingException {
		StringEntity stringEntity = new StringEntity(data);
		stringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
				CONTENT_ENCODING_TYPE));
		return stringEntity;
	}

	/**
	 * Call to get the URL encoded form entity
	 * 
	 * @param nameValuePairs
	 *            the name value pairs of the form
	 * @return The URLEncodeEntity
	 * @throws UnsupportedEncodingException
	 */
	public static UrlEncodedFormEntity getURLEncodeEntity(
			ArrayList<NameValuePair> nameValuePairs)
			throws UnsupportedEncodingException {
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
		formEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
				CONTENT_ENCODING_TYPE));
		return formEntity;
	}

	/**
	 * @param nameValuePairs
	 * @param serialDumpListeners
	 * @param urlResource
	 * @param requestType
	 * @param entity
	 * @return HttpResponse
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static HttpResponse getResponseUsingPostOrPut(
			ArrayList<NameValuePair> nameValuePairs,
			OnCompleteListener serialDumpListeners, String urlResource,
			UploadType requestType, AbstractHttpEntity entity)
			throws IllegalStateException, IOException {
		// Null here means requestType was neither POST nor PUT. A null requestType throws
		// NullPointerException in the switch instead.
		HttpEntityEnclosingRequestBase httpRequest = createUploadRequest(
				urlResource, requestType);
		if (httpRequest != null) {
			// These pairs become request headers, not form fields; form data has to arrive through
			// entity.
			if (nameValuePairs != null) {
				setHeader(nameValuePairs, httpRequest);
			}
			// A null entity sends the request without a body.
			httpRequest.setEntity(entity);
		} else {
			throw new IllegalStateException(
					"Could not get the proper requestType");
		}
		return getResponse(httpRequest);
	}

	/**
	 * Called to get the HttpResponse by performing a request on the given
	 * server url
	 * 
	 * @param downLoadfeedURL
	 *            the server url
	 * @param requestType
	 *            the request type get or delete
	 * @param nameValuePairs
	 *            the header name value pairs
	 * @return HttpResponse
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static HttpResponse getResponseUsingGetOrDelete(
			String downLoadfeedURL, DownLoadType requestType,
			ArrayList<NameValuePair> nameValuePairs)
			throws IllegalStateException, IOException {
		HttpRequestBase req = null;
		// A null requestType throws NullPointerException. Both enum values are handled, so req is
		// always set.
		switch (requestType) {
		case GET:
			req = new HttpGet(downLoadfeedURL);
			break;
		case DELETE:
			Log.d("NetUtils","Deleting url = " + downLoadfeedURL);
			req = new HttpDelete(downLoadfeedURL);
			break;
		default:
			break;
		}
		// addHeader appends, so duplicate names are all sent, in list order.
		if (nameValuePairs != null) {
			setHeader(nameValuePairs, req);
		}
		return getResponse(req);
	}

	/*
	 * To get the response for given http request
	 * 
	 * @param httpRequest
	 * 
	 * @return the HttpResponse
	 * 
	 * @throws ClientProtocolException
	 * 
	 * @throws ConnectTimeoutException
	 * 
	 * @throws SocketTimeoutException
	 * 
	 * @throws IOException
	 */
	private static HttpResponse getResponse(HttpRequestBase httpRequest)
			throws ClientProtocolException, ConnectTimeoutException,
			SocketTimeoutException, IOException {
		// A new client and connection manager are built per request, so connections are not pooled
		// across calls.
		HttpClient httpclient = getHttpClient();
		// The system property garvelio.base.url (scheme, host and port) sends every request to
		// another server, keeping its path and query.
		String baseUrl = System.getProperty("garvelio.base.url");
		if (baseUrl != null) {
			URI uri = httpRequest.getURI();
			httpRequest.setURI(URI.create(baseUrl + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
		}
		return httpclient.execute(httpRequest);
	}

	/**
	 * Called to create the http client after setting the required properties.
	 * Falls back to a default client if the https setup fails.
	 * 
	 * @return the created httpclient ;
	 */
	private static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		// 60000 ms, i.e. 60 seconds, used for both the connect and the read timeout.
		final int timeout = 60000;
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		DefaultHttpClient client;
		try {
			// If building this registry throws, the catch falls back to a default client with the
			// same params and timeouts.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			// This registry replaces the defaults, so only http on 80 and https on 443 are known
			// to the client.
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			Log.d("NetUtils", "Creating the ssl http client");
			Log.d("NetUtils", "HttpConnection ConnectionTimeout = "
					+ HttpConnectionParams.getConnectionTimeout(params));
			Log.d("NetUtils", "HttpConnection SOTimeout = "
					+ HttpConnectionParams.getSoTimeout(params));
			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Log.d("NetUtils", "Creating the default http client");
			Log.d("NetUtils", "HttpConnection ConnectionTimeout = "
					+ HttpConnectionParams.getConnectionTimeout(params));
			Log.d("NetUtils", "HttpConnection SOTimeout = "
					+ HttpConnectionParams.getSoTimeout(params));
			client = new DefaultHttpClient(params);
		}
		return client;
	}

	/*
	 * To set the header for the passed request
	 * 
	 * @param nameValuePairsMain the header values
	 * 
	 * @param req the request to be used to send
	 */
	private static void setHeader(
			ArrayList<NameValuePair> nameValuePairsMain, HttpRequestBase req) {
		for (int mainI = 0; mainI < nameValuePairsMain.size(); mainI++) {
			NameValuePair nameValuePair = nameValuePairsMain.get(mainI);
			req.addHeader(nameValuePair.getName(), nameValuePair.getValue());
		}
	}

	/**
	 * Creates a httpPost or httpPut otherwise return null.
	 */
	private static HttpEntityEnclosingRequestBase createUploadRequest(
			String urlResource, final UploadType requestType) {
		HttpEntityEnclosingRequestBase req = null;
		switch (requestType) {
		case POST:
			req = new HttpPost(urlResource);
			break;
		case PUT:
			req = new HttpPut(urlResource);
			break;
		default:
			break;
		}
		return req;
	}

	/**
	 * Called to check whether the network is access via some given type
	 * 
	 * @param context
	 * 
	 * @param networkType
	 *            the type that is needed to be check, -1 for any type
	 * @return whether the network is connected or connecting via the given type
	 */
	public static boolean isNetWorkAccessedViaType(Context context,
			int networkType) {
		// getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isNetWorkAccessed = false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			Log.d("NetUtils.java  isNetWorkAccessedViaType", "no network");
		} else if (info.getType() != networkType && networkType != -1) {
			Log.d("NetUtils.java  isNetWorkAccessedViaType", "no Wifi");
		} else if(info.isConnectedOrConnecting()){
			isNetWorkAccessed = true;
			Log.d("NetUtils.java  isNetWorkAccessedViaType", "Connected");
		}
		return isNetWorkAccessed;
	}
	public static Drawable drawableFromUrl(String url) throws IOException {
	    Bitmap x;
	    BitmapDrawable d = null;
	    // Any status is decoded. A body that is not an image gives a BitmapDrawable with a null
	    // bitmap.
	    HttpResponse response = NetUtils.getResponseUsingGetOrDelete(url, DownLoadType.GET, null);
	    InputStream input = response.getEntity().getContent();
	    if (input != null) {
		    x = BitmapFactory.decodeStream(input);
		    d = new BitmapDrawable(x);
	    }

	    return d;
	}
	
	public static String stringFromUrl(String url) throws IOException {
		String string = null;
	    HttpResponse response = NetUtils.getResponseUsingGetOrDelete(url, DownLoadType.GET, null);
	    // Codes up to and including 400 are read, e.g. a 400 body is returned while 401 or higher
	    // gives null.
	    if(response != null && response.getStatusLine().getStatusCode() <= 400){
		    InputStream input = response.getEntity().getContent();
		    string = YTUtils.convert2String(input);
	    }
	    return string;
	}
	public static Uri parseUrl(String url){
		return Uri.parse(url);
	}
}
