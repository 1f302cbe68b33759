/*
 * Turns a layout resource id and its inflated root view into the matching binding. The layout id
 * is first translated to a local number, and the root's tag is checked before the binding class is
 * built. getLayoutId answers the reverse question from a tag, and convertBrIdToString names a
 * variable id. Unknown ids and tags give null or 0 rather than an error; only a known layout with
 * a missing or wrong tag throws.
 */
package com.dornevik.handreader;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dornevik.handreader.databinding.ActivityMainBindingImpl;
import com.dornevik.handreader.databinding.PassingItemRowBindingImpl;

import java.util.HashMap;

/**
 * The app's mapper, as the data binding compiler generates it: maps each data binding layout to
 * its binding class, checking the tag the layout's root carries.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, and
     * getDataBinder reads 0 as a layout that is not this app's.
     */
    private static final int LAYOUT_ACTIVITYMAIN = 1;

    private static final int LAYOUT_PASSINGITEMROW = 2;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    private static final HashMap<String, Integer> LAYOUT_ID_BY_TAG = new HashMap<>(2);

    private static final SparseArray<String> BR_NAMES = new SparseArray<>(3);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.passing_item_row, LAYOUT_PASSINGITEMROW);
        LAYOUT_ID_BY_TAG.put("layout/activity_main_0", R.layout.activity_main);
        LAYOUT_ID_BY_TAG.put("layout/passing_item_row_0", R.layout.passing_item_row);
        BR_NAMES.put(BR._all, "_all");
        BR_NAMES.put(BR.item, "item");
        BR_NAMES.put(BR.viewModel, "viewModel");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For example, R.layout.passing_item_row gives 2, while any other layout id gives 0 and
        // falls through to null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYMAIN:
                    if ("layout/activity_main_0".equals(tag)) {
                        return new ActivityMainBindingImpl(component, view);
                    }
                    // A known layout whose root carries a different tag throws here instead of
                    // returning null.
                    throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
                case LAYOUT_PASSINGITEMROW:
                    if ("layout/passing_item_row_0".equals(tag)) {
                        return new PassingItemRowBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for passing_item_row is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout of the app has a merge root, the only case with several root views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        Integer layoutId = LAYOUT_ID_BY_TAG.get(tag);
        // For example, "layout/activity_main_0" gives R.layout.activity_main, and an unknown tag
        // gives 0 just as a null one does.
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // For example, BR.viewModel, which is 2, gives "viewModel"; SparseArray returns null for
        // any id not put in the static block.
        return BR_NAMES.get(localId);
    }
}
