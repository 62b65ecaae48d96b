// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.exception;

import com.tibco.neo.localized.BundleMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * An exception that gathers other exceptions (its children), e.g. all the errors found in one
 * document.
 */
public class ContainingException extends BaseException
{
    public ContainingException(BundleMessage message)
    {
        super(message, new Object[0]);
    }

    public ContainingException(BundleMessage message, Object[] args)
    {
        super(message, args);
    }

    public ContainingException(BundleMessage message, Throwable cause)
    {
        super(message, new Object[0]);
        initCause(cause);
    }

    public void addChild(Throwable child)
    {
        m_children.add(child);
    }

    public void addChildren(List<Throwable> children)
    {
        m_children.addAll(children);
    }

    public List<Throwable> getChildren()
    {
        return m_children;
    }

    /**
     * The message, then with withChildren one indented line per child, and with withCauses the
     * chain of causes of each, e.g. "errors in X\n    bad version 1.x".
     */
    public String getMessage(boolean withChildren, boolean withCauses)
    {
        StringBuilder sb = new StringBuilder(getMessage());
        if (withCauses)
            appendCauses(sb, this);
        if (withChildren)
        {
            for (Throwable child : m_children)
            {
                sb.append(LINE_SEPARATOR).append("    ").append(child.getMessage());
                if (withCauses)
                    appendCauses(sb, child);
            }
        }
        return sb.toString();
    }

    private static void appendCauses(StringBuilder sb, Throwable t)
    {
        for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause())
            sb.append(" (caused by ").append(cause).append(')');
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final List<Throwable> m_children = new ArrayList<Throwable>();
}
