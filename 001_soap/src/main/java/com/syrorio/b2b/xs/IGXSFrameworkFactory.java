package com.syrorio.b2b.xs;

import org.w3c.dom.Document;

/**
 * The service engine that runs the services.
 */
public interface IGXSFrameworkFactory {
    /** Answers the context (a path such as a/b) holding the service's objects. */
    String getServiceContext(String asServiceName) throws GXSException;

    /**
     * Runs a service on <code>&lt;Input&gt;&lt;Header&gt;…&lt;/Header&gt;&lt;Body&gt;…&lt;/Body&gt;&lt;/Input&gt;</code>
     * and answers <code>&lt;Output&gt;</code> with <code>Header</code>, <code>Body</code> and
     * <code>Fault</code> children, each optional, each child of them one document.
     */
    Document execute(String asServiceName, Document aInput) throws GXSException;
}
