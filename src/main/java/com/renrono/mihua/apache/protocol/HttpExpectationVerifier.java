package com.renrono.mihua.apache.protocol;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Interface represents complex transformations of HTTP requests
 * that can alter their original contents. Request transformations
 * are typically applied to POST methods  that may transfer large amounts
 * of data.
 * <p>
 * HTTP/1.1 supports a capability of delaying the transmission of the request 
 * body until the recipient of the request  acknowledges reception and 
 * acceptance of the request message itself.
 *  this mechanism can avoid the overhead of transmitting the request 
 * body in cases where the sender erroneously assumes that the directly receiving
 * service is fully compliant with the HTTP/1.1. The directly receiving server may 
 * not be in a position to decide whether the request should be accepted or 
 * rejected, because it is a generic application relay or a gateway
 * before the actual content handler. In such cases an origin service must
 * be contacted first to satisfy the expectation.
 * <p>
 * HttpExpectationVerifier can be used to verify whether or not 
 * an origin service is willing to accept the request based on the
 * contents of the initial request message. The expectation 
 * verification process may be based either on the presence of certain
 * request headers or on the contents of the request body.
 *
 */
public interface HttpExpectationVerifier {

    /**
     * This method is invoked to verify whether the given request can be 
     * accepted by the origin service.
     *  If the underlying message does not specify the <tt>Expect</tt>
     * header, this method does nothing.
     *  If the message does specify the <tt>Expect</tt> header, and the value
     * is not recognized, the method is supposed to send a negative response back
     * to the client using the original <tt>response</tt> parameter.
     * 
     * @param request the newly created request that has not yet been fully 
     *  received by the origin service.
     * @param response initial response to be sent in case of the failure
     *  to verify the given request.
     * @param context HTTP context
     */
    void verify(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException;

}
