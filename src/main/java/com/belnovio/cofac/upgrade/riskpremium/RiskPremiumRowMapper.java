/*
 * Turns each result row into a two-element array for RiskPremiumUpgrade, which reads index 0 as
 * the date and index 1 as the premium while it loops over the list. The query must return columns
 * labelled desde and prima.
 */
package com.belnovio.cofac.upgrade.riskpremium;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class RiskPremiumRowMapper implements RowMapper<Object[]> {

    /** --------------------------------------------------------------- *
     * Referencias:                                                     *
     * ---------------------------------------------------------------- */
    final RiskPremiumUpgrade owner;

    /** ================================================================ *
     * Constructor de instancia.                                        *
     * @param owner Instancia contenedora                               *
     * ================================================================ */
    RiskPremiumRowMapper(RiskPremiumUpgrade owner) {
        this.owner = owner;
    }

    /** ================================================================ *
     * {@inheritDoc}                                                    *
     * ================================================================ */
    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The positions are fixed: RiskPremiumUpgrade casts values[0] to Date, which a Timestamp
        // is, and values[1] to BigDecimal, so swapping them would fail at the cast.
        Object[] values = new Object[2];
        values[0] = rs.getTimestamp("desde");
        values[1] = rs.getBigDecimal("prima");
        return values;
    }
}
