/*
 * Makes one pass over every property name, including defaults, and sorts each setting by its
 * lowercased key: a key ending in ".type" declares a field, a known name sets a field of this
 * object, and any other key is ignored without a warning. Numeric settings go through number, so a
 * bad value keeps the default given above. Keys that differ only in case overwrite one another,
 * and the one enumerated last wins. Only after the loop does the constructor check for indexDir
 * and derive indexName, because properties arrive in no fixed order.
 */
package com.sun.kt.search;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import unnamed.Config;
import unnamed.LayoutResources;

/**
 * The settings of an index, read from properties whose keys are matched case-insensitively:
 * indexDir (required), indexName (default: the folder's name), lockDir and postingsType (unset =
 * null, and Document.open uses indexDir and unnamed.Index), numPipelines, queueLength,
 * asyncMerges, mergeRate, maxMergeSize, and "<field>.type" = string, float or text for each
 * declared field.
 */
public class IndexConfig {
    public String indexDir;
    public String postingsType;
    public String lockDir;
    public boolean asyncMerges;
    public int mergeRate = 10;
    public int maxMergeSize = 100000;
    public int numPipelines = 1;
    public int queueLength = 1000;
    /**
     * A TreeMap keyed by the lowercased field name, so fields come out in name order, and a later
     * declaration of the same field replaces an earlier one.
     */
    public Map fieldInfo = new TreeMap();
    public String indexName;
    protected static String logTag = "IC";

    public IndexConfig(Properties properties) throws SearchEngineException {
        Enumeration propNames = properties.propertyNames();
        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();
            String value = properties.getProperty(name).trim();
            String key = name.toLowerCase();
            if (key.endsWith(".type")) {
                // Cuts off the five characters of ".type", so "Body.Type" becomes the field
                // "body".
                String fieldName = key.substring(0, key.length() - 5);
                String type = value.toLowerCase();
                if (type.equals("string") || type.equals("float") || type.equals("text")) {
                    fieldInfo.put(fieldName, new Config(fieldName, type));
                } else {
                    LayoutResources.warn(logTag, 0, "Unknown type for field " + fieldName + ": " + value + ", ignoring");
                }
            } else if (key.equals("indexdir")) {
                indexDir = value;
            } else if (key.equals("indexname")) {
                indexName = value;
            } else if (key.equals("lockdir")) {
                lockDir = value;
            } else if (key.equals("postingstype")) {
                postingsType = value;
            } else if (key.equals("asyncmerges")) {
                // Only "true", in any case, gives true; any other value gives false without a
                // warning.
                asyncMerges = Boolean.valueOf(value).booleanValue();
            } else if (key.equals("numpipelines")) {
                numPipelines = number(key, value, numPipelines);
            } else if (key.equals("queuelength")) {
                queueLength = number(key, value, queueLength);
            } else if (key.equals("mergerate")) {
                mergeRate = number(key, value, mergeRate);
            } else if (key.equals("maxmergesize")) {
                maxMergeSize = number(key, value, maxMergeSize);
            }
        }
        if (indexDir == null) {
            throw new SearchEngineException("No indexDir in the index properties", null);
        }
        if (indexName == null) {
            // For example, an indexDir of "data/idx" gives the index name "idx".
            indexName = new File(indexDir).getAbsoluteFile().getName();
        }
    }

    /**
     * A setting of 1 or more; anything else is logged and the default kept.
     */
    protected static int number(String key, String value, int dflt) {
        try {
            int n = Integer.parseInt(value);
            // Zero and negative numbers are rejected, so "0" logs a warning and the default is
            // returned.
            if (n >= 1) {
                return n;
            }
        } catch (NumberFormatException nfe) {
        }
        // This is reached both for text that does not parse as an int and for numbers below 1.
        LayoutResources.warn(logTag, 0, "Invalid " + key + " value: " + value + ", ignoring");
        return dflt;
    }
}
