// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.localized;

import java.text.MessageFormat;

/**
 * One message of a MessageBundle: a java.text.MessageFormat pattern.
 */
public class BundleMessage
{
    public BundleMessage(String pattern)
    {
        m_pattern = pattern;
    }

    /**
     * The pattern with {0}, {1}... replaced by the arguments.
     */
    public String format(Object... args)
    {
        return MessageFormat.format(m_pattern, args);
    }

    private final String m_pattern;
}
