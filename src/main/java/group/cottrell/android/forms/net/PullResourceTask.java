/*
 * Downloads one resource's content, and its generated content when needed, from the server, then
 * hands the resource to the shared ResourceStore. run reports started and fetches
 * /resources/<serverId>, then the same path with generated=true, each only when the Resource asks
 * for it. It then runs processGeneratedContent, records success in the store and reports success.
 * An IOException at any step reports a plain failure, and any other exception reports failure with
 * the exception. The task travels as a Parcelable that holds only its Resource.
 */
package group.cottrell.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull a single resource from the remote server.
 */
public class PullResourceTask extends ServerTask {

	public static final String CATEGORY_PULL_RESOURCE = "group.cottrell.android.forms.CATEGORY_PULL_RESOURCE";
	
	
	// instance state //////////////////////
	private Resource resource;
	
	public PullResourceTask(Resource resource) {
		
		this.resource = resource;
	}
	

    // Parcelable implementation ////////////////

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Only the resource is written, so createFromParcel must read it back through the
    	// Resource(Parcel) constructor in the same order.
    	resource.writeToParcel(out);
    }
    
    public static final Parcelable.Creator<PullResourceTask> CREATOR = new Parcelable.Creator<PullResourceTask>() {

		public PullResourceTask createFromParcel(Parcel in) {
			return new PullResourceTask(new Resource(in));
		}

		public PullResourceTask[] newArray(int size) {
			return new PullResourceTask[size];
		}
    };
	

	@Override
	public void run(ServerConnector connector) {
		
		try {
			
			started(connector);
			
			// Content is fetched before generated content. processGeneratedContent and the store
			// update run only after both downloads return without throwing, so a failure in either
			// skips them.
			downloadContent(connector);
			
			downloadGeneratedContent(connector);
			
			resource.processGeneratedContent();
			
			ResourceStore.getInstance().pullResourceSucceeded(resource);
			
			succeeded(connector);
			
		} catch (IOException e) {
			
			// just report failure
			failed(connector);
			
		} catch (Exception e) {
			
			// unexpected error - report it with the exception
			failed(connector, e);
		}
	}


	@Override
	protected String getCategory() {
		return CATEGORY_PULL_RESOURCE;
	}

	
	
	// Helpers /////////////////////////////

	private void downloadContent(ServerConnector connector) throws Exception {
		
		if (this.resource.needsToDownloadContent()) {
			
			Uri.Builder ub = ServerConnection.deviceClientsUri();
			ub.appendPath("resources");
			ub.appendPath(Long.toString(this.resource.getServerId()));
			String url = ub.build().toString();
			
			// The resource's MIME type goes with the request, and the handler streams the response
			// body straight into the resource.
			ServerConnection.httpGet(url, this.resource.getMimeType(),
					new ServerConnection.ResponseHandler() {

						public void processResponse(ServerResponse response, InputStream responseStream) throws Exception {
							
							PullResourceTask.this.resource.storeContent(responseStream);
						}
					}, true, connector);
		}
	}
	
	private void downloadGeneratedContent(ServerConnector connector) throws Exception {
		
		if (this.resource.needsToDownloadGeneratedContent()) {
			
			Uri.Builder ub = ServerConnection.deviceClientsUri();
			ub.appendPath("resources");
			ub.appendPath(Long.toString(this.resource.getServerId()));
			ub.appendQueryParameter("generated", "true");
			String url = ub.build().toString();
			
			ServerConnection.httpGet(url, this.resource.getGeneratedMimeType(),
					(response, responseStream) ->
							{ this.resource.storeGeneratedContent(responseStream); },
						true, connector);
		}
	}
	
}
