package com.bravivia.mobile;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class SubFormActivity extends BaseFormActivity {
    @Override
    public void onAfterFormLoaded() { }

    public void save() { }
}
