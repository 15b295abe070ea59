/*
 * Tracks how many of a form's questions are completed out of a total, both held as doubles.
 */
package group.cottrell.android.forms.presentation.viewmodels;

public class FormCompletion {
    private double questionsCompleted;
    private double totalQuestions;

    public FormCompletion() {
        // Both start at 0.0; dividing them before either is set gives NaN in double arithmetic
        // rather than an exception.
        this.setQuestionsCompleted(0.0);
        this.setTotalQuestions(0.0);
    }

    public double getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(double totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public double getQuestionsCompleted() {
        return questionsCompleted;
    }

    public void setQuestionsCompleted(double questionsCompleted) {
        this.questionsCompleted = questionsCompleted;
    }
}
