package com.tibco.devtools.common;

import java.util.ArrayList;

/**
 * A list used as a queue: pop and peek work on index 0, so arguments are consumed in command-line
 * order.
 */
public class Arguments extends ArrayList<String> {

	/**
	 * Creates an argument list with a more,
	 * pop, and peek methods that mimic a 
	 * stack.
	 * 
	 * @param args
	 *           command line arguments, not
	 *           including the command name
	 *           
	 */
	public Arguments(String[] args) {
		// A null array yields an empty list rather than an exception.
		int len = 0;
		if (args != null)
			len = args.length;
		for (int i = 0; i < len; i++)
			add(args[i]);
	}


	/**
	 * Returns whether there are more arguments
	 * on the list
	 * 
	 * @return
	 *           returns true if there are more
	 *           arguments on the list, and false
	 *           otherwise
	 *           
	 */
	public boolean more() {
		return !isEmpty();
	}

	
	/**
	 * Returns and removes the first element off
	 * of the list
	 * 
	 * @return
	 *           returns the first element on the list
	 * @throws IllegalStateException
	 *           if the list is empty
	 *           
	 */
	public String pop() {
		// Callers test more() first. Unlike peek, pop fails on an empty list instead of returning
		// null.
		if (size() == 0)
			throw new IllegalStateException("empty argument list");
		return remove(0);
	}

	
	/**
	 * Returns the first element on the list without
	 * removing it
	 * 
	 * @return
	 *           the first element on the list if the
	 *           list is not empty, and null otherwise
	 *           
	 */
	public String peek() {
		return size() > 0 ? get(0) : null;
	}


	private static final long serialVersionUID = 1L;

}
