/*
 * Starts the example web application from src/main/webapp in an embedded Jetty server on a free
 * port, then drives it over HTTP with the runtime's own transport handler. The tests check WSDL
 * and GET pages, document and RPC calls, attachments, faults, one-way calls, signed messages and
 * profiling. The server, web app and base URL are static and shared by all tests; they are set up
 * once before the first test and stopped after the last. Example request bodies come from the
 * examples directory beside the module.
 */
package com.syrorio.b2b.xs.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.soa.eai.core.rt.profiler.impl.ServletProfiler;
import com.syrorio.b2b.rt.action.GNVWSDLAction;
import com.syrorio.b2b.rt.security.GNVSecurityResource;
import com.syrorio.b2b.xs.GXSBaseFactory;
import com.syrorio.b2b.xs.GXSServiceFactory;
import com.syrorio.jbroker.web.core.MessageHandlerInvoker;
import com.syrorio.jbroker.web.core.Provider;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.xml.rpc.handler.ServerSignatureHandler;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The example deployment (src/main/webapp) in Jetty, called as a client calls it. */
public class GXSJWebSoapServerTest {
    /**
     * Content type for the example order: a multipart/related body whose root part, the envelope,
     * has the Content-ID <envelope>.
     */
    private static final String ORDER_TYPE = "multipart/related; boundary=MIME_boundary; type=\"text/xml\"; start=\"<envelope>\"";
    /**
     * A small unsigned envelope for the secure endpoint; after signing, the tamper check changes
     * its quantity 2 to 9.
     */
    private static final String ORDER = "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/' xmlns:o='urn:demo:orders'>"
            + "<e:Header><o:Auth>bob</o:Auth></e:Header><e:Body><o:Order><o:item>pen</o:item><o:quantity>2</o:quantity>"
            + "</o:Order><note/></e:Body></e:Envelope>";
    private static Server server;
    private static WebAppContext webApp;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick a free port, which is known only after start, so base is
        // built from the connector afterwards.
        server = new Server(0);
        webApp = new WebAppContext("src/main/webapp", "/");
        // Parent loader priority makes the web app load classes from the test class path first, so
        // it runs the module's classes under test.
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static ServerResponse post(String asPath, String asType, byte[] aBody) throws Exception {
        Properties lHeaders = new Properties();
        lHeaders.setProperty("Content-Type", asType);
        // Requests go through the runtime's http transport handler with Content-Type as the only
        // header set, and the ServerResponse carries status and content type as properties.
        return Provider.getProvider().getTransportHandler("http").invoke(base + asPath, lHeaders,
                new ByteArrayInputStream(aBody));
    }

    private static byte[] example(String asName) throws Exception {
        // The path resolves against the working directory, so ../examples exists only when the
        // tests run from the module directory.
        return Files.readAllBytes(Path.of("../examples", asName));
    }

    private static Document parse(byte[] aXML) throws Exception {
        return GXSServiceFactory.convertStringToDOM(new String(aXML, StandardCharsets.UTF_8));
    }

    /** Answers the response envelope, the root part of a multipart response. */
    private static Document envelope(ServerResponse aResponse) throws Exception {
        String lsType = (String) aResponse._getProperties().get("http.content.type");
        // A response that is not multipart is the envelope itself; otherwise part 0 is taken as
        // the root envelope, the part the server writes first.
        if (!lsType.startsWith("multipart/"))
            return parse(aResponse.toByteArray());
        return parse(new MimeMultipart(new ByteArrayDataSource(aResponse.toByteArray(), lsType))
                .getBodyPart(0).getInputStream().readAllBytes());
    }

    private static String text(Document aDoc, String asLocalName) {
        // Answers the text of the first element with that local name in any namespace; a missing
        // element gives a NullPointerException rather than null.
        return aDoc.getElementsByTagNameNS("*", asLocalName).item(0).getTextContent();
    }

    private static ServerSignatureHandler signatureHandler(boolean abSign) throws Exception {
        Properties lProps = new Properties();
        // With abSign true the handler gets the server certificate to sign with. With false it
        // gets no certificate and the flag passed as true, and it is used only to check a
        // signature.
        lProps.putAll(GNVWSDLAction.setXMLSignatureProperties(abSign ? certificate() : null, Boolean.valueOf(!abSign)));
        ServerSignatureHandler lHandler = new ServerSignatureHandler();
        lHandler.init(lProps);
        return lHandler;
    }

    private static GNVSecurityResource certificate() throws Exception {
        // The certificate the server's signed faults must carry, looked up by type certificate and
        // name certs.server through the test's class loader.
        return (GNVSecurityResource) GXSBaseFactory.retrieveXObject("certificate", "certs.server",
                GXSJWebSoapServerTest.class.getClassLoader());
    }

    private static MessageHandlerInvoker.MessageContextImpl context(Document aEnvelope) {
        MessageHandlerInvoker.MessageContextImpl lContext = new MessageHandlerInvoker.MessageContextImpl();
        // Server handlers read and write the envelope element under ENVELOPE_PROPERTY, as the
        // invoker does, so this context lets the test run a server handler on the client side.
        lContext.setProperty(MessageHandlerInvoker.ENVELOPE_PROPERTY, aEnvelope.getDocumentElement());
        return lContext;
    }

    @Test
    public void wsdlNamesTheRequestedEndpointOrTheOverride() throws Exception {
        Document lWsdl = parse(new URL(base + "/orders?wsdl").openStream().readAllBytes());
        assertEquals(1, lWsdl.getElementsByTagNameNS("*", "service").getLength());
        // The address of the orders endpoint echoes the URL the client used, while the secure
        // endpoint's WSDL carries a configured address instead.
        assertEquals(base + "/orders", ((Element) lWsdl.getElementsByTagNameNS("*", "address").item(0)).getAttribute("location"));
        lWsdl = parse(new URL(base + "/secure?wsdl").openStream().readAllBytes());
        assertEquals("http://soap.example.com:8443/secure",
                ((Element) lWsdl.getElementsByTagNameNS("*", "address").item(0)).getAttribute("location"));
        // A GET without a query answers the HTML page, which links to the WSDL URL.
        assertTrue(new String(new URL(base + "/orders").openStream().readAllBytes()).contains(base + "/orders?wsdl"));

        // concurrent clients each get their own address
        ExecutorService lPool = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> lCalls = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            String lsURL = (i % 2 == 0 ? base : base.replace("127.0.0.1", "localhost")) + "/orders";
            lCalls.add(lPool.submit(() -> new String(new URL(lsURL + "?wsdl").openStream().readAllBytes()).contains(lsURL + "\"")));
        }
        for (Future<Boolean> lCall : lCalls)
            assertTrue(lCall.get());
        lPool.shutdown();
    }

    @Test
    public void documentCallTakesAndGivesHeadersAndAttachments() throws Exception {
        ServerResponse lResponse = post("/orders", ORDER_TYPE, example("order.txt"));
        // The response is multipart because the service answered with an attachment: part 0 is the
        // envelope and part 1 the attachment.
        assertEquals(200, lResponse._getProperties().get("http.status"));
        MimeMultipart lParts = new MimeMultipart(new ByteArrayDataSource(lResponse.toByteArray(),
                (String) lResponse._getProperties().get("http.content.type")));
        Document lEnvelope = envelope(lResponse);
        assertEquals("received pencil", text(lEnvelope, "Receipt"));
        assertEquals("alice", text(lEnvelope, "user"));
        assertEquals("Please deliver before noon.", text(lEnvelope, "note"));
        // The envelope refers to the attachment as cid:attachment_1, and the part's Content-ID is
        // the same key in angle brackets.
        assertEquals("cid:attachment_1", ((Element) lEnvelope.getElementsByTagName("invoice").item(0)).getAttribute("href"));
        assertEquals("<attachment_1>", ((MimeBodyPart) lParts.getBodyPart(1)).getContentID());
        assertEquals("Invoice: 3 x pencil", lParts.getBodyPart(1).getContent());
    }

    @Test
    public void rpcEncodedCallUnwrapsPartsAndAnswersTypedParts() throws Exception {
        Document lEnvelope = parse(post("/calc", "text/xml; charset=UTF-8", example("calc.xml")).toByteArray());
        Element lResponse = (Element) lEnvelope.getElementsByTagNameNS("urn:demo:calc", "sumResponse").item(0);
        Element lTotal = (Element) lResponse.getElementsByTagName("total").item(0);
        assertEquals("6", lTotal.getTextContent());
        assertEquals("xsd:int", lTotal.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type"));
        // The answer parts carry xsi:type and, for arrays, soapenc:arrayType. getTextContent joins
        // the item texts with no separator, so items such as 10, 20 and 30 read as 102030.
        Element lScaled = (Element) lResponse.getElementsByTagName("scaled").item(0);
        assertEquals("xsd:int[3]", lScaled.getAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType"));
        assertEquals("102030", lScaled.getTextContent());
    }

    @Test
    public void serviceFaultsAndErrorsAnswer500() throws Exception {
        String lOrder = new String(example("order.txt"), StandardCharsets.UTF_8);
        // Putting fail in place of the example's pencil makes the service answer a fault: status
        // 500, with a detail element whose first child has the local name F.
        ServerResponse lFault = post("/orders", ORDER_TYPE, lOrder.replace("pencil", "fail").getBytes(StandardCharsets.UTF_8));
        assertEquals(500, lFault._getProperties().get("http.status"));
        Document lEnvelope = parse(lFault.toByteArray());
        Element lDetail = (Element) lEnvelope.getElementsByTagName("detail").item(0);
        assertEquals("F", lDetail.getFirstChild().getLocalName());
        assertEquals("cannot supply 3 of fail", lDetail.getTextContent());

        // Putting error in place of pencil instead makes the service fail outright; the reply is
        // still a 500 fault, with a Message element naming the failed service.
        ServerResponse lError = post("/orders", ORDER_TYPE, lOrder.replace("pencil", "error").getBytes(StandardCharsets.UTF_8));
        assertEquals(500, lError._getProperties().get("http.status"));
        assertTrue(text(parse(lError.toByteArray()), "Message").contains("The service demo.OrderService failed"));
    }

    @Test
    public void oneWayOperationIsAccepted() throws Exception {
        ServerResponse lResponse = post("/notify", "text/xml", example("notify.xml"));
        // 202 with an empty body follows from the invoker's one-way path, which returns before any
        // envelope is written.
        assertEquals(202, lResponse._getProperties().get("http.status"));
        assertEquals(0, lResponse.size());
    }

    @Test
    public void responsesAreSignedAndSignedRequestsAreRequired() throws Exception {
        // An unsigned request is refused with a Client fault, and even that fault is signed. Its
        // certificate equals the server's, and a checking handler accepts it through
        // handleRequest.
        Document lResponse = parse(post("/secure", "text/xml", ORDER.getBytes(StandardCharsets.UTF_8)).toByteArray());
        assertEquals("SOAP-ENV:Client", text(lResponse, "faultcode"));
        assertArrayEquals(certificate().getCertificate().getEncoded(),
                Base64.getMimeDecoder().decode(text(lResponse, "X509Certificate")));
        signatureHandler(false).handleRequest(context(lResponse));

        Document lRequest = parse(ORDER.getBytes(StandardCharsets.UTF_8));
        // handleResponse on the signing handler signs the request document in place, with the
        // server handler taking the sender's role on the client side.
        signatureHandler(true).handleResponse(context(lRequest));
        String lSigned = GXSServiceFactory.convertDOMToString(lRequest);
        ServerResponse lAnswer = post("/secure", "text/xml", lSigned.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, lAnswer._getProperties().get("http.status"));
        assertEquals("bob", text(envelope(lAnswer), "user"));

        // Changing the signed quantity from 2 to 9 breaks the signature, so the server answers
        // with a Client fault again.
        ServerResponse lTampered = post("/secure", "text/xml", lSigned.replace(">2<", ">9<").getBytes(StandardCharsets.UTF_8));
        assertEquals("SOAP-ENV:Client", text(parse(lTampered.toByteArray()), "faultcode"));
    }

    @Test
    public void profiledCallsAreReported() throws Exception {
        // A synchronized list, because the report may be published from a thread other than the
        // test's.
        List<String> lReports = java.util.Collections.synchronizedList(new ArrayList<>());
        Handler lHandler = new Handler() {
            public void publish(LogRecord aRecord) {
                lReports.add(aRecord.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The handler is attached to the profiler's logger and removed in finally, so it catches
        // only reports made during this call.
        Logger.getLogger(ServletProfiler.class.getName()).addHandler(lHandler);
        try {
            post("/calc", "text/xml", example("calc.xml"));
            // the report follows the response
            for (int i = 0; i < 50 && lReports.isEmpty(); i++)
                Thread.sleep(100);
        } finally {
            Logger.getLogger(ServletProfiler.class.getName()).removeHandler(lHandler);
        }
        // The polling gives the report up to 50 times 100 ms, about five seconds. Exactly one
        // report, for servlet calc and ending in ok, must arrive.
        assertEquals(1, lReports.size());
        assertTrue(lReports.get(0), lReports.get(0).matches("profile calc: [0-9.]+ ms, ok"));

        // mapped as /*, the servlet path is empty
        ServletMapping lRootMapping = new ServletMapping();
        lRootMapping.setServletName("calc");
        lRootMapping.setPathSpec("/*");
        // The mapping is added to the shared web app and stays for any test that runs afterwards;
        // a POST to /any then reaches calc.
        webApp.getServletHandler().addServletMapping(lRootMapping);
        assertEquals(200, post("/any", "text/xml", example("calc.xml"))._getProperties().get("http.status"));
    }
}
