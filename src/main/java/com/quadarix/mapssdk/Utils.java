package com.quadarix.mapssdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class Utils {
    private static final AtomicInteger lastId = new AtomicInteger();

    /** A copy of the list, or null for null. */
    static <T> List<T> toList(List<T> list) {
        return (list != null) ? new ArrayList<>(list) : null;
    }

    /** A new id on every call, never 0. */
    static int generateId() {
        return lastId.incrementAndGet();
    }

    /** The coordinate in plain decimal notation, whatever the device locale. */
    static String CoordToString(double value) {
        return new BigDecimal(Double.toString(value)).toPlainString();
    }

    static String CoordToString(double lat, double lng) {
        return CoordToString(lat) + "," + CoordToString(lng);
    }
}
