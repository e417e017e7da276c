package org.bradetia.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.EventCategoryInstance;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logical.LogicalOperator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the information directory kept in a local folder. Each connect opens the folder
 * anew, as a later run of a tool would.
 */
public class InformationDirectoryTest
{
	@TempDir
	Path dir;

	@BeforeEach
	public void makeProject() throws IOException
	{
		Files.createDirectories(dir.resolve("projects").resolve("demo"));
	}

	private Project connect()
	{
		return InformationServer.connect(dir.toUri(), "tester", null).getProjectByName("demo");
	}

	@Test
	public void aLaterConnectionFindsTheLatestCommittedVersion()
	{
		Project project = connect();
		ObjectManager om = ObjectManager.getInstance(project);
		ObjectSet os = om.createObjectSet("t_");
		ProcessTemplate first = ErmFactory.newProcessTemplate(os, "demo", "build", "20200101000000000");
		first.setCommonName("build");
		first.setDescription("first");
		om.makePersistent(first);
		om.currentTransaction().commit();
		ProcessTemplate second = ErmFactory.newProcessTemplate(os, "demo", "build", "20200102000000000");
		second.setCommonName("build");
		second.setDescription("second");
		om.makePersistent(second);
		om.currentTransaction().commit();

		Project again = connect();
		assertNotSame(project, again);
		IOTypeExtent extent = again.getIOTypeExtent(ProcessTemplate.class.getName());
		assertEquals(List.of(second.getPOID()), DirectoryUtilities.findLastVersions(extent, Tiss.tEQ("cn", "build"), true));
		ProcessTemplate loaded = (ProcessTemplate) ObjectManager.getInstance(again).getObjectById(second.getPOID().maskVKey());
		assertNotSame(second, loaded);
		assertEquals("second", loaded.getDescription());
		assertEquals(second.getPOID(), again.getInfoDir().getIOSlot(extent, "build").getLatestEntry(POID.ANY).getPOID());
	}

	@Test
	public void filtersSelectByParentAndCreator()
	{
		Project project = connect();
		ObjectManager om = ObjectManager.getInstance(project);
		ObjectSet os = om.createObjectSet("t_");
		Process p1 = ErmFactory.newProcess(os, "p1");
		Process p2 = ErmFactory.newProcess(os, "p2");
		ProcessInstance a = instance(os, "a", p1, "ann");
		ProcessInstance b = instance(os, "b", p1, "bob");
		ProcessInstance c = instance(os, "c", p2, "ann");
		for (Object obj : List.of(p1, p2, a, b, c))
			om.makePersistent(obj);
		om.currentTransaction().commit();

		IOTypeExtent instances = connect().getIOTypeExtent(ProcessInstance.class.getName());
		String ofP1 = Tiss.tEQ("tgisParent", p1.getPOID().toLDAPSearchExpr());
		assertEquals(Set.of(a.getPOID(), b.getPOID()), Set.copyOf(DirectoryUtilities.findLastVersions(instances, ofP1, true)));
		assertEquals(List.of(a.getPOID()), DirectoryUtilities.findLastVersions(instances, "(&" + ofP1 + Tiss.tEQ("tgisCreator", "ann") + ")", true));
		POID anyRepository = c.getPOID().withRCID("");
		ProcessInstance found = ObjectManager.getInstance(connect()).queryAndLoadAny(ProcessInstance.class, Query.Mode.FULL,
				new FilterExpression("tgisPOID", LogicalOperator.EQUALS, anyRepository)).get();
		assertEquals(c.getPOID(), found.getPOID());
	}

	private static ProcessInstance instance(ObjectSet os, String name, Process plan, String creator)
	{
		ProcessInstance pi = ErmFactory.newProcessInstance(os, name);
		pi.setPlan(plan);
		pi.setCreator(creator);
		return pi;
	}

	@Test
	public void eventsOfAnotherConnectionReachTheListenerAndTheLog() throws InterruptedException
	{
		Project project = connect();
		EventCategoryInstance category = new EventCategoryInstance("build");
		category.addStateDefinition("done");
		project.addEventCategory(category);
		BlockingQueue<Event> heard = new LinkedBlockingQueue<>();
		project.addEventListener((infoDir, scope, event) -> heard.add(event), project.getEventCategory("build"), new TimeStamp());

		Project other = connect();
		Process p = ErmFactory.newProcess(ObjectManager.getInstance(other).createObjectSet("t_"), "p");
		InformationObjectEntry entry = PooledPublisher.getInstance(other).advertiseWithInlineOS(p);
		EventCategory otherCategory = other.getEventCategory("build");
		other.createEvent(otherCategory.createState("done", Map.of("result", "ok")), Priority.MEDIUM, PooledPublisher.getInstance(other), List.of(entry));

		Event event = heard.poll(10, TimeUnit.SECONDS);
		assertNotNull(event);
		assertEquals("done", event.getState().getName());
		assertEquals("ok", event.getState().getValues().get("result"));
		assertEquals(p.getPOID(), event.getPOID());
		assertEquals(1, project.getEventLog(otherCategory).getEvents(p.getPOID().maskVKey()).size());
		assertTrue(project.getEventLog(otherCategory).getEvents(p.getPOID().withRCID("elsewhere")).isEmpty());
		project.getInfoDir().close();
	}
}
