package org.bradetia.util.getopt;

/**
 * Parses command line options in the GNU style.
 * <p>
 * Short options are the characters of the option string; a character followed by ':' needs
 * an argument (<code>-e value</code> or <code>-evalue</code>). Short options may be bundled (<code>-ab</code>). Long options are
 * <code>--name</code>, <code>--name=value</code> and, for a required argument, <code>--name value</code>.
 * As in GNU, arguments that are no options may stand between the options: <code>argv</code> is
 * permuted so that they follow the options. Parsing ends at the end of <code>argv</code> or after
 * <code>--</code>; {@link #getOptind()} then gives the index of the first argument that is no option.
 */
public class Getopt
{
	private final String progName;
	private final String[] argv;
	private final String optString;
	private final LongOpt[] longOpts;

	/**
	 * Index 0 is the first argument; argv holds no program name.
	 */
	private int optind = 0;
	private String optarg;

	/**
	 * The position of the next short option within <code>argv[optind]</code>, 0 when not
	 * within a group of short options.
	 */
	private int nextChar = 0;

	/**
	 * The arguments that are no options and were skipped: <code>argv[firstNonopt]</code> up to
	 * (not including) <code>argv[lastNonopt]</code>.
	 */
	private int firstNonopt = 0;
	private int lastNonopt = 0;

	/**
	 * Constructs a parser.
	 * @param progName the program name used in error messages
	 * @param argv the arguments to parse
	 * @param optString the short options
	 * @param longOpts the long options, may be <code>null</code>
	 */
	public Getopt(String progName, String[] argv, String optString, LongOpt[] longOpts)
	{
		this.progName = progName;
		// Not copied: the options are moved in front of the other arguments in the caller's own
		// array.
		this.argv = argv;
		this.optString = optString;
		this.longOpts = longOpts;
	}

	/**
	 * Returns the next option: the short option character, the value of a long option,
	 * '?' for an unknown option or a missing argument, or -1 when there are no more options.
	 */
	public int getopt()
	{
		// Cleared first, so an option without argument reports null.
		optarg = null;
		if (nextChar == 0)
		{
			// Moves the options parsed since the last skipped run in front of that run before
			// skipping further.
			permute();
			while (optind < argv.length && isNonOption(argv[optind]))
			{
				optind++;
			}
			// The skipped run now spans firstNonopt up to here.
			lastNonopt = optind;
			if (optind >= argv.length)
			{
				// Example: [a, -x, b] ends as [-x, a, b] with optind 1.
				optind = firstNonopt;
				return -1;
			}
			String arg = argv[optind];
			if (arg.equals("--"))
			{
				// The "--" counts as an option, so it lands before the skipped arguments and
				// everything after it follows them.
				optind++;
				permute();
				optind = firstNonopt;
				return -1;
			}
			if (arg.startsWith("--"))
			{
				optind++;
				return longOption(arg.substring(2));
			}
			// Skips the leading '-'.
			nextChar = 1;
		}
		return shortOption();
	}

	/**
	 * Returns the argument of the option last returned by {@link #getopt()}, or <code>null</code>.
	 */
	public String getOptarg()
	{
		return optarg;
	}

	/**
	 * Returns the index in <code>argv</code> of the next argument to parse; after the last
	 * option, that of the first argument that is no option.
	 */
	public int getOptind()
	{
		return optind;
	}

	private static boolean isNonOption(String arg)
	{
		// A lone "-" counts as an argument, not an option.
		return !arg.startsWith("-") || arg.length() == 1;
	}

	/**
	 * Moves the option arguments parsed since the skipped arguments in front of them.
	 */
	private void permute()
	{
		if (firstNonopt < lastNonopt && lastNonopt < optind)
		{
			String[] skipped = java.util.Arrays.copyOfRange(argv, firstNonopt, lastNonopt);
			int parsed = optind - lastNonopt;
			System.arraycopy(argv, lastNonopt, argv, firstNonopt, parsed);
			System.arraycopy(skipped, 0, argv, firstNonopt + parsed, skipped.length);
			firstNonopt += parsed;
		}
		else if (firstNonopt == lastNonopt)
		{
			firstNonopt = optind;
		}
		lastNonopt = optind;
	}

	private int shortOption()
	{
		String arg = argv[optind];
		char c = arg.charAt(nextChar++);
		boolean lastInGroup = nextChar >= arg.length();
		if (lastInGroup)
		{
			// optind moves past a group after its last character, so a required argument is then
			// the next element.
			optind++;
			nextChar = 0;
		}
		// ':' only marks arguments in optString, so it is never an option itself.
		int pos = c == ':' ? -1 : optString.indexOf(c);
		if (pos < 0)
		{
			error("invalid option -- '" + c + "'");
			return '?';
		}
		if (pos + 1 >= optString.length() || optString.charAt(pos + 1) != ':')
		{
			return c;
		}
		if (!lastInGroup)
		{
			// the rest of this argument is the option argument
			optarg = arg.substring(nextChar);
			optind++;
			nextChar = 0;
		}
		else if (optind >= argv.length)
		{
			error("option requires an argument -- '" + c + "'");
			return '?';
		}
		else
		{
			// Taken even if it starts with '-'.
			optarg = argv[optind++];
		}
		return c;
	}

	private int longOption(String spec)
	{
		int eq = spec.indexOf('=');
		String name = eq < 0 ? spec : spec.substring(0, eq);
		LongOpt opt = null;
		for (LongOpt candidate : longOpts)
		{
			// Names match exactly; abbreviations are not recognized.
			if (candidate.name.equals(name))
			{
				opt = candidate;
				break;
			}
		}
		if (opt == null)
		{
			error("unrecognized option '--" + name + "'");
			return '?';
		}
		if (eq >= 0)
		{
			if (opt.argType == LongOpt.ArgType.NO_ARGUMENT)
			{
				error("option '--" + name + "' doesn't allow an argument");
				return '?';
			}
			// "--name=" gives an empty argument; an optional argument without '=' stays null.
			optarg = spec.substring(eq + 1);
		}
		else if (opt.argType == LongOpt.ArgType.REQUIRED_ARGUMENT)
		{
			if (optind >= argv.length)
			{
				error("option '--" + name + "' requires an argument");
				return '?';
			}
			optarg = argv[optind++];
		}
		return opt.val;
	}

	/**
	 * Reports a parse error on standard error.
	 */
	private void error(String message)
	{
		System.err.println(progName + ": " + message);
	}
}
