package com.pelmemex.timbrit.lib.expandablecheckrecyclerview.models;

import com.pelmemex.timbrit.lib.expandablerecyclerview.models.ExpandableGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A group whose children can be checked. Any number of children can be checked at once: checking
 * one leaves the others as they are. Checked children are remembered by their index in getItems(),
 * and all start unchecked.
 */
public class CheckedExpandableGroup extends ExpandableGroup {

    private Set<Integer> checkedChildren = new HashSet<>();

    public CheckedExpandableGroup(String title, List<?> items) {
        super(title, items);
    }

    public void checkChild(int childIndex) {
        checkedChildren.add(childIndex);
    }

    public void unCheckChild(int childIndex) {
        checkedChildren.remove(childIndex);
    }

    public boolean isChildChecked(int childIndex) {
        return checkedChildren.contains(childIndex);
    }
}
