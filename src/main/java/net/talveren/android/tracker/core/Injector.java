/*
 * Reflection-based injector. bindInstance fills instances directly, and instantiateBindings
 * creates one object for each binding key that has none. createInstance fills an @Inject
 * constructor's parameters from instances first, then builds the bound implementation recursively
 * and caches it. The creating list catches dependency cycles along the way.
 */
package net.talveren.android.tracker.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.talveren.android.tracker.device.Checks;

public final class Injector
{
	/**
	 * Key class to the implementation class, consulted only when no instance exists for the key.
	 */
	private Map bindings = new HashMap(); // Map<Class, Class>
	/**
	 * Key class to its single instance, reused by every constructor that asks for that key.
	 */
	private Map instances = new HashMap(); // Map<Class, Object>
	/**
	 * Classes whose creation is in progress, in nesting order; used to detect cycles and name
	 * them.
	 */
	private List creating = new ArrayList();

	private Object createInstance(Class type)
	{
		Constructor constructor = findInjectConstructor(type);
		// Without @Inject the constructor found takes no arguments, so it is called directly and
		// skips the cycle check.
		if (!constructor.isAnnotationPresent(Inject.class))
		{
			return Injector.invokeConstructor(constructor, new Object[0]);
		}
		// Example: A's constructor needs B and B's needs A; creating holds [A, B] when A comes
		// round again, so this throws and names "A B".
		if (creating.contains(type))
		{
			StringBuilder chain = new StringBuilder();
			for (Object creatingClass : creating)
			{
				chain.append(((Class)creatingClass).getCanonicalName()).append(" ");
			}
			throw new RuntimeException("Could not create instance of " + type.getCanonicalName() + ", cause there're circle dependencies: " + chain.toString());
		}
		creating.add(type);
		try
		{
			Class[] parameterTypes = constructor.getParameterTypes();
			Object[] args = new Object[parameterTypes.length];
			for (int i = 0; i < parameterTypes.length; i++)
			{
				Class parameterType = parameterTypes[i];
				// Instances are checked first, so bound instances and objects created earlier are
				// shared rather than rebuilt.
				Object argument = instances.get(parameterType); // 先尝试在已实例化的类中取
				if (argument == null) // 尝试在绑定类中获取再次实例化
				{
					Class implementation = (Class)bindings.get(parameterType);
					if (implementation == null)
						throw new RuntimeException("Could not find implementation class for " + parameterType.getCanonicalName());
					argument = createInstance(implementation);
					// The new object is cached under the parameter type, not under the
					// implementation class.
					instances.put(parameterType, argument);
				}
				args[i] = argument;
			}
			return invokeConstructor(constructor, args);
		}
		finally
		{
			// Removing the type in finally keeps a failed creation from being reported as a cycle
			// on the next attempt.
			creating.remove(type);
		}
	}

	private static Object invokeConstructor(Constructor constructor, Object... args)
	{
		// The original flag is remembered so that non-public constructors are made callable only
		// for this call.
		boolean accessible = constructor.isAccessible();
		try
		{
			if (!accessible)
			{
				constructor.setAccessible(true);
			}
			return constructor.newInstance(args);
		}
		catch (InvocationTargetException e)
		{
			// Checked reflection failures are wrapped unchecked with the class name; for
			// InvocationTargetException the cause holds the constructor's own exception.
			throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
		}
		finally
		{
			if (!accessible)
				constructor.setAccessible(false);
		}

	}

	private Injector()
	{
	}

	public static Injector create()
	{
		return new Injector();
	}

	private static Constructor findInjectConstructor(Class type)
	{
		Constructor injectConstructor = null;
		// Declared constructors include private ones; a second @Inject constructor throws.
		for (Constructor constructor : type.getDeclaredConstructors())
		{
			if (constructor.isAnnotationPresent(Inject.class))
			{
				if (injectConstructor != null)
					throw new RuntimeException("More than one constructor annotated with @Inject in " + type.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
				injectConstructor = constructor;
			}
		}
		if (injectConstructor != null)
		{
			return injectConstructor;
		}
		try
		{
			Constructor defaultConstructor = type.getDeclaredConstructor(new Class[0]);
			// A private no-arg constructor is accepted only when the class itself is private, for
			// example a private nested class.
			if ((Modifier.isPrivate(defaultConstructor.getModifiers())) && (!Modifier.isPrivate(type.getModifiers())))
				throw new RuntimeException("Could not find a suitable constructor in " + type.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
			return defaultConstructor;
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("Could not find a suitable constructor in " + type.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
		}
	}

	public final void bindInstance(Class type, Object instance)
	{
		Checks.requireNotNull(type, "clz is required");
		Checks.requireNotNull(instance, "instance is required");
		// Example: a String under Integer.class fails, while a subclass stored under its
		// superclass or interface passes; binding the same key again replaces the earlier
		// instance.
		if (!type.isAssignableFrom(instance.getClass()))
		{
			throw new IllegalArgumentException(String.valueOf(instance) + "is not a instance of " + type.getCanonicalName());
		}
		instances.put(type, instance);
	}

	public final void instantiateBindings()
	{
		Iterator<Entry<Class, Class>> iter = bindings.entrySet().iterator();
		while (iter.hasNext())
		{
			Entry<Class, Class> entry = iter.next();
			Class key = entry.getKey();
			Class value = entry.getValue();
			// Keys already bound, or filled while resolving an earlier entry, are skipped.
			if (!instances.containsKey(key))
				instances.put(key, createInstance(value));
		}
	}

	public final Map getInstances()
	{
		// Returns the live map, which InstanceRegistry-style lookups can read.
		return instances;
	}
}
