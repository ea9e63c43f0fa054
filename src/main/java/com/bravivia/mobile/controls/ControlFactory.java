/*
 * Maps control type names from JSON definitions to control classes and creates instances
 * reflectively. createControl looks the name up in a fixed, unmodifiable table and builds the
 * class through its constructor taking a BaseFormActivity. Unknown names fall back to
 * UnknownControl. The new control is then given its definition, name and parent region and
 * registered with the activity. Any exception is logged with the definition text, and whatever
 * control was built so far, possibly null, is returned.
 */
package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.data.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ControlFactory {
    /**
     * Keys are exact, case-sensitive type names; each class needs a public constructor taking
     * BaseFormActivity, since getConstructor finds only public constructors.
     */
    private static final Map<String, Class<?>> controlType;
    static
    {
        Map<String, Class<?>> tMap = new HashMap<>();
        tMap.put("Checkbox", Checkbox.class);
        tMap.put("ContextPanel", ContextPanel.class);
        tMap.put("DatePicker", DatePicker.class);
        tMap.put("Decision", Decision.class);
        tMap.put("DownloadLink", DownloadLink.class);
        tMap.put("DropDown", DropDown.class);
        tMap.put("Expander", Expander.class);
        tMap.put("Field", Field.class);
        tMap.put("FooterPanel", FooterPanel.class);
        tMap.put("FormControl", FormControl.class);
        tMap.put("FreeHand", FreeHand.class);
        tMap.put("GroupPanel", GroupPanel.class);
        tMap.put("HeaderPanel", HeaderPanel.class);
        tMap.put("Hyperlink", Hyperlink.class);
        tMap.put("ImageCapture", ImageCapture.class);
        tMap.put("Label", Label.class);
        tMap.put("ListView", ListView.class);
        tMap.put("MultiImageCapture", MultiImageCapture.class);
        tMap.put("MultiLineTextBox", MultiLineTextBox.class);
        tMap.put("Numeric", Numeric.class);
        tMap.put("Panel", Panel.class);
        tMap.put("PushPin", PushPin.class);
        tMap.put("Repeater", Repeater.class);
        tMap.put("SplitPanel", SplitPanel.class);
        tMap.put("TabControl", TabControl.class);
        tMap.put("TextBlock", TextBlock.class);
        tMap.put("TextBox", TextBox.class);
        tMap.put("ViewActionLink", ViewActionLink.class);
        tMap.put("ViewLink", ViewLink.class);
        tMap.put("FileUpload", FileUpload.class);
        tMap.put("EmbeddedForm", EmbeddedForm.class);
        tMap.put("Image", Image.class);
        tMap.put("MasterDetail", MasterDetail.class);
        tMap.put("ReadOnlyPanel", ReadOnlyPanel.class);
        tMap.put("Markup", Markup.class);
        tMap.put("MobileTile", MobileTile.class);
        tMap.put("MobileInfoBar", MobileInfoBar.class);
        tMap.put("MultiSelectDecision", MultiSelectDecision.class);
        tMap.put("FlowPanel", FlowPanel.class);
        tMap.put("MobileSearchBar", MobileSearchBar.class);
        tMap.put("MobileInfoBlockField", MobileInfoBlockField.class);
        tMap.put("MobileInfoBlockPanel", MobileInfoBlockPanel.class);
        tMap.put("Frame", Frame.class);
        tMap.put("Lookup", Lookup.class);
        tMap.put("StarRating", StarRating.class);

        // Wrapped as unmodifiable, so the table cannot change after class initialisation.
        controlType = Collections.unmodifiableMap(tMap);
    }


    public static BaseControl createControl(JsonControlDefinition element, String controlName, BaseFormActivity activity) {
        // Passes a null parent region.
        return createControl(element, controlName, activity, null);
    }

    public static BaseControl createControl(JsonControlDefinition element, String controlName, BaseFormActivity activity, String parentRegion) {
        BaseControl control = null;
        try {
            // An empty name creates nothing, so null is returned and the activity registers
            // nothing.
            if (!controlName.isEmpty()) {
                Class<?> controlClass = controlType.get(controlName);
                if (controlClass != null) {
                    // A mapped class that is not a BaseControl throws ClassCastException, which
                    // the catch below logs.
                    control = (BaseControl) controlClass.getConstructor(BaseFormActivity.class).newInstance(activity);
                } else {
                    // An unknown name still yields a registered control rather than null.
                    control = new UnknownControl(activity);
                }
            }
            // The setters run before addControl, so the activity receives a control already
            // labelled with its definition, name and region.
            if (control != null) {
                control.setDefinition(element);
                control.setControlName(controlName);
                control.setParentRegion(parentRegion);
                activity.addControl(control);
            }
        } catch (Exception ex) {
            Logger.LogError(ex, null, "Definition = " + element.toString());
        }
        return control;
    }


}
