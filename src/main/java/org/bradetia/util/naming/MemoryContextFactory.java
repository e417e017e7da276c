/*
 * Keeps one static tree of maps that every context made by getInitialContext reads and writes, and
 * a stack of the factory property values it replaced. setAsInitial and revertSetAsInitial must be
 * called in matching pairs, most recent first, so that each revert puts back the value its own
 * call replaced. A context resolves a name by walking from itself through the bound subcontexts to
 * the last component. Lookups and changes to the tree lock the ROOT monitor. Renaming and listing
 * are not supported.
 */
package org.bradetia.util.naming;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * A JNDI initial context factory whose contexts are held in memory. All initial contexts made
 * in one JVM share the same tree, so what one binds a later one finds. Names are
 * '/'-separated paths such as <code>java:comp/env/isuri</code>; the contexts along a path are
 * made with <code>createSubcontext</code>. Bound values may be <code>null</code>.
 */
public class MemoryContextFactory implements InitialContextFactory
{
	/**
	 * The root of the tree shared by all initial contexts.
	 */
	private static final Map<String, Object> ROOT = new HashMap<>();

	/**
	 * The factories that were installed before each {@link #setAsInitial()} not yet reverted.
	 */
	private static final Deque<String> PREVIOUS = new ArrayDeque<>();

	/**
	 * Installs this factory as the JVM's initial context factory.
	 */
	public static synchronized void setAsInitial()
	{
		// An empty string is pushed when no factory is set, so the matching revert clears the
		// property instead of setting it.
		PREVIOUS.push(System.getProperty(Context.INITIAL_CONTEXT_FACTORY, ""));
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
	}

	/**
	 * Undoes the last {@link #setAsInitial()}, installing again the factory that was installed before it.
	 */
	public static synchronized void revertSetAsInitial()
	{
		// A revert with no matching setAsInitial finds the stack empty and clears the property.
		String previous = PREVIOUS.isEmpty() ? "" : PREVIOUS.pop();
		if (previous.isEmpty())
		{
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
		else
		{
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, previous);
		}
	}

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment)
	{
		// Every initial context wraps the same ROOT map with the empty path, so bindings outlive
		// the context that made them.
		return new MemoryContext(ROOT, "", environment);
	}

	/**
	 * A context of the in-memory tree.
	 */
	private static class MemoryContext implements Context
	{
		/**
		 * The bindings of this context; all contexts of the tree lock on {@link MemoryContextFactory#ROOT}.
		 */
		private final Map<String, Object> bindings;
		private final String path;
		private final Hashtable<Object, Object> environment;

		MemoryContext(Map<String, Object> bindings, String path, Hashtable<?, ?> environment)
		{
			this.bindings = bindings;
			this.path = path;
			// The environment is copied, so addToEnvironment on this context leaves the caller's
			// table and other contexts alone; null gives an empty environment.
			this.environment = environment == null ? new Hashtable<>() : new Hashtable<>(environment);
		}

		/**
		 * Returns the context holding the last component of <code>name</code>.
		 */
		private MemoryContext parentOf(Name name) throws NamingException
		{
			// lookup handles the empty name itself by returning this context; every other
			// operation rejects it here.
			if (name.isEmpty())
			{
				throw new InvalidNameException("empty name");
			}
			MemoryContext ctx = this;
			// Follows every component but the last. For java:comp/env/isuri it enters java:comp,
			// then env, and returns the env context, whose map the caller then searches for isuri.
			for (int i = 0; i < name.size() - 1; i++)
			{
				Object next = ctx.bindings.get(name.get(i));
				if (!(next instanceof MemoryContext))
				{
					// A component bound to something other than a context gives
					// NotContextException, while an absent one gives NameNotFoundException;
					// getPrefix(i + 1) names the path up to the failing component.
					throw ctx.bindings.containsKey(name.get(i))
						? new NotContextException(name.getPrefix(i + 1) + " is no context")
						: new NameNotFoundException(name.getPrefix(i + 1) + " not bound");
				}
				ctx = (MemoryContext) next;
			}
			return ctx;
		}

		@Override
		public Object lookup(Name name) throws NamingException
		{
			synchronized (ROOT)
			{
				if (name.isEmpty())
				{
					return this;
				}
				MemoryContext parent = parentOf(name);
				String last = name.get(name.size() - 1);
				// containsKey is used rather than a null check because a name may be bound to
				// null, which is then returned without an exception.
				if (!parent.bindings.containsKey(last))
				{
					throw new NameNotFoundException(name + " not bound");
				}
				return parent.bindings.get(last);
			}
		}

		@Override
		public Object lookup(String name) throws NamingException
		{
			return lookup(new CompositeName(name));
		}

		@Override
		public void bind(Name name, Object obj) throws NamingException
		{
			synchronized (ROOT)
			{
				MemoryContext parent = parentOf(name);
				String last = name.get(name.size() - 1);
				// Even a binding to null counts as taken; rebind is the way to overwrite.
				if (parent.bindings.containsKey(last))
				{
					throw new NameAlreadyBoundException(name + " already bound");
				}
				parent.bindings.put(last, obj);
			}
		}

		@Override
		public void bind(String name, Object obj) throws NamingException
		{
			bind(new CompositeName(name), obj);
		}

		@Override
		public void rebind(Name name, Object obj) throws NamingException
		{
			synchronized (ROOT)
			{
				parentOf(name).bindings.put(name.get(name.size() - 1), obj);
			}
		}

		@Override
		public void rebind(String name, Object obj) throws NamingException
		{
			rebind(new CompositeName(name), obj);
		}

		@Override
		public void unbind(Name name) throws NamingException
		{
			synchronized (ROOT)
			{
				// Removing an absent last component does nothing, but a missing context along the
				// path still throws from parentOf.
				parentOf(name).bindings.remove(name.get(name.size() - 1));
			}
		}

		@Override
		public void unbind(String name) throws NamingException
		{
			unbind(new CompositeName(name));
		}

		@Override
		public void rename(Name oldName, Name newName) throws NamingException
		{
			throw new OperationNotSupportedException("rename");
		}

		@Override
		public void rename(String oldName, String newName) throws NamingException
		{
			throw new OperationNotSupportedException("rename");
		}

		@Override
		public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
		{
			throw new OperationNotSupportedException("list");
		}

		@Override
		public NamingEnumeration<NameClassPair> list(String name) throws NamingException
		{
			throw new OperationNotSupportedException("list");
		}

		@Override
		public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
		{
			throw new OperationNotSupportedException("listBindings");
		}

		@Override
		public NamingEnumeration<Binding> listBindings(String name) throws NamingException
		{
			throw new OperationNotSupportedException("listBindings");
		}

		@Override
		public void destroySubcontext(Name name) throws NamingException
		{
			// Removes whatever is bound, context or not, along with any subtree below it.
			unbind(name);
		}

		@Override
		public void destroySubcontext(String name) throws NamingException
		{
			destroySubcontext(new CompositeName(name));
		}

		@Override
		public Context createSubcontext(Name name) throws NamingException
		{
			synchronized (ROOT)
			{
				// The path joins this context's path and the name as given: java:comp then env
				// from that context gives java:comp/env. bind takes the ROOT monitor again, which
				// Java allows, and throws if the name is taken, so the new context is never
				// stored.
				MemoryContext ctx = new MemoryContext(new HashMap<>(), path.isEmpty() ? name.toString() : path + "/" + name, environment);
				bind(name, ctx);
				return ctx;
			}
		}

		@Override
		public Context createSubcontext(String name) throws NamingException
		{
			return createSubcontext(new CompositeName(name));
		}

		@Override
		public Object lookupLink(Name name) throws NamingException
		{
			return lookup(name);
		}

		@Override
		public Object lookupLink(String name) throws NamingException
		{
			return lookup(name);
		}

		@Override
		public NameParser getNameParser(Name name)
		{
			// Names are parsed as composite names, so '/' separates components.
			return CompositeName::new;
		}

		@Override
		public NameParser getNameParser(String name)
		{
			return CompositeName::new;
		}

		@Override
		public Name composeName(Name name, Name prefix) throws NamingException
		{
			// The prefix is cloned so that neither argument is changed: prefix java:comp and name
			// env give java:comp/env.
			return ((Name) prefix.clone()).addAll(name);
		}

		@Override
		public String composeName(String name, String prefix) throws NamingException
		{
			return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
		}

		@Override
		public Object addToEnvironment(String propName, Object propVal)
		{
			return environment.put(propName, propVal);
		}

		@Override
		public Object removeFromEnvironment(String propName)
		{
			return environment.remove(propName);
		}

		@Override
		public Hashtable<?, ?> getEnvironment()
		{
			// A copy is returned, so changing it does not change this context's environment.
			return new Hashtable<>(environment);
		}

		@Override
		public void close()
		{
			// the tree stays for later contexts
		}

		@Override
		public String getNameInNamespace()
		{
			// The path fixed by createSubcontext; the root context returns the empty string.
			return path;
		}
	}
}
