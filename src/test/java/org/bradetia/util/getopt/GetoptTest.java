/*
 * Checks Getopt against the command line programs' usage: short options, bundles, long options
 * with optional and required arguments, reordering of non-options and the '?' returned on errors.
 */
package org.bradetia.util.getopt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Option parsing as the command line programs use it.
 */
class GetoptTest
{
	private static final LongOpt[] LONG_OPTS = {
		new LongOpt("help", LongOpt.ArgType.NO_ARGUMENT, null, 'h'),
		new LongOpt("env", LongOpt.ArgType.OPTIONAL_ARGUMENT, null, 'e'),
		new LongOpt("isuri", LongOpt.ArgType.REQUIRED_ARGUMENT, null, 'i')
	};

	/**
	 * Parses <code>args</code> and returns each option as "c" or "c=optarg", then "optind=n".
	 */
	private static List<String> parse(String optString, String... args)
	{
		Getopt opts = new Getopt("test", args, optString, LONG_OPTS);
		List<String> result = new ArrayList<>();
		for (int c; (c = opts.getopt()) != -1;)
		{
			// Each entry is the option character plus "=optarg" when getopt set one; an error
			// shows as "?".
			result.add((char) c + (opts.getOptarg() == null ? "" : "=" + opts.getOptarg()));
		}
		result.add("optind=" + opts.getOptind());
		return result;
	}

	@Test
	void shortOptionsWithArgumentsAndBundles()
	{
		// arguments that are no options move behind the options, as the mains expect
		String[] args = { "-h", "-e", "k=v", "file.pdsl", "-ek2=v2", "-h", "x" };
		assertEquals(List.of("h", "e=k=v", "e=k2=v2", "h", "optind=5"), parse("he:", args));
		// Parsing reorders args in place, so the two non-options end up at indices 5 and 6, where
		// optind points.
		assertEquals(List.of("file.pdsl", "x"), List.of(args).subList(5, 7));
		assertEquals(List.of("a", "c", "b=x", "a", "b=val", "optind=3"),
			parse("ab:c", "-acb", "x", "-abval", "rest"));
	}

	@Test
	void longOptionsAndEndOfOptions()
	{
		// The bare "--env" gets no optarg because its argument is optional; "--" ends parsing, so
		// optind 7 points at the trailing "-h".
		assertEquals(List.of("h", "e=k=v", "e", "i=file:/d", "i=file:/e", "optind=7"),
			parse("", "--help", "--env=k=v", "--env", "--isuri", "file:/d", "--isuri=file:/e", "--", "-h"));
		assertEquals(List.of("h", "optind=1"), parse("h", "-", "-h"));
	}

	@Test
	void unknownOptionsAndMissingArguments()
	{
		// "--help=1" fails because help takes no argument.
		assertEquals(List.of("?", "?", "?", "optind=3"), parse("he:", "-x", "--nope", "--help=1"));
		assertEquals(List.of("h", "?", "optind=2"), parse("he:", "-h", "-e"));
		assertEquals(List.of("?", "optind=1"), parse("he:", "--isuri"));
	}
}
