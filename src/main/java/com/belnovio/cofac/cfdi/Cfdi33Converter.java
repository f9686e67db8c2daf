/*
 * Converts a parsed CFDI 3.3 comprobante into an income or expense DTO. Each public method copies
 * the header, issuer and receiver, then builds one partida per concept, the related-CFDI list, the
 * document tax JSON and, when a Pagos complement is present, one payment per Pago with one
 * movement per DoctoRelacionado. The document and concept tax builders both send transferred taxes
 * through putTraslado, so every tax entry has the same keys (b, s, pos, por, t, l, v) and is
 * stored under a name from CfdiReportUtils.taxDisplayName. Nomina data and local taxes are handed
 * to CfdiMapper.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.aux.auX.AUx.taxes.Comprobante;
import com.belnovio.aux.auX.AUx.taxes.ConceptItem;
import com.belnovio.aux.auX.AUx.taxes.ConceptTransferTax;
import com.belnovio.aux.auX.AUx.taxes.ConceptoRetencion;
import com.belnovio.aux.auX.AUx.taxes.Retencion;
import com.belnovio.aux.auX.AUx.taxes.TransferTax;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.MovementTypes;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.SpeiCatalog;
import com.belnovio.aux.catalog.TaxFactor;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.aux.cfdi.pagos10.DoctoRelacionado;
import com.belnovio.aux.cfdi.pagos10.Pago;
import com.belnovio.cfdi.SatUtil;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Reads a stamped CFDI 3.3 comprobante back into the application's income and expense DTOs, the
 * same way CfdiMapper reads a CFDI 4.0 one. CFDI 3.3 has no Exportacion, ObjetoImp, receiver
 * regime or fiscal address, and its payments (Pagos 1.0) carry no taxes, so those fields stay
 * empty. All methods are static and keep no state.
 */
public class Cfdi33Converter {

    /**
     * The TimbreFiscalDigital must be present, since its UUID is read without a check. Local ids
     * are zeroed, the status is Pendiente and the record is flagged as imported.
     */
    public static FacturacionIngresoDto toIngresoDto(Comprobante x) {
        // A null comprobante fails here with a message, before any getter is reached.
        if (x == null) {
            throw new NullPointerException("cfd is null");
        }
        // Same order as the CFDI 4.0 reader: the comprobante type, then donatarias, carta porte,
        // and an iedu complement on any concept.
        String tipo = MovementTypes.catalog.find(x.getTipoDeComprobante()).getDescription();
        // Factura is kept when the type is none of the four below and no complement or concept
        // matches.
        String categoria = "Factura";
        // The checks compare catalog descriptions, not XML codes, and the type is tested before
        // any complement. So an egreso carrying a donatarias complement is still a Nota de
        // Crédito.
        if ("egreso".equals(tipo)) {
            categoria = "Nota de Crédito";
        } else if ("traslado".equals(tipo)) {
            categoria = "Carta Porte";
        } else if ("nomina".equals(tipo)) {
            categoria = "Nómina";
        } else if ("pago".equals(tipo)) {
            categoria = "Pago";
        } else if (x.getComplemento() != null) {
            if (x.getComplemento().getDonatarias() != null) {
                categoria = "Donativo";
            } else if (x.getComplemento().getCartaPorte() != null) {
                categoria = "Carta Porte";
            } else {
                // The first concept with a school complement decides, and break stops the scan.
                // Concepts without a complement are skipped by the null test.
                for (ConceptItem b : x.getConceptos()) {
                    if (b.getComplement() != null && b.getComplement().getSchoolComplement() != null) {
                        categoria = "Escuelas";
                        break;
                    }
                }
            }
        }
        FacturacionIngresoDto f = new FacturacionIngresoDto();
        f.setModalidad("CFDI 3.3");
        f.setPersonaId(0);
        f.setDomicilioId(0);
        f.setAgenteVentasId(0);
        // findKey turns the XML code into the key of the given catalog. The same lookup pattern is
        // used for forma, metodo, regime, relation type and TipoCadPago below.
        f.setUso(DescriptionCatalog.findKey(x.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog));
        f.setCategoria(categoria);
        f.setStatus("Pendiente");
        f.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, x.getFecha()));
        f.setFechaCancelacion(null);
        // trimToEmpty stores a missing or blank serie or folio as "". The trimToNull calls store
        // blank optional text as null instead.
        f.setSerie(StringUtils.trimToEmpty(x.getSerie()));
        f.setFolio(StringUtils.trimToEmpty(x.getFolio()));
        f.setFormaPago(DescriptionCatalog.findKey(x.getFormaPago(), PaymentFormCatalog.catalog));
        f.setCondicionesPago(StringUtils.trimToNull(x.getCondicionesDePago()));
        f.setTipoComprobante(tipo);
        f.setMetodoPago(DescriptionCatalog.findKey(x.getMetodoPago(), PaymentCatalog.REGISTRY));
        f.setCuentaPago(null);
        f.setLugarExpedicion(x.getLugarExpedicion());
        f.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getDescuento()));
        f.setMotivoDescuento("");
        f.setMoneda(StringUtils.trimToEmpty(x.getMoneda()));
        f.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTipoCambio()));
        f.setSubtotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getSubTotal()));
        f.setTotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTotal()));
        f.setTotalLetra("");
        f.setConfirmacion(StringUtils.trimToNull(x.getConfirmacion()));
        f.setXmlId(0);
        // The UUID is copied as the timbre gives it. Related and paid document UUIDs below are
        // upper-cased.
        f.setUuid(x.getComplemento().getTimbreFiscalDigital().getUuid());
        f.setImportado(true);
        f.setEnviado(null);
        f.setFoliosCfdiId(0);
        // NoCertificado is written both here and to noCertificado further down.
        f.setCertificadoEmisor(x.getNoCertificado());
        f.setDonatariaId(0);
        f.setDonatariaObjetoSocialId(0);
        f.setNominaId(0);
        f.setNominaFechaInicialPago(null);
        f.setNominaFechaFinalPago(null);
        f.setSello(x.getSello());
        f.setNoCertificado(x.getNoCertificado());
        f.setCertificado(x.getCertificado());
        f.setFolioFiscalOrig(null);
        f.setSerieFolioFiscalOrig(null);
        f.setFechaFolioFiscalOrig(null);
        f.setMontoFolioFiscalOrig(null);
        f.setEmisor(new PersonaDto());
        f.getEmisor().setNombre(StringUtils.trimToEmpty(x.getEmisor().getNombre()));
        f.getEmisor().setRfc(x.getEmisor().getRfc());
        f.getEmisor().setCurp("");
        f.setReceptor(new PersonaDto());
        f.getReceptor().setNombre(StringUtils.trimToEmpty(x.getReceptor().getNombre()));
        f.getReceptor().setRfc(x.getReceptor().getRfc());
        f.getReceptor().setCurp("");
        // The receptor's default use is copied from f.getUso(), so this line must stay after
        // setUso.
        f.getReceptor().setUsoPredeterminado(f.getUso());
        // Only the issuer's regime exists in CFDI 3.3, stored under "rf" as the 4.0 reader does.
        f.setExtra(new JSONObject().put("rf", DescriptionCatalog.findKey(x.getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog)).toString());
        // Each concept's getBase value goes to codigoSat, getRate to unidadSat, getAmount to the
        // line discount and getFactor to inmueblePredial.
        for (ConceptItem i : x.getConceptos()) {
            PartidaIngresoDto b = new PartidaIngresoDto();
            b.setCodigoSat(i.getBase());
            b.setUnidadSat(i.getRate());
            b.setCantidad(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getCantidad()));
            b.setCodigo(StringUtils.trimToNull(i.getNoIdentificacion()));
            b.setUnidad(StringUtils.trimToEmpty(i.getUnidad()));
            b.setDescripcion(i.getDescripcion());
            b.setComentarios(null);
            b.setCostoUnitario(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getValorUnitario()));
            b.setImporte(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getImporte()));
            // The line discount is parsed the same way as the other amounts, whatever that parse
            // does with an absent value.
            b.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getAmount()));
            b.setInmuebleId(0);
            b.setInmueblePredial(i.getFactor());
            b.setIeduId(0);
            // Stays null for a concept without an Impuestos node, so partidas can differ in
            // whether they carry tax JSON.
            b.setImpuestos(buildConceptoImpuestosJson(i));
            f.getPartidas().add(b);
        }
        // The relaciones list is created only when the node exists. Otherwise the DTO keeps
        // whatever default it has.
        if (x.getCfdiRelacionados() != null) {
            f.setRelaciones(new ArrayList<>());
            // The relation type is resolved once and shared by every related UUID, because 3.3
            // allows one type per document.
            String tipoRelacion = DescriptionCatalog.findKey(x.getCfdiRelacionados().getRelationType(), RelationTypeCatalog.catalog);
            // CFDI 3.3 has a single CfdiRelacionados node, so every UUID goes to group 1.
            for (String d : x.getCfdiRelacionados().getUuids()) {
                CfdiRelacionadoDto h = new CfdiRelacionadoDto();
                h.setTipoRelacion(tipoRelacion);
                // Upper-casing gives the stored UUID one case whatever case the XML used.
                h.setDestinoUuid(d.toUpperCase());
                h.setGrupo(1);
                f.getRelaciones().add(h);
            }
        }
        // Built after the partidas but independent of them. It reads the document Impuestos and
        // the local-tax complement directly from x.
        f.setImpuestos(buildImpuestosJson(x));
        if (x.getComplemento() != null && x.getComplemento().getNominas() != null) {
            // readNominas writes its results into f, so it runs after the header fields are set.
            CfdiMapper.readNominas(x.getComplemento().getNominas(), f);
        }
        // One PagoIngresoDto is built per Pago, in XML order. Every local id is 0 because nothing
        // is linked to stored records yet.
        if (x.getComplemento() != null && x.getComplemento().getPagos() != null) {
            f.setPagos(new ArrayList<PagoIngresoDto>());
            for (Pago a : x.getComplemento().getPagos().getPagoList()) {
                PagoIngresoDto b = new PagoIngresoDto();
                b.setIngresoId(0);
                b.setFechaPago(FormatUtils.parse(FormatUtils.TimestampSatFormat, a.getFechaPago()));
                b.setFormaPago(DescriptionCatalog.findKey(a.getFormaDePagoP(), PaymentFormCatalog.catalog));
                b.setMoneda(a.getMonedaP());
                b.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getTipoCambioP()));
                b.setMonto(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getMonto()));
                b.setNumeroOperacion(StringUtils.trimToEmpty(a.getNumOperacion()));
                b.setCuentaEmisorId(0);
                // Blank bank data becomes null, so "no account" is a single value rather than null
                // or "".
                b.setCuentaEmisorCuenta(StringUtils.trimToNull(a.getCtaOrdenante()));
                b.setCuentaEmisorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaOrd()));
                b.setCuentaEmisorBancoNombre(StringUtils.trimToNull(a.getNomBancoOrdExt()));
                b.setCuentaReceptorId(0);
                b.setCuentaReceptorCuenta(StringUtils.trimToNull(a.getCtaBeneficiario()));
                b.setCuentaReceptorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaBen()));
                // TipoCadPago is mapped through the SPEI transfer registry. The certificate, chain
                // and seal are kept as trimmed text or null.
                b.setTipoCadena(DescriptionCatalog.findKey(a.getTipoCadPago(), SpeiCatalog.TRANSFER_REGISTRY));
                b.setCertificadoPago(StringUtils.trimToNull(a.getCertPago()));
                b.setCadenaPago(StringUtils.trimToNull(a.getCadPago()));
                b.setSelloPago(StringUtils.trimToNull(a.getSelloPago()));
                // movs is created only when there is at least one DoctoRelacionado. A Pago with
                // none leaves the DTO's default list.
                if (a.getDoctoRelacionados() != null && a.getDoctoRelacionados().size() > 0) {
                    b.setMovs(new ArrayList<MovimientoPagoIngresoDto>());
                    for (DoctoRelacionado c : a.getDoctoRelacionados()) {
                        MovimientoPagoIngresoDto d = new MovimientoPagoIngresoDto();
                        d.setPagoIngresoId(0);
                        d.setIngresoId(0);
                        d.setIngresoModalidad(null);
                        // StringUtils.upperCase returns null for null, so a missing IdDocumento
                        // stays null instead of throwing.
                        d.setIngresoUuid(StringUtils.upperCase(c.getIdDocumento()));
                        d.setIngresoSerie(c.getSerie());
                        d.setIngresoFolio(c.getFolio());
                        d.setIngresoMoneda(c.getMonedaDR());
                        // TipoCambioDR is the 3.3 name of the 4.0 EquivalenciaDR.
                        d.setTipoCambio(c.getTipoCambioDR() != null ? FormatUtils.parse(FormatUtils.ExcelFormat, c.getTipoCambioDR()) : null);
                        // NumParcialidad "2" gives 2, and an absent one counts as the first
                        // installment. Text that is not an integer throws NumberFormatException
                        // and aborts the whole conversion.
                        d.setParcialidad(c.getNumParcialidad() != null ? Integer.parseInt(c.getNumParcialidad()) : 1);
                        // Absent balances and amounts default to ZERO rather than null, so later
                        // arithmetic on a movement never meets a null.
                        d.setSaldoAnterior(c.getImpSaldoAnt() != null ? NumericUtils.newBg(c.getImpSaldoAnt()) : NumericUtils.ZERO);
                        d.setImportePagado(c.getImpPagado() != null ? NumericUtils.newBg(c.getImpPagado()) : NumericUtils.ZERO);
                        d.setSaldoInsoluto(c.getImpSaldoInsoluto() != null ? NumericUtils.newBg(c.getImpSaldoInsoluto()) : NumericUtils.ZERO);
                        b.getMovs().add(d);
                    }
                }
                f.getPagos().add(b);
            }
        }
        return f;
    }

    /**
     * Reads a received CFDI 3.3 into an egreso DTO. The XML's emisor becomes the persona of the
     * record. The TimbreFiscalDigital must be present.
     */
    public static FacturacionEgresoDto toEgresoDto(Comprobante x) {
        if (x == null) {
            throw new NullPointerException("cfd is null");
        }
        FacturacionEgresoDto f = new FacturacionEgresoDto();
        f.setModalidad("CFDI 3.3");
        // In an expense record the XML emisor is the counterpart, so its RFC and name fill the
        // persona fields.
        f.setPersonaRfc(x.getEmisor().getRfc());
        f.setPersonaNombre(StringUtils.trimToEmpty(x.getEmisor().getNombre()));
        f.setUso(DescriptionCatalog.findKey(x.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog));
        f.setStatus("Pendiente");
        f.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, x.getFecha()));
        f.setSerie(StringUtils.trimToEmpty(x.getSerie()));
        f.setFolio(StringUtils.trimToEmpty(x.getFolio()));
        f.setFormaPago(DescriptionCatalog.findKey(x.getFormaPago(), PaymentFormCatalog.catalog));
        f.setCondicionesPago(StringUtils.trimToNull(x.getCondicionesDePago()));
        // No categoria is worked out on this path. Only the comprobante type description is
        // stored.
        f.setTipoComprobante(MovementTypes.catalog.find(x.getTipoDeComprobante()).getDescription());
        f.setMetodoPago(DescriptionCatalog.findKey(x.getMetodoPago(), PaymentCatalog.REGISTRY));
        f.setCuentaPago(null);
        // Trimmed here, while the income path copies LugarExpedicion unchanged.
        f.setLugarExpedicion(StringUtils.trimToEmpty(x.getLugarExpedicion()));
        f.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getDescuento()));
        f.setMotivoDescuento("");
        f.setMoneda(StringUtils.trimToEmpty(x.getMoneda()));
        f.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTipoCambio()));
        f.setSubtotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getSubTotal()));
        f.setTotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTotal()));
        f.setEgresoOriginalId(0);
        f.setXmlId(0);
        // Same timbre read as in toIngresoDto, with the UUID stored unchanged.
        f.setUuid(x.getComplemento().getTimbreFiscalDigital().getUuid());
        f.setFechaCancelacion(null);
        f.setContabilidad(null);
        f.setStatusBanco(null);
        f.setTipoDocumento(null);
        // The issuer's regime goes under "rf", the same JSON shape as the income path.
        f.setExtra(new JSONObject().put("rf", DescriptionCatalog.findKey(x.getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog)).toString());
        f.setSello(x.getSello());
        f.setNoAprobacion(0);
        f.setAnoAprobacion(0);
        f.setNoCertificado(x.getNoCertificado());
        f.setCertificado(x.getCertificado());
        f.setFolioFiscalOrig(null);
        f.setSerieFolioFiscalOrig(null);
        f.setFechaFolioFiscalOrig(null);
        f.setMontoFolioFiscalOrig(null);
        f.setEmisor(new PersonaDto());
        f.getEmisor().setNombre(StringUtils.trimToEmpty(x.getEmisor().getNombre()));
        f.getEmisor().setRfc(x.getEmisor().getRfc());
        f.getEmisor().setCurp("");
        f.setReceptor(new PersonaDto());
        f.getReceptor().setNombre(StringUtils.trimToEmpty(x.getReceptor().getNombre()));
        f.getReceptor().setRfc(x.getReceptor().getRfc());
        f.getReceptor().setCurp("");
        // Concept fields are mapped as in toIngresoDto, minus the income-only comentarios,
        // inmueble id and iedu id.
        for (ConceptItem i : x.getConceptos()) {
            PartidaEgresoDto b = new PartidaEgresoDto();
            b.setCodigoSat(i.getBase());
            b.setUnidadSat(i.getRate());
            b.setCodigo(StringUtils.trimToNull(i.getNoIdentificacion()));
            b.setCantidad(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getCantidad()));
            b.setUnidad(StringUtils.trimToEmpty(i.getUnidad()));
            b.setDescripcion(i.getDescripcion());
            b.setCostoUnitario(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getValorUnitario()));
            b.setImporte(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getImporte()));
            b.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getAmount()));
            b.setInmueblePredial(i.getFactor());
            b.setImpuestos(buildConceptoImpuestosJson(i));
            f.getPartidas().add(b);
        }
        // Related UUIDs are upper-cased, share one relation type and all go to group 1, as on the
        // income path.
        if (x.getCfdiRelacionados() != null) {
            f.setRelaciones(new ArrayList<>());
            String tipoRelacion = DescriptionCatalog.findKey(x.getCfdiRelacionados().getRelationType(), RelationTypeCatalog.catalog);
            for (String d : x.getCfdiRelacionados().getUuids()) {
                CfdiRelacionadoDto h = new CfdiRelacionadoDto();
                h.setTipoRelacion(tipoRelacion);
                h.setDestinoUuid(d.toUpperCase());
                h.setGrupo(1);
                f.getRelaciones().add(h);
            }
        }
        f.setImpuestos(buildImpuestosJson(x));
        // Only payments are read here. A nomina complement is not passed to CfdiMapper on this
        // path.
        if (x.getComplemento() != null && x.getComplemento().getPagos() != null) {
            f.setPagos(new ArrayList<PagoEgresoDto>());
            for (Pago a : x.getComplemento().getPagos().getPagoList()) {
                PagoEgresoDto b = new PagoEgresoDto();
                b.setEgresoId(0);
                b.setFechaPago(FormatUtils.parse(FormatUtils.TimestampSatFormat, a.getFechaPago()));
                b.setFormaPago(DescriptionCatalog.findKey(a.getFormaDePagoP(), PaymentFormCatalog.catalog));
                b.setMoneda(a.getMonedaP());
                b.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getTipoCambioP()));
                b.setMonto(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getMonto()));
                b.setNumeroOperacion(StringUtils.trimToEmpty(a.getNumOperacion()));
                b.setCuentaEmisorId(0);
                b.setCuentaEmisorCuenta(StringUtils.trimToNull(a.getCtaOrdenante()));
                b.setCuentaEmisorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaOrd()));
                b.setCuentaEmisorBancoNombre(StringUtils.trimToNull(a.getNomBancoOrdExt()));
                b.setCuentaReceptorId(0);
                b.setCuentaReceptorCuenta(StringUtils.trimToNull(a.getCtaBeneficiario()));
                b.setCuentaReceptorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaBen()));
                b.setTipoCadena(DescriptionCatalog.findKey(a.getTipoCadPago(), SpeiCatalog.TRANSFER_REGISTRY));
                b.setCertificadoPago(StringUtils.trimToNull(a.getCertPago()));
                b.setCadenaPago(StringUtils.trimToNull(a.getCadPago()));
                b.setSelloPago(StringUtils.trimToNull(a.getSelloPago()));
                if (a.getDoctoRelacionados() != null && a.getDoctoRelacionados().size() > 0) {
                    b.setMovs(new ArrayList<MovimientoPagoEgresoDto>());
                    for (DoctoRelacionado c : a.getDoctoRelacionados()) {
                        MovimientoPagoEgresoDto d = new MovimientoPagoEgresoDto();
                        d.setPagoEgresoId(0);
                        d.setEgresoId(0);
                        // Filled from each DoctoRelacionado the same way as the income movements,
                        // including the defaults for parcialidad and balances.
                        d.setEgresoUuid(StringUtils.upperCase(c.getIdDocumento()));
                        d.setEgresoSerie(c.getSerie());
                        d.setEgresoFolio(c.getFolio());
                        d.setEgresoMoneda(c.getMonedaDR());
                        d.setTipoCambio(c.getTipoCambioDR() != null ? FormatUtils.parse(FormatUtils.ExcelFormat, c.getTipoCambioDR()) : null);
                        d.setParcialidad(c.getNumParcialidad() != null ? Integer.parseInt(c.getNumParcialidad()) : 1);
                        d.setSaldoAnterior(c.getImpSaldoAnt() != null ? NumericUtils.newBg(c.getImpSaldoAnt()) : NumericUtils.ZERO);
                        d.setImportePagado(c.getImpPagado() != null ? NumericUtils.newBg(c.getImpPagado()) : NumericUtils.ZERO);
                        d.setSaldoInsoluto(c.getImpSaldoInsoluto() != null ? NumericUtils.newBg(c.getImpSaldoInsoluto()) : NumericUtils.ZERO);
                        b.getMovs().add(d);
                    }
                }
                f.getPagos().add(b);
            }
        }
        return f;
    }

    /**
     * Document-level taxes in the JSON shape of the 4.0 reader. Document retenciones carry
     * neither base nor rate. Returns null when there are no taxes at all.
     */
    private static String buildImpuestosJson(Comprobante x) {
        // One object collects traslados, retenciones and local taxes, so the pos numbering carries
        // on across all three groups.
        JSONObject json = new JSONObject();
        if (x.getImpuestos() != null && x.getImpuestos().getTraslados() != null) {
            for (TransferTax a : x.getImpuestos().getTraslados()) {
                // A null base makes putTraslado leave out "b", because document traslados carry no
                // base.
                putTraslado(json, null, a.getTax(), a.getFactorType(), a.getRate(), a.getAmount());
            }
        }
        if (x.getImpuestos() != null && x.getImpuestos().getRetenciones() != null) {
            for (Retencion a : x.getImpuestos().getRetenciones()) {
                // siglas is the catalog description of the tax code, used both in the entry and in
                // its display name.
                String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
                JSONObject j = new JSONObject();
                j.put("s", siglas);
                // pos is one more than the entries already stored. After two traslados, the first
                // retención gets pos 3.
                j.put("pos", json.length() + 1);
                j.put("t", "Retension");
                // "l" is false for every entry built in this class.
                j.put("l", false);
                j.put("v", SatUtil.parseDecimal(a.getImporte()));
                // The name is built without a percentage. A second retención of the same tax
                // yields the same name, and json.put replaces the earlier entry.
                json.put(CfdiReportUtils.taxDisplayName("Retension", siglas, null), j);
            }
        }
        if (x.getComplemento() != null && x.getComplemento().getImpuestosLocales() != null) {
            // Local taxes are appended by CfdiMapper into the same object, after the federal ones.
            CfdiMapper.putImpuestosLocales(json, x.getComplemento().getImpuestosLocales());
        }
        // A comprobante with no federal or local taxes returns null, not "{}".
        return json.length() > 0 ? json.toString() : null;
    }

    /**
     * The taxes of one concept; null when the concept has no Impuestos node.
     */
    private static String buildConceptoImpuestosJson(ConceptItem x) {
        // Returning null here lets callers tell a concept with no Impuestos node from one with an
        // empty node.
        if (x.getTaxes() == null) {
            return null;
        }
        // A fresh object per concept, so pos starts at 1 for each concept.
        JSONObject json = new JSONObject();
        if (x.getTaxes().getTraslados() != null) {
            for (ConceptTransferTax a : x.getTaxes().getTraslados()) {
                putTraslado(json, a.getBase(), a.getTax(), a.getFactorType(), a.getRate(), a.getAmount());
            }
        }
        if (x.getTaxes().getRetenciones() != null) {
            for (ConceptoRetencion a : x.getTaxes().getRetenciones()) {
                String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
                // Parsed before the branch so the cuota path can keep the value as it is.
                BigDecimal porcentaje = SatUtil.parseDecimal(a.getTasaOCuota());
                // A Tasa rate is scaled to a percentage; any other factor is kept as a cuota.
                String tipo;
                if (TaxFactor.RATE.getName().equals(a.getTipoFactor())) {
                    tipo = "Retension";
                    // A Tasa of 0.100000 is stored as por 10. The same scaled value is passed to
                    // taxDisplayName.
                    porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, porcentaje);
                } else {
                    tipo = "RetencionCuota";
                }
                JSONObject j = new JSONObject();
                j.put("b", SatUtil.parseDecimal(a.getBase()));
                j.put("s", siglas);
                // Retenciones follow the traslados, so their pos continues after the last
                // transferred tax.
                j.put("pos", json.length() + 1);
                j.put("por", porcentaje);
                j.put("t", tipo);
                j.put("l", false);
                j.put("v", SatUtil.parseDecimal(a.getImporte()));
                // Unlike document retenciones, the name includes the percentage, so one tax at two
                // rates yields two separate entries.
                json.put(CfdiReportUtils.taxDisplayName(tipo, siglas, porcentaje), j);
            }
        }
        // An Impuestos node with neither traslados nor retenciones gives "{}" here, unlike
        // buildImpuestosJson, which returns null.
        return json.toString();
    }

    /**
     * One transferred tax. TasaOCuota is a fraction in the XML and a percentage in the JSON, so
     * 0.160000 becomes 16; exento entries keep only their base. A null base leaves out "b".
     */
    private static void putTraslado(JSONObject json, String base, String impuesto, String tipoFactor, String tasaOCuota, String importe) {
        // The catalog lookup runs for every factor type, including Exento.
        String siglas = TaxTypeCatalog.catalog.find(impuesto).getDescription();
        String tipo;
        BigDecimal porcentaje;
        BigDecimal valor;
        // Factor names are compared by equals, so a null or unknown tipoFactor falls to the cuota
        // branch.
        if (TaxFactor.RATE.getName().equals(tipoFactor)) {
            tipo = "Traslado";
            porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, SatUtil.parseDecimal(tasaOCuota));
            valor = SatUtil.parseDecimal(importe);
        } else if (TaxFactor.EXEMPT.getName().equals(tipoFactor)) {
            tipo = "TrasladoExento";
            porcentaje = NumericUtils.ZERO;
            valor = NumericUtils.ZERO;
        } else {
            tipo = "TrasladoCuota";
            // A cuota is a fixed amount per unit rather than a fraction, so it is not scaled. 1.5
            // stays 1.5.
            porcentaje = SatUtil.parseDecimal(tasaOCuota);
            valor = SatUtil.parseDecimal(importe);
        }
        JSONObject j = new JSONObject();
        if (base != null) {
            j.put("b", SatUtil.parseDecimal(base));
        }
        j.put("s", siglas);
        // pos is counted before this entry is put, so the first tax in an empty object gets 1.
        j.put("pos", json.length() + 1);
        j.put("por", porcentaje);
        j.put("t", tipo);
        j.put("l", false);
        j.put("v", valor);
        // The display name is the JSON key. A later tax with the same type, siglas and percentage
        // overwrites this entry.
        json.put(CfdiReportUtils.taxDisplayName(tipo, siglas, porcentaje), j);
    }
}
