package com.tibco.devtools.archivist.tools.tasks;

/**
 * The nested importPackage element of the makeManifest task: one package name, with an optional
 * ":range" suffix as the command's -importPackages option takes it.
 */
public class ImportedPackage {
    /**
     * The name attribute set method.
     *
     * @param name The package name
     */
    public void setName(final String name) {
        this.name = name;
    }


    /**
     * @return the package name
     */
    public String getName() {
        return name;
    }


    private String name;
}
