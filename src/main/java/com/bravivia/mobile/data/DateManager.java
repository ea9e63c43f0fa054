/*
 * Keeps culture settings in the Culture_Info table and derives a date format and date display
 * strings from them. setDefaultCultureInfo inserts a row built from the device locale, and
 * setCultureInfo updates every existing row. The getters read the first row by column position 0
 * to 3 and return "" when the table is empty. isStringDate reformats recognised date-time text
 * into a fixed UK-style display form, independent of the stored culture.
 */
package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravivia.mobile.USQApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DateManager {

    /**
     * A device locale with language "en" and country "GB" is stored as "en-GB", "en", "GB" and
     * "en_GB". Each call inserts another row, and the getters read only the first.
     */
    public static void setDefaultCultureInfo() {
        Locale defaultloc = Locale.getDefault();
        String lang = defaultloc.getLanguage();
        String countryCode = defaultloc.getCountry();
        ContentValues cv = new ContentValues();
        cv.put("Culture_Info", lang + "-" + countryCode);
        cv.put("Language", lang);
        cv.put("Country_Code", countryCode);
        cv.put("Locale", defaultloc.toString());
        USQApplication.getOpenHelper().getWritableDatabase().insert("Culture_Info", null, cv);
    }

    /**
     * Splits at the first hyphen: "en-US" gives "en" and "US", and "zh-Hant-TW" gives "zh" and
     * "Hant-TW". Text with no hyphen makes substring throw.
     */
    public static void setCultureInfo(String cultureinfo) {
        String language = cultureinfo.substring(0, cultureinfo.indexOf("-"));
        String countrycode = cultureinfo.substring(cultureinfo.indexOf("-") + 1);
        updateCultureInfo(cultureinfo, language, countrycode);
    }

    /**
     * update with a null where clause changes every row and inserts none, so it has no effect
     * until setDefaultCultureInfo has created a row.
     */
    private static void updateCultureInfo(String cultureinfo, String language, String countrycode) {
        ContentValues cv = new ContentValues();
        cv.put("Culture_Info", cultureinfo);
        cv.put("Language", language);
        cv.put("Country_Code", countrycode);
        cv.put("Locale", new Locale(language, countrycode).toString());
        USQApplication.getOpenHelper().getWritableDatabase().update("Culture_Info", cv, null, null);
    }

    public static String getCultureInfo() {
        Cursor c = USQApplication.getOpenHelper().getWritableDatabase().query("Culture_Info", null, null, null, null, null, null);
        String cultureInfo = "";
        if (c.moveToFirst()) {
            cultureInfo = c.getString(0);
        }
        c.close();
        return cultureInfo;

    }

    public static String getLanguage() {
        Cursor c = USQApplication.getOpenHelper().getWritableDatabase().query("Culture_Info", null, null, null, null, null, null);
        String language = "";
        if (c.moveToFirst()) {
            language = c.getString(1);
        }
        c.close();
        return language;

    }

    public static String getCountryCode() {
        Cursor c = USQApplication.getOpenHelper().getWritableDatabase().query("Culture_Info", null, null, null, null, null, null);
        String countrycode = "";
        if (c.moveToFirst()) {
            countrycode = c.getString(2);
        }
        c.close();
        return countrycode;

    }

    /**
     * Builds the Locale from position 3 of the first row, passed as the single language argument,
     * or from "" when the table is empty.
     */
    public static Locale getLocale() {
        Cursor c = USQApplication.getOpenHelper().getWritableDatabase().query("Culture_Info", null, null, null, null, null, null);
        String l = "";
        if (c.moveToFirst()) {
            l = c.getString(3);
        }
        c.close();
        return new Locale(l);
    }

    /**
     * The null check guards the switch, which would throw on null. "en-US" gives month first, and
     * the ten listed cultures such as "ja-JP" give year first. Anything else, including "", gives
     * day first.
     */
    public static String getDateFormat() {
        String dateFormat = "";
        if (getCultureInfo() != null) {
            switch (getCultureInfo()) {
                case "en-US":
                    dateFormat = "MM/dd/yyyy";
                    break;
                case "zh-CN":
                case "zh-SG":
                case "zh-HK":
                case "zh-MO":
                case "zh-TW":
                case "ko-KR":
                case "hu-HU":
                case "fa-IR":
                case "ja-JP":
                case "lt-LT":
                    dateFormat = "yyyy/MM/dd";
                    break;
                default:
                    dateFormat = "dd/MM/yyyy";
                    break;
            }
        } else {
            dateFormat = "dd/MM/yyyy";
        }
        return dateFormat;
    }

    /**
     * Returns null unless str fully matches one of three d/M/yyyy time patterns and then parses.
     * The patterns differ only in allowing a one-digit hour and an offset written as +hh:mm, as
     * +hhmm or with a one-digit hour.
     */
    public static String isStringDate(String str, boolean enableTime) {

        Pattern datePatternAsString1 = Pattern.compile("(\\d{1,2}\\/\\d{1,2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}(?: [AP]M)?(?: [+-]\\d{2}:\\d{2})?)");
        Pattern datePatternAsString2 = Pattern.compile("(\\d{1,2}\\/\\d{1,2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}(?: [AP]M)?(?: [+-]\\d{2}\\d{2})?)");
        Pattern datePatternAsString3 = Pattern.compile("(\\d{1,2}\\/\\d{1,2}\\/\\d{4} \\d{1,2}:\\d{2}:\\d{2}(?: [AP]M)?(?: [+-]\\d{1,2}:\\d{2})?)");

        Boolean isValidFormat1 = datePatternAsString1.matcher(str).matches();
        Boolean isValidFormat2 = datePatternAsString2.matcher(str).matches();
        Boolean isValidFormat3 = datePatternAsString3.matcher(str).matches();

        if (isValidFormat1 || isValidFormat2 || isValidFormat3) {
            try {
                String outputPattern = null;
                if (enableTime) {
                    // An AM/PM marker anywhere selects the 12-hour pattern that also reads
                    // seconds. Otherwise only hours and minutes are read, so a time of "14:30:00"
                    // displays as "- 14:30".
                    outputPattern = str.matches(".* [AP]M.*") ? "dd/MM/yyyy hh:mm:ss a" : "dd/MM/yyyy HH:mm";
                } else {
                    outputPattern = "dd/MM/yyyy";
                }
                // Parsing is lenient and ignores trailing text, so seconds (unless an AM/PM marker
                // follows them) and offset are dropped and the input is read day-first.
                SimpleDateFormat outputDateformat = new SimpleDateFormat(outputPattern, Locale.UK);

                Date date = outputDateformat.parse(str);
                SimpleDateFormat requestedDateFormat = null;
                if (enableTime) {
                    requestedDateFormat = new SimpleDateFormat("EEE dd MMM yyyy - HH:mm", Locale.UK);
                } else {
                    requestedDateFormat = new SimpleDateFormat("EEE dd MMM yyyy", Locale.UK);
                }

                return requestedDateFormat.format(date);

            } catch (Exception ex) {
                Logger.LogError(ex);
            }
        }
        return null;
    }

}
