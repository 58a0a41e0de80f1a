/*
 * Tests the Velocity plug-in inside one Equinox instance shared by every test. start boots it
 * through Example, keeps the plug-in bundle and the DebugOptions service, and registers a
 * synchronous listener that collects each log entry into _log. Before each test, all four vtl
 * logging options are switched on and the log is emptied. Tests can therefore switch options off
 * and inspect only their own messages.
 */
package com.bea.workshop.common.velocity.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.log.SynchronousLogListener;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;

/*
 * The plug-in in Equinox, started by Example; the Eclipse log is read as it is written.
 */
public class VelocityPluginTest
{
    /**
     * Prefix of the debug options that switch the plug-in's logging per level, e.g. VTL + "info".
     */
    private static final String VTL = Example.PLUGIN_ID + "/logging/vtl/";
    private static final String STARTED = "=VELOCITY=> Velocity successfully started.";
    /**
     * A copy-on-write list, so entries can be added by the logging thread while a test streams
     * over it.
     */
    private static final List<LogEntry> _log = new CopyOnWriteArrayList<LogEntry>();
    private static Bundle _plugin;
    private static DebugOptions _options;

    @BeforeClass
    public static void start() throws Exception
    {
        BundleContext context = Example.start();
        _plugin = Example.plugin( context );
        _options = context.getService( context.getServiceReference( DebugOptions.class ) );
        // The cast makes the lambda a SynchronousLogListener, which is called before log returns.
        // Entries are therefore present as soon as render returns.
        context.getService( context.getServiceReference( LogReaderService.class ) ).addLogListener( (SynchronousLogListener) _log::add );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        EclipseStarter.shutdown();
    }

    @Before
    public void allOptionsOn()
    {
        for( String level : new String[]{ "debug", "info", "warning", "error" } )
            _options.setOption( VTL + level, "true" );
        // Cleared after the options change, so entries from earlier tests never leak in.
        _log.clear();
    }

    private static String render( Properties properties, String template ) throws Exception
    {
        return Example.render( _plugin, properties, template, Map.of( "name", "World" ) );
    }

    private static List<String> messages()
    {
        return _log.stream().map( LogEntry::getMessage ).toList();
    }

    @Test
    public void logDirectiveLogsEachArgumentAndWritesNothing() throws Exception
    {
        assertEquals( "Hello World! ", render( new Properties(), "Hello $name! #log($name \"x\")" ) );
        List<String> messages = messages();
        // Found by exact text because other entries, such as the startup message, come first. The
        // next entry must belong to the second argument, which shows one entry per argument, in
        // order.
        int first = messages.indexOf( "VELOCITY LOG: $name -> World" );
        assertTrue( first >= 0 );
        assertEquals( "VELOCITY LOG: \"x\" -> x", messages.get( first + 1 ) );
    }

    @Test
    public void makeEngineKeepsCallersPropertiesAndRefusesPresetDirectives() throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty( "input.encoding", "UTF-8" );
        render( properties, "x" );
        // After render the caller's object still holds only what was set, so makeEngine does not
        // write into it.
        assertEquals( Map.of( "input.encoding", "UTF-8" ), properties );

        properties.setProperty( "userdirective", "a.B" );
        try
        {
            render( properties, "x" );
            fail();
        }
        catch( InvocationTargetException e )
        {
            // The reflective call wraps the AssertionError that makeEngine raises for a preset
            // userdirective.
            assertTrue( e.getCause() instanceof AssertionError );
        }
    }

    @Test
    public void parseStopsAtTwentyLevels() throws Exception
    {
        File dir = Files.createTempDirectory( "vm" ).toFile();
        // self.vm parses itself with no end of its own, so only the nesting limit stops it.
        Files.writeString( new File( dir, "self.vm" ).toPath(), "x#parse(\"self.vm\")" );
        Properties properties = new Properties();
        properties.setProperty( "file.resource.loader.path", dir.getPath() );
        // This template and 19 nested copies of self.vm
        assertEquals( "x".repeat( 20 ), render( properties, "x#parse(\"self.vm\")" ) );
    }

    @Test
    public void velocityInfoMessagesFollowTheInfoOption() throws Exception
    {
        render( new Properties(), "x" );
        assertTrue( messages().contains( STARTED ) );

        _options.setOption( VTL + "info", "false" );
        _log.clear();
        render( new Properties(), "x" );
        assertFalse( messages().contains( STARTED ) );
        // Not only the startup message: no INFO entry at all may reach the log.
        assertTrue( _log.stream().noneMatch( entry -> entry.getLogLevel() == LogLevel.INFO ) );
    }

    @Test
    public void unknownLevelWarnsOnlyWithWarningOption() throws Exception
    {
        Object logSystem = _plugin.loadClass( Example.PLUGIN_ID + ".logging.MessageServiceLogSystem" ).getConstructor().newInstance();
        Method log = logSystem.getClass().getMethod( "logVelocityMessage", int.class, String.class );
        _options.setOption( VTL + "warning", "false" );
        _log.clear();
        // 7 is not a level the log system handles; with warnings off, nothing at all is logged.
        log.invoke( logSystem, 7, "m" );
        assertTrue( _log.isEmpty() );

        _options.setOption( VTL + "warning", "true" );
        log.invoke( logSystem, 7, "m" );
        // One warning naming the level, then the message itself with its =VELOCITY=> prefix.
        assertEquals( 2, _log.size() );
        assertTrue( messages().get( 0 ).contains( "level 7" ) );
        assertEquals( "=VELOCITY=> m", messages().get( 1 ) );
    }

    @Test
    public void directiveOfAnotherPluginWorksInTemplates() throws Exception
    {
        // ShoutDirective lives outside the Velocity plug-in yet is found by templates.
        assertEquals( "WORLD!", render( new Properties(), "#shout($name)!" ) );
        Object directives = _plugin.loadClass( Example.PLUGIN_ID + ".registry.DirectiveRegistry" ).getMethod( "getUserDirectives" ).invoke( null );
        // The registry holds exactly the built-in LogDirective and ShoutDirective.
        assertEquals( Set.of( Example.PLUGIN_ID + ".directives.LogDirective", ShoutDirective.class.getName() ), directives );
    }
}
