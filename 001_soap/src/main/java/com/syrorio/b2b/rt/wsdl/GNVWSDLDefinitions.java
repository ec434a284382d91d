package com.syrorio.b2b.rt.wsdl;

import com.syrorio.b2b.rt.GNVBase;
import com.syrorio.b2b.rt.GNVXMLDocument;
import com.syrorio.b2b.rt.GNVXObjectFactory;
import com.syrorio.b2b.xs.util.GXSKeyValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the definitions of a WSDL: port types, operations, messages, bindings, and where the
 * binding places each message part.
 */
public class GNVWSDLDefinitions {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String MIME_NS = "http://schemas.xmlsoap.org/wsdl/mime/";
    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private final GNVXObjectFactory mFactory;
    private final Element mRoot;

    public GNVWSDLDefinitions(GNVXObjectFactory aFactory, Element aRoot) {
        mFactory = aFactory;
        mRoot = aRoot;
    }

    public Element getDocumentRoot() {
        return mRoot;
    }

    /** Answers the child elements of aParent with the local name. */
    public Element[] getElementsByLocalName(Element aParent, String asLocalName) {
        List lList = new ArrayList();
        Element[] lChildren = GNVBase.getSubElements(aParent);
        for (int i = 0; i < lChildren.length; i++)
            if (asLocalName.equals(lChildren[i].getLocalName()))
                lList.add(lChildren[i]);
        return (Element[]) lList.toArray(new Element[lList.size()]);
    }

    private Element getNamedChild(Element aParent, String asLocalName, String asName) {
        Element[] lElems = getElementsByLocalName(aParent, asLocalName);
        for (int i = 0; i < lElems.length; i++)
            if (lElems[i].getAttribute("name").equals(asName))
                return lElems[i];
        return null;
    }

    public Element getPortTypeElementByName(String asName) {
        return getNamedChild(mRoot, "portType", asName);
    }

    public Element getOperationElementForPortType(Element aPortType, String asOperation) {
        return getNamedChild(aPortType, "operation", asOperation);
    }

    public Element getMessageElementByName(String asName) {
        return getNamedChild(mRoot, "message", asName);
    }

    /** Answers the binding whose type is the named port type, or null. */
    public Element getBindingElementFromPortType(String asPortType) {
        Element[] lBindings = getElementsByLocalName(mRoot, "binding");
        for (int i = 0; i < lBindings.length; i++)
            if (GNVWSDLResource.getLocalName(lBindings[i].getAttribute("type")).equals(asPortType))
                return lBindings[i];
        return null;
    }

    /** Answers the namespace URI of the type (or element) a message part names. */
    public String getTargetNamespaceForMessagePart(Element aPart) {
        String lsType = aPart.hasAttribute("type") ? aPart.getAttribute("type") : aPart.getAttribute("element");
        int liColon = lsType.indexOf(':');
        return GNVWSDLSchemaHelper.getURIForPrefix(aPart, liColon < 0 ? null : lsType.substring(0, liColon));
    }

    /**
     * Answers the item type of a SOAP-encoded array type of the WSDL's schema (a complex type
     * restricting soapenc:Array), from its wsdl:arrayType, else xsd:anyType; null when the type
     * is no such array.
     */
    public QName getArrayItemType(String asType) {
        NodeList lTypes = mRoot.getElementsByTagNameNS(XSD_NS, "complexType");
        for (int i = 0; i < lTypes.getLength(); i++) {
            Element lType = (Element) lTypes.item(i);
            Element lRestriction = (Element) GNVXMLDocument.findLocalDescendentNode(lType, "restriction");
            if (lType.getAttribute("name").equals(GNVWSDLResource.getLocalName(asType)) && lRestriction != null
                    && "Array".equals(GNVWSDLResource.getLocalName(lRestriction.getAttribute("base")))) {
                NodeList lAttrs = lRestriction.getElementsByTagNameNS(XSD_NS, "attribute");
                for (int j = 0; j < lAttrs.getLength(); j++) {
                    Element lAttr = (Element) lAttrs.item(j);
                    String lsItem = lAttr.getAttributeNS(WSDL_NS, "arrayType").replaceAll("\\[.*", "");
                    int liColon = lsItem.indexOf(':');
                    if (lsItem.length() > 0)
                        return new QName(GNVWSDLSchemaHelper.getURIForPrefix(lAttr,
                                liColon < 0 ? null : lsItem.substring(0, liColon)), lsItem.substring(liColon + 1));
                }
                return new QName(XSD_NS, "anyType");
            }
        }
        return null;
    }

    /**
     * Answers, for an operation's input or output bound as MIME multipart, one entry whose value
     * holds a pair per message part in part order: the part name and the binding element that
     * places it (soap:body, soap:header or mime:content). Empty without a MIME multipart binding.
     */
    public Map getMsgPartLocElems(String asPortType, String asOperation, String asDirection) {
        Map lMap = new LinkedHashMap();
        Element lBinding = getBindingElementFromPortType(asPortType);
        Element lOp = lBinding == null ? null : getNamedChild(lBinding, "operation", asOperation);
        Element lDir = lOp == null ? null : (Element) GNVXMLDocument.findLocalDescendentNode(lOp, asDirection);
        Element lMultipart = lDir == null ? null
                : (Element) GNVXMLDocument.findLocalDescendentNode(lDir, "multipartRelated");
        Element lMsgRef = (Element) GNVXMLDocument.findLocalDescendentNode(
                getOperationElementForPortType(getPortTypeElementByName(asPortType), asOperation), asDirection);
        if (lMultipart == null || lMsgRef == null)
            return lMap;

        Element[] lParts = GNVBase.getSubElements(getMessageElementByName(
                GNVWSDLResource.getLocalName(lMsgRef.getAttribute("message"))));
        List lBindingElems = new ArrayList();
        collect(lMultipart, lBindingElems);
        GXSKeyValuePair[] lPairs = new GXSKeyValuePair[lParts.length];
        for (int i = 0; i < lParts.length; i++) {
            String lsPart = lParts[i].getAttribute("name");
            Element lBody = null;
            Element lPlace = null;
            for (int j = 0; j < lBindingElems.size() && lPlace == null; j++) {
                Element lElem = (Element) lBindingElems.get(j);
                String lsParts = lElem.getAttribute(lElem.hasAttribute("part") ? "part" : "parts");
                boolean lbNamed = Arrays.asList(lsParts.trim().split("\\s+")).contains(lsPart);
                if (lbNamed)
                    lPlace = lElem;
                else if ("body".equals(lElem.getLocalName()) && lsParts.length() == 0 && lBody == null)
                    lBody = lElem;
            }
            lPairs[i] = new GXSKeyValuePair(lsPart, lPlace != null ? lPlace : lBody);
        }
        lMap.put(asOperation, lPairs);
        return lMap;
    }

    /** Collects the soap:body, soap:header and mime:content elements under aParent. */
    private static void collect(Element aParent, List aList) {
        Element[] lChildren = GNVBase.getSubElements(aParent);
        for (int i = 0; i < lChildren.length; i++) {
            String lsNS = lChildren[i].getNamespaceURI();
            String lsName = lChildren[i].getLocalName();
            if (SOAP_NS.equals(lsNS) && ("body".equals(lsName) || "header".equals(lsName))
                    || MIME_NS.equals(lsNS) && "content".equals(lsName))
                aList.add(lChildren[i]);
            else
                collect(lChildren[i], aList);
        }
    }

    /**
     * Answers where a binding element places its part: key <code>body</code>,
     * <code>header</code> or <code>attachment</code>, value the content type of an attachment.
     */
    public GXSKeyValuePair generateLocationInfoForMsgPart(Element aLocation) {
        String lsName = aLocation == null ? "" : aLocation.getLocalName();
        if ("content".equals(lsName))
            return new GXSKeyValuePair("attachment", aLocation.getAttribute("type"));
        return new GXSKeyValuePair("header".equals(lsName) ? "header" : "body", null);
    }
}
