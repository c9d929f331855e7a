/*
 * Wraps posting to a VKontakte user's wall: a WebView login dialog yields a redirect URL,
 * parseAccessToken splits it into token, lifetime and user id, and VkSession stores them.
 * postToWall reads those stored values back from the session. It can upload an image first,
 * through the upload server, multipart upload and saveWallPhoto steps, and then sends one
 * wall.post GET request. isSessionValid checks the stored values before a post, and
 * resetAccessToken clears them.
 */
package ru.calmetro.sharing.vk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.perm.kate.api.Api;
import com.perm.kate.api.KException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calmetro.utils.Utils;

public class Vkontakte {

	/**
	 * Callbacks handed to VkDialog; onComplete receives a URL, presumably the redirect that
	 * parseAccessToken splits.
	 */
	public interface VkDialogListener {
		public void onComplete(String url);
		public void onDismiss();
		public void onError(String errorMessage);
	}
	
	/**
	 * Also embedded as redirect_uri in OAUTH_AUTHORIZE_URL.
	 */
	public static final String CALLBACK_URL = "https://api.vkontakte.ru/blank.html";
	
	
	private static final String TAG = "Vkontakte";
	private static final String OAUTH_AUTHORIZE_URL = "https://api.vkontakte.ru/oauth/authorize?client_id=YOUR_VK_APP_ID&scope=8196&redirect_uri="+CALLBACK_URL+"&display=touch&response_type=token";

	/**
	 * These are evaluated once at class initialisation, so reassigning VK_API_URL later leaves the
	 * three derived URLs unchanged.
	 */
	public static String VK_API_URL = "https://api.vkontakte.ru/method/";
	public static String VK_POST_TO_WALL_URL = VK_API_URL + "wall.post?";
	public static String VK_GET_WALL_UPLOAD_SERVER = VK_API_URL + "photos.getWallUploadServer?";
	public static String VK_SAVE_WALL_PHOTO = VK_API_URL + "photos.saveWallPhoto?";

	private Context context;
	private VkDialog dialog;
	private VkDialogListener vkDialogListener;
	/**
	 * Holds the saved token array: [0] token, [1] lifetime in seconds, [2] user id, [3] a
	 * millisecond timestamp compared with currentTimeMillis.
	 */
	private VkSession session;
	
	public Vkontakte(Context context) {
		this.context = context;
		session = new VkSession(this.context);
	}
	
	public void setListener(VkDialogListener listener) {
		this.vkDialogListener = listener;
	}
	
	public void showLoginDialog() {
        // The listener is captured when the dialog is built, so setListener must be called before
        // this for callbacks to arrive.
        dialog = new VkDialog(context, OAUTH_AUTHORIZE_URL, vkDialogListener);
		dialog.show();
	}
	
	public boolean isDialogShown() {
		return dialog != null && dialog.isShowing();
	}
	
	// Returns false only when Vk answers with error code 14 (captcha needed)
	private boolean parseResponse(String rsp) {
    	// Any response without an error object, or one that fails to parse, counts as success.
    	Log.d(TAG, "Vk response: " + rsp);
    	boolean result = true;
        try {
            JSONObject json = new JSONObject(rsp);
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                if (error.getInt("error_code") == 14) {
                    result = false;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Parse Vk response error.", e);
        }
        return result;
    }
	
	/**
	 * Returns false when no token is stored or when parseResponse reports error 14; network
	 * exceptions are only logged and leave the result true.
	 */
	public boolean postToWall(String message, String attachment, Pair<String, String> coordinates, File uploadFile) {
		boolean result = true;
		
		String[] params = session.getAccessTokenParams();
		if (params == null) {
			result = false;
		} else {
			String accessToken = params[0];
			String userId = params[2];
	        StringBuilder postUrl = new StringBuilder();
	        // The message is URI-encoded, but the token and user id are appended as they are.
	        postUrl.append(VK_POST_TO_WALL_URL).append("owner_id=").append(userId).append("&access_token=").append(accessToken).append("&message=").append(Uri.encode(message));
	        
	        Api api = new Api(accessToken, String.valueOf(4161659));
			if (uploadFile != null) {
		        // Runs before the wall request is sent, so the returned photo id can still be
		        // appended as an attachment; a null id just posts without it.
		        String photoId = uploadExhibitImage(api, accessToken, userId, uploadFile, postUrl);
		        if (photoId != null) {		        
		        	postUrl.append("&attachments=").append(photoId);
		        }
			}
	        
	        if (coordinates != null) {
	        	// Coordinates are appended unencoded, e.g. first "55.75" and second "37.61" give
	        	// "&lat=55.75&long=37.61".
	        	postUrl.append("&lat=").append(coordinates.first).append("&long=").append(coordinates.second);
	        }
	        
	        HttpClient client = new DefaultHttpClient();
	        HttpGet get = new HttpGet(postUrl.toString());
	        
	        try {
	            HttpResponse rsp = client.execute(get);
	            HttpEntity entity = rsp.getEntity();
	            String response = EntityUtils.toString(entity);
	            result = parseResponse(response);
	        } catch (ClientProtocolException e) {
	            Log.e(TAG, "Post to Vk wall error.", e);
	        } catch (IOException e) {
	            Log.e(TAG, "Post to Vk wall error.", e);
	        }
		}
		return result;
	}
	
	/**
	 * Three requests in order: ask the Api for an upload URL, post the file there, then pass the
	 * returned server, photo and hash to saveWallPhoto. Returns the id of the first saved photo,
	 * or null on any failure.
	 */
	private String uploadExhibitImage(Api api, String accessToken, String userId, File uploadFile, StringBuilder postUrl) {
        try {
        	// Long.parseLong throws NumberFormatException for a non-numeric user id, handled by
        	// the outer catch.
        	String server = api.photosGetWallUploadServer(Long.parseLong(userId), null);
        	
        	Log.d(TAG, "Wall upload server:" + server);
        	if (server == null) {
        		return null;
        	}
        	
        	try {
	        	// An IOException from the upload lands in the inner catch and the method returns
	        	// null.
	        	String uploadResponse = uploadImage(server, accessToken, uploadFile);
	        	JSONObject jsonObject = new JSONObject(uploadResponse);
	        	String sserver = jsonObject.getString("server");
	        	String photo = jsonObject.getString("photo");
	        	String hash = jsonObject.getString("hash");
	        	
	        	Log.d(TAG, "Upload image response:" + jsonObject.toString());
	        	
	        	String saveWallPhotoResponse = saveWallPhoto(accessToken, sserver, photo, hash);
	        	Log.d(TAG, "Save photo response:" + saveWallPhotoResponse);
	        	
	        	JSONObject responseObject = new JSONObject(saveWallPhotoResponse);
	        	JSONArray responseArray = responseObject.getJSONArray("response");
	        	
	        	for (int i = 0; i < responseArray.length(); i++) {
	        		// parse instances
	        		JSONObject obj = responseArray.getJSONObject(i);
	        		// org.json's get throws JSONException when the key is absent, so a first
	        		// element without an id ends the loop through the inner catch and the result
	        		// is null.
	        		if (obj.get("id") != null) {
	        			String id = obj.getString("id");
	        			return id;
	        		}
	        	}
        	} catch (JSONException ex) {
        		Log.e(TAG, "Parse response error.", ex);
        	} catch (IOException ex) {
        		Log.e(TAG, "Upload image file error.", ex);
        	}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (KException e) {
			e.printStackTrace();
		}
        
        return null;
	}
	
	/**
	 * Expects the fragment after "#" to hold access_token, expires_in and user_id as its first
	 * three pairs in that order; fewer pairs or a missing "#" throw
	 * ArrayIndexOutOfBoundsException. For
	 * "...blank.html#access_token=abc&expires_in=86400&user_id=42" it returns {"abc", "86400",
	 * "42"}.
	 */
	public String[] parseAccessToken(String location) {
		Log.d(TAG, "Parse Vk access token");
		String[] s = location.split("#");
		String[] s1 = s[1].split("&");
		// access_token=...&expires_in=...&user_id=...
		String[] s2 = s1[0].split("=");
		String[] s3 = s1[1].split("=");
		String[] s4 = s1[2].split("=");
		String[] result = {s2[1], s3[1], s4[1]};
		return result;
	}
	
	public boolean isSessionValid() {
		boolean result = false;
		String params[] = session.getAccessTokenParams();
		if (params != null) {
			// A non-numeric stored timestamp throws NumberFormatException out of this method.
			long expiresTime = Long.parseLong(params[3]);
			long now = System.currentTimeMillis();
			// Seconds elapsed since the stored time; saved 3,600,000 ms ago gives dt = 3600, still
			// valid with a lifetime of 86400.
			long dt = (now - expiresTime) / 1000;
			Log.d(TAG, "Vk access token expires time=" + dt);
			// The non-short-circuit & means all four fields are tested, and the token counts as
			// empty only if every one is blank or zero.
			boolean isEmpty = params[0].equals("") & params[1].equals("");
			isEmpty &= params[2].equals("");
			isEmpty &= Long.parseLong(params[3]) == 0;
			if (isEmpty) {
				Log.d(TAG, "Vk access token empty");
			} else if (dt >= Long.parseLong(params[1])) {
				Log.d(TAG, "Vk access token time expires out");
			} else {
				Log.d(TAG, "Vk access token ok");
				result = true;
			}
		}
		return result;
	}

	public void saveAccessToken(String accessToken, String expiresIn, String userId) {
		session.saveAccessToken(accessToken, expiresIn, userId);
	}
	
	public void resetAccessToken() {
		session.resetAccessToken();
	}
	
	/**
	 * Returns the upload_url inside the response object, or null when the request or JSON parsing
	 * fails.
	 */
	public static String getWallUploadServer(String token, String userId) {
		StringBuilder getUrl = new StringBuilder();
		getUrl.append(VK_GET_WALL_UPLOAD_SERVER).append("access_token=").append(token).append("&uid=").append(userId);
		    
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(getUrl.toString());
		
		try {
			HttpResponse rsp = client.execute(get);
			HttpEntity entity = rsp.getEntity();
			String response = EntityUtils.toString(entity);
			JSONObject jsonObject = new JSONObject(response);
			Log.d(TAG, "response text=" + response);
			JSONObject responseObject = jsonObject.getJSONObject("response");
			return responseObject.getString("upload_url");
		} catch (ClientProtocolException e) {
		    Log.e(TAG, "Get wall upload server.", e);
		} catch (JSONException e) {
			Log.e(TAG, "Get wall upload server.", e);
		} catch (IOException e) {
			Log.e(TAG, "Get wall upload server.", e);
		}
		return null;
	}

	/**
	 * Returns the raw response body, or null on a transport error; server, photo and hash are
	 * URL-encoded with the platform default charset, the token is not.
	 */
	public static String saveWallPhoto(String token, String server, String photo, String hash) {
		StringBuilder getUrl = new StringBuilder();
		getUrl.
		append(VK_SAVE_WALL_PHOTO).
		append("access_token=").append(token).
		append("&server=").append(URLEncoder.encode(server)).
		append("&photo=").append(URLEncoder.encode(photo)).
		append("&hash=").append(URLEncoder.encode(hash));
		    
		Log.d(TAG, "Save wall photo request: server=" + server);
		
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(getUrl.toString());
		
		try {
			HttpResponse rsp = client.execute(get);
			HttpEntity entity = rsp.getEntity();
			String response = EntityUtils.toString(entity);
			return response;
		} catch (ClientProtocolException e) {
		    Log.e(TAG, "Get wall upload server.", e);
		} catch (IOException e) {
			Log.e(TAG, "Get wall upload server.", e);
		}
		return null;
	}
	
	/**
	 * Transport errors propagate as IOException, unlike the other static helpers that log and
	 * return null.
	 */
	public static String uploadImage(String server, String token, File file) throws IOException{
      
         HttpClient httpclient = new DefaultHttpClient();
         HttpPost httpPost = new HttpPost(server);
                  
         MultipartEntity reqEntity = new MultipartEntity();
         // Upload a copy of the image with a .png extension
         File file1 = new File(file.getAbsolutePath()+".png");                 
         // The copy is written next to the source file and is not deleted here.
         FileUtils.copyFile(file, file1); 
         FileBody uploadFilePart = new FileBody(file1);
                  
                  
         // The upload server receives the file under the form field name "photo".
         reqEntity.addPart("photo", uploadFilePart);
                 
         httpPost.setEntity(reqEntity);
         HttpResponse response = httpclient.execute(httpPost);
         String responseText = EntityUtils.toString(response.getEntity());
                  
         return responseText;
 }
	
	  /**
	   * Builds the multipart body by hand: an opening boundary, the Bundle fields, another
	   * boundary line, a "photo" part with a PNG content type and the file bytes, then a boundary
	   * line.
	   */
	  public static String uploadImageOld(String url, String token, File file) throws IOException {
	    final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
	    final String endLine = "\r\n";
	    URL uri = new URL(url);
	    HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
	     
	    conn.setRequestProperty("User-Agent",
	          System.getProperties().getProperty("http.agent") + " VkAndroid");
	    Bundle params = new Bundle();
	    params.putString("method", "POST");
	    params.putString("access_token", token);
	    
	    conn.setRequestMethod("POST");
	    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
	    conn.setDoOutput(true);
	    conn.setDoInput(true);
	    conn.setRequestProperty("Connection", "Keep-Alive");
	    conn.connect();
	 
	    // write data
	    OutputStream os = conn.getOutputStream();
	    os.write(("--" + BOUNDARY + endLine).getBytes());
	    os.write((encodePostBody(params, BOUNDARY)).getBytes());
	    os.write((endLine + "--" + BOUNDARY + endLine).getBytes());
	    os.write(("Content-Disposition: form-data; name=\"" + "photo" + "\" "  +
	    		"filename=\"" + "photo1" + "\"" + endLine).getBytes());
	    os.write(("Content-Type: image/png" + endLine + endLine).getBytes());
	    os.write(FileUtils.readFileToByteArray(file));
	    os.write((endLine + "--" + BOUNDARY + endLine).getBytes());
	    os.flush();
	    String response;
	    try {
	      // getInputStream throws IOException for error statuses, so the error stream is read
	      // instead to still return the server's message.
	      response = read(conn.getInputStream());
	    } catch (IOException e) {
	      response = read(conn.getErrorStream());
	    }
	    Utils.closeStream(os);
	    return response;
	  }

	@Deprecated
	public static String encodePostBody(Bundle parameters, String boundary) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String key : parameters.keySet()) {
			sb.append("Content-Disposition: form-data; name=\"" + key
					+ "\"\r\n\r\n" + parameters.getString(key));
			sb.append("\r\n" + "--" + boundary + "\r\n");
		}
		return sb.toString();
	}

	@Deprecated
	public static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}
}
