package group.cottrell.android.forms.data.sql;

import android.database.sqlite.SQLiteDatabase;

import group.cottrell.android.forms.FormsLog;

import java.util.Map;

/**
 * Garbage collects forms and questions in a resumable fashion.
 */
public final class FormsSqlGarbageCollector {

	private SQLiteDatabase database;

	/**
	 * Kept between advance() calls so collection resumes at the step where it stopped.
	 */
	private State state;

	/**
	 * Start time of current execution step (advance() call).
	 */
	private long startMillis;

	/**
	 * Maximum allowable run-time for an execution step (advance() call).
	 */
	private long maxStepRunTimeMillis;

	private String formsRemovalWhereClause;

	private long[] liveFormKeys;

	private Map<Long, Long> questionKeysToFormKey;

	private long[] liveQuestionKeys;

	private Map<Long, Long> itemKeysToQuestionKey;

	private Map<Long, Long> attributeKeysToQuestionKey;

	private Map<Long, Long> answerKeysToSubmissionKey;

	private Map<Long, Long> initialAnswerKeysToQuestionKey;

	private long[] liveSubmissionKeys;

	/**
	 * Class constructor.
	 * 
	 * @param database Database to use.
	 */
	FormsSqlGarbageCollector(SQLiteDatabase database) {
		this.database = database;
		state = State.ENUMERATE_SUBMISSION_FORMS;
	}

	/**
	 * Advances garbage collection until completion or time spent for this step ends. Progress is preserved between calls, so that the garbage
	 * collection process can be continued with a new call to this method.
	 * 
	 * @param stepStartMillis Start time of current execution step.
	 * @param maxStepRunTime Maximum allowable run-time for current execution step.
	 * @return True if garbage collection completed. False if more garbage collection is needed.
	 */
	public boolean advance(long stepStartMillis, long maxStepRunTime) {
		// The budget counts from the caller's start time, not from entry, so time spent before the
		// call is included.
		startMillis = stepStartMillis;
		maxStepRunTimeMillis = maxStepRunTime;
		while (true) {
			// Time is checked only between steps. A single step always runs to completion and may
			// overrun the budget. If the budget is already spent on entry, no work is done.
			if (stepTimeHasExpired())
				return false;
			switch (state) {
			case ENUMERATE_SUBMISSION_FORMS:
				// Forms are removed before questions are enumerated, so questions of forms removed
				// here already count as orphans in the same pass.
				enumerateSubmissionForms();
				state = State.REMOVE_FORMS;
				break;
			case REMOVE_FORMS:
				removeForms();
				state = State.ENUMERATE_QUESTIONS;
				break;
			case ENUMERATE_QUESTIONS:
				enumerateQuestions();
				// The question map is taken before the live form keys. A form added between the
				// two steps is then in the live list, and its questions are not in the map, so
				// they cannot be removed by mistake.
				state = State.ENUMERATE_LIVE_FORMS;
				break;
			case ENUMERATE_LIVE_FORMS:
				enumerateLiveForms();
				state = State.REMOVE_QUESTIONS;
				break;
			case REMOVE_QUESTIONS:
				removeQuestions();
				state = State.ENUMERATE_QUESTION_ITEMS;
				break;
			case ENUMERATE_QUESTION_ITEMS:
				enumerateQuestionItems();
				state = State.ENUMERATE_QUESTION_ATTRIBUTES;
				break;
			case ENUMERATE_QUESTION_ATTRIBUTES:
				enumerateQuestionAttributes();
				// The same ordering applies here: item and attribute maps are taken before live
				// question keys, and answer maps before live submission keys.
				state = State.ENUMERATE_LIVE_QUESTIONS;
				break;
			case ENUMERATE_LIVE_QUESTIONS:
				enumerateLiveQuestions();
				state = State.REMOVE_QUESTION_ITEMS;
				break;
			case REMOVE_QUESTION_ITEMS:
				removeQuestionItems();
				state = State.REMOVE_QUESTION_ATTRIBUTES;
				break;
			case REMOVE_QUESTION_ATTRIBUTES:
				removeQuestionAttributes();
				state = State.ENUMERATE_ANSWERS;
				break;
			case ENUMERATE_ANSWERS:
				enumerateAnswers();
				state = State.ENUMERATE_INITIAL_ANSWERS;
				break;
			case ENUMERATE_INITIAL_ANSWERS:
				enumerateInitialAnswers();
				state = State.ENUMERATE_LIVE_SUBMISSIONS;
				break;
			case ENUMERATE_LIVE_SUBMISSIONS:
				enumerateLiveSubmissions();
				state = State.REMOVE_ANSWERS;
				break;
			case REMOVE_ANSWERS:
				removeAnswers();
				// This is the last step and reports completion.
				return true;
			default:
				FormsLog.logErrorLocally("FormsSqlGarbageCollector", "advance", "Unrecognized state: " + state);
				return true;
			}
		}
	}

	private void enumerateSubmissionForms() {
		formsRemovalWhereClause = FormSql.getFormsGarbageCollectionWhereClause(database);
	}

	private void removeForms() {
		FormSql.garbageCollectForms(database, formsRemovalWhereClause);
		// Intermediate results are dropped once used, so they are not held between calls.
		formsRemovalWhereClause = null;
	}

	private void enumerateQuestions() {
		questionKeysToFormKey = QuestionSql.mapQuestionKeysToFormKey(database);
	}

	private void enumerateLiveForms() {
		liveFormKeys = FormSql.getFormKeys(database);
	}

	private void removeQuestions() {
		QuestionSql.garbageCollectQuestions(database, questionKeysToFormKey, liveFormKeys);
		questionKeysToFormKey = null;
		liveFormKeys = null;
	}

	private void enumerateQuestionItems() {
		itemKeysToQuestionKey = QuestionSql.mapItemKeysToQuestionKey(database);
	}

	private void enumerateQuestionAttributes() {
		attributeKeysToQuestionKey = QuestionSql.mapAttributeKeysToQuestionKey(database);
	}

	private void enumerateLiveQuestions() {
		liveQuestionKeys = QuestionSql.getQuestionKeys(database);
	}

	private void removeQuestionItems() {
		QuestionSql.garbageCollectItems(database, itemKeysToQuestionKey, liveQuestionKeys);
		itemKeysToQuestionKey = null;
	}

	private void removeQuestionAttributes() {
		QuestionSql.garbageCollectAttributes(database, attributeKeysToQuestionKey, liveQuestionKeys);
		// liveQuestionKeys is kept because removeAnswers still needs it for the initial answers.
		attributeKeysToQuestionKey = null;
	}

	private void enumerateAnswers() {
		answerKeysToSubmissionKey = SubmissionSql.mapAnswerKeysToSubmissionKey(database);
	}

	private void enumerateInitialAnswers() {
		initialAnswerKeysToQuestionKey = SubmissionSql.mapInitialAnswerKeysToQuestionKey(database);
	}

	private void enumerateLiveSubmissions() {
		liveSubmissionKeys = SubmissionSql.getSubmissionKeys(database);
	}

	private void removeAnswers() {
		SubmissionSql.garbageCollectAnswers(database, answerKeysToSubmissionKey, liveSubmissionKeys, initialAnswerKeysToQuestionKey,
				liveQuestionKeys);
		answerKeysToSubmissionKey = null;
		initialAnswerKeysToQuestionKey = null;
		liveSubmissionKeys = null;
		liveQuestionKeys = null;
	}

	/**
	 * Returns whether maximum time for the current execution step has expired.
	 * 
	 * @return Whether maximum time for the current execution step has expired.
	 */
	private boolean stepTimeHasExpired() {
		long stepTimeMillis = System.currentTimeMillis() - startMillis;
		// Uses >= so that a budget of zero makes advance() return false without doing any work.
		return (stepTimeMillis >= maxStepRunTimeMillis);
	}

	enum State {
		ENUMERATE_SUBMISSION_FORMS, REMOVE_FORMS, ENUMERATE_QUESTIONS, ENUMERATE_LIVE_FORMS, REMOVE_QUESTIONS, ENUMERATE_QUESTION_ITEMS, ENUMERATE_QUESTION_ATTRIBUTES, ENUMERATE_LIVE_QUESTIONS, REMOVE_QUESTION_ITEMS, REMOVE_QUESTION_ATTRIBUTES, ENUMERATE_ANSWERS, ENUMERATE_INITIAL_ANSWERS, ENUMERATE_LIVE_SUBMISSIONS, REMOVE_ANSWERS,
	}
}
