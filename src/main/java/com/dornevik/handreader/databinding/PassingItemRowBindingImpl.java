/*
 * Shows one PassingMinimal in a row. setItem stores the item and sets dirty bit 0, and
 * invalidateAll sets bit 1. executeBindings then writes the item's index to the number view and to
 * the row root, its chip code to the text view, and the item itself to the timestamp adapter. No
 * LiveData is observed, so changes inside an item after binding show only when setItem or
 * invalidateAll runs again.
 */
package com.dornevik.handreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class PassingItemRowBindingImpl extends PassingItemRowBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No ids are mapped because all four views, the root and three text views in slots 0 to 3,
        // are located as bound views.
        sViewsWithIds = null;
    }
    /**
     * Kept privately because the row root also receives the passing number.
     */
    @NonNull
    private final ConstraintLayout mboundView0;
    // bit 0: item, bit 1: full rebind
    private long mDirtyFlags = -1L;

    public PassingItemRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 slots: the root plus the three text views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private PassingItemRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        this.itemNum.setTag(null);
        this.itemText.setTag(null);
        this.itemTimestamp.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-rebind bit. It falls within the 0x3 test in executeBindings.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is this binding's id for the item. Any other id returns false and changes nothing.
        if (1 == variableId) {
            setItem((com.dornevik.handreader.data.PassingMinimal) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable com.dornevik.handreader.data.PassingMinimal Item) {
        this.mItem = Item;
        synchronized(this) {
            // Sets bit 0 before notifying, so the requested rebind sees the new item as dirty.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, every notification returns false and triggers no rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a setItem call during binding leaves its bit
            // set for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String javaLangStringItemMappedChipCode = null;
        com.dornevik.handreader.data.PassingMinimal item = mItem;
        java.lang.Long itemMappedIndex = null;

        // 0x3 is bit 0 or bit 1, and both lead to the same work: a full rebind and a new item
        // re-read identical values.
        if ((dirtyFlags & 0x3L) != 0) {



                // For a null item, the chip code and index stay null, and safeUnbox below turns
                // the index into 0.
                if (item != null) {
                    // read item.getChipCode()
                    javaLangStringItemMappedChipCode = item.getChipCode();
                    // read item.getIndex()
                    itemMappedIndex = item.getIndex();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            com.dornevik.handreader.utils.DataBindingUtil.setPassingNumber(this.itemNum, androidx.databinding.ViewDataBinding.safeUnbox(itemMappedIndex));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemText, javaLangStringItemMappedChipCode);
            // Receives the whole item, which may be null, rather than a single field.
            com.dornevik.handreader.utils.DataBindingUtil.setTime(this.itemTimestamp, item);
            // The root gets the same unboxed index as itemNum.
            com.dornevik.handreader.utils.DataBindingUtil.setPassingNumber(this.mboundView0, androidx.databinding.ViewDataBinding.safeUnbox(itemMappedIndex));
        }
    }
}
