// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.util;

import java.util.Objects;

public class ArraySupport
{
    /**
     * Null-safe equality; arrays are equal when their elements are.
     */
    public static boolean equals(Object a, Object b)
    {
        return Objects.deepEquals(a, b);
    }
}
