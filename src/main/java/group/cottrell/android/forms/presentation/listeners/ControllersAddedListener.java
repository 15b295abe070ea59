/*
 * Callback that receives a Vector of question controllers after they have been added.
 */
package group.cottrell.android.forms.presentation.listeners;

import group.cottrell.android.forms.controllers.QuestionController;

import java.util.Vector;

public interface ControllersAddedListener {
    void controllersAdded(Vector<QuestionController> controllers);
}
