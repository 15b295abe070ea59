package group.cottrell.android.forms.presentation.viewmodels;

import group.cottrell.android.forms.data.Submission;

import java.util.Date;

/**
 * A row of the Submissions list: a submission queued, uploading or uploaded. SubmissionHistoryCache
 * keeps these as JSON (Gson), so the field names are the stored names and every field stays a
 * plain value.
 */
public class SubmissionsModel {
    /**
     * Submission rows have no form identifier of their own, so this stays 0.
     */
    private long identifier;
    private long sqlKey;
    private String idToServer;
    private String title;
    private String description;
    private Submission.State uploadState;
    private int progressPercentage;
    private Date lastUpdated;
    private Date dateSubmitted;

    public long getIdentifier() {
        return identifier;
    }

    public long getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(long sqlKey) {
        this.sqlKey = sqlKey;
    }

    public String getIdToServer() {
        return idToServer;
    }

    public void setIdToServer(String idToServer) {
        this.idToServer = idToServer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Submission.State getUploadState() {
        return uploadState;
    }

    public void setUploadState(Submission.State uploadState) {
        this.uploadState = uploadState;
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    public void setDateSubmitted(Date dateSubmitted) {
        this.dateSubmitted = dateSubmitted;
    }
}
