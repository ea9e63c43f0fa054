/*
 * Holds one value and tells Binding.Subscription listeners about changes to it. The public
 * setValue stores the value and calls each subscriber in the order they subscribed. The
 * constructor stores its value without notifying anyone.
 */
package com.bravivia.mobile.data;

import java.util.ArrayList;

public class NonBindingSubscribable<T> {
    private ArrayList<Binding.Subscription<T>> mySubscriptions = new ArrayList<>();
    private T myValue;

    public NonBindingSubscribable(T value) {setValue(value, false);}

    public T getValue() {return myValue;}

    public void setValue(T value) {setValue(value, true);}
    private void setValue(T value, boolean notify) {
        myValue = value;
        if(notify) notifySubscribers(value);
    }

    public void subscribe(Binding.Subscription<T> subscription) {
        mySubscriptions.add(subscription);
    }

    /**
     * Removes only the first equal entry. Because subscribe allows duplicates, a subscription
     * added twice is called twice per change.
     */
    public void unSubscribe(Binding.Subscription<T> subscription) {
        mySubscriptions.remove(subscription);
    }

    private void notifySubscribers(T value) {

        // Iterating a snapshot means subscribers added or removed during a callback only take
        // effect from the next change.
        ArrayList<Binding.Subscription<T>> mySubscriptionsCopy = new ArrayList<>(mySubscriptions);

        for(int n = 0;n < mySubscriptionsCopy.size(); n++) {
            mySubscriptionsCopy.get(n).onDataChanged(value);
        }
    }

    public boolean hasSubscribers() {return mySubscriptions.size() > 0;}

    public void clearSubscriptions() { mySubscriptions = null;}

}
