package com.syrorio.jbroker.web;

/**
 * An object carrying named properties, such as a service skeleton.
 */
public interface ServiceObject
{
    Object _getProperty( String key ) ;

    void _setProperty( String key, Object value ) ;
}
