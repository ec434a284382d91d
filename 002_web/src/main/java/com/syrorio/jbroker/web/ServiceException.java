package com.syrorio.jbroker.web;

/**
 * Signals a failure of the web services runtime, such as an unknown provider.
 */
public class ServiceException extends RuntimeException
{
    public ServiceException( final String message )
    {
        super( message ) ;
    }
}
