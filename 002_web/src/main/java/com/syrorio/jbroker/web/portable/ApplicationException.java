package com.syrorio.jbroker.web.portable;

import org.w3c.dom.Element;

/**
 * Thrown by a service to answer a SOAP fault.
 */
public class ApplicationException extends Exception
{
    private final Element _detail ;
    private final String _actor ;

    /**
     * @param detail      The fault detail element, or null.
     * @param faultString The fault string.
     * @param actor       The fault actor, or null.
     */
    public ApplicationException( final Element detail, final String faultString,
                                 final String actor )
    {
        super( faultString ) ;
        _detail = detail ;
        _actor = actor ;
    }

    public Element getDetail()
    {
        return _detail ;
    }

    public String getActor()
    {
        return _actor ;
    }
}
