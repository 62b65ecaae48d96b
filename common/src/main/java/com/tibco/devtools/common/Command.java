package com.tibco.devtools.common;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses need a public constructor taking a single LogWrapper, because createCommand
 * instantiates them reflectively with exactly that signature.
 */
public abstract class Command {

	/**
	 * This class allows developers to create interactive 
	 * command-line utilities that have both mandatory 
	 * and optional arguments.
	 * 
	 * To create a command, the developer must do a few things:
	 *    - write a class that extends Command, using the following naming convention:
	 *          VerbCommand.java
	 *          
	 *          
	 *    - for each option that can be passed for the command, write a "setter" method.  
	 *      this method must have a signature with the following characteristics:
	 *      - it must take zero or more arguments
	 *      - it must return void
	 *      - it must have a name that is of the form:
	 *          set<OptionLetter><rest of options name>
	 *        e.g. setHOrHelp()
	 * 
	 * 
	 * This class does not support parsing of command options of the
	 * form "-abc" where abc is a combination of options.  Instead, the
	 * "-abc" option must be written in the form "-a -b -c"
	 * 
	 */

	
	/**
	 * Factory method for creating the named 
	 * command, created from the verb and the
	 * package name.  Verbs are stored in 
	 * VerbCommand classes, and each verb can
	 * only be created with a specific command
	 * instantiated in the packageName space.
	 * 
	 * @param packageName
	 *           the java package name for the command verb.
	 * @param verb
	 *           the verb to create
	 * @param logger
	 *           the LogWrapper to use
	 * @return
	 *           returns the created command   
	 * @throws Fault
	 *           throws a Fault if the command could not 
	 *           be created.
	 *           
	 */
	public static Command createCommand(String packageName,
										String verb,
										LogWrapper logger) throws Fault {
		Class<?> commandClass = null;
		try {
			// The class name is the package, then the verb with its first letter upper-cased, then
			// "Command". For example, package "a.b" and verb "help" give "a.b.HelpCommand". An
			// empty verb throws StringIndexOutOfBoundsException here rather than a Fault.
			commandClass = Class.forName(new StringBuilder(String.valueOf(packageName))
														.append('.')
														.append(Character.toUpperCase(verb.charAt(0)))
														.append(verb.substring(1))
														.append("Command").toString());
		}
		catch (ClassNotFoundException cnf) {
			throw new Fault(new StringBuilder("No command named \"").append(verb)
																	.append("\".  Try \"help\"")
																	.toString()); 
		}
		// Checked before construction, so a class outside the Command hierarchy is never
		// instantiated.
		if (!Command.class.isAssignableFrom(commandClass)) 
			throw new Fault(new StringBuilder("\"").append(verb)
												  .append("\" is an invalid command.  Try \"help\"")
												  .toString());
		try {
			return (Command)commandClass.getConstructor(new Class[]{LogWrapper.class})
										  	 .newInstance(new Object[]{logger});
		}
		catch (Exception e) {
			throw new Fault(new StringBuilder("Unable to invoke \"").append(verb)
																	.append("\".  Try \"help\"")
																	.toString());
		}
	}

	
	/**
	 * Constructor for the Command class that takes
	 * the given LogWrapper.
	 * 
	 * @param logger
	 *           the LogWrapper to log output to
	 * 
	 */
	public Command(LogWrapper logger) {
		if (logger == null)
			throw new NullPointerException("command constructor does not allow a null logger argument");
		this.logger = logger;
	}

	
	/**
	 * Configures the command with the remaining 
	 * arguments. 
	 * 
	 * @param arguments
	 *           the remaining command line arguments, excluding 
	 *           the verb 
	 * @throws Fault
	 * 
	 */
	public void configure(Arguments arguments) throws Fault {
		logger.add(new StringBuilder("Invoking ").append(getCommandName()).toString());
		logger.pushIndent();
		// A bare word names a method directly and is called with no arguments. A word starting
		// with '-' maps to a setter and takes the following non-option words as its values.
		while (arguments.more()) {
			String arg = arguments.pop();
			String methodName = null;
			// A lone "-" is not an option, so it is looked up as a method named "-", which is
			// never found.
			boolean optionArg = arg.length() >= 2 && arg.charAt(0) == '-';
			// Only the character after the dash is upper-cased: "-h" maps to setH, and "-hOrHelp"
			// maps to setHOrHelp.
			if (optionArg)
				methodName = new StringBuilder("set").append(Character.toUpperCase(arg.charAt(1)))
													 .append(arg.length() > 2 ? arg.substring(2) : "").toString();
			else
				methodName = arg;
			Method method = null;
			// Only public void methods qualify, and the first name match wins. With overloads, the
			// choice follows getMethods order, which the JDK leaves unspecified.
			for (Method m : getClass().getMethods())
				if (m.getName().equals(methodName) && m.getReturnType() == Void.TYPE) {
					method = m;
					break;
				}
			if (method == null)
				throw new Fault(new StringBuilder("unknown argument \"").append(arg).append('"').toString());
			StringBuffer sb = new StringBuffer();
			sb.append(arg);
			Object[] args = null;
			if (optionArg) {
				List<String> argList = new ArrayList<String>();
				// Values stop at the next word starting with '-', so a negative number is read as
				// an option, not a value. The size check keeps peek from returning null.
				while (arguments.size() > 0 && !arguments.peek().startsWith("-")) {
					String s = arguments.pop();
					sb.append(' ');
					sb.append(s);
					argList.add(s);
				}
				args = convertArgs(method.getGenericParameterTypes(), arg, argList);
			}
			// Logged before the invocation, so a setter that fails still shows up in the log.
			getLogger().add(sb);
			try {
				// args stays null for a bare word, and invoke treats null as no arguments. A bare
				// word naming a method that has parameters therefore ends in the "error
				// configuring" Fault.
				method.invoke(this, args);
			}
			catch (Exception e) {
				throw new Fault(new StringBuilder("error configuring \"").append(arg).append('"').toString());
			} 
		}
		logger.log("");
		logger.popIndent();
		logger.log();
	}

	
	/**
	 * Executes the command.
	 * 
	 * @throws Fault
	 * 
	 */
	public abstract void execute() throws Fault;

	
	/**
	 * Marks the command as a help command.
	 * 
	 */
	public void help() {
		helping = true;
	}

	
	/**
	 * Returns whether the command is marked as a help 
	 * command
	 * 
	 * @return
	 *          returns whether the command is a help 
	 *          command
	 * 
	 */
	protected boolean isHelping() {
		return helping;
	}
	

	/**
	 * Returns the command's logger
	 * 
	 * @return
	 *          returns the command's logger
	 * 
	 */
	protected LogWrapper getLogger() {
		return logger;
	}
	
	
	/**
	 * Converts the command line string args to the types
	 * specified by the "setter" methods.
	 * 
	 */
	private Object[] convertArgs(Type[] argTypes, String optionName, List<String> argList) throws Fault {
		// List and Set setters take exactly one parameter and receive all values, possibly none.
		// The List check runs first.
		if (isListArg(argTypes)) {
			List<Object> l = new ArrayList<Object>();
			for (String s : argList)
				l.add(convertArg((Class<?>)((ParameterizedType)argTypes[0]).getActualTypeArguments()[0], optionName, s));
			return new Object[]{l};
		}
		if (isSetArg(argTypes)) {
			Set<Object> set = new HashSet<Object>();
			// Duplicate values collapse in the HashSet.
			for (String s : argList)
				set.add(convertArg((Class<?>)((ParameterizedType)argTypes[0]).getActualTypeArguments()[0], optionName, s));
			return new Object[]{set};
		}
		// Otherwise the value count must equal the parameter count. For example, "-f" alone calls
		// a no-argument setF, while "-f a b" against setF(String) is rejected.
		if (argTypes.length == argList.size()) {
			Object[] args = new Object[argList.size()];
			for (int i = 0; i < argList.size(); i++) {
				if (!(argTypes[i] instanceof Class<?>)) 
					throw new Fault(new StringBuilder("option \"").append(optionName)
																  .append("\" has an invalid argument specification and cannot be used")
																  .toString());
				args[i] = convertArg((Class<?>)argTypes[i], optionName, argList.get(i));
			}
			return args;
		}
		throw new Fault(new StringBuilder("option \"").append(optionName)
													  .append("\" has an invalid argument specification and cannot be used")
													  .toString());
	}


	/**
	 * Determines whether the parameter types mandate a
	 * list of values
	 * 
	 */
	private boolean isListArg(Type[] argTypes) {
		if (argTypes.length == 1 && argTypes[0] instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType)argTypes[0];
			if (pt.getRawType() instanceof Class<?>) {
				if (List.class.isAssignableFrom((Class<?>)pt.getRawType()) &&
					pt.getActualTypeArguments()[0] instanceof Class)
					return true;
			}
		}
		return false;

	}


	/**
	 * Determines whether the parameter types mandate a 
	 * set of values
	 * 
	 */
	private boolean isSetArg(Type[] argTypes) {
		if (argTypes.length == 1 && argTypes[0] instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType)argTypes[0];
			if (pt.getRawType() instanceof Class<?>) {
				if (Set.class.isAssignableFrom((Class<?>)pt.getRawType()) &&
					pt.getActualTypeArguments()[0] instanceof Class)
					return true;
			}
		}
		return false;
	}


	/**
	 * Converts a string into an object of the given type
	 * 
	 */
	private Object convertArg(Class<?> argType, String optionName, String arg) throws Fault {
		try {
			// Byte.decode also accepts hex and octal forms such as "0x1F", while the other integer
			// types accept decimal only.
			if (argType.equals(Byte.TYPE) || argType.equals(Byte.class))
				return Byte.decode(arg);
			if (argType.equals(Short.TYPE) || argType.equals(Short.class))
				return Short.parseShort(arg);
			if (argType.equals(Integer.TYPE) || argType.equals(Integer.class))
				return Integer.parseInt(arg);
			if (argType.equals(Long.TYPE) || argType.equals(Long.class))
				return Long.parseLong(arg);
			if (argType.equals(Float.TYPE) || argType.equals(Float.class))
				return Float.parseFloat(arg);
			if (argType.equals(Double.TYPE) || argType.equals(Double.class))
				return Double.parseDouble(arg);
			if (argType.equals(Character.TYPE) || argType.equals(Character.class)) {
				if (arg.length() == 1)
					return arg.charAt(0);
				throw new Exception();
			}
			// Boolean.valueOf never fails: anything but "true", ignoring case, becomes false.
			if (argType.equals(Boolean.TYPE) || argType.equals(Boolean.class))
				return Boolean.valueOf(arg);
			if (argType.equals(File.class))
				return new File(arg);
			// Any other type needs a public constructor that takes one String.
			try {
				return argType.getConstructor(new Class<?>[]{String.class}).newInstance(arg);
			}
			catch (NoSuchMethodException e) {
				throw new Fault(new StringBuilder("unsupported argument type ").append(argType.getName())
																		       .append(" for option \"")
																			   .append(optionName)
																			   .append('"')
																			   .toString());
			}
		}
		catch (Fault f) {
			throw f;
		}
		catch (Exception e) {
			throw new Fault(new StringBuilder("invalid argument \"").append(arg)
																	  .append("\" to option \"")
																	  .append(optionName)
																	  .append('"')
																	  .toString());
		}
	}


	/**
	 * Returns the name of the command, which is the name of
	 * the class, stripped of the package name and the trailing
	 * "Command" suffix.
	 * 
	 */
	private String getCommandName() {
		String className = getClass().getName();
		int idx = className.lastIndexOf('.');
		if (idx != -1)
			className = className.substring(idx + 1);
		// Drops the seven characters of the "Command" suffix and lower-cases the first letter, so
		// HelpCommand gives "help". The class name must end in "Command" for the result to match
		// the verb.
		return new StringBuilder(String.valueOf(Character.toLowerCase(className.charAt(0))))
					.append(className.substring(1, className.length() - 7))
					.toString();
	}

	
	/**
	 * instance variables
	 */
	private LogWrapper logger = null;			// log wrapper to log messages written to
	private boolean helping;					// the running mode

}
