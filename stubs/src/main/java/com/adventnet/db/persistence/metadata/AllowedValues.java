package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's AllowedValues, written for this project from its callers.
 * The stand-in's data dictionaries list allowed values one by one, so a range (from, to) and a
 * pattern are never set; a new AllowedValues holds none.
 */
public class AllowedValues {

    private List valueList = new ArrayList();

    public Object getFromVal() {
        return null;
    }

    public Object getToVal() {
        return null;
    }

    public List getValueList() {
        return valueList;
    }

    public String getPattern() {
        return null;
    }

    public String toString() {
        return "AllowedValues" + valueList;
    }
}
