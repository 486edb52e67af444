package com.calvovik.dto.client;

public class ColumnDescriptionDTO {

	public enum ColumnType {
		CHECKBOX("c"),
		SHARING("s"),
		RELATIONSHIP("n"),
		RECENCY("r"),
		FIELD("f"),
		NONE("x");
		
		/**
		 * The one-letter code that toString returns for this column type.
		 */
		String value;

		private ColumnType(String value) {
			this.value = value;
		}
		
		String getValue() {
			return this.value;
		}

		@Override
		public String toString() {
			// Prints the short code, for example "f" for FIELD, not the constant name.
			return getValue();
		}
	}
	
	private ColumnType columnType;
	private String field;

	//////////////////
	//CONSTRUCTORS////
	//////////////////
	
	/** Non-Config Constructor*/
	public ColumnDescriptionDTO() {
		
	}
	
	/** Constructor with Configuration*/
	public ColumnDescriptionDTO(ColumnType columnType, String field) {
		this.columnType = columnType;
		this.field = field;
	}
	
	/////////////
	//BUSINESS///
	/////////////
	
	/**
	 * Indicates if this object is equal to the given object.
	 * Two ColumnDescription objects are equal if they have the same
	 * Column Type and the same field, or both have same column type
	 * and field equal to null.
	 *
	 * @param obj The other object
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        } else {
        	ColumnDescriptionDTO other = (ColumnDescriptionDTO) obj;
    		// Enum constants are singletons, so reference comparison is correct here.
    		if (columnType != other.columnType) {
    			return false;
    		}
    		// A null field is equal only to another null field.
    		if (field != null ? !field.equals(other.field) : other.field != null) {
    			return false;
    		}
    		return true;
        }
    }

    @Override
    public int hashCode() {
    	int result = 0;
		// This overwrites the initial 0. For example, a null type with field "x" gives 31*0 +
		// "x".hashCode().
		result = (columnType != null ? columnType.hashCode() : 0);
		result = 31 * result + (field != null ? field.hashCode() : 0);
		return result;
    }
    
	@Override
	public String toString() {
		return "ColumnDescriptionDTO{" + "columnType=" + columnType + ", field=" + field + '}';
	}

}
