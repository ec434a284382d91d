package com.syrorio.b2b.rt.wsdl;

import com.syrorio.b2b.rt.GNVBase;
import com.syrorio.b2b.rt.GNVNodeList;
import com.syrorio.b2b.rt.xmlparser.GNVXMLFactory;

import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SOAP encoding of message parts: a part value is written with its <code>xsi:type</code>, and
 * an array type, or a list of more than one value, as a SOAP-encoded array.
 */
public class GNVWSDLEncodingHelper {
    private static final String XSI_NS = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
    private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final String ENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";
    private final GNVWSDLDefinitions mDefs;
    private final String msPartName;
    private final QName mType;
    private final NodeList mValues;

    /** Encodes one value of a part, typed as the WSDL message declares it, in the type namespace. */
    public GNVWSDLEncodingHelper(GNVWSDLDefinitions aDefs, String asMsgName, String asPartName, String asTypeURI,
            Element aValue) {
        this(aDefs, asMsgName, asPartName, new QName(asTypeURI, partType(aDefs, asMsgName, asPartName)),
                new GNVNodeList(new Vector(java.util.List.of(aValue))));
    }

    /**
     * @param aType the part type: its namespace, and its name (a prefix on it is ignored)
     */
    public GNVWSDLEncodingHelper(GNVWSDLDefinitions aDefs, String asMsgName, String asPartName, QName aType,
            NodeList aValues) {
        mDefs = aDefs;
        msPartName = asPartName;
        mType = aType;
        mValues = aValues;
    }

    private static String partType(GNVWSDLDefinitions aDefs, String asMsgName, String asPartName) {
        Element[] lParts = aDefs.getElementsByLocalName(aDefs.getMessageElementByName(asMsgName), "part");
        for (int i = 0; i < lParts.length; i++)
            if (lParts[i].getAttribute("name").equals(asPartName))
                return lParts[i].getAttribute("type");
        return "anyType";
    }

    /** Answers the encoded part element, in a document of its own. */
    public Element serializeThisDOMPart() {
        Document lDoc = GNVXMLFactory.createDocument();
        Element lPart = GNVXMLFactory.createElement(lDoc, null, msPartName);
        lDoc.appendChild(lPart);
        String lsType = GNVWSDLResource.getLocalName(mType.getLocalPart());
        QName lItemType = mDefs.getArrayItemType(lsType);
        if (lItemType == null && !"Array".equals(lsType) && mValues.getLength() == 1) {
            setType(lPart, mType.getNamespaceURI(), lsType);
            copyContent(mValues.item(0), lPart);
            return lPart;
        }
        if (lItemType == null)
            lItemType = new QName(XSD_NS, "anyType");
        Node[] lItems = items();
        setType(lPart, ENC_NS, "Array");
        lPart.setAttributeNS(ENC_NS, "soapenc:arrayType",
                prefix(lPart, lItemType.getNamespaceURI()) + ":" + lItemType.getLocalPart() + "[" + lItems.length + "]");
        for (int i = 0; i < lItems.length; i++) {
            Element lItem = GNVXMLFactory.createElement(lDoc, null, lItems[i].getLocalName());
            lPart.appendChild(lItem);
            setType(lItem, lItemType.getNamespaceURI(), lItemType.getLocalPart());
            copyContent(lItems[i], lItem);
        }
        return lPart;
    }

    /** The array items: the values, or the child elements of a single value that has some. */
    private Node[] items() {
        Element[] lChildren = mValues.getLength() == 1 ? GNVBase.getSubElements((Element) mValues.item(0)) : null;
        if (lChildren != null && lChildren.length > 0)
            return lChildren;
        Node[] lItems = new Node[mValues.getLength()];
        for (int i = 0; i < lItems.length; i++)
            lItems[i] = mValues.item(i);
        return lItems;
    }

    private static void setType(Element aElem, String asNamespaceURI, String asLocalName) {
        aElem.setAttributeNS(XSI_NS, prefix(aElem, XSI_NS) + ":type", prefix(aElem, asNamespaceURI) + ":" + asLocalName);
    }

    /** Answers the prefix of a namespace, declaring it on the element where it is not in scope. */
    private static String prefix(Element aElem, String asNamespaceURI) {
        String lsPrefix = aElem.lookupPrefix(asNamespaceURI);
        if (lsPrefix == null) {
            lsPrefix = XSI_NS.equals(asNamespaceURI) ? "xsi" : XSD_NS.equals(asNamespaceURI) ? "xsd"
                    : ENC_NS.equals(asNamespaceURI) ? "soapenc" : "ns1";
            aElem.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + lsPrefix, asNamespaceURI);
        }
        return lsPrefix;
    }

    private static void copyContent(Node aFrom, Element aTo) {
        for (Node n = aFrom.getFirstChild(); n != null; n = n.getNextSibling())
            aTo.appendChild(aTo.getOwnerDocument().importNode(n, true));
    }

    /** Turns an encoded element into a plain one: drops its xsi and SOAP encoding attributes and declarations, deeply. */
    public static void deSerializeElement(Element aElem) {
        NamedNodeMap lAttrs = aElem.getAttributes();
        for (int i = lAttrs.getLength() - 1; i >= 0; i--) {
            Attr lAttr = (Attr) lAttrs.item(i);
            String lsNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(lAttr.getNamespaceURI()) ? lAttr.getValue()
                    : lAttr.getNamespaceURI();
            if (XSI_NS.equals(lsNS) || ENC_NS.equals(lsNS) || XSD_NS.equals(lsNS))
                aElem.removeAttributeNode(lAttr);
        }
        Element[] lChildren = GNVBase.getSubElements(aElem);
        for (int i = 0; i < lChildren.length; i++)
            deSerializeElement(lChildren[i]);
    }

    /** Drops the namespace declarations of the elements and their descendants; null is allowed. */
    public static void removeNamespaceDefs(Element[] aElems) {
        removeNamespaceDefs(aElems, true);
    }

    /** Drops the namespace declarations of the elements, and of their descendants when abDeep. */
    public static void removeNamespaceDefs(Element[] aElems, boolean abDeep) {
        for (int i = 0; aElems != null && i < aElems.length; i++) {
            if (aElems[i] == null)
                continue;
            NamedNodeMap lAttrs = aElems[i].getAttributes();
            for (int j = lAttrs.getLength() - 1; j >= 0; j--)
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(lAttrs.item(j).getNamespaceURI()))
                    aElems[i].removeAttributeNode((Attr) lAttrs.item(j));
            if (abDeep)
                removeNamespaceDefs(GNVBase.getSubElements(aElems[i]), true);
        }
    }
}
