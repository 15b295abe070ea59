/*
 * Answer values a BooleanButtonModel can stand for, NoAnswer included.
 */
package group.cottrell.android.forms.presentation.viewmodels;

public enum BooleanButtonType {
    No,
    Yes,
    NoAnswer
}
