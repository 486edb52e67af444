/*
 * A property that stands for several PropertyDTO values: setting its key or value also sets it on
 * every child, and a per-instance number taken from a counter decides its identity.
 */
package com.calvovik.dto.client;

import java.util.ArrayList;
import java.util.List;

public class AggregatePropertyDTO extends PropertyDTO {

	/**
	 * The counter is shared by all instances and never reset, so numbers start at 0 and rise by
	 * one with each construction.
	 */
	private static int propId = 0;

	// each instance gets the next number from the shared counter
	private int id = propId++;

	private String addressBookId;

	private boolean newProperty = false;

	private List<PropertyDTO> properties = new ArrayList<PropertyDTO>();
	
	public AggregatePropertyDTO() {
		super();
	}
	
	@Override
	public void setKey(String key) {
		// Sets the parent first, then each child in list order; with an empty list only the parent
		// changes.
		super.setKey(key);
		for (var property: properties) {
			property.setKey(key);
		}
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		for (var property: properties) {
			property.setValue(value);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		AggregatePropertyDTO that = (AggregatePropertyDTO) o;

		// Even after the superclass check passes, two instances differ unless their counter
		// numbers match; the first and second instances built get 0 and 1.
		return id == that.id;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + id;
		return result;
	}

}
