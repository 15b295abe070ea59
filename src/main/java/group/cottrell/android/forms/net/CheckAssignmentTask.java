/*
 * Polls the server for this device's assignment and brings the app's stored assignment state in
 * line with it. run clears the per-run fields, fetches the client_assignment XML, lets
 * parseResponse fill those fields, then processResponse decides the new ApplicationState and
 * passes it to FormsApplication.updateState. Parsing rejects repeated elements and unknown status
 * IDs, and validation rejects a pending or assigned reply that lacks an operator, organization ID
 * or name. Each of these problems surfaces as a ServerTaskException that run catches and reports
 * as a failure.
 */
package group.cottrell.android.forms.net;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.util.Utils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class CheckAssignmentTask extends ServerTask {

  public static final Parcelable.Creator<CheckAssignmentTask> CREATOR = new CheckAssignmentTaskCreator();

  public static final String CATEGORY_ASSIGNMENT_CHECK =
      "group.cottrell.android.forms.CATEGORY_ASSIGNMENT_CHECK";

  private static class CheckAssignmentTaskCreator implements
      Parcelable.Creator<CheckAssignmentTask> {
    public CheckAssignmentTask createFromParcel(Parcel in) {
      return new CheckAssignmentTask();
    }

    public CheckAssignmentTask[] newArray(int size) {
      return new CheckAssignmentTask[size];
    }
  }

  /**
   * Parse results for the current run; Unknown doubles as the marker that no status_id has been
   * seen yet.
   */
  private AssignmentStatus assignmentStatus;
  private String operator;
  private String orgKey;
  private String orgName;
  /**
   * Never filled from the response, so updateState receives null for it.
   */
  private String phoneNumber;

  @Override
  public void run(ServerConnector context) {
    try {
      started(context);

      // Reset before every fetch because the duplicate checks in parsing treat any non-null or
      // non-Unknown value as already seen.
      assignmentStatus = AssignmentStatus.Unknown;
      operator = null;
      orgKey = null;
      orgName = null;
      phoneNumber = null;

      String url = ServerConnection.deviceClientsUri().build().toString();
      Document responseXml = ServerConnection.httpGetDocument(url, context);

      parseResponse(responseXml);
      processResponse();

      succeeded(context);
      trackSuccessfulJoin(context);
    } catch (ServerResponseException sre) {
      failed(context, sre);
    } catch (ParserConfigurationException pce) {
      failed(context, pce);
    } catch (SAXException se) {
      failed(context, se);
    } catch (ServerTaskException ste) {
      failed(context, ste);
    } catch (IOException ioe) {
      // IOException is reported without a cause, while the parse and server errors above are
      // passed along.
      failed(context);
    }
  }

  @Override
  protected String getCategory() {
    return CATEGORY_ASSIGNMENT_CHECK;
  }

  private void parseResponse(Document responseXml) throws ServerTaskException {
    if (responseXml == null) {
      throw new ServerTaskException("CheckAssignmentTask.parseResponse - empty server response XML");
    }

    Element root = responseXml.getDocumentElement();
    if (root == null || !"client_assignment".equalsIgnoreCase(root.getNodeName())) {
      throw new ServerTaskException("CheckAssignmentTask.parseResponse - unrecognized server XML");
    }
    // Elements other than the four recognized names, and non-element nodes such as whitespace
    // text, are skipped.
    NodeList children = root.getChildNodes();
    if (children != null) {
      for (int i = 0; i < children.getLength(); i++) {
        parseAssignmentNode(children.item(i));
      }
    }
  }

  /**
   * Returns whether the node was a recognized field; parseResponse ignores the result.
   */
  private boolean parseAssignmentNode(Node n) throws ServerTaskException {
    if (n.getNodeType() != Node.ELEMENT_NODE) {
      return false;
    }

    String nodeName = n.getNodeName();

    if ("status_id".equalsIgnoreCase(nodeName)) {
      parseStatusId(n.getTextContent());
    } else if ("operator_name".equalsIgnoreCase(nodeName)) {
      if (operator != null) {
        throw new ServerTaskException(
            "CheckAssignmentTask.parseAssignmentNode - multiple operators");
      }
      operator = n.getTextContent();
    } else if ("organization_id".equalsIgnoreCase(nodeName)) {
      if (orgKey != null) {
        throw new ServerTaskException(
            "CheckAssignmentTask.parseAssignmentNode - multiple organization IDs");
      }
      orgKey = n.getTextContent();
    } else if ("organization_name".equalsIgnoreCase(nodeName)) {
      if (orgName != null) {
        throw new ServerTaskException(
            "CheckAssignmentTask.parseAssignmentNode - multiple organization names");
      }
      orgName = n.getTextContent();
    } else {
      return false;
    }

    return true;
  }

  private void parseStatusId(String id) throws ServerTaskException {
    if (assignmentStatus != AssignmentStatus.Unknown) {
      throw new ServerTaskException("CheckAssignmentTask.parseStatusId - multiple status IDs");
    }

    // Example: a status_id text of 2 yields AssignmentPending; any value other than 1, 2 or 3,
    // including blank, throws.
    if ("1".equalsIgnoreCase(id)) {
      assignmentStatus = AssignmentStatus.NotAssigned;
    } else if ("2".equalsIgnoreCase(id)) {
      assignmentStatus = AssignmentStatus.AssignmentPending;
    } else if ("3".equalsIgnoreCase(id)) {
      assignmentStatus = AssignmentStatus.Assigned;
    } else {
      throw new ServerTaskException(
          "CheckAssignmentTask.parseStatusId - unrecognized status ID:" + id);
    }
  }

  private void processResponse() throws ServerTaskException {

    ApplicationState newState;
    ApplicationState currentState = FormsApplication.getState();

    // A not-assigned reply needs no operator or organization, so it skips validateResponse.
    if (assignmentStatus == AssignmentStatus.NotAssigned) {

      // NOT_ASSIGNED falls through to the return, so in that state, and during sign-up or an
      // assignment request, nothing is updated.
      switch (currentState) {
        case NOT_ASSIGNED:
          // nothing to do here
        case SIGNING_UP:
        case REQUEST_ASSIGNMENT:
          return;
      }

      newState = ApplicationState.NOT_ASSIGNED;
    } else {
      newState = validateResponse();
    }

    // True only when the device was already pending and stays pending for the same organization
    // key, e.g. pending with key A both before and after this check.
    boolean statePreviouslyPending =
        newState == ApplicationState.ASSIGNMENT_PENDING
            && currentState == ApplicationState.ASSIGNMENT_PENDING
            && TextUtils.equals(orgKey, FormsApplication.getOrgKey());

    // respect previous setting of user's email address
    String emailAddress = FormsApplication.getEmailAddress();

    boolean stateChanged =
        FormsApplication.updateState(newState, operator, emailAddress, orgKey, orgName, phoneNumber);

    // The activity stack is reset only on a real state change, and not for a pending-to-pending
    // refresh of the same organization, even if other fields changed.
    if (stateChanged && !statePreviouslyPending) {
      // reset state
      FormsApplication.resetActivityStack();
    }
  }

  /**
   * Called only for pending or assigned replies; an Unknown status here means the response had no
   * status_id, which is why the final throw names a missing status.
   */
  private ApplicationState validateResponse() throws ServerTaskException {
    if (operator == null || operator.trim().length() == 0) {
      throw new ServerTaskException(
          "CheckAssignmentTask.processResponse - missing operator in response");
    }
    if (orgKey == null || orgKey.trim().length() == 0) {
      throw new ServerTaskException(
          "CheckAssignmentTask.processResponse - missing organization ID in response");
    }
    if (orgName == null || orgName.trim().length() == 0) {
      throw new ServerTaskException(
          "CheckAssignmentTask.processResponse - missing organization name in response");
    }

    switch (assignmentStatus) {
      case AssignmentPending:
        return ApplicationState.ASSIGNMENT_PENDING;
      case Assigned:
        return ApplicationState.ASSIGNED;
    }

    throw new ServerTaskException(
        "CheckAssignmentTask.processResponse - missing status ID in response");
  }

  private void trackSuccessfulJoin(Context context) {
    if (!FormsApplication.hasPrivateServerUrl() && Utils.orgKeyHasServerPrefix(orgKey)) {
    }
  }
}
