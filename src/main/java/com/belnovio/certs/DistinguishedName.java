/*
 * Keeps a certificate principal both as its string in the chosen format and as an LdapName parsed
 * from that string, both fixed at construction. getValues walks the parsed RDNs to collect every
 * value of one attribute type and turns hex-encoded values back into text. The format decides how
 * a type must be spelled in the lookup.
 */
package com.belnovio.certs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Subject or issuer name of a certificate, written in one of the X500Principal formats (RFC2253 by
 * default, or RFC1779, where attributes without a short name show as "OID.n.n.n"), with lookup of
 * the values of one attribute type.
 */
public class DistinguishedName {

    private final String name;
    private final LdapName ldapName;

    public DistinguishedName(X500Principal principal) {
        this(principal, X500Principal.RFC2253);
    }

    public DistinguishedName(X500Principal principal, String format) {
        this.name = principal.getName(format);
        try {
            this.ldapName = new LdapName(name);
        } catch (InvalidNameException e) {
            throw new RuntimeException(e);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Values of the attributes whose type is the given one (as the format writes it, e.g. "CN",
     * "OID.2.5.4.45" or "2.5.4.45"), from the first to the last attribute of the name.
     */
    public List<String> getValues(String type) {
        final List<String> values = new ArrayList<>();
        final List<Rdn> rdns = ldapName.getRdns();
        // LdapName numbers its RDNs from the rightmost one, so walking the index downward visits
        // them in written order.
        for (int i = rdns.size() - 1; i >= 0; i--) {
            if (rdns.get(i).getType().equalsIgnoreCase(type)) {
                Object value = rdns.get(i).getValue();
                if (value instanceof byte[]) {
                    // RFC2253 writes an attribute without a short name as the hex of its DER
                    // encoding: a tag, a length and then the text of the value.
                    final byte[] der = (byte[]) value;
                    // A DER long-form length sets the high bit, which makes the signed byte
                    // negative. For 0x82, start is 2 + 2 = 4, skipping the tag, the marker and two
                    // length bytes. For a short length such as 0x0B, the text starts at 2.
                    final int start = der[1] < 0 ? 2 + (der[1] & 0x7f) : 2;
                    value = new String(der, start, der.length - start, StandardCharsets.UTF_8);
                }
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
