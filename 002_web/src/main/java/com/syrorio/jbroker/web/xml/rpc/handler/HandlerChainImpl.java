/*
 * Holds handlers in list order and runs them: requests first to last, responses and faults last to
 * first, each pass stopping at the first false. destroy tears down every handler and then empties
 * the list. The roles array is only stored and answered; the run methods never read it.
 */
package com.syrorio.jbroker.web.xml.rpc.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.MessageContext;

/**
 * A list of handlers run as a chain: requests from the first handler to the last, responses
 * and faults from the last to the first, each stopping at the first handler that answers false.
 */
public class HandlerChainImpl extends ArrayList implements HandlerChain
{
    /**
     * Starts as an empty array, so getRoles answers null only after setRoles(null).
     */
    private String[] _roles = new String[0] ;

    /**
     * Copies the elements of the given list. Each element must be a Handler, or the casts in the
     * run methods throw ClassCastException.
     */
    public HandlerChainImpl( final List handlers )
    {
        super( handlers ) ;
    }

    public boolean handleRequest( final MessageContext context )
    {
        for ( int i = 0 ; i < size() ; i++ )
        {
            if ( !( (Handler)get( i ) ).handleRequest( context ) )
            {
                // Example: with three handlers, a false from the second means the third never sees
                // the request and the chain answers false.
                return false ;
            }
        }
        return true ;
    }

    public boolean handleResponse( final MessageContext context )
    {
        // Reverse order makes the last handler to see a request the first to see its response.
        for ( int i = size() - 1 ; i >= 0 ; i-- )
        {
            if ( !( (Handler)get( i ) ).handleResponse( context ) )
            {
                return false ;
            }
        }
        return true ;
    }

    public boolean handleFault( final MessageContext context )
    {
        for ( int i = size() - 1 ; i >= 0 ; i-- )
        {
            if ( !( (Handler)get( i ) ).handleFault( context ) )
            {
                return false ;
            }
        }
        return true ;
    }

    public void init( final Map config )
    {
    }

    public void destroy()
    {
        for ( int i = 0 ; i < size() ; i++ )
        {
            ( (Handler)get( i ) ).destroy() ;
        }
        // Clearing after destroy keeps destroyed handlers from being run again through this chain.
        clear() ;
    }

    public void setRoles( final String[] roles )
    {
        _roles = roles ;
    }

    public String[] getRoles()
    {
        return _roles ;
    }
}
