/*
 * Holds a postal address as two lines plus state or province, postal code, city and country.
 */
package com.calvovik.dto.client;

public class AddressDTO {

	private String _addressLine1;
	private String _addressLine2;
	private String _stateOrProvince;
	private String _postalCode;
	private String _city;
	private String _country;

}
