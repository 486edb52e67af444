/*
 * Loads the buildings for an account and exposes them as a filtered list resource. Setting the
 * account starts a fetch through switchMap. A MediatorLiveData then rebuilds the list whenever
 * either the fetch result or the filter text changes, so a new filter reuses the last response
 * without fetching again. Data only arrives after init has supplied an account.
 */
package com.android.calendar.event.rooms

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap

import com.calvovik.android.R
import com.calvovik.android.data.model.ConferenceBuilding
import com.calvovik.android.data.model.Resource
import com.calvovik.android.data.network.NetworkResponse
import com.calvovik.android.ui.common.Section

class BuildingsViewModel(
        application: Application,
        private val repository: MeetingRoomRepository
) : AndroidViewModel(application) {

    private val mAccountName = MutableLiveData<String>()
    private val mBuildingFilter = MutableLiveData<String?>()
    /**
     * Each new account name replaces the previous fetch source, so only the latest account's
     * response reaches the mediator.
     */
    private val mNetworkBuildingsLiveData = mAccountName.switchMap { accountName ->
        liveData {
            emit(
                repository.fetchBuildings(accountName)
            )
        }
    }
    private val mFilteredBuildingsLiveData = MediatorLiveData<Resource<List<BuildingData>>>()

    fun getBuildingListData(): LiveData<Resource<List<BuildingData>>> = mFilteredBuildingsLiveData

    init {
        mFilteredBuildingsLiveData.addSource(mNetworkBuildingsLiveData) { response ->
            mFilteredBuildingsLiveData.value = getFilteredBuildings(response, mBuildingFilter.value)
        }
        mFilteredBuildingsLiveData.addSource(mBuildingFilter) { filter ->
            mFilteredBuildingsLiveData.value = getFilteredBuildings(mNetworkBuildingsLiveData.value, filter)
        }
    }

    private fun getFilteredBuildings(response: NetworkResponse<List<ConferenceBuilding>>?, filter: String?)
            : Resource<List<BuildingData>> = when (response) {
        // No response yet is reported as loading.
        null -> Resource.loading(null)
        is NetworkResponse.Success -> {
            val buildings = response.data
            // An empty or null filter gives a header with the all-buildings title followed by
            // every building. Any other filter keeps only buildings whose name contains it,
            // ignoring case, with no header; for example "nor" keeps "North Hall".
            val items = if (filter.isNullOrEmpty()) {
                listOf(BuildingData.Header(Section(
                    title = getApplication<Application>().getString(R.string.all_buildings)
                ))) + buildings.map { BuildingData.Item(it) }
            } else {
                buildings.filter { it.name.contains(filter, true) }
                    .map { BuildingData.Item(it) }
            }
            Resource.success(items)
        }
        is NetworkResponse.Error -> Resource.error(response.error, null, null)
    }

    fun init(account: String) {
        // Passing the same account again does nothing and keeps the current list, while a new
        // account posts loading at once.
        if (account != mAccountName.value) {
            mAccountName.value = account
            mFilteredBuildingsLiveData.value = Resource.loading(null)
        }
    }

    fun setFilter(filter: String) {
        mBuildingFilter.value = filter
    }

    fun getFilter(): String? {
        return mBuildingFilter.value
    }
}
