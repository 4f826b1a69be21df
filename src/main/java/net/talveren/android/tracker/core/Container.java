package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.device.Checks;

public final class Container
{
	private static volatile InstanceRegistry injector = null;

	public static void initialize(Context context)
	{
		synchronized (Container.class)
		{
			Checks.requireNotNull(context, "Context is null");
			BindingModule[] module = new BindingModule[] { new AppBindingModule(context) };
			Injector2 injector2 = Injector2.create();
			for (BindingModule element : module)
			{
				element.configure(injector2);
			}
			injector2.instantiateBindings();
			injector = new InstanceRegistry(injector2.getInstances());
			return;
		}
	}

	public static Object get(Class paramClass)
	{
		return injector.get(paramClass);
	}
}
