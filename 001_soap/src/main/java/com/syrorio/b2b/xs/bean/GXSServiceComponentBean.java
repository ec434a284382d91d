/*
 * Wraps one call to the service engine that GXSServiceFactory finds. The setters store the service
 * name and inputs. execute builds an Input document with a Header of parsed header strings and a
 * Body of the given elements, runs the engine, and splits its Output into header documents, body
 * documents and at most one fault. The getters answer the results of the last execute; before any
 * execute they give empty arrays and no fault.
 */
package com.syrorio.b2b.xs.bean;

import com.syrorio.b2b.rt.GNVBase;
import com.syrorio.b2b.rt.GNVFault;
import com.syrorio.b2b.rt.xmlparser.GNVXMLFactory;
import com.syrorio.b2b.xs.GXSException;
import com.syrorio.b2b.xs.GXSServiceFactory;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs one service call on the service engine: the input headers and documents go in as
 * <code>&lt;Input&gt;</code>, and the engine's <code>&lt;Output&gt;</code> gives the output
 * headers, the output documents and the fault.
 */
public class GXSServiceComponentBean {
    private HttpServletRequest mRequest;
    private String msServiceName;
    /**
     * Starts empty so execute works when no headers were set; the setter keeps the caller's array
     * as given, without copying it.
     */
    private String[] msInputHdrs = new String[0];
    private Element[] mInputs = new Element[0];
    private Document[] mOutputHdrs = new Document[0];
    private Document[] mOutputs = new Document[0];
    private GNVFault mFault;

    /** Sets the HTTP request the call came with. */
    public void setHttpServletRequest(HttpServletRequest aRequest) {
        mRequest = aRequest;
    }

    public void setServiceName(String asName) {
        msServiceName = asName;
    }

    /** Sets the input headers, each serialized XML. */
    public void setInputHdrDocs(String[] asHeaders) {
        msInputHdrs = asHeaders;
    }

    public void setInputXMLDoc(Element[] aInputs) {
        mInputs = aInputs;
    }

    /**
     * Each call rebuilds the input and replaces every output field, so a bean can be run again
     * with new inputs.
     */
    public void execute() throws GXSException {
        Document lInput = GNVXMLFactory.createDocument();
        Element lRoot = GNVXMLFactory.createElement(lInput, null, "Input");
        lInput.appendChild(lRoot);
        // The Header element is added even when there are no headers, so the engine always sees
        // both Header and Body.
        Element lHeader = GNVBase.createSubElement(lRoot, "Header");
        // Each header string is parsed on its own; a string that is not well-formed XML stops the
        // call with GXSException before the engine runs. Nodes are imported deep because a node of
        // another document cannot be appended here directly.
        for (int i = 0; i < msInputHdrs.length; i++)
            lHeader.appendChild(lInput.importNode(
                    GXSServiceFactory.convertStringToDOM(msInputHdrs[i]).getDocumentElement(), true));
        Element lBody = GNVBase.createSubElement(lRoot, "Body");
        // Null entries in the inputs are skipped rather than added to the Body.
        for (int i = 0; i < mInputs.length; i++)
            if (mInputs[i] != null)
                lBody.appendChild(lInput.importNode(mInputs[i], true));

        // getFrameworkFactory throws GXSException when no engine is installed; an engine failure
        // propagates as it is, and the outputs of the previous call stay in place.
        Element lOutput = GXSServiceFactory.getFrameworkFactory().execute(msServiceName, lInput).getDocumentElement();
        mOutputHdrs = documents(lOutput, "Header");
        mOutputs = documents(lOutput, "Body");
        Document[] lFaults = documents(lOutput, "Fault");
        // Only the first child of Fault becomes the fault; with no Fault element, or an empty one,
        // mFault is null and isFaultDocExisted answers false.
        mFault = lFaults.length > 0 ? new GNVFault(lFaults[0]) : null;
    }

    /** Answers each child element of the output's named child as a document of its own. */
    private static Document[] documents(Element aOutput, String asName) {
        // Only the first child with the local name asName is used. For an Output whose Body holds
        // two elements, the answer is two new documents, each a deep copy of one element; a
        // missing part gives an empty array.
        Element[] lParts = GNVBase.getSubElements(aOutput);
        for (int i = 0; i < lParts.length; i++) {
            if (asName.equals(lParts[i].getLocalName())) {
                Element[] lChildren = GNVBase.getSubElements(lParts[i]);
                Document[] lDocs = new Document[lChildren.length];
                for (int j = 0; j < lChildren.length; j++) {
                    lDocs[j] = GNVXMLFactory.createDocument();
                    lDocs[j].appendChild(lDocs[j].importNode(lChildren[j], true));
                }
                return lDocs;
            }
        }
        return new Document[0];
    }

    public boolean isFaultDocExisted() {
        return mFault != null;
    }

    public GNVFault getFaultInfo() {
        return mFault;
    }

    public Document[] getOutputHdrAsDocs() {
        return mOutputHdrs;
    }

    public Document[] getOutputAsDocs() {
        return mOutputs;
    }
}
