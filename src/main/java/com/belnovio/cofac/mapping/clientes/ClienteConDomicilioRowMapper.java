/*
 * Maps a client row that carries one address into a ClienteConDomicilioDto. Client and contact
 * columns are copied as read, and four address columns are folded into a single readable line.
 * mapRow delegates to mapToClienteConDomicilio, which reads every value by label from the current
 * row.
 */
package com.belnovio.cofac.mapping.clientes;

import com.belnovio.cofac.dto.empresa.support.ClienteConDomicilioDto;

import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de ResultSet en objetos ClienteConDomicilioDto
 */
public class ClienteConDomicilioRowMapper implements RowMapper<ClienteConDomicilioDto> {

    @lombok.SneakyThrows
    public ClienteConDomicilioDto mapToClienteConDomicilio(ResultSet rs, int rowNum) {
        ClienteConDomicilioDto dto = new ClienteConDomicilioDto();
        
        // Información del cliente
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setRfc(rs.getString("rfc"));
        // Labels such as numerocliente are lowercase; JDBC label lookup ignores case, so only the
        // spelling has to match the query's aliases.
        dto.setNumeroCliente(rs.getString("numerocliente"));
        dto.setUsoPredeterminado(rs.getString("usopredeterminado"));
        
        // Información del domicilio
        dto.setDomicilioId(rs.getInt("domicilioId"));
        
        // Construir el domicilio concatenado en formato legible
        String calle = StringUtils.trimToNull(rs.getString("calle"));
        String exterior = StringUtils.trimToNull(rs.getString("exterior"));
        String interior = StringUtils.trimToNull(rs.getString("interior"));
        String colonia = StringUtils.trimToNull(rs.getString("colonia"));
        
        // Each present part is appended with its own prefix. For example, calle "Reforma",
        // exterior "12", no interior and colonia "Centro" give "Reforma #12 Col. Centro". With no
        // calle the text starts with a space, as in " #12". With every part absent the result is
        // an empty string, not null.
        StringBuilder domicilio = new StringBuilder();
        if (calle != null) {
            domicilio.append(calle);
        }
        
        if (exterior != null) {
            domicilio.append(" #").append(exterior);
        }
        
        if (interior != null) {
            domicilio.append(" Int. ").append(interior);
        }
        
        if (colonia != null) {
            domicilio.append(" Col. ").append(colonia);
        }
        
        dto.setDomicilio(domicilio.toString());
        
        dto.setReferencia(rs.getString("referencia"));
        dto.setTelefonoOficina(rs.getString("telefonooficina"));
        dto.setTelefonoCelular(rs.getString("telefonocelular"));
        dto.setCorreoElectronico(rs.getString("correoelectronico"));
        
        return dto;
    }

    @Override
    public ClienteConDomicilioDto mapRow(ResultSet rs, int rowNum) {
        return mapToClienteConDomicilio(rs, rowNum);
    }
}
