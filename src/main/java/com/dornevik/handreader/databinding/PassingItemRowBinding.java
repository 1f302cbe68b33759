/*
 * Holds typed references to the three text views of the passing_item_row layout and the
 * PassingMinimal item they show. It offers static factories to inflate that layout or attach to an
 * existing view. The subclass implements setItem, and getItem returns the last item set. The
 * overloads without a component pass DataBindingUtil's default component to the deprecated ones.
 */
package com.dornevik.handreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dornevik.handreader.R;
import com.dornevik.handreader.data.PassingMinimal;

@SuppressWarnings("unchecked")
public abstract class PassingItemRowBinding extends ViewDataBinding {

    /**
     * Null until setItem runs.
     */
    @Bindable
    protected PassingMinimal mItem;
    @NonNull
    public final TextView itemNum;
    @NonNull
    public final TextView itemText;
    @NonNull
    public final TextView itemTimestamp;
    /**
     * The subclass passes 0 for _localFieldCount because this row observes no LiveData.
     */
    protected PassingItemRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView itemNum, TextView itemText, TextView itemTimestamp) {
        super(_bindingComponent, _root, _localFieldCount);
        this.itemNum = itemNum;
        this.itemText = itemText;
        this.itemTimestamp = itemTimestamp;
    }

    public abstract void setItem(@Nullable PassingMinimal item);

    @Nullable
    public PassingMinimal getItem() {
        return mItem;
    }

    /**
     * root and attachToRoot follow LayoutInflater.inflate.
     */
    @NonNull
    public static PassingItemRowBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PassingItemRowBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (PassingItemRowBinding)ViewDataBinding.<PassingItemRowBinding>inflateInternal(inflater, R.layout.passing_item_row, root, attachToRoot, component);
    }

    @NonNull
    public static PassingItemRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PassingItemRowBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // With a null root, the row comes back detached and without parent layout parameters.
        return (PassingItemRowBinding)ViewDataBinding.<PassingItemRowBinding>inflateInternal(inflater, R.layout.passing_item_row, null, false, component);
    }

    /**
     * The view must be the root of an inflated passing_item_row.
     */
    @NonNull
    public static PassingItemRowBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PassingItemRowBinding bind(@NonNull View view, @Nullable Object component) {
        return (PassingItemRowBinding)bind(component, view, R.layout.passing_item_row);
    }
}
