/*
 * Turns a list of BottomSheetItem objects into a bottom sheet menu and reports the user's choice
 * to a listener found on the target fragment or, failing that, on the host context. The factory
 * methods put the title, items, mode, picker id, listener interface class and optional extra
 * parameters into the arguments Bundle. onAttach reads the mode and resolves the listener, and
 * onCreateDialog reads the rest and builds the list. In standard and single-select mode a tap
 * finds an annotated method on the listener interface by reflection, calls it and closes the
 * sheet. In multi-select mode taps toggle each item's mSelected flag, and the save button reports
 * the selected positions.
 */
package com.calvovik.android.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvovik.android.R;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A {@link BottomSheetDialogFragment} that acts as a list menu from which the user can pick an item.
 *
 * <p/>
 * <h3>Example Usage</h3>
 * <pre>
 *
 *      BottomSheetDialogFragmentPicker.newStandardInstance(title, items, this.getClass(), id, null).
 *                 show(getFragmentManager(), BottomSheetDialogFragmentPicker.class.getName());
 *
 * </pre>
 * <p/>
 * <p> </p>
 *
 * @param <T> The type of the callback listener. T should extend
 *            {@link BaseBottomSheetDialogListener} and it's callbacks should have the following defined in a callback method
 *            <ul>
 *            <li>{@link BottomSheetCallback} annotation - to trigger the method (with corresponding value or name)</li>
 *            <li>One or more parameters annotated with {@link BottomSheetParameter} with supported values</li>
 *            </ul>
 *            BottomSheetItems can be generated through resources with {@link BottomSheetItem#fromArrayResources}.
 */
public class BottomSheetDialogFragmentPicker<T extends BaseBottomSheetDialogListener>
        extends BottomSheetDialogFragment
        implements DialogInterface.OnShowListener, BottomSheetRecyclerAdapter.RecyclerViewListener, View.OnClickListener {

    /**
     * Caps the sheet height as a fraction of the screen height; for example, a 2000 px tall screen
     * gives a limit of round(2000 * 0.75) = 1500 px.
     */
    private static final float DIALOG_SCREEN_HEIGHT_PERCENTAGE = 0.75f;

    private static final String TAG = "BottomSheetDialog";

    /**
     * Keys into the arguments Bundle. newInstance writes them, and onAttach and onCreateDialog
     * read them back, so both sides must use the same key.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CALLBACK_CLASS = "callback";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_PICKER_ID = "id";
    private static final String ARG_CALLBACK_PARAMS = "callback_params";

    /**
     * The adapter's view holders switch on these same values to choose between the end icon and
     * the check mark.
     */
    protected static final int MODE_STANDARD = 0;
    protected static final int MODE_SINGLE_SELECT = 1;
    protected static final int MODE_MULTI_SELECT = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {MODE_STANDARD, MODE_SINGLE_SELECT, MODE_MULTI_SELECT})
    protected @interface BottomSheetPickerMode {
    }

    /**
     * Assigned at the end of onCreateDialog and used only in onShow, which runs after it.
     */
    private BottomSheetBehavior<View> mBehavior;

    private View mViewContainer;

    private ArrayList<BottomSheetItem> mBottomSheetItems;
    private BottomSheetRecyclerAdapter mBottomSheetRecyclerAdapter;
    /**
     * Used for two things: casting the host to the listener in onAttach, and finding annotated
     * callback methods by reflection in doCallback.
     */
    private Class<T> mInterfaceClass;
    private T mListener;
    private int mPickerId;
    @BottomSheetPickerMode
    private int mPickerType;

    // the maximum height of the dialog
    private int mDialogMaxHeight;

    /**
     * Stays null when no extra parameters were given, and is then passed as null to any parameter
     * annotated with PARAMETERS.
     */
    private Parcelable mCallbackParams;

    /**
     * BottomSheet where user can choose one item in list.
     */
    public static <T extends BaseBottomSheetDialogListener> BottomSheetDialogFragmentPicker<T> newStandardInstance(String title, ArrayList<BottomSheetItem> items, Class<T> interfaceClass, int id, Parcelable callbackParams) {
        // Each tap calls the matching callback and closes the sheet, and no save button is shown.
        return newInstance(title, items, interfaceClass, MODE_STANDARD, id, callbackParams);
    }

    /**
     * BottomSheet where user can choose one item in list and the selected item is marked with a check mark.
     */
    public static <T extends BaseBottomSheetDialogListener> BottomSheetDialogFragmentPicker<T> newSingleSelectInstance(String title, ArrayList<BottomSheetItem> items, Class<T> interfaceClass, int id, Parcelable callbackParams) {
        // Behaves like the standard picker; only the adapter's rendering differs, showing the
        // check mark on items whose mSelected is set.
        return newInstance(title, items, interfaceClass, MODE_SINGLE_SELECT, id, callbackParams);
    }

    /**
     * BottomSheet where user can choose multiple items in list and item is automatically highlighted.
     */
    public static <T extends BaseMultiSelectListener> BottomSheetDialogFragmentPicker<T> newMultiSelectInstance(String title, ArrayList<BottomSheetItem> items, Class<T> interfaceClass, int id, Parcelable callbackParams) {
        // The BaseMultiSelectListener bound on T is what lets onClick cast the listener to that
        // interface when save is pressed.
        return newInstance(title, items, interfaceClass, MODE_MULTI_SELECT, id, callbackParams);
    }

    /**
     * @param title          String to display as title
     * @param items          A list of {@link BottomSheetItem}
     * @param pickerType     Picker mode MODE_STANDARD, MODE_SINGLE_SELECT or MODE_MULTI_SELECT
     * @param pickerId       An ID to distinguish the picker. This is returned with callback listener.
     * @param callbackParams Extra paramaeters to pass to callback listener
     * @param <T>            The type of the callback listener
     * @return {@link BottomSheetDialogFragmentPicker}
     */
    private static <T extends BaseBottomSheetDialogListener> BottomSheetDialogFragmentPicker<T> newInstance(String title, ArrayList<BottomSheetItem> items, Class<T> interfaceClass, @BottomSheetPickerMode int pickerType, int pickerId, Parcelable callbackParams) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_TYPE, pickerType);
        args.putInt(ARG_PICKER_ID, pickerId);
        // A Class object is Serializable, so it can travel in the Bundle and survive the fragment
        // being recreated.
        args.putSerializable(ARG_CALLBACK_CLASS, interfaceClass);
        args.putParcelableArrayList(ARG_ITEMS, items);
        // When the key is absent, onCreateDialog's getParcelable returns null, which gives the
        // same result as storing null.
        if (callbackParams != null) {
            args.putParcelable(ARG_CALLBACK_PARAMS, callbackParams);
        }
        // All state goes into the arguments rather than the constructor, so the framework can
        // recreate the fragment with its no-argument constructor and still find its data.
        BottomSheetDialogFragmentPicker<T> fragment = new BottomSheetDialogFragmentPicker<>();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("Cannot get arguments to set listener");
        }
        // The mode is read here, before onCreateDialog needs it to build the adapter and decide
        // whether to show the save button.
        mPickerType = args.getInt(ARG_TYPE, MODE_STANDARD);
        mInterfaceClass = (Class<T>) args.getSerializable(ARG_CALLBACK_CLASS);

        if (mInterfaceClass == null) {
            throw new RuntimeException("Interface class cannot be null");
        }

        // A target fragment takes priority over the hosting activity context, so a fragment can
        // receive the callbacks for a picker it opened.
        try {
            if (getTargetFragment() != null) {
                mListener = mInterfaceClass.cast(getTargetFragment());
            } else {
                mListener = mInterfaceClass.cast(context);
            }
        } catch (ClassCastException e) {
            throw new RuntimeException("Unable to set listener, activity should implement the interface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog bottomSheetDialog = super.onCreateDialog(savedInstanceState);
        mViewContainer = View.inflate(getContext(), R.layout.bottom_sheet_standard, null);

        // Id, items and extra parameters are read again each time the dialog is built, so they
        // come from the Bundle even after the fragment is recreated.
        mPickerId = getArguments().getInt(ARG_PICKER_ID);
        mBottomSheetItems = getArguments().getParcelableArrayList(ARG_ITEMS);
        mCallbackParams = getArguments().getParcelable(ARG_CALLBACK_PARAMS);

        RecyclerView listView = mViewContainer.findViewById(R.id.bottom_sheet_list_view);
        listView.setLayoutManager(new WorkaroundLinearLayoutManager(getContext()));
        mBottomSheetRecyclerAdapter = new BottomSheetRecyclerAdapter(getContext(), mPickerType, mBottomSheetItems, this);
        listView.setAdapter(mBottomSheetRecyclerAdapter);

        TextView titleTextView = mViewContainer.findViewById(R.id.bottom_sheet_title);
        View titleDivider = mViewContainer.findViewById(R.id.bottom_sheet_title_divider);
        String title = getArguments().getString(ARG_TITLE);
        // A null or empty title hides both the title text and the divider below it.
        if (TextUtils.isEmpty(title)) {
            titleTextView.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
        } else {
            titleTextView.setText(title.toUpperCase(Locale.getDefault()));
        }

        View saveTextView = mViewContainer.findViewById(R.id.bottom_sheet_save);
        saveTextView.setOnClickListener(this);

        View cancelTextView = mViewContainer.findViewById(R.id.bottom_sheet_cancel);
        cancelTextView.setOnClickListener(this);

        // Only multi-select needs an explicit save, because the other modes finish on the first
        // item tap.
        if (mPickerType != MODE_MULTI_SELECT) {
            saveTextView.setVisibility(View.GONE);
        }

        bottomSheetDialog.setContentView(mViewContainer);
        // The sheet cannot be cancelled by the user directly; the cancel button calls
        // Dialog.cancel(), which still runs the cancel listener registered below.
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setOnShowListener(this);
        // Routes cancellation to onCancel, which in turn notifies the listener.
        bottomSheetDialog.setOnCancelListener(this);
        // Computes the height limit now, and onShow applies it once the content has been measured.
        mDialogMaxHeight = Math.round(ViewUtil.getScreenSize(getContext()).y * DIALOG_SCREEN_HEIGHT_PERCENTAGE);

        // This must come after setContentView, because only then does the container have the sheet
        // parent that BottomSheetBehavior.from looks up.
        mBehavior = BottomSheetBehavior.from((View) mViewContainer.getParent());

        return bottomSheetDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Tells the listener which picker was dismissed without a choice.
        mListener.onCancelled(mPickerId);
    }

    @Override
    public void onShow(@SuppressWarnings("NullableProblems") DialogInterface dialog) {
        // The peek height and the container height are set to the smaller of the content height
        // and the cap; for example, 900 px of content under a 1500 px cap gives 900, while 2400 px
        // of content gives 1500 and the list scrolls.
        int finalHeight = Math.min(mDialogMaxHeight, mViewContainer.getHeight());
        mBehavior.setPeekHeight(finalHeight);
        mViewContainer.getLayoutParams().height = finalHeight;

        // Keeps the sheet from being dragged off the screen, so it can only close through an item
        // tap, save or cancel.
        mBehavior.setHideable(false);
    }

    /**
     * Returns the indices of every item whose mSelected is set, including items created as already
     * selected, and an empty set when none are.
     */
    private Set<Integer> getSelectedItems() {
        Set<Integer> selectedItems = new HashSet<>();
        for (int i = 0; i < mBottomSheetItems.size(); i++) {
            if (mBottomSheetItems.get(i).mSelected) {
                selectedItems.add(i);
            }
        }
        return selectedItems;
    }

    /**
     * Flips the flag on the shared item object and asks the adapter to rebind that row, so its
     * check mark appears or disappears.
     */
    private void toggleMultiSelectItem(int position) {
        BottomSheetItem item = mBottomSheetItems.get(position);
        item.mSelected = !item.mSelected;
        mBottomSheetRecyclerAdapter.notifyItemChanged(position);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_sheet_cancel:
                getDialog().cancel();
                break;
            case R.id.bottom_sheet_save:
                // The save button is hidden outside multi-select mode, so reaching here in another
                // mode throws. In multi-select mode the factory's bound on T makes the cast below
                // hold.
                if (mPickerType != MODE_MULTI_SELECT) {
                    throw new RuntimeException("Save should not be visible with picker type");
                }
                ((BaseMultiSelectListener) mListener).onSaveMultiSelect(mPickerId, getSelectedItems());
                // dismiss() is used here rather than cancel(), so onCancelled is not also sent
                // after a save.
                getDialog().dismiss();
                break;
            default:
        }
    }

    @Override
    public void onListItemClick(int position) {
        // Called by the adapter's view holder with the tapped row index.
        switch (mPickerType) {
            case MODE_STANDARD:
            case MODE_SINGLE_SELECT:
                doCallback(position);
                // The sheet closes only after the callback has returned.
                dismiss();
                break;
            case MODE_MULTI_SELECT:
                // The sheet stays open here, and the selection is only reported when save is
                // pressed.
                toggleMultiSelectItem(position);
                break;
            default:
                break;
        }
    }

    /**
     * Picks one annotated method on the listener interface for the tapped item, fills its
     * arguments and invokes it. The first pass matches on a non-zero callback value, the second on
     * the callback name when the value is zero, and the last falls back to a catch-all method. For
     * example, an item with value 5 runs the method annotated with value 5 even when a catch-all
     * exists.
     */
    private void doCallback(int position) {
        BottomSheetItem bottomSheetItem = mBottomSheetItems.get(position);
        // check if methods contain annotation with value
        Method listMethod = null;

        // getMethods returns the interface's public methods, including inherited ones, in no fixed
        // order. When several catch-all methods exist, which one is kept depends on that order.
        Method[] methods = mInterfaceClass.getMethods();
        Method anyListMethod = null;

        for (Method method : methods) {
            BottomSheetCallback methodListPicker = method.getAnnotation(BottomSheetCallback.class);
            if (methodListPicker != null) {
                // The first branch matches the exact non-zero value and stops the search. The
                // second branch remembers a method whose annotation keeps both defaults, value 0
                // and an empty name, as the catch-all.
                if (bottomSheetItem.mCallbackValue != BottomSheetItem.DEFAULT_NON_TINTED_COLOR
                        && methodListPicker.value() == bottomSheetItem.mCallbackValue) {
                    listMethod = method;
                    break;
                } else if (methodListPicker.value() == BottomSheetCallback.DEFAULT_VALUE
                        && TextUtils.equals(methodListPicker.name(), BottomSheetCallback.EMPTY)) {
                    anyListMethod = method;
                }
            }
        }

        // check for method with name now
        if (listMethod == null) {
            // Runs only for items whose callback value is 0, comparing the item's name with the
            // annotation's name. An item with an empty name can therefore match a catch-all
            // annotation here.
            for (Method method : methods) {
                BottomSheetCallback methodListPicker = method.getAnnotation(BottomSheetCallback.class);
                if (methodListPicker != null &&
                        (bottomSheetItem.mCallbackValue == BottomSheetItem.DEFAULT_NON_TINTED_COLOR
                                && TextUtils.equals(bottomSheetItem.mCallbackName, methodListPicker.name()))) {
                    listMethod = method;
                    break;
                }
            }
        }

        // no method with name or value
        if (listMethod == null) {
            // Falls back to the catch-all method, which stays null when the interface declares
            // none.
            listMethod = anyListMethod;
        }

        // Reaching here means no method matched by value or name and no catch-all exists.
        if (listMethod == null) {
            throw new RuntimeException("Method with annotation " + bottomSheetItem.mCallbackValue + " (or " + bottomSheetItem.mCallbackName + ") not found in listener "
                    + mInterfaceClass.getName() + " without a default callback");
        }

        // check for params in method and fill them up
        ArrayList<Object> parameters = new ArrayList<>();
        // Arguments are added in parameter order, one for each parameter annotated with a known
        // BottomSheetParameter value. The callback's parameters should all carry such an
        // annotation so the count matches the method signature.
        Annotation[][] annotationParameters = listMethod.getParameterAnnotations();
        for (Annotation[] anns : annotationParameters) {
            for (Annotation ann : anns) {
                if (ann instanceof BottomSheetParameter) {
                    switch (((BottomSheetParameter) ann).value()) {
                        case BottomSheetParameter.PICKER_ID:
                            parameters.add(mPickerId);
                            break;
                        case BottomSheetParameter.POSITION:
                            parameters.add(position);
                            break;
                        case BottomSheetParameter.LIST_ITEM:
                            parameters.add(bottomSheetItem);
                            break;
                        case BottomSheetParameter.PARAMETERS:
                            parameters.add(mCallbackParams);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        try {
            // An exception thrown inside the callback arrives as InvocationTargetException and is
            // rethrown wrapped, keeping the original as the cause.
            listMethod.invoke(mListener, parameters.toArray());
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Method " + listMethod.getName() + " cannot be invoked on " + mListener.getClass().getSimpleName(), e);
        }
    }

}
