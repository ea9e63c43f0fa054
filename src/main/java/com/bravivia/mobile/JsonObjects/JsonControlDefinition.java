package com.bravivia.mobile.JsonObjects;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object for an application control. These are the 'items, or 'widgets' that one can  apply to a
 * layout - such as a textbox, grid or label.
 */
public class JsonControlDefinition {
    private List<JsonControlDefinition> myControls;
    private HashMap<String, String> myBindings;
    private JsonObject myJsonObject;
    private String myType;

    public JsonControlDefinition(JsonObject json) {
        myJsonObject = json;
        // A control without "type" keeps a null type, and it can never match getFirstChild(name).
        if (myJsonObject.get("type") != null) {
            myType = myJsonObject.get("type").getAsString();
        }
    }

    public String getType() {
        return myType;
    }

    /**
     * Returns a JSON string representation of this object.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(myJsonObject);
    }

    public JsonObject getJsonObject() {
        return myJsonObject;
    }

    /**
     * Returns a list of child controls this object holds.
     */
    public List<JsonControlDefinition> getChildControls() {

        // Child controls are parsed once and cached. Later changes to the JsonObject are not
        // reflected.
        if (myControls == null) {
            JsonArray controlsJsonArray = myJsonObject.getAsJsonArray("controls");
            myControls = buildControls(controlsJsonArray);
        }
        return myControls;
    }

    /**
     * Returns a list of bindings this object holds.
     */
    public HashMap<String, String> getBindings() {
        if (myBindings == null) {
            JsonArray bindingJsonArray = myJsonObject.getAsJsonArray("bindings");
            myBindings = buildBindings(bindingJsonArray);
        }
        return myBindings;
    }

    /**
     * Each array element is an object whose entries are all merged into one map. A repeated key
     * keeps its last value, and any value that is not a primitive throws from getAsString.
     */
    private HashMap<String, String> buildBindings(JsonArray array) {
        HashMap<String, String> result = new HashMap<>();
        if (array != null) {
            for (JsonElement element : array) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    result.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return result;
    }

    /**
     * Returns the binding value for an input name (passed key).
     */
    public String getBindingValue(String name) {
        String result = null;
        // This is a linear scan over a copy of the entries, and it returns the same result as
        // getBindings().get(name).
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(getBindings().entrySet());
        for (Map.Entry<String, String> entry : entries) {
            if (entry.getKey().equals(name)) {
                result = entry.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * Returns a populated list of child controls (from the JsonArray).
     */
    private ArrayList<JsonControlDefinition> buildControls(JsonArray array) {
        ArrayList<JsonControlDefinition> result = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                result.add(new JsonControlDefinition(element.getAsJsonObject()));
            }
        }
        return result;
    }

    public JsonControlDefinition getFirstChild() {
        List<JsonControlDefinition> children = getChildControls();
        if (children.size() > 0) {
            return children.get(0);
        }
        return null;
    }

    /**
     * Returns the first child with a type of the passed value.
     *
     * @param typeName - type name to search for.
     */
    public JsonControlDefinition getFirstChild(String typeName) {
        if (typeName != null) {
            for (JsonControlDefinition child : getChildControls()) {
                if (typeName.equals(child.getType())) {
                    return child;
                }
            }
        }
        return null;
    }
}
