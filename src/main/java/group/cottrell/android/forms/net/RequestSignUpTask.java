/*
 * Sends a sign-up request to the server and turns the reply into broadcasts. run() posts an XML
 * account document built from FormsApplication values to the users endpoint. The handler then
 * routes the reply by status code. A 200, 201 or 202 moves the application to ASSIGNMENT_PENDING
 * and reports success. A 409 hands the conflict to the application. Any other status parses an
 * error body and maps a known error type to a specific broadcast action. Every broadcast carries
 * CATEGORY_REQUEST_SIGN_UP so that receivers can filter for this task.
 */
package group.cottrell.android.forms.net;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestSignUpTask extends ServerTask {
	
	
	/**
	 * Each of these is compared, ignoring case, with the text of the first error element in a
	 * failed reply.
	 */
	private static final String INVALID_EMAIL_ERROR_TYPE = "User_Email[INVALID]";
	private static final String MISSING_ORGANIZATION_ERROR_TYPE = "Organization_Name[MISSING]";
	private static final String EMAIL_IN_USE_ERROR_TYPE = "User_Email[TAKEN]";
	private static final String TOO_SHORT_EMAIL_ERROR_TYPE = "User_Email[TOO_SHORT]";
	
	
	/**
	 * The four ACTION_TASK_FAILED_WITH_* actions are sent in place of the generic ServerTask
	 * failure broadcast, so a receiver that only listens for ACTION_TASK_FAILED never sees these
	 * outcomes.
	 */
	public static final String ACTION_TASK_FAILED_WITH_EMAIL_INVALID = "group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID";
	
	public static final String ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING = "group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING";
	
	public static final String ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT = "group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT";
	
	public static final String ACTION_TASK_FAILED_WITH_EMAIL_TAKEN = "group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN";
	
	/**
	 * getCategory returns this, so the started, succeeded and failed broadcasts from ServerTask
	 * carry it too, as well as the specific error actions.
	 */
	public static final String CATEGORY_REQUEST_SIGN_UP = "group.cottrell.android.forms.CATEGORY_REQUEST_SIGN_UP";
	
	/**
	 * The parcel is ignored because writeToParcel writes nothing: the task holds no fields, and
	 * every value it sends is read from FormsApplication when run() executes.
	 */
	public static final Parcelable.Creator<RequestSignUpTask> CREATOR = new Parcelable.Creator<RequestSignUpTask>() {
		
		@Override
		public RequestSignUpTask createFromParcel(Parcel in) {
			return new RequestSignUpTask();
		}
		
		@Override
		public RequestSignUpTask[] newArray(int size) {
			return new RequestSignUpTask[size];
		}
	};
	
	
	@Override
	public void run(final ServerConnector connector) {
		try {
			// The started broadcast goes out before the payload is built, so a build failure still
			// shows a start followed by a failure.
			started(connector);
			String url = ServerConnection.usersUri().build().toString();
			Document payload = buildPayload();
			// throwOnFailure is false, so non-success statuses such as 409 or 422 reach
			// processServerResponse instead of being thrown as ServerResponseException.
			ServerConnection.httpPost(url, payload, new ServerConnection.ResponseHandler() {
				
				@Override
				public void processResponse(ServerResponse response, InputStream content) throws Exception {
					processServerResponse(connector, response, content);
				}
			}, false, connector);
		} catch (IOException e) {
			// Connection failures and timeouts send the generic failure broadcast and are logged
			// only locally.
			failed(connector);
		}
		catch (Exception e) {
			// Other exceptions, such as a payload build error or a runtime error from the handler,
			// are broadcast as a failure and logged together with the exception.
			failed(connector, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REQUEST_SIGN_UP;
	}
	
	/**
	 * Produces a document with an account root holding client_id, name, phone_number, email and
	 * organization, in that order. Each text comes from FormsApplication at call time.
	 */
	private Document buildPayload() throws ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	    Document d = documentBuilder.newDocument();
	    Element e = d.createElement("account");
	    d.appendChild(e);
	    Element sub = d.createElement("client_id");
	    sub.appendChild(d.createTextNode(FormsApplication.deviceId()));
	    e.appendChild(sub);
	    sub = d.createElement("name");
	    sub.appendChild(d.createTextNode(FormsApplication.getOperatorName()));
	    e.appendChild(sub);
	    sub = d.createElement("phone_number");
	    sub.appendChild(d.createTextNode(FormsApplication.getPhoneNumber()));
	    e.appendChild(sub);
	    sub = d.createElement("email");
	    sub.appendChild(d.createTextNode(FormsApplication.getEmailAddress()));
	    e.appendChild(sub);
	    sub = d.createElement("organization");
	    sub.appendChild(d.createTextNode(FormsApplication.getOrgName()));
	    e.appendChild(sub);
	    return d;
	}
	
	/**
	 * The 200, 201 and 202 cases are the same set that ServerResponse.succeeded() accepts.
	 */
	private void processServerResponse(final ServerConnector connector, ServerResponse response,InputStream content)
	{
		switch (response.getStatusCode()) {
		case HttpURLConnection.HTTP_CREATED:
		case HttpURLConnection.HTTP_ACCEPTED:
		case HttpURLConnection.HTTP_OK:
		{
			// The state is updated before the success broadcast, so receivers that react to it
			// already see ASSIGNMENT_PENDING.
			FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
			trackSuccessfulSignUp(connector);
			succeeded(connector);
		}
			break;

		case HttpURLConnection.HTTP_CONFLICT:
		{
			FormsApplication.stateInConflictWithServer(response.getDeviceMagicError()); //if this device is in a conflict state. deal with that.
			// A conflict still counts as a successful run. The error header value passed above may
			// be null when the header was absent.
			succeeded(connector);
		}
			break;

		default:
		{
			try {
				// When the reply names a known error, the overload below broadcasts that error's
				// action and returns normally, and no generic failure is sent. Anything unparsable
				// or unrecognised throws and is reported below.
				processServerResponse(connector, content);
			} catch (Exception e) {
				// For example, a 500 with a blank reason phrase produces "server returned '500'"
				// followed by the parse exception's class and message.
				String error = "RequestSignUpTask.processResponse unparsable error: server returned '" + response.getStatusLine() +"', " +
						"and parsing response payload threw " + e.getClass().getName() + ": " + e.getMessage();
				
				failed(connector, error);
			} 
		}
			break;
		}

	
	}
	
	private void processServerResponse(final ServerConnector connector, InputStream content) throws ParserConfigurationException, SAXException, IOException, FormException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    // Each external entity, such as a DOCTYPE reference, resolves to empty input, so parsing
	    // does not load anything beyond the reply itself.
	    db.setEntityResolver(new EntityResolver() {
	    	@Override
	    	public InputSource resolveEntity(String publicId, String systemId) {
	    		return new InputSource(new StringReader(""));
	    	}
	    });
	    Document doc = db.parse(content);
	    Element root = doc.getDocumentElement();
	    
	    if (root != null && "errors".equalsIgnoreCase(root.getNodeName()) ) {
	    	NodeList children = root.getElementsByTagName("error");
	    	if (children != null && children.getLength() > 0) {
	    		// Only the first error element is checked. getElementsByTagName searches all
	    		// descendants, not just direct children.
	    		Node firstChild = children.item(0);
	    		String errorType = firstChild.getTextContent();
	    		String action = null;
	    		if (MISSING_ORGANIZATION_ERROR_TYPE.equalsIgnoreCase(errorType)){
	    			action = ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING;
	    		}
	    		else if (TOO_SHORT_EMAIL_ERROR_TYPE.equalsIgnoreCase(errorType)){
	    			action = ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT;
	    		}
	    		else if (INVALID_EMAIL_ERROR_TYPE.equalsIgnoreCase(errorType)){
	    			action = ACTION_TASK_FAILED_WITH_EMAIL_INVALID;
	    		}
	    		else if (EMAIL_IN_USE_ERROR_TYPE.equalsIgnoreCase(errorType)) {
	    			action = ACTION_TASK_FAILED_WITH_EMAIL_TAKEN;
	    		}
	    		
	    		// For example, a reply of errors/error "user_email[taken]" matches ignoring case
	    		// and broadcasts ACTION_TASK_FAILED_WITH_EMAIL_TAKEN with the sign-up category.
	    		if (action != null) {
	    			Intent intent = new Intent(action);
	            	intent.addCategory(CATEGORY_REQUEST_SIGN_UP);
	            	connector.sendBroadcast(intent);
	            	return;
	    		}
	    	}
	    }
	    // This is reached when the root is not errors, when there are no error elements, or when
	    // the first error's text matches none of the four types.
	    throw new FormException("Failed to parse server response for failed sign-up request");
	}
	
	private void trackSuccessfulSignUp(final Context context)
	{
		// This flag is set before succeeded() broadcasts, so receivers of the success broadcast
		// can read it.
		FormsApplication.setSignUpJustCompleted();

		if (!FormsApplication.hasPrivateServerUrl() && Utils.orgKeyHasServerPrefix()) {
		}
	}


}
