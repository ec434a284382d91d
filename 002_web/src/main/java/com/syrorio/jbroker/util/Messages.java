package com.syrorio.jbroker.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message texts from the <code>Messages</code> bundle in the package of a given class.
 */
public class Messages
{
    private final Class _anchor ;

    public Messages( final Class anchor )
    {
        _anchor = anchor ;
    }

    public String get( final String key )
    {
        return ResourceBundle.getBundle( _anchor.getPackage().getName() + ".Messages",
                java.util.Locale.getDefault(), _anchor.getClassLoader() ).getString( key ) ;
    }

    public String get( final String key, final Object arg )
    {
        return MessageFormat.format( get( key ), new Object[] { arg } ) ;
    }
}
