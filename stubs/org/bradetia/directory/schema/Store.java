/*
 * Stand-in for the information directory server, written for this project (the real server is
 * not available). See README.
 */
package org.bradetia.directory.schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * File and filter helpers of the directory kept in a local folder. Every file is written to a
 * temporary file first and then moved into place, so a reader in another process sees either
 * the old or the new content. Filters are evaluated with the UnboundID LDAP SDK on an in-memory
 * entry made of the stored attributes.
 */
final class Store
{
	private Store()
	{
	}

	/**
	 * @return the name turned into a file name (URL-encoded)
	 */
	static String fileName(String name)
	{
		return URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	/**
	 * @return the name a file name stands for
	 */
	static String nameOf(Path file)
	{
		return URLDecoder.decode(file.getFileName().toString(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the sorted entries of a folder (an absent folder has none); files being written
	 *      show as temporary files <code>.*.tmp</code>
	 */
	static List<Path> list(Path folder)
	{
		if (!Files.isDirectory(folder))
			return Collections.emptyList();
		try (Stream<Path> files = Files.list(folder))
		{
			List<Path> result = new ArrayList<>();
			files.sorted().forEach(result::add);
			return result;
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not list " + folder, ex);
		}
	}

	static void write(Path file, byte[] content)
	{
		try
		{
			Files.createDirectories(file.getParent());
			Path tmp = Files.createTempFile(file.getParent(), ".", ".tmp");
			Files.write(tmp, content);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not write " + file, ex);
		}
	}

	/**
	 * @return the sorted sub-folders of a folder (an absent folder has none)
	 */
	static List<Path> listFolders(Path folder)
	{
		List<Path> result = new ArrayList<>();
		for (Path file : list(folder))
		{
			if (Files.isDirectory(file))
				result.add(file);
		}
		return result;
	}

	static byte[] serialize(Object obj)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(obj);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not serialize " + obj, ex);
		}
		return bytes.toByteArray();
	}

	static void writeObject(Path file, Object obj)
	{
		write(file, serialize(obj));
	}

	/**
	 * @return the object stored in the file, or null if there is no such file
	 */
	static Object readObject(Path file)
	{
		if (!Files.isRegularFile(file))
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Files.readAllBytes(file))))
		{
			return in.readObject();
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not read " + file, ex);
		}
		catch (ClassNotFoundException ex)
		{
			throw new IllegalStateException("could not read " + file, ex);
		}
	}

	static void writeProperties(Path file, Properties props)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream out = bytes)
		{
			props.store(out, null);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not write " + file, ex);
		}
		write(file, bytes.toByteArray());
	}

	static Properties readProperties(Path file)
	{
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file))
		{
			props.load(in);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("could not read " + file, ex);
		}
		return props;
	}

	/**
	 * @param filter an LDAP filter such as <code>(&amp;(cn=x)(tgisParent=y))</code>; null or
	 *      empty matches everything
	 * @return the parsed filter, null for "everything"
	 * @throws IllegalArgumentException if the filter is not a valid LDAP filter
	 */
	static Filter parseFilter(String filter)
	{
		if (filter == null || filter.isEmpty())
			return null;
		try
		{
			return Filter.create(filter);
		}
		catch (LDAPException ex)
		{
			throw new IllegalArgumentException("invalid filter " + filter + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * @param filter a filter made by {@link #parseFilter(String)}
	 * @param attributes the attributes of the entry, each with its values
	 * @return true if the entry made of the attributes matches the filter
	 */
	static boolean matches(Filter filter, Map<String, ? extends Iterable<String>> attributes)
	{
		if (filter == null)
			return true;
		Entry entry = new Entry(DN.NULL_DN);
		for (Map.Entry<String, ? extends Iterable<String>> attribute : attributes.entrySet())
		{
			for (String value : attribute.getValue())
				entry.addAttribute(attribute.getKey(), value);
		}
		try
		{
			return filter.matchesEntry(entry);
		}
		catch (LDAPException ex)
		{
			throw new IllegalArgumentException("could not evaluate filter " + filter + ": " + ex.getMessage(), ex);
		}
	}

}
