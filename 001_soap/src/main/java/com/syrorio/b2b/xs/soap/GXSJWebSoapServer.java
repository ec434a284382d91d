/*
 * Serves SOAP web service calls over HTTP. It turns each incoming DOM message into input for a
 * service component bean, runs the bean, and turns its output or fault back into a DOM message.
 * init reads servlet and context parameters: document or RPC style, the port type QName, the
 * encoding flag, signature properties, the service name, an object factory for the service
 * context, and where the WSDL comes from. invoke passes request headers and body parts to the
 * component, executes it, then fills the reply, and any throwable becomes an ApplicationException
 * with a detail element. Every request step rebuilds the WSDL helper through prepareWSDLHelper,
 * and the WSDL drives part lookup, attachments, RPC wrapping and encoding. doGet serves the WSDL
 * with a service element for the request URL, doPost can profile the call, and both keep the
 * request in a thread-local that invoke hands to the component.
 */
package com.syrorio.b2b.xs.soap;

import com.novell.soa.eai.core.rt.profiler.impl.ServletProfiler;
import com.syrorio.b2b.rt.GNVBase;
import com.syrorio.b2b.rt.GNVFault;
import com.syrorio.b2b.rt.GNVNodeList;
import com.syrorio.b2b.rt.GNVStringUtil;
import com.syrorio.b2b.rt.GNVXMLDocument;
import com.syrorio.b2b.rt.GNVXMLResource;
import com.syrorio.b2b.rt.GNVXObjectFactory;
import com.syrorio.b2b.rt.action.GNVWSDLAction;
import com.syrorio.b2b.rt.factory.GNVFaultFactory;
import com.syrorio.b2b.rt.security.GNVSecurityResource;
import com.syrorio.b2b.rt.util.GNVAttachmentDataSource;
import com.syrorio.b2b.rt.util.GNVByteBuffer;
import com.syrorio.b2b.rt.util.GNVMsgDebug;
import com.syrorio.b2b.rt.wsdl.GNVWSDLDefinitions;
import com.syrorio.b2b.rt.wsdl.GNVWSDLEncodingHelper;
import com.syrorio.b2b.rt.wsdl.GNVWSDLResource;
import com.syrorio.b2b.rt.wsdl.GNVWSDLSchemaHelper;
import com.syrorio.b2b.xs.GXSBaseFactory;
import com.syrorio.b2b.xs.GXSException;
import com.syrorio.b2b.xs.GXSMessage;
import com.syrorio.b2b.xs.GXSResourceFactory;
import com.syrorio.b2b.xs.GXSServiceFactory;
import com.syrorio.b2b.xs.IGXSFrameworkFactory;
import com.syrorio.b2b.xs.bean.GXSServiceComponentBean;
import com.syrorio.b2b.xs.util.GXSKeyValuePair;
import com.syrorio.jbroker.web.portable.ApplicationException;
import com.syrorio.jbroker.web.portable.DOMMessage;
import com.syrorio.jbroker.web.portable.DOMSkeleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration fields are set by init and then only read by request threads; per-call state is
 * the thread-local request and the servlet properties set through _setProperty.
 */
public class GXSJWebSoapServer extends DOMSkeleton {
    /**
     * WSDL text read in init when the wsdl_file path lies outside the service context;
     * prepareWSDLHelper parses it only when msWsdlXObjectName is null.
     */
    private String msWsdlContent = null;
    /**
     * Object name of a WSDL that lies inside the service context; when set, prepareWSDLHelper
     * loads the WSDL through mObjFact instead of parsing msWsdlContent.
     */
    private String msWsdlXObjectName = null;
    /**
     * Object factory for the service's context, made in init; used to load the WSDL by name and to
     * build each GNVWSDLDefinitions.
     */
    private GNVXObjectFactory mObjFact = null;
    /**
     * Operation name from the "operation" init parameter; every request, and every WSDL lookup for
     * inputs and outputs, uses this one name.
     */
    private String msOperationName = null;

    /**
     * Port type from "portTypeQName"; its local part selects the portType, its operations and its
     * binding in the WSDL, and its namespace selects the prefix of the binding reference in the
     * generated service element.
     */
    private javax.xml.namespace.QName _portType = null;
    /**
     * True only when "isDocument" parses as true; then body elements pass to the component as they
     * are instead of being wrapped in an RPC element.
     */
    private boolean _isDocument = false;
    private String msServiceName = null;
    /**
     * Set whenever an "encodingURI" init parameter exists, whatever its value; turns on
     * deserialization of RPC inputs and serialization of RPC outputs through the encoding helper.
     */
    private boolean mbEncoded = false;
    
    /**
     * Host, and optionally port, from "overrideServerNameAndPort" that replaces the request's host
     * in the address advertised by doGet; null or empty keeps the request URL.
     */
    private String _overrideServerName;
    
    private com.novell.soa.eai.core.rt.profiler.impl.ServletProfiler m_profiler;

    /***
     * Constructs an HTTP servlet that runs web services.
     */
    public GXSJWebSoapServer() {
        super();
    }

    /**
     * Holds each thread's current request while doGet or doPost runs, so invoke can hand it to
     * the component.
     */
    private final ThreadLocal<HttpServletRequest> mHttpServletRequest = new ThreadLocal<HttpServletRequest>();

    /***
     * @copydoc com.syrorio.jbroker.web.portable.DOMSkeleton#invoke(com.syrorio.jbroker.web.portable.DOMMessage)
     */
    public DOMMessage invoke(DOMMessage aMessage) throws ApplicationException {
        DOMMessage lRetMsg = new DOMMessage();
        GXSServiceComponentBean lComponent = null;

        try {
            Map lProps = aMessage.getProperties();
            lRetMsg.setProperties(lProps);
            lComponent = new GXSServiceComponentBean();
            // Outside doGet or doPost on this thread the thread-local holds nothing, so the
            // component then receives null.
            lComponent.setHttpServletRequest(mHttpServletRequest.get());
            lComponent.setServiceName(getServiceName());
            // Inputs must be loaded into the component before execute; the response handlers below
            // run only after execute and only when it produced no fault document.
            handleRequestHeaders(lComponent, aMessage);
            handleRequestParts(lComponent, aMessage);

            lComponent.execute();

            // A component fault is rethrown as a GXSException carrying that fault, so the catch
            // block builds the SOAP fault from the component's own fault part instead of a system
            // fault.
            if ((lComponent.isFaultDocExisted())) {
                GXSException lGxsEx = new GXSException("xs009406",
                        new Object[] { this.getServiceName() });
                lGxsEx.setFault(lComponent.getFaultInfo());
                throw lGxsEx;
            }
            handleResponseHeaders(lComponent, lRetMsg);
            handleResponseParts(lComponent, lRetMsg);
            return (lRetMsg);
        } catch (Throwable lTH) {
            // Build the fault string from the composer message and error id

            GNVFault lFault = null;
            String lsFault = "";
            String lsStackTraceString;
            org.w3c.dom.Element lFaultElem = null;

            // A Composer Exception...
            if (lTH instanceof com.syrorio.b2b.xs.GXSException) {
                GXSException lEx = (GXSException) lTH;

                lFault = lEx.getFault();
                // The fault string is the message with the id in brackets, for example "message
                // text[xs009406]"; for any other throwable it stays empty.
                lsFault = lEx.getMessage() + "[" + lEx.getID() + "]";
                lsStackTraceString = lEx.getStackTraceString();
            } else {
                // A system Throwable...
                lsStackTraceString = lTH.getMessage();
            }

            // Without a fault part, fall back to a system fault
            boolean lbSetStackTraceString = false;
            if (lFault == null || lFault.getFaultPart() == null) {
                // A System fault, so build our own Fault Bean
                lFault = GNVFaultFactory.createSystemFault();
                // Only a system fault gets its Message element overwritten with the stack trace
                // text below; a component's fault part keeps its own text.
                lbSetStackTraceString = true;
            }

            if (lFault != null) {
                Document lDoc = lFault.getFaultPart();
                if (lDoc != null) {
                    // Remove root element, and put <detail> around the
                    // Component Fault itself
                    lFaultElem = lDoc.getDocumentElement();
                    if (lbSetStackTraceString) {
                        Element lMessageElem = (Element) GNVXMLDocument.findLocalDescendentNode(
                                lFaultElem, "Message");
                        if (lMessageElem != null)
                            GNVXMLDocument.setNodeStringCDValue(lMessageElem,
                                    lsStackTraceString);
                    }
                    // The root must be detached first because a DOM document holds a single
                    // document element; after the append, detail is the new root and lFaultElem is
                    // pointed at it.
                    lDoc.removeChild(lFaultElem);

                    org.w3c.dom.Element lDetail = lDoc.createElementNS(null,
                            "detail");
                    lDoc.appendChild(lDetail);
                    lDetail.appendChild(lFaultElem);
                    lFaultElem = lDoc.getDocumentElement();
                }
            }

            // Otherwise build the fault detail from the exception text
            if (lFaultElem == null) {
                // Reached only when no fault document exists. The message and stack trace go in as
                // escaped text.
                StringBuffer lsbDetail = new StringBuffer();
                lsbDetail.append("<detail>");
                lsbDetail.append("<composer-exception>");
                lsbDetail.append("<message>");
                lsbDetail.append(escapeText(lTH.getMessage()));
                lsbDetail.append("</message>");
                lsbDetail.append("<stacktrace>");
                // For a throwable that is not a GXSException the stack trace string is the message
                // itself, so message and stacktrace carry the same text.
                lsbDetail.append(escapeText(lsStackTraceString));
                lsbDetail.append("</stacktrace>");
                lsbDetail.append("</composer-exception>");
                lsbDetail.append("</detail>");
                try {
                    org.w3c.dom.Document lFaultDOM = GXSServiceFactory.convertStringToDOM(lsbDetail.toString());
                    lFaultElem = lFaultDOM.getDocumentElement();
                } catch (GXSException e) {
                     // A parse failure is only logged; lFaultElem then stays null and the
                     // ApplicationException is thrown without a detail element.
                     GNVMsgDebug.printError(e);
                }
            }
            throw new ApplicationException(lFaultElem, lsFault, null);
        }
    }


    /**
     * Returns the name from the "servicename" init parameter or, failing that, the context
     * attribute; null before init has run.
     */
    public String getServiceName() {
        return msServiceName;
    }

    /***
     * Returns isDocument value
     */
    protected boolean isDocument() {
        return _isDocument;
    }

    /***
     * Returns PortType qualified name
     */
    protected javax.xml.namespace.QName _getPortType() {
        return _portType;
    }

    /***
     * Handles servlet initialization configuration, should only be called once.
     */
    public void init(ServletConfig aConfig) throws ServletException {
        super.init(aConfig);
        ServletContext aContext = aConfig.getServletContext();
		// Most settings are read from the servlet config; isDocument, the server override and the
		// port type fall back to the context parameters when the servlet parameter is absent.
		String docStr = aConfig.getInitParameter("isDocument");
		if (docStr == null)
			docStr = aContext.getInitParameter("isDocument");
		// Boolean.valueOf gives true only for "true" in any case; a missing or other value gives
		// false, meaning RPC style.
		_isDocument = Boolean.valueOf(docStr).booleanValue();

		String server = aConfig.getInitParameter("overrideServerNameAndPort");
		if (server == null)
			server = aContext.getInitParameter("overrideServerNameAndPort");
		_overrideServerName = server;
		
		String portTypeStr = aConfig.getInitParameter("portTypeQName");
		if (portTypeStr == null)
			portTypeStr = aContext.getInitParameter("portTypeQName");
		// The port type is the one mandatory setting; without it init fails and the servlet does
		// not start.
		if (portTypeStr == null)
			throw new ServletException(
			"portTypeQName parameter missing from servlet configuration");

		// Only presence counts, so even an empty encodingURI value turns encoding on.
		String lsEncoded = aConfig.getInitParameter("encodingURI");
		if(lsEncoded != null)
			mbEncoded = true;
		else
			mbEncoded = false;
		
		// The split is at the last colon: "urn:ns:Orders" gives namespace "urn:ns" and local part
		// "Orders", while "Orders" alone gives namespace "" and local part "Orders".
		int index = portTypeStr.lastIndexOf(':');
		String localPort = index == -1 ? portTypeStr : portTypeStr.substring(index + 1);
		String namespaceURI = index == -1 ? "" : portTypeStr.substring(0, index);
		_portType = new QName(namespaceURI, localPort);

		msOperationName = aConfig.getInitParameter("operation");

		Boolean lbValidateIncoming = Boolean.FALSE;

		String lsCert = null;
		String lsPrivKey = null;
		String lsVal = null;
		String lsPrivKeyPassword = "";

		// Request signature validation defaults to false; only a non-empty requestsigvalidate
		// value changes it, and any value other than "true" in some case still gives false.
		lsVal = aConfig.getInitParameter("requestsigvalidate");
		if (GNVStringUtil.hasContent(lsVal))
		lbValidateIncoming = Boolean.valueOf(lsVal);
		String lsCertificateParam = aConfig
		.getInitParameter("certificateresourcename");
		GNVSecurityResource lSecObject = null;
		try {
			GNVMsgDebug.printInfo("certificateresourcename = "
					+ lsCertificateParam);
			// Slashes in the certificate resource name become dots before lookup, so
			// "certs/server" is looked up as "certs.server"; a missing or empty name leaves
			// lSecObject null.
			if ((lsCertificateParam != null) && (lsCertificateParam.length() > 0)) {
				lSecObject = (GNVSecurityResource)
				GXSBaseFactory.retrieveXObject("certificate", lsCertificateParam.replace('/', '.'), Thread
								.currentThread().getContextClassLoader());
			}
		} catch (Exception ex) {
			// A lookup failure ends init with a ServletException whose text is the xs009409
			// message built from the parameter and the exception's text.
			throw new ServletException(new GXSMessage("xs009409",
					new Object[] { lsCertificateParam, ex.toString() })
					.getText());
		}

		// The signature properties, when any are returned, become servlet properties through
		// setCallProperties.
		java.util.Hashtable lXMLSigProps = GNVWSDLAction
		.setXMLSignatureProperties(lSecObject, lbValidateIncoming);
		if (lXMLSigProps != null)
			setCallProperties(lXMLSigProps);
		msServiceName = aConfig.getInitParameter("servicename");
        // When the init parameter is missing or empty the name comes from the "servicename"
        // attribute of the servlet context.
        if (GNVStringUtil.isEmpty(msServiceName))
        	msServiceName = (String)getServletContext().getAttribute("servicename");

		IGXSFrameworkFactory lFF = null;
		String lsCtx = null;
		// A failure here stops initialization with a servlet exception.
		try {
			lFF = GXSServiceFactory.getFrameworkFactory();
			// The service context is found by service name, so the name must be resolved above
			// before this lookup.
			lsCtx = lFF.getServiceContext(getServiceName());
			ClassLoader lLoader = Thread.currentThread().getContextClassLoader();
			mObjFact = GXSServiceFactory.createXObjectFactory(lsCtx, lLoader, null);
		} catch (GXSException e){
			throw new ServletException(e.getMessage(), e);
		} 
		String lsWSDLFile = aConfig.getInitParameter("wsdl_file");
		// A WSDL path inside the service context is kept as an object name, its last dot segment.
		// With context "svc/orders", "svc/orders/OrdersWSDL" becomes "OrdersWSDL". Any other path
		// is read once as resource content, and a failure to read it stops initialization.
		if (GNVStringUtil.hasContent(lsWSDLFile)) {
			// Slashes become dots on both the path and the context so that either notation matches
			// in the prefix test.
			lsWSDLFile = lsWSDLFile.replace('/', '.');
			if (lsWSDLFile.startsWith(lsCtx.replace('/', '.')) && (lsWSDLFile.length() > lsWSDLFile.lastIndexOf('.'))) {
				msWsdlXObjectName = lsWSDLFile.substring(lsWSDLFile.lastIndexOf('.') + 1);
			} else {
				try {
					// The path is loaded as a "wsdl" resource through the thread's context class
					// loader, once, at init.
					msWsdlContent = GXSResourceFactory.getXMLResource(
							Thread.currentThread().getContextClassLoader(),
							"wsdl", lsWSDLFile);
				} catch (com.syrorio.b2b.xs.GXSException lEx) {
					throw new ServletException(lEx.getMessage(), lEx);
				}
			}
		}

	}

    /**
     * Copies each key and value of the table into the servlet properties with _setProperty; keys
     * must be Strings or the cast fails, and a null table does nothing.
     */
    private void setCallProperties(java.util.Hashtable aProperties) {
        if (aProperties == null)
            return;

        Enumeration le = aProperties.keys();

        while (le.hasMoreElements()) {
            String lsKey = (String) le.nextElement();

            _setProperty(lsKey, aProperties.get(lsKey));
        }
    }

    /** Answers the text with its markup characters escaped; null gives "null". */
    private static String escapeText(String asText) {
        // Ampersands are replaced first so the entities added after are not escaped again; "a<b&c"
        // becomes "a&lt;b&amp;c".
        return String.valueOf(asText).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Runs the bytes through Codecs.base64Decode; handleResponseParts applies it to attachments
     * whose content type does not start with "text".
     */
    private byte[] decode(byte[] aEncoded) {
        return com.syrorio.b2b.ee.httpclient.Codecs.base64Decode(aEncoded);
    }

    /***
     * Prepares an RPC style DOM arrangement for a particular operation
     *
     * @param asOperation
     *            the operation name for which the input is being prepared
     * @param aInputs
     *            the array of Elements received from the call
     * @param aHelper
     *            the webservice descriptor helper
     * @return The representative RPC DOM Element that is also contained in a
     *         Document
     * @exception GXSException
     *                thrown in the event of a problem
     */
    protected Element prepareRpcInput(String asOperation, Element[] aInputs,
            GNVWSDLDefinitions aHelper) throws GXSException {
        Element lRetElem = null;

        try {
            // Null or empty inputs return null rather than an empty wrapper element.
            if ((aInputs != null) && (aInputs.length > 0)) {
                Document lDoc = com.syrorio.b2b.rt.xmlparser.GNVXMLFactory.createDocument();
                // The wrapper's namespace URI and name both come from the operation's input
                // message reference: its prefix resolves to the URI and its local part names the
                // element.
                String lsURI = getOperationURI(asOperation, aHelper, true);
                String lsMessageName = getMessageName(asOperation, aHelper,
                        true);

                // The namespace declaration depends on the operation name: "Create" gets xmlns set
                // to the URI, while "tns:Create" gets xmlns:tns set to the URI.
                lRetElem = com.syrorio.b2b.rt.xmlparser.GNVXMLFactory.createElement(lDoc, lsURI, lsMessageName);

                // No prefix then no prefix as default
                if (asOperation.indexOf(":") < 0)
                    lRetElem.setAttribute("xmlns", lsURI);
                else
                    lRetElem.setAttribute("xmlns:"
                            + asOperation.substring(0, asOperation.indexOf(":")), lsURI);

                // Copy each input under the RPC element
                for (int i = 0; i < aInputs.length; i++) {
                    // importNode with deep copy keeps the caller's elements in their own document;
                    // deserialization below changes only the copy.
                    Element lCopy = (Element) lDoc.importNode(aInputs[i], true);

                    lRetElem.appendChild(lCopy);

                    // If encoded then deserialize the XML 

                    if (mbEncoded)
                        com.syrorio.b2b.rt.wsdl.GNVWSDLEncodingHelper.deSerializeElement(lCopy);
                }
            }
        } catch (Exception e) {
            // Any failure here, GXSExceptions from the WSDL lookups included, is wrapped in a new
            // xs009401 exception.
            throw new GXSException("xs009401", e);
        }
        return (lRetElem);
    }

        

    /**
     * Splits the component's output document into one element per WSDL output part of the
     * operation, matched by position. Without encoding each child of the root maps straight to a
     * part; with encoding, runs of adjacent same-named children are grouped and each entry is
     * serialized by an encoding helper. Parts with no matching child stay null, extra children are
     * dropped, and a null document or root gives an empty array; failures become xs009405.
     */
    protected Element[] prepareRpcOutput(Document aOutDoc, String asOperation)
            throws GXSException {
        Element[] lRetElems = new Element[0];
        
        if (aOutDoc != null) {
            Element lRoot = aOutDoc.getDocumentElement();
            if (lRoot != null) {
                try {
                	
                	// Collect the namespace attributes of the root element
                	Hashtable lNSAttribs = new Hashtable();
                	NamedNodeMap lAttribs = lRoot.getAttributes();
                	if(lAttribs != null) {
                		for(int z = 0; z < lAttribs.getLength(); z++) {
                			Node lAttr = lAttribs.item(z);
                			if(lAttr.getNodeName().startsWith("xmlns")) {
                				lNSAttribs.put(lAttr.getNodeName(), lAttr.getNodeValue());
                			}
                		}
                	}
                	
                    GNVWSDLDefinitions lWSDLHelper = prepareWSDLHelper();

                	
                    Element[] lMsgParts = getWSDLMsgParts(asOperation, lWSDLHelper);
                    Element[] lTmpElems = GNVBase.getSubElements(lRoot);
                    ArrayList lNewList = new ArrayList();
                    ArrayList lSimilarNodeList = new ArrayList();
                    Element lPrev = null;

                    for (int i = 0; i < lTmpElems.length; i++) {
                        if (!mbEncoded)
                        	lNewList.add(lTmpElems[i]);
                        else {
                        	// Tracing children a, b, b, c: a is added when b differs, the two b
                        	// elements are collected, the group is added when c differs, and c is
                        	// added as the last child, giving [a, [b, b], c].
                        	if (i == 0) 
                        		lPrev = lTmpElems[i];
                            else {
                            	if (lTmpElems[i].getNodeName().equals(lPrev.getNodeName())) {
                            		if (lSimilarNodeList.size() == 0) 
                            			lSimilarNodeList.add(lPrev); 
                            		lSimilarNodeList.add(lTmpElems[i]);
                            	} 
                            	else {
                                	if (lSimilarNodeList.size() > 0) {
                                		// The group is copied before clearing because the same
                                		// list is reused for the next run of equal names.
                                		lNewList.add(new ArrayList(lSimilarNodeList));
                                		lSimilarNodeList.clear();
                                	} 
                                	else
                                	lNewList.add(lPrev);
                            	}
                            	lPrev = lTmpElems[i];
                            }

                            if (i == lTmpElems.length - 1) {
                            	if (lSimilarNodeList.size() > 0)
                            		lNewList.add(lSimilarNodeList);
                            	else 
                            		lNewList.add(lTmpElems[i]);
                            }
                        }
                    }

                    // The result has one slot per WSDL part, so its length follows the WSDL and
                    // not the number of children.
                    lRetElems = new Element[lMsgParts.length];
                    for (int i = 0; i < lMsgParts.length; i++) {
                        if ( lNewList.size() > i){
                            if (mbEncoded) {
                                GNVNodeList lNodeList = null;
                                // A single element is wrapped in a one-item node list and a group
                                // becomes a multi-item list, since the encoding helper is given a
                                // node list in both cases.
                                if(lNewList.get(i) instanceof Element){
                                	Vector lv = new Vector();
                                	lv.addElement(lNewList.get(i));
                                	lNodeList = new GNVNodeList(lv);
                                }else {
                                	lNodeList =new GNVNodeList(new Vector((ArrayList)lNewList.get(i)));
                                }//to support both Doclit-List and RPC-list scenario
                                GNVWSDLEncodingHelper lEncHelper = prepareEncodingHelper(
                                        lMsgParts[i], lNodeList, lWSDLHelper);

                                lRetElems[i] = lEncHelper.serializeThisDOMPart();
                            } 
                            else
                            	lRetElems[i] = (Element) lNewList.get(i);
                        }
                    }
                } catch (Exception lEx) {
                    throw new GXSException("xs009405", lEx);
                }
            }
        }
        return (lRetElems);
    }

    /**
     * Builds a new GNVWSDLDefinitions on each call, either from the named WSDL object through
     * mObjFact or by parsing msWsdlContent; GXSExceptions pass through unchanged and other
     * failures become xs009402.
     */
    protected GNVWSDLDefinitions prepareWSDLHelper() throws GXSException {
        GNVWSDLDefinitions lWSDLDef = null;
        Document lWsdlDoc = null;

        try {
            if (msWsdlXObjectName != null) {
                GNVXMLResource lWsdl = (GNVXMLResource)
                mObjFact.createXObjectByName("wsdl", msWsdlXObjectName);
                lWsdlDoc = lWsdl.getXMLDocument().getDocument();
            } 
            else{
			    lWsdlDoc = GXSServiceFactory.convertStringToDOM(msWsdlContent);
            }
            lWSDLDef = new GNVWSDLDefinitions(mObjFact, lWsdlDoc
                    .getDocumentElement());
        } catch (GXSException lGxsEx) {
            throw lGxsEx;
        } catch (Exception lEx) {
            throw new GXSException("xs009402", lEx);
        }

        return (lWSDLDef);
    }

    /**
     * Returns the local name of the operation's input or output message reference: message
     * "tns:CreateRequest" gives "CreateRequest", and a name without a colon is returned as is. Any
     * failure, including a missing input or output element, becomes xs009404.
     */
    private String getMessageName(String asOpName, GNVWSDLDefinitions aHelper,
            boolean abInput) throws GXSException {
        try {
            Element lPortType = aHelper.getPortTypeElementByName(_getPortType().getLocalPart());
            Element lOpEl = aHelper.getOperationElementForPortType(lPortType, asOpName);
            String lsMsgType = null;

            if (abInput)
                lsMsgType = "input";
            else
                lsMsgType = "output";

            Element lMsgRef = (Element) GNVXMLDocument.findLocalDescendentNode(
                    lOpEl, lsMsgType);
            String lsMsgAttrValue = lMsgRef.getAttribute("message");

            if (lsMsgAttrValue.indexOf(":") > 0)
                return (lsMsgAttrValue.substring(lsMsgAttrValue.indexOf(":") + 1));

            return (lsMsgAttrValue);
        } catch (Exception ex) {
            throw new GXSException("xs009404", ex);
        }
    }

    /**
     * Resolves the prefix of the operation's input or output message attribute against the WSDL
     * root: "tns:CreateRequest" gives the URI bound to "tns", and a name without a prefix resolves
     * the empty prefix. Failures become xs009404.
     */
    protected String getOperationURI(String asOpName,
            GNVWSDLDefinitions aHelper, boolean abInput) throws GXSException {
        try {
            Element lPortType = aHelper.getPortTypeElementByName(_getPortType().getLocalPart());
            Element lOpEl = aHelper.getOperationElementForPortType(lPortType, asOpName);
            String lsMsgType = null;

            if (abInput)
                lsMsgType = "input";
            else
                lsMsgType = "output";

            Element lMsgRef = (Element) GNVXMLDocument.findLocalDescendentNode(
                    lOpEl, lsMsgType);
            String lsMsgAttrValue = lMsgRef.getAttribute("message");
            String lsPrefix = "";

            if (lsMsgAttrValue.indexOf(":") > 0)
                lsPrefix = lsMsgAttrValue.substring(0, lsMsgAttrValue.indexOf(":"));

            return (GNVWSDLSchemaHelper.getURIForPrefix(aHelper.getDocumentRoot(), lsPrefix));
        } catch (Exception ex) {
            throw new GXSException("xs009404", ex);
        }
    }

    /**
     * Returns the child elements of the WSDL message that the operation's input (abInput true) or
     * output references, found by the message's local name; an operation lacking that element
     * gives an empty array, and other failures become xs009404.
     */
    protected Element[] getWSDLMsgParts(String asOpName,
            GNVWSDLDefinitions aHelper, boolean abInput) throws GXSException {
        Element[] lRetArray = new Element[0];
        try {
            Element lPortType = aHelper.getPortTypeElementByName(_getPortType().getLocalPart());
            Element lOpEl = aHelper.getOperationElementForPortType(lPortType, asOpName);
            String lsMsgType = "output";

            if (abInput)
                lsMsgType = "input";

            Element lMsgRef = (Element) GNVXMLDocument.findLocalDescendentNode(
                    lOpEl, lsMsgType);

            if (lMsgRef != null) {
                String lsFullMsgName = lMsgRef.getAttribute("message");
                Element lMsgEl = aHelper.getMessageElementByName(GNVWSDLResource.getLocalName(lsFullMsgName));

                lRetArray = GNVBase.getSubElements(lMsgEl);
            }
            return (lRetArray);
        } catch (Exception e) {
            throw new GXSException("xs009404", e);
        }
    }

    /**
     * Output-side form, as used by prepareRpcOutput.
     */
    protected Element[] getWSDLMsgParts(String asOpName,
            GNVWSDLDefinitions aHelper) throws GXSException {
        return (getWSDLMsgParts(asOpName, aHelper, false));
    }

    /**
     * Builds an encoding helper for one part and one value element, named by the enclosing
     * message's name attribute, the part's name and the part's target namespace; any throwable,
     * errors included, becomes xs009403.
     */
    protected GNVWSDLEncodingHelper prepareEncodingHelper(Element aMsgPart,
            Element aMsgValue, GNVWSDLDefinitions aHelper) throws GXSException {
        GNVWSDLEncodingHelper lRetHelper = null;

        try {
            String lsMsgName = ((Element) aMsgPart.getParentNode()).getAttribute("name");
            String lsPartName = aMsgPart.getAttribute("name");
            String lsTypeURI = aHelper.getTargetNamespaceForMessagePart(aMsgPart);

            lRetHelper = new GNVWSDLEncodingHelper(aHelper, lsMsgName, lsPartName, lsTypeURI, aMsgValue);
        } catch (Throwable th) {
            throw new GXSException("xs009403", th);
        }
        return (lRetHelper);
    }

    /**
     * Same as the single-value form but for a node list, with the type passed as a QName of the
     * part's target namespace and its type attribute as written, so a prefixed type keeps its
     * prefix in the local part.
     */
    protected GNVWSDLEncodingHelper prepareEncodingHelper(Element aMsgPart, NodeList aMsgValueList,
            GNVWSDLDefinitions aHelper) throws GXSException {
        GNVWSDLEncodingHelper lRetHelper = null;

        try {
            String lsMsgName = ((Element) aMsgPart.getParentNode()).getAttribute("name");
            String lsPartName = aMsgPart.getAttribute("name");
            String lsPartType = aMsgPart.getAttribute("type");
            String lsTypeURI = aHelper.getTargetNamespaceForMessagePart(aMsgPart);

            QName lFullTypeQName = new QName(lsTypeURI, lsPartType);
            lRetHelper = new GNVWSDLEncodingHelper(aHelper, lsMsgName, lsPartName, lFullTypeQName, aMsgValueList);
        } catch (Throwable th) {
            throw new GXSException("xs009403", th);
        }
        return (lRetHelper);
    }

    /***
     * Passes the request SOAP headers to the component as strings.
     */
    protected void handleRequestHeaders(GXSServiceComponentBean aComponent, DOMMessage aMessage)
            throws GXSException {
        Element[] lHdrs = aMessage.getHeaderElements();
        GNVWSDLEncodingHelper.removeNamespaceDefs(lHdrs);
        // A null header array leaves the component's input headers unset.
        if (lHdrs != null) {
            String lsVals[] = new String[lHdrs.length];

            for (int i = 0; i < lHdrs.length; i++) {
                lsVals[i] = GXSServiceFactory.convertNodeToString(lHdrs[i]);
            }
            aComponent.setInputHdrDocs(lsVals);
        }
    }

    /***
     * Sets the component's output headers on the response message.
     */
    protected void handleResponseHeaders(GXSServiceComponentBean aComponent,
            DOMMessage aMessage) throws GXSException {
        // Each output header document contributes its root element; a null array leaves the reply
        // without headers.
        Document[] lOutHdrs = aComponent.getOutputHdrAsDocs();

        if (lOutHdrs != null) {
            Element[] lHdrEls = new Element[lOutHdrs.length];

            for (int i = 0; i < lOutHdrs.length; i++)
                lHdrEls[i] = (lOutHdrs[i]).getDocumentElement();
            aMessage.setHeaderElements(lHdrEls);
        }
    }

    /***
     * @param aComponent
     *            the component that will be handling request parameters
     * @param aMessage
     *            the message being passed to component
     */
    protected void handleRequestParts(GXSServiceComponentBean aComponent, DOMMessage aMessage)
            throws GXSException {
        aMessage.getProperties();
        String lsOperationName = this.getOperationName();
        GNVWSDLDefinitions lHelper = prepareWSDLHelper();
        Element[] lMsgInputs = aMessage.getBodyElements();
        int liBodyCnt = 0;
        ArrayList lCont = new ArrayList();
        Element[] lInputs = null;

        Map lAttachments = aMessage.getAttachments();
        // Part locations come from the WSDL for the port type, the configured operation and the
        // input direction; only the first entry of the returned map is used.
        Map lLocInfo = lHelper.getMsgPartLocElems(this._getPortType().getLocalPart(), lsOperationName, "input");
        Iterator lIterator = lLocInfo.keySet().iterator();
        
        // Without location info the body elements are used as they are; with it, each located part
        // consumes the next body element in order.
        if( lIterator.hasNext()) {
			GXSKeyValuePair[]   lParts;
  		  	lParts = (GXSKeyValuePair[])lLocInfo.get(lIterator.next());
            for (int i = 0; i < lParts.length; i++) {
                Element lMsgPartLoc = (Element) (lParts[i]).getValue();
                // The key of the location info is the part's location; parts that are neither
                // "attachment" nor "body" add nothing and consume no body element.
                GXSKeyValuePair lPartInfo = lHelper.generateLocationInfoForMsgPart(lMsgPartLoc);
                String lsLoc = (String) lPartInfo.getKey();

                if ("attachment".equals(lsLoc)) {
                    // The body element's href names the attachment, for example "cid:part1", and
                    // the text after the first colon, "part1", is the attachment key; an empty
                    // href adds no input but still consumes the body element.
                    String lsCID = lMsgInputs[liBodyCnt].getAttribute("href");
                    if (GNVStringUtil.hasContent(lsCID)) {
                    	DataHandler lHandler = (DataHandler) lAttachments.get(lsCID.substring(lsCID.indexOf(':')+1));
						try {
							lCont.add(GNVWSDLAction.prepareAttachRespPart(
									lMsgInputs[liBodyCnt].getNodeName(),lMsgInputs[liBodyCnt].getNamespaceURI(),lHandler, null));
						} catch (IOException e) {
							throw new GXSException("xs009407", new Object[] { lMsgInputs[liBodyCnt].getNodeName()},e);
						}
                    }
                    liBodyCnt++;
                } else if ("body".equals(lsLoc)) {
                    lCont.add( lMsgInputs[liBodyCnt]);
                    liBodyCnt++;
                }
            }
            // When no part produced input, a bare "root" element in its own document is passed so
            // the component still receives one input.
            if(lCont.size() == 0) {
            	Document lDoc = com.syrorio.b2b.rt.xmlparser.GNVXMLFactory.createDocument();
            	Element lDummy = com.syrorio.b2b.rt.xmlparser.GNVXMLFactory.createElement(lDoc, null, "root");
            	lDoc.appendChild(lDummy);
            	lCont.add(lDummy);
            }
            lInputs = (Element[])lCont.toArray(new Element[lCont.size()]);
            lCont.clear();
            
        }else
                lInputs = lMsgInputs;
        
            

        // Document style hands the inputs over directly after namespace definitions are removed
        // with the false flag.
        if (isDocument()) {
        	GNVWSDLEncodingHelper.removeNamespaceDefs(lInputs, false);
            aComponent.setInputXMLDoc(lInputs);
        } else {
        	// Only build the RPC input when the WSDL parts match the body elements
            Element[] lParts = this.getWSDLMsgParts(lsOperationName, lHelper, true);
            // When the counts differ no input document is set on the component at all.
            if (lParts.length == lMsgInputs.length) {
            	ArrayList lNewInputs = new ArrayList();
            	for (int i = 0; i < lParts.length; i++) {
            		String lsPartType = lParts[i].getAttribute("type");
            		
            		// Array-typed parts are flattened: an element with three item children adds
            		// three inputs, and text or other nodes between them are dropped.
            		if (GNVWSDLAction.isPartAnArrayElement(lHelper, lsPartType)) {
            			NodeList lChildList = lMsgInputs[i].getChildNodes();
            			for (int j = 0; j < lChildList.getLength(); j++) {
            				if (lChildList.item(j).getNodeType() == Node.ELEMENT_NODE) {
            					lNewInputs.add(lChildList.item(j));
           
            				}
            			}
            		} else {
            			lNewInputs.add(lMsgInputs[i]);
            		}
            	}
      				Element[] lElemArray = (Element[]) lNewInputs.toArray(new Element[lNewInputs.size()]);
      				// All inputs end up under one wrapper element built from the operation's input
      				// message, per prepareRpcInput.
      				Element lRPCElem = this.prepareRpcInput(lsOperationName, lElemArray, lHelper);

      		  	  aComponent.setInputXMLDoc(new Element[] { lRPCElem });

                }
            }
    }

    private String getOperationName() {
        return (msOperationName);
    }

    /***
     * Sets the component's output as the response body and attachments.
     */
    protected void handleResponseParts(GXSServiceComponentBean aComponent,
            DOMMessage aMessage) throws GXSException {
        aMessage.getProperties();
        String lsOperationName = this.getOperationName();
        // Attachments are keyed by content id, filled below as "attachment_" plus the part index.
        Map lAttachments = new Hashtable();
        GNVWSDLDefinitions lHelper = prepareWSDLHelper();
        Map lLocInfo = lHelper.getMsgPartLocElems(this._getPortType().getLocalPart(), lsOperationName, "output");
        Document lOutDocs[] = aComponent.getOutputAsDocs();
        Element[] lOutElems = null;
    	// Document style maps each output document to its root element, null documents leaving
    	// null slots; RPC style uses only the first document, split by prepareRpcOutput.
    	if (lOutDocs.length > 0) {
			if (this.isDocument()) {
				lOutElems = new  Element [lOutDocs.length];
				for (int i =0; i < lOutDocs.length; i++) {
					if (lOutDocs[i] != null)
						lOutElems[i] = lOutDocs[i].getDocumentElement();
				}
			} else
				lOutElems = prepareRpcOutput(lOutDocs[0], lsOperationName);
    	}else {
    		lOutElems = new Element[0];
    	}

			// Traverse the Elements and deal with Attachments
			Iterator lIterator = lLocInfo.keySet().iterator();
			if( lIterator.hasNext()) {
					GXSKeyValuePair[]  lParts;
		  			// Only the first entry of the output location map is used, and part i is
		  			// paired with output element i, so parts and elements must line up by
		  			// position.
		  			lParts = (GXSKeyValuePair[])lLocInfo.get(lIterator.next());
				for (int i = 0; i < lParts.length; i++) {
					Element	lMsgPartLoc = (Element)(lParts[i].getValue());
					GXSKeyValuePair lPartInfo = lHelper.generateLocationInfoForMsgPart(lMsgPartLoc);
					String lsLoc = (String)lPartInfo.getKey();
					// The location info's value is the part's content type; the charset found in
					// it, or UTF-8 when none, encodes the attachment text.
					String lsType = (String)lPartInfo.getValue();
					String lsMimeEnc = GNVWSDLAction.getEncodingFromContentType(lsType);
					if (GNVStringUtil.isEmpty(lsMimeEnc))
						lsMimeEnc = "UTF-8";
					if ("attachment".equals(lsLoc)) {
						String lsAttachData = null;
						GNVByteBuffer lBuff;
						// For text/xml the attachment carries the element serialized as markup;
						// for other types it carries the element's text value.
						if (lsType.startsWith("text/xml"))
							lsAttachData = GXSServiceFactory.convertNodeToString(lOutElems[i], lsMimeEnc);
						else
							lsAttachData = GNVXMLDocument.getNodeStringValue(lOutElems[i]);
						try {
							lBuff = new GNVByteBuffer(lsAttachData.getBytes(lsMimeEnc));
						} catch (java.io.UnsupportedEncodingException e) {
							throw new GXSException("xs009408", new Object[] { lOutElems[i].getNodeName()},e);
						}
						// For types that do not start with "text" the encoded bytes go through
						// decode before becoming the attachment content.
						if (!lsType.startsWith("text"))
							lBuff = new GNVByteBuffer(this.decode(lBuff.toByteArray()));
						DataHandler lHandler = GNVAttachmentDataSource.createDataHandler(lsType,
								lOutElems[i].getNodeName(),
								lBuff.toByteArray());
							   // Part 2, for example, becomes attachment "attachment_2" and its
							   // element gets href "cid:attachment_2", so the body refers to the
							   // attachment.
							   String lsCID = "attachment_"+i;
									lAttachments.put(lsCID, lHandler);
									lOutElems[i].setAttribute("href", "cid:"+ lsCID); 
									// With one child that child is removed; with several only the
									// child at index 1 is removed, so whitespace, text, whitespace
									// loses just the text.
									Node lTextNode = null;
									if (lOutElems[i].getChildNodes().getLength() == 1)  
										lTextNode = lOutElems[i].getFirstChild();
									else if ((lOutElems[i].getChildNodes().getLength() > 1))
											 lTextNode = lOutElems[i].getChildNodes().item(1);
									if (lTextNode != null)
										lOutElems[i].removeChild(lTextNode);
                    }
                }
            }
        // Attachments are set on the reply only when at least one was created.
        aMessage.setBodyElements(lOutElems);
        if (lAttachments.size() > 0)
            aMessage.setAttachments(lAttachments);
    }

    /***
     * @copydoc javax.servlet.http.HttpServlet#doGet(HttpServletRequest,
     *          HttpServletResponse)
     */
    public synchronized void doGet(HttpServletRequest aReq, HttpServletResponse aRes)
            throws ServletException, IOException {
        try {
            // The request is kept only while this method runs and is cleared after the base doGet
            // returns. GETs take turns, since each one stores its WSDL in the shared properties.
            mHttpServletRequest.set(aReq);
            String lsWSDLContent = null;
            // The WSDL's service elements are replaced by one pointing at this servlet's URL, and
            // the result is stored as the "xmlrpc.wsdl" property before the base doGet runs.
            GNVWSDLDefinitions lDef = this.prepareWSDLHelper();

            if ((lDef != null) && (lDef.getDocumentRoot() != null)) {
                org.w3c.dom.Element lRoot = lDef.getDocumentRoot();

                // Remove service(s) element
                Element[] lSrvcEls = lDef.getElementsByLocalName(lRoot,"service");

                for (int i = 0; (lSrvcEls != null) && (i < lSrvcEls.length); i++)
                    lRoot.removeChild(lSrvcEls[i]);

                // Replace host and port with the configured override, if any
				String lsURL = aReq.getRequestURL().toString();
				// With an override, protocol and file (path plus query) are kept from the request
				// URL while host and port are replaced by the override, which may carry its own
				// port.
				if(_overrideServerName != null && _overrideServerName.length() > 0)
				{
					StringBuffer lsbOverrideURL = new StringBuffer(lsURL.length());
					java.net.URL lURLReq = new java.net.URL(lsURL); 
					lsbOverrideURL.append(lURLReq.getProtocol());
					lsbOverrideURL.append("://");
					lsbOverrideURL.append(_overrideServerName);
					lsbOverrideURL.append(lURLReq.getFile());
					lsURL = lsbOverrideURL.toString();
				}					
				this.addDynamicService(lDef, lsURL);
                lsWSDLContent = GXSServiceFactory.convertDOMToString(lRoot.getOwnerDocument());
                this._setProperty("xmlrpc.wsdl", lsWSDLContent);
            }
        } catch (GXSException e) {
            // A GXSException is only printed; the base doGet still runs, with whatever WSDL
            // property was stored before.
            e.printStackTrace();
        }
        super.doGet(aReq, aRes);
        mHttpServletRequest.remove();
    }

    /***
     * @copydoc javax.servlet.http.HttpServlet#doPost(HttpServletRequest,
     *          HttpServletResponse)
     */
    public void doPost(HttpServletRequest aReq, HttpServletResponse aRes)
            throws ServletException, IOException {
        mHttpServletRequest.set(aReq);
        // Profiling runs only when "enableprofiling" is exactly "true" and the profiler reports it
        // can profile.
        String lProfilerEnabled = this.getServletConfig().getInitParameter("enableprofiling");
        if ("true".equals(lProfilerEnabled)
                && com.novell.soa.eai.core.rt.profiler.impl.ServletProfiler.canProfile()) {
            ServletProfiler lProfiler = new ServletProfiler();
            String path = aReq.getServletPath();
            // A leading slash is stripped, so "/orders" is profiled as "orders".
            if (path.startsWith("/"))
                path = path.substring(1);
            lProfiler.beginProfiling(path);
            try {
                // Each outcome ends profiling, with the exception passed on failure, and the
                // exception is then rethrown unchanged.
                super.doPost(aReq, aRes);
                lProfiler.endProfiling(path, null);
            } catch (ServletException e) {
                lProfiler.endProfiling(path, e);
                throw e;
            } catch (IOException e) {
                lProfiler.endProfiling(path, e);
                throw e;
            } catch (RuntimeException e) {
                lProfiler.endProfiling(path, e);
                throw e;
            }
        } else {
            super.doPost(aReq, aRes);
        }
        mHttpServletRequest.remove();
    }

    /***
     * Add a <service> element whose port uses the binding of the configured
     * portType and is accessed at the location specified in asLocation.
     * 
     * @param aDef
     *            the GNVWSDLDefinitions to which the service should be added
     * @param asLocation
     *            the URL at which the service is accessed
     */
    private void addDynamicService(GNVWSDLDefinitions aDef, String asLocation) {
        // Appends a service element with one port and a SOAP address to the WSDL root; a null
        // definitions object or an empty location adds nothing.
        if (aDef == null || GNVStringUtil.isEmpty(asLocation))
            return;

        Element lWSDLRoot = aDef.getDocumentRoot();

        // The root's prefix, if any, is reused so the new service and port elements sit in the
        // same namespace notation as the definitions element.
        String lsDefinitionsPrefix = "";

        if (lWSDLRoot.getPrefix() != null)
            lsDefinitionsPrefix = lWSDLRoot.getPrefix();

        String lsTNSPrefix = "";
        String lsNSURI = _portType.getNamespaceURI();

        if (GNVStringUtil.hasContent(lsNSURI)) {
            // The binding reference is qualified with the prefix bound to the port type's
            // namespace; with no namespace or no prefix it stays unqualified.
            String lsPrefix = GNVBase.getNamespacePrefix(lWSDLRoot, lsNSURI, true);

            if (GNVStringUtil.hasContent(lsPrefix))
                lsTNSPrefix = lsPrefix + ":";
        }

        Element lBindEl = aDef.getBindingElementFromPortType(_portType.getLocalPart());
        String lsBindingName = null;

        if (lBindEl != null)
            lsBindingName = lsTNSPrefix + lBindEl.getAttribute("name");

        // The address element takes whatever prefix the root binds to the WSDL SOAP namespace, or
        // none when that namespace has no prefix.
        String lsSoapPrefix = GNVBase.getNamespacePrefix(lWSDLRoot, "http://schemas.xmlsoap.org/wsdl/soap/", true);

        if (GNVStringUtil.hasContent(lsSoapPrefix))
            lsSoapPrefix = lsSoapPrefix + ":";
        else
            lsSoapPrefix = "";

        // Only the last dot segment of the service name is used, so "a.b.Orders" gives "Orders",
        // then made a valid NCName and suffixed with "Service" and "Port".
        String lsJustName = msServiceName != null ? msServiceName.substring(
                msServiceName.lastIndexOf('.') + 1) : msServiceName;

        Element lSvcEl = GNVBase.createSubElement(lWSDLRoot, lsDefinitionsPrefix.length() > 0 ? lsDefinitionsPrefix
                + ":service"
                : "service");

        lSvcEl.setAttribute("name", com.syrorio.b2b.rt.util.GNVXMLUtil.getValidNCName(lsJustName) + "Service");

        Element lPortEl = GNVBase.createSubElement(lSvcEl, lsDefinitionsPrefix.length() > 0 ? lsDefinitionsPrefix
                + ":port"
                : "port");

        lPortEl.setAttribute("binding", lsBindingName);
        lPortEl.setAttribute("name", com.syrorio.b2b.rt.util.GNVXMLUtil.getValidNCName(lsJustName) + "Port");

        Element lAddressEl = GNVBase.createSubElement(lPortEl, lsSoapPrefix + "address");

        lAddressEl.setAttribute("location", asLocation);
    }
}
