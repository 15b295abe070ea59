package group.cottrell.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.FormException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Asks the server to assign this device to the organization given by the stored org key.
 */
public final class RequestAssignmentTask extends ServerTask {
	
	public static final String ACTION_TASK_FAILED_WITH_BAD_ORG_ID = "group.cottrell.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID";	
	public static final String CATEGORY_REQUEST_ASSIGNMENT = "group.cottrell.android.forms.CATEGORY_REQUEST_ASSIGNMENT";
	
	
	public RequestAssignmentTask() {}
	
	public static final Parcelable.Creator<RequestAssignmentTask> CREATOR
	        = new Parcelable.Creator<RequestAssignmentTask>() {

	    public RequestAssignmentTask createFromParcel(Parcel in) {
	    	return new RequestAssignmentTask();
	    }

	    public RequestAssignmentTask[] newArray(int size) {
	        return new RequestAssignmentTask[size];
	    }
	};
	
	
	@Override
	public void run(final ServerConnector connector) {

		try {
			
			started(connector);
			
			String url = ServerConnection.clientsUri().build().toString();
			
			Document payload = buildPayload();

			ServerConnection.httpPost(url, payload, new ServerConnection.ResponseHandler() {
				
				public void processResponse(ServerResponse response, InputStream responseStream) {
					// Every status except 400 ends in succeeded or failed here or in the redirect
					// handler.
					processServerResponse(connector, response, responseStream);
				}
				
			}, false, connector);
			
		} catch (IOException e) {
			failed(connector);
		} catch (Exception e) {
			failed(connector, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REQUEST_ASSIGNMENT;
	}

	/**
	 * Create payload for the client assignment request
	 * @return XML document containing client assignment request
	 * @throws ParserConfigurationException
	 */
	private Document buildPayload() throws ParserConfigurationException {
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		
		// Sends a client_assignment root holding client_id, organization_id and operator_name, in
		// that order.
		Node root = document.createElement("client_assignment");
		document.appendChild(root);
		
		Node client_id = document.createElement("client_id");
		client_id.appendChild(document.createTextNode(FormsApplication.deviceId()));
		root.appendChild(client_id);
		
		Node org_id = document.createElement("organization_id");
		org_id.appendChild(document.createTextNode(FormsApplication.getOrgKey()));
		root.appendChild(org_id);
		
		// get the operator name from the application
		Node operator_name = document.createElement("operator_name");
		operator_name.appendChild(document.createTextNode(FormsApplication.getOperatorName()));
		root.appendChild(operator_name);
		
		return document;
	}

	// parse the server response and take whatever action makes sense
	private void processServerResponse(ServerConnector connector, ServerResponse response, InputStream responseStream) {
		
		switch (response.getStatusCode()) {
			
		  case 202:
		  // 200 and 202 are both treated as a pending assignment.
		  case 200:
			// 200/202 = assignment requested, now pending
			FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
			succeeded(connector);
			break;
		  // Completion for 303 is reported by processServerRedirectResponse, not here.
		  case 303:
		    // 303 = redirect to an alternate server
		    processServerRedirectResponse(connector, responseStream);
		    break;
		  case 409:
			// 409 = state conflicts with the server
			FormsApplication.stateInConflictWithServer(response.getDeviceMagicError());
			// The conflict is handed to the application, so the task itself counts as done.
			succeeded(connector);
			break;
		  case 400:
			  // 400 = bad org id
			  {
				Intent intent = new Intent(ACTION_TASK_FAILED_WITH_BAD_ORG_ID);
				intent.addCategory(CATEGORY_REQUEST_ASSIGNMENT);
				connector.sendBroadcast(intent);
			  }
			  break;
		  default:
			failed(connector, "RequestAssignmentTask.processResponse unexpected HTTP response: " + response.getStatusLine());
		}
	}
	
	// parse the response, which contains the new server URL
	private void processServerRedirectResponse(ServerConnector connector, InputStream responseStream) {
		
		// Any parse or redirect error is reported as a failure with the exception's class and
		// message.
		try {
			
			// create builder and parse response as XML document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the parser does not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xml = builder.parse(responseStream);
			
			String alternateServerUrl = parseServerRedirectUrl(xml);
			
			// act on the alternate server, if possible.
			if (!FormsApplication.redirectedToAlternateServerAtAssignmentRequest(alternateServerUrl)) {
				
				FormsLog.logError(connector, getClass().getName(), "processServerRedirectResponse", "Failed to redirect to alternate server URL " + alternateServerUrl);
			} 
			
			// an attempt has been made to redirect the server. task is complete whether or not that
			// succeeded as indicated by an error report.
			succeeded(connector);
			
		} catch (Exception e) {
			
			// report failure
			failed(connector, "RequestAssignmentTask.processServerRedirectResponse - " + e.getClass() + " : " + e.getMessage());
		}
	}

	/**
	 * Get the alternate server URL from the redirection response
	 * @param response XML document containing the redirection information
	 * @return the alternate server URL
	 * @throws FormException if the XML does not contain valid redirection information
	 */
	private String parseServerRedirectUrl(Document response) throws FormException  {
		
		// make sure this is the redirection tag at the root
		Element root = response.getDocumentElement();
		
		// Root element name is matched case-insensitively; any other root is rejected.
		if (root == null || !"device_magic_server_redirection".equalsIgnoreCase(root.getNodeName())) {
			throw new FormException("RequestAssignmentTask.parseServerRedirectUrl missing or invalid root redirect element");
		}
		
		// get the server_url tag at the root - there should be only one
		NodeList url_nodes = root.getElementsByTagName("server_url");
		if (url_nodes == null || url_nodes.getLength() != 1) {
			throw new FormException("RequestAssignmentTask.parseServerRedirectUrl expecting exactly one server URL element");
		}
		String text = url_nodes.item(0).getTextContent();
		
		// check the text for well-formedness as a URL
		if (TextUtils.isEmpty(text)) {
			throw new FormException("RequestAssignmentTask.parseServerRedirectUrl empty server URL");
		}
		try {
			// Only checks that the text parses as a URL; the object is discarded.
			new URL(text);
		} catch (MalformedURLException e) {
			throw new FormException("RequestAssignmentTask.parseServerRedirectUrl invalid server URL: " + text);
		}
		
		return text.trim();
	}
}
