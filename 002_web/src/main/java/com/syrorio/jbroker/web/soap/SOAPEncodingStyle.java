/*
 * Decodes SOAP 1.1 encoded body entries in three passes. First it collects every element carrying
 * an id across all entries. Next it expands each reference in place by copying the target's
 * attributes and child nodes. Last it drops the top-level entries that served as targets. The id
 * and reference attributes come from two overridable methods, so subclasses reuse this walk.
 * Entries are changed in place, and referenced elements nested inside an entry stay where they
 * are.
 */
package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.core.Util;
import com.syrorio.jbroker.web.spi.EncodingStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * SOAP 1.1 encoding: multi-reference values are resolved. An element with
 * <code>href="#id"</code> takes the attributes and content of the element with that id, and the
 * body entries that were referenced are left out of the decoded entries.
 */
public class SOAPEncodingStyle implements EncodingStyle
{
    public SOAPEncodingStyle( final Properties provider )
    {
    }

    public Element[] decode( final Element[] bodyEntries )
    {
        // Id value to element; with a duplicate id the element met later wins.
        final Map ids = new HashMap() ;
        for ( int i = 0 ; i < bodyEntries.length ; i++ )
        {
            collectIds( bodyEntries[i], ids ) ;
        }
        final Set referenced = new HashSet() ;
        for ( int i = 0 ; i < bodyEntries.length ; i++ )
        {
            // Every entry, including ones that will be dropped, is resolved, each starting with an
            // empty path set.
            resolve( bodyEntries[i], ids, referenced, new HashSet() ) ;
        }
        final List kept = new ArrayList() ;
        for ( int i = 0 ; i < bodyEntries.length ; i++ )
        {
            if ( !referenced.contains( bodyEntries[i] ) )
            {
                kept.add( bodyEntries[i] ) ;
            }
        }
        return (Element[])kept.toArray( new Element[kept.size()] ) ;
    }

    /** Answers the attribute naming the element's id, or null. */
    protected Attr getIdAttribute( final Element e )
    {
        return e.getAttributeNode( "id" ) ;
    }

    /** Answers the attribute referring to another element, or null. */
    protected Attr getReferenceAttribute( final Element e )
    {
        final Attr href = e.getAttributeNode( "href" ) ;
        // Only local references count: href="#a" is kept, while an external href answers null.
        return href != null && href.getValue().startsWith( "#" ) ? href : null ;
    }

    private void collectIds( final Element e, final Map ids )
    {
        final Attr id = getIdAttribute( e ) ;
        if ( id != null )
        {
            ids.put( id.getValue(), e ) ;
        }
        final Element[] children = Util.getChildElements( e ) ;
        for ( int i = 0 ; i < children.length ; i++ )
        {
            collectIds( children[i], ids ) ;
        }
    }

    private void resolve( final Element e, final Map ids, final Set referenced, final Set open )
    {
        final Attr ref = getReferenceAttribute( e ) ;
        if ( ref != null )
        {
            final String value = ref.getValue() ;
            // Example: href="#1" looks up "1". With entries <a href="#1"/> and <item
            // id="1">5</item>, a becomes <a>5</a> and item is marked referenced.
            final Element target = (Element)ids.get( value.startsWith( "#" ) ? value.substring( 1 ) : value ) ;
            // A target already being resolved on this path is a cycle, left as the reference.
            if ( target != null && open.add( target ) )
            {
                referenced.add( target ) ;
                e.removeAttributeNode( ref ) ;
                final NamedNodeMap attrs = target.getAttributes() ;
                for ( int i = 0 ; i < attrs.getLength() ; i++ )
                {
                    final Attr a = (Attr)attrs.item( i ) ;
                    // The target's id is not copied, and attributes the referring element already
                    // has with the same qualified name win.
                    if ( !a.equals( getIdAttribute( target ) ) && !e.hasAttribute( a.getName() ) )
                    {
                        e.setAttributeNodeNS( (Attr)a.cloneNode( true ) ) ;
                    }
                }
                for ( Node n = target.getFirstChild() ; n != null ; n = n.getNextSibling() )
                {
                    // Copies are appended after existing children and then walked by the loop
                    // below, so references inside the copied content are resolved too.
                    e.appendChild( n.cloneNode( true ) ) ;
                }
            }
        }
        final Element[] children = Util.getChildElements( e ) ;
        for ( int i = 0 ; i < children.length ; i++ )
        {
            // Each child gets its own copy of the path set, so one target can be expanded in
            // sibling branches but not inside itself.
            resolve( children[i], ids, referenced, new HashSet( open ) ) ;
        }
    }
}
