/*
 * A collapsible panel of checkbox filters in three sections (event types, collaborators, points of
 * contact), each led by an "all" box. onFinishInflate finds the sections and wires their boxes.
 * setReferencedUsers and setPointsOfContacts rebuild the added boxes, tagging each with an id that
 * the getters return when checked. Every check change sets a flag that expand() resets and
 * onClosed passes to the listener, so it learns whether the filters changed while the panel was
 * open.
 */
package com.calvovik.android.crm.elmstream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.calvovik.android.R;
import com.calvovik.android.ui.CollapsibleScrollView;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.UserPickerViewDTO;

import java.util.ArrayList;
import java.util.List;

public class EntityListMemberStreamFilterView extends CollapsibleScrollView implements CompoundButton.OnCheckedChangeListener {

	private EntityListMemberStreamFilterViewListener mListener;
	private ViewGroup mEventTypesLayout;
	private ViewGroup mCollaboratorsLayout;
	private ViewGroup mPointsOfContactLayout;
	private View mPointsOfContactDivider;
	private CompoundButton mCheckAllEventTypes;
	private CompoundButton mCheckAllCollaborators;
	private CompoundButton mCheckAllPointsOfContacts;

	/**
	 * True once any box has changed since the last expand.
	 */
	private boolean mHasChanged;

	public EntityListMemberStreamFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void expand() {
		// Reset before expanding, so the flag covers only changes made while this opening lasts.
		mHasChanged = false;
		super.expand();
	}
	
	@Override
	protected void onClosed() {
		if (mListener != null)
			mListener.onClosed(mHasChanged);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mEventTypesLayout = (ViewGroup) findViewById(R.id.eventTypeList);
		mCollaboratorsLayout = (ViewGroup) findViewById(R.id.collaboratorList);
		mPointsOfContactLayout = (ViewGroup) findViewById(R.id.pointsOfContactList);
		mCheckAllEventTypes = (CompoundButton) findViewById(R.id.allEventTypes);
		mCheckAllCollaborators = (CompoundButton) findViewById(R.id.allCollaborators);
		mCheckAllPointsOfContacts = (CompoundButton) findViewById(R.id.allPointsOfContacts);
		mPointsOfContactDivider = findViewById(R.id.pointsOfContactDivider);
		
		// Event type boxes come from the layout, and each child must be a CompoundButton or the
		// cast fails.
		for (int i = 0; i < mEventTypesLayout.getChildCount(); i++) {
			((CompoundButton) mEventTypesLayout.getChildAt(i)).setOnCheckedChangeListener(this);
		}
		for (int i = 0; i < mCollaboratorsLayout.getChildCount(); i++) {
			((CompoundButton) mCollaboratorsLayout.getChildAt(i)).setOnCheckedChangeListener(this);
		}
		// The points-of-contact section is rebuilt at runtime, so only its "all" box is wired
		// here; added boxes get the listener when created.
		mCheckAllPointsOfContacts.setOnCheckedChangeListener(this);
	}
	
	public void setReferencedUsers(List<UserPickerViewDTO> users) {
		
		// Keep the "all" checkbox at index 0, drop the previous users
		for (int i = mCollaboratorsLayout.getChildCount() - 1; i >= 1; i--) {
			mCollaboratorsLayout.removeView(mCollaboratorsLayout.getChildAt(i));
		}
		
		// Added boxes share the "all" box's layout params.
		ViewGroup.LayoutParams lp = mCheckAllCollaborators.getLayoutParams();
		
		for (UserPickerViewDTO u : users) {
			CheckBox cb = new AppCompatCheckBox(getContext());
			cb.setText(u.getName());
			cb.setTag(u.getUserId());
			cb.setOnCheckedChangeListener(this);
			cb.setLayoutParams(lp);
			mCollaboratorsLayout.addView(cb);
		}
	}
	
	public void setPointsOfContacts(List<PersonDTO> personDTOs) {
		// Null or empty hides the section and divider but leaves the old boxes in place.
		if (personDTOs == null || personDTOs.size() == 0) {
			mPointsOfContactDivider.setVisibility(View.GONE);
			mPointsOfContactLayout.setVisibility(View.GONE);
			return;
		}
		
		mPointsOfContactLayout.setVisibility(View.VISIBLE);
		mPointsOfContactDivider.setVisibility(View.VISIBLE);
		// The boxes are kept only when they already hold the same persons in the same order.
		if (hasSamePointsOfContacts(personDTOs)) {
			// Points of contact was already set
			return;
		}
		
		// Re-adding the "all" box after clearing keeps it at index 0, which
		// hasSamePointsOfContacts and getPointsOfContacts skip.
		mPointsOfContactLayout.removeAllViews();
		mPointsOfContactLayout.addView(mCheckAllPointsOfContacts);
		
		ViewGroup.LayoutParams lp = mCheckAllPointsOfContacts.getLayoutParams();
		
		for (PersonDTO p : personDTOs) {
			CheckBox cb = new AppCompatCheckBox(getContext());
			cb.setText(p.getName());
			cb.setTag(p.getId());
			cb.setOnCheckedChangeListener(this);
			cb.setLayoutParams(lp);
			mPointsOfContactLayout.addView(cb);
		}
	}
	
	/**
	 * Example: persons [a, b] against children [all, a, b] gives count 3 = 2 + 1 and matching
	 * tags, so true; against [all, b, a] it is false.
	 */
	private boolean hasSamePointsOfContacts(List<PersonDTO> personDTOs) {
		if (mPointsOfContactLayout.getChildCount() != personDTOs.size() + 1)
			return false;
		for (int i = 0; i < personDTOs.size(); i++) {
			Object tag = mPointsOfContactLayout.getChildAt(i + 1).getTag();
			if (tag == null || !tag.equals(personDTOs.get(i).getId()))
				return false;
		}
		return true;
	}
	
	public List<String> getSelectedEventTypes() {
		List<String> eventTypes = new ArrayList<String>();
		for (int i = 0; i < mEventTypesLayout.getChildCount(); i++) {
			CheckBox cb = (CheckBox) mEventTypesLayout.getChildAt(i);
			// String.valueOf turns a missing tag into the string "null"; boxes tagged "all" are
			// left out.
			String tag = String.valueOf(cb.getTag());
			if (cb.isChecked() && !tag.equals("all"))
				eventTypes.add(tag);
		}
		return eventTypes;
	}
	
	public List<String> getCollaborators() {
		List<String> users = new ArrayList<String>();
		for (int i = 0; i < mCollaboratorsLayout.getChildCount(); i++) {
			CheckBox cb = (CheckBox) mCollaboratorsLayout.getChildAt(i);
			String tag = String.valueOf(cb.getTag());
			if (cb.isChecked() && !tag.equals("all"))
				users.add(tag);
		}
		return users;
	}
	
	public List<String> getPointsOfContacts() {
		List<String> points = new ArrayList<String>();
		// Starts at 1 to skip the "all" box at index 0.
		for (int i = 1; i < mPointsOfContactLayout.getChildCount(); i++) {
			CheckBox cb = (CheckBox) mPointsOfContactLayout.getChildAt(i);
			String tag = String.valueOf(cb.getTag());
			if (cb.isChecked() && !tag.equals("all"))
				points.add(tag);
		}
		return points;
	}

	public interface EntityListMemberStreamFilterViewListener {
		public void onClosed(boolean hasChanged);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Set for every change, including ones cascaded from an "all" box.
		mHasChanged = true;
		if (isChecked) {
			// Checking an "all" box checks each box in its section; checking a single box never
			// re-checks the "all" box.
			if (buttonView == mCheckAllEventTypes) {
				for (int i = 0; i < mEventTypesLayout.getChildCount(); i++) {
					CheckBox cb = (CheckBox) mEventTypesLayout.getChildAt(i);
					cb.setChecked(true);
				}
			} else if (buttonView == mCheckAllCollaborators) {
				for (int i = 0; i < mCollaboratorsLayout.getChildCount(); i++) {
					CheckBox cb = (CheckBox) mCollaboratorsLayout.getChildAt(i);
					cb.setChecked(true);
				}
			} else if (buttonView == mCheckAllPointsOfContacts) {
				for (int i = 0; i < mPointsOfContactLayout.getChildCount(); i++) {
					CheckBox cb = (CheckBox) mPointsOfContactLayout.getChildAt(i);
					cb.setChecked(true);
				}
			}
		} else {
			if (buttonView == mCheckAllEventTypes) {
				for (int i = 0; i < mEventTypesLayout.getChildCount(); i++) {
					CheckBox cb = (CheckBox) mEventTypesLayout.getChildAt(i);
					cb.setChecked(false);
				}
			} else if (buttonView == mCheckAllCollaborators) {
				for (int i = 0; i < mCollaboratorsLayout.getChildCount(); i++) {
					CheckBox cb = (CheckBox) mCollaboratorsLayout.getChildAt(i);
					cb.setChecked(false);
				}
			} else if (buttonView == mCheckAllPointsOfContacts) {
				for (int i = 0; i < mPointsOfContactLayout.getChildCount(); i++) {
					CheckBox cb = (CheckBox) mPointsOfContactLayout.getChildAt(i);
					cb.setChecked(false);
				}
			} else if (buttonView.getParent() == mEventTypesLayout) {
				mCheckAllEventTypes.setOnCheckedChangeListener(null);
				mCheckAllEventTypes.setChecked(false);
				mCheckAllEventTypes.setOnCheckedChangeListener(this);
			} else if (buttonView.getParent() == mCollaboratorsLayout) {
				mCheckAllCollaborators.setOnCheckedChangeListener(null);
				mCheckAllCollaborators.setChecked(false);
				mCheckAllCollaborators.setOnCheckedChangeListener(this);
			}
		}
	}

	/**
	 * Receives onClosed with the change flag; with no listener set, closing reports nothing.
	 */
	public void setListener(EntityListMemberStreamFilterViewListener l) {
		mListener = l;
	}
}
