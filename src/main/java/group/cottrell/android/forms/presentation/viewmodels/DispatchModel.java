/*
 * Plain mutable holder for one Dispatch list row: each field has a getter and setter, and no
 * setter checks or converts its value. Unset fields keep the Java defaults, 0 for the two keys and
 * null for the rest.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import group.cottrell.android.forms.data.Form;

/**
 * A row of the Dispatch list: a form dispatched to this device.
 */
public class DispatchModel {
    private long identifier;
    private long sqlKey;
    private String title;
    private String description;
    /**
     * Null until set.
     */
    private Form.State formState;
    /**
     * Null until set, and independent of formState: changing the state does not clear it.
     */
    private String lastError;

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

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

    public Form.State getFormState() {
        return formState;
    }

    public void setFormState(Form.State formState) {
        this.formState = formState;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }
}
