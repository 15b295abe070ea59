package group.cottrell.android.forms.data;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.stream.JsonReader;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.sql.SqlEntity;
import group.cottrell.android.forms.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Object that stores data representing a Resource intended to be accessible by
 * Forms. There are two types of Resources:
 * <p>
 * <ul>
 * <li>Resources that just store data, such as image files.</li>
 * <li>Resources that additionally have generated content with its own MIME
 * type and MD5 checksum, which is stored alongside the original content.</li>
 * </ul>
 */
public class Resource extends SqlEntity {
	/**
	 * Every content file name starts with this prefix, so deleteAllResourceFiles() can find and
	 * remove them all by prefix alone.
	 */
	public static final String RESOURCE_FILE_PREFIX = "Resource-";
	public static final String DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE = "application/vnd.device-magic.tabular"; //$NON-NLS-1$

	/**
	 * Map the most common MIME types to their associated filename extensions.
	 */
	private static final Map<String, String> mimeTypeToFileExtension = new HashMap<String, String>() {
		private static final long serialVersionUID = 5957474165957299473L;
		{
			put("image/png", "png");
            put("image/jpeg", "jpg");
            put("application/xml", "xml");
            put("text/xml", "xml");
            put("text/plain", "txt");
            put("application/pdf", "pdf");
            put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
            put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
            put(Resource.DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE, "dm_tabular");
		}
	};
	
	private long serverId; //ID on the server of the original Resource
	private String identifier;
	private int version;
	private String contentMD5;
	private String mimeType;
	//Optional:
	private String generatedContentMD5;
	private String generatedMimeType;
	private String description;

	//Cache the data so that, if it is used at all, it is only loaded once for
	//any instance of a Resource.
	private ReferenceData referenceData;

	/**
	 * Constructor.
	 * @param serverId The ID on the server.
	 * @param identifier The identifier for this Resource.
	 * @param version The version number.
	 * @param contentMD5 The MD5 checksum for the content data.
	 * @param mimeType The MIME type of the content.
	 * @param generatedContentMD5 The MD5 checksum for the generated content. Null or empty if there is no generated content for this Resource.
	 * @param generatedMimeType The MIME type for the generated content. Null or empty if there is no generated content.
	 * @param description A description of this Resource.
	 */
	public Resource(long serverId, String identifier, int version, String contentMD5, String mimeType, String generatedContentMD5,
			String generatedMimeType, String description) {
		this.serverId = serverId;
		this.identifier = identifier;
		this.version = version;
		this.contentMD5 = contentMD5;
		this.mimeType = mimeType;
		this.generatedContentMD5 = generatedContentMD5;
		this.generatedMimeType = generatedMimeType;
		this.description = description;
	}

	/**
	 * Constructor.
	 * @param in The Parcel to read the object's data from.
	 */
	public Resource(Parcel in) {
		// Fields must be read in exactly the order writeToParcel() writes them. The first long is
		// -1 when the written Resource had no SQL key.
		setSqlKey(in.readLong());
		serverId = in.readLong();
		identifier = in.readString();
		version = in.readInt();
		contentMD5 = in.readString();
		mimeType = in.readString();
		generatedContentMD5 = in.readString();
		generatedMimeType = in.readString();
		description = in.readString();
	}

	/**
	 * @param mimeType The MIME type.
	 * @return The associated filename extension, if any, including leading period.
	 */
	public static String getFileExtensionForMimeType(String mimeType) {
		String extension;
		if (mimeType == null) {
			extension = "";
		} else {
			// Matching ignores case, so "IMAGE/PNG" gives ".png". An unmapped type gives "", and
			// the file then has no extension.
			extension = mimeTypeToFileExtension.get(mimeType.toLowerCase(Locale.US));
			extension = (extension == null ? "" : ("." + extension));
		}
		return extension;
	}

	/**
	 * Delete all app files whose names start with the Resource file prefix.
	 * @param context The Context to use.
	 */
	public static void deleteAllResourceFiles(Context context){
		Utils.deleteAllAppFilesWithPrefix(context, RESOURCE_FILE_PREFIX);
	}

	/**
	 * Write this Resource's data to a Parcel.
	 * @param dest The Parcel to write to.
	 */
	public void writeToParcel(Parcel dest) {
		// -1 is written when there is no SQL key, so the Parcel layout stays fixed either way.
		dest.writeLong(hasSqlKey() ? getSqlKey() : -1);
		dest.writeLong(serverId);
		dest.writeString(identifier);
		dest.writeInt(version);
		dest.writeString(contentMD5);
		dest.writeString(mimeType);
		dest.writeString(generatedContentMD5);
		dest.writeString(generatedMimeType);
		dest.writeString(description);
	}

	public long getServerId() {
		return serverId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getVersion() {
		return version;
	}

	public String getContentMD5() {
		return contentMD5;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getGeneratedContentMD5() {
		return generatedContentMD5;
	}

	public String getGeneratedMimeType() {
		return generatedMimeType;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return true if the Resource has generated content, false if not.
	 */
	public boolean hasGeneratedContent() {
		// Both the checksum and the MIME type must be non-empty. If either one is missing, the
		// Resource is treated as having no generated content.
		return ((generatedContentMD5 != null) && (generatedContentMD5.length() > 0))
				&& ((generatedMimeType != null) && (generatedMimeType.length() > 0));
	}

	/**
	 * Get the entire original content of this resource.
	 * @return The file in the app's internal storage in which the original
	 * content of this resource is stored via storeContent().
	 */
	public File getContent() {
		final Context context = ResourceStore.getInstance().getContext();
		return context.getFileStreamPath(getContentFilename(false));
	}

	/**
	 * Get the ReferenceData for this Resource, which is loaded the first time
	 * it is needed and kept in memory until clearInMemoryData() is called.
	 * @return The ReferenceData, if the Resource has it, or null if it does not.
	 */
	public ReferenceData getReferenceData() {
		// A null result is not cached, so the lookup is repeated on every call until ReferenceData
		// exists.
		if (referenceData == null) {
			final Context context = ResourceStore.getInstance().getContext();
			referenceData = ReferenceData.getReferenceData(this, context);
		}
		return referenceData;
	}

	/**
	 * @return true if the original content of this resource is not stored
	 * locally or does not match its MD5 checksum.
	 */
	public boolean needsToDownloadContent() {
		return !contentMatchesMD5(false);
	}

	/**
	 * @return true if this Resource has generated content and that content is
	 * not stored locally or does not match its MD5 checksum. Never true if this
	 * Resource does not have generated content.
	 */
	public boolean needsToDownloadGeneratedContent() {
		// The check short-circuits, so contentMatchesMD5(true) never runs for a Resource without
		// generated content.
		return hasGeneratedContent() && !contentMatchesMD5(true);
	}

	/**
	 * Attempt to store the content from the provided InputStream as this
	 * Resource's actual data.
	 * @param in The InputStream to read the content from.
	 * @throws Exception If reading from the InputStream or storing the data
	 * fails, or a ResourceException if the MD5 checksum of the provided data is
	 * not correct.
	 */
	public void storeContent(InputStream in) throws Exception {
		storeContentStream(in, false);
		FormsLog.logInfo("Resource", "Content for resource " + this.identifier + " version " + Integer.toString(this.version) + " stored successfully.");
	}

	/**
	 * Attempt to store the content from the provided InputStream as this Resource's generated data.
	 * If this Resource has no generated content, an error is logged and nothing is stored.
	 * @param in The InputStream to read the generated content from.
	 * @throws Exception If reading from the InputStream or storing the data
	 * fails, or a ResourceException if the MD5 checksum of the provided data is
	 * not correct.
	 */
	public void storeGeneratedContent(InputStream in) throws Exception {
		// This path only logs and does not throw, so the caller cannot tell that nothing was
		// stored.
		if (!hasGeneratedContent()) {
			final String methodSig = "storeGeneratedContent";
			final String category = "Resource";
			final String msg = "Resource without generated content received it.";
			FormsLog.logError(ResourceStore.getInstance().getContext(), category, methodSig, msg);
		} else {
			storeContentStream(in, true);
			FormsLog.logInfo("Resource", "Generated content for resource " + this.identifier + " version " + Integer.toString(this.version) + " stored successfully.");
		}
	}

	/**
	 * Process stored generated content. If the generated content is tabular
	 * reference data and no ReferenceData exists yet, it is parsed and loaded
	 * into a ReferenceData.
	 * @throws Exception If reading or parsing the generated content fails.
	 */
	public void processGeneratedContent() throws Exception {
		if (hasGeneratedContent() && DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE.equalsIgnoreCase(generatedMimeType)) {
			final Context context = ResourceStore.getInstance().getContext();
			// Parsing happens only once. If ReferenceData already exists (cached or found by the
			// lookup), the generated file is not read again.
			if (getReferenceData() == null) {
				//Parse and load the data into a ReferenceData and its associated database file(s).
				final InputStream fileIn = context.openFileInput(getContentFilename(true));
				final JsonReader reader = new JsonReader(new InputStreamReader(fileIn, "UTF-8"));
				try {
					ReferenceData.generate(this, reader, context);
				} finally {
					// Closing the JsonReader also closes the InputStreamReader and the file stream
					// beneath it.
					reader.close();
				}
			}
		}
	}

	/**
	 * Copy the associated content file to external storage if it has not yet
	 * been copied there. This is only for the original content and does not
	 * make generated content visible.
	 */
	public void makePubliclyAccessible() {
		// File copying is kept off the UI thread. The method re-enters itself on a pool thread,
		// where this check is false and the copy runs.
		if (Utils.isOnUiThread()) {
			FormsApplication.runInThreadPool(() -> { makePubliclyAccessible(); });
		} else {
			final File origContent = getContent();
			if (origContent.exists()) {
				final File extStorage = Utils.getDeviceMagicExternalStorageDirectory();
				if (extStorage != null) {
					final File publicContent = new File(extStorage, getContentFilename(false));
					// An existing public copy is never overwritten. The name contains the version,
					// so a new version gets a new file.
					if (!publicContent.exists()) {
						try {
							Utils.copyFile(origContent, publicContent);
						} catch (IOException e) {
							FormsLog.logErrorLocally("Resource", "makePubliclyAccessible", e);
						}
					}
				}
			}
		}
	}

	/**
	 * @return The file in external storage to which the original content of
	 * this resource is copied, or null if there is no external storage
	 * directory.
	 */
	public File getPubliclyAccessibleContent() {
		// When called on the UI thread, the copy runs asynchronously, so the returned file may not
		// exist yet.
		makePubliclyAccessible();
		final File externalStorage = Utils.getDeviceMagicExternalStorageDirectory();
		return externalStorage == null ? null : new File(externalStorage, getContentFilename(false));
	}

	/**
	 * Get the paths of all content files of this Resource in internal storage.
	 * This does NOT include files that were copied to external storage using
	 * getPubliclyAccessibleContent().
	 * @return The set of content file paths for this Resource.
	 */
	public Collection<String> getAllFilePaths() {
		final Context context = ResourceStore.getInstance().getContext();
		final Collection<String> paths = new HashSet<String>();
		paths.add(context.getFileStreamPath(getContentFilename(false)).getAbsolutePath());
		if (hasGeneratedContent()) {
			paths.add(context.getFileStreamPath(getContentFilename(true)).getAbsolutePath());
		}
		return paths;
	}

	/**
	 * Get the names of all databases that are stored for this Resource.
	 * @return The set of all SQL databases associated with this Resource.
	 */
	public Collection<String> getAllDatabaseNames() {
		final Collection<String> names = new HashSet<String>();
		ReferenceData.addDatabaseNames(this, names);
		return names;
	}

	/**
	 * Clear any data that is cached in memory for this Resource.
	 */
	public void clearInMemoryData() {
		this.referenceData = null;
	}

	private String getContentFilename(boolean generatedContent) {
		final String extension = getFileExtensionForMimeType((generatedContent ? generatedMimeType : mimeType));
		// Example: identifier "logo", version 3 and "image/png" give "Resource-logo-v3.png". The
		// generated content with the tabular type gives "Resource-logo-generated-v3.dm_tabular".
		return RESOURCE_FILE_PREFIX + identifier + (generatedContent ? "-generated" : "") + "-v"
				+ Integer.toString(version) + extension;
	}

	private void storeContentStream(InputStream in, boolean generatedContent) throws Exception {
		final String filename = getContentFilename(generatedContent);
		final Context context = ResourceStore.getInstance().getContext();
		final File outFile = context.getFileStreamPath(filename);
		try {
			// FileOutputStream truncates any existing file of the same name, so an earlier copy of
			// this version is replaced.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
			try {
				Utils.copyIO(in, out);
			} finally {
				out.close();
			}
			// The checksum is checked only after the stream is closed, so all buffered bytes are
			// on disk when it is read.
			if (!contentMatchesMD5(generatedContent)) {
				throw new ResourceException();
			}
		} catch (Exception e) {
			//DO NOT STORE INVALID RESOURCE FILES!
			if (outFile.exists()) {
				if (!outFile.delete()) {
					FormsLog.logErrorLocally("Resource", "storeContentStream", "Failed to delete invalid content file '" + filename + "'");
				}
			}
			throw e;
		}
	}

	private boolean contentMatchesMD5(boolean generatedContent) {
		boolean matches = false;
		//Generated content that doesn't exist is implicitly not a match.
		if (!generatedContent || hasGeneratedContent()) {
			final Context context = ResourceStore.getInstance().getContext();
			try {
				// getFileStreamPath() only builds the path; existence is checked separately below.
				final File file = context.getFileStreamPath(getContentFilename(generatedContent));
				if (file.exists()) {
					String md5 = (generatedContent ? generatedContentMD5 : contentMD5);
					String actualMd5 = Utils.md5ChecksumForFileContents(file);
					// Hex case is ignored. A null expected checksum never matches, so the content
					// is always reported as needing download.
					matches = (actualMd5 != null) && (md5 != null) && md5.equalsIgnoreCase(actualMd5);
				}
			} catch (Exception e) {
				FormsLog.logErrorLocally("Resource", "contentMatchesMD5", e);
				//Ignore exception and treat like it doesn't exist.
			}
		}
		return matches;
	}
}
