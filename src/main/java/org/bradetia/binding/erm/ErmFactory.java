package org.bradetia.binding.erm;

import java.lang.reflect.InvocationTargetException;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.impl.InformationObjectImpl;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * Creates the entity objects: each factory method creates the object, gives it its POID (typed
 * with the entity interface) and adds it to the ObjectSet. The forms without RCID and version
 * take the RCID of the ObjectSet and a new version ({@link TimeStamp#currentTimeVersionString()}).
 * The implementation of an entity interface <code>X</code> is the class
 * <code>org.bradetia.binding.erm.impl.XImpl</code>, a property holder with a public no-arg
 * constructor.
 */
public class ErmFactory
{
	/**
	 * Trailing dot: the simple name of the interface plus "Impl" is appended to it.
	 */
	private static final String IMPL_PACKAGE = "org.bradetia.binding.erm.impl.";

	// prevent object instantiation
	private ErmFactory()
	{
	}

	/**
	 * create an entity object of the given interface type
	 * @param os the ObjectSet to add the object to
	 * @param type the entity interface, e.g. ProcessTemplate.class
	 * @param rcid the repository id of the object's POID
	 * @param name the name of the object's POID
	 * @param version the version of the object's POID
	 * @return the new object, added to os
	 * @throws IllegalArgumentException if type is not an entity interface with an implementation
	 */
	public static <T extends InformationObject> T newInformationObject(ObjectSet os, Class<T> type, String rcid,
			String name, String version)
	{
		InformationObjectImpl obj;
		try
		{
			// Only the simple name is used, so ProcessTemplate maps to
			// org.bradetia.binding.erm.impl.ProcessTemplateImpl; a class there that does not
			// extend InformationObjectImpl fails the cast and is reported like a missing one.
			obj = (InformationObjectImpl) Class.forName(IMPL_PACKAGE + type.getSimpleName() + "Impl")
					.getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException | ClassCastException ex)
		{
			throw new IllegalArgumentException("no implementation of entity type " + type.getName(), ex);
		}
		// The POID names the interface, not the Impl class, so getType and isA see the entity
		// type. hashCode switches from identity to the POID once one exists, so setting it before
		// os.add keeps the hash stable if os hashes its members.
		obj.setPOID(new POID<T>(rcid, type, name, version));
		// Only the POID is set before the object joins os; all other properties stay at their
		// defaults for the caller to fill.
		os.add(obj);
		// type.cast checks that the Impl class really implements the requested interface.
		return type.cast(obj);
	}

	/**
	 * create an entity object with the RCID of the ObjectSet and a new version
	 */
	private static <T extends InformationObject> T newInformationObject(ObjectSet os, Class<T> type, String name)
	{
		// Each call reads the clock, so the version is the creation time of this object.
		return newInformationObject(os, type, os.getRCID(), name, TimeStamp.currentTimeVersionString());
	}

	/**
	 * ActivityTemplate, RouteActivityTemplate and SteelDesignStructureNode are created only with
	 * an explicit RCID and version.
	 */
	public static ActivityTemplate newActivityTemplate(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, ActivityTemplate.class, rcid, name, version);
	}

	public static ToolActivityTemplate newToolActivityTemplate(ObjectSet os, String name)
	{
		return newInformationObject(os, ToolActivityTemplate.class, name);
	}

	public static ToolActivityTemplate newToolActivityTemplate(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, ToolActivityTemplate.class, rcid, name, version);
	}

	public static LoopActivityTemplate newLoopActivityTemplate(ObjectSet os, String name)
	{
		return newInformationObject(os, LoopActivityTemplate.class, name);
	}

	public static LoopActivityTemplate newLoopActivityTemplate(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, LoopActivityTemplate.class, rcid, name, version);
	}

	public static RouteActivityTemplate newRouteActivityTemplate(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, RouteActivityTemplate.class, rcid, name, version);
	}

	public static ProcessTemplate newProcessTemplate(ObjectSet os, String name)
	{
		return newInformationObject(os, ProcessTemplate.class, name);
	}

	public static ProcessTemplate newProcessTemplate(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, ProcessTemplate.class, rcid, name, version);
	}

	public static JoinRestriction newJoinRestriction(ObjectSet os, String name)
	{
		return newInformationObject(os, JoinRestriction.class, name);
	}

	public static JoinRestriction newJoinRestriction(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, JoinRestriction.class, rcid, name, version);
	}

	public static SplitRestriction newSplitRestriction(ObjectSet os, String name)
	{
		return newInformationObject(os, SplitRestriction.class, name);
	}

	public static SplitRestriction newSplitRestriction(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, SplitRestriction.class, rcid, name, version);
	}

	public static Transition newTransition(ObjectSet os, String name)
	{
		return newInformationObject(os, Transition.class, name);
	}

	public static Transition newTransition(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, Transition.class, rcid, name, version);
	}

	public static ProcessApplication newProcessApplication(ObjectSet os, String name)
	{
		return newInformationObject(os, ProcessApplication.class, name);
	}

	public static ProcessApplication newProcessApplication(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, ProcessApplication.class, rcid, name, version);
	}

	public static ParameterSet newParameterSet(ObjectSet os, String name)
	{
		return newInformationObject(os, ParameterSet.class, name);
	}

	public static ParameterSet newParameterSet(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, ParameterSet.class, rcid, name, version);
	}

	public static KeyValue newKeyValue(ObjectSet os, String name)
	{
		return newInformationObject(os, KeyValue.class, name);
	}

	public static KeyValue newKeyValue(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, KeyValue.class, rcid, name, version);
	}

	/**
	 * Process, ToolActivity and ProcessInstance have only the short form: they always take the
	 * RCID of the ObjectSet and a new version.
	 */
	public static Process newProcess(ObjectSet os, String name)
	{
		return newInformationObject(os, Process.class, name);
	}

	public static ToolActivity newToolActivity(ObjectSet os, String name)
	{
		return newInformationObject(os, ToolActivity.class, name);
	}

	public static ProcessInstance newProcessInstance(ObjectSet os, String name)
	{
		return newInformationObject(os, ProcessInstance.class, name);
	}

	public static ActivityInstance newActivityInstance(ObjectSet os, String name)
	{
		return newInformationObject(os, ActivityInstance.class, name);
	}

	public static ActivityInstance newActivityInstance(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, ActivityInstance.class, rcid, name, version);
	}

	public static SteelDesignStructureNode newSteelDesignStructureNode(ObjectSet os, String rcid, String name, String version)
	{
		return newInformationObject(os, SteelDesignStructureNode.class, rcid, name, version);
	}
}
