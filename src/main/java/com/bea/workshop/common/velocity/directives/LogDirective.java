package com.bea.workshop.common.velocity.directives;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.velocity.BEAVelocityPlugin;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

/*
* Use the #log directive in Velocity templates.  It renders all of its arguments & sub args as debug messages,
* each one as "VELOCITY LOG: <literal> -> <value>".
**/
public class LogDirective extends Directive
{
    public String getName()
    {
        return "log";
    }

    public int getType()
    {
        // LINE means the directive is written with arguments in parentheses and has no body or
        // #end.
        return LINE;
    }

    public boolean render( InternalContextAdapter context, Writer writer, Node node ) throws IOException,
            ResourceNotFoundException, ParseErrorException, MethodInvocationException
    {
        // 
        // Get all the arguments and sub args given, and produce output Debug level Velocity messages
        // 
        int numChildren = node.jjtGetNumChildren();
        // With no arguments nothing is logged. Each argument produces one message, in order.
        for (int i = 0; i < numChildren; ++i)
        {
            Node child = node.jjtGetChild(i); 
            // literal() is the argument's source text and value() evaluates it against the current
            // context. This is always logged at debug level, without the /logging/vtl option
            // checks.
            LoggingService.logDebug( BEAVelocityPlugin.getDefault(), "VELOCITY LOG: " + child.literal() + " -> " + child.value( context ) );
        }
        
        // Nothing is written to the template output.
        return true;
    }

}  // class LogDirective
