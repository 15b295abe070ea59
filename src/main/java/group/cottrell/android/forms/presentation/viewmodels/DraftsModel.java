/*
 * Plain mutable holder for one Drafts list row, with a getter and setter per field and no checks.
 * Unset fields keep the Java defaults: 0 for sqlKey and progressPercentage, false for
 * submissionValid, and null for the strings and the date.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import java.util.Date;

/**
 * A row of the Drafts list: a saved submission.
 */
public class DraftsModel {
    private long sqlKey;
    private String title;
    private String description;
    private String idToServer;
    /**
     * The Date object is stored and returned as given, so a caller that changes it afterwards
     * changes this row too.
     */
    private Date lastUpdated;
    /**
     * Not clamped to 0..100 here; the value is kept exactly as set.
     */
    private int progressPercentage;
    private boolean submissionValid;

    public long getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(long sqlKey) {
        this.sqlKey = sqlKey;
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

    public String getIdToServer() {
        return idToServer;
    }

    public void setIdToServer(String idToServer) {
        this.idToServer = idToServer;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public boolean isSubmissionValid() {
        return submissionValid;
    }

    public void setSubmissionValid(boolean submissionValid) {
        this.submissionValid = submissionValid;
    }
}
