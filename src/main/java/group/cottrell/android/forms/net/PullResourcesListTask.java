/*
 * Fetches the resource list from the server's /resources endpoint as XML, turns each resource
 * element into a Resource, and passes the list to the shared ResourceStore with the root's
 * defer_resources_download flag. run drives the sequence. parseList checks the root and walks its
 * children, parseResource validates one entry, and parseResourceChild reads one child's trimmed
 * text. Any malformed entry aborts the whole list with a ServerTaskException, so the store is only
 * updated with a complete list.
 */
package group.cottrell.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;
import group.cottrell.android.forms.util.Utils;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PullResourcesListTask extends ServerTask {

	public static final String CATEGORY_PULL_RESOURCE_LIST = "group.cottrell.android.forms.CATEGORY_PULL_RESOURCE_LIST";
	
	
	// instance state //////////////////////
	
	// set during parsing to tell whether we can defer downloading resource content
	private boolean deferResourcesDownload;

	public PullResourcesListTask() {}

    // Parcelable implementation ////////////////

    public static final Parcelable.Creator<PullResourcesListTask> CREATOR = new Parcelable.Creator<PullResourcesListTask>() {

		public PullResourcesListTask createFromParcel(Parcel in) {
			// Nothing is read from the parcel, so the defer flag starts false and is set again by
			// parseList on each run.
			return new PullResourcesListTask();
		}

		public PullResourcesListTask[] newArray(int size) {
			return new PullResourcesListTask[size];
		}
    };

	
    // ServerTask implementation /////////////
    
	@Override
	public void run(ServerConnector connector) {
		
		try {

			started(connector);
			
			Uri.Builder ub = ServerConnection.deviceClientsUri();
			ub.appendPath("resources");
			String url = ub.build().toString();
			
			Document list = ServerConnection.httpGetDocument(url, connector);
			
			// parseList sets deferResourcesDownload as a side effect, so it must run before the
			// next line reads the flag.
			Vector<Resource> resources = parseList(list);
			
			ResourceStore.getInstance().updateResources(resources, this.deferResourcesDownload);
			
			succeeded(connector);
			
		} catch (ServerResponseException e) {
			
			// A rejected request is reported with its exception. A 404 also hands the server's
			// error to the application as a state conflict.
			failed(connector, e);
			
			if (e.getStatusCode() == 404) {
				// 404 means the state has conflicted with the server.
				FormsApplication.stateInConflictWithServer(e.getDeviceMagicError());
			}

		} catch (IOException e) {
			
			// just report failure
			failed(connector);
			
		} catch (Exception e) {
			
			// unexpected error - report it with the exception
			failed(connector, e);
		}
	}

	@Override
	protected String getCategory() { return CATEGORY_PULL_RESOURCE_LIST; }
	
	

	// Helpers /////////////////////////////

	private Vector<Resource> parseList(Document list) throws ServerTaskException {
		
		if (list == null) {
			throw new ServerTaskException("PullResourcesListTask.parseList missing list document");
		}

		Element root = list.getDocumentElement();
		 
		// The root must be named resource_list, ignoring case. Its defer_resources_download
		// attribute gives true only for the text true in any case; a missing attribute or any
		// other text gives false.
		if (root == null || !"resource_list".equalsIgnoreCase(root.getNodeName())) {
			throw new ServerTaskException("PullResourcesListTask.parseList - invalid resource list root element");
		}
		
		// pick out any attributes of interest
		this.deferResourcesDownload = Boolean.parseBoolean(root.getAttribute("defer_resources_download"));
 		
		Vector<Resource> resources = new Vector<Resource>();
		
		NodeList resource_nodes = root.getChildNodes();
		for (int i = 0; i < resource_nodes.getLength(); ++i) {
			
			Node n = resource_nodes.item(i);
			final short t = n.getNodeType();
			
			// Only element children count: whitespace text and comments fall to the default branch
			// and are skipped. Any element other than resource throws, which aborts the whole list
			// instead of skipping that entry.
			switch(t) {
				
			  case Node.ELEMENT_NODE:
				  
				  if ("resource".equalsIgnoreCase(n.getNodeName())) {
					  
					  // parse XML into Resource and add to list
					  resources.add(parseResource(n));
					  
				  } else {
					  
					  throw new ServerTaskException("PullResourcesListTask.parseList Unrecognized resource element '" + n.getNodeName() + "'");
				  }
				  
			  default:
				  break;
			}
		}
		
		return resources;
	}
	
	private Resource parseResource(Node node) throws ServerTaskException {
		
		Utils.assertTrue(node != null);
		Utils.assertTrue("resource".equalsIgnoreCase(node.getNodeName()));
		Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());
		
		Element base = (Element)node;
		
		// base's children are resource elements
		long id;
		try {
			// Long.parseLong also throws NumberFormatException for null, so a missing id raises
			// the same ServerTaskException as a malformed one. The version below works the same
			// way. For example, <id> 42 </id> is trimmed to 42.
			id = Long.parseLong(parseResourceChild(base, "id"));
		} catch (NumberFormatException e) {
			throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse id", e);
		}
		
		String identifier = parseResourceChild(base, "identifier");
		if (identifier == null || identifier.length() == 0) {
			throw new ServerTaskException("PullFormsList.parseForm missing identifier");
		}
		
		int version;
		try {
			version = Integer.parseInt(parseResourceChild(base, "version"));
		} catch (NumberFormatException e) {
			throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse version", e);
		}
		
		String contentMD5 = parseResourceChild(base, "content_md5");
		// The content MD5 and MIME type are required and must hold non-blank text.
		if (contentMD5 == null || contentMD5.trim().length() == 0) {
			throw new ServerTaskException("PullResourcesListTask.parseResource missing content MD5");
		}
		
		String mime_type = parseResourceChild(base, "mime_type");
		if (mime_type == null || mime_type.trim().length() == 0) {
			throw new ServerTaskException("PullResourcesListTask.parseResource missing mime type");
		}
		
		// generated content is optional
		String generatedContentMD5 = parseResourceChild(base, "generated_content_md5");
		// Absent generated_content_md5 or generated_mime_type children leave these values null
		// instead of failing.
		String generatedMimeType = parseResourceChild(base, "generated_mime_type");
		
		// allowed to be empty
		String description = parseResourceChild(base, "description");
		
		return new Resource(id, identifier, version, contentMD5, mime_type, generatedContentMD5, generatedMimeType, description);
	}

	private String parseResourceChild(Element base, String childName) throws ServerTaskException {
		
		Utils.assertTrue(childName != null && childName.length() > 0);
		
		String value = null;
		boolean foundChild = false;
		
		NodeList children = base.getChildNodes();
		// Only direct children are searched and names are compared ignoring case. A second match
		// throws rather than keeping either value.
		for (int i = 0; i < children.getLength(); ++i) {
			
			Node n = children.item(i);
			
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				
				if (childName.equalsIgnoreCase(n.getNodeName())) {

					if (foundChild) {
						throw new ServerTaskException(
								"PullResourcesListTask.parseResourceChild resource element has multiple '" + childName + "' children");
					}
					
					foundChild = true;
					value = n.getTextContent();
				}
			}
		}
		
		// A missing child gives null. A present one gives its trimmed text, so an empty element
		// gives an empty string.
		return value == null ? null : value.trim();
	}
}
