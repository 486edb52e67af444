package com.calvovik.crmprovider.dto.client;

/**
 * Holds locale and formatting settings plus error details. Equality covers only the locale,
 * country and format fields.
 */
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
		// Every field is dereferenced without a null check, so hashing or comparing an instance
		// with any unset format field throws NullPointerException.
		int result = countryCode.hashCode();
		// Uses the same eight fields as equals, so equal instances hash alike. The error fields
		// and httpResponseCode are ignored by both.
		result = 31 * result + localeName.hashCode();
		result = 31 * result + dateTimeformat.hashCode();
		result = 31 * result + dateFormat.hashCode();
		result = 31 * result + numberFormat.hashCode();
		result = 31 * result + nameFormat.hashCode();
		result = 31 * result + addressFormat.hashCode();
		result = 31 * result + timeFormat.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object instance){
		boolean isEqual = false;
		if(instance != null && instance instanceof LocaleInformationDTO){
			LocaleInformationDTO dto = (LocaleInformationDTO)instance;
			// The field order differs from hashCode, which is harmless because each comparison is
			// independent.
			if(this.localeName.equals(dto.getLocaleName()) &&
			   this.countryCode.equals(dto.getCountryCode()) &&
			   this.dateTimeformat.equals(dto.getDateTimeformat()) &&
			   this.dateFormat.equals(dto.getDateFormat()) &&
			   this.numberFormat.equals(dto.getNumberFormat()) &&
			   this.nameFormat.equals(dto.getNameFormat()) &&
			   this.addressFormat.equals(dto.getAddressFormat()) &&
			   this.timeFormat.equals(dto.getTimeFormat())){
				isEqual = true;
			}
		}
		return isEqual;
	}
}
