package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.util.Configurator;
import com.syrorio.jbroker.util.Messages;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.Version;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.ProtocolHandler;
import com.syrorio.jbroker.web.spi.TransportHandler;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * This class manages JBroker Web Services SDK configuration data. The
 * initial configuration data is described in the
 * <code>xmlrpc.provider.properties</code> resource, according to the
 * <code>java.util.Properties</code> conventions. These properties serve
 * to identify the classes providing different protocol services.
 */

public class Provider extends Properties
{

    static final String JBROKER                   = "wssdk" ;
    static final String PROVIDER_PROPERTY = "xmlrpc.provider" ;
    static final String WSDL_PROPERTY      = "xmlrpc.wsdl" ;
    static final String PROVIDER_RESOURCE = PROVIDER_PROPERTY +
                                                    ".properties" ;
    private final static boolean _debug = false;

    private final String _name ;
    private static Provider _defaultProvider ;
    private static Configurator _configurator ;

    private static final String PROTOCOL_PROP = "xmlrpc.protocol.handler" ;
    private static final String ENCODING_PROP = "xmlrpc.encoding.style" ;
    private static final String TRANSPORT_PROP = "xmlrpc.transport.handler" ;

    /**
     * The extra 1 skips the dot after the prefix. "xmlrpc.transport.handler" is 24 characters, so
     * "xmlrpc.transport.handler.https" gives substring(25), which is "https".
     */
    private static final int PROTOCOL_PROP_LEN = PROTOCOL_PROP.length() + 1 ;
    private static final int ENCODING_PROP_LEN = ENCODING_PROP.length() + 1 ;
    private static final int TRANSPORT_PROP_LEN = TRANSPORT_PROP.length() + 1 ;

    public static final Messages _messages = new Messages( Version.class ) ;

    // Supported property prefixes and their lengths including the
    // trailing dot
    private static final String[] PROPS =
                                    { PROTOCOL_PROP,
                                      ENCODING_PROP,
                                      TRANSPORT_PROP } ;
    /**
     * Must stay index-aligned with PROPS and _componentRegistry, because parseProperty uses one
     * index i for all three.
     */
    private static final int[] LENGTHS =
                                    { PROTOCOL_PROP_LEN,
                                      ENCODING_PROP_LEN,
                                      TRANSPORT_PROP_LEN } ;
    // Component classes are constructed with this provider as argument
    private final Object[] CONSTRUCTOR_PARMS = new Object[] {this} ;
    /**
     * Component classes need a public constructor taking exactly java.util.Properties.
     * getConstructor does not match a constructor declared with a Provider parameter.
     */
    private static final Class[] CONSTRUCTOR_SIGNATURE =
                                    new Class[] { Properties.class } ;

    // Registries of the protocol handlers, encoding styles and
    // transport handlers.
    private final Hashtable _protocols = new Hashtable(5) ;
    private final Hashtable _encodings = new Hashtable(8) ;
    private final Hashtable _transports = new Hashtable(8) ;

    // The _componentRegistry array references the _protocols,
    // _encodings, and _transports, in the same order as the
    // PROPS array. It permits their access/update using the
    // indexes in this array.
    //
    private final Hashtable[] _componentRegistry =
      { _protocols, _encodings, _transports } ;

    // Encoding identifier used to identify the "literal" encoding.
    //
    private static String LITERAL = "literal" ;

    // Default properties naming the default provider.
    //
    static final Properties DEFAULT_PROPS = new Properties() ;
    static
    {
        // Serves as the defaults of a servlet delegate's properties, so getProperty there answers
        // "wssdk" for xmlrpc.provider unless it is set directly.
        DEFAULT_PROPS.setProperty( PROVIDER_PROPERTY, JBROKER ) ;
    }

    // Map of encoding style URIs to encoding style identifiers. This
    // list should be modified if other encoding styles are added
    //
    private static Map _encURIs = new HashMap() ;
    static
    {
        // The values must match encoding keys registered under xmlrpc.encoding.style, such as
        // soap11 and soap12. Lookups compare the URI exactly, including case and the trailing
        // slash.
        _encURIs.put( "http://schemas.xmlsoap.org/soap/encoding/", "soap11" ) ;
        _encURIs.put( "http://www.w3.org/2002/06/soap-encoding", "soap12" ) ;

        // Move the Commons Logging default to the simple log from
        // no-op.
        //
        System.setProperty( "org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.SimpleLog" ) ;
    }


    /**
     * This constructor simply records the configuration name
     * for later use.
     *
     * @param name                      Configuration name.
     */
    private Provider( final String name )
    {
        super() ;
        _name = name ;
    }


    /**
     * This method provides a text representation of this class.
     *
     * @return    The configuration name.
     */
    public String toString()
    {
        return _name ;
    }


    /**
     * Answers the configuration name.
     *
     * @return    The configuration name.
     */
    public String getName()
    {
        return _name ;
    }


    /**
     * Answers the transport handler registered under the specified
     * name.
     *
     * @param name                The transport name.
     *
     * @return The transport handler associated with the identified
     *         transport protocol or null if it can not be identified.
     */
    public TransportHandler getTransportHandler( final String name )
    {
        // metadata names are case-sensitive, but URI schemes aren't
        return (TransportHandler)_transports.get( name.toLowerCase() ) ;
    }


    /**
     * Answers the names of the currently registered transports.
     *
     * @return    An Enumeration of the names.
     */
    public Enumeration getTransportProtocols()
    {
        return _transports.keys() ;
    }


    /**
     * Answers the encoding style for an encoding URI or identifier.
     * Will answer the "literal" encoding style if the URI or lookup
     * value is null.
     *
     * @param uriOrID                 An installed style encoding URI.
     *
     * @return The encoding style to use with the encoding URI.
     */
    public EncodingStyle getEncodingStyle( final String uriOrID )
    {
        String encoding = getEncodingName( uriOrID ) ;
        // Only a null argument falls back to literal; a non-null name with no registered style
        // answers null. For example, the SOAP 1.1 encoding URI maps to "soap11", and "SOAP" is
        // lowercased to "soap".
        if ( encoding == null )
        {
            encoding = LITERAL ;
        }

        return (EncodingStyle)_encodings.get( encoding ) ;
    }


    /**
     * Answers the name for an encoding URI or identifier.
     *
     * @param uriOrID  SOAP encoding URI or identifier.
     *
     * @return The short name for the encoding URI.
     */
    private String getEncodingName( final String uriOrID )
    {
        // Known encoding URIs map to their short names; anything
        // else is used as the identifier itself.
        String mapto = (String)_encURIs.get( uriOrID ) ;
        if ( mapto != null )
        {
            return mapto ;
        }

        // HashMap accepts a null lookup, so this check can come after it. A null must not reach
        // toLowerCase.
        if ( uriOrID == null )
        {
            return null ;
        }

        // Lowercased to match the keys stored by parseProperty.
        return uriOrID.toLowerCase() ;
    }


    /**
     * Answers the names of the currently registered encoding styles.
     *
     * @return An Enumeration of the names.
     */
    public Enumeration getEncodingStyleNames()
    {
        return _encodings.keys() ;
    }


    /**
     * Answers the protocol handler for the given protocol name.
     *
     * @param name                The protocol's name.
     *
     * @return The protocol handler identified by the name or null
     *         if it can not be identified.
     */
    public ProtocolHandler getProtocolHandler( final String name )
    {
        // metadata names are case-sensitive, but URI schemes aren't
        return (ProtocolHandler)_protocols.get( name.toLowerCase() ) ;
    }


    /**
     * Answers the protocol handler for the given qualified name.
     *
     * @param qname                The protocol's qualified name.
     *
     * @return The protocol handler identified by the qualified name or
     *         null if it can not be identified.
     */
    public ProtocolHandler getProtocolHandler( final QName qname )
    {
        // Matches only the QName keys added by initialize.
        return (ProtocolHandler)_protocols.get( qname ) ;
    }


    /**
     * Answers the keys of the currently registered protocol handlers.
     */
    public Enumeration getProtocols()
    {
        return _protocols.keys() ;
    }


    /**
     * Answers the default provider for this JVM.
     *
     * @return The default provider.
     */
    public static Provider getProvider()
    {
        if ( _defaultProvider == null )
        {
            synchronized ( Provider.class )
            {
                // Rechecked inside the lock so concurrent first callers resolve the default only
                // once.
                if ( _defaultProvider == null )
                {
                    // Lazy evaluation of the default provider.
                    //
                    _defaultProvider = getProvider( JBROKER ) ;
                }
            }
        }
        return _defaultProvider ;
    }


    /**
     * Answers a configured set of properties for the specified
     * provider name.
     *
     * @param providerName             The provider name.
     *
     * @return The provider properties.
     */
    public static Provider getProvider( final String providerName )
    {
        // Cheap after the first call. Makes sure configurations exist before the lookup.
        configure() ;

        final Provider configuration = (Provider)_configurator.getConfiguration( providerName ) ;
        if ( configuration == null )
        {
            // An unknown name is an error here rather than a null result.
            throw new ServiceException(_messages.get("no.provider", providerName ) ) ;
        }

        return configuration ;
    }


    /**
     * Sets the value of the type safe properties stored as
     * <code>String</code> objects.
     *
     * @param key                         The property name.
     * @param value                       The property value.
     */
    public Object setProperty( final String key, final String value )
    {
        return super.setProperty( key, value ) ;
    }


    /**
     * Parses and installs properties. The properties are indexed
     * by the prefixes defined in the <code>PROPS</code> array.
     */
    private void initialize() throws Exception
    {
        // Outer loop: process search for properties beginning with the
        // supported prefixes. The property key is constructed leaving
        // off the prefix and creating an instance of a class specified
        // by the property name.
        final Enumeration propNames = propertyNames() ;
        while ( propNames.hasMoreElements() )
        {
            final String name = (String)propNames.nextElement() ;
            // Names that match no prefix are ignored.
            parseProperty( name, getProperty( name ) ) ;
        }

        // Also register each protocol handler under its envelope
        // qualified name, in addition to its scheme name.
        final Enumeration providers = new Hashtable( _protocols ).keys() ;
        while ( providers.hasMoreElements() )
        {
            final String key = (String)providers.nextElement() ;
            final ProtocolHandler provider =
                                (ProtocolHandler)_protocols.get( key ) ;
            // Runs only after every property is parsed, so each protocol handler is found both by
            // its scheme key and by its envelope QName. getProtocols() therefore answers both
            // kinds of key.
            _protocols.put( provider.getEnvelopeQName(), provider ) ;
        }
    }



    /**
     * Parses properties. The properties are indexed by the prefixes
     * defined in the <code>PROPS</code> array, the converting of the
     * prefix to a key, and creating instances of specified classes.
     * Errors are reported on the <code>System.err</code> output
     * stream.
     *
     * @param pName  The property name.
     * @param pValue The property value.
     */
    private void parseProperty( final String pName,
                                   final String pValue )
                            throws Exception
    {
        // Inner loop: Perform the parse of the property value by
        // looking for known prefixes.
        for( int i = 0 ; i < PROPS.length ; i++ )
        {
            if( pName.startsWith( PROPS [ i ] ) )
            {
                // A property name equal to the bare prefix, with no dot, makes this substring
                // throw. The exception ends the parse for this provider.
                final String key = pName.substring( LENGTHS [ i ] ) ;
                Class        clazz  = null;
                try
                {
                    // try the context class loader first
                    clazz = Class.forName(pValue, true, Thread.currentThread().getContextClassLoader());
                }
                catch (ClassNotFoundException e)
                {
                    try
                    {
                        clazz = Class.forName( pValue ) ;
                    }
                    catch( final ClassNotFoundException e1 )
                    {
                        // A class whose name contains "HttpsHandler" that fails to load is skipped
                        // without a message. Its property is still ignored.
                        if ( pValue != null && pValue.indexOf("HttpsHandler") == -1)
                        {
                            System.err.println(
                                 "unable to instantiate " + pValue +
                                 "; please check your CLASSPATH") ;
                        }
                        // Any value of the JBWDebug system property turns on stack traces.
                        if ( System.getProperty ("JBWDebug") != null)
                        {
                            e1.printStackTrace () ;
                        }
                    }
                }
                catch ( NoClassDefFoundError e )
                {
                    if ( pValue != null && pValue.indexOf("HttpsHandler") == -1)
                    {
                        String msg = e.getMessage () ;
                        if (msg != null && msg.length () > 0)
                        {
                            System.err.println(
                                "unable to instantiate " + pValue +
                                "; please ensure that " + msg + " is available from you CLASSPATH");
                        }
                        else
                        {
                            System.err.println(
                                "unable to instantiate " + pValue +
                                "; please check your CLASSPATH");
                        }
                    }
                    if ( System.getProperty("JBWDebug") != null)
                    {
                        e.printStackTrace () ;
                    }
                    // A ClassNotFoundException only skips its property, but a missing dependency
                    // is rethrown. It ends initialize for this provider, and configure ignores it,
                    // so properties parsed afterwards are not registered.
                    throw e;
                }

                // If clazz is not loaded continue to next property
                if( clazz == null )
                {
                    return ;
                }
                else
                {
                    // A missing constructor, or one that throws, propagates out of initialize and
                    // ends the parse for this provider.
                    final Constructor constructor =
                                            clazz.getConstructor( CONSTRUCTOR_SIGNATURE ) ;
                    final Object o = constructor.newInstance( CONSTRUCTOR_PARMS ) ;
                    // Keys are stored lowercased, which is why the lookups lowercase their
                    // argument. Two names differing only in case collide here. propertyNames() has
                    // no fixed order, so either class may end up registered.
                    _componentRegistry [ i ].put( key.toLowerCase(), o ) ;
                    return ;
                }
            }
        }
    }

    /**
     * Loads the provider configurations from the
     * <code>xmlrpc.provider.properties</code> resource, adds a default
     * <code>wssdk</code> configuration if none was found, and
     * initializes every configuration.
     */
    public static synchronized void configure()
    {
        // Configuration happens once. The synchronized method makes concurrent first callers wait
        // until loading and initialization are done.
        if ( _configurator != null )
        {
            return ;
        }

        // The factory makes every loaded configuration a Provider, which the casts below and in
        // getProvider rely on.
        _configurator = new Configurator( PROVIDER_RESOURCE,
                                            new Configurator.ConfigurationFactory() {
                                                    public Properties create( String name )
                                                    {
                                                            return new Provider( name ) ;
                                                    }
                                            }
        ) ;

        // The resource is found through this class's own loader, whereas component classes are
        // tried through the context loader first.
        _configurator.loadConfiguration( Provider.class.getClassLoader() );

        // See if we got the default JBroker configuration
        Provider provider = (Provider)_configurator.getConfiguration( JBROKER ) ;
        // The static configuration is used only when the resource defines no wssdk entry. A wssdk
        // entry in the resource is not merged with it and must list all its own components.
        if ( provider == null )
        {
            // If we didn't then use the static JBroker properties as its defaults
            provider = new Provider(JBROKER);
            addStaticJBrokerConfig( provider ) ;
            _configurator.addConfiguration( JBROKER, provider ) ;
        }

        // Initialize every configuration from its loaded properties.
        //
        final Enumeration configurations = _configurator.getConfigurations() ;
        while ( configurations.hasMoreElements() )
        {
            provider = (Provider)configurations.nextElement() ;
            try
            {
                // Each configuration is initialized on its own. Any Throwable, including a
                // rethrown NoClassDefFoundError, leaves that provider with whatever it registered
                // before the failure.
                provider.initialize() ;
            }
            catch (final Throwable e)
            {
                // initialization failures are ignored
            }
        }
    }


    /**
     * This method set the default properties for the static JBroker configuration.
     * @param o the properties to be populated
     */
    static final void addStaticJBrokerConfig( final Properties o )
    {
        // "soap" and "soap11" name the same class, but each key gets its own instance.
        o.setProperty( ENCODING_PROP + ".soap",  "com.syrorio.jbroker.web.soap.SOAPEncodingStyle" ) ;
        o.setProperty( ENCODING_PROP + ".soap11", "com.syrorio.jbroker.web.soap.SOAPEncodingStyle" ) ;
        o.setProperty( ENCODING_PROP + ".soap12", "com.syrorio.jbroker.web.soap.SOAP12EncodingStyle" ) ;

        // getEncodingStyle falls back to this key for a null URI, so it must stay registered.
        o.setProperty( ENCODING_PROP + ".literal", "com.syrorio.jbroker.web.soap.LiteralEncodingStyle" ) ;


        o.setProperty( PROTOCOL_PROP + ".soap", "com.syrorio.jbroker.web.soap.SOAPHandler" ) ;

        o.setProperty( TRANSPORT_PROP + ".http", "com.syrorio.jbroker.web.transport.http.HttpHandler" ) ;

        // If this class is not on the classpath, its load failure is skipped without a message.
        o.setProperty( TRANSPORT_PROP + ".https", "com.syrorio.jbroker.web.transport.http.HttpsHandler" ) ;

        o.setProperty( TRANSPORT_PROP + ".local", "com.syrorio.jbroker.web.transport.local.LoopBackHandler" ) ;
    }
}
