/*
 * Holds a form fragment's title, a validating flag that may be null, an answer key and a question
 * to make visible, and lets them travel in an Android Parcel. writeToParcel and the Parcel
 * constructor handle the fields in the same fixed order: title, validating, answerKey,
 * questionToMakeVisible.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class FormFragmentState implements Parcelable {
    private String title;
    /**
     * A boxed Boolean, so it may be null; writeValue and readValue carry that null through the
     * parcel.
     */
    private Boolean validating;
    private String answerKey;
    private String questionToMakeVisible;

    /**
     * Leaves questionToMakeVisible null; only its setter fills it.
     */
    public FormFragmentState(String title, Boolean validating, String answerKey) {
        this.title = title;
        this.validating = validating;
        this.answerKey = answerKey;
    }

    public FormFragmentState() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getValidating() {
        return validating;
    }

    public void setValidating(Boolean validating) {
        this.validating = validating;
    }

    public String getAnswerKey() {
        return answerKey;
    }

    public void setAnswerKey(String answerKey) {
        this.answerKey = answerKey;
    }

    public String getQuestionToMakeVisible() {
        return questionToMakeVisible;
    }

    public void setQuestionToMakeVisible(String questionToMakeVisible) {
        this.questionToMakeVisible = questionToMakeVisible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor; moving one line shifts every
        // later field onto the wrong value.
        dest.writeString(this.title);
        dest.writeValue(this.validating);
        dest.writeString(this.answerKey);
        dest.writeString(this.questionToMakeVisible);
    }

    protected FormFragmentState(Parcel in) {
        this.title = in.readString();
        // Casts the generic value back to Boolean; a null written by writeValue reads back as
        // null.
        this.validating = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.answerKey = in.readString();
        this.questionToMakeVisible = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<FormFragmentState> CREATOR = new Parcelable.Creator<FormFragmentState>() {
        @Override
        public FormFragmentState createFromParcel(Parcel source) {
            return new FormFragmentState(source);
        }

        @Override
        public FormFragmentState[] newArray(int size) {
            return new FormFragmentState[size];
        }
    };
}
