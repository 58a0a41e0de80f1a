/*
 * Velocity directive that writes its first argument's value in upper case. String.valueOf turns a
 * null value into "null", so it prints "NULL".
 */
package com.bea.workshop.common.velocity.tests;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/*
 * A directive of the test plug-in: #shout($x) writes the value of $x in upper case.
 */
public class ShoutDirective extends Directive
{
    public String getName()
    {
        return "shout";
    }

    public int getType()
    {
        // LINE makes it a one-line directive with no body and no #end.
        return LINE;
    }

    /**
     * Only child 0 is read; any further arguments are ignored.
     */
    public boolean render( InternalContextAdapter context, Writer writer, Node node ) throws IOException, MethodInvocationException
    {
        writer.write( String.valueOf( node.jjtGetChild( 0 ).value( context ) ).toUpperCase() );
        return true;
    }
}
