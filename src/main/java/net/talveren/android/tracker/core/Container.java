/*
 * Sets up a process-wide dependency registry: initialize runs each binding module against a fresh
 * injector, instantiates its bindings and publishes the instances, which get then looks up by
 * type.
 */
package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.device.Checks;

public final class Container
{
	/**
	 * Stays null until initialize finishes, so get must not be called earlier; volatile makes the
	 * assignment visible to other threads.
	 */
	private static volatile InstanceRegistry registry = null;

	public static void initialize(Context context)
	{
		synchronized (Container.class)
		{
			Checks.requireNotNull(context, "Context is null");
			BindingModule[] modules = new BindingModule[] { new AppBindingModule(context) };
			Injector injector = Injector.create();
			for (BindingModule module : modules)
			{
				module.configure(injector);
			}
			injector.instantiateBindings();
			registry = new InstanceRegistry(injector.getInstances());
			return;
		}
	}

	public static Object get(Class type)
	{
		return registry.get(type);
	}
}
