/*
 * Walks a field or method type descriptor character by character and adds the dot-separated name
 * of every object type it meets to a collection the caller owns. The cursor m_pos is shared by all
 * the recursive helpers and is never reset, so each instance parses its descriptor once.
 */
package com.tibco.devtools.archivist.classfile;

import org.apache.tools.ant.taskdefs.optional.depend.ClassFileUtils;

import java.util.Collection;

public class SignatureParser
{
    public SignatureParser(Collection<String> classes, String signature)
    {
        m_classes = classes;
        m_sig = signature;
    }

    public void parseField()
    {
        componentType();
    }

    public void parseMethod()
    {
        if (isChar('(')) {
            while (!isChar(')'))
                componentType();
            if (isChar('V'))
                return;
            componentType();
        }
    }

    private boolean isArrayType()
    {
        if (isChar('[')) {
            componentType();
            return true;
        }
        return false;
    }

    private void componentType()
    {
        // Order matters only in that each test consumes a character solely on a match; a character
        // none accept throws.
        if (isArrayType())
            return;
        if (isObjectType())
            return;
        if (isBaseType())
            return;
        badSignature();
    }

    private boolean isBaseType()
    {
        if (isChar('B') || isChar('C') || isChar('D') || isChar('F') || isChar('I') || isChar('J') || isChar('S') || isChar('Z'))
            return true;
        return false;
    }

    private boolean isObjectType()
    {
        if (isChar('L')) {
            // For "Ljava/lang/String;" the cursor is 1 after 'L', the ';' is at 17, so
            // substring(1, 17) gives "java/lang/String", added as "java.lang.String".
            int semi = m_sig.indexOf(';', m_pos);
            String ootName = m_sig.substring(m_pos, semi);
            ootName = ClassFileUtils.convertSlashName(ootName);
            m_classes.add(ootName);
            m_pos = semi;
            if (!isChar(';'))
                return badSignature();
            else
                return true;
        }
        return false;
    }

    /**
     * Declared to return boolean so it can sit in return statements, but it always throws.
     */
    private boolean badSignature()
    {
        throw new IllegalArgumentException("Unexpected character in signature " + m_sig);
    }

    private boolean isChar(int expect)
    {
        // The bounds test makes the end of the descriptor a non-match, so a truncated descriptor
        // ends in badSignature rather than an index error.
        if (m_pos < m_sig.length() && m_sig.charAt(m_pos) == expect) {
            m_pos++;
            return true;
        }
        return false;
    }

    private int m_pos = 0;
    private String m_sig;
    private Collection<String> m_classes;
}
