// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.exception;

import com.tibco.neo.localized.BundleMessage;

/**
 * An exception whose message is a localized BundleMessage formatted with its arguments.
 */
public class BaseException extends Exception
{
    public BaseException(BundleMessage message, Object[] args)
    {
        super(message.format(args));
    }
}
