package com.renrono.mihua.apache.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Strategy interface that allows API users to plug in their own custom trust
 * verification logic.
 */
public interface TrustStrategy {

    /**
     * Determines whether the certificate chain can be trusted without consulting the
     * trust manager configured in the actual SSL context.
     *
     * @param chain the peer certificate chain
     * @param authType the authentication type based on the client certificate
     * @return {@code true} if the certificate can be trusted without verification by
     *   the trust manager, {@code false} otherwise.
     */
    boolean isTrusted(
            final X509Certificate[] chain,
            final String authType) throws CertificateException;

}
