/*
 * Lets the user type or correct a barcode by hand. A starting value can be passed in the arguments
 * under BARCODE; it is read in onCreate and placed in the text field once the view exists. The
 * cancel and save clicks are forwarded to a BarcodeTextInputListener. That listener is set
 * automatically when the host is BarcodeCaptureActivity, and can otherwise be set through the
 * setter.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.BarcodeCaptureActivity;
import group.cottrell.android.forms.presentation.listeners.BarcodeTextInputListener;
import group.cottrell.android.forms.util.Utils;

public class BarcodeInputFragment extends Fragment {
    /**
     * Bundle key for the starting barcode; its value is this class's fully qualified name.
     */
    public static final String BARCODE = "group.cottrell.android.forms.presentation.fragments.BarcodeInputFragment";
    private String barcode;

    @BindView(R.id.cancel)
    TextView cancel;

    @BindView(R.id.save)
    TextView save;

    @BindView(R.id.text_layout)
    LinearLayout textLayout;

    @BindView(R.id.description)
    TextView description;

    @BindView(R.id.barcode)
    EditText barcodeEditText;

    private BarcodeTextInputListener barcodeTextInputListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments or no key, barcode stays null and the field starts empty.
        if (bundle != null && bundle.containsKey(BARCODE)) {
            barcode = bundle.getString(BARCODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_barcode_input, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Null and empty strings are both skipped, so the layout's default text is kept.
        if (!TextUtils.isEmpty(barcode)){
            barcodeEditText.setText(barcode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With any other host no listener is set, and both buttons do nothing until
        // setBarcodeTextInputListener is called.
        if (context instanceof BarcodeCaptureActivity) {
            setBarcodeTextInputListener((BarcodeCaptureActivity) context);
        }
    }

    @OnClick(R.id.cancel)
    public void closeBarcodeFragment() {
        if (barcodeTextInputListener != null) {
            barcodeTextInputListener.barcodeInputFragmentClosed();
        }

    }

    @OnClick(R.id.save)
    public void saveBarcode() {
        // The text is forwarded only when Utils.isEditTextEmpty reports false for the field.
        if (!Utils.isEditTextEmpty(getContext(), barcodeEditText)) {
            if (barcodeTextInputListener != null) {
                barcodeTextInputListener.saveBarcodeTextInput(barcodeEditText.getText().toString());
            }
        }
    }

    public void setBarcodeTextInputListener(BarcodeTextInputListener barcodeTextInputListener){
        this.barcodeTextInputListener = barcodeTextInputListener;
    }
}
