/*
 * Bridges the servlet container to a runtime delegate. init builds the delegate, fills its
 * properties from the init parameters, registers this skeleton as its invoke handler and only then
 * initializes it, so the delegate's own init sees both. HTTP GET and POST are forwarded unchanged.
 * The property accessors read and write the same Properties object, so values set later are seen
 * by the delegate.
 */
package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.core.ServletDelegateImpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service published as a servlet. The work is handed to a {@link ServletDelegate}, whose
 * properties start as this servlet's init parameters.
 */
public abstract class ServletSkeleton extends HttpServlet implements InvokeHandler, ServiceObject
{
    /** The runtime side of a servlet skeleton. */
    public interface ServletDelegate
    {
        void setHandler( InvokeHandler handler ) ;

        Properties getProperties() ;

        void init() throws ServletException ;

        void doGet( HttpServletRequest request, HttpServletResponse response )
                throws ServletException, IOException ;

        void doPost( HttpServletRequest request, HttpServletResponse response )
                throws ServletException, IOException ;
    }

    private ServletDelegate _delegate ;

    public void init( final ServletConfig config ) throws ServletException
    {
        super.init( config ) ;
        // Each init call makes a new delegate; every method below needs init to have run first.
        _delegate = new ServletDelegateImpl() ;
        final Enumeration names = config.getInitParameterNames() ;
        while ( names.hasMoreElements() )
        {
            final String name = (String)names.nextElement() ;
            _delegate.getProperties().setProperty( name, config.getInitParameter( name ) ) ;
        }
        _delegate.setHandler( this ) ;
        _delegate.init() ;
    }

    public Object _getProperty( final String key )
    {
        // Plain get on the Properties table, so values stored through _setProperty come back as
        // the objects given, not only strings.
        return _delegate.getProperties().get( key ) ;
    }

    public void _setProperty( final String key, final Object value )
    {
        // put rather than setProperty lets any object value be stored alongside the string init
        // parameters.
        _delegate.getProperties().put( key, value ) ;
    }

    public void doGet( final HttpServletRequest request, final HttpServletResponse response )
            throws ServletException, IOException
    {
        _delegate.doGet( request, response ) ;
    }

    public void doPost( final HttpServletRequest request, final HttpServletResponse response )
            throws ServletException, IOException
    {
        _delegate.doPost( request, response ) ;
    }
}
