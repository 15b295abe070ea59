/*
 * Callback interface whose single method receives the answer that changed.
 */
package group.cottrell.android.forms.data.answers;

public interface AnswerListener {
	public void answerChanged(Answer answer);
}
