/*
 * Keeps the running activator in a static field between start and stop, so getDefault returns null
 * before start and after stop.
 */
package com.bea.workshop.common.velocity;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/*
 * The plug-in's activator: Eclipse starts it, and getDefault() answers that instance.
 */
public class BEAVelocityPlugin extends Plugin
{
    private static BEAVelocityPlugin _plugin = null;

    public void start( BundleContext context ) throws Exception
    {
        super.start( context );
        _plugin = this;
    }

    public void stop( BundleContext context ) throws Exception
    {
        // Cleared before super.stop so callers stop getting an instance that is shutting down.
        _plugin = null;
        super.stop( context );
    }

    public static BEAVelocityPlugin getDefault()
    {
        return _plugin;
    }
}
