/*
 * Downloads the server's list of forms for this device, turns each form element into a Form,
 * replaces the local form store with the result and updates the theme. run fetches the forms_list
 * XML; parseList validates the root, records its themeIdentifier attribute in a field and maps
 * every form child through parseForm, which reads single child values via parseFormChild. Because
 * the theme identifier is set during parsing, Theme.update must follow parseList.
 */
package group.cottrell.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.util.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PullFormsListTask extends ServerTask {

  public static final Parcelable.Creator<PullFormsListTask> CREATOR = new PullTaskCreator();

  public static final String CATEGORY_PULL_FORM_LIST = "group.cottrell.android.forms.CATEGORY_PULL_FORM_LIST";

  private static class PullTaskCreator implements Parcelable.Creator<PullFormsListTask> {
    public PullFormsListTask createFromParcel(Parcel in) {
      return new PullFormsListTask();
    }

    public PullFormsListTask[] newArray(int size) {
      return new PullFormsListTask[size];
    }
  }

  /**
   * Set by parseList from the list's root attribute and read afterwards by run.
   */
  private String themeIdentifier;

  @Override
  public void run(ServerConnector connector) {
    try {
      started(connector);

      String uri = ServerConnection.deviceClientsUri().appendPath("forms")
          .build().toString();
      Document list = ServerConnection.httpGetDocument(uri, connector);
      Vector<Form> forms = parseList(list);
      // The store is updated only after the whole list has parsed, so one bad form element leaves
      // the stored forms unchanged.
      FormStore.getInstance().updateForms(forms);

      Theme.update(connector, themeIdentifier);

      succeeded(connector);

    } catch (ServerResponseException sre) {
      failed(connector, sre);
      // A 404 is also reported to the application as a conflict between local and server state,
      // after the failure is recorded.
      if (sre.getStatusCode() == 404) {
        FormsApplication.stateInConflictWithServer(sre.getDeviceMagicError());
      }
    } catch (IOException ioe) {
      failed(connector);
    } catch (Exception e) {
      failed(connector, e);
    }
  }

  @Override
  protected String getCategory() {
    return CATEGORY_PULL_FORM_LIST;
  }

  private Vector<Form> parseList(Document list) throws ServerTaskException, FormException {
    if (list == null) {
      throw new ServerTaskException("PullFormsListTask.parseList missing list document");
    }

    Element root = list.getDocumentElement();
    if (root == null || !"forms_list".equalsIgnoreCase(root.getNodeName())) {
      throw new ServerTaskException("PullFormsListTask.parseList Invalid forms list root element");
    }

    themeIdentifier = root.getAttribute("themeIdentifier");

    Vector<Form> forms = new Vector<Form>();
    NodeList formNodes = root.getChildNodes();
    for (int i = 0; i < formNodes.getLength(); ++i) {
      Node n = formNodes.item(i);
      // Whitespace and other non-element nodes are skipped, but any element not named form fails
      // the whole list.
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        if (!"form".equalsIgnoreCase(n.getNodeName())) {
          throw new ServerTaskException("PullFormsListTask.parseList Unrecognized form element '"
              + n.getNodeName() + "'");
        }
        forms.add(parseForm(n));
      }
    }
    return forms;
  }

  private Form parseForm(Node node) throws ServerTaskException, FormException {
    Utils.assertTrue(node != null);
    Utils.assertTrue("form".equalsIgnoreCase(node.getNodeName()));
    Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());

    Element base = (Element) node;

    long identifier;
    try {
      // A missing identifier comes back as null, and Long.parseLong rejects null and non-numeric
      // text alike with NumberFormatException, both reported as a ServerTaskException.
      identifier = Long.parseLong(parseFormChild(base, "identifier"));
    } catch (NumberFormatException nfe) {
      throw new ServerTaskException("PullFormsListTask.parseForm unable to parse identifier", nfe);
    }
    String title = parseFormChild(base, "title");
    if (title == null || title.trim().length() == 0) {
      throw new ServerTaskException("PullFormsListTask.parseForm missing title");
    }
    // Description, version and submission URL are optional and may be null.
    String description = parseFormChild(base, "description");
    String version = parseFormChild(base, "version");
    String customSubmissionURL = parseFormChild(base, "submission_url");

    boolean isOneshot = false;
    String value = parseFormChild(base, "is_oneshot");
    // Example: ' True ' becomes true; absent, blank or 'false' leave false; any other text, such
    // as 'yes', throws.
    if (value != null) {
      value = value.trim().toLowerCase();
      if ("true".equals(value)) {
        isOneshot = true;
      } else if (value.length() > 0 && !"false".equals(value)) {
        throw new ServerTaskException(
            "PullFormsListTask.parseForm unrecognized is_oneshot value '" + value + "'");
      }
    }

    return new Form(identifier, title, version, description, false, isOneshot, false, new Date(),
        customSubmissionURL);
  }

  /**
   * Looks only at direct element children, matching the name case-insensitively, and returns the
   * text of the single match or null if there is none; a second match throws.
   */
  private String parseFormChild(Element base, String name) throws ServerTaskException {
    Utils.assertTrue(name != null && name.length() > 0);

    boolean found = false;
    String result = null;
    NodeList children = base.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
      Node n = children.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(n.getNodeName())) {
        if (found) {
          throw new ServerTaskException("PullFormsListTask.parseFormChild form element has "
              + "multiple '" + name + "' children");
        }
        result = n.getTextContent();
        found = true;
      }
    }
    return result;
  }
}
