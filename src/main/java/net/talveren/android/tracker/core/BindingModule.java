package net.talveren.android.tracker.core;

/**
 * Declares the bindings of one module on the injector that Container builds.
 */
public interface BindingModule
{
	void configure(Injector injector);
}
