/*
 * Defines the shared base for form controls that are built from a JSON control definition,
 * inflated into an Android view tree and bound to a data context. A control is created first, and
 * then initialise attaches it to its owner view group and its parent. That call inflates the
 * layout returned by getTemplateID and then calls the onApplyTemplate hook. setDataContext stores
 * a context, and onDataContextChanged pushes it down to every registered child, while
 * getDataContext climbs to the parent when none is set locally. Bindings made through Bind are
 * recorded so that onDestroy can unsubscribe them before it clears the control's references.
 */
package com.bravivia.mobile.controls;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.BackgroundManager;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.ValidationType;

import java.util.ArrayList;

public abstract class BaseControl {

    /**
     * Region names are appended to controlName by LoadRegion to find a child definition; the
     * content region also triggers the background or footer handling.
     */
    @SuppressWarnings("WeakerAccess")
    static final String CONTENT_REGION_NAME = "ContentControl";
    @SuppressWarnings("WeakerAccess")
    static final String HEADER_REGION_NAME = "HeaderControl";

    /**
     * JSON definition this control was created from; Bind and LoadRegion read field bindings and
     * child definitions from it.
     */
    JsonControlDefinition definition = null;
    String controlName = null;
    /**
     * Filled by addChild when a child initialises with this control as its parent; onDestroy sets
     * it to null, which is why every loop over it checks for null first.
     */
    ArrayList<BaseControl> children = new ArrayList<>();

    /**
     * Every non-null binding returned by Bind, kept so onDestroy can unsubscribe them all.
     */
    private ArrayList<Binding> myBindings = new ArrayList<>();
    private DataContext myDataContext;
    private ValidationType myValidationType;
    private ControlOptions myOptions = new ControlOptions();
    BaseFormActivity activity;
    /**
     * Holds the inflated template root; owner is the view group it was added to, and
     * childContainingViewGroup is the template's contentRegion view, or the root when the template
     * has none.
     */
    ViewGroup rawViewGroup;
    ViewGroup owner;
    ViewGroup childContainingViewGroup;
    BaseControl parent;
    String parentRegion;
    /**
     * Taken from the activity's id counter once the template is applied.
     */
    int baseControlID;

    BaseControl(BaseFormActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Falls back to a fresh empty option set when setOptions was given null, so callers never need
     * a null check.
     */
    ControlOptions getOptions() {
        return myOptions == null ? new ControlOptions() : myOptions;
    }

    /**
     * Only an option that is present and true counts; a missing read-only option means editable.
     */
    boolean isReadOnly() {
        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        return readOnly != null && readOnly;
    }

    public void setOptions(ControlOptions options) {
        myOptions = options;
    }

    void setValidationType(ValidationType validationType) {
        myValidationType = validationType;
    }

    ValidationType getValidationType() {
        // An unset validation type behaves as NONE.
        return myValidationType == null ? ValidationType.NONE : myValidationType;
    }

    // Bind = Main bind method. The other "Bind" methods use this by default.
    Binding Bind(String field, JsonControlDefinition definition, Binding.Subscription<String> subscriber, DataContext dc)
        throws IllegalStateException
    {
        Binding binding;
        // Resolves the field through the given definition or this control's own, and against the
        // given context or this control's own stored context; it does not use getDataContext, so
        // the parent fallback is not applied. For example, Bind("Output", sub) reads this
        // definition's "Output" binding against myDataContext, and a non-null result is recorded
        // for onDestroy.
        JsonControlDefinition myDefinition = definition == null ? this.definition : definition;
        DataContext myDC = dc == null ? myDataContext : dc;
        binding = Binding.getBinding(myDefinition.getBindingValue(field), myDC, subscriber);
        if (binding!=null) {
            myBindings.add(binding);
        }
        return binding;
    }
    // Bind whilst at same time adding a subscriber for Binding changes
    Binding Bind(String field, Binding.Subscription<String> subscriber)
        throws IllegalStateException
    {
        return Bind(field, null, subscriber, null);
    }
    // Bind a JsonControlDefinition to a field. Used when a logical option does not live inside
    // the current field tags.
    Binding Bind(String field, JsonControlDefinition definition)
            throws IllegalStateException
    {
        return Bind(field, definition, null, null);
    }
    // Basic Bind within current context
    Binding Bind(String field)
            throws IllegalStateException
    {
        return Bind(field, null, null, null);
    }

    /**
     * Works depth-first, firing every child before this control's own onBeforeSubmit; a child's
     * exception is logged and skipped so its siblings still run.
     */
    void fireOnBeforeSubmit() {
        if (children!=null) {
            for (BaseControl child : children) {
                try {
                    child.fireOnBeforeSubmit();
                } catch (Exception ex) {
                    Logger.LogError(ex);
                }
            }
        }
        onBeforeSubmit();
    }

    private void addChild(BaseControl child) {
        // After onDestroy the list is null, and new children are silently not recorded.
        if (children!=null) {
            children.add(child);
        }
    }

    BaseControl getParent() {
        return parent;
    }

    public void setDefinition(JsonControlDefinition definition) {
        this.definition = definition;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    void setParentRegion(String parentRegion) {
        this.parentRegion = parentRegion;
    }

    /**
     * Inflates with attachToRoot false and then adds the view explicitly. rawViewGroup and
     * childContainingViewGroup are set before onApplyTemplate so that overrides can find their
     * views. An exception from the hook is logged with the context rather than propagated.
     */
    private void ApplyTemplate () {
        Context context = owner.getContext();
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rawViewGroup = (ViewGroup)(layoutInflater != null?layoutInflater.inflate(this.getTemplateID(), this.owner, false):null);
        this.owner.addView(rawViewGroup);
        ViewGroup contentRegion = (ViewGroup) rawViewGroup.findViewById(R.id.contentRegion);
        childContainingViewGroup = contentRegion==null ? rawViewGroup : contentRegion;
        BaseFormActivity activity = getActivity();
        if (activity!=null) {
            baseControlID = activity.getControlId();
        }
        try {
            this.onApplyTemplate();
        } catch (Exception ex) {
            Logger.LogError(ex, context);
        }
    }

    // Override this method to bind your control. This method is called automatically during initialise.
    void onApplyTemplate()  {

    }

    BaseFormActivity getActivity() {
        return activity;
    }

    void validateForm(boolean suppressDisplayErrors) {
        if (getActivity()!=null) {
            getActivity().validateForm(suppressDisplayErrors);
        }
    }

    void validateForm() {
        if (getActivity()!=null) {
            getActivity().validateForm();
        }
    }

    /**
     * Unlike validateForm, this assumes the activity is still set.
     */
    FormData getFormData() {
        return getActivity().getFormData();
    }

    /**
     * Looks up the child definition named controlName + "." + region, then takes its first child
     * and builds that control. For example, controlName "Panel" with region "HeaderControl" looks
     * up "Panel.HeaderControl". Options are set before initialise because subclasses read them in
     * onApplyTemplate. The data context is set last, so the child is already registered and has
     * its views when onDataContextChanged runs.
     */
    void LoadRegion(String region, ViewGroup viewGroup, BaseControl parentControl)
    {
        if (region.equals(CONTENT_REGION_NAME)) {
            String formID = getActivity().getFormID();
            // Three fixed form IDs get the background applied; every other form, including a null
            // ID, has the root footer hidden.
            if (formID != null && (formID.equals("bf3aee29-b9e1-4ccf-8398-bb9572134b66") || formID.equals("851114fd-7303-44d1-b0db-64485c964582") || formID.equals("566e471b-e923-4bc2-8da7-e8fffb8b3f12"))) {
                BackgroundManager.setBackground(getActivity(), getContext());
            } else {
                BackgroundManager.hideRootFooter(getActivity());
            }
        }

        JsonControlDefinition definition = this.definition.getFirstChild(controlName + "." + region);
        if (definition != null) {
            definition = definition.getFirstChild();
            if (definition != null) {
                BaseControl control = ControlFactory.createControl(definition, definition.getType(), getActivity(), region);
                if (control != null) {
                    control.setOptions(myOptions);
                    control.initialise(viewGroup, parentControl);
                    control.setValidationType(getValidationType());
                    // The context passed on may come from an ancestor through getDataContext's
                    // fallback.
                    if (getDataContext()!=null) {
                        control.setDataContext(getDataContext());
                    }
                }
            }
        }
    }

    /**
     * The parent registration happens even when owner is null; the template is applied only when
     * there is an owner.
     */
    public void initialise(ViewGroup owner, BaseControl parentControl) {
        this.owner = owner;
        parent = parentControl;
        if (parentControl!=null) {
            parentControl.addChild(this);
        }
        if (this.owner!=null) {
            this.ApplyTemplate();
        }
    }

    public void setDataContext(DataContext dc)
    {
        // The context is stored before the hook runs, so overrides and children calling
        // getDataContext already see it; a failing hook is logged.
        myDataContext = dc;
        try {
            onDataContextChanged(dc);
        } catch (Exception ex) {
            Logger.LogError(ex);
        }
    }

    // Falls back to the parent's data context when none is set on this control
    DataContext getDataContext()
    {
        if (myDataContext==null && parent!=null) {
            return parent.getDataContext();
        }
        return myDataContext;
    }

    // onDataContextChanged: notified when data context changes, passes new data context.
    // Once context has changed, this method will inform any children controls.
    void onDataContextChanged(DataContext dc) {
        if (children!=null) {
            for (BaseControl child : children) {
                try {
                    child.setDataContext(dc);
                } catch (Exception ex) {
                    Logger.LogError(ex);
                }
            }
        }
    }

    void showErrorAnimation(View view) {
        // Uses rawViewGroup's context, so the template must already be applied; getContext below
        // has the same requirement.
        Animation shake = AnimationUtils.loadAnimation(rawViewGroup.getContext(), R.anim.shake);
        view.startAnimation(shake);
    }

    Context getContext() {
        return rawViewGroup.getContext();
    }

    // Main view: Used for setting focus inside a control. Override if required.
    public View getMainView() {
        return childContainingViewGroup;
    }

    /**
     * Per-control hook, called by fireOnBeforeSubmit after all children have fired.
     */
    void onBeforeSubmit() {

    }

    // Override this to provide your template ID.
    protected abstract int getTemplateID();

    /**
     * Checkbox and DatePicker both override this to return true.
     */
    public boolean isEditable() {
        return false;
    }

    // Override this if your control has child controls to validate
    // SuppressDisplayErrors - set to False if you want to display any errors.
    public boolean isValid(boolean suppressDisplayErrors) {
        return true;
    }

    /**
     * Unsubscribes every recorded binding, then drops references; afterwards children is null, so
     * addChild and fireOnBeforeSubmit skip it.
     */
    public void onDestroy() {
        if (myBindings!=null) {
            for (Binding b : myBindings) {
                b.unsubscribe();
            }
        }
        myBindings = null;
        activity = null;
        owner = null;
        childContainingViewGroup = null;
        rawViewGroup = null;
        definition = null;
        parent = null;
        myDataContext = null;
        children = null;
    }

    /**
     * No-op hook for activity results; subclasses override it when they start activities.
     */
    public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {

    }
}
