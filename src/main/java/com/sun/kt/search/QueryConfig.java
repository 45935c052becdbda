/*
 * Holds the query settings read from a Properties object, starting from the defaults set on the
 * fields. Each property name is lowercased and matched against a fixed set of keys; names that
 * match none are skipped. Names ending in ".mult" give per-field multipliers, numeric limits are
 * parsed with any negative value stored as -1, and flags go through Boolean.valueOf. ResultSet
 * reads these fields directly from the engine's QueryConfig and passes them to a LayoutFactory for
 * each search.
 */
package com.sun.kt.search;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.LayoutResources;

public class QueryConfig {
    protected static Log log = Log.getLog();
    /**
     * Stored as -1 when the property gives a negative number, and so are maxTerms and maxWCTime.
     */
    protected long proxLimit = 4000;
    protected int maxTerms = 100;
    protected static String logTag = "QC";
    protected boolean fieldCross;
    protected boolean alwaysFindCaseVariants = false;
    /**
     * Maps a lowercased field name to the Float parsed from its ".mult" property.
     */
    protected Map fieldMults = new HashMap();
    protected long maxWCTime = 1000;
    protected boolean allUpperIsCI = true;

    public QueryConfig(Properties properties) {
        // With no properties, every field keeps its initializer value.
        if (properties == null) {
            this.fieldCross = false;
            return;
        }

        Enumeration propNames = properties.propertyNames();
        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();
            String value = properties.getProperty(name);
            //lowercase the key
            String key = name.toLowerCase();

            if (key.endsWith(".mult")) {
                // Strips the five characters of ".mult", so "Title.MULT" becomes the field name
                // "title".
                String fieldName = key.substring(0, key.length() - 5);
                try {
                    // A value that is not a number throws here, before the put, so that field gets
                    // no multiplier.
                    Float mult = new Float(value);
                    fieldMults.put(fieldName, mult);
                } catch (NumberFormatException nfe) {
                    LayoutResources.warn(logTag, 0, "Invalid multiplier for field: " + fieldName + ": " + value + ", ignoring");
                }
            } else if (key.equals("maxterms")) {
                try {
                    // The field is only assigned once parsing succeeds, so a bad value leaves the
                    // previous setting in place.
                    maxTerms = Integer.parseInt(value);
                    if (maxTerms < 0) {
                        // Any negative input, such as "-5", is stored as -1.
                        maxTerms = -1;
                    }
                } catch (NumberFormatException nfe) {
                    LayoutResources.warn(logTag, 0, "Invalid maxTerms value: " + value + ", ignoring");
                }
            } else if (key.equals("maxwctime")) {
                try {
                    maxWCTime = Long.parseLong(value);
                    if (maxWCTime < 0) {
                        maxWCTime = -1;
                    }
                } catch (NumberFormatException nfe) {
                    LayoutResources.warn(logTag, 0, "Invalid maxWCTime value: " + value + ", ignoring");
                }
            } else if (key.equals("proxlimit")) {
                try {
                    proxLimit = Long.parseLong(value);
                    if (proxLimit < 0) {
                        proxLimit = -1;
                    }
                } catch (NumberFormatException nfe) {
                    LayoutResources.warn(logTag, 0, "Invalid proxLimit value: " + value + ", ignoring");
                }
            } else if (key.equals("fieldcross")) {
                // Boolean.valueOf gives true only for "true" in any case; anything else, including
                // "yes", gives false.
                fieldCross = Boolean.valueOf(value).booleanValue();
            } else if (key.equals("allupperisci")) {
                allUpperIsCI = Boolean.valueOf(value).booleanValue();
            } else if (key.equals("alwaysfindcasevariants")) {
                alwaysFindCaseVariants = Boolean.valueOf(value).booleanValue();
            }
        }
    }
}
