/*
 * Connects a key to a value: keys starting with "static:" carry their value inline, and other keys
 * are looked up in a DataContext as a ContextItem. An optional subscription is registered with
 * that item and is called once at construction with the current value, or null if none was found.
 * Callers therefore get an initial value without a separate read. setValue forwards to the item
 * and unsubscribe removes the subscription; both do nothing for static keys or keys that were not
 * found.
 */
package com.bravivia.mobile.data;

import com.bravivia.mobile.JsonObjects.ContextItem;
import com.bravivia.mobile.JsonObjects.DataContext;

public class Binding {

    public static final String STATIC_BINDING_PREFIX = "static:";

    private ContextItem myContextItem;
    private Subscription<String> mySubscription = null;
    private final String myKey;
    private final boolean myIsStatic;

    @SuppressWarnings("WeakerAccess")
    public static abstract class Subscription<T> {
        public abstract void onDataChanged(T value);

    }

    public static Binding getBinding(String key, DataContext context) {
        return getBinding(key, context, null);
    }

    public static Binding getBinding(String key, DataContext context, Subscription<String> subscription) {
        // Null or empty keys give no Binding, which checkBinding treats as unbound.
        if (key == null || key.isEmpty())
            return null;

        return new Binding(key, context, subscription);
    }

    private Binding(String key, DataContext context, Subscription<String> subscription) {
        myKey = key;
        myIsStatic = key.startsWith(STATIC_BINDING_PREFIX);
        mySubscription = subscription;

        String value = null;

        if (myIsStatic){
            // For example "static:Yes" gives "Yes", while myKey keeps the whole string.
            value = myKey.substring(STATIC_BINDING_PREFIX.length());
        }else {
            if (context != null) {
                // The lookup may return null, leaving the binding without an item.
                myContextItem = context.getItem(key, false);
            }

            if (myContextItem != null) {
                value = myContextItem.value;

                if (mySubscription != null)
                    myContextItem.subscribe(mySubscription);
            }
        }

        // Called even with a null value, and also for static keys where no item subscription
        // exists.
        if (mySubscription != null)
            mySubscription.onDataChanged(value);
    }

    public String getKey() {
        return myKey;
    }

    public synchronized String getValue() {
        // The static value is recomputed from the key on each call.
        return myIsStatic ? myKey.substring(STATIC_BINDING_PREFIX.length()) : (myContextItem != null ? myContextItem.value : null);
    }

    public synchronized void setValue(String value)    {
        setValue(value, false);
    }

    public synchronized void setValue(String value, boolean reload) {
        if (myContextItem != null) {
            myContextItem.setValue(value, reload);
        }
    }

    public synchronized void unsubscribe() {
        if ((myContextItem != null) && (mySubscription != null))
            myContextItem.unsubscribe(mySubscription);
    }

    public static boolean checkBinding(Binding binding){
        // True only for a non-null binding that currently resolves to a value.
        return (binding != null) && (binding.getValue() != null);
    }

}
