/*
 * Holds one form's catalogue data and, once loaded, its question tree, and tracks where the
 * definition is in its load cycle. The constructor starts every form at NOT_DOWNLOADED.
 * downloadingDefinition, setModel and setQuestions move it to DOWNLOADING, LOADING and READY, and
 * setError moves it to HAS_ERROR from any state. setQuestions also derives the geostamping and
 * data-binding flags. Question paths are resolved by tokenizing them and matching identifiers
 * level by level from the top-level questions, which depends on the model name set by setModel.
 */
package group.cottrell.android.forms.data;

import android.text.TextUtils;

import group.cottrell.android.forms.data.answers.InitialAnswers;
import group.cottrell.android.forms.data.expressions.PathResolver;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.data.questions.RepeatQuestion;
import group.cottrell.android.forms.data.sql.SqlEntity;
import group.cottrell.android.forms.util.Utils;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a SQL record in the forms table. The record may contain the form
 * definition once it has been loaded.
 * <p/>
 */
public class Form extends SqlEntity implements Iterable<Question> {

    private long identifier;
    /**
     * Only READY counts as having a definition; see hasDefinition.
     */
    private State state;

    private String title;
    private String version;
    private String description;
    private boolean isDeleted;
    private boolean isOneshot;
    private boolean isHidden;
    private String modelName;
    private String modelNamespace;
    private Date lastUpdate;
    /**
     * Null until setQuestions, which only ever stores a non-empty vector.
     */
    private Vector<Question> questions;
    /**
     * Both flags start false and are only ever raised, by setQuestions.
     */
    private boolean needsGeostamping;
    private boolean usesDataBinding;
    private String[] dependentResources;
    private String lastError;
    private InitialAnswers initialAnswers;

    /**
     * Null when absent or blank, never an empty string.
     */
    private String customSubmissionURL;

    public static enum State {
        NOT_DOWNLOADED,
        DOWNLOADING,
        LOADING,
        READY,
        HAS_ERROR,
    }

    /**
     * Titles are never null or empty after construction, so compare needs no null checks.
     * String.compareTo orders by UTF-16 code units, so the ordering is case-sensitive.
     */
    public static class AscendingTitleComparator implements Comparator<Form> {
        @Override
        public int compare(Form form1, Form form2) {
            return form1.getTitle().compareTo(form2.getTitle());
        }
    }

    public Form(long identifier, String title, String version, String description, boolean isDeleted,
            boolean isOneshot, boolean isHidden, Date lastUpdate, String customSubmissionURL)
            throws FormException {

        this.identifier = identifier;
        this.state = State.NOT_DOWNLOADED;

        // The title is trimmed before the emptiness check, so a title made only of spaces is
        // rejected.
        this.title = (title == null) ? null : title.trim();
        if (TextUtils.isEmpty(this.title)) {
            throw new FormException("Form title cannot be empty");
        }

        // Version and description become empty strings rather than null, and lastUpdate defaults
        // to the construction time.
        this.version = (version == null) ? "" : version.trim();
        this.description = (description == null) ? "" : description.trim();
        this.isDeleted = isDeleted;
        this.isOneshot = isOneshot;
        this.isHidden = isHidden;
        this.lastUpdate = (lastUpdate == null) ? new Date() : lastUpdate;
        // A URL made only of whitespace trims to empty and is stored as null, so
        // hasCustomSubmissionURL only has to test for null or empty.
        customSubmissionURL = (customSubmissionURL == null) ? null : customSubmissionURL.trim();
        this.customSubmissionURL = TextUtils.isEmpty(customSubmissionURL) ? null : customSubmissionURL;
    }

    public long getIdentifier() {
        return identifier;
    }

    public State getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted() {
        this.isDeleted = true;
    }

    public boolean isOneshot() {
        return isOneshot;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public boolean needsGeostamping() {
        return needsGeostamping;
    }

    public boolean usesDataBinding() {
        return usesDataBinding;
    }

    public String[] getDependentResources() {
        return dependentResources;
    }

    /**
     * The copy keeps the catalogue fields but gets a fresh lastUpdate. It starts at NOT_DOWNLOADED
     * with no model, questions, flags or error.
     */
    public Form duplicate() throws FormException {
        return new Form(identifier, title, version, description, isDeleted, isOneshot, isHidden,
                new Date(), customSubmissionURL);
    }

    public void setModel(String modelName, String modelNamespace, String[] dependentResources) throws FormException {
        // Both names are trimmed and must be non-empty. A failure leaves every field unchanged;
        // success stores all three values and moves the state to LOADING.
        modelName = (modelName == null) ? null : modelName.trim();
        if (TextUtils.isEmpty(modelName)) {
            throw new FormException("Form model name is empty");
        }

        modelNamespace = (modelNamespace == null) ? null : modelNamespace.trim();
        if (TextUtils.isEmpty(modelNamespace)) {
            throw new FormException("Form model namespace is empty");
        }

        this.modelName = modelName;
        this.modelNamespace = modelNamespace;
        this.dependentResources = dependentResources;

        this.state = State.LOADING;
    }

    public void setQuestions(Vector<Question> questions, InitialAnswers initialAnswers)
            throws FormException {
        // An empty definition is rejected before any field changes, so a failed call leaves the
        // previous questions and state in place.
        if (questions == null || questions.size() == 0) {
            throw new FormException("Form definition has no questions");
        }

        this.questions = questions;
        this.initialAnswers = initialAnswers;

        // Flag whether any question uses geostamping or data binding.
        // Each flag is only ever set to true. The loop stops early once both are set, since later
        // questions cannot change them.
        for (Question question : questions) {
            if (question.needsBackgroundLocation()) {
                this.needsGeostamping = true;
            }
            if (question.usesDataBinding()) {
                this.usesDataBinding = true;
            }
            if (this.needsGeostamping && this.usesDataBinding)
                break;
        }
        state = State.READY;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNamespace() {
        return modelNamespace;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getLastError() {
        return lastError;
    }

    public boolean hasCustomSubmissionURL() {
        return !TextUtils.isEmpty(customSubmissionURL);
    }

    public String getCustomSubmissionURL() {
        return customSubmissionURL;
    }

    /*
    * Handling and searching of questions and answers.
    */

    public int getQuestionCount() {
        // Requires setQuestions to have run, since questions is null before that.
        return questions.size();
    }

    @Override
    public Iterator<Question> iterator() {
        // Returns null rather than an empty iterator while no definition is loaded.
        return (questions == null) ? null : questions.iterator();
    }

    /**
     * Searches one level of the tree in order, comparing identifiers with equals; the first match
     * wins, and a null iterator or no match yields null.
     */
    private static Question getQuestion(Iterator<Question> questionIterator, Object identifier) {
        if (questionIterator != null) {
            while (questionIterator.hasNext()) {
                Question question = questionIterator.next();
                if (question.getIdentifier().equals(identifier)) {
                    return question;
                }
            }
        }
        return null;
    }

    /**
     * A null or empty path throws, and so does a path that does not resolve; otherwise the deepest
     * question on the path is returned.
     */
    public Question getQuestion(String questionPath) throws FormException {
        if (questionPath == null || questionPath.length() == 0) {
            throw new FormException("Cannot resolve empty question path in form '" + title + "'");
        }

        Vector<Question> hierarchy = getQuestionHierarchy(questionPath);
        if (hierarchy == null || hierarchy.isEmpty()) {
            throw new FormException("Invalid question path '" + questionPath
                    + "' in form '" + title + "'");
        }
        return hierarchy.lastElement();
    }

    public void clearInMemoryCache() {
        if (questions != null) {
            for (Question question : questions) {
                question.clearInMemoryCache();
            }
        }
    }

    /**
     * True when any level of the resolved path is a repeat question that is not a subform; a path
     * that does not resolve gives false.
     */
    public boolean hasNonSubformRepeatQuestionInPath(String questionPath) {
        Vector<Question> hierarchy = getQuestionHierarchy(questionPath);
        if (hierarchy == null) {
            return false;
        }
        for (Question question : hierarchy) {
            if (question instanceof RepeatQuestion && !((RepeatQuestion)question).isSubform()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs setModel and setQuestions to have run, since it dereferences modelName and questions.
     * Example: tokens [model, group, 0, name] check the model name, find group among the top-level
     * questions, skip the index 0, then find name among group's children, giving [group, name].
     * Any identifier that fails to match makes the whole path return null.
     */
    private Vector<Question> getQuestionHierarchy(String questionPath) {
        // Tokenize the question path into a list of identifiers, punctuation and literals.
        Vector<Object> tokens = PathResolver.tokenize(questionPath);

        // Use the tokenized path to walk down the question tree.
        // We need at least 2 tokens (model name and a question identifier).
        if (tokens == null || tokens.size() < 2 || !modelName.equals(tokens.firstElement())) {
            return null;
        }

        Question question = getQuestion(this.questions.iterator(), tokens.elementAt(1));
        if (question == null) {
            return null;
        }

        Vector<Question> hierarchy = new Vector<>();
        hierarchy.add(question);

        for (int i = 2; i < tokens.size(); i++) {
            Object item = tokens.elementAt(i);

            if (item instanceof Integer) {
                // Skip repeat indices.
                continue;
            }

            question = getQuestion(hierarchy.lastElement().getChildren(), item);
            if (question == null) {
                return null;
            }

            hierarchy.add(question);
        }
        return hierarchy;
    }

    public InitialAnswers getInitialAnswers() {
        return initialAnswers;
    }

    /*
     * Asynchronous downloading.
     */

    public boolean hasDefinition() {
        return state == State.READY;
    }

    public void downloadingDefinition() {
        // Asserts that the definition is not already loaded before marking it as downloading.
        Utils.assertTrue(state != State.READY);
        state = State.DOWNLOADING;
    }

    public void setError(String error) {
        // Records the error and moves to HAS_ERROR from any state; questions already loaded are
        // kept, but hasDefinition now reports false.
        lastError = error;
        state = State.HAS_ERROR;
    }

}
