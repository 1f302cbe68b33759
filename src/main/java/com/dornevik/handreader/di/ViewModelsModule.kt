/*
 * Registers a Koin module that builds MainViewModel from four arguments resolved from the
 * container.
 */
package com.dornevik.handreader.di

import com.dornevik.handreader.activities.main.MainViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelsModule = module {
    viewModel {
        MainViewModel(get(), get(), get(), get())
    }
}
