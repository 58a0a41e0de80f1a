/*
 * Loads the resource bundle named after a class, looked up through that class's own loader in the
 * default locale, and formats its messages with MessageFormat placeholders.
 */
package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/*
 * Reads the messages of the properties resource that ships beside a class: <Class>.properties.
 */
public class ResourceLoader
{
    private final ResourceBundle _bundle;

    public ResourceLoader( Class<?> owner )
    {
        // getBundle throws MissingResourceException when nothing matches, so a missing file fails
        // here rather than at the first lookup.
        _bundle = ResourceBundle.getBundle( owner.getName(), Locale.getDefault(), owner.getClassLoader() );
    }

    /*
     * The text for the key, with {0}, {1}, ... filled in from the arguments.
     */
    public String resource( String key, Object[] args )
    {
        return MessageFormat.format( _bundle.getString( key ), args );
    }
}
