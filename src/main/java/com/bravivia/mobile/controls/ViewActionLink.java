/*
 * Renders one button that either opens another form or submits the current one, depending on the
 * activity and on this row's bindings. onApplyTemplate wires the click. Submit-mode buttons
 * validate the form first, then call onLinkClick, which reads IsAction, IsLocalAction, Form,
 * ActionSource and AntiForgeryToken. It then starts a FormActivity through loadActionForm, shows a
 * "form not supported" dialog, or queues the form through submitForm. On each data context change
 * the button is tinted by validation state, disabled and struck through if its row id is in the
 * Actions_Performed table, and given text built from child Label and Icon definitions. submitForm
 * adds rows to that table for local actions.
 */
package com.bravivia.mobile.controls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.FormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.SubFormActivity;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.DataContextSerialiseParams;
import com.bravivia.mobile.data.NonBindingSubscribable;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.ActionItem;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.Utils;

import java.util.UUID;

public class ViewActionLink extends Panel {

    /**
     * Bound in onApplyTemplate; every later method and listener assumes the template has been
     * applied first.
     */
    private Button myButton;
    /**
     * The latest text of each child Label and glyph of each child Icon, in child order; the button
     * shows them joined, so a changed value or a new row replaces its part instead of adding to it.
     */
    private String[] myTextParts;

    public ViewActionLink(BaseFormActivity act) {
        super(act);
    }

    /**
     * Whether the button submits the form
     */
    private boolean isSubmitButton(){
        // True for action, local action or sub-form activities; it picks the layout and text
        // colour, and decides whether a click validates the form first.
        BaseFormActivity act = getActivity();
        return act.isAction() || act.isLocalAction() || act instanceof SubFormActivity;
    }
    /**
     * Submit-mode buttons use the basic button layout; plain links use the wide layout that
     * ViewLink also uses.
     */
    @Override
    public int getTemplateID() { return isSubmitButton()? R.layout.basic_button: R.layout.viewactionlink_wide_layout; }

    @Override
    public void onApplyTemplate() {
        myButton = (Button) childContainingViewGroup.findViewById(R.id.myButton);
        myButton.setTextColor(ColorManager.getColor(getContext(),isSubmitButton()?R.color.button_text:R.color.deltek_header));
        // Tag key COLOR_FILTER_TAG holds the colour filter last applied to the background; it starts empty and
        // is set whenever the validation colour changes.
        myButton.setTag(BaseFormActivity.COLOR_FILTER_TAG, null);
        // Submit-mode clicks run validateForm(false) and go on only if the activity then reports
        // the form valid; otherwise a toast explains why nothing happened. Other clicks skip
        // validation.
        myButton.setOnClickListener(v -> {
            if(isSubmitButton()){
                validateForm(false);
                if(getActivity().isFormValid()){
                    onLinkClick();
                }
                else{
                    Toast.makeText(childContainingViewGroup.getContext(), R.string.error_form_invalid, Toast.LENGTH_SHORT).show();
                }
            }
            else{
                onLinkClick();
            }
        });

        // The option may be unset, giving null, which counts as editable. Read-only hides the
        // button with GONE, so it takes no space, and also disables it.
        Boolean readonly = this.getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);

        // If it's readonly, don't show :
        if (readonly != null && readonly) {
            myButton.setEnabled(false);
            myButton.setVisibility(View.GONE);
        }


    }

    /**
     * On link or button click
     */
    private void onLinkClick(){
        final DataContext drCurrent = getDataContext();
        // Without a data context a click does nothing.
        if(drCurrent != null) {
            BaseFormActivity act = getActivity();
            // Sub-forms only save; the action bindings below are not consulted.
            if (act instanceof SubFormActivity) {
                ((SubFormActivity) act).save();
            } else {
                String isActionText = Bind("IsAction").getValue();
                String isLocalActionText = Bind("IsLocalAction").getValue();
                String formId = Bind("Form").getValue();
                // ActionSource and AntiForgeryToken each come from the row's binding when it
                // exists and has a value, otherwise from the root data context.
                Binding actionSourceBinding = Bind("ActionSource");
                String actionSource = actionSourceBinding != null ? actionSourceBinding.getValue() : null;
                if (actionSource == null) {
                    actionSource = getFormData().getRootContext().actionSource;
                }
                final String finalActionSource = actionSource;
                Binding antiForgeryBinding = Bind("AntiForgeryToken");
                String antiForgeryToken = antiForgeryBinding != null ? antiForgeryBinding.getValue() : null;
                if (antiForgeryToken == null) {
                    antiForgeryToken = getFormData().getRootContext().antiForgeryToken;
                }
                final String finalAntiForgeryToken = antiForgeryToken;
                // Empty text means false; otherwise Boolean.parseBoolean applies, so only "true"
                // in any letter case counts, and "yes" or "1" are false.
                Boolean isLocalAction = isLocalActionText.length() > 0 ? Boolean.parseBoolean(isLocalActionText) : false;
                Boolean isAction = isActionText.length() > 0 ? Boolean.parseBoolean(isActionText) : false;
                // A non-empty Form always wins. For example, IsAction "true" with an empty Form
                // and no ActionSource in either binding or root context shows the not-supported
                // dialog. Any other empty-Form case submits the current form.
                if (formId != null && !formId.isEmpty()) {
                    loadActionForm(drCurrent, formId, finalActionSource, isAction, isLocalAction);
                } else if ((isAction || isLocalAction) && (actionSource == null || actionSource.isEmpty())) {
                    Utils.showDialog(R.string.alert_info, R.string.form_not_supported, android.R.drawable.ic_dialog_info, act, null);
                }
                // No form supplied: enqueue the current form
                else {
                    submitForm(isLocalAction, finalActionSource, finalAntiForgeryToken);
                }    }
        }
    }

    /**
     * Load action form
     * @param dataContext: data context
     * @param formId: showing form id
     * @param actionSource: source
     * @param isAction: if the form is action
     * @param isLocalAction: if the action is local
     */
    private void loadActionForm(DataContext dataContext, String formId, String actionSource, boolean isAction, boolean isLocalAction){
        // The clicked row's id is the default data_id and, for actions, the default action_id.
        final String targetToPass = dataContext.getId();
        Activity activity = getActivity();
        Intent formIntent = new Intent(activity, FormActivity.class);
        formIntent.putExtra("form_id", formId);
        formIntent.putExtra("islocalaction", isLocalAction);
        formIntent.putExtra("isaction", isAction);
        String dataIdToPass = targetToPass;
        // For actions, an empty source falls back to the row id and is sent as action_id.
        if(isAction){
            if(actionSource == null || actionSource.isEmpty()){
                actionSource = targetToPass;
            }
            formIntent.putExtra("action_id", actionSource);
            // The loop walks up parents while the control's context has the row's id or is
            // generated, stopping at the root. Example: if this control and its parent share row X
            // and the grandparent holds non-generated Y, data_id is Y.
            BaseControl ownerControl = this;
            // if action is taken in situ of generated row,
            // the action should relate to the raw data:
            // walk up the parents while the context is the same row or generated
            while ((targetToPass.contentEquals(ownerControl.getDataContext().getId()) ||
                    ownerControl.getDataContext().isGenerated()) &&
                    ownerControl.getParent() != null) {
                ownerControl = ownerControl.getParent();
            }
            dataIdToPass = ownerControl.getDataContext().getId();
        }
        else if(isLocalAction && actionSource != null && !actionSource.equals("")){
            dataIdToPass = actionSource;
        }
        formIntent.putExtra("data_id", dataIdToPass);
        activity.startActivity(formIntent);
    }

    /**
     * Submit form to server
     * @param isLocalAction: if the action is local
     * @param finalActionSource: pass action to server
     * @param finalAntiForgeryToken: validate forgery
     */
    private void submitForm(final Boolean isLocalAction, final String finalActionSource, final String finalAntiForgeryToken) {
        // The click is disabled and its listener removed, so later taps do nothing while this
        // submission runs.
        myButton.setClickable(false);
        myButton.setOnClickListener(null);
        getDataContext();
        Activity activity = getActivity();
        // Only an activity of exactly FormActivity, not a subclass, performs the submission; any
        // other activity is simply finished.
        if(activity.getClass() == FormActivity.class) {
            FormActivity act = (FormActivity) activity;
            new AsyncTask<Void, Void, Boolean>() {
                private ProgressDialog pd;
                @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd = new ProgressDialog(act);
                pd.setMessage("Submitting...");
                pd.setIndeterminate(false);
                pd.setCancelable(false);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The bar's maximum is the form's control count, with number and percent labels
                // hidden, so only the bar shows.
                pd.setMax(act.getControls().size());
                pd.setProgressNumberFormat(null);
                pd.setProgressPercentFormat(null);
                pd.show();
            }
            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                // Each progress update advances the bar by one control.
                pd.incrementProgressBy(1);
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                    // Starts from the caller's flag; it may be replaced below and is what
                    // onPostExecute finally receives.
                    boolean local=isLocalAction;
                    act.stopRepeatingTask();
                    String title = act.getFormTitle();
                    /*Tell controls to write data to context first */
                    act.getRootControl().fireOnBeforeSubmit();
                    String actionId = getActivity().getActionID();
                    String dataId = act.getDataID();
                    // A non-empty source replaces the data id for local actions and the action id
                    // otherwise. With no source, the local flag comes from the activity instead of
                    // the clicked row's binding.
                    if(!(finalActionSource == null || finalActionSource.isEmpty())){
                        if (local)
                        {
                            dataId = finalActionSource;
                        }
                        else{
                            actionId = finalActionSource;
                        }
                    }
                    else{
                        local = getActivity().isLocalAction();
                    }
                    DataContextSerialiseParams params = new DataContextSerialiseParams();
                    // Only local submissions name an execution item.
                    if(local){

                        params.ExecutionItem =  dataId;
                    }
                    params.AntiForgeryToken = finalAntiForgeryToken;
                    params.ActionSource = finalActionSource;
                    params.Origin = act.getDataID();
                    // Non-local submissions give the root context a fresh random id before it is
                    // serialised.
                    if(!local){
                        getFormData().getRootContext().setId(UUID.randomUUID().toString());
                    }
                    String formID = act.getFormID();
                    UserAuth.hasMobileLicenseChanged(getContext());
                    // The queued item carries the form id, its cached form hash, the serialised
                    // data, the action id, the title, the connected system, the user and the batch
                    // id.
                    Queue.Enqueue(ActionItem.create(
                            formID,
                            USQApplication.getDataCache().getFormHash( formID ),
                            getFormData().save(params, false),
                            actionId,
                            title,
                            Connection.getConnectedSystemID(),
                            UserAuth.getUserID(),
                            act.getBatchGlobalID()
                    ), title,act);

                    if(local){
                        // Record the local action as performed
                        ContentValues cv = new ContentValues();
                        // onDataContextChanged later finds this id in the table and disables any
                        // button whose row has it.
                        cv.put("Action_ID", act.getDataID());
                        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
                        db.insertWithOnConflict("Actions_Performed", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    // doInBackground runs off the UI thread, so the toast is posted to it.
                    act.runOnUiThread(() -> Toast.makeText(act, R.string.toast_action_submitted, Toast.LENGTH_SHORT).show());
                    // Do this so that we don't resave data onDestroy
                    // of a form that we've just submitted
                    act.setShouldSaveFormState(false);
                    return local;
                }
                @Override
                protected void onPostExecute(Boolean local) {
                    super.onPostExecute(local);
                    // A local submission broadcasts REBIND_FORM_DATA with fromCache true. The
                    // activity then finishes if the user has a mobile licence; otherwise it goes
                    // home and rebuilds the drawer menu.
                    pd.dismiss();
                    if (local){ // Broadcast a rebind of the form data
                        Intent rebindData = new Intent("REBIND_FORM_DATA");
                        rebindData.putExtra("fromCache", true);
                        act.sendBroadcast(rebindData);
                    }
                    if(UserAuth.getHasMobileLicense(getContext())) {
                        act.finish();
                    } else {
                        BaseFormActivity.goHome(getActivity());
                        act.initialiseDrawerMenu();
                    }
                }
            }.execute();
        }
        else{
            activity.finish();
        }
    }

    @Override
    protected void onDataContextChanged(DataContext context) {
        // A null context returns early and the base class is not told.
        if (context == null) {
            return;
        }
        String isAction = Bind("IsAction").getValue();
        String isLocalAction = Bind("IsLocalAction").getValue();

        Boolean local = isLocalAction != null && isLocalAction.length() != 0 && Boolean.parseBoolean(isLocalAction);
        //If neither an action nor a local action, colour the button by validation state
        if ((isAction != null && isAction.length() > 0 ? !Boolean.parseBoolean(isAction) : true) && !local) {
            // View changes are posted to the UI thread because this callback can arrive on another
            // thread.
            getActivity().runOnUiThread(() -> {
                PorterDuffColorFilter pdcf = new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.green_multiplied), PorterDuff.Mode.MULTIPLY);
                myButton.getBackground().setColorFilter(pdcf);
                myButton.setTag(BaseFormActivity.COLOR_FILTER_TAG, pdcf);
            });
            NonBindingSubscribable<Boolean> validationBinding = getActivity().getValidationBinding();
            if (validationBinding != null) {
                validationBinding.subscribe(new Binding.Subscription<Boolean>() {
                    @Override
                    public void onDataChanged(Boolean value) {
                        getActivity().runOnUiThread(() -> {
                            PorterDuffColorFilter pdcf;
                            if (value) {
                                pdcf = new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.green_multiplied), PorterDuff.Mode.MULTIPLY);
                            }else {
                                pdcf = new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.red_multiplied), PorterDuff.Mode.MULTIPLY);
                            }
                            myButton.getBackground().setColorFilter(pdcf);
                            myButton.setTag(BaseFormActivity.COLOR_FILTER_TAG, pdcf);
                        });
                    }
                });
            }
        }

        // Any row matching this context's id marks the action as done. The button is then
        // disabled, its text struck through and its compound drawables removed. The cursor is
        // closed in finally even if the check throws.
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        Cursor c = db.query("Actions_Performed", new String[]{"Action_ID"}, "Action_ID= ?", new String[]{String.valueOf(context.getId())}, null, null, null);
        try {
            if (c.getCount() > 0) {
                getActivity().runOnUiThread(() -> {
                    myButton.setEnabled(false);
                    myButton.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    myButton.setCompoundDrawables(null,null,null,null);
                });
            }
        } finally {
            if(c != null)
                c.close();
        }

        // Child Label and Icon definitions each set their part of the button text,
        // shown in the application icon font.
        myTextParts = new String[this.definition.getChildControls().size()];
        // The array is rebuilt on every context change, one slot per child definition, so a part's
        // index is its child's index. Children that are neither Label nor Icon leave null slots,
        // which the join skips.
        for (int i = 0; i < this.definition.getChildControls().size(); i++) {
            // The index is copied to a final local so each subscription writes only its own slot.
            final int part = i;
            if (this.definition.getChildControls().get(i).getType().equals("Label")) {

                JsonControlDefinition iconLabelDef = this.definition.getChildControls().get(i);

                if (iconLabelDef != null) {

                    // Label children supply raw text; Icon children supply an icon name that
                    // IconDictionary maps to a string resource shown in the icon font.
                    Bind("Text", iconLabelDef, new Binding.Subscription<String>() {
                        @Override
                        public void onDataChanged(String value) {

                            getActivity().runOnUiThread(() -> {

                                myButton.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
                                myTextParts[part] = value;
                                showTextParts();
                            });

                        }
                    }, null);
                }
            }
            else if (this.definition.getChildControls().get(i).getType().equals("Icon")){

                JsonControlDefinition iconLabelDef = this.definition.getChildControls().get(i);

                if (iconLabelDef != null) {

                    Bind("iconName", iconLabelDef, new Binding.Subscription<String>() {
                        @Override
                        public void onDataChanged(String value) {

                            getActivity().runOnUiThread(() -> {

                                myButton.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
                                myTextParts[part] = getActivity().getResources().getString(IconDictionary.getApplicationIcon(value));
                                showTextParts();
                            });

                        }
                    }, null);
                }

            }
        }

        super.onDataContextChanged(context);
    }

    private void showTextParts() {
        // Action links put a separator before the first part, unlike ViewLink.
        myButton.setText(ViewLink.joinTextParts(getActivity(), myTextParts, true));
    }
}
