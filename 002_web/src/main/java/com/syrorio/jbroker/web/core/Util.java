package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.portable.ServletSkeleton;
import com.syrorio.jbroker.web.portable.Stub;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers of the runtime.
 */
public final class Util
{
    private Util()
    {
    }

    /**
     * Loads the generated client stub of a skeleton: the skeleton's class name with a trailing
     * <code>Skeleton</code> replaced by <code>Stub</code>, or with <code>Stub</code> appended.
     *
     * @throws ClassNotFoundException when there is no such stub.
     */
    public static Stub loadStub( final ServletSkeleton skeleton ) throws ClassNotFoundException
    {
        String name = skeleton.getClass().getName() ;
        if ( name.endsWith( "Skeleton" ) )
        {
            name = name.substring( 0, name.length() - "Skeleton".length() ) ;
        }
        final Class clazz = Class.forName( name + "Stub", true, skeleton.getClass().getClassLoader() ) ;
        try
        {
            return (Stub)clazz.getDeclaredConstructor().newInstance() ;
        }
        catch ( final ReflectiveOperationException e )
        {
            throw new ClassNotFoundException( "unable to create stub " + clazz.getName(), e ) ;
        }
    }

    /** Answers a namespace aware document builder factory. */
    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
        factory.setNamespaceAware( true ) ;
        return factory ;
    }

    /** Answers a new empty, namespace aware document. */
    public static Document newDocument()
    {
        try
        {
            return newDocumentBuilderFactory().newDocumentBuilder().newDocument() ;
        }
        catch ( final ParserConfigurationException e )
        {
            throw new IllegalStateException( e ) ;
        }
    }

    /** Answers the child elements of an element, in order. */
    public static Element[] getChildElements( final Element parent )
    {
        final List list = new ArrayList() ;
        for ( Node n = parent.getFirstChild() ; n != null ; n = n.getNextSibling() )
        {
            if ( n.getNodeType() == Node.ELEMENT_NODE )
            {
                list.add( n ) ;
            }
        }
        return (Element[])list.toArray( new Element[list.size()] ) ;
    }
}
