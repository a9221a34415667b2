package com.dallavan.weatherapp.utils;

import java.util.HashMap;

/**
 * What the screens share while the process runs.
 */
public class AppCache {
    /**
     * The current weather's icon URL by tab index.
     */
    public static final HashMap<Integer, String> iconUrls = new HashMap<>();
}
