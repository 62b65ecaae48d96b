/*
 * Creates ClassFile objects from resource entries through one shared instance.
 */
package com.tibco.devtools.archivist.classfile;

import com.tibco.devtools.common.eventgen.ResourceEntry;

import java.io.IOException;
import java.io.InputStream;

public class ClassFileFactory
{
    public static ClassFileFactory INSTANCE = new ClassFileFactory();

    /**
     * Utility method to read the class file from a ResourceEntry
     */
    public ClassFile getClassFile(ResourceEntry resEntry) throws IOException, ClassFormatError
    {
        // The finally block closes the stream whether or not parsing succeeds; a failure to close
        // is ignored, so the parse result or its exception is what the caller sees.
        InputStream is = null;
        try {
            is = resEntry.getInputStream();
            ClassFile cf = new ClassFile();
            cf.read(is);
            return cf;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {}
            }
        }
    }

    private ClassFileFactory()
    {
        // Singleton
    }
}
