package com.renrono.mihua.apache.ssl;

import org.apache.http.ssl.PrivateKeyDetails;

import java.net.Socket;
import java.util.Map;

/**
 * Strategy for choosing the alias in a {@link java.net.Socket} for authenticating
 * with client certificates.
 *
 */
public interface PrivateKeyStrategy {

    /**
     * Select the desired authentication alias from the specified aliases.
     * <p>
     * <code>socket</code> is passed in to provide the implementation the
     * option of using extended attributes of a SSL socket do determine the
     * alias to use.
     * <p>
     * If the result returned from this method returns a non-null value, its
     * has to contain one of the map keys contained in its <code>aliases</code>
     * parameter.
     *
     * @param aliases map of alias name to {@link PrivateKeyDetails}
     * @param socket the underlying SSL socket
     * @return the alias to be used for SSL authentication, or <tt>null</tt>
     * if none can be selected.
     */
    String chooseAlias(
            final Map<String, PrivateKeyDetails> aliases,
            final Socket socket);

}
