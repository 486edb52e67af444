/*
 * Tracks selected CRM records, grouped first by record type and then by record id, so two DTOs
 * with the same type and getId() count as one selection. Reads return either a live view of one
 * type, fresh lists per type, or one flat list whose records get their data type set to their type
 * key; set copies another instance's selection into this one.
 */
package com.calvovik.android.data.model;

import com.calvovik.crmprovider.dto.client.CrmDataDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SalesforceSelectedRecords {
    /**
     * Outer HashMap from type to an inner map from id to record; addRecord makes the inner maps
     * LinkedHashMaps, so each type keeps the order records were first added.
     */
    private Map<String, Map<String, CrmDataDTO>> mSelectedRecordsByTypeToRecordById = new HashMap<>();

    /**
     * Creates the inner map on first use of a type. Adding an id already present replaces the
     * stored DTO but keeps its original position.
     */
    public void addRecord(String recordType, CrmDataDTO dto) {
        if (!mSelectedRecordsByTypeToRecordById.containsKey(recordType)) {
            mSelectedRecordsByTypeToRecordById.put(recordType, new LinkedHashMap<String, CrmDataDTO>());
        }

        Map<String, CrmDataDTO> selectedRecordsById = mSelectedRecordsByTypeToRecordById.get(recordType);
        selectedRecordsById.put(dto.getId(), dto);
    }

    /**
     * Leaves the inner map in place even when it becomes empty; getSelectedRecordsByRecordType
     * skips such types.
     */
    public void removeRecord(String recordType, CrmDataDTO dto) {
        if (!mSelectedRecordsByTypeToRecordById.containsKey(recordType)) {
            return;
        }

        Map<String, CrmDataDTO> selectedRecordsById = mSelectedRecordsByTypeToRecordById.get(recordType);
        selectedRecordsById.remove(dto.getId());
    }

    public boolean isRecordSelected(String recordType, CrmDataDTO dto) {
        Map<String, CrmDataDTO> selectedRecordsById = mSelectedRecordsByTypeToRecordById.get(recordType);
        if (selectedRecordsById == null) {
            return false;
        }

        return selectedRecordsById.containsKey(dto.getId());
    }

    /**
     * Sums inner-map sizes across types; e.g. two contacts and one lead give 3.
     */
    public int getSelectedRecordsCount() {
        int selectedRecordsCount = 0;
        for (Map<String, CrmDataDTO> selectedRecordsById : mSelectedRecordsByTypeToRecordById.values()) {
            selectedRecordsCount += selectedRecordsById.values().size();
        }
        return selectedRecordsCount;
    }

    /**
     * Returns the inner map's values view, so it reflects later changes and removing from it
     * removes the selection; an unknown type gives an immutable empty list.
     */
    public Collection<CrmDataDTO> getSelectedRecordsOfType(String recordType) {
        Map<String, CrmDataDTO> selectedRecordsById = mSelectedRecordsByTypeToRecordById.get(recordType);
        if (selectedRecordsById != null) {
            return selectedRecordsById.values();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Copies each type's records into a new list and leaves out types whose inner map is empty,
     * such as after every record of a type was removed.
     */
    public Map<String, List<CrmDataDTO>> getSelectedRecordsByRecordType() {
        Map<String, List<CrmDataDTO>> selectedRecordsByRecordType = new HashMap<>();
        for(Map.Entry<String, Map<String, CrmDataDTO>> entry : mSelectedRecordsByTypeToRecordById.entrySet()) {
            List<CrmDataDTO> selectedRecordList =  new ArrayList<>(entry.getValue().values());
            if (!selectedRecordList.isEmpty()) {
                selectedRecordsByRecordType.put(entry.getKey(), selectedRecordList);
            }
        }
        return selectedRecordsByRecordType;
    }

    /**
     * Overwrites each stored record's data type with its type key before collecting it, so the
     * DTOs held here are changed, not copies. Types come out in HashMap order.
     */
    public List<CrmDataDTO> getAllSelectedRecords() {
        List<CrmDataDTO> allSelectedRecords = new ArrayList<>();
        for (Map.Entry<String, Map<String, CrmDataDTO>> entry : mSelectedRecordsByTypeToRecordById.entrySet()) {
            String recordType = entry.getKey();
            Collection<CrmDataDTO> selectedRecords = entry.getValue().values();
            for (CrmDataDTO selectedRecord : selectedRecords) {
                selectedRecord.setDataType(recordType);
            }
            allSelectedRecords.addAll(selectedRecords);
        }

        return allSelectedRecords;
    }

    Map<String, Map<String, CrmDataDTO>> get() {
        return mSelectedRecordsByTypeToRecordById;
    }

    /**
     * Clears first, so a null argument leaves this selection empty. Only the maps are copied; both
     * instances still hold the same DTO objects.
     */
    public void set(SalesforceSelectedRecords selected) {
        mSelectedRecordsByTypeToRecordById.clear();

        // Inner maps are copied so the two instances don't share state
        Map<String, CrmDataDTO> innerMap;

        if (selected != null) {
            for (Map.Entry<String, Map<String, CrmDataDTO>> entry : selected.get().entrySet()) {
                innerMap = new HashMap<>(entry.getValue());
                mSelectedRecordsByTypeToRecordById.put(entry.getKey(), innerMap);
            }
        }
    }

    public void clear() {
        mSelectedRecordsByTypeToRecordById.clear();
    }
}
