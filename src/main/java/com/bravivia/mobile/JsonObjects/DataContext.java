package com.bravivia.mobile.JsonObjects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Data context built from JSON, holding a list of bindings (context items).
 */
public class DataContext {
    @SerializedName("id")
    private String myId;
    @SerializedName("bindings")
    private List<ContextItem> myBindings;
    @SerializedName("executionItem")
    public String executionItem;
    @SerializedName("origin")
    public String origin;
    @SerializedName("actionSource")
    public String actionSource;
    @SerializedName("isRootContext")
    public boolean isRootContext;

    @SerializedName("antiForgeryToken")
    public String antiForgeryToken;

    @SerializedName("generated")
    public boolean generated;

    /**
     * Returns a list of context items (bindings).
     */
    public List<ContextItem> getBindings() {
        // Gson leaves the list null when "bindings" is absent, so it is created on demand and
        // callers never get null.
        if (myBindings == null) {
            myBindings = new ArrayList<ContextItem>();
        }
        return myBindings;
    }

    /**
     * Check if any of the bindings within this data context have been changed.
     */
    public boolean isDirty() {
        for (ContextItem item : getBindings()) {
            if (item.dirty) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if changed binding requires saving to the database.
     */
    public boolean needsSaving() {
        for (ContextItem item : getBindings()) {
            if (item.toBeSaved) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets whether binding requires saving to false.
     */
    public void resetToBeSaved() {
        for (ContextItem item : getBindings()) {
            if (item.toBeSaved) {
                item.toBeSaved = false;
            }
        }
    }

    /**
     * Returns the value of a binding within this data context with the passed name (key).
     *
     * @param key - Name of the binding.
     */
    public String getValue(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        // handles static values
        if (key.startsWith("static:")) {
            // Skips the "static:" prefix (7 chars), so "static:abc" returns "abc" without any
            // lookup.
            return key.substring(7);
        }

        ContextItem item = getItem(key);
        return item != null ? item.value : null;
    }

    public Boolean isGenerated() {
        return this.generated;
    }

    /**
     * Returns the id of this data context.
     */
    public String getId() {
        return myId;
    }

    /**
     * Sets the data context id;
     */
    public void setId(String id) {
        myId = id;
    }

    /**
     * Returns binding item from the name/key passed.
     */
    private ContextItem getItem(String name) {
        return getItem(name, false);
    }

    /**
     * @param name   - name/key of the binding
     * @param create - Create if not found?
     */
    public ContextItem getItem(String name, boolean create) {
        ContextItem result = null;
        for (ContextItem item : this.getBindings()) {
            // Keeps scanning, so if names repeat the last matching item wins. An item with a null
            // name would throw here.
            if (item.n.equals(name)) {
                result = item;
            }
        }
        // A new item starts with a null value and no dirty flag, so it is not saved until it is
        // set.
        if (result == null && create) {
            result = new ContextItem();
            result.n = name;
            this.getBindings().add(result);
        }
        return result;
    }

}
