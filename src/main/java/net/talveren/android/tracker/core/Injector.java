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
	private Map bindings = new HashMap(); // Map<Class, Class>
	private Map instances = new HashMap(); // Map<Class, Object>
	private List creating = new ArrayList();

	private Object createInstance(Class paramClass)
	{
		Object obj;
		Constructor constructor = findInjectConstructor(paramClass);
		if (!constructor.isAnnotationPresent(Inject.class))
		{
			obj = Injector.invokeConstructor(constructor, new Object[0]);
			return obj;
		}
		if (creating.contains(paramClass))
		{
			StringBuilder localStringBuilder = new StringBuilder();
			for (Object creatingClass : creating)
			{
				localStringBuilder.append(((Class)creatingClass).getCanonicalName()).append(" ");
			}
			throw new RuntimeException("Could not create instance of " + paramClass.getCanonicalName() + ", cause there're circle dependencies: " + localStringBuilder.toString());
		}
		creating.add(paramClass);
		try
		{
			Class[] parameterTypes = constructor.getParameterTypes();
			Object[] args = new Object[parameterTypes.length];
			for (int i = 0; i < parameterTypes.length; i++)
			{
				Class localClass = parameterTypes[i];
				Object localObject1 = instances.get(localClass); // 先尝试在已实例化的类中取
				if (localObject1 == null) // 尝试在绑定类中获取再次实例化
				{
					Class localClass2 = (Class)bindings.get(localClass);
					if (localClass2 == null)
						throw new RuntimeException("Could not find implementation class for " + localClass.getCanonicalName());
					localObject1 = createInstance(localClass2);
					instances.put(localClass, localObject1);
				}
				args[i] = localObject1;
			}
			obj = invokeConstructor(constructor, args);
			return obj;
		}
		finally
		{
			creating.remove(paramClass);
		}
	}

	private static Object invokeConstructor(Constructor paramConstructor, Object... objs)
	{
		boolean flag = paramConstructor.isAccessible();
		try
		{
			if (!flag)
			{
				paramConstructor.setAccessible(true);
			}
			Object obj = paramConstructor.newInstance(objs);
			return obj;
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException("Create new instance of " + paramConstructor.getDeclaringClass().getCanonicalName() + " error", e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("Create new instance of " + paramConstructor.getDeclaringClass().getCanonicalName() + " error", e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("Create new instance of " + paramConstructor.getDeclaringClass().getCanonicalName() + " error", e);
		}
		finally
		{
			if (!flag)
				paramConstructor.setAccessible(false);
		}

	}

	private Injector()
	{
	}

	public static Injector create()
	{
		return new Injector();
	}

	private static Constructor findInjectConstructor(Class paramClass)
	{
		Constructor localObject1 = null;
		Constructor[] arrayOfConstructor = paramClass.getDeclaredConstructors();
		for (Constructor localConstructor : arrayOfConstructor)
		{
			if (localConstructor.isAnnotationPresent(Inject.class))
			{
				if (localObject1 != null)
					throw new RuntimeException("More than one constructor annotated with @Inject in " + paramClass.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
				localObject1 = localConstructor;
			}
		}
		if (localObject1 != null)
		{
			return localObject1;
		}
		try
		{
			Constructor localObject2 = paramClass.getDeclaredConstructor(new Class[0]);
			if ((Modifier.isPrivate(localObject2.getModifiers())) && (!Modifier.isPrivate(paramClass.getModifiers())))
				throw new RuntimeException("Could not find a suitable constructor in " + paramClass.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
			return localObject2;
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("Could not find a suitable constructor in " + paramClass.getCanonicalName() + ". Classes must have either one (and only one) constructor annotated with @Inject or a zero-argument constructor that is not private.");
		}
	}

	public final void bindInstance(Class paramClass, Object paramObject)
	{
		Checks.requireNotNull(paramClass, "clz is required");
		Checks.requireNotNull(paramObject, "instance is required");
		if (!paramClass.isAssignableFrom(paramObject.getClass()))
		{
			String str = String.valueOf(String.valueOf(paramObject));
			throw new IllegalArgumentException(str + "is not a instance of " + paramClass.getCanonicalName());
		}
		instances.put(paramClass, paramObject);
	}

	public final void instantiateBindings()
	{
		Iterator<Entry<Class, Class>> iter = bindings.entrySet().iterator();
		while (iter.hasNext())
		{
			Entry<Class, Class> localEntry = iter.next();
			Class key = (Class)localEntry.getKey();
			Class value = (Class)localEntry.getValue();
			if (!instances.containsKey(key))
				instances.put(key, createInstance(value));
		}
	}

	public final Map getInstances()
	{
		return instances;
	}
}
