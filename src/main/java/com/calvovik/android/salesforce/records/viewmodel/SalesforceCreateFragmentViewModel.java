/*
 * Backs one create-form screen. The first CreateData given to init triggers loading of the form
 * items through SalesforceCreateAdapterData. After that, every field edit, removal and
 * suggested-person choice is passed on to that same adapter-data object, which holds the form
 * state. save() emits a signal that asks the adapter data to save and exposes the outcome through
 * getSaveStatus. Form and save results come through only while their LiveData are observed.
 */
package com.calvovik.android.salesforce.records.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.salesforce.records.form.SalesforceCreateAdapterData;
import com.calvovik.android.salesforce.records.form.SalesforceCreateAdapterData.SalesforceFormData;
import com.calvovik.android.salesforce.records.viewmodel.SalesforceCreateActivityViewModel.CreateData;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmRecordTypeDTO;

import java.util.List;
import java.util.Set;

public class SalesforceCreateFragmentViewModel extends AndroidViewModel {

    /**
     * Set once, by init. Its value decides which form is loaded.
     */
    private MutableLiveData<CreateData> mCreateData = new MutableLiveData<>();
    /**
     * Holds the form state that is edited. The delegating methods below only forward calls to it.
     */
    private SalesforceCreateAdapterData mAdapterData;
    private LiveData<Resource<SalesforceFormData>> mFormData;
    private MutableLiveData<Void> mShouldSave;
    private LiveData<ConsumableResource<SaveStatus>> mSaveStatus;

    public SalesforceCreateFragmentViewModel(@NonNull Application application) {
        super(application);

        mAdapterData = new SalesforceCreateAdapterData(application);
        // Form loading starts only after init has given a CreateData and getFormData has an active
        // observer.
        mFormData = Transformations.switchMap(mCreateData, fetchFormData());
        mShouldSave = new MutableLiveData<>();
        // Each emission of mShouldSave calls doSave again and replaces the previous save source,
        // so only the latest save reaches observers.
        mSaveStatus = Transformations.switchMap(mShouldSave, doSave());
    }

    public void init(CreateData createData) {
        // The first CreateData is kept; repeated calls do not reload the form.
        if (mCreateData.getValue() == null) {
            mCreateData.setValue(createData);
        }
    }

    public LiveData<Resource<SalesforceFormData>> getFormData() {
        return mFormData;
    }

    public LiveData<ConsumableResource<SaveStatus>> getSaveStatus() {
        return mSaveStatus;
    }

    public boolean hasUnsavedChanges() {
        return mAdapterData.hasUnsavedChanges();
    }

    public void setShowRequiredFieldsOnly(boolean showRequired) {
        mAdapterData.setShowRequiredFieldsOnly(showRequired);
    }

    public void setCheckboxFieldChanged(String fieldName) {
        mAdapterData.setCheckboxFieldChanged(fieldName);
    }

    public void setReferenceField(int index, List<CrmDataDTO> references, boolean relatedToUpdated) {
        mAdapterData.setReferenceField(index, references, relatedToUpdated);
    }

    public void setSuggestedPerson(CrmPersonDTO suggestedPerson) {
        mAdapterData.setSuggestedPerson(suggestedPerson);
    }

    public void setPickListField(int fieldIndex, int selectedPosition) {
        mAdapterData.setPickListField(fieldIndex, selectedPosition);
    }

    public void setMultiPickListField(int fieldIndex, Set<Integer> selectedPositions) {
        mAdapterData.setMultiPickListField(fieldIndex, selectedPositions);
    }

    public void removeItem(int section, int endFrom) {
        mAdapterData.removeItem(section, endFrom);
    }

    public void setDateTimeField(int itemIndex, int year, int month, int date, int hour, int minute, int second,  boolean dayOnly) {
        mAdapterData.setDateTimeField(itemIndex, year, month, date, hour, minute, second, dayOnly);
    }

    public List<CrmPersonDTO> getSuggestedPersons() {
        // Read from the current CreateData at call time; null before init.
        return mCreateData.getValue() != null ? mCreateData.getValue().suggestedPersons : null;
    }

    public void save() {
        // The value is Void, so it is always null. setValue still counts as a new emission, and
        // that is what starts each save. Like any setValue call, it must run on the main thread.
        mShouldSave.setValue(null);
    }

    public void resetContactRole() {
        mAdapterData.resetContactRole();
    }

    private Function<CreateData, LiveData<Resource<SalesforceFormData>>> fetchFormData() {
        return new Function<CreateData, LiveData<Resource<SalesforceFormData>>>() {
            @Override
            public LiveData<Resource<SalesforceFormData>> apply(CreateData input) {
                // Object type 6 builds its form from the already created record
                if (input.objectType == 6) {
                    // Builds the form from the created record passed in, with a blank record type,
                    // no many-who, no suggested persons and no task fields.
                    return mAdapterData.loadListItems(input.objectType, new CrmRecordTypeDTO(),
                            false, null, input.createdRecord, null);
                } else {
                    // For any other type, the form uses the record type, many-who flag, suggested
                    // persons and task fields gathered by the activity view model.
                    return mAdapterData.loadListItems(input.objectType, input.selectedRecordType,
                            input.isManyWho, input.suggestedPersons, null, input.taskFields);
                }
            }
        };
    }

    private Function<Void, LiveData<ConsumableResource<SaveStatus>>> doSave() {
        return new Function<Void, LiveData<ConsumableResource<SaveStatus>>>() {
            @Override
            public LiveData<ConsumableResource<SaveStatus>> apply(Void input) {
                return mAdapterData.doSave();
            }
        };
    }
}
