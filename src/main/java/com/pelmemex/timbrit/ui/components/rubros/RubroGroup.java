package com.pelmemex.timbrit.ui.components.rubros;

import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.Subcategory;

import java.util.ArrayList;
import java.util.List;

/**
 * One category in the selector: titled with the category's name, its children are the category's
 * own subcategory objects, so they are the same instances the adapter adds to its selection. A
 * category without subcategories gets no children.
 */
public class RubroGroup extends CheckedExpandableGroup {

    private Category category;
    private int index;

    public RubroGroup(Category category) {
        super(category.getName(), category.getSubcategories() != null ? category.getSubcategories() : new ArrayList<Subcategory>());
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * The group's position in the list of categories.
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
