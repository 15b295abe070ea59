/*
 * Keeps a process-wide, per-name record of binary upload progress in a static map, with every
 * accessor synchronized on the class so callers on different threads see a consistent status.
 */
package group.cottrell.android.forms.net;

import java.util.HashMap;

// tracks binary upload status in memory only; nothing here is persisted
class BinaryUploadTracker {
    private BinaryUploadTracker() {
    }

    private static HashMap<String, UploadStatus> uploadsById = new HashMap<String, UploadStatus>();

    enum UploadStatus {
        NotUploaded, Uploaded, UploadConfirmed
    }

    static synchronized boolean isUploaded(String binaryName) {
        if (!uploadsById.containsKey(binaryName)) {
            return false;
        }
        // None of these methods stores NotUploaded; an absent name reads as false, the same as
        // NotUploaded would.
        switch (uploadsById.get(binaryName)) {
            case Uploaded:
            case UploadConfirmed:
                return true;
        }
        return false;
    }

    static synchronized boolean isUploadConfirmed(String binaryName) {
        return uploadsById.containsKey(binaryName) && uploadsById.get(binaryName) == UploadStatus.UploadConfirmed;
    }

    static synchronized void uploadCompleted(String binaryName) {
        uploadsById.put(binaryName, UploadStatus.Uploaded);
    }

    static synchronized void uploadVerified(String binaryName) {
        uploadsById.put(binaryName, UploadStatus.UploadConfirmed);
    }

    /**
     * After removal the name reads as neither uploaded nor confirmed.
     */
    static synchronized void stopTracking(String binaryName) {
        uploadsById.remove(binaryName);
    }

}
