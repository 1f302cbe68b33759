/*
 * Holds typed references to the views of the activity_main layout and to the MainViewModel they
 * display. It offers static factories that inflate that layout or attach to an existing view tree.
 * The concrete subclass passes every view to the protected constructor and implements
 * setViewModel, and getViewModel returns whatever that setter last stored. The inflate overloads
 * without a component, and bind(View), pass DataBindingUtil's default component to the deprecated
 * overloads, which do the work through ViewDataBinding.
 */
package com.dornevik.handreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dornevik.handreader.R;
import com.dornevik.handreader.activities.main.MainViewModel;
import com.dornevik.handreader.activities.main.ui.RelativeTimeTextView;

@SuppressWarnings("unchecked")
public abstract class ActivityMainBinding extends ViewDataBinding {

    /**
     * Null until setViewModel runs; the subclass's executeBindings reads its LiveData getters from
     * here.
     */
    @Bindable
    protected MainViewModel mViewModel;
    @NonNull
    public final ImageView contextMenuIcon;
    @NonNull
    public final View darkHeader;
    @NonNull
    public final View divider;
    @NonNull
    public final RecyclerView passingsRecyclerView;
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final TextView textPassings;
    @NonNull
    public final TextView textView;
    @NonNull
    public final TextView textView2;
    @NonNull
    public final TextView textView3;
    @NonNull
    public final TextView textviewFileinfo;
    /**
     * Typed as the app's RelativeTimeTextView rather than a plain TextView, so code using this
     * field can reach that view's own methods.
     */
    @NonNull
    public final RelativeTimeTextView textviewLastpassing;
    @NonNull
    public final TextView textviewStatusConnect;
    @NonNull
    public final AppCompatTextView textviewStatusGps;
    @NonNull
    public final TextView textviewStatusQueue;
    @NonNull
    public final TextView textviewUniquepassings;
    protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView contextMenuIcon, View darkHeader, View divider, RecyclerView passingsRecyclerView,
        ConstraintLayout rootLayout, TextView textPassings, TextView textView, TextView textView2,
        TextView textView3, TextView textviewFileinfo, RelativeTimeTextView textviewLastpassing,
        TextView textviewStatusConnect, AppCompatTextView textviewStatusGps,
        TextView textviewStatusQueue, TextView textviewUniquepassings) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contextMenuIcon = contextMenuIcon;
        this.darkHeader = darkHeader;
        this.divider = divider;
        this.passingsRecyclerView = passingsRecyclerView;
        this.rootLayout = rootLayout;
        this.textPassings = textPassings;
        this.textView = textView;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textviewFileinfo = textviewFileinfo;
        this.textviewLastpassing = textviewLastpassing;
        this.textviewStatusConnect = textviewStatusConnect;
        this.textviewStatusGps = textviewStatusGps;
        this.textviewStatusQueue = textviewStatusQueue;
        this.textviewUniquepassings = textviewUniquepassings;
    }

    /**
     * The implementation stores the model, marks it dirty and requests a rebind, so the views
     * change on the next binding pass rather than inside this call.
     */
    public abstract void setViewModel(@Nullable MainViewModel viewModel);

    @Nullable
    public MainViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * root and attachToRoot follow LayoutInflater.inflate: root supplies layout parameters, and
     * attachToRoot adds the inflated tree to it.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The layout is fixed to R.layout.activity_main, and component may be null.
        return (ActivityMainBinding)ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Inflates with a null root and attachToRoot false, so the returned tree has no parent and
        // no parent layout parameters.
        return (ActivityMainBinding)ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
    }

    /**
     * The view must be the root of an activity_main hierarchy that is already inflated.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
        // Resolves the binding for this layout id on the given view, and casts the result to this
        // type.
        return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
    }
}
