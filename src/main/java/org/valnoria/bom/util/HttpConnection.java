package org.valnoria.bom.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.valnoria.bom.App;

/**
 * Downloads a URL over HttpURLConnection, unwrapping gzip or zlib bodies, and returns it as a
 * string or JSON object or writes it to the staged language file.
 */
public class HttpConnection {

    private static final String TAG = "bom.HttpConnection";
    /**
     * Milliseconds, used for both the connect and the read timeout, so 20000 allows 20 seconds for
     * each.
     */
    private static final int TIMEOUT_DEFAULT = 20000;

    private Context context;
    private int timeout = TIMEOUT_DEFAULT;


    public HttpConnection(Context context) {
        this.context = context;
    }

    /**
     * The timeout applies separately to connecting and to reading, in milliseconds.
     */
    public HttpConnection(Context context, int timeout) {
        this.context = context;
        this.timeout = timeout;
    }

	/**
	 * Streams the body into "<last path segment>.tmp" and then replaces the stage language file
	 * with it. Any failure during the download throws WebServiceException before the delete and
	 * rename, so the old stage file stays in place. The context argument, not the field, locates
	 * the files.
	 */
	public void saveToDevice(String url, Context context)
			throws WebServiceException {
		// Pre-resolve the host, skipped on API levels 6 and 7
		try {
			if (Integer.parseInt(Build.VERSION.SDK) != Build.VERSION_CODES.ECLAIR_0_1
					&& Integer.parseInt(Build.VERSION.SDK) != Build.VERSION_CODES.ECLAIR_MR1) {
				InetAddress.getByName(url);
			}
		} catch (Exception ignore) {
		}
		HttpURLConnection con = null;
		InputStream is = null;
		FileOutputStream fos = null;
		File temp;
		File cacheFile;
		try {
			// Bytes are copied in 512-byte chunks.
			final byte[] data = new byte[512];
			int bytes;
			long start = System.currentTimeMillis();
			con = createConnection(url, true);
			is = con.getInputStream();
			String encoding = con.getHeaderField("Content-Encoding");
			Log.d(TAG, "HTTP response code: " + con.getResponseCode()
					+ " encoding:" + encoding);
			// Content-Encoding gzip takes precedence. Otherwise a URL ending in ".zlib", in any
			// case, is read as zlib-wrapped deflate.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			} else if (url.toLowerCase().endsWith(".zlib")) {
				is = new InflaterInputStream(is);
			}
			// The temp name comes from the text after the last '/', so ".../list.json" gives
			// "list.json.tmp".
			temp = SdCardUtil.getFile(getFileName(url) + ".tmp", context);
			cacheFile = SdCardUtil.getFile(LanguageUtil.LANGUAGE_FILE_STAGE, context);
			fos = new FileOutputStream(temp);
			while (-1 != (bytes = is.read(data, 0, data.length))) {
				fos.write(data, 0, bytes);
			}
			if(App.Companion.getDEBUG()){
			    Log.d(TAG, "Time to get url as String " + Long.toString(System.currentTimeMillis() - start));
			}
		} catch (Exception ex) {
			Log.d(TAG, "Error downloading language file.", ex);
			throw new WebServiceException(WebServiceException.ErrorType.OTHER, ex);
		} finally {
			// The connection is released whether or not an input stream was obtained.
			if (con != null) {
				con.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "unable to close inputStream", e);
				}
			}
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "unable to close outStream", e);
				}
			}
		}
		// rename file
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		Log.d(TAG, "Stage Language file successfully copied. : " + cacheFile.getName());
		temp.renameTo(cacheFile);
	}

	/**
	 * returns contents of url in string
	 * 
	 * @param url
	 * @return
	 * @throws WebServiceException
	 */
	@Nullable
	public String getAsString(String url) throws WebServiceException {
		String out = null;
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			// Pre-resolve the host, skipped on API levels 6 and 7
			try {
				if (Integer.parseInt(Build.VERSION.SDK) != Build.VERSION_CODES.ECLAIR_0_1
						&& Integer.parseInt(Build.VERSION.SDK) != Build.VERSION_CODES.ECLAIR_MR1) {
					InetAddress.getByName(url);
				}
			} catch (Exception ignore) {
			}

			long start = System.currentTimeMillis();
			// The response code is only logged. A status of 400 or above surfaces as an
			// IOException from getInputStream and is wrapped below.
			con = createConnection(url, true);
			
			is = con.getInputStream();
			String encoding = con.getHeaderField("Content-Encoding");
			Log.d(TAG, "HTTP response code: " + con.getResponseCode()
					+ " encoding:" + encoding);
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			} else if (url.toLowerCase().endsWith(".zlib")) {
				is = new InflaterInputStream(is);
			}

			// This call also closes the stream, and the finally block closes it a second time.
			out = convertStreamToString(is);
			
			if(App.Companion.getDEBUG()){
		        Log.d(TAG, "Time to get url as String " + Long.toString(System.currentTimeMillis() - start));
		    }

		} catch (Exception e) {
			// Every failure, including a malformed URL, a timeout or a decompression error,
			// becomes ErrorType.OTHER.
			throw new WebServiceException(WebServiceException.ErrorType.OTHER, e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "unable to close inputStream", e);
				}
			}
		}
		return out;
	}
	
    /**
     * make a web request, and convert result into JSONObject
     *
     * @param url
     * @return
     * @throws WebServiceException
     */
	public JSONObject getAsJSONobject(String url) throws WebServiceException {
		// Network and I/O failures propagate from getAsString as OTHER. Only a body that is not a
		// JSON object maps to INVALID_DATA.
		String json = getAsString(url);
		// The timing covers parsing only, not the download.
		long start = System.currentTimeMillis();
		// Prepare a result object.
		JSONObject result;
		try {
			result = new JSONObject(json);
		} catch (JSONException e) {
			throw new WebServiceException(WebServiceException.ErrorType.INVALID_DATA, e);
		}
		if(App.Companion.getDEBUG()){
            Log.d(TAG, "Time to convert JSONOBject " + Long.toString(System.currentTimeMillis() - start));
        }
		return result;
	}
    
	/**
	 * Creates an HttpURLConnection with all our app specific setup. If
	 * acceptEncoding is true, this will do gzip compression.
	 * 
	 * @param url
	 * @param acceptEncoding
	 * @return A connection for the given url
	 * @throws MalformedURLException
	 *             If the url is not valid
	 * @throws IOException
	 */
	private HttpURLConnection createConnection(String url, boolean acceptEncoding)
			throws MalformedURLException, IOException {
		HttpURLConnection con;
		con = (HttpURLConnection) new URL(url).openConnection();
		// The same timeout governs connecting and each read.
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		con.setRequestProperty("Accept-Charset", "UTF-8,*");
        con.setRequestProperty("User-agent", getUserAgent());
		
		// When acceptEncoding is false, no Accept-Encoding header is sent.
		if(acceptEncoding){
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");
		}
		return con;
	}

	/**
	 * returns stream data into string based on UTF-8 encoding.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		// A null stream gives "". A read error is logged and rethrown, so a cut-off body is not
		// taken for the whole text. The stream is closed either way.
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch(Exception e){
				Log.e(TAG, "EXCEPTION", e);
				throw e;
			}finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}
	
    /**
     * get the user agent string used in the http headers
     *
     * @return user agent
     */
    private String getUserAgent(){
        String userAgent;
        try {
            // If the app's own package is missing, an unchecked LRuntimeException is thrown, not
            // WebServiceException.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new LRuntimeException(e);
        }

        // Above API 3 the agent is built by DeviceInfo from the app name and versionName. On API 3
        // or lower a fixed string is sent.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
        	userAgent = DeviceInfo.getUserAgent("Gospel_Library",
					userAgent);
        }else{
        	userAgent = "Android 1.5";
        }

        return userAgent;
    }
    
    /**
     * Get a file name from a url
     *
     * @param url
     * @return filename
     */
    private String getFileName(String url){
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
