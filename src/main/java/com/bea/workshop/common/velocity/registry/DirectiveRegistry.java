package com.bea.workshop.common.velocity.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/*
 * Directive registry reads the extensions for directives.
 * 
 */
public class DirectiveRegistry
{
    /**
     * The registry is built on the first get(). Extensions are read only once, so contributions
     * added later are not seen.
     */
    private static DirectiveRegistry _instance = null;
    
    // 
    // Keep a mapping between the class name as a string (not a Class, since that may not yet be defined)
    // and the bundle (instead of a plugin, since we don't care about the 'active' status).
    // 
    private Map<String, Bundle> _classBundleMap = new HashMap<String, Bundle>();
    
    public static final String DIRECTIVES_EXTENSION_POINT_ID = "com.bea.workshop.common.velocity.directives";
    public static final String ELEMENT_DIRECTIVE = "directive";
        // which has the attribute: ELEMENTATTR_DIRECTIVE_CLASS
    	public static final String ELEMENTATTR_DIRECTIVE_CLASS = "class";
    
    
    private DirectiveRegistry()
    {
        IExtensionRegistry extensionReg = Platform.getExtensionRegistry();
        IConfigurationElement directives[] = extensionReg.getConfigurationElementsFor( DIRECTIVES_EXTENSION_POINT_ID );
        
        for( IConfigurationElement nextElement : directives )            
        {
            String elementName = nextElement.getName();
            
            // Elements with any other name are ignored.
            if( elementName.equals(ELEMENT_DIRECTIVE) )
            {
                registerDirective( nextElement );
            }
        }
    }
    
    /*
     * Get the current directive registry.
     */
    public static DirectiveRegistry get()
    {
        if( null == _instance )
        {
            _instance = new DirectiveRegistry();
        }
        return _instance;
    }
    
    /*
     * Answer the list of user directives -- mapped as just a set of fully-qualified class names.
     */
    public static Set<String> getUserDirectives()
    {
        // This is the map's live key set, not a copy. Its iteration order follows the HashMap, not
        // declaration order.
        return get()._classBundleMap.keySet();
    }

    
    
    /*
     * Record the directive's class name together with the bundle that declares it.
     */
    private void registerDirective( IConfigurationElement directiveElement )
    {
        String directiveClass = directiveElement.getAttribute(ELEMENTATTR_DIRECTIVE_CLASS);
        // The namespace is the contributing plugin's id, which is used to look up its bundle.
        String pluginID = directiveElement.getDeclaringExtension().getNamespace();
        Bundle bundle = Platform.getBundle(pluginID);
        
        // Duplicates are rejected only when assertions are enabled. Otherwise a later declaration
        // replaces the bundle for the same class name.
        assert _classBundleMap.containsKey(directiveClass) == false : "A directive with class name (" 
                    + directiveClass +") has already been defined";
        _classBundleMap.put( directiveClass, bundle );
    }    
    
}
