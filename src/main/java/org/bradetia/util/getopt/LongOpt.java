package org.bradetia.util.getopt;

/**
 * Describes a long option (<code>--name</code>) for {@link Getopt}.
 */
public class LongOpt
{
	/**
	 * Whether a long option takes an argument.
	 */
	public enum ArgType
	{
		/** The option takes no argument. */
		NO_ARGUMENT,
		/** The option needs an argument, as <code>--name=value</code> or <code>--name value</code>. */
		REQUIRED_ARGUMENT,
		/** The option may take an argument, only as <code>--name=value</code>. */
		OPTIONAL_ARGUMENT
	}

	final String name;
	final ArgType argType;
	final int val;

	/**
	 * Constructs a long option.
	 * @param name the option name without the leading dashes
	 * @param argType whether the option takes an argument
	 * @param flag not used: {@link Getopt#getopt()} returns <code>val</code>
	 * @param val the value returned by {@link Getopt#getopt()} for this option, usually the equivalent short option
	 */
	public LongOpt(String name, ArgType argType, StringBuffer flag, int val)
	{
		// flag is not kept; getopt returns val, so a long option without a short equivalent needs
		// a val distinct from every short option character, '?' and -1.
		this.name = name;
		this.argType = argType;
		this.val = val;
	}
}
