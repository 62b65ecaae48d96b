/*
 * Offers a walk over a constant pool that calls one hook per entry kind; subclasses override only
 * the hooks they need, and every default does nothing. visit goes through the slots in index
 * order, tests each entry's runtime type, and passes its values to the matching hook, turning
 * class names into dot form first. The pool must be resolved before the walk, as ClassFile.read
 * does, so the names and values read here are filled in.
 */
package com.tibco.devtools.archivist.classfile.constantpool;

import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ClassCPInfo;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ConstantCPInfo;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ConstantPool;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.ConstantPoolEntry;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.FieldRefCPInfo;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.InterfaceMethodRefCPInfo;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.MethodRefCPInfo;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.NameAndTypeCPInfo;
import org.apache.tools.ant.taskdefs.optional.depend.constantpool.Utf8CPInfo;

/**
 * Utility class that visits constants in a constant pool.
 * 
 */
public abstract class ConstantPoolVisitor
{
    public void visit(ConstantPool constantPool)
    {
        // Empty slots are null, fail every instanceof test and are skipped, as are entry kinds no
        // branch matches.
        for (int i=0 ; i < constantPool.size() ; i++) {
            ConstantPoolEntry cpe = constantPool.getEntry(i);
            if (cpe instanceof Utf8CPInfo)
                handleUTF8(((Utf8CPInfo)cpe).getValue());
            else if (cpe instanceof ConstantCPInfo)
                handleConstant(cpe.getTag(), ((ConstantCPInfo)cpe).getValue());
            else if (cpe instanceof ClassCPInfo)
                handleClass(convertClassName(((ClassCPInfo)cpe).getClassName()));
            else if (cpe instanceof FieldRefCPInfo) {
                FieldRefCPInfo fr = (FieldRefCPInfo)cpe;
                // Only the owning class name is converted; field and method type descriptors are
                // passed with their slashes.
                handleFieldRef(convertClassName(fr.getFieldClassName()), fr.getFieldName(), fr.getFieldType());
            }
            else if (cpe instanceof MethodRefCPInfo) {
                MethodRefCPInfo mr = (MethodRefCPInfo)cpe;
                handleMethodRef(convertClassName(mr.getMethodClassName()), mr.getMethodName(), mr.getMethodType());
            }
            else if (cpe instanceof InterfaceMethodRefCPInfo) {
                InterfaceMethodRefCPInfo mr = (InterfaceMethodRefCPInfo)cpe;
                handleInterfaceMethodRef(convertClassName(mr.getInterfaceMethodClassName()), mr.getInterfaceMethodName(), mr.getInterfaceMethodType());
            }
            else if (cpe instanceof NameAndTypeCPInfo) {
                NameAndTypeCPInfo nt = (NameAndTypeCPInfo)cpe;
                // The name goes through the same conversion as the class names above.
                handleNameAndType(convertClassName(nt.getName()), nt.getType());
            }
        }
    }

    /**
     * Visits a UTF8 entry.
     */
    protected void handleUTF8(String value)
    {
    }

    /**
     * Visits a constant value.
     */
    protected void handleConstant(int tag, Object value)
    {
    }

    /**
     * Visits a class reference (fully-qualified name).
     */
    protected void handleClass(String className)
    {
    }

    /**
     * Visits a method reference (fully-qualified name).
     */
    protected void handleMethodRef(String methodClassName, String methodName, String methodType)
    {
    }

    /**
     * Visits an interface method reference (fully-qualified name).
     */
    protected void handleInterfaceMethodRef(String interfaceMethodClassName, String interfaceMethodName, String interfaceMethodType)
    {
    }

    /**
     * Visits a field reference (fully-qualified name).
     */
    protected void handleFieldRef(String fieldClassName, String fieldName, String fieldType)
    {
    }

    /**
     * Visits a name-and-type combination (exact meaning not specified).
     */
    protected void handleNameAndType(String name, String type)
    {
    }

    /**
     * Converts '/' or '\' to '.'
     */
    private static String convertClassName(String className)
    {
        // For example "java/util/Map" becomes "java.util.Map".
        return className.replace('/', '.').replace('\\', '.');
    }
}
