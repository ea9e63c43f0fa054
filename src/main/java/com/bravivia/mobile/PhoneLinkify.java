package com.bravivia.mobile;

import android.text.util.Linkify;

import java.util.regex.Pattern;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class PhoneLinkify {
    public static final Pattern PHONE_PATTERN = Pattern.compile("$^");
    public static final Linkify.MatchFilter sPhoneNumberMatchFilter = null;
}
