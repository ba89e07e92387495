/*
 * Holds a solution's name, default language and available languages, set once at construction.
 * hasLanguage checks a language code against the list without regard to case.
 */
package com.quadarix.mapssdk;

import java.util.List;

/**
 * Basic information about the solution: its name and languages.
 */
public class SolutionInfo {
    private final String name;
    private final String defaultLanguage;
    private final List<String> availableLanguages;

    SolutionInfo(String name, String defaultLanguage, List<String> availableLanguages) {
        this.name = name;
        this.defaultLanguage = defaultLanguage;
        this.availableLanguages = availableLanguages;
    }

    public String getName() {
        return name;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }

    /** Whether the solution offers the language, compared ignoring case. */
    public boolean hasLanguage(String language) {
        // A null language or a missing list gives false.
        if (language == null || availableLanguages == null) {
            return false;
        }
        for (String available : availableLanguages) {
            // For example, "EN" matches "en", and equalsIgnoreCase returns false for a null entry.
            if (language.equalsIgnoreCase(available)) {
                return true;
            }
        }
        return false;
    }
}
