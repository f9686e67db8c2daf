/*
 * Maps one row of an income-receipt query, including its payroll, donee and origin columns, into
 * an IngresoDto. It extends RowMapperBase, which supplies convertDate for the three payroll dates,
 * and mapRow forwards to mapDto. Unlike the expense mapper, this one keeps the contabilidad column
 * as plain text rather than parsing it.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.mapping.base.RowMapperBase;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class IngresoRowMapper extends RowMapperBase<IngresoDto> {

  public IngresoRowMapper() {
    super();
  }

  @SneakyThrows
  public IngresoDto mapDto(ResultSet rs, int rowNum) {
    IngresoDto c = new IngresoDto();
    c.setId(rs.getInt("id"));
    c.setModalidad(rs.getString("modalidad"));
    c.setSucursalId(rs.getInt("sucursalId"));
    c.setPersonaId(rs.getInt("personaId"));
    c.setPersonaNombre(rs.getString("personaNombre"));
    c.setPersonaRfc(rs.getString("personaRfc"));
    c.setDomicilioId(rs.getInt("domicilioId"));
    c.setAgenteVentasId(rs.getInt("agenteVentasId"));
    c.setAgenteVentas(rs.getString("agenteVentas"));
    c.setUso(rs.getString("uso"));
    c.setCategoria(rs.getString("categoria"));
    c.setStatus(rs.getString("status"));
    c.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
    c.setFechaCancelacion(rs.getTimestamp("fechaCancelacion"));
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
    c.setTotalLetra(rs.getString("totalLetra"));
    c.setConfirmacion(rs.getString("confirmacion"));
    c.setImpuestos(rs.getString("impuestos"));
    c.setXmlId(rs.getInt("xmlId"));
    c.setCancelacionId(rs.getInt("cancelacionId"));
    c.setUuid(rs.getString("uuid"));
    c.setImportado(rs.getBoolean("importado"));
    c.setIgnorar(rs.getBoolean("ignorar"));
    c.setEnviado(rs.getString("enviado"));
    c.setEnviadoCancelacion(rs.getString("enviadoCancelacion"));
    c.setFoliosCfdiId(rs.getInt("foliosCfdiId"));
    c.setCertificadoEmisor(rs.getString("certificadoEmisor"));
    c.setDonatariaId(rs.getInt("donatariaId"));
    c.setDonatariaObjetoSocialId(rs.getInt("donatariaObjetoSocialId"));
    c.setOrigenId(rs.getInt("origenId"));
    c.setOrigen(rs.getString("origen"));
    c.setNominaId(rs.getInt("nominaId"));
    // getDate returns null for a NULL column, so convertDate from RowMapperBase receives null for
    // receipts without payroll data; these are read as date-only values, not timestamps.
    c.setNominaFechaPago(convertDate(rs.getDate("nominaFechaPago")));
    c.setNominaFechaInicialPago(convertDate(rs.getDate("nominaFechaInicialPago")));
    c.setNominaFechaFinalPago(convertDate(rs.getDate("nominaFechaFinalPago")));
    c.setNominaDiasPagados(rs.getInt("nominaDiasPagados"));
    c.setNominaRegistroPatronal(rs.getString("nominaRegistroPatronal"));
    // Stored as the raw string with no JSON parsing, so malformed content does not make the row
    // fail here.
    c.setContabilidad(rs.getString("contabilidad"));
    c.setStatusBanco(rs.getString("statusBanco"));
    c.setTipoDocumento(rs.getString("tipoDocumento"));
    c.setExtra(rs.getString("extra"));
    // The lowercase label works because JDBC matches column labels without regard to case.
    c.setRfEmisor(rs.getString("rfemisor"));
    return c;
  }

  @Override
  public IngresoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
