/*
 * Pushes values from MainViewModel's LiveData into the status views of activity_main. A dirty
 * bitmask records what changed: setViewModel sets bit 5, and each observed LiveData change sets
 * its own bit through onFieldChange. invalidateAll sets bit 6 for a full rebind. executeBindings
 * takes and clears the mask under the object lock, re-registers observers for the affected
 * LiveData, and calls the utils DataBindingUtil adapters only for views whose inputs are dirty.
 */
package com.dornevik.handreader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dornevik.handreader.R;

public class ActivityMainBindingImpl extends ActivityMainBinding  {

    /**
     * Null because this layout has no included layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots in the bindings array: slots 4 to 14 are views that are only
        // referenced by id, while slots 0 to 3 hold the root and the three bound status views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.contextMenuIcon, 4);
        sViewsWithIds.put(R.id.textview_fileinfo, 5);
        sViewsWithIds.put(R.id.text_passings, 6);
        sViewsWithIds.put(R.id.textview_uniquepassings, 7);
        sViewsWithIds.put(R.id.textview_lastpassing, 8);
        sViewsWithIds.put(R.id.textView, 9);
        sViewsWithIds.put(R.id.textView2, 10);
        sViewsWithIds.put(R.id.textView3, 11);
        sViewsWithIds.put(R.id.darkHeader, 12);
        sViewsWithIds.put(R.id.divider, 13);
        sViewsWithIds.put(R.id.passings_recycler_view, 14);
    }
    // bits 0-4: live data fields, bit 5: view model, bit 6: full rebind
    private long mDirtyFlags = -1L;

    /**
     * 15 is the total number of slots, 0 through 14, and mapBindings walks root to fill them.
     */
    public ActivityMainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 5 is the number of LiveData slots used by updateLiveDataRegistration and
        // onFieldChange (ids 0 to 4). The casts map slots to fields, for example slot 0 to
        // rootLayout, 1 to the connect status, 2 to the queue status and 3 to the GPS status.
        super(bindingComponent, root, 5
            , (android.widget.ImageView) bindings[4]
            , (android.view.View) bindings[12]
            , (android.view.View) bindings[13]
            , (androidx.recyclerview.widget.RecyclerView) bindings[14]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[5]
            , (com.dornevik.handreader.activities.main.ui.RelativeTimeTextView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[7]
            );
        // Clears the tags on the bound views once mapping has located them, then records this
        // binding on the root view.
        this.rootLayout.setTag(null);
        this.textviewStatusConnect.setTag(null);
        this.textviewStatusGps.setTag(null);
        this.textviewStatusQueue.setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first pass binds all views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Plain assignment of 0x40 is enough, because bit 6 is inside every group mask (0x67,
        // 0x68, 0x70 and 0x7f), so all three groups rebind.
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the mask under the same lock its writers use. Any set bit counts as pending,
        // including the all-ones starting value.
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
        // 2 is this binding's id for the view model, the same id passed to notifyPropertyChanged.
        // Any other id is ignored and reported with false.
        if (2 == variableId) {
            setViewModel((com.dornevik.handreader.activities.main.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.dornevik.handreader.activities.main.MainViewModel ViewModel) {
        // Bit 5 (0x20) is in all three group masks, so a new or null view model makes
        // executeBindings re-read and re-register every LiveData.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        // Notifies property listeners first; the view update itself waits for the requested
        // rebind.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration: 0 GPS state, 1 SNTP state,
        // 2 GPS seconds passed, 3 connection status, 4 upload queue count. An unknown id returns
        // false, so no rebind follows.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelGpsState((androidx.lifecycle.MutableLiveData<com.dornevik.handreader.activities.main.enums.GpsState>) object, fieldId);
            case 1 :
                return onChangeViewModelSntpState((androidx.lifecycle.MutableLiveData<com.dornevik.handreader.activities.main.enums.SntpState>) object, fieldId);
            case 2 :
                return onChangeViewModelGpsSecondsPassed((androidx.lifecycle.MutableLiveData<java.lang.Long>) object, fieldId);
            case 3 :
                return onChangeViewModelConnectionStatus((androidx.lifecycle.MutableLiveData<com.dornevik.handreader.data.models.ConnectionStatus>) object, fieldId);
            case 4 :
                return onChangeViewModelUploadQueueCount((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelGpsState(androidx.lifecycle.MutableLiveData<com.dornevik.handreader.activities.main.enums.GpsState> ViewModelGpsState, int fieldId) {
        // fieldId 0 means the LiveData value as a whole changed; only then is bit 0 (0x1) set, and
        // true returned so a rebind is requested.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSntpState(androidx.lifecycle.MutableLiveData<com.dornevik.handreader.activities.main.enums.SntpState> ViewModelSntpState, int fieldId) {
        // Same pattern as above, on bit 1 (0x2).
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGpsSecondsPassed(androidx.lifecycle.MutableLiveData<java.lang.Long> ViewModelGpsSecondsPassed, int fieldId) {
        // Same pattern as above, on bit 2 (0x4).
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelConnectionStatus(androidx.lifecycle.MutableLiveData<com.dornevik.handreader.data.models.ConnectionStatus> ViewModelConnectionStatus, int fieldId) {
        // Same pattern as above, on bit 3 (0x8), which only the connection group mask 0x68
        // includes.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUploadQueueCount(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelUploadQueueCount, int fieldId) {
        // Same pattern as above, on bit 4 (0x10). This source is read-only LiveData, unlike the
        // other four.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes a snapshot of the mask and clears it under the lock, so a change that arrives
        // during this pass sets a fresh bit and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.dornevik.handreader.activities.main.MainViewModel viewModel = mViewModel;
        androidx.lifecycle.MutableLiveData<com.dornevik.handreader.activities.main.enums.GpsState> viewModelGpsState = null;
        com.dornevik.handreader.activities.main.enums.SntpState viewModelSntpStateGetValue = null;
        java.lang.Long viewModelGpsSecondsPassedGetValue = null;
        com.dornevik.handreader.activities.main.enums.GpsState viewModelGpsStateGetValue = null;
        java.lang.Integer viewModelUploadQueueCountGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewModelUploadQueueCount = null;
        androidx.lifecycle.MutableLiveData<com.dornevik.handreader.activities.main.enums.SntpState> viewModelSntpState = null;
        androidx.lifecycle.MutableLiveData<java.lang.Long> viewModelGpsSecondsPassed = null;
        androidx.lifecycle.MutableLiveData<com.dornevik.handreader.data.models.ConnectionStatus> viewModelConnectionStatus = null;
        com.dornevik.handreader.data.models.ConnectionStatus viewModelConnectionStatusGetValue = null;

        // 0x7f covers bits 0 to 6, meaning anything dirty at all.
        if ((dirtyFlags & 0x7fL) != 0) {


            // 0x67 is bits 0, 1, 2, 5 and 6. For example, if only GPS seconds change, the mask is
            // 0x4: it enters this group but neither the 0x68 group nor the 0x70 group.
            if ((dirtyFlags & 0x67L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getGpsState()
                        viewModelGpsState = viewModel.getGpsState();
                        // read viewModel.getSntpState()
                        viewModelSntpState = viewModel.getSntpState();
                        // read viewModel.getGpsSecondsPassed()
                        viewModelGpsSecondsPassed = viewModel.getGpsSecondsPassed();
                    }
                    // Runs even when viewModel is null, so each slot is registered to the current
                    // LiveData or to null, not left on an old one.
                    updateLiveDataRegistration(0, viewModelGpsState);
                    updateLiveDataRegistration(1, viewModelSntpState);
                    updateLiveDataRegistration(2, viewModelGpsSecondsPassed);


                    // getValue can be null before a value is posted, and such nulls are passed on
                    // to the adapters.
                    if (viewModelGpsState != null) {
                        // read viewModel.getGpsState().getValue()
                        viewModelGpsStateGetValue = viewModelGpsState.getValue();
                    }
                    if (viewModelSntpState != null) {
                        // read viewModel.getSntpState().getValue()
                        viewModelSntpStateGetValue = viewModelSntpState.getValue();
                    }
                    if (viewModelGpsSecondsPassed != null) {
                        // read viewModel.getGpsSecondsPassed().getValue()
                        viewModelGpsSecondsPassedGetValue = viewModelGpsSecondsPassed.getValue();
                    }
            }
            // 0x68 is bits 3, 5 and 6: a connection status change, a new view model, or a full
            // rebind.
            if ((dirtyFlags & 0x68L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getConnectionStatus()
                        viewModelConnectionStatus = viewModel.getConnectionStatus();
                    }
                    updateLiveDataRegistration(3, viewModelConnectionStatus);


                    if (viewModelConnectionStatus != null) {
                        // read viewModel.getConnectionStatus().getValue()
                        viewModelConnectionStatusGetValue = viewModelConnectionStatus.getValue();
                    }
            }
            // 0x70 is bits 4, 5 and 6: a queue count change, a new view model, or a full rebind.
            if ((dirtyFlags & 0x70L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getUploadQueueCount()
                        viewModelUploadQueueCount = viewModel.getUploadQueueCount();
                    }
                    updateLiveDataRegistration(4, viewModelUploadQueueCount);


                    if (viewModelUploadQueueCount != null) {
                        // read viewModel.getUploadQueueCount().getValue()
                        viewModelUploadQueueCountGetValue = viewModelUploadQueueCount.getValue();
                    }
            }
        }
        // The GPS status view takes the GPS state, the SNTP state and the seconds passed together,
        // so a change in any one of them redraws it. safeUnbox turns a null Long into 0.
        if ((dirtyFlags & 0x67L) != 0) {

            com.dornevik.handreader.utils.DataBindingUtil.setTimeSyncText(this.textviewStatusGps, viewModelGpsStateGetValue, viewModelSntpStateGetValue, androidx.databinding.ViewDataBinding.safeUnbox(viewModelGpsSecondsPassedGetValue));
        }
        if ((dirtyFlags & 0x70L) != 0) {

            // A null queue count reaches the adapter as 0.
            com.dornevik.handreader.utils.DataBindingUtil.setQueueCount(this.textviewStatusQueue, androidx.databinding.ViewDataBinding.safeUnbox(viewModelUploadQueueCountGetValue));
        }
        if ((dirtyFlags & 0x68L) != 0) {

            // Color and text come from the same status value in the same pass, so they cannot
            // disagree. A null status is passed through to both adapters.
            com.dornevik.handreader.utils.DataBindingUtil.setConnectionColor(this.textviewStatusConnect, viewModelConnectionStatusGetValue);
            com.dornevik.handreader.utils.DataBindingUtil.setConnectionText(this.textviewStatusConnect, viewModelConnectionStatusGetValue);
        }
    }
}
