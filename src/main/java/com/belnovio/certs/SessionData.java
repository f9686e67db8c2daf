/*
 * SatConnectionManager keeps one of these records next to each SAT session, holding the taxpayer
 * id, the encoded certificate, the RSA key and the last access time.
 */
package com.belnovio.certs;

import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

/**
 * Información asociada a una sesión con el SAT
 *
 */
final class SessionData {

    final SatConnectionManager owner;
    Date lastAccess;
    String taxpayerId;
    String certificate;
    RSAPrivateKey privateKey;

    SessionData(SatConnectionManager owner, Date lastAccess, String taxpayerId, String cer, RSAPrivateKey pk) {
        this.owner = owner;
        this.lastAccess = lastAccess;
        this.taxpayerId = taxpayerId;
        this.certificate = cer;
        this.privateKey = pk;
    }
}
