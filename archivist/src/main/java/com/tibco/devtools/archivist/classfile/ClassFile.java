/*
 * Parses a compiled Java class from a stream and answers questions about it: its name, superclass,
 * interfaces, the classes it refers to and the strings it holds. read walks the class-file layout
 * in order (magic, version, constant pool, access flags, this and super indexes, interfaces,
 * fields, methods) and must run before any getter, since every getter reads state it fills. Field
 * and method descriptors are handed to FieldOrMethod, and the constant pool is kept for later
 * scans by getClassRefs, getStrings and visitConstantPool.
 */
package com.tibco.devtools.archivist.classfile;

import com.tibco.devtools.archivist.classfile.constantpool.ConstantPoolVisitor;
import org.apache.tools.ant.taskdefs.optional.depend.ClassFileUtils;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ClassCPInfo;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ConstantPool;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class file contents.
 *  
 */
public class ClassFile
{
    /**
     * Constructor - doesn't do anything, must be followed by a call 
     * to read(InputStream).
     */
    ClassFile()
    {
    }

    /**
     * The stream must be at the first byte of a class file; fields are filled as parsing goes, so
     * a failure part way leaves the object half filled.
     */
    void read(InputStream stream) throws IOException, ClassFormatError
    {
        DataInputStream dis = new DataInputStream(stream);
        int v = dis.readInt();
        if (v != CLASS_MAGIC)
            throw new ClassFormatError("No Magic Code Found - probably not a Java class file.");

        // Minor and major version, not used
        dis.readUnsignedShort();
        dis.readUnsignedShort();

        m_constantPool = new ConstantPool();
        m_constantPool.read(dis);
        // Resolving links the pool's index references so that the ClassCPInfo entries fetched
        // below can return their names.
        m_constantPool.resolve();

        m_accessFlags = dis.readUnsignedShort();
        int classref = dis.readUnsignedShort();
        int superclassref = dis.readUnsignedShort();
        // The class index points at a class entry in the pool; its name is kept in slash form for
        // the comparison in getClassRefs.
        ClassCPInfo ccp = (ClassCPInfo) m_constantPool.getEntry(classref);
        className = ccp.getClassName();
        fullClassName = ClassFileUtils.convertSlashName(className);
        // java.lang.Object and module descriptors have no superclass: index 0 leaves the name null.
        if (superclassref != 0) {
            ccp = (ClassCPInfo) m_constantPool.getEntry(superclassref);
            superclassName = ClassFileUtils.convertSlashName(ccp.getClassName());
        }

        int ifaceCount = dis.readUnsignedShort();
        // A count of zero reads no indexes and leaves the list empty.
        while (ifaceCount-- > 0) {
            int ifaceref = dis.readUnsignedShort();
            ccp = (ClassCPInfo) m_constantPool.getEntry(ifaceref);
            interfaces.add(ClassFileUtils.convertSlashName(ccp.getClassName()));
        }

        int fieldsCount = dis.readUnsignedShort();
        // The stream now sits at the fields table, then at the methods table, so these two reads
        // must stay in this order.
        m_fields = FieldOrMethod.readFieldsOrMethods(true, fieldsCount, dis, m_constantPool);
        int methodCount = dis.readUnsignedShort();
        m_methods = FieldOrMethod.readFieldsOrMethods(false, methodCount, dis, m_constantPool);
    }

    public boolean isInterface()
    {
        // ACC_INTERFACE
        if ((m_accessFlags & 0x200) != 0)
            return true;
        return false;
    }

    /**
     * Fully-qualified (dot-separated) names of referenced classes
     */
    public Collection<String> getClassRefs()
    {
        // Computed once and cached; later calls return the same set, so changes a caller makes to
        // it show up in later calls.
        if (m_referencedClasses == null) {
            Set<String> refs = new HashSet<String>();
            int size = m_constantPool.size();
            // Slot 0 and the slot after each long or double hold no entry, hence the null check.
            for (int i=0 ; i < size ; i++) {
                ConstantPoolEntry cpEntry = m_constantPool.getEntry(i);
                if (cpEntry != null && cpEntry.getTag() == ConstantPoolEntry.CONSTANT_CLASS) {
                    ClassCPInfo ccp = (ClassCPInfo) cpEntry;
                    // Only pool entries naming this class itself are dropped; names found in field
                    // and method descriptors below are added as they are.
                    if (!ccp.getClassName().equals(className)) {
                        refs.add(ClassFileUtils.convertSlashName(ccp.getClassName()));
                    }
                }
            }
            refsOnMethodsOrFields(m_fields, refs);
            refsOnMethodsOrFields(m_methods, refs);
            m_referencedClasses = refs;
        }
        return m_referencedClasses;
    }

    /**
     * Literal strings used in this class file
     */
    public List<String> getStrings()
    {
        // Picks up string constants and also every UTF8 entry, so class names, member names and
        // descriptors appear too, and a literal's text may appear more than once.
        final List<String> result = new ArrayList<String>();
        new ConstantPoolVisitor() {
            protected void handleConstant(int tag, Object value) {
                if (tag == ConstantPoolEntry.CONSTANT_STRING && value != null) {
                    result.add((String) value);
                }
            }
            protected void handleUTF8(String value) {
                if (value != null) {
                    result.add(value);
                }
            }
        }.visit(m_constantPool);
        return result;
    }

    public void visitConstantPool(ConstantPoolVisitor visitor)
    {
        visitor.visit(m_constantPool);
    }

    private void refsOnMethodsOrFields(Collection<FieldOrMethod> methodsOrFields, Collection<String> refs)
    {
        for (FieldOrMethod fom : methodsOrFields) {
            fom.addClassUses(refs);
        }
    }

    /**
     * Returns the fully-qualified (dot-separated) class name
     */
    public String getFullClassName()
    {
        return fullClassName;
    }

    /**
     * Returns the fully-qualified (dot-separated) superclass name, or null when there is none
     */
    public String getFullSuperclassName()
    {
        return superclassName;
    }

    /**
     * Returns the fully-qualified (dot-separated) interface names
     */
    public List<String> getFullInterfaces()
    {
        return interfaces;
    }

    /**
     * The literal does not fit a positive int and becomes negative, which matches the signed value
     * readInt returns.
     */
    private static final int CLASS_MAGIC = 0xcafebabe;

    private ConstantPool m_constantPool;
    /**
     * Null until the first getClassRefs call fills it.
     */
    private Collection<String> m_referencedClasses = null;
    private int m_accessFlags = 0;

    private Collection<FieldOrMethod> m_fields;

    private Collection<FieldOrMethod> m_methods;

    /**
     * Slash-separated form, as stored in the pool; the other name fields hold the dot-separated
     * form.
     */
    private String className;
    private String fullClassName;
    private String superclassName;
    private List<String> interfaces = new ArrayList<String>();
}
