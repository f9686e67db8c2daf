/*
 * Bundles the values one signing step needs: the owning SatClient, a Date, a label, an identifier
 * and an RSA private key; only owner is final.
 */
package com.belnovio.cfdi;

import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

final class SigningContext {
    
    final SatClient owner;
    Date date;
    String label;
    String identifier;
    RSAPrivateKey privateKey;

    SigningContext(SatClient owner, Date date,
            String label, String identifier, RSAPrivateKey privateKey) {
        this.owner = owner;
        this.date = date;
        this.label = label;
        this.identifier = identifier;
        this.privateKey = privateKey;
    }
    
}
