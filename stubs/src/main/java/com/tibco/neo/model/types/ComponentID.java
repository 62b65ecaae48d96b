// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.model.types;

import java.util.regex.Pattern;

/**
 * The id of a component (bundle, feature or package): dot-separated segments of letters, digits,
 * '_' and '-', as in an OSGi symbolic name. Ordered and compared by its text.
 */
public class ComponentID implements Comparable<ComponentID>
{
    private static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]+(\\.[A-Za-z0-9_\\-]+)*");

    public ComponentID(String id)
    {
        if (id == null || !ID_PATTERN.matcher(id).matches())
            throw new IllegalArgumentException("invalid component id \"" + id + '"');
        m_id = id;
    }

    public int compareTo(ComponentID other)
    {
        return m_id.compareTo(other.m_id);
    }

    public boolean equals(Object o)
    {
        return o instanceof ComponentID && m_id.equals(((ComponentID)o).m_id);
    }

    public int hashCode()
    {
        return m_id.hashCode();
    }

    public String toString()
    {
        return m_id;
    }

    private final String m_id;
}
