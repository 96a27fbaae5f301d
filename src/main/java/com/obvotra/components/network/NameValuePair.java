/*
 * Holds an immutable name and value whose identity is the name alone: the name is required, the
 * value may be null, and equals and hashCode ignore the value.
 */
package com.obvotra.components.network;

public class NameValuePair implements Cloneable {

    private final String name;
    private final String value;

    public NameValuePair(final String name, String value) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }


    public String getValue() {
        return this.value;
    }


    /**
     * Yields "name=value", or just "name" when the value is null; the buffer is presized exactly,
     * e.g. "id" and "42" give 5.
     */
    public String toString() {

        int len = this.name.length();
        if (this.value != null) {
            len += 1 + this.value.length();
        }

        final StringBuffer buffer = new StringBuffer(len);
        buffer.append(this.name);
        if (this.value != null) {
            buffer.append("=");
            buffer.append(this.value);
        }

        return buffer.toString();
    }

    public boolean equals(final Object object) {

        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }

        if (object instanceof NameValuePair) {
            NameValuePair that = (NameValuePair) object;
            // The value is not compared, so ("id","1") equals ("id","2") and a hash set keeps one
            // pair per name.
            return this.name.equals(that.name);
        }
        else {
            return false;
        }

    }

    /**
     * Consistent with equals: only the name contributes.
     */
    public int hashCode() {
        return this.name.hashCode();
    }

    /**
     * Both fields are immutable strings, so the shallow copy from super.clone shares nothing
     * mutable.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
