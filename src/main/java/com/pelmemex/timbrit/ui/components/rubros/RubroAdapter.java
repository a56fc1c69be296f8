/*
 * Adapts a list of categories into an expandable, checkable RecyclerView list. Each category row
 * carries a switch, and its subcategories are checkable child rows. Two lists, selectedCategories
 * and selectedSubcategories, hold the current choice. The switch and child-check listeners set in
 * the bind methods keep those lists in step with the user's taps, and updateSelected rebuilds them
 * from an earlier choice. Whether a group shows as expanded is read from selectedCategories, so
 * selecting a category opens it and deselecting closes it.
 */
package com.pelmemex.timbrit.ui.components.rubros;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;
import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.pelmemex.timbrit.lib.expandablerecyclerview.listeners.OnGroupClickListener;
import com.pelmemex.timbrit.lib.expandablerecyclerview.models.ExpandableGroup;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.Subcategory;

import java.util.ArrayList;
import java.util.List;

public class RubroAdapter extends CheckableChildRecyclerViewAdapter<RubroViewHolder, SubRubroViewHolder> {
    /**
     * These lists hold the catalogue instances taken from the groups, matching the objects that
     * the bind listeners add and remove.
     */
    ArrayList<Category> selectedCategories = new ArrayList<>();
    ArrayList<Subcategory> selectedSubcategories = new ArrayList<>();
    List<RubroGroup> expandedCategories = new ArrayList<>();
    Boolean restoreSubcategories = false;
    List<RubroGroup> categories;


    public RubroAdapter(List<RubroGroup> categories) {
        super(categories);
        this.categories = categories;
    }

    public ArrayList<Category> getSelectedCategories() {
        return selectedCategories;
    }

    public ArrayList<Subcategory> getSelectedSubcategories() {
        return selectedSubcategories;
    }


    /**
     * Return an adapter instance from complety categories
     *
     * @param categories All categories
     * @return An adapter prepare to attache to recicleview class
     */
    public static RubroAdapter createFromCategories(List<Category> categories) {
        // Each category becomes one group tagged with its zero-based position, so three categories
        // get indexes 0, 1 and 2 in list order.
        ArrayList<RubroGroup> groups = new ArrayList<>();
        int index = 0;
        for (Category category : categories) {
            RubroGroup group = new RubroGroup(category);
            group.setIndex(index);
            groups.add(group);
            index++;
        }
        return new RubroAdapter(groups);
    }


    /**
     * Restores an earlier choice onto the freshly loaded catalogue. Both lists are cleared first,
     * and if either argument is null nothing is restored. Passed-in items are matched by id
     * because they are separate objects, and the catalogue's own instances are stored. Example:
     * categories [A] and subcategories [x, y], with x under A and y under B, select A, expand it
     * and check only x, because y's category is not chosen.
     */
    public void updateSelected(List<Category> categories, List<Subcategory> subcategories) {
        // Reset values
        this.selectedCategories.clear();
        this.selectedSubcategories.clear();
        if (categories == null || subcategories == null) {
            return;
        }

        for (Category category : categories) {
            for (RubroGroup rubroGroup : this.categories) {
                if (category.getId().equals(rubroGroup.getCategory().getId())) {
                    expand(rubroGroup);
                    this.selectedCategories.add(rubroGroup.getCategory());
                    for (Subcategory subcategory : subcategories) {
                        // Search in prev loaded subcategories
                        for (Subcategory originalSubcategory : rubroGroup.getCategory().getSubcategories()) {
                            if (subcategory.getId().equals(originalSubcategory.getId())) {
                                // The child position is the subcategory's place in the group's
                                // items, looked up with the catalogue instance.
                                rubroGroup.checkChild(rubroGroup.getItems().indexOf(originalSubcategory));
                                this.selectedSubcategories.add(originalSubcategory);
                            }
                        }
                    }
                }
            }
        }

        restoreSubcategories = true;
        // Rebinds every row so the switches and check marks show the restored lists.
        this.notifyDataSetChanged();
    }

    @Override
    public SubRubroViewHolder onCreateCheckChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_multicheck_subrubro, parent, false);
        return new SubRubroViewHolder(v);
    }


    @Override
    public void onBindCheckChildViewHolder(SubRubroViewHolder holder, final int position, CheckedExpandableGroup group, int childIndex) {
        final Subcategory subcategory = (Subcategory) group.getItems().get(childIndex);
        holder.setName(subcategory.getName());
        holder.setOnChildCheckedListener(new OnChildCheckChangedListener() {
            @Override
            public void onChildCheckChanged(View v, boolean isChecked, int flatPos) {
                if (isChecked) {
                    selectedSubcategories.add(subcategory);
                } else {
                    selectedSubcategories.remove(subcategory);
                }
            }
        });
    }

    @Override
    public RubroViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rubro, parent, false);
        return new RubroViewHolder(v);
    }

    @Override
    public void onGroupExpanded(int positionStart, int itemCount) {
        super.onGroupExpanded(positionStart, itemCount);
    }


    @Override
    public void onGroupCollapsed(int positionStart, int itemCount) {
        super.onGroupCollapsed(positionStart, itemCount);
        restoreSubcategories = false;
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        return super.onGroupClick(flatPos);
    }

    /**
     * Runs after the switch listener has updated selectedCategories, so membership there tells
     * which way the switch went. When the switch is on, every child is checked and added, and the
     * group is expanded. When it is off, every child is dropped from the subcategory list and the
     * group is collapsed.
     */
    private void selectRubro(RubroGroup group) {
        int index = selectedCategories.indexOf(group.getCategory());
        boolean isSelected = index > -1;
        if (isSelected) {
            for (int i = 0; i < group.getItems().size(); i++) {
                Subcategory subcategory = (Subcategory) group.getItems().get(i);
                group.checkChild(i);
                selectedSubcategories.add(subcategory);
            }
            expand(group);
        } else {
            for (int i = 0; i < group.getItems().size(); i++) {
                Subcategory subcategory = (Subcategory) group.getItems().get(i);
                selectedSubcategories.remove(subcategory);
            }
            selectedCategories.remove(group.getCategory());
            collapse(group);
        }
    }

    @Override
    public boolean isGroupExpanded(ExpandableGroup group) {
        final RubroGroup rubroGroup = (RubroGroup) group;
        int index = selectedCategories.indexOf(rubroGroup.getCategory());
        return index > -1;
    }

    @Override
    public void onBindGroupViewHolder(RubroViewHolder holder, int flatPosition, ExpandableGroup group) {
        final RubroGroup rubroGroup = (RubroGroup) group;
        final Category category = rubroGroup.getCategory();
        holder.setCategory(category);
        holder.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(int flatPos) {
                return false;
            }
        });

        // Clearing the listener first stops setChecked on a recycled holder from firing the
        // previous row's listener and altering the selections.
        holder.getSelectorSwitch().setOnCheckedChangeListener(null);

        // Search is selected or not in selectedCategories
        if (selectedCategories.indexOf(category) > -1) {
            holder.getSelectorSwitch().setChecked(true);
        } else {
            holder.getSelectorSwitch().setChecked(false);
        }

        holder.getSelectorSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedCategories.add(category);
                } else {
                    selectedCategories.remove(category);
                }
                // selectRubro has to run after the list update, because it reads that membership
                // to choose its branch.
                selectRubro(rubroGroup);
            }
        });
    }
}
