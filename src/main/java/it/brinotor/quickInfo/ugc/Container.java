/*
 * Holds one field of a UGC form: its name, value, kind and tag, all set once in the constructor
 * and read back through getters.
 */
package it.brinotor.quickInfo.ugc;

public class Container {
	
	
	int fieldKind,tag;
	String fieldName,fieldValue;
	
	public Container (String fieldName,String fieldValue,int fieldKind,int tag) {
		
		this.fieldKind = fieldKind;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.tag = tag;
		
	}
	
	public int getKind() {
		
		return fieldKind;
	}
	
	public int getTag() {
		
		return tag;
		
	}
	
	public String getName() {
		
		return fieldName;
	}
	
	public String getValue() {
		
		return fieldValue;
	}
}
