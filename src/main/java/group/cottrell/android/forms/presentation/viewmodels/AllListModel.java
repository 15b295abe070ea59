/*
 * Holds one entry of a combined list that mixes form data and submission data. The form side has
 * the type, form state, title and description, and the submission side has the upload and draft
 * states, server id, progress, last error, submission date and validity. Every field is set and
 * read through plain accessors with no checks, so nulls and any int value are stored exactly as
 * given.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.Submission;

import java.util.Date;

public class AllListModel {
    /**
     * Two separate long keys; neither setter ties one to the other or checks them.
     */
    private long sqlKey;
    private long identifier;
    private FormType formType;
    private String title;
    private String description;
    private Form.State formState;
    private Date lastUpdated;
    /**
     * Upload state and draft state share the Submission.State type but are stored independently,
     * so setting one never changes the other.
     */
    private Submission.State uploadState;
    private Submission.State draftState;
    private String idToServer;
    /**
     * Starts at 0; setProgressPercentage accepts any int, so values below 0 or above 100 are kept
     * as given.
     */
    private int progressPercentage = 0;

    public long getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(long sqlKey) {
        this.sqlKey = sqlKey;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public FormType getFormType() {
        return formType;
    }

    public void setFormType(FormType formType) {
        this.formType = formType;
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

    public Form.State getFormState() {
        return formState;
    }

    public void setFormState(Form.State formState) {
        this.formState = formState;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Stores the given Date reference itself, so later changes to that Date object show through
     * getLastUpdated.
     */
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Submission.State getUploadState() {
        return uploadState;
    }

    public void setUploadState(Submission.State uploadState) {
        this.uploadState = uploadState;
    }

    public Submission.State getDraftState() {
        return draftState;
    }

    public void setDraftState(Submission.State draftState) {
        this.draftState = draftState;
    }

    public String getIdToServer() {
        return idToServer;
    }

    public void setIdToServer(String idToServer) {
        this.idToServer = idToServer;
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * Stays null until setLastError is called.
     */
    private String lastError;

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    public void setDateSubmitted(Date dateSubmitted) {
        this.dateSubmitted = dateSubmitted;
    }

    /**
     * Same reference handling as lastUpdated: the setter keeps the passed Date object.
     */
    private Date dateSubmitted;

    public boolean isSubmissionValid() {
        return submissionValid;
    }

    public void setSubmissionValid(boolean submissionValid) {
        this.submissionValid = submissionValid;
    }

    /**
     * Defaults to false until setSubmissionValid is called.
     */
    private boolean submissionValid;

}
