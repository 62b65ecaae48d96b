// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.localized;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ResourceBundle;

/**
 * Base of the classes that hold localized messages: each public static BundleMessage field gets
 * the message whose key is the field's name, from the ResourceBundle named by the class's
 * BUNDLE_NAME constant.
 */
public class MessageBundle
{
    protected static void initializeMessages(Class<?> messageClass)
    {
        try
        {
            String bundleName = (String)messageClass.getField("BUNDLE_NAME").get(null);
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(),
                                                             messageClass.getClassLoader());
            for (Field field : messageClass.getFields())
            {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == BundleMessage.class)
                    field.set(null, new BundleMessage(bundle.getString(field.getName())));
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot initialize the messages of " + messageClass.getName(), e);
        }
    }
}
