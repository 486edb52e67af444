/*
 * Carries a locale's name, country code and format patterns, along with an error message, an error
 * code and an HTTP result code, all read through getters. Equality and hashing use the same eight
 * fields: country code, locale name and the six format strings. The error fields and the response
 * code therefore never affect whether two instances match or where they fall in a hash collection.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.Objects;

public class LocaleInformationDTO {
	private String errorMessage;
	private String errorCode;
	private String localeName;
	private String countryCode;
	/**
	 * HTTP result code
	 */
	private int httpResponseCode;
	private String dateTimeformat;
    private String dateFormat;
    private String numberFormat;
    private String nameFormat;
    private String addressFormat;
    private String timeFormat;
    public String getCountryCode() {
		return countryCode;
	}
	public String getLocaleName() {
		return localeName;
	}
	public String getDateTimeformat() {
		return dateTimeformat;
	}
	public String getDateFormat() {
		return dateFormat;
	}
	public String getNumberFormat() {
		return numberFormat;
	}
	public String getNameFormat() {
		return nameFormat;
	}
	public String getAddressFormat() {
		return addressFormat;
	}
	public String getTimeFormat() {
		return timeFormat;
	}
	
	@Override
	public int hashCode(){
		// Every field is handled null-safely, so hashing or comparing an instance
		// with any unset format field is allowed.
		int result = Objects.hashCode(countryCode);
		// Each step multiplies the running value by 31 and adds the next field's hash, with null
		// counting as 0; if only countryCode were set, with hash h, the result would be h times 31
		// to the seventh, wrapping on int overflow.
		result = 31 * result + Objects.hashCode(localeName);
		result = 31 * result + Objects.hashCode(dateTimeformat);
		result = 31 * result + Objects.hashCode(dateFormat);
		result = 31 * result + Objects.hashCode(numberFormat);
		result = 31 * result + Objects.hashCode(nameFormat);
		result = 31 * result + Objects.hashCode(addressFormat);
		result = 31 * result + Objects.hashCode(timeFormat);
		return result;
	}
	
	@Override
	public boolean equals(Object instance){
		boolean isEqual = false;
		// Any object that is not a LocaleInformationDTO, including null, gives false; subclasses
		// pass the instanceof test.
		if(instance != null && instance instanceof LocaleInformationDTO){
			LocaleInformationDTO dto = (LocaleInformationDTO)instance;
			if(Objects.equals(this.localeName, dto.getLocaleName()) &&
			   Objects.equals(this.countryCode, dto.getCountryCode()) &&
			   Objects.equals(this.dateTimeformat, dto.getDateTimeformat()) &&
			   Objects.equals(this.dateFormat, dto.getDateFormat()) &&
			   Objects.equals(this.numberFormat, dto.getNumberFormat()) &&
			   Objects.equals(this.nameFormat, dto.getNameFormat()) &&
			   Objects.equals(this.addressFormat, dto.getAddressFormat()) &&
			   Objects.equals(this.timeFormat, dto.getTimeFormat())){
				isEqual = true;
			}
		}
		return isEqual;
	}
}
