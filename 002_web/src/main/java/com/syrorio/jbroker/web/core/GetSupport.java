/*
 * Writes the answer to a GET on an endpoint straight to the given writer. For a WSDL query it
 * writes the WSDL text the handler holds as a property; otherwise it writes an HTML page that
 * names the request URL and links to its WSDL, or a notice when test support is disabled.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.InvokeHandler;

import java.io.PrintWriter;
import java.io.Reader;

/**
 * Answers GET requests of an endpoint: the published WSDL for the query <code>wsdl</code>,
 * otherwise a short page about the endpoint.
 */
final class GetSupport
{
    private GetSupport()
    {
    }

    static void doGet( final Reader reader, final InvokeHandler handler, final String query,
                       final String path, final PrintWriter out, final String requestUrl,
                       final boolean disabled, final String encoding )
    {
        // The query must be exactly wsdl in any letter case, so ?WSDL works and ?wsdl&x does not;
        // the handler must be a ServiceObject or the cast fails.
        if ( query != null && query.equalsIgnoreCase( "wsdl" ) )
        {
            final Object wsdl = ( (ServiceObject)handler )._getProperty( Provider.WSDL_PROPERTY ) ;
            out.print( wsdl == null ? "" : wsdl ) ;
            out.flush() ;
            return ;
        }
        out.println( "<html><head><meta charset=\"" + encoding + "\"><title>" + path
                + "</title></head><body>" ) ;
        if ( disabled )
        {
            out.println( "<p>Test support is disabled for this endpoint.</p>" ) ;
        }
        else
        {
            out.println( "<h1>Web service endpoint</h1><p>" + requestUrl + "</p>" ) ;
            out.println( "<p><a href=\"" + requestUrl + "?wsdl\">WSDL</a></p>" ) ;
        }
        out.println( "</body></html>" ) ;
    }
}
