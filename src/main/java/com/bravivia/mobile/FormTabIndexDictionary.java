package com.bravivia.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Static dictionary to manage tab indices for individual forms
 */

public final class FormTabIndexDictionary
{
    /**
     * Shared by every form for the life of the process and not synchronised, so it should be used
     * from a single thread.
     */
    private static final Map<String, Integer> myFormTabIndex = new HashMap<>();

    /**
     * Initialises the tab index for a form if it has not been loaded yet
     * @param pFormName Form name
     */
    public static void initialiseFormTabIndex(String pFormName)
    {
        //If we haven't initialised the tab index for this form yet
        if(!myFormTabIndex.containsKey(pFormName))
            myFormTabIndex.put(pFormName, 0);
    }

    /**
     * Sets the tab index for a form
     * @param pFormName Form name
     * @param pTabIndex Tab index
     */
    public static void setFormTabIndex(String pFormName, int pTabIndex)
    {
        myFormTabIndex.put(pFormName, pTabIndex);
    }

    /**
     * Gets the tab index for a form.
     * If a form that hasn't been initialised has been passed in, returns 0
     * @param pFormName Form name
     * @return The last known tab selection index
     */
    public static int getFormTabIndex(String pFormName)
    {
        // Unknown forms fall back to tab 0, the same as a newly initialised one.
        if(myFormTabIndex.containsKey(pFormName))
            return myFormTabIndex.get(pFormName);

        return 0;
    }
}
