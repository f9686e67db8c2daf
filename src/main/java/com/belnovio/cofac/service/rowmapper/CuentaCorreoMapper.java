/*
 * Maps each row to a CuentaCorreoDto: tipo, nombre, cuenta, server and port, usuario and clave,
 * the authentication and TLS flags, access and refresh tokens, and params. mapRow delegates to
 * toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.CuentaCorreoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CuentaCorreoMapper implements RowMapper<CuentaCorreoDto> {

    @SneakyThrows
    public CuentaCorreoDto toDto(ResultSet rs, int rowNum) {
        CuentaCorreoDto cc = new CuentaCorreoDto();
        cc.setId(rs.getInt("id"));
        cc.setTipo(rs.getString("tipo"));
        cc.setNombre(rs.getString("nombre"));
        cc.setCuenta(rs.getString("cuenta"));
        cc.setServidor(rs.getString("servidor"));
        // A NULL puerto reads as 0 through getInt.
        cc.setPuerto(rs.getInt("puerto"));
        cc.setUsuario(rs.getString("usuario"));
        cc.setClave(rs.getString("clave"));
        // Both flags come from getBoolean, so a NULL autentificacion or tls becomes false.
        cc.setAutentificacion(rs.getBoolean("autentificacion"));
        cc.setTls(rs.getBoolean("tls"));
        cc.setAccessToken(rs.getString("accessToken"));
        cc.setRefreshToken(rs.getString("refreshToken"));
        cc.setParams(rs.getString("params"));
        return cc;
    }

    @Override
    public CuentaCorreoDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
