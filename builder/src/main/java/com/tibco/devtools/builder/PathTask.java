/*
 * Provides an Ant task that prints a <path> element with the given id, holding one <pathelement
 * location> for each entry in the list, in the list's iteration order.
 */
package com.tibco.devtools.builder;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.pde.internal.build.ant.AntScript;
import org.eclipse.pde.internal.build.ant.ITask;

public class PathTask implements ITask {

	String id;
	/**
	 * The collection is raw, so each entry must be a String; any other type throws
	 * ClassCastException when print casts it.
	 */
	Collection list;
	
	public PathTask(String id, Collection list) {
		this.id = id;
		this.list = list;
	}
	
	public void print(AntScript script) {
		script.println();
		script.print("<path");
		script.printAttribute("id", id, true);
		script.print(">");
		// An empty list still produces a <path> element, just with no pathelement children.
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			String element = (String)iter.next();
			script.println();
			script.print("\t");
			script.print("<pathelement");
			script.printAttribute("location", element, true);
			script.print("/>");
		}
		script.println();
		script.print("</path>");
		script.println();
	}
}
