/*
 * Maps one joined persona row into a PersonaDto in three groups: client fields with the sales
 * agent, supplier fields, then employee fields. Int columns read 0 and boolean columns false when
 * null, while BigDecimal and text columns stay null. Every label must be in the select list, or
 * the SQLException is rethrown unchecked.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.PersonaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de persona (con su agente de ventas y empleado) en objetos PersonaDto
 */
public class PersonaDtoMapper implements RowMapper<PersonaDto> {

    @lombok.SneakyThrows
    @Override
    public PersonaDto mapRow(ResultSet rs, int rowNum) {
        PersonaDto dto = new PersonaDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setRfc(rs.getString("rfc"));
        dto.setCurp(rs.getString("curp"));
        dto.setRegimenesFiscales(rs.getString("regimenesfiscales"));

        dto.setCliente(rs.getBoolean("cliente"));
        dto.setNumeroCliente(rs.getString("numerocliente"));
        dto.setPaisResidencia(rs.getString("paisresidencia"));
        dto.setIdentificacionFiscal(rs.getString("identificacionfiscal"));
        dto.setUsoPredeterminado(rs.getString("usopredeterminado"));
        dto.setClienteCorreoVentas(rs.getString("clientecorreoventas"));
        dto.setClienteCorreoPagos(rs.getString("clientecorreopagos"));
        dto.setClienteCredito(rs.getBoolean("clientecredito"));
        // Saldo and limit stay null when the column is null, unlike the int and boolean reads
        // around them.
        dto.setClienteSaldoInicial(rs.getBigDecimal("clientesaldoinicial"));
        dto.setClienteLimiteCredito(rs.getBigDecimal("clientelimitecredito"));
        dto.setClienteDiasCredito(rs.getInt("clientediascredito"));
        dto.setClientePeriodoPago(rs.getString("clienteperiodopago"));
        dto.setClienteDiaPago(rs.getString("clientediapago"));
        // A null agent id reads 0; the name is read separately and may be null.
        dto.setAgenteVentasId(rs.getInt("agenteVentasId"));
        dto.setAgenteVentas(rs.getString("agenteVentas"));

        dto.setProveedor(rs.getBoolean("proveedor"));
        dto.setNumeroProveedor(rs.getString("numeroproveedor"));
        dto.setTipoProveedor(rs.getString("tipoproveedor"));
        dto.setTipoServicio(rs.getString("tiposervicio"));
        dto.setProveedorCorreoPagos(rs.getString("proveedorcorreopagos"));
        dto.setProveedorCredito(rs.getBoolean("proveedorcredito"));
        dto.setProveedorDiasCredito(rs.getInt("proveedordiascredito"));

        // empleadoId reads 0 when the persona has no empleadonomina row.
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        // empleado is derived rather than read, so it depends on the line above: an empleadoId of
        // 12 gives true, and a null column, read as 0, gives false.
        dto.setEmpleado(dto.getEmpleadoId() > 0);
        dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        dto.setOperador(rs.getBoolean("operador"));
        dto.setExtra(rs.getString("extra"));
        return dto;
    }
}
