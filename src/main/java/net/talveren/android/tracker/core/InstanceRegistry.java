package net.talveren.android.tracker.core;

import java.util.Map;

/**
 * The instances the injector created, looked up by the class they were bound to.
 */
final class InstanceRegistry
{
	private final Map instances; // Map<Class, Object>

	InstanceRegistry(Map instances)
	{
		this.instances = instances;
	}

	final Object get(Class type)
	{
		return instances.get(type);
	}
}
