/*
 * Wraps a list of FormFragmentState so the whole list can be written to and rebuilt from a Parcel
 * as one object. The list goes out with writeTypedList and comes back with createTypedArrayList,
 * using FormFragmentState.CREATOR for each element.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FormStateList implements Parcelable {
    private List<FormFragmentState> formFragmentStates;

    public List<FormFragmentState> getFormFragmentStates() {
        return formFragmentStates;
    }

    public void setFormFragmentStates(List<FormFragmentState> formFragmentStates) {
        this.formFragmentStates = formFragmentStates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as absent, and createTypedArrayList then returns null instead of
        // an empty list.
        dest.writeTypedList(this.formFragmentStates);
    }

    public FormStateList() {
        // Starts as an empty list, not null; setFormFragmentStates replaces it with the caller's
        // own list object.
        this.formFragmentStates = new ArrayList<>();
    }

    protected FormStateList(Parcel in) {
        this.formFragmentStates = in.createTypedArrayList(FormFragmentState.CREATOR);
    }

    public static final Parcelable.Creator<FormStateList> CREATOR = new Parcelable.Creator<FormStateList>() {
        @Override
        public FormStateList createFromParcel(Parcel source) {
            return new FormStateList(source);
        }

        @Override
        public FormStateList[] newArray(int size) {
            return new FormStateList[size];
        }
    };
}
