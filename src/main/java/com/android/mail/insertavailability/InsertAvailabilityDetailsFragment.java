/*
 * Edits the title, description and location of an availability event and lists its chosen start
 * times. All of this data is kept in one EventRequestDTO, loaded from the arguments Bundle or
 * created empty. onCreateView fills the fields from that DTO before attaching the text watchers,
 * so only edits the user makes flow back into it. Title edits, location changes and time removals
 * each push the whole DTO to the parent's Listener, while description edits are stored without
 * notifying the parent. The title hint, a required mark followed by the title word, moves between
 * a label above the field and the field itself depending on focus and content.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.ui.UIUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InsertAvailabilityDetailsFragment extends Fragment implements View.OnFocusChangeListener,
        View.OnClickListener, InsertAvailabilityDetailsUpdateableFragmentListener, TextWatcher  {
    /**
     * Implemented by the parent fragment; onMeetingDetailsChanged receives this fragment's own DTO
     * object after each change.
     */
    public interface Listener {
        void onMeetingDetailsChanged(EventRequestDTO eventRequestDTO);
        void onSearchForLocation();
    }

    private Listener mListener;
    /**
     * The single holder of the event data shown here; it is never null after onCreate.
     */
    private EventRequestDTO mEventRequestDTO;
    private EditText mMeetingTitleEditText;
    private EditText mMeetingDescriptionEditText;
    private TextView mHintTextView;
    /**
     * Built once in onCreateView and reused by onFocusChange for both the label and the field
     * hint.
     */
    private CharSequence mHintCharSequence;
    /**
     * Bold span applied to the first part of the location text.
     */
    private CustomTypefaceSpan mCustomSpanBold;
    private TextView mMeetingLocationLabel;
    private TextView mMeetingLocationHintLabel;
    private ImageView mMeetingLocationIcon;
    /**
     * Holds one child view per start time, in sorted order. Child index i matches index i of the
     * DTO's start-time list, which removeSelectedTimeItem depends on.
     */
    private LinearLayout mSelectedTimesViewList;
    private View mSelectedTimesContainer;

    /**
     * Parcels the DTO into the arguments so the same event is restored if the system recreates the
     * fragment.
     */
    public static InsertAvailabilityDetailsFragment newInstance(EventRequestDTO eventRequestDTO) {
        InsertAvailabilityDetailsFragment insertAvailabilityCreateEventFragment
                = new InsertAvailabilityDetailsFragment();
        int bundleCapacity = 1;
        Bundle args = new Bundle(bundleCapacity);
        args.putParcelable("event_request_dto", eventRequestDTO);

        insertAvailabilityCreateEventFragment.setArguments(args);
        return insertAvailabilityCreateEventFragment;
    }

    /**
     * The parent fragment must implement Listener, or attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof InsertAvailabilityDetailsFragment.Listener) {
            mListener = (InsertAvailabilityDetailsFragment.Listener) getParentFragment();
        } else {
            throw new RuntimeException("Unable to set listener, activity should implement the interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        TypefaceUtil typefaceUtil = TypefaceUtil.getInstance(getContext());
        Typeface boldTypeface = typefaceUtil.getTypeface(getString(R.string.font_primary_bold));

        mCustomSpanBold = new CustomTypefaceSpan(boldTypeface);
        if (getArguments() != null) {
            mEventRequestDTO = getArguments().getParcelable("event_request_dto");
        }
        // A missing Bundle or a null parcel falls back to an empty DTO, so later code uses it
        // without null checks.
        if (mEventRequestDTO == null) {
            mEventRequestDTO = new EventRequestDTO();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insert_availability_details,
                container, false);

        view.findViewById(R.id.insert_availability_details_location_container)
                .setOnClickListener(this);
        mMeetingLocationLabel = (TextView) view.findViewById(
                R.id.insert_availability_details_location_label);
        mMeetingLocationHintLabel = (TextView) view.findViewById(
                R.id.insert_availability_details_location_hint);
        mMeetingLocationIcon = (ImageView) view.findViewById(
                R.id.insert_availability_details_location_image);
        mMeetingTitleEditText = (EditText) view.findViewById(
                R.id.insert_availability_details_title_edit_text);
        mMeetingDescriptionEditText = (EditText) view.findViewById(
                R.id.insert_availability_details_description_edit_text);
        mHintTextView = (TextView) view.findViewById(
                R.id.insert_availability_details_title_hint);
        mSelectedTimesViewList = (LinearLayout) view.findViewById(
                R.id.insert_availability_details_selected_times_linear_layout);
        mSelectedTimesContainer = view.findViewById(
                R.id.insert_availability_details_selected_times_container);

        // An ImageSpan draws its drawable within the drawable's bounds, so the bounds are set to
        // the intrinsic size first; without this the mark would have zero size.
        Drawable requiredMark = ContextCompat.getDrawable(getContext(),
                R.drawable.ic_required_mark_padded_6_valencia);
        requiredMark.setBounds(0, 0, requiredMark.getIntrinsicWidth(),
                requiredMark.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(requiredMark, ImageSpan.ALIGN_BASELINE);
        Typeface regularTypeface = TypefaceUtil.getInstance(getContext())
                .getTypeface(getContext().getString(R.string.font_primary_regular));

        mMeetingTitleEditText.setTypeface(regularTypeface);
        mMeetingDescriptionEditText.setTypeface(regularTypeface);
        // Also writes the location back into the DTO and sets whether the location icon is
        // clickable.
        updateMeetingLocationLabel(mEventRequestDTO.getLocation());
        // Text is set before the watchers are added below, so filling the fields does not trigger
        // onTextChanged or notify the listener.
        mMeetingTitleEditText.setText(mEventRequestDTO.getEventTitle());
        mMeetingDescriptionEditText.setText(mEventRequestDTO.getDescription());
        mMeetingTitleEditText.setFocusable(true);

        // The leading asterisk is only a placeholder character. The span over index 0 to 1 draws
        // the required mark in its place, so the result is the mark followed by the title word.
        SpannableStringBuilder hintBuilder = new SpannableStringBuilder("*");
        hintBuilder.append(getString(R.string.title));
        hintBuilder.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mHintCharSequence = hintBuilder;

        mMeetingTitleEditText.setOnFocusChangeListener(this);
        mMeetingTitleEditText.addTextChangedListener(this);
        mMeetingDescriptionEditText.addTextChangedListener(this);

        // Called directly so the hint matches the initial focus state before any focus-change
        // event fires.
        onFocusChange(mMeetingTitleEditText, mMeetingTitleEditText.hasFocus());

        if (mMeetingTitleEditText.hasFocus()) {
            mMeetingTitleEditText.setSelection(mMeetingTitleEditText.length() - 1);
        }

        // Gets the DTO's own start-time list, which setSelectedTimes sorts in place.
        setSelectedTimes(mEventRequestDTO.getStartTimes());

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the selected-time item views, which hold this fragment as their click listener,
        // when the view hierarchy is torn down.
        if (mSelectedTimesViewList != null) {
            mSelectedTimesViewList.removeAllViews();
        }

        super.onDestroyView();
    }

    // OnFocusChangeListener methods
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When focused, the hint shows only in the label above the field. When unfocused, the
        // field's own hint is set, and the label shows the hint too unless the title is empty. So
        // an empty, unfocused title shows the hint only inside the field.
        if (hasFocus) {
            mHintTextView.setText(mHintCharSequence);
            mMeetingTitleEditText.setHint(null);
        } else {
            if (TextUtils.isEmpty(mMeetingTitleEditText.getText().toString())) {
                mHintTextView.setText(null);
            } else {
                mHintTextView.setText(mHintCharSequence);
            }
            mMeetingTitleEditText.setHint(mHintCharSequence);
        }
    }

    // TextWatcher methods
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    /**
     * Both fields share this watcher, so the focused field decides which DTO value s is written
     * to. A change while neither field has focus is not stored, and only title changes notify the
     * parent.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Select which textView is being edited
        if (mMeetingTitleEditText.hasFocus())  {
            mEventRequestDTO.setEventTitle(s.toString());

            if (mListener != null) {
                mListener.onMeetingDetailsChanged(mEventRequestDTO);
            }
        } else if (mMeetingDescriptionEditText.hasFocus()) {
            mEventRequestDTO.setDescription(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }

    // View.onClickListener methods
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Logs the click and lets the parent start a location search.
            case R.id.insert_availability_details_location_container:
                TrackingClient.logClick("btn_availability_edit_location",
                        "InsertAvailabilityDetailsFragment");
                if (mListener != null) {
                    mListener.onSearchForLocation();
                }
                break;

            // Reachable only while a location is set, because updateMeetingLocationLabel attaches
            // this click listener only in that case. It clears the location and reports the
            // change.
            case R.id.insert_availability_details_location_image:
                updateMeetingLocationLabel(null);

                if (mListener != null) {
                    mListener.onMeetingDetailsChanged(mEventRequestDTO);
                }
                break;

            // Selected-time item views are bound with this fragment as their listener. Any other
            // clicked view carrying a Long tag is taken to be one of them, and the tag is used as
            // its start time.
            default:
                if (v.getTag() != null && v.getTag() instanceof Long) {
                    TrackingClient.logClick("btn_availability_delete_selected_time",
                            "InsertAvailabilityDetailsFragment");
                    removeSelectedTimeItem((Long) v.getTag());
                }
                break;
        }
    }

    /**
     * Finds the first start time equal to the given one and removes both its view and its list
     * entry at the same index. This relies on setSelectedTimes having added the views in list
     * order. Example: with times [900, 1200, 1500] and tag 1200, child 1 and entry 1 are removed,
     * leaving [900, 1500]. A time that is not in the list changes nothing, but the listener is
     * still notified.
     */
    private void removeSelectedTimeItem(Long startTime) {
        List<Long> selectedStartTimeList = mEventRequestDTO.getStartTimes();

        for (int i = 0; i < selectedStartTimeList.size(); i++) {
            // Values are compared as primitives, since == on two Long objects would compare
            // references.
            if (startTime.longValue() == selectedStartTimeList.get(i).longValue()) {
                mSelectedTimesViewList.removeViewAt(i);
                selectedStartTimeList.remove(i);
                break;
            }
        }

        // The whole section is hidden once the last time is removed.
        if (selectedStartTimeList.isEmpty()) {
            mSelectedTimesViewList.setVisibility(View.GONE);
            mSelectedTimesContainer.setVisibility(View.GONE);
        }

        mEventRequestDTO.setStartTimes(selectedStartTimeList);

        if (mListener != null) {
            mListener.onMeetingDetailsChanged(mEventRequestDTO);
        }
    }

    /**
     * Only the location is copied from the update; the location label on screen is not redrawn
     * here.
     */
    @Override
    public void onEventRequestDTOUpdated(EventRequestDTO eventRequestDTO) {
        mEventRequestDTO.setLocation(eventRequestDTO.getLocation());
    }

    @Override
    public void onContactImageLoaderFinished(Map<String, String> attendeeImageUrlMap) {
        // Do nothing
    }

    @Override
    public void onAttendeesUpdated(Map<String, String> emailAttendeeNamesMap,
                                   List<String> attendeesWithAccessList,
                                   List<String> attendeesWithoutAccessList) {
        // Do nothing
    }

    /**
     * Stores the location in the DTO and switches the row between two states. With a location, the
     * text up to the first comma is bold, the hint label shows, and the icon becomes a close
     * button that clears the location. For example, "Room 4, Floor 2" bolds "Room 4". With null or
     * empty text, the label is blanked, the hint is hidden, a pin icon is shown and its click
     * listener is removed. Each state uses its own paddings.
     */
    private void updateMeetingLocationLabel(String location) {
        int spacingL = getResources().getDimensionPixelSize(R.dimen.padding_large);
        int spacingXL = getResources().getDimensionPixelSize(R.dimen.padding_extra_large);
        int spacingXXL = getResources().getDimensionPixelSize(R.dimen.padding_extra_extra_large);
        int meetingLocationPaddingTop = getResources().getDimensionPixelSize(
                R.dimen.meeting_details_location_padding_top);

        mEventRequestDTO.setLocation(location);

        if (!TextUtils.isEmpty(location)) {
            int indexOfComma = location.indexOf(",");
            // With no comma, the bold range covers the whole string.
            indexOfComma = indexOfComma == -1 ? location.length() : indexOfComma;
            mMeetingLocationLabel.setText(UIUtil.getBoldedString(location, mCustomSpanBold,
                    0, indexOfComma));
            mMeetingLocationHintLabel.setVisibility(View.VISIBLE);

            //set the paddings for the buttons
            mMeetingLocationLabel.setPaddingRelative(spacingXL, meetingLocationPaddingTop, 0, spacingXL);
            mMeetingLocationIcon.setImageDrawable(ContextCompat.getDrawable(
                    getContext(), R.drawable.ic_close_24_biscay));
            mMeetingLocationIcon.setPaddingRelative(spacingL, spacingXXL, spacingXXL, spacingL);
            mMeetingLocationIcon.setOnClickListener(this);
        } else {
            mMeetingLocationLabel.setText("");
            mMeetingLocationHintLabel.setVisibility(View.GONE);

            //set the paddings for the buttons
            mMeetingLocationLabel.setPaddingRelative(spacingXL, spacingXXL, 0, spacingXXL);
            mMeetingLocationIcon.setImageDrawable(ContextCompat.getDrawable(
                    getContext(), R.drawable.ic_location_pin_24_cadet_blue));
            mMeetingLocationIcon.setPaddingRelative(spacingL, spacingL, spacingXXL, spacingL);
            mMeetingLocationIcon.setOnClickListener(null);
        }
    }

    /**
     * Rebuilds the time list. An empty list hides the section and returns. Otherwise the list is
     * sorted ascending in place and one item view is added per time, in that order, each bound
     * with the event duration and with this fragment as click listener.
     */
    private void setSelectedTimes(List<Long> selectedStartTimeList) {
        if (selectedStartTimeList.isEmpty()) {
            mSelectedTimesViewList.setVisibility(View.GONE);
            mSelectedTimesContainer.setVisibility(View.GONE);
            return;
        }

        mSelectedTimesViewList.setVisibility(View.VISIBLE);
        mSelectedTimesContainer.setVisibility(View.VISIBLE);

        // Clears the old items first so a repeated call does not duplicate rows.
        mSelectedTimesViewList.removeAllViews();

        // Sorting fixes the child order that removeSelectedTimeItem matches by index.
        Collections.sort(selectedStartTimeList);

        for (Long startTime : selectedStartTimeList) {
            InsertAvailabilitySelectedTimeItemView selectedTimeItemView =
                    new InsertAvailabilitySelectedTimeItemView(getContext());
            //We need to pin listeners on clearing selected time views
            selectedTimeItemView.bind(startTime, mEventRequestDTO.getDuration(), this);
            mSelectedTimesViewList.addView(selectedTimeItemView);
        }
    }
}
