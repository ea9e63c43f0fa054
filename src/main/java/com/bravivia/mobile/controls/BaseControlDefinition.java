package com.bravivia.mobile.controls;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public @interface BaseControlDefinition {
    String controlName();
}
