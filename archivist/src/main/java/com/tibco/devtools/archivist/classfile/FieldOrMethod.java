/*
 * Reads the fields or methods table of a class file and keeps each member's name and descriptor,
 * skipping its attributes. addClassUses feeds the descriptor to SignatureParser to gather the
 * object types it names.
 */
package com.tibco.devtools.archivist.classfile;

import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ConstantPool;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.Utf8CPInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Method or Field in a class.
 *  
 */
public class FieldOrMethod
{
    /**
     * Factory method to read "count" fields or methods from the input stream.
     */
    public static Collection<FieldOrMethod> readFieldsOrMethods(boolean isFields, int count, DataInputStream dis, ConstantPool cp) throws IOException
    {
        // The stream must already be past the member count; members are read in file order, and a
        // count of zero returns an empty list.
        Collection<FieldOrMethod> fields = new ArrayList<FieldOrMethod>();
        while (count-- > 0) {
            FieldOrMethod field = new FieldOrMethod(isFields);
            field.read(dis, cp);
            fields.add(field);
        }
        return fields;
    }

    public String getName()
    {
        return m_name;
    }

    public String getSignature()
    {
        return m_signature;
    }

    public boolean isField()
    {
        return m_isField;
    }

    /**
     * Adds dot-separated names, e.g. the descriptor "(Ljava/lang/String;[I)V" adds
     * "java.lang.String"; field and method descriptors need different grammar entry points.
     */
    public void addClassUses(Collection<String> toAdd)
    {
        SignatureParser sp = new SignatureParser(toAdd, m_signature);
        if (m_isField)
            sp.parseField();
        else
            sp.parseMethod();
    }

    private FieldOrMethod(boolean isField)
    {
        m_isField = isField;
    }

    private void read(DataInputStream dis, ConstantPool cp) throws IOException
    {
        // Each member is access flags, name index, descriptor index, then an attribute count.
        dis.readUnsignedShort(); // access flags
        int nameIdx = dis.readUnsignedShort();
        m_name = ((Utf8CPInfo) cp.getEntry(nameIdx)).getValue();
        int typeIdx = dis.readUnsignedShort();
        m_signature = ((Utf8CPInfo) cp.getEntry(typeIdx)).getValue();

        int attrCnt = dis.readUnsignedShort();
        // Each attribute is a two-byte name index and a four-byte length followed by that many
        // bytes, which are skipped unread.
        while (attrCnt-- > 0) {
            dis.readUnsignedShort();
            int len = dis.readInt();
            dis.skip(len);
        }
    }

    private String m_name;
    private String m_signature;
    private boolean m_isField;
}
