/*
 * Fills a DomicilioFiscalDto in three groups: keys, address columns, then contact columns with the
 * default flag. A null id or personaId reads 0, and every label read must be in the query's select
 * list, or the SQLException is rethrown unchecked.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de domicilio de tipo Fiscal en objetos DomicilioFiscalDto
 */
public class DomicilioFiscalMapper implements RowMapper<DomicilioFiscalDto> {

    @lombok.SneakyThrows
    @Override
    public DomicilioFiscalDto mapRow(ResultSet rs, int rowNum) {
        DomicilioFiscalDto dto = new DomicilioFiscalDto();
        dto.setId(rs.getInt("id"));
        dto.setPersonaId(rs.getInt("personaId"));

        dto.setCalle(rs.getString("calle"));
        dto.setExterior(rs.getString("exterior"));
        dto.setInterior(rs.getString("interior"));
        dto.setColonia(rs.getString("colonia"));
        dto.setLocalidad(rs.getString("localidad"));
        dto.setReferencia(rs.getString("referencia"));
        dto.setMunicipio(rs.getString("municipio"));
        dto.setEstado(rs.getString("estado"));
        dto.setPais(rs.getString("pais"));
        dto.setCodigoPostal(rs.getString("codigopostal"));

        dto.setContacto(rs.getString("contacto"));
        dto.setTelefonoOficina(rs.getString("telefonooficina"));
        dto.setTelefonoCelular(rs.getString("telefonocelular"));
        dto.setCorreoElectronico(rs.getString("correoelectronico"));
        dto.setCorreoPagos(rs.getString("correopagos"));
        dto.setPaginaWeb(rs.getString("paginaweb"));
        // getBoolean returns false for SQL null, so a row with no value counts as not the default
        // address.
        dto.setPredeterminado(rs.getBoolean("predeterminado"));
        return dto;
    }
}
