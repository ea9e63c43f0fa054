package com.bravivia.mobile;

import android.text.util.Linkify;

import java.util.regex.Pattern;

/**
 * The phone-number pattern and match filter that Label and MobileInfoBlockField hand to
 * Linkify.addLinks with the "tel:" scheme.
 */
public class PhoneLinkify {
    private static final int MINIMUM_DIGITS = 6;

    /**
     * An optional "+" country code, an optional bracketed area code such as "(0)" or "(01632)",
     * then digits that may be split by spaces, dots or dashes: "+44 (0)1632 960 123",
     * "01632-960123".
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile(
            "(\\+\\d+[ .\\-]*)?(\\(\\d+\\)[ .\\-]*)?\\d[\\d .\\-]*\\d");

    /**
     * Accepts a match only when it holds at least MINIMUM_DIGITS digits, so short numbers in text
     * (a year, a quantity, "12.5") are not linked.
     */
    public static final Linkify.MatchFilter sPhoneNumberMatchFilter = (text, start, end) -> {
        int digits = 0;
        for (int i = start; i < end; i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits++;
            }
        }
        return digits >= MINIMUM_DIGITS;
    };
}
