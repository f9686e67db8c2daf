/*
 * Maps a joined row that links a mail account to a company into a CuentaCorreoEmpresaDto. mapRow
 * delegates to toDto, and SneakyThrows passes any SQLException on unchecked.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Columns are read by label, so they must match the query: the account link with the company's
 * alias, RFC and name.
 */
public class CuentaCorreoEmpresaDtoMapper implements RowMapper<CuentaCorreoEmpresaDto> {

    @SneakyThrows
    public CuentaCorreoEmpresaDto toDto(ResultSet rs, int rowNum) {
        CuentaCorreoEmpresaDto cce = new CuentaCorreoEmpresaDto();
        // The three ids use getInt, so a NULL id arrives as 0.
        cce.setId(rs.getInt("id"));
        cce.setCuentaCorreoId(rs.getInt("cuentaCorreoId"));
        cce.setEmpresaId(rs.getInt("empresaId"));
        cce.setEmpresaAlias(rs.getString("empresaAlias"));
        cce.setEmpresaRfc(rs.getString("empresaRfc"));
        cce.setEmpresaNombre(rs.getString("empresaNombre"));
        cce.setAccion(rs.getString("accion"));
        // getBoolean reads a SQL NULL as false, so a link with no permitida value maps as not
        // allowed.
        cce.setPermitida(rs.getBoolean("permitida"));
        return cce;
    }

    @Override
    public CuentaCorreoEmpresaDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
