/*
 * Adapts Velocity's LogSystem to the workshop logging service. Each message Velocity reports gets
 * a fixed prefix and is forwarded, at the matching severity, against the Velocity plugin's default
 * instance. A message is only forwarded when the logging option for that severity is enabled.
 * Velocity creates this class from the class name that VelocityEngineFactory configures. Because
 * init does nothing, the class keeps no per-engine state.
 */
package com.bea.workshop.common.velocity.logging;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.velocity.BEAVelocityPlugin;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;
import org.eclipse.core.runtime.Plugin;

/*
 * Implementation of Velocity's LogSystem -- using the Workshop Message Service.
 */
public class MessageServiceLogSystem implements LogSystem
{
    /**
     * Supplies the localized text used for messages whose level is not recognized.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(MessageServiceLogSystem.class);
    
    private static final String VELOCITY_OUTPUT = "=VELOCITY=> ";
    
    /**
     * These are the per-severity option paths passed to isOptionEnabled; each Velocity level is
     * gated by exactly one of them.
     */
    public static final String OPTION_VTL_DEBUG = "/logging/vtl/debug";
    public static final String OPTION_VTL_INFO = "/logging/vtl/info";
    public static final String OPTION_VTL_WARNING = "/logging/vtl/warning";
    public static final String OPTION_VTL_ERROR = "/logging/vtl/error";
    
    
    public MessageServiceLogSystem()
    {
        LoggingService.logDebug( BEAVelocityPlugin.getDefault(), VELOCITY_OUTPUT + "Initializing Velocity's LoggingService...");
    }
    
    /**
     * All four helpers follow the same pattern: the message is dropped unless the option for its
     * severity is enabled for the given plugin.
     */
    private void checkAndLogDebug( Plugin plugin, String message )
    {
        if( LoggingService.isOptionEnabled( plugin, OPTION_VTL_DEBUG ) )
        {
            LoggingService.logDebug( plugin, message );
        }
    }

    private void checkAndLogInfo( Plugin plugin, String message )
    {
        if( LoggingService.isOptionEnabled( plugin, OPTION_VTL_INFO ) )
        {
            LoggingService.logInfo( plugin, message );
        }
    }

    private void checkAndLogWarning( Plugin plugin, String message )
    {
        if( LoggingService.isOptionEnabled( plugin, OPTION_VTL_WARNING ) )
        {
            LoggingService.logWarning( plugin, message );
        }
    }

    private void checkAndLogError( Plugin plugin, String message )
    {
        if( LoggingService.isOptionEnabled( plugin, OPTION_VTL_ERROR ) )
        {
            LoggingService.logError( plugin, message );
        }
    }

    public void init(RuntimeServices runtime)
    {
        return;
    }

    @Override
    public void logVelocityMessage(int level, String message)
    {
        // The prefix marks these entries as Velocity output among the plugin's other log lines.
        final String modifedMessage = VELOCITY_OUTPUT + message;
        
        final BEAVelocityPlugin plugin = BEAVelocityPlugin.getDefault();
        switch( level )
        {
            case LogSystem.WARN_ID:
                checkAndLogWarning( plugin, modifedMessage );
                break;
            case LogSystem.INFO_ID:
                checkAndLogInfo( plugin, modifedMessage );
                break;
            case LogSystem.DEBUG_ID:
                checkAndLogDebug( plugin, modifedMessage );
                break;
            case LogSystem.ERROR_ID:
                checkAndLogError( plugin, modifedMessage );
                break;

            default:
                // For an unrecognized level such as 7, the localized text is built from the prefix
                // and the number 7, and then the original message follows. Both are sent as
                // warnings, so turning off the warning option silences unknown levels completely.
                String unknownLevelMessage = _resourceLoader.resource("error.unknownVelocityLevel", new Object[]{ VELOCITY_OUTPUT, level });
                checkAndLogWarning( plugin, unknownLevelMessage );
                checkAndLogWarning( plugin, modifedMessage );
        }
    }


}
