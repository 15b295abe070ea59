package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.Locator;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.XmlWriter;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.Expression;
import group.cottrell.android.forms.data.expressions.ExpressionParser;
import group.cottrell.android.forms.data.expressions.Value;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.data.sql.SqlEntity;
import group.cottrell.android.forms.presentation.viewmodels.FormCompletion;
import group.cottrell.android.forms.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The base class for all answers.
 */
public abstract class Answer extends SqlEntity implements DataModelNode, Value {
    private static final String TIMESTAMP_ATTRIBUTE_KEY = "timestamp";
    private static final String GEOSTAMP_ATTRIBUTE_KEY = "geostamp";
    private Expression dynamicTitle;
    private Expression dynamicDescription;
    private Expression required;
    private Expression constraint;
    private Expression readonly;
    private Expression calculated;
    private Expression calculatedInitialAnswer;
    private Expression relevant;
    private DataModelNode parent;
    private Location geostamp;
    private Date timestamp;

    /**
     * True when this answer is created or becomes irrelevant, and set to false
     * once the initial value has been applied during a calculation.
     * <p/>
     * This is used to ensure that initial values of dynamic questions, repeat groups and sub-forms
     * are added after the relevant expression has evaluated to true, and not simply at the point
     * of creation.
     */
    protected boolean initialValueMayNeedSetting = true;

    /**
     * True if this answer has unsaved changes; false otherwise.
     */
    protected boolean isDirty;

    /**
     * The listeners who are listening for changes to this answer.
     */
    protected Vector<AnswerListener> listeners;

    /**
     * Creates a new instance of the Answer class.
     *
     * @param parent   The parent node of this answer
     * @param listener A listener who should listen for changes to this answer
     */
    protected Answer(DataModelNode parent, AnswerListener listener) {
        this.listeners = new Vector<AnswerListener>();

        // A parent is required because getPath and getRoot always delegate to it.
        Utils.assertTrue(parent != null);
        this.parent = parent;

        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Parses all the expressions.
     *
     * @throws FormException The form is not valid
     */
    public void parseExpressions() throws FormException {
        // A null parse result means there is no expression. Only non-null results are
        // type-checked, and a check failure aborts with a FormException.
        Question question = this.getQuestion();
        this.dynamicTitle =
                this.parseExpression(question.getDynamicTitleExpression(),
                        "dynamic title");
        this.dynamicDescription =
                this.parseExpression(question.getDynamicDescriptionExpression(),
                        "dynamic description");
        this.required =
                this.parseExpression(question.getRequiredExpression(), "required");
        if (this.required != null && !this.required.isBoolean()) {
            throw new FormException(
                    "Form 'required' expression does not evaluate to boolean");
        }

        this.relevant =
                this.parseExpression(question.getRelevantExpression(), "relevant");
        if (this.relevant != null && !this.relevant.isBoolean()) {
            throw new FormException(
                    "Form 'relevant' expression does not evaluate to boolean");
        }

        this.readonly =
                this.parseExpression(question.getReadonlyExpression(), "readonly");
        if (this.readonly != null && !this.readonly.isBoolean()) {
            throw new FormException(
                    "Form 'readonly' expression does not evaluate to boolean");
        }

        // The calculated expression may be of any type, because its text result is fed to
        // parseAnswer.
        this.calculated =
                this.parseExpression(question.getCalculatedExpression(), "calculated");
        this.constraint =
                this.parseExpression(question.getConstraintExpression(), "constraint");
        if (this.constraint != null && !this.constraint.isBoolean()) {
            throw new FormException(
                    "Form 'constraint' expression does not evaluate to boolean");
        }
        this.calculatedInitialAnswer =
                this.parseExpression(question.getCalculatedInitialAnswerExpression(), "calculatedInitialAnswer");
    }

    /**
     * Parses the expression and logs errors.
     *
     * @param expression The expression that should be parsed
     * @param name       The name of the expression
     * @throws FormException The form is not valid
     */
    protected Expression parseExpression(String expression, String name)
            throws FormException {
        try {
            return ExpressionParser.parse(this, expression);
        } catch (Exception e) {
            // The message names the question identifier and the root node. The cause's message is
            // appended only when it is non-empty.
            String message =
                    "Failed to parse "
                            + name
                            + " expression for '"
                            + this.getQuestion().getIdentifier()
                            + "' in '"
                            + this.getRoot().getNodeName()
                            + "'";
            if (!TextUtils.isEmpty(e.getMessage())) {
                message += ": " + e.getMessage();
            }

            throw new FormException(message, e);
        }
    }

    /**
     * Gets the dynamic title, evaluating if necessary.
     *
     * @return The dynamic title, or else the static title, or else the question identifier
     */
    public String getTitle() {
        // Fallback order is: trimmed non-empty dynamic title, then static title, then identifier.
        // An evaluation failure is logged and falls through.
        String title = null;
        if (this.dynamicTitle != null) {
            try {
                title = this.dynamicTitle.getValue();
                if (title != null) {
                    title = title.trim();
                    if (title.length() > 0) {
                        return title;
                    }
                }
            } catch (Exception e) {
                this.logEvaluationException("getTitle", e);
            }
        }

        Question question = this.getQuestion();
        title = question.getStaticTitle();
        if (title == null) {
            title = question.getIdentifier();
        }

        return title;
    }

    /**
     * Gets the dynamic description, evaluating if necessary.
     *
     * @return null if no description was found
     */
    public String getDescription() {
        String description = null;
        if (this.dynamicDescription != null) {
            try {
                description = this.dynamicDescription.getValue();
                if (description != null) {
                    description = description.trim();
                    if (description.length() > 0) {
                        return description;
                    }
                }
            } catch (Exception e) {
                this.logEvaluationException("getDescription", e);
            }
        }

        // This may return null when no static description exists.
        description = this.getQuestion().getStaticDescription();
        return description;
    }

    /**
     * Stops the answer from being calculated again. This should be called
     * once the initial value has been set by a calculatedInitialAnswer expression
     * or an InitialAnswers implementation so that it doesn't get recalculated.
     */
    public void initialValueHasBeenSet() {
        this.initialValueMayNeedSetting = false;
    }

    /**
     * Validates the answer.
     *
     * @return True if this answers is either not relevant, or relevant and does not fail any
     * validation
     */
    public boolean validate() {
        // An irrelevant answer always passes. Otherwise the answer must have a value when required
        // and must pass its constraint.
        return
                // Don't run any validations if the question isn't relevant
                !this.isRelevant() ||

                        // Check the required constraint
                        !(this.isRequired() && !this.hasAnswer()) &&

                                // Check the entered constraint
                                this.passesConstraint()
                ;
    }

    /**
     * Gets the validation errors for this answer.
     *
     * @return The validation errors
     */
    public String getValidationError(Context context) {
        // This mirrors validate. The required check is reported before the constraint, and null
        // means there is no error.
        if (this.isRelevant()) {
            if (this.isRequired() && !this.hasAnswer()) {
                return context.getString(R.string.form_completion_required_answer_error);
            }

            if (!this.passesConstraint()) {
                String constraintError = this.getQuestion().getConstraintError();
                // A blank custom message falls back to the default constraint string.
                if (constraintError == null || constraintError.length() <= 0) {
                    constraintError =
                            context.getString(R.string.form_completion_constraint_failed_answer_error);
                }
                return constraintError;
            }

        }

        return null;
    }

    /**
     * Identifies whether this answer is required.
     *
     * @return True if this answer is required; false otherwise.
     */
    public boolean isRequired() {
        // With no expression, a null result or an evaluation error, the answer counts as not
        // required.
        boolean isRequired = false;
        if (this.required != null) {
            try {
                Boolean value = this.required.asBoolean().getBooleanValue();
                if (value != null) {
                    isRequired = value;
                }
            } catch (Exception e) {
                this.logEvaluationException("isRequired", e);
            }
        }

        return isRequired;
    }

    /**
     * Identifies whether this answer is relevant.
     *
     * @return True if this answer is relevant; false otherwise.
     */
    public boolean isRelevant() {
        // No expression means relevant. A null result or an evaluation error counts as not
        // relevant, which hides the answer and clears it in calculate.
        boolean isRelevant = false;
        if (this.relevant == null) {
            isRelevant = true;
        } else {
            try {
                Boolean value = this.relevant.asBoolean().getBooleanValue();
                if (value != null) {
                    isRelevant = value;
                }
            } catch (Exception e) {
                this.logEvaluationException("isRelevant", e);
            }
        }

        return isRelevant;
    }

    /**
     * Identifies whether this answer is readonly.
     *
     * @return True if this answer is readonly; false otherwise.
     */
    public boolean isReadonly() {
        boolean isReadonly = false;
        if (this.readonly != null) {
            try {
                Boolean value = this.readonly.asBoolean().getBooleanValue();
                if (value != null) {
                    isReadonly = value;
                }
            } catch (Exception e) {
                this.logEvaluationException("isReadonly", e);
            }
        }

        return isReadonly;
    }

    /**
     * Identifies whether this answer is calculated, and should be calculatable.
     *
     * @return True if this answer is calculated; false otherwise
     */
    public boolean isCalculated() {
        return this.calculated != null;
    }

    /**
     * Updates the value of this question.
     */
    public void calculate(InitialAnswers initialAnswers, Submission submission) {
        // Re-arming the flag makes initial values apply again once the answer becomes relevant
        // again.
        if (!this.isRelevant()) {
            // If question isn't relevant, clear its value
            // if it has one
            this.clearAnswer();

            // Ensure initial value is still calculated
            this.initialValueMayNeedSetting = true;
        } else {
            // Order matters. The calculated initial answer runs first, InitialAnswers may override
            // it, and the calculated expression runs last and may overwrite both. Submission is
            // only used here, so it may be null only when neither source is present.
            if (this.initialValueMayNeedSetting) {
                // The initial value for the question is set first, so that a 
                // calculated value can overwrite it

                // Try to set initial answer using a calculatedInitialAnswer expression
                if (calculatedInitialAnswer != null) {
                    calculateInitialAnswer(submission.getContext());
                }

                // Try to set initial answer using the initial answers data (which may override calculated initial answer)
                if (initialAnswers != null) {
                    initialAnswers.setToInitialValue(this, submission.getContext());
                }

                // Answer's initial value is considered sorted from now on
                this.initialValueMayNeedSetting = false;
            }

            // Ignore non-calculated, and read-only questions
            if (!(this.isReadonly() || !this.isCalculated())) {

                // Calculate the new value of the question
                String newValue = null;
                // Only calculated, non-readonly answers get here. An evaluation error keeps the
                // current value, while a parse error clears it.
                try {
                    newValue = this.calculated.getValue();
                } catch (Exception e) {
                    this.logEvaluationException("calculate", e);
                    return;
                }

                // Parse the new value
                try {
                    this.parseAnswer(newValue);
                } catch (ParseException e) {
                    this.logEvaluationException("calculate", e);
                    this.clearAnswer();
                }
            }
        }
    }

    /**
     * Both evaluation and parse failures are only logged. The flag is cleared only by a successful
     * parseInitialAnswer.
     */
    public void calculateInitialAnswer(Context context) {
        if (calculatedInitialAnswer != null) {
            String newValue = null;
            try {
                newValue = this.calculatedInitialAnswer.getValue();
            } catch (Exception e) {
                this.logEvaluationException("calculatedInitialAnswer", e);
                return;
            }

            // Parse the new value
            try {
                this.parseInitialAnswer(context, newValue);

            } catch (Exception e) {
                FormsLog.logErrorLocally(
                        this.getClass().getName(),
                        "setInitialAnswer",
                        e);
            }
        }
    }

    /**
     * Identifies whether this answer passes its constraint, if it has one.
     *
     * @return True if the answer has a constraint and passes it, or if this answer doesn't have a constraint
     */
    public boolean passesConstraint() {
        boolean passesConstraint = false;
        if (this.constraint == null) {
            passesConstraint = true;
        } else {
            try {
                Boolean value = this.constraint.asBoolean().getBooleanValue();
                if (value != null) {
                    passesConstraint = value;
                }
            } catch (Exception e) {
                this.logEvaluationException("passesConstraint", e);
            }
        }

        return passesConstraint;
    }

    /**
     * Identifies whether this answer has changed since it was last saved.
     *
     * @return
     */
    public boolean isDirty() {
        return this.isDirty;
    }

    /**
     * Sets a flag that indicates this answer has not changed since it was last saved.
     */
    public void setClean() {
        this.isDirty = false;
    }

    /**
     * Adds a listener to the answer.
     *
     * @param listener
     */
    public void addListener(AnswerListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Removes a listener from the answer.
     *
     * @param listener
     */
    public boolean removeListener(AnswerListener listener) {
        return listener != null && this.listeners.remove(listener);
    }

    /**
     * Removes all listeners from the answer.
     */
    public void removeAllListeners() {
        this.listeners.removeAllElements();
    }

    /**
     * Clears the answer.
     */
    public abstract void clearAnswer();

    /**
     * Gets the question for this answer.
     *
     * @return
     */
    public abstract Question getQuestion();


    /**
     * Gets the answer as a string, if one exists.
     *
     * @return
     */
    public abstract String getSavableAnswer();

    /**
     * Delete any unsaved files associated with the answer.
     */
    public void discardFiles() {
    }

    /**
     * Parses the answer from its string representation.
     *
     * @param text
     * @throws ParseException
     */
    public abstract void parseAnswer(String text) throws ParseException;

    /**
     * Parses the answer from its string representation, tagging it as the
     * initial answer.
     *
     * @param text
     * @throws ParseException
     */
    public void parseInitialAnswer(Context context, String text) throws ParseException {
        this.parseAnswer(text);

        // This runs only if parseAnswer did not throw.
        this.initialValueMayNeedSetting = false;
    }

    /**
     * Gets the answer as a string to be previewed.
     *
     * @return
     */
    public abstract String getPreviewableAnswer();

    /**
     * Saves the answer to the XML data file.
     *
     * @param writer             The writer to use
     * @param binaryValuesInline True if binary values should be included inline; false otherwise
     * @throws IOException
     */
    public void saveAnswer(XmlWriter writer, boolean binaryValuesInline) throws IOException {
        // A null attribute map writes no attributes. binaryValuesInline is not used at this level.
        writer.writeElement(
                this.getQuestion().getIdentifier(),
                this.getAttributes(),
                this.getSavableAnswer());
    }

    /**
     * Identifies whether the answer has a value.
     *
     * @return true if a value exists; false otherwise
     */
    public abstract boolean hasAnswer();

    /**
     * Copies the change-tracking state of another answer into this one.
     */
    public void clone(Answer source, Context context) {
        // Only the stamps and the initial-value flag are copied. The value, dirty state and
        // listeners are left as they are.
        this.geostamp = source.geostamp;
        this.timestamp = source.timestamp;
        this.initialValueMayNeedSetting = source.initialValueMayNeedSetting;
    }

    @Override
    public String getNodeName() {
        return this.getQuestion().getIdentifier();
    }

    @Override
    public String getPath() {
        // For example, a parent path "/form" and node name "q1" give "/form/q1".
        return this.parent.getPath() + "/" + this.getNodeName();
    }

    @Override
    public DataModelNode getRoot() {
        return this.parent.getRoot();
    }

    @Override
    public DataModelNode getParent() {
        return this.parent;
    }

    /**
     * Answers are leaf nodes: they have no children at any name or index.
     */
    @Override
    public Vector<DataModelNode> getChildren(String name) {
        return null;
    }

    @Override
    public DataModelNode getChild(String name) {
        return null;
    }

    @Override
    public DataModelNode getChild(int index) {
        return null;
    }

    @Override
    public int childCount() {
        return 0;
    }

    @Override
    public String getValue() {
        return this.getSavableAnswer();
    }

    @Override
    public boolean hasValue() {
        return this.hasAnswer();
    }

    public Location getGeostamp() {
        return geostamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public HashMap<String, String> getAttributes() {
        HashMap<String, String> answerAttributes = null;
        // This returns null when neither stamp is set, so the element carries no attributes.
        if (this.geostamp != null || this.timestamp != null) {
            answerAttributes = new HashMap<String, String>();
            if (this.geostamp != null) {
                String geostampAttributeValue = LocationAnswer.locationToString(this.geostamp);
                answerAttributes.put(GEOSTAMP_ATTRIBUTE_KEY, geostampAttributeValue);
            }

            if (this.timestamp != null) {
                // A new SimpleDateFormat is made per call because the class is not thread-safe. Z
                // gives an offset such as +0100. The pattern must match parseTimestampAttribute or
                // saved stamps will not read back.
                String timestampAttributeValue =
                        new SimpleDateFormat(
                                "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
                                Locale.US)
                                .format(this.timestamp);
                answerAttributes.put(TIMESTAMP_ATTRIBUTE_KEY, timestampAttributeValue);
            }
        }

        return answerAttributes;
    }

    public void setAttributes(HashMap<String, String> answerAttributes, Context context) {
        // Both stamps are reset first, so an attribute missing from the map leaves null rather
        // than an older value.
        this.geostamp = null;
        this.timestamp = null;
        if (answerAttributes != null && !answerAttributes.isEmpty()) {
            this.parseGeostampAttribute(answerAttributes.get(GEOSTAMP_ATTRIBUTE_KEY), context);
            this.parseTimestampAttribute(answerAttributes.get(TIMESTAMP_ATTRIBUTE_KEY), context);
        }
    }

    public void addFilePaths(Map<String, String> filePathsByIdentifier) {
    }

    private void parseGeostampAttribute(String attributeValue, Context context) {
        // A malformed value is logged and leaves the field at the null that setAttributes has just
        // set.
        if (TextUtils.isEmpty(attributeValue)) {
            this.geostamp = null;
        } else {
            try {
                this.geostamp = LocationAnswer.stringToLocation(attributeValue);
            } catch (Exception e) {
                FormsLog.logError(context, "Answer", "parseGeostampAttribute", e);
            }
        }
    }

    private void parseTimestampAttribute(String attributeValue, Context context) {
        if (TextUtils.isEmpty(attributeValue)) {
            this.timestamp = null;
        } else {
            try {
                this.timestamp =
                        new SimpleDateFormat(
                                "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
                                Locale.US)
                                .parse(attributeValue);
            } catch (Exception e) {
                FormsLog.logError(context, "Answer", "parseTimestampAttribute", e);
            }
        }
    }

    /**
     * With an answer, only stamps enabled on the question are refreshed, and the others are kept.
     * With no answer, both are dropped.
     */
    public void updateChangeTrackingAttributes() {
        if (this.hasAnswer()) {
            if (this.getQuestion().geostampAnswer()) {
                this.geostamp = Locator.currentLocation();
            }

            if (this.getQuestion().timestampAnswer()) {
                this.timestamp = new Date();
            }
        } else {
            this.geostamp = null;
            this.timestamp = null;
        }
    }

    public void applyDataBinding() {
    }

    /**
     * Creates a controller to interact with this answer.
     *
     * @return An instance of the QuestionController class
     */
    public abstract QuestionController createController();

    /**
     * Called when the answer has changed.
     */
    protected void answerChanged() {
        // The dirty flag is set before listeners run, so they see it already set.
        this.isDirty = true;
        for (AnswerListener listener : this.listeners) {
            listener.answerChanged(this);
        }
    }

    private void logEvaluationException(String method, Exception e) {
        String message = e.getClass().getName();
        String exceptionMessage = e.getMessage();
        if (!(exceptionMessage == null || exceptionMessage.length() == 0)) {
            message += " - " + exceptionMessage;
        }

        FormsLog.logErrorLocally(
                this.getClass().getName(),
                method,
                "Expression evaluation failed for answer '"
                        + this.getQuestion().getPath()
                        + " "
                        + message);
    }

    /**
     * Hidden, irrelevant, calculated, readonly and ResourceAnswer answers are excluded from
     * completion counts.
     */
    public boolean isAnswerCountable() {
        return !(this.getQuestion().isHidden()
                || !this.isRelevant()
                || this.isCalculated()
                || this.isReadonly()
                || (this instanceof ResourceAnswer)
        );
    }

    /**
     * The counts are always 0 or 1 for a single answer.
     */
    public FormCompletion getFormCompletion() {
        FormCompletion completion = new FormCompletion();
        if (this.isAnswerCountable()) {
            completion.setTotalQuestions(1);
            if (this.hasAnswer()) {
                completion.setQuestionsCompleted(1);
            }
        }

        return completion;
    }
}
