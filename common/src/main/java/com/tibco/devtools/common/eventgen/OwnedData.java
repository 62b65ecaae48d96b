package com.tibco.devtools.common.eventgen;

/** A wrapper class to associate a piece of data with the {@link
    BasicComponentInfo} that owns it. */
public class OwnedData<T> implements Comparable<OwnedData<T>> {
    private BasicComponentInfo provider;
    private T data;

    /** Constructs an OwnedData with the specified data and specified
	owner.  The data may not be {@code null}. */
    public OwnedData(BasicComponentInfo provider, T data) {
	// Rejected here because equals, hashCode and toString all dereference data.
	if (data == null) {
	    throw new NullPointerException();
	}
        this.provider = provider;
        this.data = data;
    }

    /** Constructs an OwnedData with the specified data and a {@code
	null} owner; this allows the class to be used for wrapping data
	when the owner isn't relevant.  */
    public OwnedData(T data) {
        this(null, data);
    }

    /** Does comparison when the data is {@link Comparable}. */
    public int compareTo(OwnedData<T> that) {
        // Sorting OwnedData works only when both wrapped values are Comparable; otherwise a
        // ClassCastException is thrown.
        if (!(that.data instanceof Comparable) || !(this.data instanceof Comparable)) {
            throw new ClassCastException();
        }
        return ((Comparable)this.data).compareTo(that.data);
    }

    /** Gets the {@link BasicComponentInfo} that owns the data.  This
	may be <code>null</code>. */
    public BasicComponentInfo getProvider() {
        return provider;
    }

    /** Gets the data wrapped by this object. */
    public T getData() {
        return this.data;
    }

    /** Does the equals check on the data. */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof OwnedData)) {
            return false;
        } else {
            // The provider is ignored, so equal data from two different owners compares equal, and
            // a set keeps only one of them.
            return this.data.equals(((OwnedData)o).data);
        }
    }

    /** Gets the hashcode value for the data. */
    public int hashCode() {
        return this.data.hashCode();
    }

    /** Returns the {@link String} representation of the data, without
	regard to its provider. */
    public String toString() {
        return this.data.toString();
    }

    /** Gets a {@link String} representation of the data relative to
	the provided provider.  If the given provider equals the
	provider of the data, then only the data's {@link
	#toString()} method is used.  Otherwise, the data string is
	followed by {@code " (indirect from provider)"}.  If the
	provider is {@code null}, then this method is equivalent to
	{@link #toString()}. */
    public String toString(BasicComponentInfo provider) {
        if (provider == null || provider.equals(this.provider)) {
            return this.data.toString();
        } else {
            // With an ownerless wrapper and a non-null argument, this yields e.g. "foo (indirect
            // from null)".
            return this.data.toString()+" (indirect from "+this.provider+')';
        }
    }
}
