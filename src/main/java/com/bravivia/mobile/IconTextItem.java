package com.bravivia.mobile;

/**
 * Object representing a list item that has an icon and text.
 */

class IconTextItem
{
    /**
     * Icon holds a key understood by IconDictionary, not a glyph.
     */
    public IconTextItem(String pIcon, String pText)
    {
        icon = pIcon;
        text = pText;
    }

    public String icon;
    public String text;
}
