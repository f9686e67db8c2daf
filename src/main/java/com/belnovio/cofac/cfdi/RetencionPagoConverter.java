/*
 * Turns a parsed retention CFDI (RetencionesXml) into one of two flat report DTOs: the emitted one
 * carries the receptor as its flat counterpart, and the received one carries the emisor. Both
 * static methods run the same steps in the same order. They copy the header fields, resolve the
 * retention key against the payment concept catalog, build the period from the exercise year and
 * the start and end months, parse the four totals, and attach the emisor and receptor persons. No
 * state is kept between calls, and each call returns a new DTO.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.aux.aux.countries.PaymentConceptCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.auX.aUX.retenciones.RetencionesXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class RetencionPagoConverter {

  public static FacturacionRetencionPagoEmitidoDto toEmitidoDto(RetencionesXml retenciones) {
    // Only the root is checked; a missing receptor, emisor, periodo, totales or stamp under the
    // complement still fails further down with a bare NullPointerException.
    if (retenciones == null) {
      throw new NullPointerException("cfdi de retenciones is null");
    }
    FacturacionRetencionPagoEmitidoDto dto = new FacturacionRetencionPagoEmitidoDto();
    dto.setVersion(retenciones.getVersion());
    dto.setComplemento(ConstantsHolder.complementoToString(retenciones.getComplemento()));
    // trimToEmpty turns a null receptor name into an empty string, while the RFC is copied as it
    // is.
    dto.setReceptorRfc(retenciones.getReceptor().getRfc());
    dto.setReceptorNombre(StringUtils.trimToEmpty(retenciones.getReceptor().getNombre()));
    // Fields that a freshly parsed XML cannot supply get fixed defaults: status "Pendiente", xmlId
    // 0 and several nulls.
    dto.setStatus("Pendiente");
    // fechaExp must be ISO date-time text; anything else throws DateTimeParseException and no DTO
    // is returned.
    dto.setFechaExpedicion(LocalDateTime.parse(retenciones.getFechaExp(), DateTimeFormatter.ISO_DATE_TIME));
    dto.setFechaCancelacion(null);
    dto.setLugarExpedicion(null);
    dto.setFolio(StringUtils.trimToEmpty(retenciones.getFolioInterno()));
    // tipo holds the catalog key found for the retention code, not the code itself.
    dto.setTipo(DescriptionCatalog.findKey(retenciones.getCveRetencion(), PaymentConceptCatalog.paymentConcepts));
    dto.setDescripcion(retenciones.getDescRetencion());
    int anio = CfdiReportUtils.parseIntOrZero(retenciones.getPeriodo().getEjerc());
    int mesInicio = CfdiReportUtils.parseIntOrZero(retenciones.getPeriodo().getMesIni());
    int mesFin = CfdiReportUtils.parseIntOrZero(retenciones.getPeriodo().getMesFin());
    // A month outside 1 to 12 makes LocalDate.of throw DateTimeException. For termino, mesFin 12
    // gives the first of December; adding one month rolls into January of the next year, and
    // subtracting one day lands on 31 December of anio. LocalDate takes care of month lengths and
    // leap years.
    dto.setInicio(LocalDate.of(anio, mesInicio, 1));
    // last day of the closing month
    dto.setTermino(LocalDate.of(anio, mesFin, 1).plusMonths(1).minusDays(1));
    // Each total is read from its XML text with the shared six-decimal format, so all four amounts
    // follow the same parsing rules.
    dto.setTotalOperacion(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                            retenciones.getTotales().getMontoTotOperacion()));
    dto.setTotalGravado(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                          retenciones.getTotales().getMontoTotGrav()));
    dto.setTotalExento(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                         retenciones.getTotales().getMontoTotExent()));
    dto.setTotalRetenido(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                           retenciones.getTotales().getMontoTotRet()));
    dto.setXmlId(0);
    // The stamp UUID is stored upper-cased, whatever case the XML used.
    dto.setUuid(retenciones.getComplemento().getTimbre().getUuid().toUpperCase());
    dto.setStatusBanco(null);
    dto.setTipoDocumento(null);
    dto.setSello(retenciones.getSello());
    dto.setNoCertificado(retenciones.getNoCertificado());
    dto.setCertificado(retenciones.getCert());
    // Each party gets its own PersonaDto with a trimmed name and its RFC, and its CURP is always
    // left empty.
    dto.setEmisor(new PersonaDto());
    dto.getEmisor().setNombre(StringUtils.trimToEmpty(retenciones.getEmisor().getNombre()));
    dto.getEmisor().setRfc(retenciones.getEmisor().getRfc());
    dto.getEmisor().setCurp("");
    dto.setReceptor(new PersonaDto());
    dto.getReceptor().setNombre(StringUtils.trimToEmpty(retenciones.getReceptor().getNombre()));
    dto.getReceptor().setRfc(retenciones.getReceptor().getRfc());
    dto.getReceptor().setCurp("");
    dto.setImpuestos(null);
    dto.setExtra(null);
    return dto;
  }

  /**
   * Mirrors toEmitidoDto, except the flat fields take the emisor instead of the receptor.
   */
  public static FacturacionRetencionPagoRecibidoDto toRecibidoDto(RetencionesXml retenciones) {
    if (retenciones == null) {
      throw new NullPointerException("cfdi de retenciones is null");
    }
    FacturacionRetencionPagoRecibidoDto dto = new FacturacionRetencionPagoRecibidoDto();
    dto.setVersion(retenciones.getVersion());
    dto.setComplemento(ConstantsHolder.complementoToString(retenciones.getComplemento()));
    // Here the flat counterpart fields come from the emisor. Everything below follows the same
    // rules as toEmitidoDto, including the period and total parsing that can throw.
    dto.setEmisorRfc(retenciones.getEmisor().getRfc());
    dto.setEmisorNombre(StringUtils.trimToEmpty(retenciones.getEmisor().getNombre()));
    dto.setStatus("Pendiente");
    dto.setFechaExpedicion(LocalDateTime.parse(retenciones.getFechaExp(), DateTimeFormatter.ISO_DATE_TIME));
    dto.setFechaCancelacion(null);
    dto.setLugarExpedicion(null);
    dto.setFolio(StringUtils.trimToEmpty(retenciones.getFolioInterno()));
    dto.setTipo(DescriptionCatalog.findKey(retenciones.getCveRetencion(), PaymentConceptCatalog.paymentConcepts));
    dto.setDescripcion(retenciones.getDescRetencion());
    int anio = CfdiReportUtils.parseIntOrZero(retenciones.getPeriodo().getEjerc());
    int mesInicio = CfdiReportUtils.parseIntOrZero(retenciones.getPeriodo().getMesIni());
    int mesFin = CfdiReportUtils.parseIntOrZero(retenciones.getPeriodo().getMesFin());
    dto.setInicio(LocalDate.of(anio, mesInicio, 1));
    // last day of the closing month
    dto.setTermino(LocalDate.of(anio, mesFin, 1).plusMonths(1).minusDays(1));
    dto.setTotalOperacion(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                            retenciones.getTotales().getMontoTotOperacion()));
    dto.setTotalGravado(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                          retenciones.getTotales().getMontoTotGrav()));
    dto.setTotalExento(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                         retenciones.getTotales().getMontoTotExent()));
    dto.setTotalRetenido(FormatUtils.parse(ConstantsHolder.SixDecimalFormat,
                                           retenciones.getTotales().getMontoTotRet()));
    dto.setXmlId(0);
    dto.setUuid(retenciones.getComplemento().getTimbre().getUuid().toUpperCase());
    dto.setStatusBanco(null);
    dto.setTipoDocumento(null);
    dto.setSello(retenciones.getSello());
    dto.setNoCertificado(retenciones.getNoCertificado());
    dto.setCertificado(retenciones.getCert());
    dto.setEmisor(new PersonaDto());
    dto.getEmisor().setNombre(StringUtils.trimToEmpty(retenciones.getEmisor().getNombre()));
    dto.getEmisor().setRfc(retenciones.getEmisor().getRfc());
    dto.getEmisor().setCurp("");
    dto.setReceptor(new PersonaDto());
    dto.getReceptor().setNombre(StringUtils.trimToEmpty(retenciones.getReceptor().getNombre()));
    dto.getReceptor().setRfc(retenciones.getReceptor().getRfc());
    dto.getReceptor().setCurp("");
    // impuestos and extra stay null in both kinds of DTO.
    dto.setImpuestos(null);
    dto.setExtra(null);
    return dto;
  }

}
