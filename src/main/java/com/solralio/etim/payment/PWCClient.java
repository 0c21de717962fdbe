/*
 * Sends an XML request to a payment host URL as an HTTPS POST and parses the reply into an element
 * the caller supplies. All calls share one Jetty HttpClient, which is configured and started once
 * in the static initializer. transmit blocks the calling thread until the exchange finishes or
 * times out. Failures come back as ETIMException, with PROCESSOR_RESPONSE_FAILURE marking the
 * cases where the host may already hold the request; PassthroughTransaction uses that code to
 * decide whether to try its secondary URL.
 */
package com.solralio.etim.payment;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.ResultCode;
import com.solralio.etim.shared.XmlElement;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PWCClient {
    static private final Logger log = LoggerFactory.getLogger(PWCClient.class);


    /**
     * Shared by every transmit call and not stopped anywhere in this class; false is Jetty's
     * trust-all flag for the SSL context factory.
     */
    private static HttpClient  HTTP_CLIENT = new HttpClient(new SslContextFactory(false));

    private PWCClient() {
    }

    static {
        // Runs once when the class loads, allowing up to 25 connections per host address through
        // the non-blocking select-channel connector; if the client fails to start, the whole JVM
        // exits with status 1.
        try {
            HTTP_CLIENT.setConnectBlocking(false);
            HTTP_CLIENT.setMaxConnectionsPerAddress(25);
            HTTP_CLIENT.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
            HTTP_CLIENT.start();
        } catch (Exception e){
            log.error("Unable to start PAYware Connect Http Client");
            System.exit(1);
        }

    }

    /**
     * @param requestMessage XmlElement representing the request
     * @param responseMessage XmlElement representing the response
     * @param strUrl URL for https connection
     * @param timeout exchange timeout period in seconds
     * @return XmlElement response from the message send
     * @throws ETIMException
     */
    public static XmlElement transmit(XmlElement requestMessage, XmlElement responseMessage,
                                      String strUrl, int timeout) throws ETIMException {
        try {
            ContentExchange aContentExchange = null;

            log.debug("creating https ssl context");
            log.debug("building PWC Https message");

            // toXmlString(false) serializes the whole request, device key included, into the POST
            // body.
            ByteArrayBuffer buf = new ByteArrayBuffer(requestMessage.toXmlString(false));
            // true makes the exchange keep the response headers, which the response-header debug
            // log below reads.
            aContentExchange = new ContentExchange(true);
            aContentExchange.setURL(strUrl);
            // The caller gives seconds and Jetty takes milliseconds, so 45 becomes 45000.
            aContentExchange.setTimeout(timeout * 1000);
            aContentExchange.setRequestContentType("text/xml");
            aContentExchange.addRequestHeader("Content-Length", String.valueOf(buf.length()));
            aContentExchange.setMethod("POST");
            aContentExchange.setRequestContent(buf);

            log.debug("PAYware https request header: \r\n{}", aContentExchange.getRequestFields().toString());

            // the request carries the device key, so its content is not logged
            log.info("transmitting request");
            // send only queues the exchange, and waitForDone blocks until it completes, fails or
            // expires; an InterruptedException from the wait is wrapped by the last catch.
            HTTP_CLIENT.send(aContentExchange);
            aContentExchange.waitForDone();

            int aResponseStatus = aContentExchange.getResponseStatus();

            log.info("http response code is {}", aResponseStatus);

            switch (aResponseStatus) {
                case 0: {   // no response: once connected, the host may have the request
                    // A null local address means no connection was made, so the host cannot have
                    // the request and a plain exception lets the caller retry elsewhere; otherwise
                    // PROCESSOR_RESPONSE_FAILURE tells the caller not to resend.
                    throw null == aContentExchange.getLocalAddress()
                        ? new ETIMException("http response empty or timeout occurred")
                        : new ETIMException(ResultCode.PROCESSOR_RESPONSE_FAILURE, "http response empty or timeout occurred");
                }

                case 200: {
                    // response received
                    String aXmlResponse = null;

                    try {
                        aXmlResponse = aContentExchange.getResponseContent();

                        log.debug("PAYware https response header: \r\n{}", aContentExchange.getResponseFields().toString());

                        // Fills the caller's responseMessage in place; if parsing fails, the error
                        // is rethrown as PROCESSOR_RESPONSE_FAILURE, because the host did answer.
                        XmlElement.load(aXmlResponse, responseMessage);
                        // the response may carry a new device key, so its content is not logged
                        log.info("parsed response");
                    }

                    catch (ETIMException ex) {
                        throw new ETIMException(ResultCode.PROCESSOR_RESPONSE_FAILURE, aXmlResponse);
                    }
                    break;
                }

                default: {
                    // Any other status, such as 500, gives a plain ETIMException, which lets
                    // PassthroughTransaction try its secondary URL.
                    throw new ETIMException("http response: " + aResponseStatus);
                }
            }

            // Returns the same element that was passed in as responseMessage, now filled.
            return (responseMessage);
        }

        catch (ETIMException ex) {
            // ETIMExceptions from the switch pass through unchanged so their result codes survive;
            // any other exception is wrapped.
            throw ex;
        }

        catch (Exception ex) {
            throw new ETIMException(ex);
        }
    }

}
