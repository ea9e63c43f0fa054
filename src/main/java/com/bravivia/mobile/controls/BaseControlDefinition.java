/*
 * An annotation type with one required element, the control's name.
 */
package com.bravivia.mobile.controls;

public @interface BaseControlDefinition {
    String controlName();
}
