/*
 * Keeps the app's forms and submissions in memory and mirrors every change into the SQL store
 * through FormsSqlHelper, telling weakly held listeners about each change. A single instance is
 * made by createInstance; its constructor starts a worker that loads form declarations while
 * holding the store's monitor, then loads definitions and submissions and queues server tasks.
 * updateForms compares the server's form list with the live forms by identifier and deletes,
 * replaces or adds forms to match. A submission moves from the saved list to the upload queue and
 * is dropped after a successful upload, or goes back to the saved list when taken off the queue.
 * The methods that change the lists hold the store's monitor, either directly or through their
 * synchronized callers.
 */
package group.cottrell.android.forms.data;

import android.content.Context;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.Locator;
import group.cottrell.android.forms.data.answers.ExternalFileAnswer;
import group.cottrell.android.forms.data.answers.InitialAnswers;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.data.sql.FormsSqlGarbageCollector;
import group.cottrell.android.forms.data.sql.FormsSqlHelper;
import group.cottrell.android.forms.net.PullFormTask;
import group.cottrell.android.forms.net.PullFormsListTask;
import group.cottrell.android.forms.net.PullResourcesListTask;
import group.cottrell.android.forms.net.SubmissionUploader;
import group.cottrell.android.forms.util.SubmissionHistoryCache;
import group.cottrell.android.forms.util.Utils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class FormStore {

    /**
     * Set by the constructor before loading starts; createInstance asserts it is still null, so
     * only one creation passes the assertion while it holds a store.
     */
    private static FormStore instance;

    private Context context;
    /**
     * Forms in use; a form leaving this list is moved to deletedForms rather than dropped.
     */
    private Vector<Form> liveForms;
    /**
     * Forms marked for deletion in SQL; getForm by SQL key still finds them and
     * snapshotFormsAndSubmissions still reports them.
     */
    private Vector<Form> deletedForms;
    /**
     * Submissions in the SAVED state; queueForUpload moves an entry from here to uploadQueue and
     * removeFromUploadQueue moves it back.
     */
    private Vector<Submission> savedSubmissions;
    private Vector<Submission> uploadQueue;
    /**
     * Kept outside both lists; getActiveSubmission restores it from SubmissionAutoSaver when the
     * field is null.
     */
    private Submission activeSubmission;
    /**
     * Weak references let a listener be collected without calling removeListener; dead references
     * are skipped by notificationSafeListeners and pruned by removeListener.
     */
    private List<WeakReference<FormStoreListener>> listeners;

    private FormsSqlHelper sqlHelper;
    /**
     * Non-null from Loader construction until the end of loadDelayableMembers; volatile because
     * isLoading reads it without the lock while the worker clears it.
     */
    private volatile Loader loader;
    /**
     * Starts with zero permits, so the constructor blocks until the worker calls loadingStarted.
     */
    private Semaphore loadingSemaphore;

    private FormStore(Context context) {
        Utils.assertTrue(context != null);
        this.context = context;
        liveForms = new Vector<Form>();
        deletedForms = new Vector<Form>();
        savedSubmissions = new Vector<Submission>();
        uploadQueue = new Vector<Submission>();
        listeners = new ArrayList<WeakReference<FormStoreListener>>();
        sqlHelper = new FormsSqlHelper(context);
        // The loader's worker uses getInstance() and clears the loader field when it is done, so
        // the instance and the field are set before the worker starts.
        instance = this;
        // Returns only once the worker is inside loadCriticalMembers; acquireUninterruptibly
        // ignores interrupts, so the wait cannot end early.
        new Loader().waitForLoadingToStart();
    }

    public static FormStore getInstance() {
        // Callers must run after createInstance; the assertion fires otherwise.
        Utils.assertTrue(instance != null);
        return instance;
    }

    public static void createInstance(Context context) {
        Utils.assertTrue(instance == null);
        // The constructor has already assigned the same object to instance; this assignment
        // repeats it.
        instance = new FormStore(context);
    }

    public boolean isLoading() {
        // True while the worker is still loading; syncWithServer uses this to skip its work during
        // startup.
        return loader != null;
    }

    /**
     * Loads the form declarations synchronously. Calls loadingStarted() first so that the
     * constructor waiting on the loading Semaphore can continue. Shuts the application down if
     * loading fails.
     *
     * @param loader the loader whose loading is starting
     * @return true if the critical members loaded successfully
     */
    private synchronized boolean loadCriticalMembers(Loader loader) {
        // Stays false when loading throws, which keeps loadDelayableMembers from running.
        boolean loaded = false;
        // Runs after this method has taken the store's monitor, so when the constructor returns,
        // any synchronized call made by the creator waits until the declarations below are loaded.
        loader.loadingStarted();
        try {
            loader.loadFormDeclarations();
            loaded = true;
        } catch (Exception e) {
            FormsLog.logError(context, "FormStore.Loader", "load", e);
            // Any failure reading a declaration, even for a single form, shuts the application
            // down.
            FormsApplication.shutdown();
        }
        return loaded;
    }

    /**
     * Notifies listeners of the state of a form whose definition has just been loaded.
     *
     * @param form the form that has just been loaded
     */
    private synchronized void formDefinitionLoadingComplete(Form form) {
        // Synchronized so notifications from the loader thread are sent under the same monitor as
        // the other list changes.
        notifyListenersOfStateChange(form);
    }

    /**
     * Called by the loader thread for each stored submission in a saved state; listeners hear each
     * one as if it had just been saved.
     */
    private synchronized void savedSubmissionLoaded(Submission submission) {
        savedSubmissions.add(submission);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.savedSubmissionAdded(submission);
        }
    }

    /**
     * Loader counterpart of uploadQueueSubmissionLoaded notifications for entries read back into
     * the upload queue.
     */
    private synchronized void uploadQueueSubmissionLoaded(Submission submission) {
        uploadQueue.add(submission);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionAdded(submission);
        }
    }

    /**
     * Empties the resource store, the SQL store, every list and the answer files on disk.
     */
    public synchronized void reset() {
        ResourceStore.getInstance().reset();
        sqlHelper.reset();
        // Listeners are cleared before the lists are emptied, so no removal callbacks are sent;
        // screens must register again through a getter.
        listeners.clear();
        activeSubmission = null;
        savedSubmissions.removeAllElements();
        uploadQueue.removeAllElements();
        liveForms.removeAllElements();
        deletedForms.removeAllElements();
        ExternalFileAnswer.deleteAllAnswerFiles(context);
    }

    /**
     * Copying the forms and registering the listener under one lock means no change can fall
     * between the copy and the registration.
     */
    public synchronized List<Form> getForms(FormStoreListener listener) {
        List<Form> forms = new ArrayList<Form>();
        for (Form f : liveForms) {
            // Hidden forms and oneshot dispatches are left out; getDispatchedForms returns the
            // oneshot ones.
            if (!f.isHidden() && !f.isOneshot())
                forms.add(f);
        }
        addListener(listener);
        return forms;
    }

    /**
     * Unlike getForms, this includes oneshot forms, and it appends without clearing the caller's
     * vector, so a non-empty vector gets entries added after its existing ones.
     */
    public synchronized void mirrorForms(Vector<Form> forms,
                                         FormStoreListener listener) {
        for (Form f : liveForms) {
            if (!f.isHidden())
                forms.add(f);
        }
        addListener(listener);
    }

    /**
     * Returns the visible oneshot forms; hideIfOneshot removes one from this view once it has a
     * saved or queued submission.
     */
    public synchronized List<Form> getDispatchedForms(FormStoreListener listener) {
        List<Form> forms = new ArrayList<Form>();
        for (Form f : liveForms) {
            if (!f.isHidden() && f.isOneshot())
                forms.add(f);
        }
        addListener(listener);
        return forms;
    }

    /**
     * Appends the saved submissions to the caller's vector and registers the listener under the
     * same lock.
     */
    public synchronized void mirrorSavedSubmissions(Vector<Submission> submissions,
                                                    FormStoreListener listener) {
        for (Submission s : savedSubmissions) {
            submissions.add(s);
        }
        addListener(listener);
    }

    public synchronized List<Submission> getSavedSubmissions(FormStoreListener listener) {
        List<Submission> submissions = new ArrayList<Submission>();
        for (Submission s : savedSubmissions) {
            submissions.add(s);
        }
        addListener(listener);
        return submissions;
    }

    /**
     * Appends the upload queue to the caller's vector and registers the listener under the same
     * lock.
     */
    public synchronized void mirrorUploadQueue(Vector<Submission> submissions,
                                               FormStoreListener listener) {
        for (Submission s : uploadQueue) {
            submissions.add(s);
        }
        addListener(listener);
    }

    public synchronized List<Submission> getUploadQueue(FormStoreListener listener) {
        List<Submission> submissions = new ArrayList<Submission>();
        for (Submission s : uploadQueue) {
            submissions.add(s);
        }
        addListener(listener);
        return submissions;
    }

    /**
     * Collects every form and submission the store holds, deleted forms and the active submission
     * included; the Set collapses an object held in two places, such as an active submission also
     * in the saved list.
     */
    public synchronized void snapshotFormsAndSubmissions(Set<Form> formsSnapshot,
                                                         Set<Submission> submissionsSnapshot) {
        for (Form f : liveForms) {
            formsSnapshot.add(f);
        }
        for (Form f : deletedForms) {
            formsSnapshot.add(f);
        }
        for (Submission s : savedSubmissions) {
            submissionsSnapshot.add(s);
        }
        for (Submission s : uploadQueue) {
            submissionsSnapshot.add(s);
        }
        if (activeSubmission != null) {
            submissionsSnapshot.add(activeSubmission);
        }
    }

    /**
     * Builds a new list instead of removing in place; matching is by identity, not equals.
     */
    public synchronized void removeListener(FormStoreListener listener) {
        List<WeakReference<FormStoreListener>> nextList =
                new ArrayList<WeakReference<FormStoreListener>>(listeners.size());
        for (WeakReference<FormStoreListener> ref : listeners) {
            FormStoreListener next = ref.get();
            // Drops the given listener as well as references that have been garbage collected.
            if (next == null || next == listener)
                continue;
            nextList.add(ref);
        }
        listeners = nextList;
    }

    /**
     * A null listener is ignored, so getters may be called without one.
     */
    public synchronized void addListener(FormStoreListener listener) {
        if (listener == null)
            return;
        // A listener that is already registered (same object) is not added again.
        for (WeakReference<?> ref : listeners) {
            if (listener == ref.get()) {
                return;
            }
        }
        listeners.add(new WeakReference<FormStoreListener>(listener));
    }

    /**
     * Searches live forms, then deleted ones; forms without a SQL key never match. It throws
     * instead of returning null, unlike findFormById.
     */
    public synchronized Form getForm(long sqlKey) throws FormException {
        for (Form f : liveForms) {
            if (f.hasSqlKey() && sqlKey == f.getSqlKey()) {
                return f;
            }
        }
        for (Form f : deletedForms) {
            if (f.hasSqlKey() && sqlKey == f.getSqlKey()) {
                return f;
            }
        }
        throw new FormException("FormStore.getFormBySqlKey no form matches SQL key: " + sqlKey);
    }

    /**
     * Only live forms are searched; a miss is logged and returns null.
     */
    public synchronized Form findFormById(long id) {
        for (Form form : liveForms) {
            if (form.getIdentifier() == id) {
                return form;
            }
        }
        FormsLog.logWarning("FormStore", "findFormById", "could not find form with id '" + Long.toString(id) + "'");
        return null;
    }

    /**
     * Only live forms are searched and the first equal namespace wins; a miss is logged and
     * returns null.
     */
    public synchronized Form findFormByNamespace(String namespace) {
        for (Form form : liveForms) {
            if (form.getModelNamespace().equals(namespace)) {
                return form;
            }
        }
        FormsLog.logWarning("FormStore", "findFormByNamespace", "could not find form with namespace '" + namespace + "'");
        return null;
    }

    public synchronized void syncWithServer() {
        // During loading it does nothing, because the loader runs runPendingServerTasks and queues
        // the same pulls itself at the end.
        if (!isLoading()) {
            runPendingServerTasks();
            FormsApplication.queueServerTask(new PullFormsListTask());
            FormsApplication.queueServerTask(new PullResourcesListTask());
        }
    }

    /**
     * Example: live ids 1, 2 and 3 with id 2 at version "a"; server ids 2 at version "b" and 4.
     * Then 1 and 3 are deleted, 2 is replaced and 4 is added. A null list counts as empty, which
     * deletes every live form.
     */
    public synchronized void updateForms(Vector<Form> serverForms) {
        if (serverForms == null)
            serverForms = new Vector<Form>();
        Vector<Form> newForms = new Vector<Form>();
        HashMap<Form, Form> changedForms = new HashMap<Form, Form>();
        for (Form serverForm : serverForms) {
            boolean found = false;
            for (Form localForm : liveForms) {
                // We use identifiers, not SQL keys when updating from the server.
                if (serverForm.getIdentifier() != localForm.getIdentifier()) {
                    continue;
                }
                found = true;
                // A matching identifier with an equal version leaves the local form untouched.
                if (!serverForm.getVersion().equals(localForm.getVersion())) {
                    // Keyed by the local form, with the server's copy as the replacement.
                    changedForms.put(localForm, serverForm);
                }
                break;
            }
            if (!found)
                newForms.add(serverForm);
        }
        // Local forms that are no longer on the server get deleted.
        Vector<Form> deleted = new Vector<Form>();
        for (Form localForm : liveForms) {
            boolean found = false;
            for (Form serverForm : serverForms) {
                if (localForm.getIdentifier() == serverForm.getIdentifier()) {
                    found = true;
                    break;
                }
            }
            if (!found)
                deleted.add(localForm);
        }
        // Deletions run first, then replacements, then additions; each step sends its own listener
        // callbacks.
        for (Form form : deleted) {
            deleteForm(form);
        }
        for (Form form : changedForms.keySet()) {
            updateForm(form, changedForms.get(form));
        }
        for (Form form : newForms) {
            addForm(form);
        }
    }

    public synchronized void updateFormDefinition(Form original, String modelName,
                                                  String modelNamespace, String[] dependentResources,
                                                  Vector<Question> questions, InitialAnswers initialAnswers)
            throws FormException, ParseException {
        // A definition that arrives for a form already moved to deletedForms is dropped.
        if (original.isDeleted()) {
            return;
        }
        if (initialAnswers != null) {
            // Decoded before the form is built, since the trial Submission below uses these
            // answers.
            initialAnswers.convertFromBase64();
        }
        // The original stays unchanged for anything still holding it and moves to deletedForms
        // below.
        Form updated = original.duplicate();
        updated.setModel(modelName, modelNamespace, dependentResources);
        updated.setQuestions(questions, initialAnswers);
        // Make sure we can actually build a Submission with this new Form object before letting the
        // rest of the world hear about it.
        new Submission(updated, context, true, null);
        // The trial Submission is discarded, and cached data on the new form and in ResourceStore
        // is dropped.
        updated.clearInMemoryCache();
        ResourceStore.getInstance().clearInMemoryResourceData();
        // The SQL steps come before the lists change, so if either throws, the lists and listeners
        // stay as they were.
        sqlHelper.markFormForDeletion(original);
        sqlHelper.addForm(updated);
        liveForms.remove(original);
        deletedForms.add(original);
        liveForms.add(updated);
        // A hidden original, such as a dispatch that already has a submission, is swapped
        // silently.
        if (!original.isHidden()) {
            for (FormStoreListener listener : notificationSafeListeners()) {
                // dispatchUpdated is used only when both versions are oneshot; any other mix is
                // reported as formUpdated.
                if (original.isOneshot() && updated.isOneshot()) {
                    listener.dispatchUpdated(original, updated);
                } else {
                    listener.formUpdated(original, updated);
                }
            }
        }
    }

    /**
     * The form stays live; runPendingServerTasks pulls forms in the HAS_ERROR state again on the
     * next sync.
     */
    public synchronized void formDefinitionUpdateFailed(Form form, String error) throws FormException {
        form.setError(error);
        notifyListenersOfStateChange(form);
    }

    public FormsSqlGarbageCollector createSqlGarbageCollector() {
        return sqlHelper.createGarbageCollector();
    }

    public boolean hasActiveSubmission() {
        // Also true for a submission stored by SubmissionAutoSaver that has not yet been restored
        // into the field.
        return activeSubmission != null || SubmissionAutoSaver.hasActiveSubmission(context);
    }

    public Submission getActiveSubmission() {
        if (activeSubmission == null) {
            // Restored on demand; may still be null when nothing was autosaved.
            activeSubmission = SubmissionAutoSaver.restore(context);
        }
        if (activeSubmission != null && activeSubmission.getForm().needsGeostamping()) {
            // Checked on every call, so location tracking restarts whenever a geostamped
            // submission is fetched.
            Locator.start(context);
        }
        return activeSubmission;
    }

    /**
     * Passing null is the same as clearActiveSubmission; any other value is autosaved each time it
     * is set.
     */
    public void setActiveSubmission(Submission submission) {
        if (submission == null) {
            clearActiveSubmission();
        } else {
            if (submission.getForm().needsGeostamping()) {
                Locator.start(context);
            }
            activeSubmission = submission;
            SubmissionAutoSaver.autoSave(submission, context);
        }
    }

    public void clearActiveSubmission() {
        // The autosave is abandoned and the field cleared before clearInMemoryCache, which does
        // nothing while hasActiveSubmission is still true.
        SubmissionAutoSaver.abandon(context);
        activeSubmission = null;
        Locator.stop();
        clearInMemoryCache();
    }

    public synchronized void clearInMemoryCache() {
        // Skipped while a submission is active or autosaved, so its form keeps its cached data.
        if (!hasActiveSubmission()) {
            ResourceStore.getInstance().clearInMemoryResourceData();
            if (liveForms != null) {
                for (Form form : liveForms) {
                    form.clearInMemoryCache();
                }
            }
            if (deletedForms != null) {
                for (Form form : deletedForms) {
                    form.clearInMemoryCache();
                }
            }
        }
    }

    /**
     * Matches by SQL key; a missing entry throws instead of returning null.
     */
    public synchronized Submission getUploadQueueSubmission(long sqlKey) throws FormException {
        for (Submission s : uploadQueue) {
            if (s.getSqlKey() == sqlKey) {
                return s;
            }
        }
        throw new FormException(
                "FormStore.getUploadQueueSubmission no submission found in the upload queue matching SQL key: "
                        + Long.toString(sqlKey));
    }

    public synchronized void saveSubmission(Submission submission) throws FormException {
        Utils.assertTrue(submission != null);
        submission.setClean();
        // Marked SAVED with the current time before the SQL write, so the stored row carries that
        // state.
        submission.updateState(Submission.State.SAVED, new Date(), null);
        hideIfOneshot(submission.getForm());
        // A submission without a SQL key is new: it is inserted into SQL and appended to the saved
        // list.
        if (!submission.hasSqlKey()) {
            sqlHelper.addSubmission(submission);
            savedSubmissions.add(submission);
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.savedSubmissionAdded(submission);
            }
        } else {
            long sqlKey = submission.getSqlKey();
            // A keyed submission must already be in the saved list; one that is only in the upload
            // queue throws here and must go through removeFromUploadQueue instead.
            int pos = findSavedSubmission(sqlKey);
            if (pos < 0) {
                throw new FormException("FormStore.saveSubmission submission has SQL key "
                        + Long.toString(sqlKey) + ", but no matching saved submission found.");
            }
            Submission old = savedSubmissions.get(pos);
            sqlHelper.updateSubmission(old, submission);
            // Replaced at the same index, so the order of the saved list is kept.
            savedSubmissions.set(pos, submission);
            // When the caller passes the stored object itself, its answer files belong to the new
            // state and are kept.
            if (old != submission) {
                old.discardAnswerFiles();
            }
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.savedSubmissionUpdated(old, submission);
            }
        }
    }

    public synchronized Submission getSavedSubmission(long sqlKey) throws FormException {
        int pos = findSavedSubmission(sqlKey);
        if (pos < 0) {
            throw new FormException("FormStore.getSavedSubmission can't find submission with SQL key "
                    + Long.toString(sqlKey));
        } else {
            return savedSubmissions.get(pos);
        }
    }

    public synchronized void deleteSavedSubmission(Submission submission) throws FormException {
        // The assertion requires the submission to be in the saved list, not the upload queue.
        Utils.assertTrue(submission != null && savedSubmissions.contains(submission));
        submission.discardAnswerFiles();
        sqlHelper.deleteSubmission(submission);
        savedSubmissions.remove(submission);
        // The oneshot form shows up again in the dispatch lists after its saved submission is
        // gone.
        showIfOneshot(submission.getForm());
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.savedSubmissionRemoved(submission);
        }
        // Runs after the SQL row and answer files are gone.
        GarbageCollector.collect(context);
    }

    public synchronized void queueForUpload(Submission submission) throws FormException {
        Utils.assertTrue(submission != null);
        // Stamped with the current time both as the submission time and as the time of the
        // QUEUED_FOR_UPLOAD state.
        submission.setSubmittedAt(new Date());
        submission.setClean();
        submission.updateState(Submission.State.QUEUED_FOR_UPLOAD, new Date(), null);
        hideIfOneshot(submission.getForm());
        // A keyed submission must come from the saved list; it is taken out of that list and its
        // row is rewritten instead of inserted.
        if (submission.hasSqlKey()) {
            long sqlKey = submission.getSqlKey();
            int pos = findSavedSubmission(sqlKey);
            if (pos < 0) {
                throw new FormException("FormStore.queueForUpload submission has SQL key "
                        + Long.toString(sqlKey) + ", but no matching saved submission found.");
            }
            Submission old = savedSubmissions.remove(pos);
            // The description of the stored copy is carried over to the queued one.
            submission.setDescription(old.getDescription());
            sqlHelper.updateSubmission(old, submission);
            // The drafts list queues the stored object itself, whose files are still to be sent.
            if (old != submission) {
                old.discardAnswerFiles();
            }
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.savedSubmissionRemoved(old);
            }
        } else {
            // pushSubmission below asserts a SQL key, so the insert must come before it.
            sqlHelper.addSubmission(submission);
        }
        uploadQueue.add(submission);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionAdded(submission);
        }
        // Upload starts at once; a failure later comes back through submissionUploadFailed.
        pushSubmission(submission);
    }

    public synchronized void retryUpload(Submission submission) throws FormException {
        // Skipped for submissions not in the queue or already uploading, so one submission never
        // has two uploads at a time.
        if (uploadQueue.contains(submission) && submission.getState() != Submission.State.UPLOADING) {
            pushSubmission(submission);
        }
    }

    public synchronized boolean removeFromUploadQueue(Submission submission) throws FormException {
        boolean removed = false;
        // A submission in the middle of an upload stays queued and the method returns false.
        if (submission.getState() != Submission.State.UPLOADING) {
            submission.setClean();
            submission.updateState(Submission.State.SAVED, new Date(), null);
            long sqlKey = submission.getSqlKey();
            int pos = findInUploadQueue(sqlKey);
            if (pos < 0) {
                throw new FormException("FormStore.removeFromUploadQueue submission has SQL key "
                        + Long.toString(sqlKey) + ", but no matching submission in upload queue found.");
            }
            Submission old = uploadQueue.remove(pos);
            // The description of the queued copy is carried over.
            submission.setDescription(old.getDescription());
            sqlHelper.updateSubmission(old, submission);
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.uploadQueueSubmissionRemoved(old);
            }
            // Appended at the end of the saved list.
            savedSubmissions.add(submission);
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.savedSubmissionAdded(submission);
            }
            removed = true;
        }
        return removed;
    }

    public synchronized void submissionUploadStatusChanged(Submission submission) throws FormException {
        // Persists the upload status kept on the submission.
        sqlHelper.updateSubmissionUploadStatus(submission, context);
    }

    public synchronized void submissionUploadSucceeded(Submission submission) {
        SubmissionHistoryCache submissionHistoryCache = new SubmissionHistoryCache(context);
        submissionHistoryCache.saveSubmissionHistory(submission);

        // The submission history is saved first, then the submission is deleted.
        try {
            // A failure to delete the row is only logged; the submission still leaves memory and
            // listeners below.
            sqlHelper.deleteSubmission(submission);
        } catch (FormException e) {
            FormsLog.logError(context, "FormStore", "submissionUploadSucceeded", e);
        }
        submission.discardAnswerFiles();
        uploadQueue.remove(submission);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionRemoved(submission);
        }
        GarbageCollector.collect(context);
    }

    public synchronized void submissionUploadFailed(Submission submission, String error) {
        // The assertion requires the submission to still be in the queue.
        Utils.assertTrue(uploadQueue.contains(submission));
        // It stays in the queue; runPendingServerTasks pushes UPLOAD_FAILED entries again on the
        // next sync.
        submission.updateState(Submission.State.UPLOAD_FAILED, null, error);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionChanged(submission);
        }
    }

    private void addForm(Form form) {
        // Only server forms not yet stored may be added; the SQL insert gives the form its place
        // in the store.
        Utils.assertTrue(!form.hasSqlKey());
        try {
            sqlHelper.addForm(form);
        } catch (FormException e) {
            FormsLog.logError(context, "FormStore", "addForm", e);
            // On a SQL failure the form is logged and dropped: it is not listed, not announced and
            // not downloaded.
            return;
        }
        liveForms.add(form);
        if (!form.isHidden()) {
            for (FormStoreListener listener : notificationSafeListeners()) {
                if (form.isOneshot()) {
                    listener.dispatchAdded(form);
                } else {
                    listener.formAdded(form);
                }
            }
        }
        // The definition is fetched after the form is listed, so listeners see it first in its
        // initial state.
        pullFormDefinition(form);
    }

    private void updateForm(Form original, Form replacement) {
        // The hidden flag is carried over, so a dispatch that already has a submission stays
        // hidden after a version change.
        replacement.setHidden(original.isHidden());
        deleteForm(original);
        addForm(replacement);
    }

    private void deleteForm(Form form) {
        // Only stored forms can be deleted; the row is marked, and the form moves to deletedForms
        // instead of being removed.
        Utils.assertTrue(form.hasSqlKey());
        try {
            sqlHelper.markFormForDeletion(form);
        } catch (FormException e) {
            FormsLog.logError(context, "FormStore", "deleteForm", e);
            // On a SQL failure the form stays live and listeners are not told.
            return;
        }
        liveForms.remove(form);
        deletedForms.add(form);
        if (!form.isHidden()) {
            for (FormStoreListener listener : notificationSafeListeners()) {
                if (form.isOneshot()) {
                    listener.dispatchRemoved(form);
                } else {
                    listener.formRemoved(form);
                }
            }
        }
        // Runs after the form has moved to deletedForms.
        GarbageCollector.collect(context);
    }

    /**
     * The flag is set before listeners are told the dispatch is removed, so a listener that counts
     * the dispatches no longer counts it. Once a oneshot form has a saved or queued submission, it
     * drops out of the dispatch lists.
     */
    private synchronized void hideIfOneshot(Form form) {
        if (form.isOneshot() && !form.isHidden()) {
            form.setHidden(true);
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.dispatchRemoved(form);
            }
        }
    }

    /**
     * Not synchronized itself; its caller deleteSavedSubmission holds the monitor.
     */
    private void showIfOneshot(Form form) {
        if (form.isOneshot() && form.isHidden()) {
            form.setHidden(false);
            for (FormStoreListener listener : notificationSafeListeners()) {
                listener.dispatchAdded(form);
            }
        }
    }

    /**
     * Callers hold the monitor. Forms in the HAS_ERROR or NOT_DOWNLOADED state are pulled again;
     * queued or failed submissions are pushed again, while ones already UPLOADING are left alone.
     */
    private void runPendingServerTasks() {
        for (Form form : liveForms) {
            switch (form.getState()) {
                case HAS_ERROR:
                case NOT_DOWNLOADED:
                    pullFormDefinition(form);
                    break;
            }
        }
        for (Submission submission : uploadQueue) {
            switch (submission.getState()) {
                case UPLOAD_FAILED:
                case QUEUED_FOR_UPLOAD:
                    pushSubmission(submission);
                    break;
            }
        }
    }

    private void pullFormDefinition(Form form) {
        // The state is set before the task is queued and listeners are told, so they see the form
        // as downloading.
        form.downloadingDefinition();
        FormsApplication.queueServerTask(new PullFormTask(form));
        notifyListenersOfStateChange(form);
    }

    private void pushSubmission(Submission submission) {
        Utils.assertTrue(submission.hasSqlKey());
        // Marked UPLOADING before the upload call, which keeps retryUpload and
        // runPendingServerTasks from starting a second upload.
        submission.updateState(Submission.State.UPLOADING, null, null);
        SubmissionUploader.upload(submission, context);
        for (FormStoreListener listener : notificationSafeListeners()) {
            listener.uploadQueueSubmissionChanged(submission);
        }
    }

    /**
     * Linear search by SQL key; returns -1 when no entry matches, which callers turn into a
     * FormException.
     */
    private int findSavedSubmission(long sqlKey) {
        for (int i = 0; i < savedSubmissions.size(); i++) {
            if (savedSubmissions.get(i).getSqlKey() == sqlKey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over the upload queue, returning -1 on a miss.
     */
    private int findInUploadQueue(long sqlKey) {
        for (int i = 0; i < uploadQueue.size(); i++) {
            if (uploadQueue.get(i).getSqlKey() == sqlKey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same form is passed as both old and new value, so listeners treat it as an update in
     * place; hidden forms are not reported.
     */
    private void notifyListenersOfStateChange(Form form) {
        if (!form.isHidden()) {
            for (FormStoreListener listener : notificationSafeListeners()) {
                if (form.isOneshot()) {
                    listener.dispatchUpdated(form, form);
                } else {
                    listener.formUpdated(form, form);
                }
                if (form.needsGeostamping()) {
                    // Sent once for each listener with every update of a geostamped form.
                    listener.requiresLocationPermission();
                }
            }
        }
    }

    /**
     * Callbacks get a strong copy, so a listener that calls addListener or removeListener during a
     * callback does not change the list being iterated, and no listener is collected mid-loop.
     */
    private List<FormStoreListener> notificationSafeListeners() {
        List<FormStoreListener> nextList = new ArrayList<FormStoreListener>(listeners.size());
        for (WeakReference<FormStoreListener> ref : listeners) {
            FormStoreListener next = ref.get();
            if (next != null) {
                nextList.add(next);
            }
        }
        return nextList;
    }


    /**
     * Made once by the FormStore constructor; its worker loads critical members, then the rest.
     */
    private class Loader {
        Loader() {
            // The semaphore and the loader field are set before the task is submitted, so the
            // worker always finds them.
            loadingSemaphore = new Semaphore(0);
            loader = this;
            final Loader loaderRef = this;
            FormsApplication.runInThreadPool(new Runnable() {
                @Override
                public void run() {
                    // The delayable members load only when the declarations loaded; otherwise the
                    // application is already shutting down.
                    if (loadCriticalMembers(loaderRef)) {
                        loadDelayableMembers();
                    }
                }
            });
        }

        void waitForLoadingToStart() {
            loadingSemaphore.acquireUninterruptibly();
        }

        /**
         * Releases the loading Semaphore that the FormStore constructor waits on, so the rest of
         * the loading process continues asynchronously.
         */
        void loadingStarted() {
            loadingSemaphore.release();
        }

        void loadFormDeclarations() throws FormException {
            // Runs under the store's monitor through loadCriticalMembers; with no stored keys,
            // both lists stay empty.
            long[] formKeys = sqlHelper.getFormKeys();
            if (formKeys != null) {
                for (long key : formKeys) {
                    Form form = sqlHelper.getForm(key, false);
                    // A form marked for deletion is still loaded so submissions can resolve it
                    // through getForm.
                    if (form.isDeleted()) {
                        deletedForms.add(form);
                    } else {
                        liveForms.add(form);
                    }
                }
            }
        }

        void loadDelayableMembers() {
            // Runs after the monitor is released, so other callers can use the store while the
            // remaining data loads.
            ResourceStore.initialize(context);
            // This section reads data from the SQL DB and runs on a worker thread.
            loadFormDefinitions(new Vector<Form>(liveForms), true);
            loadFormDefinitions(new Vector<Form>(deletedForms), false);
            loadSubmissions();
            // runPendingServerTasks expects its caller to hold the monitor.
            synchronized (FormStore.this) {
                runPendingServerTasks();
            }
            // Form and resource lists are pulled only when the application is in the ASSIGNED
            // state.
            if (FormsApplication.getState() == ApplicationState.ASSIGNED) {
                FormsApplication.queueServerTask(new PullFormsListTask());
                FormsApplication.queueServerTask(new PullResourcesListTask());
            }
            // Cleared last, so syncWithServer stays a no-op until all of the above is done.
            loader = null;
        }

        void loadFormDefinitions(Vector<Form> formsList, boolean notifyListeners) {
            for (Form form : formsList) {
                // Only forms still in the LOADING state are read; a failure is stored on the form
                // instead of stopping the loop.
                if (form.getState() == Form.State.LOADING) {
                    try {
                        sqlHelper.loadFormDefinition(form);
                    } catch (Exception e) {
                        form.setError(e.getMessage());
                    }
                    if (notifyListeners) {
                        formDefinitionLoadingComplete(form);
                    }
                }
            }
        }

        void loadSubmissions() {
            long[] submissionKeys = sqlHelper.getSubmissionKeys();
            // With no stored keys, nothing loads; a failing key is logged and skipped so the rest
            // still load.
            if (submissionKeys != null) {
                for (long key : submissionKeys) {
                    try {
                        loadSubmission(key);
                    } catch (Exception e) {
                        FormsLog.logError(context, "FormStore.loader", "loadSubmissions", e);
                    }
                }
            }
        }

        /**
         * Loads a submission from the SQL DB and adds it to either the saved submissions or the
         * upload queue, depending on its state.
         *
         * @param sqlKey SQL key of the submission
         */
        void loadSubmission(long sqlKey) throws FormException {
            Submission s = sqlHelper.getSubmission(sqlKey, context);
            switch (s.getState()) {
                // A submission that was uploading or failed to upload is put back to
                // simple upload queued.
                case UPLOADING:
                case UPLOAD_FAILED:
                    // The state is reset while its last update time is kept, then falls through to
                    // the queued case.
                    s.updateState(Submission.State.QUEUED_FOR_UPLOAD, s.getLastUpdate(), null);
                case QUEUED_FOR_UPLOAD:
                    uploadQueueSubmissionLoaded(s);
                    break;
                case UNSAVED:
                    // An UNSAVED row is promoted to SAVED with the current time and falls through
                    // to the saved case.
                    s.updateState(Submission.State.SAVED, new Date(), null);
                case SAVED:
                    savedSubmissionLoaded(s);
                    break;
                default:
                    // Any other stored state triggers the assertion.
                    Utils.assertError();
            }
            // Runs for both lists, so a dispatch with a stored submission starts hidden.
            hideIfOneshot(s.getForm());
        }
    }

}
