/*
 * Builds a ready-to-use Velocity engine from caller-supplied properties. The properties are first
 * copied, so the caller's object is not modified. The user-directive list is then filled in from
 * the directive registry, Velocity's logging is sent to MessageServiceLogSystem, and #parse
 * nesting is capped. The engine is initialized before it is returned.
 */
package com.bea.workshop.common.velocity.engine;

import com.bea.workshop.common.velocity.logging.MessageServiceLogSystem;
import com.bea.workshop.common.velocity.registry.DirectiveRegistry;

import java.util.Properties;
import java.util.Set;

import org.apache.velocity.app.VelocityEngine;

public class VelocityEngineFactory
{
    public static final String USERDIRECTIVE="userdirective";
    public static final String MAX_RECURSION_DEPTH = "20";

    public static VelocityEngine makeEngine(Properties origProps) throws Exception
    {
        Properties configProps = new Properties();
        configProps.putAll(origProps);
        
        // 
        // Updates the "userdirective" property, but asserts that it does not come pre-set
        // with value -- since the framework needs to fill this out using its Directives registry.
        // 
        String userdirective = configProps.getProperty(USERDIRECTIVE);
        // This is only checked when assertions are enabled; otherwise a preset value is silently
        // replaced by the registry list below.
        assert userdirective == null : "userdirectives cannot be specified at this time -- " + userdirective;

        StringBuffer buffer = new StringBuffer();
        Set<String> directives = DirectiveRegistry.getUserDirectives();
        for( String nextDirective : directives )
        {
            // A separator goes before every name but the first, so A and B give "A, B"; an empty
            // registry gives an empty string.
            if( 0 < buffer.length() )
                buffer.append(", ");
            
            buffer.append(nextDirective);
        }
        userdirective = buffer.toString();
        configProps.setProperty(USERDIRECTIVE, userdirective );
       
        configProps.setProperty("runtime.log.logsystem.class", MessageServiceLogSystem.class.getName());
        
        // With the value "20", a template can nest #parse at most 20 levels deep.
        configProps.setProperty("directive.parse.max.depth", MAX_RECURSION_DEPTH );
        
        
        VelocityEngine instance = new VelocityEngine();
        instance.init(configProps);
        
        return instance;
    }
    
}
