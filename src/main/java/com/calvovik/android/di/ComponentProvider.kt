/*
 * Implemented by the application object to expose the shared AppComponent.
 */
package com.calvovik.android.di

interface ComponentProvider {

    val component: AppComponent

}
