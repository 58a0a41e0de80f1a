/*
 * Runs the Velocity plug-in outside an Eclipse installation. start boots Equinox with its
 * configuration and workspace under target, installs every OSGi bundle on the class path by
 * reference, and starts those that are not fragments. plugin then finds the Velocity bundle, and
 * render drives its engine factory by reflection. Callers must run start before plugin and render,
 * and EclipseStarter.shutdown afterwards.
 */
package com.bea.workshop.common.velocity.tests;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/*
 * Does what the Eclipse launcher and a calling plug-in do: starts Equinox with the bundles of the
 * class path and the debug options of .options, then prints a template file rendered by an engine
 * from makeEngine(new Properties()).  Usage: Example <template file> [name=value ...]
 */
public class Example
{
    public static final String PLUGIN_ID = "com.bea.workshop.common.velocity";

    public static void main( String[] args ) throws Exception
    {
        Bundle plugin = plugin( start() );
        Map<String, Object> values = new HashMap<String, Object>();
        // Arguments from index 1 on are name=value pairs. Limit 2 keeps later equals signs, so
        // "a=b=c" maps a to "b=c"; an argument without '=' throws ArrayIndexOutOfBoundsException.
        for( int i = 1; i < args.length; ++i )
        {
            String[] pair = args[i].split( "=", 2 );
            values.put( pair[0], pair[1] );
        }
        try
        {
            // Files.readString decodes the template file as UTF-8.
            System.out.println( render( plugin, new Properties(), Files.readString( Paths.get( args[0] ) ), values ) );
        }
        finally
        {
            // Runs even when rendering throws, so the framework is always stopped.
            EclipseStarter.shutdown();
        }
    }

    public static BundleContext start() throws Exception
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put( "osgi.configuration.area", new File( "target/osgi" ).toURI().toString() );
        properties.put( "osgi.instance.area", new File( "target/workspace" ).toURI().toString() );
        // Initial properties only take effect if set before startup.
        EclipseStarter.setInitialProperties( properties );
        // Debug options come from .options in the working directory, -consoleLog echoes log
        // entries to the console, and -clean drops cached state in target/osgi.
        BundleContext context = EclipseStarter.startup( new String[]{ "-debug", ".options", "-consoleLog", "-clean" }, null );

        // Every class path entry with a Bundle-SymbolicName, but the framework itself
        List<Bundle> bundles = new ArrayList<Bundle>();
        for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
        {
            File file = new File( entry ).getAbsoluteFile();
            // A jar is read through a jar: URL and a directory through its META-INF folder.
            // Entries without a readable manifest are skipped by the catch below.
            URL url = file.isFile() ? new URL( "jar:" + file.toURI() + "!/META-INF/MANIFEST.MF" ) : new File( file, "META-INF/MANIFEST.MF" ).toURI().toURL();
            Attributes manifest;
            try( InputStream in = url.openStream() )
            {
                manifest = new Manifest( in ).getMainAttributes();
            }
            catch( Exception e )
            {
                continue;
            }
            String name = manifest.getValue( "Bundle-SymbolicName" );
            // The framework bundles are already running, so they are not installed again.
            if( name == null || name.startsWith( "org.eclipse.osgi" ) )
                continue;
            // The reference: prefix installs the file or folder in place, without copying it.
            Bundle bundle = context.installBundle( "reference:" + file.toURI() );
            // Fragments are installed but never started; they attach to their host instead.
            if( manifest.getValue( "Fragment-Host" ) == null )
                bundles.add( bundle );
        }
        // Starting only after every install lets bundles resolve against one another whatever the
        // class path order. START_ACTIVATION_POLICY honours lazy activation headers.
        for( Bundle bundle : bundles )
        {
            bundle.start( Bundle.START_ACTIVATION_POLICY );
        }
        return context;
    }

    public static Bundle plugin( BundleContext context )
    {
        for( Bundle bundle : context.getBundles() )
        {
            if( PLUGIN_ID.equals( bundle.getSymbolicName() ) )
                return bundle;
        }
        // Null when the plug-in is not on the class path; render would then throw
        // NullPointerException.
        return null;
    }

    /*
     * Renders a template with an engine from makeEngine, reached through the plug-in's bundle.
     */
    public static String render( Bundle plugin, Properties properties, String template, Map<String, ?> values ) throws Exception
    {
        // Classes are loaded through the bundle so the plug-in's own Velocity classes are used.
        // makeEngine is static, hence the null target.
        Object engine = plugin.loadClass( PLUGIN_ID + ".engine.VelocityEngineFactory" ).getMethod( "makeEngine", Properties.class ).invoke( null, properties );
        Object context = plugin.loadClass( "org.apache.velocity.VelocityContext" ).getConstructor( Map.class ).newInstance( new HashMap<String, Object>( values ) );
        StringWriter out = new StringWriter();
        // The Context parameter type must come from the bundle's loader as well, or getMethod
        // would find no match. "template" is the name the engine reports for this input.
        engine.getClass().getMethod( "evaluate", plugin.loadClass( "org.apache.velocity.context.Context" ), Writer.class, String.class, String.class )
            .invoke( engine, context, out, "template", template );
        return out.toString();
    }
}
