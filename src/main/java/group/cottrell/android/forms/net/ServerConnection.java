/*
 * Static HTTP helpers for every server call. Each helper resolves an endpoint against the private
 * server URL or the built-in default, opens an HttpURLConnection with timeouts and a fixed set of
 * identifying headers, then sends the request. It either returns the status as a ServerResponse or
 * passes the body to a ResponseHandler. Building a ServerResponse is the step that sends the
 * request. Each public helper disconnects the connection before it returns, and the private
 * builders leave disconnecting to their caller.
 */
package group.cottrell.android.forms.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerConnection {
	
	/**
	 * The stream passed in is read from an open connection that is disconnected as soon as
	 * processResponse returns, so it must be consumed inside the call.
	 */
	interface ResponseHandler {
		
		void processResponse(ServerResponse response, InputStream content) throws Exception;
	}
	
	private static final String DEVICE_MAGIC_BASE_URL = "https://mobileforms.devicemagic.com";
	
	/**
	 * The connect limit and the read limit are applied separately, and the read limit is a limit
	 * on each wait for data, not on the whole response.
	 */
	private static final int CONNECT_TIMEOUT_MS = 30000; // 30s
	
	private static final int READ_TIMEOUT_MS = 30000; // 30s
	
	public static final String DEVICE_MAGIC_ERROR_HEADER_KEY =  "Device-Magic-Error";
	
	public static final String XML_CONTENT_TYPE = "application/xml; charset=utf-8";

	public static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
	
	
	/**
	 * Resolves to base/clients/<deviceId>/append_to_diagnostics_log.
	 */
	public static String appendToDiagnosticsLogUrl() {
		return deviceClientsUri().appendPath("append_to_diagnostics_log").build().toString();
	}
	
	/**
	 * A null or empty private URL falls back to the default base. Every helper below starts from
	 * this value, so changing the private URL redirects all requests.
	 */
	static String serverUriBase() {
		String url = FormsApplication.getPrivateServerUrl(); //this will become the base if it has a value
		if (TextUtils.isEmpty(url)) {
			url = DEVICE_MAGIC_BASE_URL;
		}
		return url;
	}
	
	/**
	 * Each builder is parsed fresh from the base, so paths appended by one caller never leak into
	 * another call's URL.
	 */
	static Uri.Builder usersUri() {
		Uri.Builder builder = Uri.parse(serverUriBase()).buildUpon();
		builder.appendPath("users");
		return builder;
	}
	
	static Uri.Builder clientsUri() {
		Uri.Builder builder = Uri.parse(serverUriBase()).buildUpon();
		builder.appendPath("clients");
		return builder;
	}
	
	
	/**
	 * Resolves to base/api/v1/clients/<deviceId>/authenticate_web_client.
	 */
	static Uri.Builder authenticateWebAppUri() {
		Uri.Builder builder = Uri.parse(serverUriBase()).buildUpon();
		builder.appendPath("api").appendPath("v1").appendPath("clients").appendPath(FormsApplication.deviceId()).appendPath("authenticate_web_client");
		return builder;
	}
	
	
	static Uri.Builder deviceClientsUri() {
		return clientsUri().appendPath(FormsApplication.deviceId());
	}
	
	
	/**
	 * The handler receives the body even for failure statuses unless throwOnFailure is set.
	 */
	static void httpGet(String url, String contentType, ResponseHandler handler, boolean throwOnFailure, final Context context) throws Exception {
		HttpURLConnection connection = createConnection(url, "GET", contentType, context);
		processRequestWithHandler(connection, handler, throwOnFailure);
	}
	
	/**
	 * Any status other than 200, 201 or 202 throws a ServerResponseException before any parsing.
	 * The parser is namespace aware, unlike the one used in RequestSignUpTask.
	 */
	static Document httpGetDocument(String url, Context context) throws IOException, ParserConfigurationException, SAXException {
		HttpURLConnection connection = createConnection(url, "GET", XML_CONTENT_TYPE, context);
		try {
			ServerResponse response = new ServerResponse(connection);
			if (response.failed()) throw response.toException();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputStream is = new BufferedInputStream(connection.getInputStream());
		    // The return value is fully parsed before the finally block disconnects, so the caller
		    // receives a complete Document.
		    return db.parse(is);
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Only the status and headers are read, and the response body is discarded.
	 */
	static ServerResponse httpDelete(String url, Context context) throws IOException {
		HttpURLConnection connection = createConnection(url, "DELETE", null, context);
		try {
			return new ServerResponse(connection);
		} finally {
			connection.disconnect();
		}
	}
	
	
	
	/**
	 * Sends a POST with a Content-Type header but no body.
	 */
	static ServerResponse httpPost(String url, String contentType, Context context) throws IOException {
		HttpURLConnection connection = createConnection(url, "POST", contentType, context);
		try {
			return new ServerResponse(connection);
		} finally {
			connection.disconnect();
		}
	}
	
	static ServerResponse httpPost(String url, Document payload, Context context) throws IOException, TransformerFactoryConfigurationError, TransformerException {
		HttpURLConnection connection = createPostConnection(url, payload, context);
		try {
			return new ServerResponse(connection);
		} finally {
			connection.disconnect();
		}
	}
	
	static void httpPost(String url, Document payload, ResponseHandler handler, boolean throwOnFailure, final Context context) throws Exception {
		HttpURLConnection connection = createPostConnection(url, payload, context);
		processRequestWithHandler(connection, handler, throwOnFailure);
	}

	/**
	 * The whole file is streamed as the request body, and the response is reduced to its status
	 * and headers.
	 */
	static ServerResponse httpPost(String url, File file, String contentType, Context context) throws IOException {
		HttpURLConnection connection = createConnection(url, "POST", contentType, context);
		
		try {
			connection.setDoOutput(true);
			// Fixed-length streaming sends a Content-Length equal to the file size and writes the
			// bytes through without buffering the whole body.
			connection.setFixedLengthStreamingMode((int) file.length());
			
			
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				OutputStream os = new BufferedOutputStream(connection.getOutputStream());
				Utils.copyIO(is, os);
				os.flush();
				return new ServerResponse(connection);
			} finally {
				// The file stream is closed in the inner finally block and the connection is
				// disconnected in the outer one, even when copying fails.
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}
	
	private static HttpURLConnection createConnection(String url, String requestMethod, String contentType, final Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // A null method leaves HttpURLConnection's default, which is GET.
        if (requestMethod != null) {
        	connection.setRequestMethod(requestMethod);
        }
        
        setRequestProperties(connection, contentType, context);

        
        return connection;
	}
	
	
	/**
	 * The document is serialised before any connection is opened, so a transform failure never
	 * leaves a connection behind. On success the connection is returned open with the body
	 * written, and the caller must disconnect it.
	 */
	private static HttpURLConnection createPostConnection(String url, Document payload, final Context context) throws IOException, TransformerFactoryConfigurationError, TransformerException {
		StringWriter writer = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.transform(new DOMSource(payload), new StreamResult(writer));
	    
	    // The body length is counted in UTF-8 bytes, not characters. For example, "é" is one
	    // character but two bytes, so using the string length would make Content-Length too short.
	    byte[] bytes = writer.getBuffer().toString().getBytes("UTF-8");
	    
	    HttpURLConnection connection = createConnection(url, "POST", XML_CONTENT_TYPE, context);
	    try {
		    connection.setDoOutput(true);
		    connection.setFixedLengthStreamingMode(bytes.length);
		    connection.getOutputStream().write(bytes);
	    } catch (IOException e) {
		    // An open connection is released when writing fails and then the exception is
		    // rethrown.
		    connection.disconnect();
		    throw e;
	    }
	    return connection;
	}
	
	/**
	 * Adds the headers sent on every request: content negotiation, no-cache, build and locale
	 * details, app identity, and the organization and operator names.
	 */
	private static void setRequestProperties(HttpURLConnection connection, String contentType, final Context context) {
		connection.setRequestProperty("Accept", "text/xml");
		
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}

		
		connection.setRequestProperty("Pragma", "no-cache");
		
		// additional headers for mobileforms server to use
		connection.setRequestProperty("X-DeviceMagic-Android-Brand", android.os.Build.BRAND);
		connection.setRequestProperty("X-DeviceMagic-Android-Display", android.os.Build.DISPLAY);
		connection.setRequestProperty("X-DeviceMagic-Android-Hardware", android.os.Build.HARDWARE);
		connection.setRequestProperty("X-DeviceMagic-Android-Manufacturer", android.os.Build.MANUFACTURER);
		connection.setRequestProperty("X-DeviceMagic-Android-Model", android.os.Build.MODEL);
		connection.setRequestProperty("X-DeviceMagic-Android-Product", android.os.Build.PRODUCT);
		connection.setRequestProperty("X-DeviceMagic-Android-Version", android.os.Build.VERSION.RELEASE);
		
		connection.setRequestProperty("X-DeviceMagic-ClientLocale", Locale.getDefault().toString());
		
		String packageName = context.getPackageName();
		connection.setRequestProperty("X-DeviceMagic-MobileForms-AppPackageName", packageName);
		try {
			// If the package lookup fails, the error is logged locally and both app version
			// headers are left out while the request continues.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			connection.setRequestProperty("X-DeviceMagic-MobileForms-AppVersion", packageInfo.versionName);
			connection.setRequestProperty("X-DeviceMagic-MobileForms-AppVersionCode", Integer.toString(packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			FormsLog.logErrorLocally("ServerConnection", "setRequestProperties", e);
		}
		
		// The registration ID header is only sent when GCMRegistration reports a registration.
		if (GCMRegistration.isRegistered(context)) {
			connection.setRequestProperty("X-DeviceMagic-Android-GCM-Registration-ID", GCMRegistration.getRegistrationID(context));
		}
		
		String orgName = FormsApplication.getOrgName();
		// A null organization or operator name becomes an empty string, so both headers are always
		// present.
		if (orgName == null) {
			orgName = "";
		}
		connection.setRequestProperty("X-DeviceMagic-MobileForms-Organization", orgName);
		
		String operatorName = FormsApplication.getOperatorName();
		if (operatorName == null) {
			operatorName = "";
		}
		connection.setRequestProperty("X-DeviceMagic-MobileForms-Operator", operatorName);
	}
	
	/**
	 * Constructing the ServerResponse sends the request. With throwOnFailure set, any status other
	 * than 200, 201 or 202 throws before the handler runs. The connection is disconnected in every
	 * case.
	 */
	private static void processRequestWithHandler(HttpURLConnection connection, ResponseHandler handler, boolean throwOnFailure) throws Exception {
		try {
			ServerResponse response = new ServerResponse(connection);
			if (throwOnFailure && response.failed()) throw response.toException();
			
			if (handler != null) {
				// Status codes below 400 are read from the normal input stream, and 400 and above
				// are read from the error stream, which is where HttpURLConnection puts error
				// bodies.
				InputStream is = (connection.getResponseCode() < 400) ? connection.getInputStream() : connection.getErrorStream();
				handler.processResponse(response, new BufferedInputStream(is));
			}
		} finally {
			connection.disconnect();
		}
	}
}
