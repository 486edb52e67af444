/*
 * Binds the meeting-room layouts to their binding classes in both directions. getDataBinder first
 * maps a layout resource id to an index 1–8 through INTERNAL_LAYOUT_ID_LOOKUP, then checks that
 * the root view's tag names that same layout before building the binding. getLayoutId does the
 * reverse, from a tag string to the layout id. convertBrIdToString turns a binding variable id
 * into its name. collectDependencies hands back the library's base-adapter mapper alongside this
 * one.
 */
package com.calvovik.android;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calvovik.android.databinding.MeetingRoomBuildingsItemBindingImpl;
import com.calvovik.android.databinding.MeetingRoomHeaderBindingImpl;
import com.calvovik.android.databinding.MeetingRoomInfoBindingImpl;
import com.calvovik.android.databinding.MeetingRoomListFragmentBindingImpl;
import com.calvovik.android.databinding.MeetingRoomListItemBindingImpl;
import com.calvovik.android.databinding.MeetingRoomMoreBindingImpl;
import com.calvovik.android.databinding.MeetingRoomSearchBindingImpl;
import com.calvovik.android.databinding.SelectedMeetingRoomsLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * The values 1–8 are the switch cases in getDataBinder; 0 is never stored because
   * SparseIntArray.get returns 0 for a missing key, which is how an unknown layout is detected.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_room_buildings_item, 1);

    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_room_header, 2);

    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_room_info, 3);

    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_room_list_fragment, 4);

    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_room_list_item, 5);

    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_room_more, 6);

    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_room_search, 7);

    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.selected_meeting_rooms_layout, 8);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.meeting_room_header gives 2, while a layout id not put above gives 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Layouts not in the table skip the tag check and fall through to null, so a view from another
    // module is never rejected here.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag cannot be matched to a binding, so this is an error
      // rather than a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // Only the "_0" tag is accepted. A root tagged "layout/meeting_room_buildings_item_1"
          // ends in the IllegalArgumentException below.
          if("layout/meeting_room_buildings_item_0".equals(tag)) {
            return new MeetingRoomBuildingsItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for meeting_room_buildings_item is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/meeting_room_header_0".equals(tag)) {
            return new MeetingRoomHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for meeting_room_header is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/meeting_room_info_0".equals(tag)) {
            return new MeetingRoomInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for meeting_room_info is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/meeting_room_list_fragment_0".equals(tag)) {
            return new MeetingRoomListFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for meeting_room_list_fragment is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/meeting_room_list_item_0".equals(tag)) {
            return new MeetingRoomListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for meeting_room_list_item is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/meeting_room_more_0".equals(tag)) {
            return new MeetingRoomMoreBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for meeting_room_more is invalid. Received: " + tag);
        }
        case  7: {
          if("layout/meeting_room_search_0".equals(tag)) {
            return new MeetingRoomSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for meeting_room_search is invalid. Received: " + tag);
        }
        case  8: {
          if("layout/selected_meeting_rooms_layout_0".equals(tag)) {
            return new SelectedMeetingRoomsLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for selected_meeting_rooms_layout is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id is not in INTERNAL_LAYOUT_ID_LOOKUP; every known layout
    // either returns a binding or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // An empty or null array returns before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; a missing tag still throws, and every path that does
      // not throw returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Holds the single dependency, so the capacity of 1 is exact.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id not stored: 3 gives "item", 6 gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * The binding variable names by the ids the bindings' setVariable compares with.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(6);

    static {
      // Id 0 is the "_all" entry, kept apart from the five variable names.
      sKeys.put(0, "_all");
      sKeys.put(1, "expandable");
      sKeys.put(2, "expanded");
      sKeys.put(3, "item");
      sKeys.put(4, "room");
      sKeys.put(5, "title");
    }
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag is answered before the HashMap lookup and gives 0, the same as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxes only after the null check; "layout/meeting_room_info_0" gives
    // R.layout.meeting_room_info.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * The layout ids by the tags that the layouts' roots carry.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      // Each key is the same string that getDataBinder compares against the view tag for that
      // layout, so the two tables must change together.
      sKeys.put("layout/meeting_room_buildings_item_0", R.layout.meeting_room_buildings_item);
      sKeys.put("layout/meeting_room_header_0", R.layout.meeting_room_header);
      sKeys.put("layout/meeting_room_info_0", R.layout.meeting_room_info);
      sKeys.put("layout/meeting_room_list_fragment_0", R.layout.meeting_room_list_fragment);
      sKeys.put("layout/meeting_room_list_item_0", R.layout.meeting_room_list_item);
      sKeys.put("layout/meeting_room_more_0", R.layout.meeting_room_more);
      sKeys.put("layout/meeting_room_search_0", R.layout.meeting_room_search);
      sKeys.put("layout/selected_meeting_rooms_layout_0", R.layout.selected_meeting_rooms_layout);
    }
  }
}
