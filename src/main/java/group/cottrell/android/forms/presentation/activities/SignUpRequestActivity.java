/*
 * Collects a name, phone number, email address and organization name for a sign-up request,
 * pre-filled from values FormsApplication already holds. Submitting requires the organization name
 * and email to pass Utils.isEditTextEmpty. It then records the details with state SIGNING_UP and
 * opens SigningUpActivity. onCreate forwards straight to SigningUpActivity when the state is
 * already SIGNING_UP. onDestroy clears the stored details when the user leaves while the state is
 * still NOT_ASSIGNED.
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
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.util.Utils;

public class SignUpRequestActivity extends BaseCompatActivity implements TextWatcher {
    static {
        // Runs once when the class loads, before any instance inflates its layout, so AppCompat
        // views can use vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @BindView(R.id.logo)
    ImageView logo;
    @BindView(R.id.organization_name)
    EditText orgNameEditText;
    @BindView(R.id.email)
    EditText emailEditText;
    @BindView(R.id.phone_number)
    EditText phoneNumberEditText;
    @BindView(R.id.name)
    EditText nameEditText;
    @BindView(R.id.sign_up)
    Button submitButton;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up_request_activity_title);
        setContentView(R.layout.material_sign_up_request);
        ButterKnife.bind(this);
        setToolbar(toolbar);
        setToolbarBackButtonColorResource(R.color.colorPrimary, this);

        nameEditText.setText(FormsApplication.getOperatorName());
        // The watcher registered here has empty callbacks, so typing adds no behavior.
        nameEditText.addTextChangedListener(this);

        phoneNumberEditText.setText(FormsApplication.getPhoneNumber());
        phoneNumberEditText.addTextChangedListener(this);

        emailEditText.setText(FormsApplication.getEmailAddress());
        emailEditText.addTextChangedListener(this);

        orgNameEditText.setText(FormsApplication.getOrgName());
        orgNameEditText.addTextChangedListener(this);

        submitButton.setOnClickListener(v -> {
            // The request is submitted only when isEditTextEmpty returns false for the
            // organization name and email fields; the name and phone may be left blank.
            if (!Utils.isEditTextEmpty(SignUpRequestActivity.this, orgNameEditText, emailEditText)) {
                submitSignUpRequest();
            }
        });

        // Runs after the fields are filled, so returning from SigningUpActivity shows the
        // pre-filled form.
        startChildActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false on a configuration change such as rotation, so only a real exit
        // resets the details.
        if (isFinishing() && FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
            // Leaving without submitting: reset the stored sign-up details
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null, null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private String getEmail() {
        Editable e = emailEditText.getText();
        // Returns the trimmed text, or null if the field has no text; the three getters below
        // follow the same rule.
        return e != null ? e.toString().trim() : null;
    }

    private String getOrgName() {
        Editable e = orgNameEditText.getText();
        return e != null ? e.toString().trim() : null;
    }

    private String getPhoneNumber() {
        Editable e = phoneNumberEditText.getText();
        return e != null ? e.toString().trim() : null;
    }

    private String getPersonName() {
        Editable e = nameEditText.getText();
        return e != null ? e.toString().trim() : null;
    }

    private void startChildActivity() {
        // NOT_ASSIGNED keeps this form on screen, SIGNING_UP resumes in SigningUpActivity, and any
        // other state goes to Utils.assertError.
        switch (FormsApplication.getState()) {
            case NOT_ASSIGNED:
                break;
            case SIGNING_UP:
                startActivity(new Intent(SignUpRequestActivity.this, SigningUpActivity.class));
                break;
            default:
                Utils.assertError();
        }
    }

    private void submitSignUpRequest() {
        // The fourth argument is passed as null; the others are the trimmed field values. This
        // activity is not finished, so it stays beneath SigningUpActivity in the back stack.
        FormsApplication.updateState(ApplicationState.SIGNING_UP, getPersonName(), getEmail(), null, getOrgName(), getPhoneNumber());
        startActivity(new Intent(SignUpRequestActivity.this, SigningUpActivity.class));
    }
}
