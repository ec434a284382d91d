package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.portable.ServletSkeleton;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.xml.rpc.handler.HandlerChainImpl;
import com.syrorio.jbroker.web.xml.rpc.handler.ServerSignatureHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.xml.rpc.handler.HandlerChain;

/**
 * This class specifies the JbNetwork-specific logic that is
 * shared by all JbNetwork services using the servlet-based
 * ServletSkeleton. This template-based approach provides portability
 * of JbNetwork service deployments between web and application server
 * containers.
 */
public class ServletDelegateImpl implements ServletSkeleton.ServletDelegate
{
    private InvokeHandler _handler ;
    private Provider _provider ;
    private volatile Properties _properties ;
    private transient HandlerChain _handlerChain ;

    private static final String DEFAULT_PROVIDER = "wssdk";
    private static final String CONTENT_TYPE             = "text/xml";
    private static final String HTTP_CONTENT_TYPE        = "Content-Type";
    private static final String SOAP_ACTION =  "SOAPAction";

    private ServerSignatureHandler _sign_handler;
    // Held by a signed call from inserting the signature handler until it is removed again.
    private final ReentrantLock _chainLock = new ReentrantLock();
     
    /**
     * Loading this class configures the providers. Later calls to configure return immediately.
     */
    static
    {
        // Make sure handlers are configured
        //
        Provider.configure() ;
    }


    /**
     * Set the invocation handler.
     *
     * @param  handler The invocation handler.
     */
    public void setHandler( final InvokeHandler handler )
    {
        _handler = handler ;
    }


    public Stub getStub() throws ClassNotFoundException
    {
        // _handler must be a ServletSkeleton, otherwise the cast throws.
        return Util.loadStub( (ServletSkeleton)_handler ) ;
    }


    public Properties getProperties()
    {
        if ( _properties == null )
        {
            // Lazily created with double-checked locking.
            //
            synchronized ( this )
            {
                if ( _properties == null )
                {
                    // Lookups through getProperty fall back to DEFAULT_PROPS; get does not.
                    _properties = new Properties( Provider.DEFAULT_PROPS ) ;
                }
            }
        }
        return _properties ;
    }

    public void init() throws javax.servlet.ServletException
    {
        initProvider() ;
    }


    public void initProvider()
    {
        String ID = (String)((ServiceObject)_handler)._getProperty( Provider.PROVIDER_PROPERTY );
        if ( ID == null )
        {
            ID = DEFAULT_PROVIDER;
        }

        _provider = Provider.getProvider( ID ) ;
    }


    public void doGet( final HttpServletRequest request,
                        final HttpServletResponse response ) 
                throws javax.servlet.ServletException,
                        java.io.IOException
    {
        final String query       = request.getQueryString();
        final String path                = request.getRequestURI() ;
        java.io.Writer writer    = null;
        String requestUrl        = null;

        // Use HttpServletRequest.getRequestURL() if available, or else
        // fall back to HttpUtils.getRequestURL.
        try
        {
                // Catching Throwable also covers the NoSuchMethodError raised by servlet
                // containers whose API lacks getRequestURL.
                requestUrl = request.getRequestURL().toString();
        }
        catch ( final Throwable unused )
        {
                requestUrl = HttpUtils.getRequestURL( request ).toString();
        }

        // Check the test disabled property, defaults to enabled...
        String tmp = (String)getProperties().get( "wssdk.test.disable" ) ;
        // Only "true", in any case, disables. Any other value leaves GET test support enabled.
        final boolean disabled = ( tmp != null &&
                            tmp.equalsIgnoreCase( "true" ) ) ;

        // Create the writer to be used by the GET operations
        //
        tmp = (String)getProperties().get( "wssdk.response.charset" ) ;
        if ( tmp == null )
        {
                writer = new java.io.OutputStreamWriter(
                                        response.getOutputStream() ) ;
        }
        else
        {
                // An unknown charset name throws UnsupportedEncodingException, an IOException,
                // before anything is written.
                writer = new java.io.OutputStreamWriter(
                                        response.getOutputStream(),
                                        tmp ) ;
        }

        // Set the content type using the encoding of the writer
        //
        final String encoding = ((OutputStreamWriter)writer).getEncoding() ;
        // getEncoding answers the historical charset name, so a configured "UTF-8" appears as
        // "UTF8" in the header.
        response.setContentType( "text/html; charset=" + encoding ) ;

        // Wrap the OutputStreamWriter in an auto-flushing writer.
        final PrintWriter pwriter =
                    new PrintWriter( writer, true ) ;

        // Delegate the GET operation to the GetSupport class.
        //
        GetSupport.doGet( request.getReader(), _handler, query, path,
                pwriter, requestUrl, disabled, encoding ) ;
    }


    public void doPost( final HttpServletRequest request,
                        final HttpServletResponse response ) 
                throws javax.servlet.ServletException,
                       java.io.IOException
    {
        // Validate the length and content type of the request, both of
        // which should be available to us as headers.

        // check that the content length is valid
        final int contentLength = request.getContentLength() ;
        // getContentLength answers -1 when the length is unknown, so requests without a
        // Content-Length header are rejected.
        if ( contentLength < 0 )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST,
                "content length not specified: " + contentLength ) ;
            return ;
        }

        // check that the content is either "text/xml" or a multipart
        String contentType = request.getContentType() ;
        if ( contentType == null )
        {
            // Taken as text/xml.
            contentType = CONTENT_TYPE ; // Some clients omit this HTTP Header.
        }

        // Remove leading and trailing spaces.
        if ( contentType != null )
        {
            contentType = contentType.trim() ;
        }

        final boolean multipart = MultipartRequest.isMultipart( contentType ) ;
        // startsWith accepts parameters such as "text/xml; charset=utf-8" but is case-sensitive,
        // so "Text/XML" is rejected unless it is multipart.
        if ( ! contentType.startsWith( CONTENT_TYPE ) && ! multipart )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST,
                "invalid content type: " + contentType ) ;
            return ;
        }

        // keep the SOAPAction header only if the "version" property is set
        String soapAction = request.getHeader( SOAP_ACTION ) ;
        // Properties.get ignores the defaults table, so only a "version" entry stored directly in
        // these properties keeps the header.
        if ( getProperties().get( "version" ) == null )
        {
            soapAction = null ;
        }

        // invoke the handler
        final Properties headers = new Properties() ;
        headers.setProperty( "Content-Length",
                                            String.valueOf( contentLength ) ) ;
        headers.setProperty( HTTP_CONTENT_TYPE, contentType ) ;
        if ( soapAction != null )
        {
            headers.setProperty( SOAP_ACTION, soapAction ) ;
        }

        // invoke clears headers and refills them with the response headers read below.
        final ServerResponse sresponse =
                            invoke( headers, request.getInputStream() ) ;

        // invoke() replaces the headers with the response headers. If no
        // content type was set there, default to text/xml with the
        // charset of the request.
        //
        String contentTypeValue = headers.getProperty( HTTP_CONTENT_TYPE );
        if( contentTypeValue == null ) {

            // global default is text/xml
            contentTypeValue = CONTENT_TYPE;

            final String charset = MessageHandlerInvoker.getCharset( contentType );
            if( charset != null ) {
                contentTypeValue += "; charset=" + charset;
            }
        }
        response.addHeader( HTTP_CONTENT_TYPE, contentTypeValue );

        // Faults are answered with INTERNAL_SERVER_ERROR, one way
        // operations with ACCEPTED and no content.
        if ( sresponse._getProperties().get( "hasFault" ) != null )
        {
            // A fault still falls through so its body is written.
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        }
        else if ( sresponse._getProperties().get( "oneWayOperation" ) != null )
        {
            // One-way operations get an empty body, and nothing is written to the output stream.
            response.setStatus( HttpServletResponse.SC_ACCEPTED ) ;
            response.setContentLength( 0 ) ;

            return ;
        }

        final javax.servlet.ServletOutputStream out =
                                                       response.getOutputStream() ;
        // The length must be set before writing, since the first bytes written may commit the
        // headers.
        response.setContentLength( sresponse.size() ) ;
        sresponse.writeTo( out ) ;
    }

    public ServerResponse invoke(
            Properties headers,
            InputStream in )
            throws java.io.IOException
    {
    	boolean hasServerHandler = false;
        try
        {
            // Covers calls that arrive before init().
            if ( _provider == null )
            {
                initProvider() ;
            }
            
            //Check the WS-Security signature properties
            
            Boolean sig_out = (Boolean)(getProperties().get("wssdk.signature.sign.outgoing"));
            Boolean sig_in = (Boolean)(getProperties().get("wssdk.signature.validate.incoming"));
            
            // The signature handler is inserted for this call only. The finally block removes it
            // again so the chain returns to its configured handlers.
            if ((sig_out!=null && sig_out) || (sig_in!=null && sig_in))
            {
            	_chainLock.lock();
            	addServerSignatureHandler();
            	// Set only after the insert succeeded, so a failed insert is not followed by a
            	// removal.
            	hasServerHandler = true;
            }

            // Pass the configured response character encoding, if
            // defined, on to the message handlers.
            //
            final String encoding =
                getProperties().getProperty("wssdk.response.charset") ;
            if ( encoding != null )
            {
                // Passed on to the message handlers through the request headers.
                headers.put( "wssdk.response.charset",
                             encoding ) ;
            }

            final ServerResponse sresponse =
                MessageHandlerInvoker.invokeServerMessageHandlers( in, headers,
                                                                      _handlerChain, _provider, _handler ) ;

            // Reset the HTTP properties. If multi-part data is returned,
            // then the HTTP properties should be:
            // Content-Type: multipart/related; boundary=[MIME BDY]; type="text/xml";
            // Content-Length: 12345
            //
            headers.clear() ;
            final String contentTypeValue = (String)sresponse._getProperties().get("http.content.type") ;
            if ( contentTypeValue != null )
            {
                headers.setProperty( HTTP_CONTENT_TYPE, contentTypeValue ) ;
            }
            headers.put( "Content-Length", String.valueOf(sresponse.size()) ) ;

            return sresponse ;
        }
        finally
    	{
        	if (hasServerHandler)
        	{
        		removeServerSignatureHandler();
        		hasServerHandler = false;
        	}
        	if (_chainLock.isHeldByCurrentThread())
        		_chainLock.unlock();
    	}
    }
    
    public void setHandlerChain(List h_chain)
    {			
		if(_handlerChain != null)
		 {	
			 // The previous chain is destroyed before it is replaced.
			 _handlerChain.destroy();			
		 }
		_handlerChain = new HandlerChainImpl(h_chain);
    }
    
    private void addServerSignatureHandler()
    {		  
     	//Use default HandlerChain if it was not set
		if(_handlerChain == null)
		{
	    	// An empty chain gives the signature handler a place to go when setHandlerChain was
	    	// never called.
	    	_handlerChain = new HandlerChainImpl(new ArrayList());
		}
		
		// Created and initialized once, so property changes made after the first signed call are
		// not seen.
		if(_sign_handler == null)
		{
     		_sign_handler = new ServerSignatureHandler ();
     		_sign_handler.init(getProperties());
		}
		// add the ServerSignatureHandler to the beginning of the internal handler chain
		_handlerChain.add(0,_sign_handler);
    }
    
    private void removeServerSignatureHandler()
    {
    	// Relies on the signature handler still being first in the chain.
    	_handlerChain.remove(0);
    }
    

}
