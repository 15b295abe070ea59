package group.cottrell.android.forms.data;

import android.content.Context;
import android.content.Intent;

import group.cottrell.android.forms.data.sql.ReferenceDataSqlHelper;
import group.cottrell.android.forms.data.sql.ResourcesSqlHelper;
import group.cottrell.android.forms.net.PullResourceTask;
import group.cottrell.android.forms.net.ServerConnector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton for managing a collection of available Resources and downloading of
 * Resources, keyed by their identifiers.
 * <p>
 * Downloads can be deferred until a Form is known to depend on the Resource.
 */
public class ResourceStore {
	public static final String ACTION_RESOURCE_DOWNLOADED = "group.cottrell.android.forms.ACTION_RESOURCE_DOWNLOADED";
	public static final String CATEGORY_RESOURCES = "group.cottrell.android.forms.CATEGORY_RESOURCES";

	/**
	 * Created eagerly, but context and sqlHelper stay null until initialize() runs; getContext()
	 * returns null before then.
	 */
	private static ResourceStore singleton = new ResourceStore();

	private Context context;
	private ResourcesSqlHelper sqlHelper;
	private Map<String, Resource> resourcesByIdentifier = new HashMap<>();
	private Set<String> knownDependentIdentifiers = new HashSet<String>();
	private Map<String, Resource> deferredDownloadsByIdentifier = new HashMap<String, Resource>();

	public static ResourceStore getInstance() {
		return singleton;
	}

	/**
	 * Initialize the Singleton Resource Store object by loading it from the SQL
	 * database.
	 * @param context The Context to use.
	 */
	static void initialize(Context context) {
		singleton.loadFromSql(context);
	}

	/**
	 * Entries are added to the existing map without clearing it, so a second call merges rather
	 * than replaces.
	 */
	private synchronized void loadFromSql(Context context) {
		this.context = context;
		sqlHelper = new ResourcesSqlHelper(context);
		//Insert all known Resources into the in-memory map.
		Resource[] resourcesArray = sqlHelper.getResources();
		for (Resource resource : resourcesArray) {
			resourcesByIdentifier.put(resource.getIdentifier(), resource);
		}
	}

	/**
	 * Get a resource that is available, or null.
	 * @param resourceIdentifier The identifier of the Resource.
	 * @return The Resource, or null if the provided identifier is not of a
	 * known Resource.
	 */
	public synchronized Resource getResource(String resourceIdentifier) {
		return resourcesByIdentifier.get(resourceIdentifier);
	}

	/**
	 * Determine whether all of the dependent Resources for a given Form are
	 * available. Any missing Resource whose download was deferred is queued
	 * for download.
	 * @param form The Form to check.
	 * @return true if there are no dependencies to satisfy, or if
	 * getResource(dependentIdentifier) will not be null for any of the
	 * Form's dependent Resource IDs, false if one or more of the associated
	 * Resources are not yet available.
	 */
	public synchronized boolean dependentResourcesAreAvailable(Form form) {
		boolean resourcesAvailable = true;
		final String[] dependentResourceIdentifiers = form.getDependentResources();
		if ((dependentResourceIdentifiers != null) && (dependentResourceIdentifiers.length != 0)) {
			for (String resourceId : dependentResourceIdentifiers) {
				// The identifier is recorded even when the Resource is already available. Later
				// updates with deferral on will then download new versions of it right away.
				knownDependentIdentifiers.add(resourceId);
				if (!resourcesByIdentifier.containsKey(resourceId)) {
					resourcesAvailable = false;
					//If the Resource was deferred, allow it to download now.
					final Resource resource = deferredDownloadsByIdentifier.get(resourceId);
					// The deferred entry stays in its map until pullResourceSucceeded() removes
					// it. A repeated check before the download finishes queues it again.
					if (resource != null) {
						//Go ahead and enqueue a task to load it.
						updateResource(null, resource, false);
					}
				}
			}
		}
		return resourcesAvailable;
	}

	/**
	 * Update all local resources based on a collection of Resource objects pulled from the server.
	 * @param serverResources The Resources pulled from the server.
	 * @param onlyDownloadFormDependencies If true, defer downloading Resources
	 * that are not yet known to be dependencies of any Form.
	 */
	public synchronized void updateResources(Vector<Resource> serverResources,
			boolean onlyDownloadFormDependencies) {
		// When both sides are empty there is nothing to compare or delete, so the database is left
		// untouched.
		if (!resourcesByIdentifier.isEmpty() || !serverResources.isEmpty()) {
			//Iterate through all Resources pulled from the server and see if any of them need downloading or updating.
			Map<String, Resource> updatedResourcesByIdentifier = new HashMap<String, Resource>();
			for (Resource serverResource : serverResources) {
				String identifier = serverResource.getIdentifier();
				Resource localResource = resourcesByIdentifier.get(identifier);
				// The local Resource is kept as it is here. A newer or new server version replaces
				// it only once pullResourceSucceeded() runs.
				updateResource(localResource, serverResource, onlyDownloadFormDependencies);
				if (localResource != null) {
					updatedResourcesByIdentifier.put(identifier, localResource);
				}
			}
			//Drop Resources no longer on the server from the map and the database.
			resourcesByIdentifier = updatedResourcesByIdentifier;
			sqlHelper.deleteRemovedResources(updatedResourcesByIdentifier.keySet());
		}
	}

	/**
	 * Inform the store that a given Resource has been downloaded and is ready for use.
	 * @param resource The Resource that was just pulled from the server.
	 * @throws ResourceException If data cannot be stored for any reason.
	 */
	public synchronized void pullResourceSucceeded(Resource resource) throws ResourceException {
		// The database is written first. If this throws, the in-memory maps are unchanged and no
		// broadcast is sent.
		sqlHelper.updateResource(resource); //also throws ResourceException
		String identifier = resource.getIdentifier();
		resourcesByIdentifier.put(identifier, resource);
		deferredDownloadsByIdentifier.remove(identifier);
		//Broadcast that a Resource has been downloaded.
		Intent intent = new Intent(ACTION_RESOURCE_DOWNLOADED);
		intent.addCategory(CATEGORY_RESOURCES);
		// The broadcast is sent only after the map is updated, so receivers can already get the
		// Resource.
		context.sendBroadcast(intent);
	}

	/**
	 * Reset the store. All Resources, their files and reference databases are deleted.
	 */
	public synchronized void reset() {
		resourcesByIdentifier.clear();
		if (sqlHelper != null) {
			sqlHelper.reset();
		}
		Resource.deleteAllResourceFiles(context);
		ReferenceDataSqlHelper.deleteAllReferenceDatabases(context);
	}

	/**
	 * Take a snapshot of the current set of Resources.
	 * @param resources A set to which to add all current Resource objects.
	 */
	public synchronized void snapshotResources(Set<Resource> resources) {
		for (Resource resource : resourcesByIdentifier.values()) {
			resources.add(resource);
		}
	}

	/**
	 * Clear any data that is cached in memory for all Resources that are
	 * currently in memory.
	 */
	public synchronized void clearInMemoryResourceData() {
		for (Resource resource : resourcesByIdentifier.values()) {
			resource.clearInMemoryData();
		}
	}

	Context getContext() {
		return context;
	}

	/**
	 * Not synchronized itself. Every caller holds the store's lock while calling it.
	 */
	private void updateResource(Resource localResource, Resource serverResource,
			boolean onlyDownloadFormDependencies) {
		// Any version difference triggers a download, whether the server version is higher or
		// lower.
		if ((localResource == null) || (localResource.getVersion() != serverResource.getVersion())) { //update/download
			String identifier = serverResource.getIdentifier();
			//Defer the download unless deferring is off or some Form is known to depend on this Resource.
			if (onlyDownloadFormDependencies && !knownDependentIdentifiers.contains(identifier)) {
				deferredDownloadsByIdentifier.put(identifier, serverResource);
			} else {
				// Only queued here. The store picks up the Resource when the task reports through
				// pullResourceSucceeded().
				ServerConnector.queueTask(context, new PullResourceTask(serverResource));
			}
		}
	}
}
