/*
 * Expands a URL template by replacing each {name} with the URL-encoded value from a map. Text
 * outside the braces is copied unchanged, and a name absent from the map becomes an empty string.
 */
package com.quadarix.mapssdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URL with {name} placeholders.
 */
final class URITemplate {
    /**
     * Group 1 is the name between the braces, which cannot itself contain '}'.
     */
    private static final Pattern placeholder = Pattern.compile("\\{([^}]+)\\}");

    private final String template;

    URITemplate(String template) {
        this.template = template;
    }

    /** Fills each placeholder with its URL-encoded value; a missing value leaves it empty. */
    String generate(Map<String, String> values) {
        final Matcher matcher = placeholder.matcher(template);
        final StringBuffer url = new StringBuffer();
        while (matcher.find()) {
            final String value = values.get(matcher.group(1));
            // quoteReplacement keeps '$' and '\' in a value literal, since appendReplacement would
            // read them as group references.
            matcher.appendReplacement(url, Matcher.quoteReplacement(value != null ? encode(value) : ""));
        }
        matcher.appendTail(url);
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+': "a b" gives "a+b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch returns the raw value only if
            // that fails.
            return value;
        }
    }
}
