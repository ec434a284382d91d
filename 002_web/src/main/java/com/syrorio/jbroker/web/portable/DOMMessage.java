package com.syrorio.jbroker.web.portable;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A message as DOM elements: header and body entries, attachments keyed by content id, and
 * properties.
 */
public class DOMMessage
{
    private Map _properties = new HashMap() ;
    private Element[] _headerElements = new Element[0] ;
    private Element[] _bodyElements = new Element[0] ;
    private Map _attachments = new HashMap() ;

    public Map getProperties()
    {
        return _properties ;
    }

    public void setProperties( final Map properties )
    {
        _properties = properties ;
    }

    public Element[] getHeaderElements()
    {
        return _headerElements ;
    }

    public void setHeaderElements( final Element[] elements )
    {
        _headerElements = elements ;
    }

    public Element[] getBodyElements()
    {
        return _bodyElements ;
    }

    public void setBodyElements( final Element[] elements )
    {
        _bodyElements = elements ;
    }

    /** Answers the attachments, <code>DataHandler</code>s keyed by content id. */
    public Map getAttachments()
    {
        return _attachments ;
    }

    public void setAttachments( final Map attachments )
    {
        _attachments = attachments ;
    }
}
