/*
 * Maps one ResultSet row to an OrdenServicioDto for Spring's RowMapper, reading every field by
 * column label. mapRow delegates to toOrdenServicio, which copies columns one to one except for
 * the ingreso serie and folio, which it trims and joins into a single value. Checked SQL errors,
 * such as a missing label, are rethrown undeclared through sneakyThrow.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;

import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class OrdenServicioRowMapper implements RowMapper<OrdenServicioDto> {

    public OrdenServicioDto toOrdenServicio(ResultSet rs, int rowNum) {
        try {

            OrdenServicioDto ordenServicio = new OrdenServicioDto();

            ordenServicio.setId(rs.getInt("id"));
            ordenServicio.setStatus(rs.getString("status"));
            ordenServicio.setVendedor(rs.getString("vendedor"));

            // Int ids read as 0 when the column is SQL NULL, so a zero here can mean no linked
            // row.
            ordenServicio.setClienteId(rs.getInt("clienteId"));
            ordenServicio.setCliente(rs.getString("cliente"));
            ordenServicio.setClienteRfc(rs.getString("clienteRfc"));

            ordenServicio.setTipoId(rs.getInt("tipoId"));
            ordenServicio.setTipo(rs.getString("tipo"));

            ordenServicio.setFecha(rs.getTimestamp("fecha"));
            ordenServicio.setResponsable(rs.getString("responsable"));
            ordenServicio.setSerie(rs.getString("serie"));
            ordenServicio.setFolio(rs.getInt("folio"));
            ordenServicio.setDescripcion(rs.getString("descripcion"));
            ordenServicio.setReporte(rs.getString("reporte"));
            ordenServicio.setLugar(rs.getString("lugar"));
            ordenServicio.setRetorno(rs.getTimestamp("retorno"));
            ordenServicio.setDiagnostico(rs.getString("diagnostico"));
            ordenServicio.setObservaciones(rs.getString("observaciones"));

            // BigDecimal totals stay null for SQL NULL, so callers that add them must handle null.
            ordenServicio.setTotalServicio(rs.getBigDecimal("totalservicio"));
            ordenServicio.setTotalMateriales(rs.getBigDecimal("totalmateriales"));

            ordenServicio.setSubtotal(rs.getBigDecimal("subtotal"));
            ordenServicio.setDescuento(rs.getBigDecimal("descuento"));
            ordenServicio.setImpuestos(rs.getBigDecimal("impuestos"));
            ordenServicio.setTotal(rs.getBigDecimal("total"));
            ordenServicio.setImpuestosJson(rs.getString("impuestosjson"));

            // A NULL ventaId reads as 0, while ventaFolio stays null.
            ordenServicio.setVentaId(rs.getInt("ventaId"));
            ordenServicio.setVentaFolio(rs.getString("ventaFolio"));

            ordenServicio.setIngresoVentaId(rs.getInt("ingresoVentaId"));
            ordenServicio.setIngresoDirectoId(rs.getInt("ingresoDirectoId"));
            // Each part is trimmed and null becomes "", so serie " B" with folio "45 " gives
            // "B45", and both NULL give "".
            ordenServicio.setIngresoSerieFolio(StringUtils.trimToEmpty(rs.getString("ingresoSerie")) + StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
            ordenServicio.setIngresoUuid(rs.getString("ingresoUuid"));
            ordenServicio.setIngresoXmlId(rs.getInt("ingresoXmlId"));
            ordenServicio.setIngresoEnviado(rs.getString("ingresoEnviado"));

            return ordenServicio;
        } catch (Throwable thrown) {
            // Rethrows the original exception without Spring's translation.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Called by Spring per row; the mapper holds no state, so one instance can serve many queries.
     */
    @Override
    public OrdenServicioDto mapRow(ResultSet rs, int rowNum) {
        return this.toOrdenServicio(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
