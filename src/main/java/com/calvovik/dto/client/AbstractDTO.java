/*
 * Base for DTOs that are identified by a string id. Equality and hashing follow the id when it is
 * set and fall back to object identity when it is not. toString prints the short class name with
 * the id, and two static helpers index a collection of DTOs by id.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.interfaces.IDataTransferObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDTO implements IDataTransferObject {

	private String id;
	
	private int searchOrdinal;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String newId) {
		id = newId;
	}
	
	public void setRenderType(String renderType) {}

	public int getSearchOrdinal() {
		return searchOrdinal;
	}

	public void setSearchOrdinal(int searchOrdinal) {
		this.searchOrdinal = searchOrdinal;
	}
	
	@Override
	public boolean equals(Object rhs){
		boolean isSame = false;
		
		if(rhs instanceof AbstractDTO) {
			
			AbstractDTO that = (AbstractDTO) rhs;
			
			// without both ids, fall back to identity
			if (this.getId() == null || that.getId() == null) {
				isSame = super.equals(rhs);
			} else {
				isSame = this.getId().equals(that.getId());
			}
		}
		return isSame;			
	};
	
	/**
	 * Agrees with equals: a set id hashes by its string value, and an unset id falls back to the
	 * identity hash.
	 */
	@Override
	public int hashCode(){
		return this.getId() != null ? this.getId().hashCode() : super.hashCode();
	};
	
	@Override
	public String toString() {
		var result=getClass().getName();
		// Keeps the text after the last dot, so com.calvovik.dto.client.AddressBookDTO with id 42
		// prints as {AddressBookDTO:42}.
		result=result.substring(result.lastIndexOf(".")+1);
		return "{"+result+":"+getId()+"}";
	}
	
	public static <D extends IDataTransferObject> Set<String> getIds(Collection<D> entities) {
		// Null elements are skipped and duplicate ids collapse into one entry; a DTO whose id is
		// null adds null to the set, and a null collection throws at size().
		Set<String> ids = new HashSet<String>(entities.size());
		for (D i : entities) {
			if (i != null) {
				ids.add(i.getId());
			}
		}
		return ids;
	}

	public static <D extends IDataTransferObject> Map<String, D> getIdsMap(Collection<D> entities) {
		Map<String, D> map = new HashMap<String, D>(entities.size());
		for (D i : entities) {
			if (i != null) {
				// A later element with the same id replaces the earlier one in the map.
				map.put(i.getId(), i);
			}
		}
		return map;
	}

}
