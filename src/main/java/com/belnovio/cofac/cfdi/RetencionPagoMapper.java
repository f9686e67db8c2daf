/*
 * Turns a parsed withholding CFDI (Retenciones) into one of two flat DTOs, issued or received,
 * which differ only in whether the flat counterpart fields carry the receiver or the issuer. Both
 * methods read the same parts of the document in the same order: header fields, catalog lookups,
 * the reporting period, the six-decimal totals, the retained taxes and the stamp UUID. The
 * retained taxes, and an extra object holding the issuer's tax regime and any related CFDI, are
 * serialized to JSON strings with the caller's ObjectMapper and stored on the DTO. Both methods
 * are static and keep nothing between calls.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.aux.aux.countries.PaymentConceptCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.retenciones.v20.ImpuestoRetenido;
import com.belnovio.aux.retenciones.v20.Retenciones;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.extra.CfdiRelacionadoExtra;
import com.belnovio.cofac.dto.empresa.extra.CfdiRelacionadoGrupoExtra;
import com.belnovio.cofac.dto.empresa.extra.CfdiRetencionesExtra;
import com.belnovio.cofac.dto.empresa.extra.ImpuestoExtra;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Clase para convertir un cfdi de {@link Retenciones} a 2 formatos
 * {@link FacturacionRetencionPagoEmitidoDto} y {@link FacturacionRetencionPagoRecibidoDto}
 */
public class RetencionPagoMapper {

    /**
     * Convierte un cfdi de retenciones en una retencion pago emitida
     *
     * @param cfdi   cfdi de retenciones
     * @param mapper mapper para serializar los impuestos y datos extra
     * @return retencion pago emitida
     */
    public static FacturacionRetencionPagoEmitidoDto toEmitidoDto(Retenciones cfdi, ObjectMapper mapper) {
        // Only the root is checked here. Receptor, emisor, periodo, totales and the complemento's
        // timbre fiscal are dereferenced directly, so each must be present or a
        // NullPointerException without this message escapes.
        if (cfdi == null) {
            throw new NullPointerException("cfdi de retenciones is null");
        }

        FacturacionRetencionPagoEmitidoDto dto = new FacturacionRetencionPagoEmitidoDto();

        dto.setVersion(cfdi.getVersion());
        dto.setComplemento(ConstantsHolder.complementoToString(cfdi.getComplemento()));
        // The flat counterpart of an issued retention is the receiver. trimToEmpty turns a missing
        // name into an empty string, while the RFC is copied as is.
        dto.setReceptorRfc(cfdi.getReceptor().getRfc());
        dto.setReceptorNombre(StringUtils.trimToEmpty(cfdi.getReceptor().getNombre()));
        // Each new DTO starts as pending with no cancellation date; nothing here reads a status
        // from the document.
        dto.setStatus("Pendiente");
        // ISO_DATE_TIME also accepts a trailing offset or zone, but LocalDateTime keeps only the
        // local date and time, so any offset in fechaExp is dropped rather than applied.
        dto.setFechaExpedicion(LocalDateTime.parse(cfdi.getFechaExp(), DateTimeFormatter.ISO_DATE_TIME));
        dto.setFechaCancelacion(null);
        dto.setLugarExpedicion(null);
        dto.setFolio(StringUtils.trimToEmpty(cfdi.getFolioInterno()));
        dto.setTipo(DescriptionCatalog.findKey(cfdi.getCveRetencion(), PaymentConceptCatalog.paymentConcepts));
        dto.setDescripcion(cfdi.getDescRetencion());

        // Holds the data that has no column of its own; it is serialized to JSON into dto.extra
        // further down, after the other fields are set.
        CfdiRetencionesExtra extra = new CfdiRetencionesExtra();

        extra.setRegimenFiscalEmisor(DescriptionCatalog.
                findKey(cfdi.getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog));

        // A related-documents node becomes exactly one group with one UUID, uppercased like the
        // stamp UUID below. Without the node, cfdisRelacionados is left unset rather than empty.
        if (cfdi.getRelacionados() != null) {
            extra.setCfdisRelacionados(CollectionUtils.toList(new CfdiRelacionadoGrupoExtra[]{
                            new CfdiRelacionadoGrupoExtra(DescriptionCatalog.
                                    findKey(cfdi.getRelacionados().getTipoRelacion(), RelationTypeCatalog.catalog),
                                    CollectionUtils.
                                            toList(new CfdiRelacionadoExtra[]{
                                                    new CfdiRelacionadoExtra(cfdi.getRelacionados().getUuid().toUpperCase())}))}
            ));
        }

        // The period's year and months arrive as strings; a month that comes through as 0 or above
        // 12 makes LocalDate.of below throw DateTimeException.
        int anio = CfdiReportUtils.parseIntOrZero(cfdi.getPeriodo().getEjercicio());
        int mesInicial = CfdiReportUtils.parseIntOrZero(cfdi.getPeriodo().getMesInicial());
        int mesFinal = CfdiReportUtils.parseIntOrZero(cfdi.getPeriodo().getMesFinal());

        dto.setInicio(LocalDate.of(anio, mesInicial, 1));
        // This gives the last day of mesFinal: the first of that month, plus one month, minus one
        // day. For example, mesFinal 4 gives April 1, then May 1, then April 30, and mesFinal 12
        // rolls to January 1 of the next year before stepping back to December 31.
        dto.setTermino(LocalDate.of(anio, mesFinal, 1).plusMonths(1L).minusDays(1L));
        // Every amount in totales, and each tax base and amount below, is parsed with the same
        // six-decimal format.
        dto.setTotalOperacion(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoOperacion()));
        dto.setTotalGravado(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoGravado()));
        dto.setTotalExento(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoExento()));
        dto.setTotalRetenido(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoRetenido()));
        dto.setUtilidadBimestral(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getUtilidadBimestral()));
        dto.setIsrCorrespondiente(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getIsrCorrespondiente()));

        // This stays null when the document lists no retained taxes, so dto.impuestos is not
        // written; a present but empty list still serializes to an empty JSON array.
        List<ImpuestoExtra> impuestos = null;

        if (cfdi.getTotales().getImpuestosRetenidos() != null) {
            impuestos = new ArrayList<>();

            // One ImpuestoExtra is built per retained tax, in document order; siglas takes the tax
            // code and tipo the payment type, both copied without lookup.
            for (ImpuestoRetenido impuesto : cfdi.getTotales().getImpuestosRetenidos()) {
                ImpuestoExtra x = new ImpuestoExtra();
                x.setBase(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, impuesto.getBaseRetencion()));
                x.setSiglas(impuesto.getImpuestoRetenido());
                x.setValor(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, impuesto.getMontoRetenido()));
                x.setTipo(impuesto.getTipoPago());
                impuestos.add(x);
            }
        }

        dto.setXmlId(0);
        // The stamp UUID is uppercased, matching the casing of the related UUIDs stored in extra.
        dto.setUuid(cfdi.getComplemento().getTimbreFiscal().getUuid().toUpperCase());
        dto.setStatusBanco(null);
        dto.setTipoDocumento(null);

        // JsonProcessingException is wrapped in an unchecked RuntimeException, so a failed
        // serialization aborts the whole mapping and no partly filled DTO is returned.
        try {
            if (impuestos != null) {
                dto.setImpuestos(mapper.writeValueAsString(impuestos));
            }

            dto.setExtra(mapper.writeValueAsString(extra));
        } catch (JsonProcessingException e){
            throw new RuntimeException(e);
        }

        // Seal, certificate number and certificate text are copied from the document unchanged.
        dto.setSello(cfdi.getSello());
        dto.setNoCertificado(cfdi.getNoCertificado());
        dto.setCertificado(cfdi.getCertificado());

        // The nested issuer and receiver repeat the flat name and RFC fields; CURP is set to an
        // empty string, never taken from the document.
        dto.setEmisor(new PersonaDto());
        dto.getEmisor().setNombre(StringUtils.trimToEmpty(cfdi.getEmisor().getNombre()));
        dto.getEmisor().setRfc(cfdi.getEmisor().getRfc());
        dto.getEmisor().setCurp("");

        dto.setReceptor(new PersonaDto());
        dto.getReceptor().setNombre(StringUtils.trimToEmpty(cfdi.getReceptor().getNombre()));
        dto.getReceptor().setRfc(cfdi.getReceptor().getRfc());
        dto.getReceptor().setCurp("");

        return dto;
    }

    /**
     * Convierte un cfdi de retenciones en una retencion pago recibida
     *
     * @param cfdi   cfdi de retenciones
     * @param mapper mapper para serializar los impuestos y datos extra
     * @return retencion pago recibida
     */
    public static FacturacionRetencionPagoRecibidoDto toRecibidoDto(Retenciones cfdi, ObjectMapper mapper) {
        // Same null rule as toEmitidoDto: only the root is checked before nested parts are
        // dereferenced.
        if (cfdi == null) {
            throw new NullPointerException("cfdi de retenciones is null");
        }

        FacturacionRetencionPagoRecibidoDto dto = new FacturacionRetencionPagoRecibidoDto();

        dto.setVersion(cfdi.getVersion());
        dto.setComplemento(ConstantsHolder.complementoToString(cfdi.getComplemento()));
        // Mirrors toEmitidoDto, except the flat counterpart fields hold the issuer's RFC and name
        // instead of the receiver's. Keep both methods in step.
        dto.setEmisorRfc(cfdi.getEmisor().getRfc());
        dto.setEmisorNombre(StringUtils.trimToEmpty(cfdi.getEmisor().getNombre()));
        dto.setStatus("Pendiente");
        // Same ISO date-time requirement as toEmitidoDto; other layouts throw DateTimeParseException.
        dto.setFechaExpedicion(LocalDateTime.parse(cfdi.getFechaExp(), DateTimeFormatter.ISO_DATE_TIME));
        dto.setFechaCancelacion(null);
        dto.setLugarExpedicion(null);
        dto.setFolio(StringUtils.trimToEmpty(cfdi.getFolioInterno()));
        dto.setTipo(DescriptionCatalog.findKey(cfdi.getCveRetencion(), PaymentConceptCatalog.paymentConcepts));
        dto.setDescripcion(cfdi.getDescRetencion());

        CfdiRetencionesExtra extra = new CfdiRetencionesExtra();

        extra.setRegimenFiscalEmisor(DescriptionCatalog.
                findKey(cfdi.getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog));

        // Same single group with one uppercased UUID as in toEmitidoDto; it is left unset when
        // there is no related node.
        if (cfdi.getRelacionados() != null) {
            extra.setCfdisRelacionados(CollectionUtils.toList(new CfdiRelacionadoGrupoExtra[]{
                            new CfdiRelacionadoGrupoExtra(DescriptionCatalog.
                                    findKey(cfdi.getRelacionados().getTipoRelacion(), RelationTypeCatalog.catalog),
                                    CollectionUtils.
                                            toList(new CfdiRelacionadoExtra[]{
                                                    new CfdiRelacionadoExtra(cfdi.getRelacionados().getUuid().toUpperCase())}))}
            ));
        }

        int anio = CfdiReportUtils.parseIntOrZero(cfdi.getPeriodo().getEjercicio());
        int mesInicial = CfdiReportUtils.parseIntOrZero(cfdi.getPeriodo().getMesInicial());
        int mesFinal = CfdiReportUtils.parseIntOrZero(cfdi.getPeriodo().getMesFinal());

        // Same period rule: inicio is day 1 of mesInicial and termino the last day of mesFinal, so
        // mesInicial 1 and mesFinal 2 in a leap year end on February 29.
        dto.setInicio(LocalDate.of(anio, mesInicial, 1));
        dto.setTermino(LocalDate.of(anio, mesFinal, 1).plusMonths(1L).minusDays(1L));
        dto.setTotalOperacion(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoOperacion()));
        dto.setTotalGravado(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoGravado()));
        dto.setTotalExento(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoExento()));
        dto.setTotalRetenido(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getMontoRetenido()));
        dto.setUtilidadBimestral(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getUtilidadBimestral()));
        dto.setIsrCorrespondiente(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfdi.getTotales().getIsrCorrespondiente()));

        // Null when there are no retained taxes, in which case impuestos on the DTO is not
        // written.
        List<ImpuestoExtra> impuestos = null;

        if (cfdi.getTotales().getImpuestosRetenidos() != null) {
            impuestos = new ArrayList<>();

            for (ImpuestoRetenido impuesto : cfdi.getTotales().getImpuestosRetenidos()) {
                ImpuestoExtra x = new ImpuestoExtra();
                x.setBase(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, impuesto.getBaseRetencion()));
                x.setSiglas(impuesto.getImpuestoRetenido());
                x.setValor(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, impuesto.getMontoRetenido()));
                x.setTipo(impuesto.getTipoPago());
                impuestos.add(x);
            }
        }

        dto.setXmlId(0);
        // Requires the timbre fiscal inside the complemento; without it this line throws
        // NullPointerException.
        dto.setUuid(cfdi.getComplemento().getTimbreFiscal().getUuid().toUpperCase());
        dto.setStatusBanco(null);
        dto.setTipoDocumento(null);

        // Serialization order and error wrapping match toEmitidoDto: extra is always serialized,
        // impuestos only when the list exists.
        try {
            if (impuestos != null) {
                dto.setImpuestos(mapper.writeValueAsString(impuestos));
            }

            dto.setExtra(mapper.writeValueAsString(extra));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        dto.setSello(cfdi.getSello());
        dto.setNoCertificado(cfdi.getNoCertificado());
        dto.setCertificado(cfdi.getCertificado());

        // Both nested persons are filled exactly as in toEmitidoDto, whichever direction the DTO
        // represents.
        dto.setEmisor(new PersonaDto());
        dto.getEmisor().setNombre(StringUtils.trimToEmpty(cfdi.getEmisor().getNombre()));
        dto.getEmisor().setRfc(cfdi.getEmisor().getRfc());
        dto.getEmisor().setCurp("");

        dto.setReceptor(new PersonaDto());
        dto.getReceptor().setNombre(StringUtils.trimToEmpty(cfdi.getReceptor().getNombre()));
        dto.getReceptor().setRfc(cfdi.getReceptor().getRfc());
        dto.getReceptor().setCurp("");

        return dto;
    }
}
