/*
 * Builds one set of child controls for each context id in the comma-separated "ItemSource"
 * binding. On a context change it hides the no-records message and removes old views on the UI
 * thread. Then, for each id that resolves to a DataContext, it creates every child definition and
 * initialises it on the UI thread while the calling thread waits. Only after that does it give the
 * child that context.
 */
package com.bravivia.mobile.controls;

import android.view.View;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class Repeater extends BaseControl {
    public Repeater(BaseFormActivity activity) {
        super(activity);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDataContextChanged(DataContext context) {
        if (context != null && getFormData() != null) {
            Binding binding = Bind("ItemSource");
            if (binding != null && binding.getValue() != null) {

                // Posted but not waited for; later posts from the same thread queue behind it, so
                // the clearing runs before the new children are initialised.
                getActivity().runOnUiThread(() ->
                {
                    TextView noRecordsInfoMsg = childContainingViewGroup.findViewById(R.id.noRecordsInfoMessage);
                    if (noRecordsInfoMsg != null)
                        noRecordsInfoMsg.setVisibility(View.GONE);
                    clearChildren();
                });
                // For example, "a,b" with two child definitions gives four controls, in id order.
                // Ids that getContext cannot resolve add nothing.
                for (String contextId : binding.getValue().split(",")) {
                    DataContext childContext = getFormData().getContext(contextId);
                    if (childContext != null) {
                        for (JsonControlDefinition c : definition.getChildControls()) {
                            final BaseControl ctrl = ControlFactory.createControl(c, c.getType(), getActivity());
                            // A definition the factory cannot build is skipped: nothing would be
                            // posted to wait for.
                            if (ctrl == null)
                                continue;
                            // Handshake: the caller holds ctrlAdd's monitor while posting, and
                            // run() synchronises on the same Runnable, so the UI thread can only
                            // enter once wait() releases it. The loaded flag guards against
                            // spurious wakeups. If this method runs on the UI thread itself,
                            // runOnUiThread runs the Runnable at once and the reentrant monitor
                            // lets it finish, so no wait occurs.
                            AtomicBoolean loaded = new AtomicBoolean(false);
                            Runnable ctrlAdd = new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (this) {
                                        if (ctrl != null) {
                                            ctrl.initialise(childContainingViewGroup, Repeater.this);
                                            loaded.set(true);
                                            this.notify();
                                        }
                                    }
                                }
                            };
                            try {
                                synchronized (ctrlAdd) {
                                    getActivity().runOnUiThread(ctrlAdd);
                                    while (!loaded.get()) {
                                        ctrlAdd.wait();
                                    }

                                    // The context is set only after initialise has finished on the
                                    // UI thread.
                                    ctrl.setDataContext(childContext);
                                }
                            } catch (InterruptedException e) {
                                // After an interruption this child never gets its context, and the
                                // loop moves on to the next definition.
                                Logger.LogError(e);
                            }
                        }
                    }
                }
            }
        }
    }

    private void clearChildren() {
        if (childContainingViewGroup != null)
            childContainingViewGroup.removeAllViews();
    }

    @Override
    public int getTemplateID() {
        return R.layout.repeater_layout;
    }

}
