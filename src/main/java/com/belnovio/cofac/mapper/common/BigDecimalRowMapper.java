/*
 * Maps each row to the first column's BigDecimal, read by position and passed through
 * NumericUtils.safeBg before being returned.
 */
package com.belnovio.cofac.mapper.common;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class BigDecimalRowMapper implements RowMapper<BigDecimal> {

    @Override
    public BigDecimal mapRow(ResultSet rs, int rowNum) throws SQLException {
        return NumericUtils.safeBg(rs.getBigDecimal(1));
    }
}
