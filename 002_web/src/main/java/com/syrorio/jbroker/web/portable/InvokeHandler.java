package com.syrorio.jbroker.web.portable;

/**
 * Handles a request message for a service and answers its response.
 */
public interface InvokeHandler
{
    DOMMessage _invoke( DOMMessage request ) throws ApplicationException ;
}
