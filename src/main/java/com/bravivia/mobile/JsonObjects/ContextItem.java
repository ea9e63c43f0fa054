/*
 * Holds one named string value of a data context and tracks whether it has changed and needs
 * saving. It pushes each accepted change to its subscribers and flags the form for saving.
 */
package com.bravivia.mobile.JsonObjects;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.data.Binding;

import java.util.ArrayList;

public class ContextItem {
    public String n; //Name
    public boolean generated;
    public boolean dirty;
    public boolean toBeSaved;

    public String value;

    /**
     * This field is transient so Gson leaves it out of the JSON.
     */
    private transient ArrayList<Binding.Subscription<String>> subscriptions = new ArrayList<>();

    public synchronized void setValue(String newValue){
        setValue(newValue, false);
    }

    public synchronized void setValue(String newValue, boolean requireSave){
        // equal() treats null and empty as the same value, so changing null to an empty string
        // does nothing unless requireSave is true.
        if (requireSave || !equal(value, newValue)){
            dirty = true;
            toBeSaved = true;
            value = newValue;
            notifySubscribers(newValue);

            //need save!
            BaseFormActivity.setSave();
        }
    }

    public String getValue(){
        return value;
    }

    private synchronized void notifySubscribers(String value){
        // The loop runs over a copy so that a subscriber can subscribe or unsubscribe during its
        // callback without a ConcurrentModificationException.
        for(Binding.Subscription<String> subscription : new ArrayList<>(subscriptions)){
            subscription.onDataChanged(value);
        }
    }

    public synchronized void subscribe(Binding.Subscription<String> subscription){
        subscriptions.add(subscription);
    }

    public synchronized void unsubscribe(Binding.Subscription<String> subscription){
        subscriptions.remove(subscription);
    }

    private boolean equal(String a, String b) {
        if (a == null)
            a = "";
        if (b == null)
            b = "";
        return a.equals(b);
    }
}
