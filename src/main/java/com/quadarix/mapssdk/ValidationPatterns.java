/*
 * Precompiled regular expressions shared as constants, so each pattern is compiled once when the
 * class loads.
 */
package com.quadarix.mapssdk;

import java.util.regex.Pattern;

final class ValidationPatterns {

    public final static Pattern objectIdPattern = Pattern.compile("[0-9a-fA-F]{24}");
    public final static Pattern imageExtensionPattern = Pattern.compile("webp+|png+|jpg+|jpeg+");
    public final static Pattern namePlaceholderPattern = Pattern.compile("\\{\\{[nN]ame\\}\\}");
    public final static Pattern roomIdPlaceholderPattern = Pattern.compile("\\{\\{[rR]oom[iI]d\\}\\}|\\{\\{[eE]xternal[iI]d\\}\\}");
    /**
     * Matches "scale=" right after "?" or "&".
     */
    public final static Pattern scaleParamPattern = Pattern.compile("[\\?\\&]{1}scale=");
    public final static Pattern integerPattern = Pattern.compile("[-]?[0-9]+");
    /**
     * LITERAL makes the comma match only itself.
     */
    public final static Pattern commaPattern = Pattern.compile(",", Pattern.LITERAL);
    /**
     * Matches runs of two or more whitespace characters, or one or more tabs.
     */
    public final static Pattern whitespacePattern = Pattern.compile("\\s{2,}|\\t+");
    public final static Pattern stepTypesPattern = Pattern.compile("steps|elevator|escalator");
}
