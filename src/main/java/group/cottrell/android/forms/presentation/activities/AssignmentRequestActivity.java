/*
 * Collects an operator name and an organization key and starts the assignment flow. On creation
 * the fields are prefilled from FormsApplication. If the state is already REQUEST_ASSIGNMENT or
 * ASSIGNMENT_PENDING, the pending screen opens at once on top of this form. Submitting with both
 * fields filled stores the trimmed values with state REQUEST_ASSIGNMENT and opens
 * AssignmentPendingActivity, which reads that state to send a request. When the form finishes
 * while still NOT_ASSIGNED, the stored values are cleared.
 */
package group.cottrell.android.forms.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.util.Utils;

@SuppressWarnings("WeakerAccess")
public class AssignmentRequestActivity extends BaseCompatActivity implements TextWatcher {
    @BindView(R.id.name)
    EditText operatorEditText;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.organization_id)
    EditText orgKeyEditText;

    @BindView(R.id.submit)
    Button submitButton;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.assignment_request_activity_title);
        setContentView(R.layout.assignment_request);
        ButterKnife.bind(this);
        setToolbar(toolbar);
        setToolbarBackButtonColorResource(R.color.colorPrimary, this);
        operatorEditText.setText(FormsApplication.getOperatorName());
        operatorEditText.addTextChangedListener(this);
        orgKeyEditText.setText(FormsApplication.getOrgKey());
        orgKeyEditText.addTextChangedListener(this);
        submitButton.setOnClickListener(v -> {
            // Submission goes ahead only when Utils.isEditTextEmpty reports false for the two
            // fields passed to it.
            if (!Utils.isEditTextEmpty(this, operatorEditText, orgKeyEditText)) {
                submitAssignmentRequest();
            }
        });
        // Runs after the layout is set up, so this form stays on the back stack beneath any
        // pending screen it opens.
        startChildActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates leaving the screen from a destroy caused by a configuration
        // change. Only then, and only while unassigned, are the stored values replaced with nulls.
        if (isFinishing() && FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED,
                    null, null, null, null, null);
        }
    }

    //region TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    //endregion

    //region Helpers

    private String getOperatorName() {
        Editable e = operatorEditText.getText();
        // Surrounding whitespace is trimmed, so "  Ana " becomes "Ana". The result is null when
        // the field holds no text object.
        return (e != null ? e.toString().trim() : null);
    }

    private String getOrganizationKey() {
        Editable e = orgKeyEditText.getText();
        return (e != null ? e.toString().trim() : null);
    }

    //endregion

    private void startChildActivity() {
        switch (FormsApplication.getState()) {
            // NOT_ASSIGNED keeps the user on this form.
            case NOT_ASSIGNED:
                break;
            case REQUEST_ASSIGNMENT:
            case ASSIGNMENT_PENDING:
                startActivity(new Intent(this, AssignmentPendingActivity.class));
                break;
            default:
                Utils.assertError();
        }
    }

    private void submitAssignmentRequest() {
        // The state must be set before the child starts, because
        // AssignmentPendingActivity.onCreate switches on it. Only the name and key are passed; the
        // other three arguments are null.
        FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT, getOperatorName(), null,
                getOrganizationKey(), null, null);
        Intent startChild = new Intent(this, AssignmentPendingActivity.class);
        startActivity(startChild);
    }
}
