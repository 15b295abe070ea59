/*
 * Yes/No selector built from two inflated option layouts, where tapping the active option clears
 * it back to no answer. Its state is the single id held in currentActiveId. A click updates that
 * id, restyles both options through internalClicked and then calls every registered listener with
 * true, false or null. setChecked sets the same state from code and restyles without notifying
 * anyone. setEnabled switches whether the options can be clicked and selects the read-only palette
 * used by later restyles.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.viewmodels.BooleanButtonModel;
import group.cottrell.android.forms.presentation.viewmodels.BooleanButtonType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A "control" that themes the boolean questions.
 */
public class BooleanControl extends FrameLayout {
    @BindView(R.id.boolean_yes_text) TextView booleanYesText;
    @BindView(R.id.boolean_yes_circle) View booleanYesCircle;
    @BindView(R.id.boolean_yes_layout) RelativeLayout booleanYesLayout;
    @BindView(R.id.boolean_no_text) TextView booleanNoText;
    @BindView(R.id.boolean_no_circle) View booleanNoCircle;
    @BindView(R.id.boolean_no_layout) RelativeLayout booleanNoLayout;

    /**
     * Every listener receives each click, and notifyListeners throws if none has been added, so at
     * least one must be registered before the user can tap.
     */
    List<OnBooleanButtonClickListener> listeners;

    /**
     * Holds only the No and Yes entries; NoAnswer has no entry, so each restyle loop touches just
     * those two buttons.
     */
    ArrayMap<BooleanButtonType, BooleanButtonModel> buttons;

    private boolean readOnly;

    /**
     * These are mutually exclusive, so we just need a single value to define whether it's active or not.
     * If the active ID is zero, or some other invalid entry then no answer == true.
     * If the value matches a button, then it's active
     */
    private int currentActiveId;

    /**
     * Context from inflation
     * */
    private Context context;


    public BooleanControl(Context context) {
        this(context, null);
    }

    public BooleanControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BooleanControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Binding must come before initButtons, which reads the bound views. readOnly must be set
     * before the first restyle, which uses it to pick colors.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.boolean_control_layout, this, true);
        ButterKnife.bind(this, view);

        listeners = new ArrayList<>();
        readOnly = false;

        initButtons();

        // Starts with both options styled inactive, which matches currentActiveId still being 0.
        internalClicked(BooleanButtonType.NoAnswer, null);

        configureInternalLayoutClickListeners();
    }

    private void configureInternalLayoutClickListeners() {
        // Comparing the tapped layout's id with currentActiveId turns a second tap into a
        // deselect. For example, once Yes is active, tapping Yes sets the id to 0 and reports
        // null, while tapping No switches to No and reports false.
        booleanNoLayout.setOnClickListener((view) -> {
            if (view.getId() == currentActiveId) {
                currentActiveId = 0;
                notifyListeners(BooleanButtonType.NoAnswer, view, null);
            } else {
                currentActiveId = view.getId();
                notifyListeners(BooleanButtonType.No, view, false);
            }
        });
        booleanYesLayout.setOnClickListener((view) -> {
            if (view.getId() == currentActiveId) {
                currentActiveId = 0;
                notifyListeners(BooleanButtonType.NoAnswer, view, null);
            } else {
                currentActiveId = view.getId();
                notifyListeners(BooleanButtonType.Yes, view, true);
            }
        });
    }

    private void initButtons() {
        buttons = new ArrayMap<>();
        buttons.put(BooleanButtonType.No, new BooleanButtonModel(booleanNoText, booleanNoCircle, booleanNoLayout, BooleanButtonType.No));
        buttons.put(BooleanButtonType.Yes, new BooleanButtonModel(booleanYesText, booleanYesCircle, booleanYesLayout, BooleanButtonType.Yes));

    }

    public void setOnBooleanButtonClickListener(OnBooleanButtonClickListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(BooleanButtonType buttonType, View view, @Nullable Boolean checked) {
        if (listeners.size() == 0)
            throw new NullPointerException("listener must be implemented.");

        // Styling is applied before the listeners run, so each listener already sees the buttons
        // in their new state.
        internalClicked(buttonType, view);

        for (OnBooleanButtonClickListener listener : listeners) {
            listener.onClicked(checked, view);
        }

    }

    /**
     * Only type decides the styling. NoAnswer paints both options inactive; Yes or No paints the
     * matching entry solid and the other one inactive. readOnly selects fixed drawables and the
     * read-only text color, otherwise the circle backgrounds come from Theme.
     */
    private void internalClicked(BooleanButtonType type, View view) {
        if (type.equals(BooleanButtonType.NoAnswer)) {
            for (Map.Entry<BooleanButtonType, BooleanButtonModel> button : buttons.entrySet()) {
                //Style with inactive colors. If readonly use inactive readonly variant
                if (readOnly)
                    button.getValue().getButton().setTextColor(ContextCompat.getColor(context, R.color.read_only_primary));
                else
                    button.getValue().getButton().setTextColor(ContextCompat.getColor(context, android.R.color.black));

                if (readOnly)
                    button.getValue().getCircle().setBackgroundResource(R.drawable.readonly_inactive_boolean_circle);
                else
                    button.getValue().getCircle().setBackgroundResource(R.drawable.inactive_boolean_circle);
            }
        } else {
            for (Map.Entry<BooleanButtonType, BooleanButtonModel> button : buttons.entrySet()) {

                if (button.getKey().equals(type)) {
                    if (readOnly) {
                        button.getValue().getButton().setTextColor(ContextCompat.getColor(context, R.color.read_only_primary));
                        button.getValue().getCircle().setBackgroundResource(R.drawable.readonly_solid_boolean_circle);
                    }
                    else {
                        button.getValue().getButton().setTextColor(ContextCompat.getColor(context, android.R.color.black));
                        button.getValue().getCircle().setBackground(Theme.configureSolidBooleanControl(context));
                    }
                } else {
                    if (readOnly) {
                        button.getValue().getButton().setTextColor(ContextCompat.getColor(context, R.color.read_only_primary));
                        button.getValue().getCircle().setBackgroundResource(R.drawable.readonly_inactive_boolean_circle);
                    }
                    else {
                        button.getValue().getButton().setTextColor(ContextCompat.getColor(context, android.R.color.black));
                        button.getValue().getCircle().setBackground(Theme.configureInActiveBooleanControl(context));
                    }
                }
            }
        }
    }

    /**
     * Update the Boolean value with resources
     */
    public void setChecked(Boolean value) {
        if (value == null) {
            currentActiveId = 0;
            internalClicked(BooleanButtonType.NoAnswer, null);
        } else if (value) {
            // Stores the layout ids, the same values the click handlers compare against, so a
            // later tap on the option set here clears it.
            currentActiveId = R.id.boolean_yes_layout;
            internalClicked(BooleanButtonType.Yes, null);
        } else if(!value){
            currentActiveId = R.id.boolean_no_layout;
            internalClicked(BooleanButtonType.No, null);
        }
    }

    @Override
    public void setEnabled(boolean value) {
        // Only click handling changes at once. The new readOnly value affects colors at the next
        // restyle, from setChecked or a click, and not immediately.
        for (Map.Entry<BooleanButtonType, BooleanButtonModel> button : buttons.entrySet()) {
            button.getValue().getParentLayout().setEnabled(value);
        }
        readOnly = !value;
    }

}
