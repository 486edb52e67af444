/*
 * Lets a fragment reach the AppComponent through its activity's application object.
 */
@file:JvmName("ComponentProviderKt")

package com.calvovik.android.di

import androidx.fragment.app.Fragment

val Fragment.injector: AppComponent
    get() {
        return (activity?.application as ComponentProvider).component
    }
