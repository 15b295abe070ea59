/*
 * Holds one instance of a repeating group: an answer for each child question of the parent
 * RepeatAnswer's question, held in a fixed array. Most methods fan a single operation out across
 * that array, such as validation, calculation, saving, dirty tracking and listener management.
 * Through DataModelNode, the group sits in the expression tree between the repeat and its child
 * answers, so child answers and the summary expression resolve their paths and roots through it.
 * Expressions must be parsed with parseExpressions before getAnswerSummary or getPreview can show
 * a summary.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.ReferenceColumn;
import group.cottrell.android.forms.data.ReferenceTable;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.XmlWriter;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.Expression;
import group.cottrell.android.forms.data.expressions.ExpressionParser;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.data.questions.RepeatQuestion;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class AnswerGroup implements DataModelNode {
    /**
     * Caps the fallback preview in getPreview, both to stop adding answers and to truncate the
     * final text.
     */
    private static final int PREVIEW_CHARACTER_LENGTH = 100;

    RepeatAnswer parent;
    /**
     * Index-aligned with the repeat question's children in iterator order; the copying constructor
     * relies on this pairing.
     */
    Answer[] answers;
    Expression answerSummary;

    AnswerGroup(RepeatAnswer parent) {
        this.parent = parent;

        RepeatQuestion question = parent.getQuestion();
        this.answers = new Answer[question.getChildCount()];
        Iterator<Question> questionIterator = question.getChildren();
        for (int i = 0; i < this.answers.length; i++) {
            // This group, not the RepeatAnswer, becomes each answer's parent, so answer paths and
            // roots resolve through the group.
            this.answers[i] = questionIterator.next().createAnswer(this, null);

            // Pass repeats listeners through to the answers
            for (AnswerListener listener : parent.listeners) {
                this.answers[i].addListener(listener);
            }
        }
    }

    /**
     * The source must come from the same repeat question, because answers are paired by index.
     */
    AnswerGroup(RepeatAnswer parent, AnswerGroup source, Context context) {
        // Builds fresh answers first, then each one takes the source answer's state at the same
        // index through Answer.clone.
        this(parent);

        for (int i = 0; i < this.answers.length; i++) {
            this.answers[i].clone(source.answers[i], context);
        }
    }

    void parseExpressions() {
        for (Answer answer : this.answers) {
            // A failure is logged and the loop continues, so one bad child expression does not
            // stop the rest from being parsed.
            try {
                answer.parseExpressions();
            } catch (FormException e) {
                this.logException("AnswerGroup", "Parsing child answer expressions failed", e);
            }
        }

        try {
            Question question = this.parent.getQuestion();
            // Parsed with this group as the context node, so the summary resolves against this
            // instance's answers.
            this.answerSummary = ExpressionParser.parse(this, question.getAnswerSummaryExpression());
        } catch (Exception e) {
            this.logException("parseExpressions", "Answer summary expression parsing failed", e);
        }
    }

    /**
     * Yields null when no summary expression exists or when its evaluation throws.
     */
    String getAnswerSummary() {
        String answerSummary = null;
        try {
            if (this.answerSummary != null) {
                answerSummary = this.answerSummary.getValue();
            }
        } catch (Exception e) {
            this.logException("getAnswerSummary", "Answer summary expression evaluation failed", e);
        }

        return answerSummary;
    }

    boolean isDirty() {
        boolean isDirty = false;
        // Stops at the first dirty answer, since one is enough to mark the whole group dirty.
        for (Answer answer : this.answers) {
            if (answer.isDirty()) {
                isDirty = true;
                break;
            }
        }

        return isDirty;
    }

    String getPreview() {
        String preview = this.getAnswerSummary();
        // A non-empty summary expression result takes priority over the joined answer previews.
        if (!TextUtils.isEmpty(preview)) {
            return preview;
        }

        StringBuilder previewBuilder = new StringBuilder();
        for (Answer answer : this.answers) {
            // The limit is checked before appending, so the last appended text can overshoot 100
            // characters; the substring below trims it back.
            if (previewBuilder.length() >= AnswerGroup.PREVIEW_CHARACTER_LENGTH) {
                break;
            }

            if (answer.getQuestion().isHidden()) {
                continue;
            }

            String answerText = answer.getPreviewableAnswer();
            if (!TextUtils.isEmpty(answerText)) {
                if (previewBuilder.length() > 0) {
                    // For example, visible answers "Alpha", an empty one and "Beta" give "Alpha  |
                    // Beta", because the separator goes only between non-empty entries.
                    previewBuilder.append("  |  ");
                }

                previewBuilder.append(answerText);
            }
        }

        preview =
                previewBuilder.substring(
                        0,
                        Math.min(
                                previewBuilder.length(),
                                AnswerGroup.PREVIEW_CHARACTER_LENGTH));

        return preview;
    }

    void setClean() {
        for (Answer answer : this.answers) {
            answer.setClean();
        }
    }

    void initialValueHasBeenSet() {
        for (Answer answer : this.answers) {
            answer.initialValueHasBeenSet();
        }
    }

    boolean validate() {
        boolean isValid = true;
        for (Answer answer : this.answers) {
            // The non-short-circuit &= runs every answer's validation even after one fails; for
            // example, results true, false, true still give false.
            isValid &= answer.validate();
        }

        return isValid;
    }

    void calculate(InitialAnswers initialAnswers, Submission submission) {
        for (Answer answer : this.answers) {
            answer.calculate(initialAnswers, submission);
        }
    }

    void applyDataBindingsForSubform() {
        for (Answer answer : this.answers) {
            answer.applyDataBinding();
        }
    }

    void applyDataBindingsForGroup(ReferenceTable referenceTable, int rowNumber) {
        for (Answer answer : this.answers) {
            // Answers without a binding column, or whose column the table lacks, are left
            // unchanged.
            String dataBindingColumn = answer.getQuestion().getDataBindingColumn();
            if (dataBindingColumn != null) {
                ReferenceColumn column = referenceTable.getColumn(dataBindingColumn);
                if (column != null) {
                    String answerText = column.getRowValue(rowNumber);
                    try {
                        // A parse failure is logged and the loop moves on to the next answer.
                        answer.parseAnswer(answerText);
                    } catch (Exception e) {
                        FormsLog.logErrorLocally(
                                "AnswerGroup",
                                "applyDataBindingsForGroup",
                                "Failed to databind answer '"
                                        + answerText
                                        + "' to question '"
                                        + answer.getQuestion().getPath()
                                        + "' from column '"
                                        + dataBindingColumn
                                        + "' for row number '"
                                        + Integer.toString(rowNumber)
                                        + "' : "
                                        + e.getClass().getName()
                                        + " - "
                                        + e.getMessage());
                    }
                }
            }
        }
    }

    void saveAnswers(XmlWriter writer, boolean binaryValuesInline) throws IOException {
        for (Answer answer : this.answers) {
            // Answers without a value, or not relevant, write no element at all.
            if (answer.hasAnswer() && answer.isRelevant()) {
                answer.saveAnswer(writer, binaryValuesInline);
            }
        }
    }

    void clearAnswers() {
        for (Answer answer : this.answers) {
            answer.clearAnswer();
        }
    }

    /**
     * Deletes any unsaved files associated with answers in this group.
     */
    void discardFiles() {
        for (Answer answer : this.answers) {
            answer.discardFiles();
        }
    }

    public void addListener(AnswerListener listener) {
        for (Answer answer : this.answers) {
            answer.addListener(listener);
        }
    }

    public boolean removeListener(AnswerListener listener) {
        boolean hasRemoved = false;
        for (Answer answer : this.answers) {
            // The |= tries the removal on every answer and reports true if any of them held the
            // listener.
            hasRemoved |= answer.removeListener(listener);
        }

        return hasRemoved;
    }

    void removeAllListeners() {
        for (Answer answer : this.answers) {
            answer.removeAllListeners();
        }
    }

    @Override
    public String getNodeName() {
        return this.parent.getNodeName();
    }

    @Override
    public String getPath() {
        // The repeat receives this group so it can build the path for this particular instance.
        return this.parent.getPath(this);
    }

    @Override
    public DataModelNode getRoot() {
        return this.parent.getRoot();
    }

    @Override
    public DataModelNode getParent() {
        // Returns the repeat's own parent rather than the RepeatAnswer.
        return this.parent.getParent();
    }

    @Override
    public Vector<DataModelNode> getChildren(String name) {
        // Wraps the single match in a one-element vector; it is null, never empty, when no answer
        // has the name.
        DataModelNode child = this.getChild(name);
        Vector<DataModelNode> children = null;
        if (child == null) {
            children = null;
        } else {
            children = new Vector<DataModelNode>();
            children.add(child);
        }

        return children;
    }

    @Override
    public DataModelNode getChild(String name) {
        for (Answer answer : this.answers) {
            // Returns the first answer whose node name matches.
            if (answer.getNodeName().equals(name)) {
                return answer;
            }
        }

        return null;
    }

    @Override
    public DataModelNode getChild(int index) {
        // No bounds check: an index outside 0 to childCount() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return this.answers[index];
    }

    @Override
    public int childCount() {
        return this.answers.length;
    }

    public void addFilePaths(Map<String, String> filePathsByIdentifier) {
        for (Answer answer : this.answers) {
            answer.addFilePaths(filePathsByIdentifier);
        }
    }

    private void logException(String method, String message, Exception e) {
        String exceptionType = e.getClass().getName();
        String exceptionMessage = e.getMessage();
        // The exception message is appended only when it is non-empty, giving "Type - message" or
        // just "Type".
        if (!(exceptionMessage == null || exceptionMessage.length() == 0)) {
            exceptionType += " - " + exceptionMessage;
        }

        FormsLog.logErrorLocally(
                this.getClass().getName(),
                method,
                message
                        + " for answer '"
                        + this.getPath()
                        + "' "
                        + exceptionType);
    }
}
