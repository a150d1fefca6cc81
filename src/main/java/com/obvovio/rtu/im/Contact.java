/*
 * Identifies a chat peer by a string id plus a kind (user, conference or SMS), and converts that
 * kind to and from the integer code the native layer uses. Contacts are mutable through setId and
 * setType, and two contacts are equal when both the id and the kind match.
 */
package com.obvovio.rtu.im;

import java.util.Vector;

public class Contact {
	private String mContactId;
	private Type mContactType;
	
	public static class Type
	{
		/**
		 * Must stay above the three constants: static fields initialize in textual order and each
		 * constructor appends to this list, so moving it below them would fail class
		 * initialization with a NullPointerException.
		 */
		private static Vector<Type> values = new Vector<Type>();
		public static Type User = new Type(0, "User");
		public static Type Conference = new Type(1, "Conference");
		public static Type SMS = new Type(2, "SMS");

	    private final int mValue;
	    private final String mStringValue;

	    private Type(int value, String stringValue) {
	        this.mValue = value;
	        this.mStringValue = stringValue;
	        values.addElement(this);
	    }

	    /**
	     * Linear search over the registered kinds; fromInt(1) returns Conference, and any code
	     * with no kind, such as 3, throws.
	     */
	    public static Type fromInt(int value) {
	        for (int i = 0; i < values.size(); ++i) {
	        	Type state = values.elementAt(i);
	        	if (state.mValue == value) {
	        		return state;
	        	}
	        }
	        throw new RuntimeException("ContactType not found [" + value + "]");
	    }
	    
	    public String toString() {
	    	return mStringValue;
	    }
	    
	    public int toInt() {
	    	return mValue;
	    }
	}
	
	public Contact(String id) {
		this(id, Type.User);
	}
	public Contact(String id, Type type) {
		super();
		setId(id);
		setType(type);
	}
	
	public Type getType() {
		return mContactType;
	}
	
	public String getNativeContactId() {
		return mContactId;
	}
	public int getNativeContactType() {
		return getType().toInt();
	}
	public void setType(Type mContactType) {
		this.mContactType = mContactType;
	}
	public void setId(String mContactId) {
		this.mContactId = mContactId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		Contact that = (Contact) obj;

		// A null id throws NullPointerException here and in hashCode. Kinds compare by reference,
		// which works because the private constructor leaves the three constants as the only
		// instances.
		if (!mContactId.equals(that.mContactId)) return false;
		if (mContactType != that.mContactType) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mContactId.hashCode();
		result = 31 * result + mContactType.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		return "Contact{" +
				"mContactId='" + mContactId + '\'' +
				", mContactType=" + mContactType +
				'}';
	}
}
