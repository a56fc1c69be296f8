package com.pelmemex.timbrit.lib.expandablerecyclerview.models;

import java.util.List;

/**
 * A titled group of items. The adapter shows the group as one row and, while it is expanded, one
 * row per item. The items list is kept as given, not copied.
 */
public class ExpandableGroup {

    private String title;
    private List<?> items;

    public ExpandableGroup(String title, List<?> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<?> getItems() {
        return items;
    }
}
