/*
 * Name matcher that rejects every schema and name pair unconditionally.
 */
package com.belnovio.cofac.metadata.index;

final class RejectAllFilter implements NameMatcher {
    @Override
    public boolean matches(String schema, String name) {
        return false;
    }
}
