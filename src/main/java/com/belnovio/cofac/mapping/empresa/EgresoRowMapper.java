/*
 * Builds an EgresoDto from one row of an expense-receipt query, copying each column into the
 * matching setter and parsing the contabilidad column from JSON text into a JSONObject. mapRow is
 * the Spring entry point and only forwards to mapDto, so both give the same result.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.EgresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

public class EgresoRowMapper implements RowMapper<EgresoDto> {

  public EgresoRowMapper() {}

  @SneakyThrows
  public EgresoDto mapDto(ResultSet rs, int rowNum) {
    EgresoDto c = new EgresoDto();
    c.setId(rs.getInt("id"));
    c.setModalidad(rs.getString("modalidad"));
    c.setPersonaId(rs.getInt("personaId"));
    c.setPersonaNombre(rs.getString("personaNombre"));
    c.setPersonaRfc(rs.getString("personaRfc"));
    c.setUso(rs.getString("uso"));
    c.setStatus(rs.getString("status"));
    c.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
    c.setFechaCancelacion(rs.getTimestamp("fechaCancelacion"));
    c.setNumeroAprobacion(rs.getString("numeroAprobacion"));
    c.setSerie(rs.getString("serie"));
    c.setFolio(rs.getString("folio"));
    c.setFormaPago(rs.getString("formaPago"));
    c.setCondicionesPago(rs.getString("condicionesPago"));
    c.setTipoComprobante(rs.getString("tipoComprobante"));
    c.setExportacion(rs.getString("exportacion"));
    c.setMetodoPago(rs.getString("metodoPago"));
    c.setCuentaPago(rs.getString("cuentaPago"));
    c.setLugarExpedicion(rs.getString("lugarExpedicion"));
    c.setDescuento(rs.getBigDecimal("descuento"));
    c.setMotivoDescuento(rs.getString("motivoDescuento"));
    c.setMoneda(rs.getString("moneda"));
    c.setTipoCambio(rs.getBigDecimal("tipoCambio"));
    c.setSubtotal(rs.getBigDecimal("subtotal"));
    c.setTotal(rs.getBigDecimal("total"));
    c.setImpuestos(rs.getString("impuestos"));
    c.setEgresoOriginalId(rs.getInt("egresoOriginalId"));
    c.setXmlId(rs.getInt("xmlId"));
    c.setIgnorar(rs.getBoolean("ignorar"));
    c.setCancelacionId(rs.getInt("cancelacionId"));
    c.setUuid(rs.getString("uuid"));
    // Parsed only when present, so a NULL column leaves contabilidad unset; text that is not a
    // JSON object makes the JSONObject constructor throw JSONException, and the whole row fails.
    String contabilidad = rs.getString("contabilidad");
    if (contabilidad != null) {
      c.setContabilidad(new JSONObject(contabilidad));
    }
    c.setStatusBanco(rs.getString("statusBanco"));
    c.setTipoDocumento(rs.getString("tipoDocumento"));
    c.setExtra(rs.getString("extra"));
    // The all-lowercase label still finds the column because JDBC matches column labels without
    // regard to case.
    c.setRfReceptor(rs.getString("rfreceptor"));
    return c;
  }

  @Override
  public EgresoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
