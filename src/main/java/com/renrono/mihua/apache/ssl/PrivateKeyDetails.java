package com.renrono.mihua.apache.ssl;

/**
 * Describes one private key that a PrivateKeyStrategy may choose by its alias.
 */
public class PrivateKeyDetails {

}
