// Stands in for the outside library com.tibco.neo, which can't be had: written from its callers.
package com.tibco.neo.component;

/**
 * Finds the translations of a component's "%key" texts.
 */
public interface ResourceResolver
{
    /**
     * Loads the translations of "baseName.properties".
     */
    public void loadResources(String baseName);

    /**
     * Returns the translation of a "%key" text, or the text itself.
     */
    public String translate(String baseName, String text);
}
