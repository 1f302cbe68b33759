/*
 * A closed set of singleton states for the main screen, so a `when` over them can be exhaustive.
 */
package com.dornevik.handreader.activities.main

sealed class MainScreenState {
    object None : MainScreenState()
    object Working : MainScreenState()
    object NewFileCreated : MainScreenState()
    object NewFileSynced : MainScreenState()
    object OnClear : MainScreenState()

}
