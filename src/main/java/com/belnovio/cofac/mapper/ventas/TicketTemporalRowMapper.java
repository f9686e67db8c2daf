/*
 * Maps one ResultSet row to a TicketTemporalDto, reading each of its columns by label. mapRow
 * delegates to toTicketTemporal, and checked SQL errors are rethrown undeclared through
 * sneakyThrow. The labels must match the query's aliases exactly as written here, including the
 * one read for setListaPreciosId.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class TicketTemporalRowMapper implements RowMapper<TicketTemporalDto> {

    public TicketTemporalDto toTicketTemporal(ResultSet rs, int rowNum) {
        try {

            TicketTemporalDto ticketTemporal = new TicketTemporalDto();

            // Int columns, ids and counts alike, read as 0 when SQL NULL.
            ticketTemporal.setId(rs.getInt("id"));
            ticketTemporal.setCreacion(rs.getTimestamp("creacion"));
            ticketTemporal.setFolio(rs.getString("folio"));
            // folio is read as a string and folioi as an int from two separate columns.
            ticketTemporal.setFolioi(rs.getInt("folioi"));
            ticketTemporal.setNombre(rs.getString("nombre"));
            ticketTemporal.setSucursalId(rs.getInt("sucursalId"));
            ticketTemporal.setSucursal(rs.getString("sucursal"));
            ticketTemporal.setTerminalId(rs.getInt("terminalId"));
            ticketTemporal.setTerminal(rs.getString("terminal"));
            // getBoolean yields false for SQL NULL in every flag column here.
            ticketTemporal.setRemision(rs.getBoolean("remision"));
            ticketTemporal.setClienteId(rs.getInt("clienteId"));
            ticketTemporal.setClienteRfc(rs.getString("clienteRfc"));
            ticketTemporal.setDomicilioId(rs.getInt("domicilioId"));
            ticketTemporal.setDomicilioCalle(rs.getString("domicilioCalle"));
            ticketTemporal.setDomicilioExterior(rs.getString("domicilioExterior"));
            ticketTemporal.setDomicilioInterior(rs.getString("domicilioInterior"));
            ticketTemporal.setDomicilioColonia(rs.getString("domicilioColonia"));
            ticketTemporal.setDomicilioReferencia(rs.getString("domicilioReferencia"));
            ticketTemporal.setDomicilioTelefonoOficina(rs.getString("domicilioTelefonoOficina"));
            ticketTemporal.setDomicilioTelefonoCelular(rs.getString("domicilioTelefonoCelular"));
            ticketTemporal.setCliente(rs.getString("cliente"));
            ticketTemporal.setProductos(rs.getString("productos"));
            // The product count comes from its own column; productos is read as a string.
            ticketTemporal.setNoProductos(rs.getInt("noproductos"));
            ticketTemporal.setTotal(rs.getBigDecimal("total"));
            ticketTemporal.setIncluirImpuestos(rs.getBoolean("incluirimpuestos"));
            ticketTemporal.setFechaEntrega(rs.getTimestamp("fechaentrega"));
            ticketTemporal.setParaLlevar(rs.getBoolean("parallevar"));
            ticketTemporal.setEntregaDomicilio(rs.getBoolean("entregadomicilio"));
            ticketTemporal.setMesero(rs.getString("mesero"));
            ticketTemporal.setMesaId(rs.getInt("mesaId"));
            ticketTemporal.setMesa(rs.getString("mesa"));
            ticketTemporal.setNumero(rs.getInt("numero"));
            ticketTemporal.setPersonas(rs.getInt("personas"));
            // The setter and the column label differ in spelling, so a query alias renamed to
            // match the setter would make this lookup fail.
            ticketTemporal.setListaPreciosId(rs.getInt("listaPeciosId"));

            return ticketTemporal;
        } catch (Throwable thrown) {
            // Missing-label SQLExceptions and other failures surface unchanged to the caller.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Called by Spring per row; forwards to toTicketTemporal.
     */
    @Override
    public TicketTemporalDto mapRow(ResultSet rs, int rowNum) {
        return this.toTicketTemporal(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
