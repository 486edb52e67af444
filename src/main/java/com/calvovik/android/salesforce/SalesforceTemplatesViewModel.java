/*
 * Keeps the stack of opened template folders in a ViewModel so it outlives configuration changes;
 * the top is the current folder, or null at the root.
 */
package com.calvovik.android.salesforce;

import androidx.lifecycle.ViewModel;

import com.calvovik.crmprovider.dto.client.CrmDataDTO;

import java.util.Stack;

public class SalesforceTemplatesViewModel extends ViewModel {
    private Stack<CrmDataDTO> mFolderStack = new Stack<>();

    void addFolderToStack(CrmDataDTO folder) {
        mFolderStack.push(folder);
    }

    void popStack() {
        mFolderStack.pop();
    }

    CrmDataDTO getTopFolder() {
        return mFolderStack.empty() ? null : mFolderStack.peek();
    }
}
