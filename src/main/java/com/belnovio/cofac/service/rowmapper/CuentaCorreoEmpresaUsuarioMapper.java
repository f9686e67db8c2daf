/*
 * Builds one CuentaCorreoEmpresaUsuarioDto per row, linking a usuario to a cuentaCorreoEmpresaId
 * with a permitido flag. mapRow delegates to toDto, which copies each column directly.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaUsuarioDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CuentaCorreoEmpresaUsuarioMapper implements RowMapper<CuentaCorreoEmpresaUsuarioDto> {

    @SneakyThrows
    public CuentaCorreoEmpresaUsuarioDto toDto(ResultSet rs, int rowNum) {
        CuentaCorreoEmpresaUsuarioDto cceu = new CuentaCorreoEmpresaUsuarioDto();
        cceu.setId(rs.getInt("id"));
        cceu.setCuentaCorreoEmpresaId(rs.getInt("cuentaCorreoEmpresaId"));
        cceu.setUsuario(rs.getString("usuario"));
        // getBoolean returns false for a NULL permitido, so a missing flag reads as not permitted.
        cceu.setPermitido(rs.getBoolean("permitido"));
        return cceu;
    }

    @Override
    public CuentaCorreoEmpresaUsuarioDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
