/*
 * Keeps a select question's choices as a BitSet, where bit i marks item i as selected. It converts
 * that set to a comma-separated list of item values for saving, to a list of item labels for
 * display, and parses saved value lists back into a set. setAnswer, clearAnswer and parseAnswer
 * call answerChanged only when the set really changes. Before the superclass calculation runs,
 * calculate drops any selected item whose value fails the question's options filter expression.
 * That expression is built on first use and kept, together with a node that carries each candidate
 * option value.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.controllers.SelectQuestionController;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.Expression;
import group.cottrell.android.forms.data.expressions.FilterExpressionNode;
import group.cottrell.android.forms.data.questions.SelectQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;
import java.util.BitSet;

public class SelectAnswer extends Answer {

	private SelectQuestion question;
	/**
	 * Single-select questions keep at most one bit set: setAnswer and parseAnswer reject more, and
	 * the item setters clear the other bits first.
	 */
	private BitSet answers;
	/**
	 * Both filter fields stay null until the first calculate that has a filter and a selection.
	 */
	private Expression optionsFilterExpression;
	private FilterExpressionNode optionFilterNode;

	public SelectAnswer(SelectQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
		// The item count is only a size hint; length() still comes from the highest set bit.
		this.answers = new BitSet(question.getItemCount());
	}

	@Override
	public SelectQuestion getQuestion() {
		return question;
	}

	@Override
	public boolean hasAnswer() {
		return !answers.isEmpty();
	}

	@Override
	public String getPreviewableAnswer() {
		return getDisplayableAnswer();
	}

	/**
	 * Return the answer that is used to store and export data. This is the list
	 * of selected values, separated by commas.
	 * 
	 * @return the answer as a string, or null if no answer
	 */
	public String getAnswer() {
		if (answers.isEmpty()) {
			return null;
		}
		else {
			StringBuilder sb = new StringBuilder();
			// length() is the highest set bit plus one, so bits past the last selection are never
			// visited; with items valued a, b, c and bits 0 and 2 set, the result is "a,c".
			for (int i = 0; i < answers.length(); i++)
				if (answers.get(i)) {
					if (sb.length() > 0) sb.append(",");
					sb.append(question.getItemValue(i));
				}
			return sb.toString();
		}
	}

	public void setAnswer(BitSet answer) {
		if (answer == null) {
			clearAnswer();
		}
		else if (answer.length() > question.getItemCount()) {
			throw new IllegalArgumentException("BitSet length exceeds item count in select answer");
		}
		else if (!question.isMultiselect() && (answer.cardinality() > 1)) {
			throw new IllegalArgumentException("Incorrect BitSet cardinality for single-select answer");
		}
		else if (!answer.equals(answers)) {
			answers = (BitSet)answer.clone();
			answerChanged();
		}
	}

	@Override
	public String getSavableAnswer() {
		return getAnswer();
	}

	public String getDisplayableAnswer() {
		if (answers.isEmpty()) {
			return null;
		}
		else {
			StringBuilder sb = new StringBuilder();
			// Uses labels joined by comma and space, unlike the value list that getAnswer saves.
			for (int i = 0; i < answers.length(); i++)
				if (answers.get(i)) {
					if (sb.length() > 0) sb.append(", ");
					sb.append(question.getItemLabel(i));
				}
			return sb.toString();
		}
	}

	@Override
	public void clearAnswer() {
		if (!answers.isEmpty()) {
			answers.clear();
			answerChanged();
		}
	}

	public void toggleAnswerItem(int choiceItem) {
		boolean isAnswered = answers.get(choiceItem);
		// In single-select mode every bit is cleared before the toggle, so toggling the selected
		// item leaves nothing selected.
		if (!question.isMultiselect()) answers.clear();
		answers.set(choiceItem, !isAnswered);
		answerChanged();
	}

	public void setAnswerItem(int choiceItem, boolean isAnswered) {
		// Does nothing if the bit already has the wanted state; deselecting in single-select mode
		// leaves the other bits as they are.
		if (answers.get(choiceItem) != isAnswered) {
			if (isAnswered && !question.isMultiselect()) answers.clear();
			answers.set(choiceItem, isAnswered);
			answerChanged();
		}
	}

	@Override
	public void parseAnswer(String answer) throws ParseException {
		if (answer == null || answer.length() == 0) {
			clearAnswer();
		}
		else {
			BitSet newAnswer = new BitSet(question.getItemCount());
			// Pieces are trimmed before matching, and empty pieces from ",," are skipped; with
			// items a, b, c the input "a, c" sets bits 0 and 2, and the first item with a matching
			// value wins.
			String[] values = answer.split(",");
			for (String value : values) {
				if (value != null && value.length() > 0) {
					boolean match = false;
					for (int i = 0; i < question.getItemCount(); i++) {
						if (question.getItemValue(i).equals(value.trim())) {
							newAnswer.set(i);
							match = true;
							break;
						}
					}
					// Any unmatched value throws before answers is touched, so a failed parse
					// keeps the old selection.
					if (!match) throw new ParseException("SelectAnswer.parseAnswer no match for " +
							"answer '" + value + "' in select question '" + getQuestion().getPath() + "' values", 0);
				}
			}
			if (!question.isMultiselect() && newAnswer.cardinality() > 1) {
				throw new ParseException("SelectAnswer.parseAnswer mutiple answers for single-select question '"
						+ getQuestion().getPath() + "'", 0);
			}

			if (!newAnswer.equals(answers)) {
				answers = newAnswer;
				answerChanged();
			}
		}
	}

	public BitSet copyAnswer() {
		return (BitSet)answers.clone();
	}

	@Override
	public void clone(Answer source, Context context) {
		// Goes through setAnswer, so the source's bits are checked against this question's item
		// count and select mode; a source of another type makes the cast fail.
		setAnswer(((SelectAnswer)source).answers);
		super.clone(source, context);
	}

	@Override
	public SelectQuestionController createController() {
		return new SelectQuestionController(this);
	}

	@Override
	public void calculate(InitialAnswers initial, Submission submission) {
		try {
			// Filter failures are only logged, so the superclass calculation still runs.
			clearAnswerIfExcludedByFilter();
		}
		catch(Exception e) {
			FormsLog.logErrorLocally(getClass().getName(), "calculate", e);
		}
		super.calculate(initial, submission);
	}

	public Expression buildFilterExpression() {
		try {
			// A null result covers no expression, a non-boolean expression and a parse failure,
			// and each means no filtering.
			Expression expression = parseExpression(question.getOptionsFilterExpression(), "optionsFilter");
			if(expression != null && !expression.isBoolean()) {
				FormsLog.logErrorLocally(getClass().getName(), "buildFilterExpression",
						"select options filter expression does not evaluate to boolean");
				return null;
			}
			return expression;
		}
		catch(Exception e) {
			FormsLog.logErrorLocally(getClass().getName(), "buildFilterExpression", e);
			return null;
		}
	}

	private void clearAnswerIfExcludedByFilter() {

		// super-quick check if there's nothing to filter
		if(TextUtils.isEmpty(question.getOptionsFilterExpression()) || !hasAnswer()) {
			return;
		}

		// lazy create node and expression
		if(optionsFilterExpression == null) {
			optionsFilterExpression = buildFilterExpression();
			// The field stays null after a failed build, so the build is tried again on the next
			// calculate.
			if(optionsFilterExpression == null) {
				return;
			}
			optionFilterNode = new FilterExpressionNode(this);
			// The expression gets the filter node in place of this answer, so each evaluation
			// reads the option value set on the node.
			optionsFilterExpression.substituteNode(this, optionFilterNode);
		}

		// settings here indicates if a filter expression exists
		if(optionsFilterExpression != null) {
			boolean answerChanged = false;
			// Each selected item is tested on its own; with x and y selected and the filter false
			// for y, only bit y is cleared and a single change event fires.
			for(int i = 0; i < answers.length(); ++i) {
				if(answers.get(i)) {
					optionFilterNode.setOptionValue(question.getItemValue(i));
					if(!optionsFilterExpression.asBoolean().getBooleanValue()) {
						answers.clear(i);
						answerChanged = true;
					}
				}
			}
			if(answerChanged) {
				answerChanged();
			}
		}
	}
}
