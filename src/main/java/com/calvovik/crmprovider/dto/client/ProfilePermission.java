/*
 * Maps three profile permissions to string keys, which toString returns instead of the constant
 * name; VIEW_ALL_DATA prints as PermissionsViewAllData.
 */
package com.calvovik.crmprovider.dto.client;

@Deprecated
public enum ProfilePermission {

	MODIFY_ALL_DATA("PermissionsModifyAllData"),
	VIEW_ALL_DATA("PermissionsViewAllData"),
	CUSTOMIZE_APPLICATION("PermissionsCustomizeApplication");
	private final String value;
	
	private ProfilePermission(String value){
		this.value = value;
	}
	
	@Override
	public String toString(){
		return this.value;
	}
	
}
