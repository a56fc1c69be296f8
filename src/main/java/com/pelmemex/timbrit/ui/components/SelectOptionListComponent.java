/*
 * A form row that loads LoopBack models and lets the user choose one of them in a single-choice
 * dialog. setRepository starts an asynchronous find: on success the list is stored and initEvents
 * applies any preset or default selection and installs the tap handler that opens the dialog; on
 * error a tap shows a connection error instead. Every choice goes through setSelectedIndex, which
 * updates the index, label, selected item and itemsCallback together. mTitle keeps the first label
 * set, so the dialog keeps its title after the label switches to item names.
 */
package com.pelmemex.timbrit.ui.components;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.loopback.callbacks.ListCallback;

import java.util.List;

public class SelectOptionListComponent<T extends Model> extends SelectOptionComponent {
    String mTitle;
    @Override
    public void setTextLabel(String textLabel) {
        super.setTextLabel(textLabel);
        // Only the first label becomes the title: with an XML label of "Category", choosing an
        // item shows the item's name in the row while the dialog stays titled "Category".
        if(mTitle==null)
            mTitle = textLabel;
    }

    public void setRepository(ModelRepository<T> repository, BaseRepository.Filter filter) {
        // The repository is stored before the query starts; the loaded list arrives later through
        // the callback.
        this.modelRepository = repository;
        // A null filter queries with a null map. The list's click listener is attached only after
        // a successful load; after an error a tap shows the connection error.
        modelRepository.find(filter!=null?filter.toMap():null, new ListCallback<T>() {
            @Override
            public void onSuccess(List<T> objects) {
                // Until this runs the list is unset, and this class has given the row no tap
                // handler.
                items = objects;
                initEvents();
            }

            @Override
            public void onError(Throwable t) {
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TimbritDialog.with(getContext()).showError(R.string.error_conex);
                    }
                });
            }
        });

    }

    /**
     * Called after each selection, whether it came from the dialog or from a preset, with the
     * chosen model.
     */
    interface ItemsCallback<T> {
        void onSelect(T item);
    }
    ModelRepository<T> modelRepository;
    private List<T> items;

    /**
     * Can be set before the list arrives; initEvents then finds its position by id and selects it.
     */
    T selectedItem = null;

    public T getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(T selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * -1 means nothing has been chosen; the value is also handed to the dialog as the item to mark
     * as preselected.
     */
    int selectedIndex = -1;

    public ItemsCallback<T> getItemsCallback() {
        return itemsCallback;
    }

    public void setItemsCallback(ItemsCallback<T> itemsCallback) {
        this.itemsCallback = itemsCallback;
    }

    ItemsCallback<T> itemsCallback;

    public int getDefaultSelected() {
        return defaultSelected;
    }

    public void setDefaultSelected(int defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public SelectOptionListComponent(@NonNull Context context) {
        super(context);
    }

    public SelectOptionListComponent(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectOptionListComponent(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Index to select once the list loads; -1 selects nothing.
     */
    int defaultSelected = -1;

    public void setSelectedIndex(int index) {
        // Only indexes below the list's size are applied; larger ones leave the state unchanged
        // and do not call the callback.
        if (index < items.size()) {
            this.selectedIndex = index;
            T item = items.get(index);
            // The row shows the model's toString, the same text the dialog lists for it.
            this.setTextLabel(item.toString());
            this.setSelectedItem(item);
            if(this.itemsCallback!=null)
            this.itemsCallback.onSelect(item);
        }
    }

    public void initEvents() {
        // An item set before the list loaded stays selected, in place of the default.
        for (int i = 0; selectedItem != null && i < items.size(); i++) {
            if (items.get(i).getId().equals(selectedItem.getId())) {
                defaultSelected = i;
            }
        }
        // A preset or default selection goes through setSelectedIndex too, so itemsCallback fires
        // once as soon as the list loads.
        if (defaultSelected > -1) {
            setSelectedIndex(defaultSelected);
        }
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimbritDialog.with(getContext())
                        .builder
                        .title(mTitle)

                        .btnSelector(R.drawable.dialog_selector_ok, DialogAction.NEUTRAL)
                        .neutralText("Aceptar")
                        .positiveText("")
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The neutral "Aceptar" press is passed on as a click on the
                                // positive action button, whose text is emptied above.
                                dialog.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                            }
                        })
                        .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // which is negative when no item is checked; the current selection
                                // is then kept, and returning true accepts the dialog either way.
                                if (which >= 0) {
                                    setSelectedIndex(which);
                                }
                                return true;

                            }
                        })
                        .items(items)
                        .show();

            }
        });
    }

}
