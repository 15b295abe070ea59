/*
 * Answers a repeating question or a subform with an ordered list of AnswerGroup children, one per
 * repeat instance. A subform gets exactly one group in its constructor and refuses addAnswer and
 * deleteAnswer. Dirty tracking, validation, calculation, listeners, file discarding and saving
 * each run over every group as well as the base Answer. There is no single text value, so saving
 * writes one XML element per group and only empty text can be parsed. Data-model lookups through
 * getChild create groups when they are missing, so reading by index or identifier can grow the
 * list and fire change events.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.controllers.RepeatQuestionController;
import group.cottrell.android.forms.controllers.SubformQuestionController;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.ReferenceData;
import group.cottrell.android.forms.data.ReferenceTable;
import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.XmlWriter;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.RepeatQuestion;
import group.cottrell.android.forms.presentation.viewmodels.FormCompletion;
import group.cottrell.android.forms.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class RepeatAnswer extends Answer {

    private RepeatQuestion question;
    //One answer group per repeat instance, or a single one for a subform
    private Vector<AnswerGroup> answers = new Vector<AnswerGroup>();

    public RepeatAnswer(RepeatQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);

        Utils.assertTrue(question != null);
        this.question = question;

        // A subform therefore never has an empty list; applyDataBinding asserts exactly one group
        // and clearAnswer relies on firstElement.
        if (question.isSubform()) {
            AnswerGroup subform = new AnswerGroup(this);
            answers.add(subform);

            //Parse expressions for immediate children of a subform so that 
            //subforms behave like answers to a RepeatQuestion
            subform.parseExpressions();
        }
    }

    @Override
    public void parseExpressions() throws FormException {

        super.parseExpressions();

        for (AnswerGroup group : answers) {
            group.parseExpressions();
        }
    }

    @Override
    public RepeatQuestion getQuestion() {
        return question;
    }

    /**
     * Appends a new empty group, prepares its expressions, sets isDirty and calls answerChanged;
     * each call fires one change event.
     */
    public void addAnswer() {
        if (question.isSubform()) {
            throw new IllegalStateException("Cannot add an answer to a subform");
        }

        AnswerGroup addedGroup = new AnswerGroup(this);
        answers.add(addedGroup);

        //Parse expressions for immediate children of a repeat group so that 
        //questions behave normally independent of the repeat
        addedGroup.parseExpressions();

        isDirty = true;
        answerChanged();
    }

    public void deleteAnswer(int index) {
        if (question.isSubform()) {
            throw new IllegalStateException("Cannot remove an answer from a subform");
        }

        // An index out of range throws here, before any listeners or files are touched. The group
        // is detached and its files discarded before it leaves the list.
        AnswerGroup toRemove = answers.elementAt(index);
        toRemove.removeAllListeners();
        toRemove.discardFiles();
        answers.remove(index);

        isDirty = true;
        answerChanged();
    }

    @Override
    public boolean hasAnswer() {
        // True as soon as one group exists, even if that group's questions are blank, so a subform
        // always reports an answer.
        return !answers.isEmpty();
    }

    @Override
    public String getPreviewableAnswer() {
        //hasAnswer() for a Repeat question means something different than it does for
        //other question types, so we don't display repeat answers.
        return null;
    }

    @Override
    public String getSavableAnswer() {

        //All children should be saved by the repeating question
        throw new IllegalStateException("Repeating answers cannot be directly saved RepeatAnswer.getSavableAnswer() ");
    }

    @Override
    public void saveAnswer(XmlWriter writer, boolean saveBinaryInline) throws IOException {

        // Three groups give three sibling elements that share the question identifier and this
        // answer's attributes; no groups write nothing.
        for (AnswerGroup answerGroup : answers) {
            writer.startElement(getQuestion().getIdentifier(), getAttributes());
            answerGroup.saveAnswers(writer, saveBinaryInline);
            writer.endElement();
        }
    }

    @Override
    public void clearAnswer() {

        if (question.isSubform()) {
            // A subform keeps its single group and clears only the answers inside it; this branch
            // does not set isDirty or call answerChanged itself.
            answers.firstElement().clearAnswers();
        } else if (!answers.isEmpty()) {
            for (AnswerGroup answerGroup : answers) {
                answerGroup.removeAllListeners();
                answerGroup.discardFiles();
            }
            // A non-subform with no groups skips this branch, so clearing an empty repeat fires no
            // change event.
            answers.clear();

            isDirty = true;
            answerChanged();
        }
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {

        // Only null or "" is accepted, and it clears every group; any other text fails.
        if (answer == null || answer.length() == 0) {
            clearAnswer();
        } else {
            throw new ParseException("Repeating answers cannot be directly parsed (RepeatAnswer.parseAnswer)", 0);
        }
    }

    public String getAnswerSummary(int index) {
        // elementAt throws for an index out of range; the preview is trimmed and null stays null.
        String answerSummary = answers.elementAt(index).getPreview();
        return (answerSummary != null) ? answerSummary.trim() : null;
    }
    
    public FormCompletion getAnswerFormCompletionByIndex(int index) {
        FormCompletion formCompletion = new FormCompletion();
        // Adds the completed and total counts of each answer in one group; answers reporting 1 of
        // 2 and 0 of 1 give 1 of 3.
        for (Answer a : answers.elementAt(index).answers) {
            formCompletion.setQuestionsCompleted(formCompletion.getQuestionsCompleted() + (a.getFormCompletion().getQuestionsCompleted()));
            formCompletion.setTotalQuestions(formCompletion.getTotalQuestions() + (a.getFormCompletion().getTotalQuestions()));
        }

        return formCompletion;
    }

    @Override
    public void clone(Answer toClone, Context context) {

        RepeatAnswer toCloneRepeat = (RepeatAnswer) toClone;

        // The list is rebuilt from new groups that copy the source groups and take this answer as
        // their parent.
        answers = new Vector<AnswerGroup>(toCloneRepeat.answers.size());
        for (int i = 0; i < toCloneRepeat.answers.size(); i++) {
            answers.add(new AnswerGroup(this, toCloneRepeat.answers.elementAt(i), context));
        }

        super.clone(toClone, context);
    }

    @Override
    public boolean isDirty() {

        boolean dirty = false;

        // The first dirty group ends the loop; the base flag is checked only when no group is
        // dirty.
        for (AnswerGroup answerGroup : answers) {
            if (answerGroup.isDirty()) {
                dirty = true;
                break;
            }
        }

        if (!dirty) {
            dirty = super.isDirty();
        }

        return dirty;
    }

    @Override
    public void setClean() {

        for (AnswerGroup answerGroup : answers) {
            answerGroup.setClean();
        }

        super.setClean();
    }

    @Override
    public void initialValueHasBeenSet() {

        for (AnswerGroup answerGroup : answers) {
            answerGroup.initialValueHasBeenSet();
        }

        super.initialValueHasBeenSet();
    }

    @Override
    public boolean validate() {

        if (!isRelevant()) {
            //A non-relevant repeating question is always valid
            return true;
        } else {
            // Uses &= so that validate runs on every group even after one has failed.
            boolean isValid = super.validate();

            for (AnswerGroup answerGroup : answers) {
                isValid &= answerGroup.validate();
            }
            // With a minimum of 2, one group is invalid; with a maximum of 3, four groups are
            // invalid. Each limit applies only when the question defines it.
            if (question.hasMinOccurs() && answers.size() < question.getMinOccurs()) {
                isValid = false;
            }

            if (question.hasMaxOccurs() && answers.size() > question.getMaxOccurs()) {
                isValid = false;
            }

            return isValid;
        }
    }

    //Returns whether the answer group at the given index is valid
    public boolean isValid(int index) {
        return answers.elementAt(index).validate();
    }

    @Override
    public String getValidationError(Context context) {

        // Only one message is returned, chosen in this order: the base error, too few groups, too
        // many groups, then the first group that fails validation.
        String error = super.getValidationError(context);

        if (error == null) {
            if (question.hasMinOccurs() && answers.size() < question.getMinOccurs()) {
                error = context.getString(R.string.repeat_answer_too_few_error);
            } else if (question.hasMaxOccurs() && answers.size() > question.getMaxOccurs()) {
                error = context.getString(R.string.repeat_answer_too_many_error);
            } else {
                for (AnswerGroup answerGroup : answers) {
                    if (!answerGroup.validate()) {
                        error = context.getString(R.string.repeat_answer_child_error);
                        break;
                    }
                }
            }
        }

        return error;
    }

    @Override
    public void calculate(InitialAnswers initialAnswers, Submission currentSubmission) {

        if (!isRelevant()) {
            //Clear this answer - and any child answers - if it's non-relevant
            clearAnswer();
            // Setting the flag lets initial values be applied again once the question becomes
            // relevant.
            initialValueMayNeedSetting = true;
        } else {
            // Initial values are applied once, on the first relevant calculation after the flag
            // was set, and the flag is cleared so later calculations keep the user's edits.
            if (initialValueMayNeedSetting && initialAnswers != null) {
                initialAnswers.setToInitialValues(this, currentSubmission);
            }
            initialValueMayNeedSetting = false;

            //Only calculate the answer if it's not readonly
            if (!isReadonly()) {
                for (AnswerGroup answerGroup : answers) {
                    answerGroup.calculate(initialAnswers, currentSubmission);
                }

                // The base calculation gets null in place of initialAnswers, since initial values
                // for this answer were handled above.
                super.calculate(null, currentSubmission);
            }
        }
    }

    @Override
    public void applyDataBinding() {

        if (question.isSubform()) {
            //A subform always has exactly one answer group
            Utils.assertTrue(answers.size() == 1);
            answers.firstElement().applyDataBindingsForSubform();
        } else {
            // Rows are numbered from 1 to getRowCount inclusive. A table with 3 rows appends three
            // new groups after any existing ones, fills each from its row, and fires three change
            // events through addAnswer.
            ReferenceTable table = getDataBindingTable();
            if (table != null) {
                //Add an answer for each row in the data binding table and set its value
                for (int i = 1; i <= table.getRowCount(); i++) {
                    addAnswer();
                    answers.lastElement().applyDataBindingsForGroup(table, i);
                }
            }
        }
    }

    private ReferenceTable getDataBindingTable() {

        // Returns null when any link is missing: the resource identifier, the resource in
        // ResourceStore, its reference data, or the table identifier.
        ReferenceTable table = null;
        String resourceIdentifier = question.getDataBindingResourceIdentifier();

        if (resourceIdentifier != null) {
            Resource resource = ResourceStore.getInstance().getResource(resourceIdentifier);
            if (resource != null) {
                ReferenceData data = resource.getReferenceData();
                if (data != null) {
                    String tableIdentifier = question.getDataBindingTableIdentifier();
                    if (tableIdentifier != null) {
                        table = data.getTable(tableIdentifier);
                    }
                }
            }
        }

        return table;
    }

    @Override
    public void discardFiles() {

        super.discardFiles();

        for (AnswerGroup answerGroup : answers) {
            answerGroup.discardFiles();
        }
    }

    @Override
    public void addListener(AnswerListener listener) {
        // The listener goes on this answer and on each group that exists at the time of the call.
        super.addListener(listener);

        for (AnswerGroup answerGroup : answers) {
            answerGroup.addListener(listener);
        }
    }

    @Override
    public boolean removeListener(AnswerListener listener) {
        boolean removed = super.removeListener(listener);

        for (AnswerGroup answerGroup : answers) {
            // Uses |= so the listener is removed from every group; the result is true if it was
            // removed from this answer or from any group.
            removed |= answerGroup.removeListener(listener);
        }

        return removed;
    }

    @Override
    public void removeAllListeners() {
        super.removeAllListeners();

        for (AnswerGroup answerGroup : answers) {
            answerGroup.removeAllListeners();
        }
    }

    @Override
    public QuestionController createController() {

        //Repeat and subform questions differ only in their controllers
        return question.isSubform() ? new SubformQuestionController(this) : new RepeatQuestionController(this);
    }

    public Iterator<Answer> iterator() {
        // Walks the answers of all groups as one flat sequence.
        return new RepeatAnswerIterator(this);
    }

    @Override
    public DataModelNode getChild(int index) {

        //Ensure this has more than 'index' children
        while (answers.size() <= index) {
            addAnswer();
        }

        return answers.elementAt(index);
    }

    @Override
    public Vector<DataModelNode> getChildren(String identifier) {

        // Gives null rather than an empty vector when there are no groups; groups without a child
        // of that identifier are skipped.
        Vector<DataModelNode> children = answers.isEmpty() ? null : new Vector<DataModelNode>();

        for (AnswerGroup answerGroup : answers) {
            DataModelNode node = answerGroup.getChild(identifier);
            if (node != null) {
                children.add(node);
            }
        }

        return children;
    }

    @Override
    public DataModelNode getChild(String identifier) {

        // Looks only in the first group, which is created if the list is empty, so this lookup can
        // add a group and fire a change.
        if (answers.isEmpty()) {
            addAnswer();
        }

        return answers.firstElement().getChild(identifier);
    }

    @Override
    public int childCount() {
        return answers.size();
    }

    @Override
    public void addFilePaths(Map<String, String> allFilePaths) {

        for (AnswerGroup answerGroup : answers) {
            answerGroup.addFilePaths(allFilePaths);
        }
    }

    public String getPath(int instance) {
        // Adds the zero-based instance to the base path, e.g. instance 2 gives the base path
        // followed by "[2]".
        return super.getPath() + "[" + Integer.toString(instance) + "]";
    }

    //Only AnswerGroups should call this method
    String getPath(AnswerGroup answerGroup) {

        String path = null;

        // Groups are matched by identity, not equals; a group that is not in the list gives null.
        for (int i = 0; i < answers.size(); i++) {
            if (answers.elementAt(i) == answerGroup) {
                path = getPath(i);
                break;
            }
        }

        return path;
    }
    
    @Override
    public FormCompletion getFormCompletion() {
    
        FormCompletion formCompletion = new FormCompletion();

        // Sums the counts of every answer in every group, so the whole repeat reports combined
        // progress.
        for (AnswerGroup ag : answers) {
            for (Answer a : ag.answers) {
                formCompletion.setQuestionsCompleted(formCompletion.getQuestionsCompleted() + (a.getFormCompletion().getQuestionsCompleted()));
                formCompletion.setTotalQuestions(formCompletion.getTotalQuestions() + (a.getFormCompletion().getTotalQuestions()));
            }
        }
        return formCompletion;
    }
}
