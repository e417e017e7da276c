/*
 * Writes a minimal registry JSON with "_type" ApplicationRegistry and an empty application list,
 * then calls LocalApplicationRegistry.loadFrom on it. Jackson resolves that type id to
 * LocalApplicationRegistry and starts instantiating it. The constructor throws a bare Throwable,
 * which Jackson wraps in a ValueInstantiationException that names the class.
 */
package org.bradetia.process.applications;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.exc.ValueInstantiationException;

/**
 * Loading of an application registry from its JSON file.
 */
public class LocalApplicationRegistryTest
{
	@Test
	public void loadFromResolvesTheTypeIdAndEndsAtTheConstructorCheck(@TempDir File dir) throws IOException
	{
		File json = new File(dir, "registry.json");
		Files.writeString(json.toPath(), "{\"_type\":\"ApplicationRegistry\",\"id\":\"local\",\"applications\":[]}");
		ValueInstantiationException e = assertThrows(ValueInstantiationException.class,
				() -> LocalApplicationRegistry.loadFrom(json));
		assertSame(LocalApplicationRegistry.class, e.getType().getRawClass());
		assertSame(Throwable.class, e.getCause().getClass());
	}
}
