package group.cottrell.android.forms.data;

import android.content.Context;
import android.util.Base64;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.ExternalFileAnswer;
import group.cottrell.android.forms.data.answers.InitialAnswers;
import group.cottrell.android.forms.data.answers.RepeatAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.PathResolver;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.data.sql.SqlEntity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * One filling-in of a form: an answer for each of the form's questions, kept calculated as answers
 * change. It is the root of the data model that expressions and paths refer to, with the path
 * "/" + the form's model name.
 */
public class Submission extends SqlEntity implements Iterable<Answer>, DataModelNode {

	/**
	 * UNSAVED until stored; SAVED is a draft; the others belong to the upload queue.
	 */
	public enum State {
		UNSAVED, SAVED, QUEUED_FOR_UPLOAD, UPLOADING, UPLOAD_FAILED
	}

	/**
	 * One stored value: a leaf answer's savable text and attributes, or (with a null value) a repeat
	 * group that must exist, e.g. "/model/rep[2]".
	 */
	public static final class AnswerRecord {
		public final String path;
		public final String value;
		public final HashMap<String, String> attributes;

		public AnswerRecord(String path, String value, HashMap<String, String> attributes) {
			this.path = path;
			this.value = value;
			this.attributes = attributes;
		}
	}

	/**
	 * Passes over all answers are repeated while a pass changes an answer, up to this many.
	 */
	private static final int MAX_CALCULATION_PASSES = 10;

	private final Form form;
	private final Context context;
	private final Vector<Answer> answers;
	private String idToServer;
	private State state = State.UNSAVED;
	private Date lastUpdate;
	private Date submittedAt;
	private String description;
	private String lastError;

	/**
	 * True while answers are being built, loaded or calculated; changes then only ask for another
	 * calculation pass.
	 */
	private boolean calculating = true;
	private boolean recalculationNeeded;

	/**
	 * Told after each change from outside and the calculation that follows it (the auto-saver).
	 */
	private AnswerListener changeListener;

	private final AnswerListener answerListener = new AnswerListener() {
		@Override
		public void answerChanged(Answer answer) {
			Submission.this.answerChanged(answer);
		}
	};

	/**
	 * @param form    the form, whose definition must be loaded
	 * @param context the context that answers use for files and messages
	 * @param isNew   true for a fresh submission: the form's initial answers and data bindings are
	 *                applied
	 * @param source  a submission of the same form whose values, state and key are copied, or null
	 * @throws FormException the form has no definition or an expression of it does not parse
	 */
	public Submission(Form form, Context context, boolean isNew, Submission source) throws FormException {
		this(form, context);
		if (source != null) {
			setSqlKey(source.hasSqlKey() ? source.getSqlKey() : -1);
			idToServer = source.idToServer;
			state = source.state;
			lastUpdate = source.lastUpdate;
			submittedAt = source.submittedAt;
			description = source.description;
			lastError = source.lastError;
			for (int i = 0; i < answers.size(); i++) {
				answers.get(i).clone(source.answers.get(i), context);
			}
		} else {
			idToServer = UUID.randomUUID().toString();
		}
		parseExpressions();
		if (isNew) {
			InitialAnswers initialAnswers = form.getInitialAnswers();
			if (initialAnswers != null) {
				initialAnswers.setAnswers(this);
			}
			if (form.usesDataBinding()) {
				for (Answer answer : answers) {
					answer.applyDataBinding();
				}
			}
		}
		calculating = false;
		calculate();
		if (isNew) {
			setClean();
		}
	}

	/**
	 * Builds an empty answer for each question, without expressions or calculation.
	 */
	private Submission(Form form, Context context) throws FormException {
		if (form == null || !form.hasDefinition()) {
			throw new FormException("Cannot create a submission for a form without a definition");
		}
		this.form = form;
		this.context = context;
		answers = new Vector<Answer>(form.getQuestionCount());
		for (Question question : form) {
			answers.add(question.createAnswer(this, answerListener));
		}
	}

	/**
	 * Rebuilds a stored submission from its fields and answer records.
	 *
	 * @param sqlKey the row key, or -1 for none
	 */
	public static Submission load(Form form, Context context, long sqlKey, String idToServer, State state,
			Date lastUpdate, Date submittedAt, String description, String lastError, List<AnswerRecord> records)
			throws FormException {
		Submission submission = new Submission(form, context);
		submission.setSqlKey(sqlKey);
		submission.idToServer = (idToServer != null) ? idToServer : UUID.randomUUID().toString();
		submission.state = (state != null) ? state : State.UNSAVED;
		submission.lastUpdate = lastUpdate;
		submission.submittedAt = submittedAt;
		submission.description = description;
		submission.lastError = lastError;
		for (AnswerRecord record : records) {
			submission.loadAnswer(record);
		}
		submission.parseExpressions();
		// Stored values are final: initial values apply again only to answers that are not relevant
		// now and become relevant later.
		for (Answer answer : submission.answers) {
			if (answer.isRelevant()) {
				answer.initialValueHasBeenSet();
			}
		}
		submission.calculating = false;
		submission.calculate();
		submission.setClean();
		return submission;
	}

	private void loadAnswer(AnswerRecord record) {
		DataModelNode node = PathResolver.resolve(this, record.path);
		if (node == null) {
			FormsLog.logErrorLocally("Submission", "loadAnswer", "no answer at stored path '" + record.path
					+ "' in form '" + form.getTitle() + "'");
		} else if (node instanceof Answer && !(node instanceof RepeatAnswer)) {
			Answer answer = (Answer) node;
			try {
				answer.parseAnswer(record.value);
			} catch (ParseException e) {
				FormsLog.logErrorLocally("Submission", "loadAnswer", e);
			}
			answer.setAttributes(record.attributes, context);
		}
	}

	private void parseExpressions() throws FormException {
		for (Answer answer : answers) {
			answer.parseExpressions();
		}
	}

	/**
	 * @return a copy with its own answer files, the same key and id, for editing a stored submission
	 */
	public Submission clone(Context context) throws FormException {
		return new Submission(form, context, false, this);
	}

	/**
	 * Calculates every answer (relevance, initial values, calculated values) in question order, again
	 * while a pass changes anything. A call made during a calculation only asks for another pass.
	 */
	private synchronized void calculate() {
		if (calculating) {
			recalculationNeeded = true;
			return;
		}
		calculating = true;
		try {
			InitialAnswers initialAnswers = form.getInitialAnswers();
			int passes = 0;
			do {
				recalculationNeeded = false;
				for (Answer answer : answers) {
					answer.calculate(initialAnswers, this);
				}
			} while (recalculationNeeded && ++passes < MAX_CALCULATION_PASSES);
		} finally {
			calculating = false;
		}
	}

	/**
	 * A change from outside (not made by a calculation) refreshes the answer's stamps, recalculates
	 * and is passed on to the change listener.
	 */
	private void answerChanged(Answer answer) {
		synchronized (this) {
			if (calculating) {
				recalculationNeeded = true;
				return;
			}
		}
		answer.updateChangeTrackingAttributes();
		calculate();
		AnswerListener listener = changeListener;
		if (listener != null) {
			listener.answerChanged(answer);
		}
	}

	void setChangeListener(AnswerListener listener) {
		changeListener = listener;
	}

	/**
	 * @return true if every answer is valid (irrelevant answers always are)
	 */
	public boolean validate() {
		boolean valid = true;
		for (Answer answer : answers) {
			valid &= answer.validate();
		}
		return valid;
	}

	public void setClean() {
		for (Answer answer : answers) {
			answer.setClean();
		}
	}

	/**
	 * Deletes the files of this object's file answers (other copies keep their own files).
	 */
	public void discardAnswerFiles() {
		for (Answer answer : answers) {
			answer.discardFiles();
		}
	}

	/**
	 * Adds the file of each file answer, by the identifier the XML refers to it with.
	 */
	public void addFilePaths(Map<String, String> filePathsByIdentifier) {
		for (Answer answer : answers) {
			answer.addFilePaths(filePathsByIdentifier);
		}
	}

	/**
	 * Writes the submission document: a root element named by the form's model name in the model's
	 * namespace, holding the answered, relevant top-level answers.
	 *
	 * @param binaryValuesInline true to write file answers as base64 text, false to refer to them by
	 *                           an imageIdentifier attribute (see addFilePaths)
	 */
	public void save(File file, boolean binaryValuesInline) throws IOException {
		XmlWriter writer = new XmlWriter(file);
		try {
			HashMap<String, String> rootAttributes = new HashMap<String, String>();
			rootAttributes.put("xmlns", form.getModelNamespace());
			writer.startElement(form.getModelName(), rootAttributes);
			for (Answer answer : answers) {
				if (answer.hasAnswer() && answer.isRelevant()) {
					answer.saveAnswer(writer, binaryValuesInline);
				}
			}
			writer.endElement();
		} finally {
			writer.close();
		}
	}

	/**
	 * @return a record for each answered leaf (or leaf with stamps) and each repeat group, in
	 * document order; load() rebuilds the answers from them
	 */
	public Vector<AnswerRecord> getAnswerRecords() {
		Vector<AnswerRecord> records = new Vector<AnswerRecord>();
		for (Answer answer : answers) {
			addRecords(answer, records);
		}
		return records;
	}

	private static void addRecords(Answer answer, Vector<AnswerRecord> records) {
		if (answer instanceof RepeatAnswer) {
			RepeatAnswer repeat = (RepeatAnswer) answer;
			for (int i = 0; i < repeat.childCount(); i++) {
				DataModelNode group = repeat.getChild(i);
				records.add(new AnswerRecord(group.getPath(), null, null));
				for (int j = 0; j < group.childCount(); j++) {
					addRecords((Answer) group.getChild(j), records);
				}
			}
		} else if (answer.hasAnswer() || answer.getAttributes() != null) {
			records.add(new AnswerRecord(answer.getPath(), answer.getSavableAnswer(), answer.getAttributes()));
		}
	}

	/**
	 * @return the answer at a path such as "/model/rep[0]/q", creating repeat groups on the way, or
	 * null
	 */
	public Answer getAnswer(String path) {
		DataModelNode node = PathResolver.resolve(this, path);
		return (node instanceof Answer) ? (Answer) node : null;
	}

	/**
	 * @return true if the question at the path takes a file, whose initial value comes as base64
	 */
	public boolean isBase64Encoded(String path) {
		try {
			Question.Type type = form.getQuestion(path).getType();
			return type == Question.Type.IMAGE || type == Question.Type.SIGNATURE || type == Question.Type.SKETCH;
		} catch (FormException e) {
			return false;
		}
	}

	/**
	 * Decodes a base64 initial value into the file answer at the path.
	 *
	 * @return the answer's new file, or null if none was written
	 */
	public File setBase64Answer(String path, String base64) throws Exception {
		Answer answer = getAnswer(path);
		if (!(answer instanceof ExternalFileAnswer)) {
			throw new FormException("No file answer at path '" + path + "'");
		}
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		((ExternalFileAnswer) answer).parseAnswer(context, data);
		String filePath = answer.getSavableAnswer();
		if (filePath == null) {
			return null;
		}
		answer.initialValueHasBeenSet();
		return new File(filePath);
	}

	/**
	 * Sets the initial value at a path. A path naming a repeat group, e.g. "/model/rep[2]" with "",
	 * creates the groups up to it.
	 *
	 * @param allowNonIndexedPath true if values may be given once for every group of a repeat, by a
	 *                            path without its index: such values are left to the calculation, which
	 *                            gives them to each group as it is added
	 */
	public void setInitialAnswer(String path, String value, boolean allowNonIndexedPath) throws ParseException {
		if (allowNonIndexedPath && path.indexOf('[') < 0 && form.hasNonSubformRepeatQuestionInPath(path)) {
			return;
		}
		DataModelNode node = PathResolver.resolve(this, path);
		if (node == null) {
			throw new ParseException("No answer at path '" + path + "'", 0);
		}
		if (node instanceof RepeatAnswer) {
			if (value != null && value.length() > 0) {
				throw new ParseException("A repeat cannot take the value at path '" + path + "'", 0);
			}
		} else if (node instanceof Answer) {
			((Answer) node).parseInitialAnswer(context, value);
		}
	}

	public Form getForm() {
		return form;
	}

	public Context getContext() {
		return context;
	}

	public int getAnswerCount() {
		return answers.size();
	}

	@Override
	public Iterator<Answer> iterator() {
		return Collections.unmodifiableList(answers).iterator();
	}

	public String getIdToServer() {
		return idToServer;
	}

	public State getState() {
		return state;
	}

	/**
	 * @param lastUpdate the new update time, or null to keep the current one
	 * @param error      the error of a failed upload, or null
	 */
	public void updateState(State state, Date lastUpdate, String error) {
		this.state = state;
		if (lastUpdate != null) {
			this.lastUpdate = lastUpdate;
		}
		this.lastError = error;
	}

	/**
	 * @return when the submission was last stored, or null if never
	 */
	public Date getLastUpdate() {
		return lastUpdate;
	}

	public String getLastError() {
		return lastError;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getNodeName() {
		return form.getModelName();
	}

	@Override
	public String getPath() {
		return "/" + form.getModelName();
	}

	@Override
	public DataModelNode getParent() {
		return null;
	}

	@Override
	public DataModelNode getRoot() {
		return this;
	}

	@Override
	public int childCount() {
		return answers.size();
	}

	@Override
	public DataModelNode getChild(int n) {
		return (n >= 0 && n < answers.size()) ? answers.get(n) : null;
	}

	@Override
	public Vector<DataModelNode> getChildren(String name) {
		Vector<DataModelNode> children = null;
		for (Answer answer : answers) {
			if (answer.getNodeName().equals(name)) {
				if (children == null) {
					children = new Vector<DataModelNode>();
				}
				children.add(answer);
			}
		}
		return children;
	}

	@Override
	public DataModelNode getChild(String name) {
		for (Answer answer : answers) {
			if (answer.getNodeName().equals(name)) {
				return answer;
			}
		}
		return null;
	}
}
