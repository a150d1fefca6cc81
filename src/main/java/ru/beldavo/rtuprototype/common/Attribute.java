/*
 * Holds a name and a value of type T and writes the value into an Android Bundle as a string under
 * that name. The nested StringAttribute and IntAttribute only fix T and pass the name and value
 * through.
 */
package ru.beldavo.rtuprototype.common;

import android.os.Bundle;

public abstract class Attribute<T> {

    public static class StringAttribute extends Attribute<String> {

        public StringAttribute(String name) {
            this(name, null);
        }

        public StringAttribute(String name, String value) {
            super(name, value);
        }

    }

    public static class IntAttribute extends Attribute<Integer> {

        public IntAttribute(String name) {
            this(name, null);
        }

        public IntAttribute(String name, Integer value) {
            super(name, value);
        }

    }

    private final String mName;
    private T mValue;

    public Attribute(String name) {
        this(name, null);
    }

    public Attribute(String name, T value) {
        mName = name;
        mValue = value;
    }

    /**
     * A null bundle is ignored. The value goes through String.valueOf, so a null value is stored
     * as the text "null", not as a missing key.
     */
    public void putIntoBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putString(mName, getStringValue());
        }
    }

    public final String getName() {
        return (mName);
    }

    /**
     * Built from getValue rather than the field, so a subclass that overrides getValue also
     * changes what putIntoBundle stores.
     */
    public final String getStringValue() {
        return (String.valueOf(getValue()));
    }

    public T getValue() {
        return (mValue);
    }

    protected void setValue(T value) {
        mValue = value;
    }

}
