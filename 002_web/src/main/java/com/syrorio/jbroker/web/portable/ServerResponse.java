package com.syrorio.jbroker.web.portable;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A response message: its bytes, and properties describing it.
 */
public class ServerResponse extends ByteArrayOutputStream
{
    private final Map _properties = new HashMap() ;

    public Map _getProperties()
    {
        return _properties ;
    }
}
