/*
 * Lets the user reorder, add and remove the favorite Salesforce object types of the current
 * organization, then save them. onResume fills the adapter's list from local storage, the picker's
 * result resets which objects it holds, and dragging a row's handle reorders it through the
 * ItemTouchHelper. Saving passes the adapter's list to the activity-scoped view model, and this
 * fragment observes that view model's result LiveData. On success the list is also stored locally
 * and the fragment backs out. The host activity must implement RIQPreferenceController because the
 * add action goes through it.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.prefs.RIQPreferenceController;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SalesforceFavoriteObjectTypesFragment extends Fragment {

  private SalesforceObjectsAdapter mAdapter;
  private ProgressDialog mProgress;
  /**
   * Last selection returned by the picker, or null until one returns; it is handed back to the
   * picker and reapplied on every resume.
   */
  private ArrayList<SalesforceCrmObject> mSelectedObjects;
  /**
   * Reset in onCreateView, so each new view reads the stored favorites once and later resumes keep
   * the user's unsaved edits.
   */
  private boolean mObjectsLoaded;

  private RIQPreferenceController mController;

  private SalesforceFavoriteObjectTypesViewModel mSalesforceFavoriteObjectTypesViewModel;

  /**
   * Only a dialog that is showing gets dismissed and dropped, so calling this with no dialog does
   * nothing.
   */
  private void dismissProgress() {
    if (mProgress != null && mProgress.isShowing()) {
      mProgress.dismiss();
      mProgress = null;
    }
  }

  /**
   * Overwrites mProgress without dismissing the old dialog, which is why the observer always calls
   * dismissProgress first.
   */
  private void showProgress(String msg) {
    mProgress = new ProgressDialog(getContext());
    mProgress.setInverseBackgroundForced(true);
    mProgress.setIndeterminate(true);
    mProgress.setCancelable(false);
    mProgress.setMessage(msg);
    mProgress.show();
  }

  public static SalesforceFavoriteObjectTypesFragment newInstance() {
    return new SalesforceFavoriteObjectTypesFragment();
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(R.string.favorite_objects);

    // Loads the stored favorites once per created view, then reapplies any picker selection so it
    // survives the load.
    if (!mObjectsLoaded) {
      List<SalesforceCrmObject> objects = SalesforceMetadata
          .getFavoriteObjects(getActivity(), RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId());
      mAdapter.updateObjects(objects);
      mObjectsLoaded = true;
    }

    // Runs after the load so a picker result (onActivityResult comes before onResume) is not wiped
    // out by the stored favorites.
    if (mSelectedObjects != null) {
      mAdapter.appendAndRemoveObjects(mSelectedObjects);
    }
  }

  private void save() {
    String dataSourceId = RIQDefaultSharedPreferences.getInstance(getActivity()).getOrganizationId();
    // The adapter's live list is used, in display order.
    List<SalesforceCrmObject> favoriteObjects = mAdapter.mObjects;
    // Without an organization id nothing is sent and only the failure toast appears.
    if (dataSourceId != null) {
      mSalesforceFavoriteObjectTypesViewModel.saveFavoriteObjectTypes(dataSourceId, favoriteObjects);
    } else {
      Toast.makeText(getContext(), R.string.failed_to_save_favorite_objects, Toast.LENGTH_SHORT)
          .show();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Fails fast at attach time, because the add action calls mController and would otherwise fail
    // later.
    if (context instanceof RIQPreferenceController) {
      mController = (RIQPreferenceController) context;
    } else {
      throw new RuntimeException(context.toString()
                                 + " must implement RIQPreferenceController");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    mController = null;
  }

  /**
   * Consumed resources are skipped, so a value delivered again to a new observer does not repeat
   * the toast or the back navigation. Status 0 is never consumed, so it can show the saving dialog
   * again.
   */
  private final Observer<ConsumableResource<Boolean>> mSaveFavoriteObjectTypesResultObserver = new Observer<ConsumableResource<Boolean>>() {

    @Override
    public void onChanged(ConsumableResource<Boolean> saveSalesforceProfileResultResource) {
      if (saveSalesforceProfileResultResource == null || saveSalesforceProfileResultResource.isConsumed()) {
        return;
      }
      switch (saveSalesforceProfileResultResource.mStatus) {
        case 0:
          dismissProgress();
          showProgress(getString(R.string.saving_favorites));
          break;

        case 1:
          dismissProgress();
          // On success the adapter's list, as it stands when the result arrives, is written to
          // local storage. Success and failure both leave the screen.
          if (saveSalesforceProfileResultResource.getValueAndConsume()) {
              SalesforceMetadata.saveFavoriteObjects(getContext(),
                                                   RIQDefaultSharedPreferences.getInstance(getActivity())
                                                        .getOrganizationId(), mAdapter.mObjects);

          } else {
            Toast.makeText(getContext(), R.string.failed_to_save_favorite_objects, Toast.LENGTH_SHORT)
                .show();
          }
          getActivity().onBackPressed();
          break;
        // After a connection warning the user stays on the screen with the edits intact and can
        // save again.
        case 2:
          dismissProgress();
          saveSalesforceProfileResultResource.getValueAndConsume();
          Toast.makeText(getContext(), getString(R.string.no_internet_connection_warning_msg), Toast.LENGTH_SHORT)
              .show();
          break;
        // Statuses 3 to 7 share the generic failure toast and keep the screen open. Statuses
        // outside 0 to 7 are ignored.
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          dismissProgress();
          saveSalesforceProfileResultResource.getValueAndConsume();
          Toast.makeText(getContext(), R.string.failed_to_save_favorite_objects, Toast.LENGTH_SHORT)
              .show();
          break;
      }
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Scoped to the activity, so a save still in flight reports to this fragment's next instance
    // after a configuration change.
    mSalesforceFavoriteObjectTypesViewModel = ViewModelProviders.of(getActivity())
                                                      .get(SalesforceFavoriteObjectTypesViewModel.class);

    LiveDataUtils.reObserve(mSalesforceFavoriteObjectTypesViewModel.getSaveFavoriteObjectTypesResultLiveData(),
                            this, mSaveFavoriteObjectTypesResultObserver);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call onCreateOptionsMenu is never invoked and the add and save actions do not
    // appear.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.salesforce_objects, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_add_objects:
        TrackingClient.logClick("action_edit_objects", "SalesforceFavObjectTypes");
        // Request code 1 must match the case in onActivityResult. The previous selection, possibly
        // null, is passed along.
        mController.showSalesforceObjectPickerForReceiver(this, mSelectedObjects, 1);
        return true;

      case R.id.action_save_objects:
        TrackingClient.logClick("action_save_objects", "SalesforceFavObjectTypes");
        // Falls out of the switch and returns false after saving.
        save();
    }
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    TrackingClient.logPageView("SalesforceFavObjectTypes");
    View view = inflater.inflate(R.layout.fragment_salesforce_favorite_object_types, container, false);
    RecyclerView favObjTypeList = (RecyclerView) view.findViewById(R.id.favorite_object_type_list);
    favObjTypeList.setHasFixedSize(true);
    favObjTypeList.setLayoutManager(new WorkaroundLinearLayoutManager(getActivity()));
    // Built before the adapter because every view holder needs it to start a drag from its handle.
    ItemTouchHelper touchHelper = new ItemTouchHelper(new DragSwipeTouchHelperCallback());
    touchHelper.attachToRecyclerView(favObjTypeList);
    mAdapter = new SalesforceObjectsAdapter(touchHelper);
    // Forces the next onResume to load stored favorites into this new adapter.
    mObjectsLoaded = false;
    favObjTypeList.setAdapter(mAdapter);

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled picker leaves the list unchanged.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    switch (requestCode) {
      case 1:
        // The key must match the one the picker writes. The selection then becomes the exact set
        // of favorites.
        mSelectedObjects = data.getParcelableArrayListExtra("selected_objects");
        mAdapter.appendAndRemoveObjects(mSelectedObjects);
        break;
    }
  }

  @Override
  public void onDestroyView() {
    // Dismissed before the view goes away so the dialog does not outlive the window.
    dismissProgress();
    super.onDestroyView();
  }

  private static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
    public TextView mNameView;
    public ItemTouchHelper mItemTouchHelper;

    public ViewHolder(View itemView, ItemTouchHelper itemTouchHelper) {
      super(itemView);
      mItemTouchHelper = itemTouchHelper;
      mNameView = (TextView) itemView.findViewById(R.id.sfdc_object_name);

      View handle = itemView.findViewById(R.id.sfdc_object_handle);
      // Only the handle starts a drag, so the row's text does not react to touch this way.
      handle.setOnTouchListener(this);
    }

    public void onItemSelected() {
      itemView.setBackgroundColor(Color.LTGRAY);
    }

    public void onItemClear() {
      // Zero is fully transparent, which removes the drag highlight.
      itemView.setBackgroundColor(0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      int id = view.getId();
      if (id == R.id.sfdc_object_handle) {
        if (motionEvent.getActionMasked() ==
            MotionEvent.ACTION_DOWN) {
          // Starts the drag as soon as the handle is pressed, with no long press. Returning false
          // lets normal touch handling continue.
          mItemTouchHelper.startDrag(ViewHolder.this);
        }
      }
      return false;
    }
  }

  private class DragSwipeTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

    public DragSwipeTouchHelperCallback() {
      // Rows can be dragged up and down. Swipe directions are zero.
      super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
      TrackingClient.logClick("drag_reorder", "SalesforceFavObjectTypes");
      // Moves the item in the adapter's list as the row passes each target. Returning true tells
      // the helper the move was applied.
      mAdapter.onItemMove(viewHolder.getAdapterPosition(),
                          target.getAdapterPosition());
      return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      // do nothing for the moment
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
      // We only want the active item
      if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
        ((ViewHolder) viewHolder).onItemSelected();
      }

      super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      super.clearView(recyclerView, viewHolder);

      ((ViewHolder) viewHolder).onItemClear();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState,
                            boolean isCurrentlyActive) {
      if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
        // Fade out the view as it is swiped out of the parent's bounds
        final float alpha =
            1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
        viewHolder.itemView.setAlpha(alpha);
        viewHolder.itemView.setTranslationX(dX);
      } else {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                          isCurrentlyActive);
      }
    }
  }

  private class SalesforceObjectsAdapter
      extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The favorites exactly as shown. save and the result observer read this list directly, so its
     * order is the saved order.
     */
    private List<SalesforceCrmObject> mObjects = new ArrayList<>();
    public ItemTouchHelper mItemTouchHelper;

    public SalesforceObjectsAdapter(ItemTouchHelper itemTouchHelper) {
      mItemTouchHelper = itemTouchHelper;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater
          .from(parent.getContext())
          .inflate(R.layout.salesforce_favorite_object_item, parent,
                   false);
      return new ViewHolder(v, mItemTouchHelper);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      SalesforceCrmObject object = mObjects.get(position);
      holder.mNameView.setText(object.mName);
    }

    @Override
    public int getItemCount() {
      return mObjects.size();
    }

    /**
     * A null list shows as empty.
     */
    public void updateObjects(List<SalesforceCrmObject> objects) {
      mObjects.clear();
      if (objects != null) {
        mObjects.addAll(objects);
      }
      notifyDataSetChanged();
    }

    /**
     * Adjacent swaps shift the rows in between by one place. For example, moving 0 to 2 in
     * [A,B,C,D] gives [B,A,C,D] and then [B,C,A,D], which matches the single notifyItemMoved
     * animation.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
      if (fromPosition < toPosition) {
        for (int i = fromPosition; i < toPosition; i++) {
          Collections.swap(mObjects, i, i + 1);
        }
      } else {
        for (int i = fromPosition; i > toPosition; i--) {
          Collections.swap(mObjects, i, i - 1);
        }
      }
      notifyItemMoved(fromPosition, toPosition);
      return true;
    }

    /**
     * Existing items keep their order and new ones are appended in selection order, with contains
     * using equals. For example, current [A,B,C] with selection [C,D] becomes [A,B,C,D] and then
     * [C,D]. An empty selection clears the list.
     */
    public void appendAndRemoveObjects(List<SalesforceCrmObject> selectedObjects) {
      for (SalesforceCrmObject o : selectedObjects) {
        if (!mObjects.contains(o)) {
          mObjects.add(o);
        }
      }

      // Removal goes through the iterator so the list can shrink during the loop without a
      // ConcurrentModificationException.
      Iterator<SalesforceCrmObject> it = mObjects.iterator();
      while (it.hasNext()) {
        SalesforceCrmObject obj = it.next();
        if (!selectedObjects.contains(obj)) {
          it.remove();
        }
      }

      notifyDataSetChanged();
    }
  }
}
