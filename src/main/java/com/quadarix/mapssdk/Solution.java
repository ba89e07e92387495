package com.quadarix.mapssdk;

import java.util.List;

/**
 * The current solution, as returned by {@link QuadaRix#getSolution()}.
 */
public class Solution {
    public String id;
    public String name;
    public String defaultLanguage;
    public String mapClientUrl;
    public List<String> availableLanguages;
    public List<POIType> types;

    public Solution() {
    }
}
