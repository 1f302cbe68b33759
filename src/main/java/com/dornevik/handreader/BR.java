/*
 * Fixed ids for the layout variables; the app's DataBinderMapperImpl maps these same ids back to
 * their names.
 */
package com.dornevik.handreader;

/**
 * Ids of the layout variables, as the data binding compiler generates them; the *BindingImpl
 * classes use the same numbers in setVariable and notifyPropertyChanged.
 */
public class BR {
    public static final int _all = 0;

    public static final int item = 1;

    public static final int viewModel = 2;
}
