package com.bravivia.mobile.JsonObjects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.bravivia.mobile.data.DataContextSerialiseParams;

import java.util.Iterator;
import java.util.List;

/**
 * Object that maps to the form data JSON. Represents all data contexts for a particular 'dataID'.
 */
public class FormData {

    @SerializedName("dataID")
    public String dataID;
    @SerializedName("formID")
    public String formID;
    @SerializedName("contexts")
    public List<DataContext> contexts;
    @SerializedName("currentContextId")
    public String currentContextId;
    @SerializedName("submittedDate")
    public String submittedDate;
    @SerializedName("durationMs")
    public String durationMs;

    /**
     * Null or empty input returns null rather than an empty form.
     */
    public static FormData load(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(data, FormData.class);
    }

    /**
     * Serialises the whole FormData object into a JSON string.
     *
     * @param params       - object for 'external' content needed to pass along aswell.
     * @param removeUnused - removes all non-dirty data contexts & data context items.
     */
    public String save(DataContextSerialiseParams params, boolean removeUnused) {
        Gson gson = new Gson();
        if (params != null) {
            // Throws a NullPointerException if params are given but no context is marked as root.
            DataContext rootContext = getRootContext();
            rootContext.executionItem = params.ExecutionItem;
            rootContext.origin = params.Origin;
            rootContext.actionSource = params.ActionSource;
        }

        // This permanently changes this object. Non-root clean contexts are removed, and clean
        // items are removed even from the root context, so the object should not be reused as full
        // data afterwards.
        if (removeUnused) {
            Iterator<DataContext> iterDataContext = contexts.iterator();
            while (iterDataContext.hasNext()) {
                DataContext dataContext = iterDataContext.next();
                if (!dataContext.isRootContext && !dataContext.isDirty()) {
                    iterDataContext.remove();
                } else {
                    Iterator<ContextItem> iterContextItem = dataContext.getBindings().iterator();
                    while (iterContextItem.hasNext()) {
                        if (!iterContextItem.next().dirty) {
                            iterContextItem.remove();
                        }
                    }
                }
            }
        }

        return gson.toJson(this);
    }

    /**
     * Returns the root data context, or null if there is none.
     */
    public DataContext getRootContext() {
        // Returns the first root context found. Like the other scans, it throws if "contexts" was
        // absent from the JSON.
        for (DataContext context : contexts) {
            if (context.isRootContext) {
                return context;
            }
        }
        return null;
    }

    /**
     * Checks if any of the data contexts has had their values changed.
     */
    public boolean isDirty() {
        for (DataContext context : contexts) {
            if (context.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any of the data contexts has had items changed which require saving.
     */
    public boolean needsSaving() {
        for (DataContext context : contexts) {
            if (context.needsSaving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set data contexts saved status to it's default of false (indicating no pending saving).
     */
    public void resetToBeSaved() {
        for (DataContext context : contexts) {
            context.resetToBeSaved();
        }
    }

    /**
     * Fetches the data context with a specific id/name.
     *
     * @param id - name of the context that should be found.
     */
    public DataContext getContext(String id) {
        return getContext(id, false);
    }

    /**
     * Fetches the data context with a specific id/name.
     *
     * @param id     - name of the context that should be found.
     * @param create - If this value is TRUE then a new data content object will be created and
     *               added to the contexts collection using the passed id/name (NOTE - not currently
     *               used).
     */
    private DataContext getContext(String id, boolean create) {
        DataContext result = null;
        for (DataContext context : contexts) {
            // A context without an id throws here before the match can be compared.
            if (context.getId().equals(id)) {
                result = context;
                break;
            }
        }
        if (result == null && create) {
            result = new DataContext();
            result.setId(id);
            contexts.add(result);
        }
        return result;
    }

    /**
     * Removes a data context from the contexts collection.
     *
     * @param id - name of the context that should be removed.
     */
    public boolean removeContext(String id) {
        if (contexts != null) {
            boolean found = false;
            for (DataContext dataContext : contexts) {
                if (dataContext.getId().equals(id)) {
                    // Removing during a for-each loop is safe here only because the loop breaks
                    // right after the removal.
                    contexts.remove(dataContext);
                    found = true;
                    break;
                }
            }
            return found;
        }
        return false;
    }
}
