package com.quadarix.mapssdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every parser uses Locale.US and GMT. Day and month names then parse on any device locale, and
 * strings without a zone are read as GMT.
 */
final class DateUtils {
    static final String TAG = "DateUtils";

    // These formats are tried in order below when attempting to parse a date string
    private static SimpleDateFormat[] inputFormats = new SimpleDateFormat[10];
    private static final int defaultParserIndex = 2;    // index of the "yyyy-MM-dd'T'HH:mm:ssZ" format

    static {
        String[] formats = {
                "EEE, dd MMM yyyy HH:mm:ss z",
                "EEE, dd MMM yyyy HH:mm zzzz",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz",
                "yyyy-MM-dd'T'HH:mm:sszzzz",
                "yyyy-MM-dd'T'HH:mm:ss z",
                "yyyy-MM-dd'T'HH:mm:ssz",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HHmmss.SSSz",
                "yyyy-MM-dd",
        };

        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
        for (int i = 0, len = formats.length; i < len; ++i) {
            inputFormats[i] = new SimpleDateFormat(formats[i], Locale.US);
            inputFormats[i].setTimeZone(gmtTimeZone);
        }
    }

    // Tries the input formats one by one in order and returns the first successful parse, or null
    static Date parseDate(String ds) {
        // ds must not be null. Returns null when no format matches.
        ds = ds.trim();

        // Workaround for <modified>2012-02-14T09:43:37Z</modified> style timestamps.
        if (ds.endsWith("Z")) {
            // For example "09:43:37Z" becomes "09:43:37GMT", which the z patterns accept.
            ds = ds.substring(0, ds.length() - 1) + "GMT";
        }

        // Normalise numeric time zone offsets at the end of the string
        if (ds.length() > 10) {
            int tzIndex = ds.length() - 4;
            int tzIndex1 = tzIndex-1;
            String genTimeZone = ds.substring(tzIndex1);
            int plusOffset = genTimeZone.indexOf("+");
            int minusOffset = genTimeZone.indexOf("-");
            int firstColonOffset = genTimeZone.indexOf(":");
            // Example: "+1:00" at the end becomes "+01:00".
            if (((plusOffset == 0) || (minusOffset == 0)) && (firstColonOffset == 2)) { // Pad a single-digit hour offset with a leading zero '0'
                String tempTz = ds.substring(tzIndex1, tzIndex);
                ds = ds.substring(0, tzIndex1) + tempTz + "0" + ds.substring(tzIndex);
            }

            int tzLen = ds.length();
            String offsetTZ = ds.substring(tzLen - 6);
            int minusOffsetNegative = offsetTZ.indexOf("-");
            int plusOffsetNegative = offsetTZ.indexOf("+");
            int colonOffset = offsetTZ.indexOf(":");
            // "+01:00" becomes "+0100" so the Z pattern can match. "GMT+01:00" is left unchanged
            // for the z patterns. The length check above keeps tzLen - 9 in range.
            if (((minusOffsetNegative == 0) || (plusOffsetNegative == 0)) && (colonOffset == 3)) { // Remove the colon from offsets like +01:00 unless preceded by "GMT"
                // check prefix tz first
                if (("GMT".equals(ds.substring(tzLen - 9, tzLen - 6)))) {
                    dbglog.Log(TAG, "General time zone with offset, no change");
                }
                else {
                    String tzStrip = offsetTZ.substring(0, 3) + offsetTZ.substring(4);
                    ds = ds.substring(0, ds.length() - 6) + tzStrip;
                }
            }
        }

        Date d = null;

        int len = inputFormats.length;
        int i = 0;

        while (i < len) {
            try {
                d = inputFormats[i].parse(ds);
                break;
            } catch (NumberFormatException | ParseException | ArrayIndexOutOfBoundsException ignored) {
            }
            ++i;
        }

        return d;
    }

    /**
     * cachedDate and outputFormat are shared and reused on every call. seconds counts from the
     * epoch and is multiplied by 1000 for milliseconds.
     */
    static String formatDate(long seconds) {

        if (cachedDate == null) {
            cachedDate = new Date(seconds * 1000);
        } else {
            cachedDate.setTime(seconds * 1000);
        }

        if (outputFormat == null) {
            outputFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        return outputFormat.format(cachedDate.getTime()) + " GMT";
    }

    static Date cachedDate;
    static SimpleDateFormat outputFormat;
}
