package com.bravivia.mobile.controls;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ValidationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Renders one button per entry of the repeater's ItemSource and writes the clicked button's label
 * to the Output binding; the selected button is drawn in its own colour.
 */
public class Decision extends BaseControl {

    private static final int BUTTON_INDEX_TAG = -414;

    private TextView myFieldText;

    private ViewGroup myButtonsRegion;
    private final ArrayList<Button> myButtons = new ArrayList<>();
    private final HashMap<Button, Integer> myButtonColours = new HashMap<>();

    private final HashMap<String, Integer> myIDMap = new HashMap<>();
    private String[] myIds;

    private boolean myIsReadOnly = false;

    private Binding myOutputBinding;

    // CONSTRUCTOR

    public Decision(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        if (this.getParent().controlName.equals("Field")) {
            myFieldText = ((Field) this.getParent()).childContainingViewGroup.findViewById(R.id.myTextView);
        }

        //Find the role view and populate it with bound data from the header controls.
        //Anything needs do doing with those, can use reg handlers.
        ViewGroup headerControls = (ViewGroup) childContainingViewGroup.findViewById(R.id.headercontrols);
        myButtonsRegion = (ViewGroup) childContainingViewGroup.findViewById(R.id.buttons);
        LoadRegion("HeaderControl", headerControls, this);

        Boolean isReadOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        if ((isReadOnly != null) && isReadOnly) {
            myIsReadOnly = true;
        }
    }

    @Override
    public View getMainView() {
        return myButtonsRegion;
    }

    @Override
    protected void onDataContextChanged(DataContext context) {

        if (context == null) {
            return;
        }

        // Cleared off the UI thread, while the matching removeAllViews runs later on it; myButtons
        // and the region can briefly disagree.
        myButtons.clear();

        //data context changed, so we know the Decision that should be used, since all the definition will still be around.
        //we need to use the definition to determine how we get each button name and id, and then bind that to the collected
        //decisions' Output property via an on click listener.

        getActivity().runOnUiThread(() -> {

            myButtonsRegion.removeAllViews();

            if (definition == null) {
                return;
            }

            String sourceIds = null;

            //within the definition we are handed lives a Decision.DropDownPanel
            JsonControlDefinition decisionPanel = definition.getFirstChild("Decision.DropDownPanel");
            if(decisionPanel != null) {
                //We only need this to enable the Repeater bindings:
                JsonControlDefinition repeater = decisionPanel.getFirstChild("Repeater");
                if (repeater != null) {
                    //We are expecting the Repeater to have two objects inside it: one for Text, one for Colour.
                    List<JsonControlDefinition> definitions = repeater.getChildControls();
                    // Assumes the repeater has at least two children: index 0 is the label, index
                    // 1 the colour; fewer children throws IndexOutOfBoundsException.
                    JsonControlDefinition labelDefinition = definitions.get(0);
                    JsonControlDefinition colorDefinition = repeater.getChildControls().get(1);

                    //We also need the Decision panel to ensure the presence/absence of colour choices. and if - a Mandatory field.
                    Binding mandatoryBinding = Bind("Mandatory");
                    if(mandatoryBinding != null) {
                        setValidationType(Boolean.parseBoolean(mandatoryBinding.getValue()) ? ValidationType.REQUIRED : ValidationType.NONE);
                    }

                    Binding itemSourceBinding = Bind("ItemSource",repeater);
                    // Bind("ItemSource", repeater) is dereferenced without a null check, unlike
                    // the Mandatory binding above.
                    sourceIds = itemSourceBinding.getValue();
                    if(sourceIds != null) {
                        // ItemSource is a comma-separated list of data context ids, so "a,b,c"
                        // gives three candidate buttons.
                        myIds = sourceIds.split(",");
                        int i = 0;
                        for(String id : sourceIds.split(",")) {
                            //we have an id; use it to resolve the data location
                            DataContext dataSource = getFormData().getContext(id);
                            // Ids with no context are skipped without advancing i, so the button
                            // index tag stays dense (0, 1, 2...) over the buttons actually
                            // created.
                            if(dataSource != null) {
                                //Now we are in the proper formData, and have bindings to the full definition. So, we instantiate (#) button(s) and populate them
                                createButton(i, dataSource, labelDefinition, colorDefinition);
                                i++;
                            }
                        }
                    }
                }
            }
            // Output is only bound when an ItemSource value existed; until then myOutputBinding
            // stays null and a click on a button would fail.
            if(sourceIds != null) {//there is data, so we can hook output now
                myOutputBinding = Bind("Output",new Binding.Subscription<String>() {
                    @Override
                    public void onDataChanged(String data) {
                        highlightButtonFromValue(data);
                        validateForm();
                    }
                });
            }
        });
        // Runs right after posting the UI work, so the base class sees the new context possibly
        // before the buttons exist.
        super.onDataContextChanged(context);

    }


    private void createButton(int number, DataContext context, JsonControlDefinition labelDefinition, JsonControlDefinition colorDefinition) {
        BaseFormActivity activity = getActivity();
        String label = Bind("Text", labelDefinition,null, context).getValue();
        String color = null;
        // A colour is only read when the colour definition's text mentions ":colour"; otherwise
        // the label-based default applies.
        if(colorDefinition.toString().contains(":colour")){
            //we have a colour value now.
            Binding colorBinding = Bind("Text",colorDefinition,null,context);
            // Only a 6-digit hex value is used; it is later prefixed with "#" for
            // Color.parseColor, so "00FF00" becomes "#00FF00". Other text gets the label-based
            // default.
            if(colorBinding != null && colorBinding.getValue() != null && !colorBinding.getValue().isEmpty() && colorBinding.getValue().matches("[0-9A-Fa-f]{6}")) {
                //if a color is 6 hex digits, then it is a colour. otherwise the color string is invalid
                color = Bind("Text", colorDefinition, null, context).getValue();
            }
        }


        Button button = new Button(activity);

        button.setSingleLine(true);
        button.setText(label); //look up label and set it here

        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        float width = 135;

        // The horizontal dots per inch over the density scale approximates the baseline dpi. For
        // example, 320 xdpi over density 2.0 gives 160, which selects the wider 150dp button.
        float density = getContext().getResources().getDisplayMetrics().density;
        float xdpi = getContext().getResources().getDisplayMetrics().xdpi;

        if((xdpi / density) <= 160){
            width = 150;
        }

        // Width is in dp and converted to pixels, so 135dp at density 2.0 is 270px.
        button.setWidth((int) (width * getContext().getResources().getDisplayMetrics().density));

        final String value = label;

        button.setId(activity.getControlId());
        button.setTag(BUTTON_INDEX_TAG, number);

        // Default colours follow the label text: Yes green, No red, N/A amber, anything else blue.
        if(color == null){
            //establish a base color per standard:
            switch (label){
                case "Yes" : myButtonColours.put(button, getActivity().getResources().getColor(R.color.green_multiplied)); break;
                case "No"  : myButtonColours.put(button, getActivity().getResources().getColor(R.color.red_multiplied)); break;
                case "N/A" : myButtonColours.put(button, getActivity().getResources().getColor(R.color.amber_multiplied)); break;
                default    : myButtonColours.put(button, getActivity().getResources().getColor(R.color.blue_multiplied)); break;
            }
        }else{
            myButtonColours.put(button, Color.parseColor("#"+color));
        }

        button.setBackgroundColor(getContext().getResources().getColor(R.color.button_back));

        // Keyed by label, so two entries with the same label share one map slot and the later
        // button wins highlighting.
        myIDMap.put(value, button.getId());

        // Clicking writes the label, not the source id, into Output; highlightButtonFromValue maps
        // it back through myIDMap.
        button.setOnClickListener(view -> myOutputBinding.setValue(value)
        );

        if(myIsReadOnly){
            button.setEnabled(false);
        }

        myButtons.add(button);
        myButtonsRegion.addView(button);
    }


    /**
     * A value that matches no label clears every highlight, so null or an empty Output shows no
     * selection.
     */
    void highlightButtonFromValue(String value) {
        if (myIDMap.containsKey(value)) {
            highlightSelectedButton(myIDMap.get(value));
        } else {
            for (Button b : myButtons) {
                b.getBackground().clearColorFilter();
                b.setBackgroundColor(getContext().getResources().getColor(R.color.button_back));
                b.setTag(BaseFormActivity.COLOR_FILTER_TAG, null);
                b.clearFocus();
            }
        }
    }

    private void highlightSelectedButton(int id) {
        for (Button b : myButtons) {
            b.setTag(BaseFormActivity.COLOR_FILTER_TAG, null);
            b.getBackground().clearColorFilter();
            // Every button is reset to the neutral background first, so only the matching one ends
            // up coloured.
            b.setBackgroundColor(getContext().getResources().getColor(R.color.button_back));
            b.clearFocus();
            if (b.getId() == id) {
                b.setBackgroundColor(myButtonColours.get(b));
            }
        }
    }

    @Override
    public boolean isValid(boolean silent) {
        switch (getValidationType()) {
            case NONE:
                return true;
            case REQUIRED:
                // A null binding counts as no answer, so a required Decision without data is never
                // valid.
                if ((myOutputBinding == null) || (myOutputBinding.getValue() == null) || (myOutputBinding.getValue().isEmpty())) {
                    if (!silent) {
                        showErrorAnimation(childContainingViewGroup);
                        if(myFieldText != null){
                            myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
                        }
                    }

                    return false;
                }
                if(myFieldText != null){
                    myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public int getTemplateID() {
        return R.layout.decision_layout;
    }


}
