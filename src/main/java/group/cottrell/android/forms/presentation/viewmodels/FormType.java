/*
 * Kinds of form list entries, each paired with a fixed int value.
 */
package group.cottrell.android.forms.presentation.viewmodels;

public enum FormType {
    Template(0),
    Dispatch(1),
    Draft(2),
    Upload(3),
    All(4);
    private int value;
    private FormType(int value) {
        this.value = value;
    }
}
