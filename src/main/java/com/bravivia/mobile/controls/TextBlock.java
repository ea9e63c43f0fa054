package com.bravivia.mobile.controls;

/**
 * A Label created with a null constructor argument.
 */
class TextBlock  extends Label{

    protected TextBlock() {
        super(null);
    }
}
