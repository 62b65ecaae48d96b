/*
 * Holds an Ant path id and a collection of locations, and writes them as a <path> element with one
 * <pathelement> per entry when printed.
 */
package com.tibco.devtools.builder.deprecated;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.pde.internal.build.ant.AntScript;
import org.eclipse.pde.internal.build.ant.ITask;

public class PathTask implements ITask {
	
	String id;
	
	Collection list;

	public PathTask(String id, Collection list) {
		this.id = id;
		this.list = list;
	}

	/** 
	 * @see org.eclipse.pde.internal.build.ant.ITask#print(org.eclipse.pde.internal.build.ant.AntScript)
	 */
	public void print(AntScript script) {
		script.println();
		script.print("<path");
		script.printAttribute("id", id, true);
		script.print(">");
		
		// Each entry is cast to String, so the collection must hold only strings; an empty
		// collection yields an empty <path> element.
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			script.println();
			script.print("\t");
			script.print("<pathelement");
			script.printAttribute("location", (String) iter.next(), true);
			script.print("/>");
		}
		
		script.println();
		script.print("</path>");
		script.println();
	}

}
