/*
 * configure registers three ready-made instances, all built from one context, each under its own
 * class key. Because they go straight into the injector's instance map, any @Inject constructor
 * asking for these types gets these exact objects, and nothing is created for them later.
 */
package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.storage.PrefStore;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.LocalAuthorizer;

/**
 * Binds the application-wide services: the preference store, the sign-in and the task event
 * dispatcher.
 */
final class AppBindingModule implements BindingModule
{
	private final Context context;

	AppBindingModule(Context context)
	{
		this.context = context;
	}

	@Override
	public final void configure(Injector injector)
	{
		injector.bindInstance(PrefStore.class, new PrefStore(context));
		injector.bindInstance(IAuthorizer.class, new LocalAuthorizer(context));
		injector.bindInstance(TaskEventDispatcher.class, new TaskEventDispatcher());
	}
}
