/*
 * Static helpers that wrap a message in an Eclipse Status tagged with the plug-in's symbolic name
 * and write it to that plug-in's log. Each public method fixes one severity, and isOptionEnabled
 * reads a debug option keyed by the same name.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/*
 * Writes messages into a plug-in's Eclipse log, and reads its debug options.
 */
public class LoggingService
{
    public static void logDebug( Plugin plugin, String message )
    {
        // IStatus has no debug severity, so debug messages go out as OK.
        log( plugin, IStatus.OK, message );
    }

    public static void logInfo( Plugin plugin, String message )
    {
        log( plugin, IStatus.INFO, message );
    }

    public static void logWarning( Plugin plugin, String message )
    {
        log( plugin, IStatus.WARNING, message );
    }

    public static void logError( Plugin plugin, String message )
    {
        log( plugin, IStatus.ERROR, message );
    }

    /*
     * True when the debug option <plug-in id><option> is "true", as set by -debug.
     */
    public static boolean isOptionEnabled( Plugin plugin, String option )
    {
        // The key is a plain concatenation, so option must start with its separator: id "a.b" and
        // "/debug" give "a.b/debug". An unset option yields null, which compares false.
        return "true".equalsIgnoreCase( Platform.getDebugOption( plugin.getBundle().getSymbolicName() + option ) );
    }

    private static void log( Plugin plugin, int severity, String message )
    {
        plugin.getLog().log( new Status( severity, plugin.getBundle().getSymbolicName(), message ) );
    }
}
