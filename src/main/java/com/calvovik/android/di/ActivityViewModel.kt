/*
 * Fragment extension for a lazy activity-scoped view model. Its factory finds by reflection the
 * AppComponent method that returns the requested class and calls it on injector.
 */
package com.calvovik.android.di

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * A view model scoped to the activity, made by the [AppComponent] getter that returns its type.
 */
inline fun <reified VM : ViewModel> Fragment.activityViewModel(): Lazy<VM> = activityViewModels {
    object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // first throws NoSuchElementException when no method returns exactly modelClass.
            val getter = AppComponent::class.java.methods.first { it.returnType == modelClass }
            return modelClass.cast(getter.invoke(injector))!!
        }
    }
}
