package com.syrorio.jbroker.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Loads named configurations from every copy of a properties resource that a class loader
 * finds. A resource names its configuration in the entry whose key is the resource name without
 * <code>.properties</code> (<code>xmlrpc.provider</code> for
 * <code>xmlrpc.provider.properties</code>); a resource without that entry is skipped.
 */
public class Configurator
{
    /** Creates the properties object that holds a configuration. */
    public interface ConfigurationFactory
    {
        Properties create( String name ) ;
    }

    private final String _resource ;
    private final ConfigurationFactory _factory ;
    private final Hashtable _configurations = new Hashtable() ;

    public Configurator( final String resource, final ConfigurationFactory factory )
    {
        _resource = resource ;
        _factory = factory ;
    }

    public void loadConfiguration( final ClassLoader loader )
    {
        final String nameKey = _resource.substring( 0, _resource.lastIndexOf( '.' ) ) ;
        try
        {
            final Enumeration urls = loader.getResources( _resource ) ;
            while ( urls.hasMoreElements() )
            {
                final Properties loaded = new Properties() ;
                try ( InputStream in = ( (URL)urls.nextElement() ).openStream() )
                {
                    loaded.load( in ) ;
                }
                final String name = loaded.getProperty( nameKey ) ;
                if ( name == null )
                {
                    continue ;
                }
                Properties configuration = getConfiguration( name ) ;
                if ( configuration == null )
                {
                    configuration = _factory.create( name ) ;
                    addConfiguration( name, configuration ) ;
                }
                configuration.putAll( loaded ) ;
            }
        }
        catch ( final IOException e )
        {
            throw new IllegalStateException( "unable to read " + _resource + ": " + e, e ) ;
        }
    }

    public Properties getConfiguration( final String name )
    {
        return (Properties)_configurations.get( name ) ;
    }

    public void addConfiguration( final String name, final Properties configuration )
    {
        _configurations.put( name, configuration ) ;
    }

    public Enumeration getConfigurations()
    {
        return _configurations.elements() ;
    }
}
