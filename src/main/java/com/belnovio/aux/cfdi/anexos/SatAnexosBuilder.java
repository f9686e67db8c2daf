/*
 * Turns one Comprobante, its Pagos complement and a parsed header document into a new jsoup
 * document rooted at modeloDatos. That document is made of entidad elements, each holding
 * propiedad children or numbered fila rows. A single method writes the sections in a fixed order:
 * first the invoice sections FAC01 to FAC14, then the payment sections REP_1 to REP_7 and REP_IMP.
 * The invoice sections come from the comprobante header, the receptor, the related CFDIs, the
 * first concept and tags read from the header document. Every field goes through one local helper
 * that turns a FieldSet into a propiedad. The later payment sections are filled from lists
 * gathered while earlier ones are written, and random GUIDs written on both sides tie each payment
 * row to its related-document and tax rows, so the order must stay as it is.
 */
package com.belnovio.aux.cfdi.anexos;

import com.belnovio.aux.catalog.CurrencyCodes;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoCFDI40;
import com.belnovio.cfdi.pagos20.DoctoRelacionado;
import com.belnovio.cfdi.pagos20.DoctoRelacionadoImpuestoTrasladoDR;
import com.belnovio.cfdi.pagos20.DoctoRelacionadoRetencion20;
import com.belnovio.cfdi.pagos20.Pago20;
import com.belnovio.cfdi.pagos20.PagoImpuestoTrasladoP;
import com.belnovio.cfdi.pagos20.PagoRetencion20;
import com.belnovio.certs.CfdiXml;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Has no fields, so each call to process builds and returns its own document and nothing carries
 * over between calls.
 */
public class SatAnexosBuilder implements DocumentProcessor {
    /**
     * Preconditions the body relies on: the receptor, emisor, complemento, its pagos and totales
     * must be non-null. The conceptos list must hold at least one item, and the receptor RFC must
     * be non-null for the length checks. xmlDocument must contain every header tag read for FAC09,
     * because jsoup's selectFirst returns null when nothing matches and the following text() call
     * would then throw.
     */
    @Override
    public Document process(Comprobante comprobante, HttpClientApi httpClient,
                            Document xmlDocument) {
        // The four containers appended right after modeloDatos get no content in this method. They
        // come before every entidad, so their position in the output is fixed ahead of all
        // sections.
        var document = CfdiXml.newDocument();
        var modeloDatos = document.appendElement("modeloDatos");
        modeloDatos.appendElement("relacionesGrid");
        modeloDatos.appendElement("calculos");
        modeloDatos.appendElement("SubRegimenes");
        modeloDatos.appendElement("ClabesBancarias");
        // Agrega una "propiedad" al elemento padre con los datos del campo
        BiFunction<Element, FieldSet, Element> pAux = (parent, field) -> {
            // Returns the new propiedad so callers can chain more attributes, such as etiqueta,
            // onto the same element. id takes the field name and claveinformativa the label.
            // visible and clave are written only when the FieldSet carries them, so fields built
            // without an extra have no clave attribute at all.
            var result = parent.appendElement("propiedad");
            result.attr("id", field.name);
            if (field.visible != null) {
                result.attr("visible", field.visible);
            }
            result.attr("claveinformativa", field.label);
            if (field.extra != null) {
                result.attr("clave", field.extra);
            }
            // Text is set only when the value has non-whitespace content. For null, an empty
            // string or blanks, the propiedad stays empty. A value such as " 12 " passes the test
            // and is written as given, without trimming.
            if (StringUtils.trimToNull(field.value) != null) {
                result.text(field.value);
            }
            return result;
        };
        // The Complementos entidad comes first and lists REP as parent with the children string
        // "REP|". After it, the SAT_ANEXOS entidades follow with ids 1350001 to 1350014 (no
        // 1350011), then 1560001 to 1560006, and 9999999 last.
        var ent = modeloDatos.appendElement("entidad").attr("id", "Complementos");
        ent.appendElement("propiedad").attr("padre", "REP").attr("hijos", "REP|");
        // FAC01 Seccion 1
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350001")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC01").attr("grid", "1");
        // FAC02 Seccion 2
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350002")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC02");
        // FAC02 is filled from fixed values, not from the comprobante amounts. Subtotal and Total
        // are written as "0", while Descuento and both tax totals get no text.
        pAux.apply(ent, FieldSet.ofFlag("FAC055", true, "Subtotal", "0"));
        pAux.apply(ent, FieldSet.ofFlag("FAC056", true, "Descuento", null));
        pAux.apply(ent, FieldSet.ofFlag("FAC057", true, "ImpuestosTrasladados", null));
        pAux.apply(ent, FieldSet.ofFlag("FAC058", true, "ImpuestosRetenidos", null));
        pAux.apply(ent, FieldSet.ofFlag("FAC059", true, "Total", "0"));
        // FAC03 Seccion 3
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350003")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC03");
        // The receptor RFC is compared with two fixed RFC values. A match with the first sets
        // general, a match with the second sets extranjero, and any other RFC, null included,
        // leaves nacional true. Exactly one of the three flags is true, and they choose below
        // between the RFC, the fiscal residence or fixed values.
        boolean general = "XAXX010101000".equals(comprobante.getReceptor().getRfc());
        boolean extranjero = "XEXX010101000".equals(comprobante.getReceptor().getRfc());
        boolean nacional = !general && !extranjero;
        // The currency code goes here as Moneda, while FAC001Descrip further down carries its
        // CurrencyCodes description; FAC099 and FAC001Clave are written empty.
        pAux.apply(ent, FieldSet.ofFlag("FAC001", false, "Moneda", comprobante.getMoneda()));
        pAux.apply(ent, FieldSet.ofFlag("FAC002", true, "TipoCambio",
                comprobante.getTipoCambio()));
        pAux.apply(ent, FieldSet.ofFlag("FAC003", true, "Serie", comprobante.getSerie()));
        pAux.apply(ent, FieldSet.ofFlag("FAC004", true, "Folio", comprobante.getFolio()));
        pAux.apply(ent,
                FieldSet.ofFlag("FAC005", false, "Confirmación", comprobante.getConfirmacion()));
        pAux.apply(ent, FieldSet.ofFlag("FAC006", true, "CondicionesdePago",
                comprobante.getCondicionesDePago()));
        // RFC text is written only for nacional receptors. For either fixed RFC the value is null,
        // so the propiedad has no text.
        pAux.apply(ent,
                FieldSet.ofFlag("FAC007", true, "RFC", nacional ? comprobante.getReceptor().getRfc() : null));
        pAux.apply(ent, FieldSet.ofFlag("FAC008", true, "RazónSocial",
                comprobante.getReceptor().getNombre()));
        pAux.apply(ent, FieldSet.ofFlag("FAC009", false, "UsoFactura", comprobante.getReceptor().getUsoCfdi()));
        pAux.apply(ent, FieldSet.ofFlag("FAC010", false, "CodigoPostal", null));
        pAux.apply(ent, FieldSet.ofFlag("FAC011", false, "NumeroRegistro", null));
        // A non-null related-CFDI list gives "true" even when it is empty; only a null list gives
        // "false". FAC05 below uses the same null test to decide whether it writes rows.
        pAux.apply(ent, FieldSet.ofFlag("FAC066", false, "FacturasRelacionadas",
                comprobante.getCfdiRelacionados() != null ? "true" : "false"));
        // Extranjero receptors get their fiscal residence here; every other receptor gets "-1".
        // AuxPaisRF below applies the same test but leaves its text empty instead of writing "-1".
        pAux.apply(ent, FieldSet.ofFlag("FAC075", false, "PaisResidenciaFiscal",
                extranjero ? comprobante.getReceptor().getResidenciaFiscal() : "-1"));
        // The tax registration number is copied only for extranjero receptors; nacional and
        // general receptors leave ClaveIdentidadFiscal empty.
        pAux.apply(ent, FieldSet.ofFlag("FAC076", false, "ClaveIdentidadFiscal",
                extranjero ? comprobante.getReceptor().getNumRegIdTrib() : null));
        // For nacional receptors FAC085 and FAC085Descrip both hold "Otro". For either fixed RFC
        // they hold that RFC itself, so a receptor whose RFC matches the second fixed value gets
        // that RFC in both fields.
        pAux.apply(ent, FieldSet.ofFlag("FAC085", false, "FAC085",
                nacional ? "Otro" : comprobante.getReceptor().getRfc()));
        // When Exportacion equals the name of the notApplicable catalog entry, the propiedad has
        // no text. Any other value, null included, writes "true".
        pAux.apply(ent, FieldSet.ofFlag("FAC086", true, "FAC086",
                DispositionTypeCatalog.notApplicable.getName().equals(comprobante.getExportacion()) ? null :
                        "true"));
        // The same uso CFDI code is written under both UsoFacturaMoral and UsoFacturaFisica. Only
        // the Fisica one also gets its ExpenseTypeCatalog description as etiqueta.
        pAux.apply(ent, FieldSet.ofFlag("UsoFacturaMoral", false, "UsoFacturaMoral", comprobante.getReceptor().getUsoCfdi()));
        pAux.apply(ent, FieldSet.ofFlag("UsoFacturaFisica", false, "UsoFacturaFisica", comprobante.getReceptor().getUsoCfdi()))
                .attr("etiqueta", DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(),
                        ExpenseTypeCatalog.catalog));
        pAux.apply(ent, FieldSet.ofFlag("ExisteRFC", false, "ExisteRFC", "true"));
        pAux.apply(ent, FieldSet.ofFlag("AuxPaisRF", false, "AuxPaisRF",
                extranjero ? comprobante.getReceptor().getResidenciaFiscal() : null));
        pAux.apply(ent, FieldSet.ofFlag("FAC099", false, "AuxMOneda", null));
        pAux.apply(ent, FieldSet.ofFlag("FAC001Clave", false, "MonedaClave", null));
        pAux.apply(ent, FieldSet.ofFlag("FAC001Descrip", true, "MonedaDescrip",
                DescriptionCatalog.findDescription(comprobante.getMoneda(),
                        CurrencyCodes.registry)));
        pAux.apply(ent, FieldSet.ofFlag("FAC085Descrip", true, "FAC085Descrip",
                nacional ? "Otro" : comprobante.getReceptor().getRfc()));
        pAux.apply(ent, FieldSet.ofFlag("FAC009Descrip", false, "FAC009Descrip",
                DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(),
                        ExpenseTypeCatalog.catalog)));
        // The flag depends on the receptor RFC length. A 12-character RFC flags the Moral
        // description and not the Fisica one, and any other length does the reverse, so exactly
        // one of the pair is flagged. A null RFC throws a NullPointerException at length().
        pAux.apply(ent,
                FieldSet.ofFlag("UsoFacturaMoralDescrip", comprobante.getReceptor().getRfc().length() == 12,
                        "UsoFacturaMoralDescrip",
                        DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(),
                                ExpenseTypeCatalog.catalog)));
        pAux.apply(ent,
                FieldSet.ofFlag("UsoFacturaFisicaDescrip", comprobante.getReceptor().getRfc().length() != 12,
                        "UsoFacturaFisicaDescrip",
                        DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(),
                                ExpenseTypeCatalog.catalog)));
        // From here to the end of FAC03, most propiedad entries are written with no text. Only a
        // few carry values: AUXAPPTYPE "0", esRegimenCorrecto and AuxValidaRazon "true", and the
        // fiscal residence and regime fields taken from the receptor.
        pAux.apply(ent, FieldSet.ofFlag("TieneComercioExterior", false,
                "TieneComercioExterior",
                null));
        pAux.apply(ent,
                FieldSet.ofFlag("FACRegistrarDocumento", false,
                        "FACRegistrarDocumento",
                        null));
        pAux.apply(ent,
                FieldSet.ofFlag("AUXAPPTYPE", false,
                        "AUXAPPTYPE",
                        "0"));
        pAux.apply(ent, FieldSet.ofFlag("FAC101", true,
                "ResidenciaFiscal",
                comprobante.getReceptor().getResidenciaFiscal()));
        pAux.apply(ent,
                FieldSet.ofFlag("FAC102", false,
                        "NumRegIdTrib",
                        null));
        // FAC103 carries the TaxRegimeCatalog description of the receptor regime. AuxFAC103 below
        // carries the raw code under the same label, so both forms are present.
        pAux.apply(ent, FieldSet.ofFlag("FAC103", true,
                "RegimenFiscalReceptor",
                DescriptionCatalog.findDescription(comprobante.getReceptor().getRegimenFiscal(),
                        TaxRegimeCatalog.catalog)));
        pAux.apply(ent, FieldSet.ofFlag("FAC105", false,
                "DomicilioFiscalReceptor", null));
        pAux.apply(ent, FieldSet.ofFlag("FAC111", false,
                "FAC111", null));
        pAux.apply(ent, FieldSet.ofFlag("NumeroGuiaIdentificacion", false,
                "NumeroGuiaIdentificacion", null));
        pAux.apply(ent,
                FieldSet.ofFlag("PesoGuiaIdentificacion", false,
                        "PesoGuiaIdentificacion", null));
        pAux.apply(ent, FieldSet.ofFlag("CantidadTransporta", false,
                "CantidadTransporta", null));
        pAux.apply(ent, FieldSet.ofFlag("PesoBruto", false,
                "PesoBruto", null));
        pAux.apply(ent, FieldSet.ofFlag("PesoNeto", false,
                "PesoNeto", null));
        pAux.apply(ent, FieldSet.ofFlag("PesoTara", false,
                "PesoTara", null));
        pAux.apply(ent, FieldSet.ofFlag("CantidadMercancia", false,
                "CantidadMercancia", null));
        pAux.apply(ent, FieldSet.ofFlag("PesoEnKg", false,
                "PesoEnKg", null));
        pAux.apply(ent, FieldSet.ofFlag("PesoNetoTotal", false,
                "PesoNetoTotal", null));
        pAux.apply(ent, FieldSet.ofFlag("PesoBrutoTotal", false,
                "PesoBrutoTotal", null));
        pAux.apply(ent, FieldSet.ofFlag("TotalDistRec", false,
                "TotalDistRec", null));
        pAux.apply(ent, FieldSet.ofFlag("CargoPorTasacion", false,
                "CargoPorTasacion", null));
        pAux.apply(ent, FieldSet.ofFlag("ValorPrimaSeguro", false,
                "ValorPrimaSeguro", null));
        pAux.apply(ent, FieldSet.ofFlag("EsMaterialPeligroso", false,
                "EsMaterialPeligroso", null));
        pAux.apply(ent, FieldSet.ofFlag("AuxFAC103", false,
                "RegimenFiscalReceptor",
                comprobante.getReceptor().getRegimenFiscal()));
        pAux.apply(ent, FieldSet.ofFlag("esRegimenCorrecto", false,
                "esRegimenCorrecto",
                "true"));
        pAux.apply(ent, FieldSet.ofFlag("AuxCmpCarta", false,
                "AuxCmpCarta",
                null));
        pAux.apply(ent, FieldSet.ofFlag("AuxCmpComercioExterior", false,
                "AuxCmpComercioExterior",
                null));
        pAux.apply(ent, FieldSet.ofFlag("AuxTasaOCuota", false,
                "AuxTasaOCuota", "66.506200"));
        pAux.apply(ent, FieldSet.ofFlag("RetencionLRFC", false,
                "RetencionLRFC", null));
        pAux.apply(ent, FieldSet.ofFlag("AuxValidaRazon", false,
                "AuxValidaRazon",
                "true"));
        pAux.apply(ent, FieldSet.ofFlag("AuxCuentaPredial", false,
                "AuxCuentaPredial",
                null));
        // FAC04 Seccion 4
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350004")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC04").attr("grid", "1");
        // FAC05 Seccion 5
        var x5 = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350005")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC05").attr("grid", "1");
        // FAC05 gets one fila per related-CFDI group, numbered from 1, with identificador and
        // orden equal. numeroelementos is the group count. With a null list the entidad keeps its
        // grid attribute but has no count and no rows.
        if (comprobante.getCfdiRelacionados() != null) {
            x5.attr("numeroelementos", Integer.toString(comprobante.getCfdiRelacionados().size()));
            int c = 0;
            for (var rel : comprobante.getCfdiRelacionados()) {
                // A group with more than one UUID stops the whole build with a RuntimeException,
                // so no partial document is returned. An empty UUID list fails at get(0) instead.
                if (rel.getUuids().size() > 1) {
                    throw new RuntimeException(
                            "El servicio del SAT solo soporta un CFDI relacionado en cada grupo");
                }
                c++;
                var cr = x5.appendElement("fila").attr("identificador", Integer.toString(c))
                        .attr("orden", Integer.toString(c));
                pAux.apply(cr, FieldSet.of("FAC068", "FolioFiscal", rel.getUuids().get(0)));
                // The relation type code becomes the text, and its RelationTypeCatalog description
                // becomes the etiqueta of the same propiedad.
                pAux.apply(cr, FieldSet.of("FAC067", "FAC067", rel.getTipoRelacion()))
                        .attr("etiqueta", DescriptionCatalog.findDescription(rel.getTipoRelacion(),
                                RelationTypeCatalog.catalog));
            }
        }
        // FAC06 Seccion 6
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350006")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC06");
        // FAC06 takes the emisor regime, the place of issue, the issue date, the voucher type and
        // the Exportacion value from the comprobante. The remaining FAC06 fields carry fixed text
        // or no text.
        pAux.apply(ent, FieldSet.ofFlag("regimen", false, "regimen", comprobante.getEmisor().getRegimenFiscal()));
        pAux.apply(ent, FieldSet.ofFlag("cp", true, "cp", comprobante.getLugarExpedicion()));
        // StringUtils.substring keeps at most the first ten characters, which is the yyyy-MM-dd
        // part of a yyyy-MM-ddTHH:mm:ss value. A shorter string passes through whole, and null
        // stays null, which leaves the field empty.
        pAux.apply(ent, FieldSet.ofFlag("fechaEmision", true, "FechaEmision",
                StringUtils.substring(comprobante.getFecha(), 0, 10)));
        pAux.apply(ent, FieldSet.ofFlag("tipodeFactura", false, "tipodeFactura",
                comprobante.getTipoDeComprobante()));
        pAux.apply(ent, FieldSet.ofFlag("formadePago", false, "formadePago",
                "01"));
        pAux.apply(ent, FieldSet.ofFlag("metododePago", false, "metododePago",
                "PUE"));
        pAux.apply(ent, FieldSet.ofFlag("emisorRfc", false, "emisorRfc",
                "ASE901221SM4"));
        pAux.apply(ent, FieldSet.ofFlag("AjaxPs", false, "AjaxPs",
                null));
        pAux.apply(ent, FieldSet.ofFlag("AjaxRegimen", false, "AjaxRegimen",
                null));
        pAux.apply(ent, FieldSet.ofFlag("AuxFecha", false, "AuxFecha",
                "^[0?[1-9]|1[012]]{4}-[0?[1-9]|[12][0-9]|3[01]]$"));
        pAux.apply(ent, FieldSet.ofFlag("AuxTipopFactura", false, "AuxTipopFactura",
                null));
        pAux.apply(ent, FieldSet.ofFlag("LCO", false, "LCO",
                "1"));
        pAux.apply(ent, FieldSet.ofFlag("marcaCP", false, "marcaCP",
                "0"));
        pAux.apply(ent, FieldSet.ofFlag("Exportacion", false, "Exportacion",
                comprobante.getExportacion()));
        // fac07
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350007")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC07").attr("grid", "1");
        // fac08
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350008")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC08");
        pAux.apply(ent, FieldSet.ofFlag("UrlLlamada", false, "UrlLlamada",
                "http://frecuente-dev.azurewebsites" +
                        ".net/api/frecuentes-favoritos/ASE901221SM4/productos-servicios-impuestos/"));
        pAux.apply(ent, FieldSet.ofFlag("AuxJason", false, "AuxJason",
                "{\"Regimen\":\"601\",\"ConfiguracionImpuestos\":{\"ClaveProducto\":\"80131501\",\"TipoPersonaEmisor\":\"PF\",\"RegimenEmisor\":\"-1\",\"ActividadEconomicaPrepEmisor\":\"-1\",\"ActividadEconomicaEmisor\":\"802\",\"ObligacionEmisor\":\"-1\",\"RolEmisor\":\"-1\",\"TipoPersonaReceptor\":\"PM\",\"RegimenReceptor\":\"-1\",\"ActividadEconomicaPrepReceptor\":\"-1\",\"ActividadEconomicaReceptor\":\"-1\",\"ObligacionReceptor\":\"-1\",\"RolReceptor\":\"-1\",\"UsoCfdi\":\"-1\"}"));
        // The email pattern is written as text for whoever reads the document. It accepts a local
        // part and a domain, each with optional dot-separated pieces, and then requires a final
        // suffix of two or three letters.
        pAux.apply(ent, FieldSet.ofFlag("ExpresionRegEmail", false, "ExpresionRegEmail",
                "^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,3})$"));
        pAux.apply(ent, FieldSet.ofFlag("ProductoDefaultNomina", false, "ProductoDefaultNomina",
                "Servicios de contabilidad de sueldos y salarios"));
        pAux.apply(ent, FieldSet.ofFlag("DescripcionDefaultNomina", false, "DescripcionDefaultNomina",
                "Pago de Nómina"));
        // The GUID pattern requires 8 characters, a dash, three groups of 4 characters each
        // followed by a dash, and then 12 characters. This is the 8-4-4-4-12 layout of the UUID
        // strings this method generates below.
        pAux.apply(ent, FieldSet.ofFlag("ExpresionRegGuid", false, "ExpresionRegGuid",
                "^[0-9aA-fF]{8}[-]([0-9aA-fF]{4}[-]){3}[0-9aA-fF]{12}"));
        pAux.apply(ent, FieldSet.ofFlag("LeyendaPedimento", true, "LeyendaPedimento",
                null));
        pAux.apply(ent, FieldSet.ofFlag("ComercioSeleccionado", false, "ComercioSeleccionado",
                null));
        pAux.apply(ent, FieldSet.ofFlag("AuxSumSubC", false, "AuxSumSubC",
                null));
        pAux.apply(ent, FieldSet.ofFlag("6TotalTraslados", false, "6TotalTraslados",
                null));
        pAux.apply(ent, FieldSet.ofFlag("6TotalRetenciones", false, "6TotalRetenciones",
                null));
        pAux.apply(ent, FieldSet.ofFlag("MaximoDiasNaturales", false, "MaximoDiasNaturales",
                null));
        pAux.apply(ent, FieldSet.ofFlag("TranspInternac", false, "TranspInternac",
                null));
        pAux.apply(ent, FieldSet.ofFlag("84ImportePagado", false, "84ImportePagado",
                null));
        pAux.apply(ent, FieldSet.ofFlag("843ValorMercado", false, "843ValorMercado",
                null));
        pAux.apply(ent, FieldSet.ofFlag("842TotalExhibicion", false, "842TotalExhibicion",
                null));
        pAux.apply(ent, FieldSet.ofFlag("82PorcentajeTiempo", false, "82PorcentajeTiempo",
                null));
        pAux.apply(ent, FieldSet.ofFlag("84NumeroDias", false, "84NumeroDias",
                null));
        // FAC09
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350009")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC09");
        // FAC09 copies the text of single tags from xmlDocument, each paired with a numeric label
        // string. selectFirst takes the first matching element anywhere in that document; if a tag
        // is missing it returns null and text() throws.
        pAux.apply(ent, FieldSet.ofFlag("RfcAutenticado", false, "1",
                xmlDocument.selectFirst("RfcAutenticado").text()));
        pAux.apply(ent, FieldSet.ofFlag("AplicacionFactura", false, "2",
                xmlDocument.selectFirst("AplicacionFactura").text()));
        pAux.apply(ent,
                FieldSet.ofFlag("Ejercicio", false, "3", xmlDocument.selectFirst("Ejercicio").text()));
        pAux.apply(ent, FieldSet.ofFlag("Nombre", false, "4", xmlDocument.selectFirst("Nombre").text()));
        pAux.apply(ent,
                FieldSet.ofFlag("TipoPersonaEmisor", false, "12", xmlDocument.selectFirst("TipoPersonaEmisor").text()));
        pAux.apply(ent,
                FieldSet.ofFlag("ActividadEconomicaPrepEmisor", false, "13",
                        xmlDocument.selectFirst("ActividadEconomicaPrepEmisor").text()));
        pAux.apply(ent,
                FieldSet.ofFlag("ActividadEconomicaEmisor", false, "14",
                        xmlDocument.selectFirst("ActividadEconomicaEmisor").text()));
        pAux.apply(ent,
                FieldSet.ofFlag("ObligacionEmisor", false, "15", xmlDocument.selectFirst("ObligacionEmisor").text()));
        pAux.apply(ent,
                FieldSet.ofFlag("RolEmisor", false, "16", xmlDocument.selectFirst("RolEmisor").text()));
        pAux.apply(ent,
                FieldSet.ofFlag("PermiteDonaciones", false, "17", xmlDocument.selectFirst("PermiteDonaciones").text()));
        // NumeroDecimales closes FAC09 with a fixed "0" rather than a value read from the header
        // document.
        pAux.apply(ent, FieldSet.ofFlag("NumeroDecimales", false, "NumeroDecimales", "0"));
        // FAC10
        var c10 = comprobante.getConceptos().get(0);
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350010")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC10");
        pAux.apply(ent,
                FieldSet.ofFlag("ProductoServicio", true, "ProductoServicio",
                        "Servicios de facturación"));
        pAux.apply(ent,
                FieldSet.ofFlag("AuxConceptoItem", false, "AuxConceptoItem",
                        null));
        // Cantidad, Descripcion, ValorUnitario, Importe and ObjetoImp come from the first concept.
        // ProductoServicio and ClaveUnidad carry fixed text.
        pAux.apply(ent,
                FieldSet.ofFlag("Cantidad", true, "Cantidad",
                        c10.getCantidad()));
        pAux.apply(ent,
                FieldSet.ofFlag("Unidad", true, "Unidad",
                        null));
        pAux.apply(ent,
                FieldSet.ofFlag("ClaveUnidad", true, "ClaveUnidad",
                        "Actividad"));
        pAux.apply(ent,
                FieldSet.ofFlag("NoIdentificacion", true, "NoIdentificacion",
                        null));
        pAux.apply(ent,
                FieldSet.ofFlag("Descripcion", true, "Descripcion",
                        c10.getDescripcion()));
        pAux.apply(ent,
                FieldSet.ofFlag("ValorUnitario", true, "ValorUunitario",
                        c10.getValorUnitario()));
        pAux.apply(ent,
                FieldSet.ofFlag("Importe", true, "Importe",
                        c10.getImporte()));
        pAux.apply(ent,
                FieldSet.ofFlag("Descuento", true, "Descuento",
                        c10.getAmount()));
        pAux.apply(ent,
                FieldSet.ofFlag("ObjetoImp", true, "ObjetoImp",
                        c10.getObjetoImp()));
        // The third-party fields FAP106 to FAP109 are flagged and filled only when the first
        // concept has a CuentaTerceros. Without one, all four stay empty, and so do the four
        // marker and raw-code fields below, which use the same null test.
        var cct = comprobante.getConceptos().get(0).getCuentaTerceros();
        pAux.apply(ent,
                FieldSet.ofFlag("FAP106", cct != null, "RfcACuentaTerceros",
                        cct != null ? cct.getRfc() : null));
        pAux.apply(ent,
                FieldSet.ofFlag("FAP107", cct != null, "NombreACuentaTerceros",
                        cct != null ? cct.getNombre() : null));
        pAux.apply(ent,
                FieldSet.ofFlag("FAP108", cct != null, "RegimenFiscalACuentaTerceros",
                        cct != null ? DescriptionCatalog.findDescription(cct.getRegimenFiscal(),
                                TaxRegimeCatalog.catalog) : null));
        pAux.apply(ent,
                FieldSet.ofFlag("FAP109", cct != null, "DomicilioFiscalACuentaTerceros",
                        cct != null ? cct.getDomicilioFiscal() : null));
        // AuxFAP108 keeps the raw third-party regime code, while FAP108 above holds its
        // TaxRegimeCatalog description.
        pAux.apply(ent,
                FieldSet.ofFlag("AuxFAP108", false, "RegimenFiscalACuentaTerceros",
                        cct != null ? cct.getRegimenFiscal() : null));
        pAux.apply(ent,
                FieldSet.ofFlag("esRegimenCorrectoCDTP", false, "esRegimenCorrectoCDTP",
                        cct != null ? "true" : null));
        pAux.apply(ent,
                FieldSet.ofFlag("ExisteRFCFAP106", false, "ExisteRFCFAP106",
                        cct != null ? "true" : null));
        pAux.apply(ent,
                FieldSet.ofFlag("FAP110", false, "FAP110",
                        cct != null ? "true" : null));
        pAux.apply(ent, FieldSet.ofFlag("83TotalPercepcionesAux", false, "83TotalPercepcionesAux",
                null));
        pAux.apply(ent, FieldSet.ofFlag("83TotalOtrosPagosAux", false, "83TotalOtrosPagosAux",
                null));
        // FAC12
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350012")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC12");
        // Periodicidad and Meses are written as "-1", and Meses also gets the "Seleccione..."
        // etiqueta. Ann is empty, and FAC13 and FAC14 follow as grid entidades with no rows.
        pAux.apply(ent,
                FieldSet.ofFlag("Periodicidad", false, "Periodicidad", "-1"));
        pAux.apply(ent,
                FieldSet.ofFlag("Meses", false, "Meses", "-1"))
                .attr("etiqueta", "Seleccione...");
        pAux.apply(ent,
                FieldSet.ofFlag("Ann", false, "Ann", null));
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350013")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC13").attr("grid", "1");
        ent = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1350014")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "FAC14").attr("grid", "1");
        // Complemento de pagos
        final var pagos = comprobante.getComplemento().getPagos();
        // REP_1 gets one fila per payment, and numeroelementos is the payment count. A payment
        // list of size zero leaves the count at "0" with no rows and no collected documents or
        // taxes.
        ent =
                modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1560001")
                        .attr("tipo", "SAT_ANEXOS").attr("clave", "REP_1").attr("grid", "1")
                        .attr("numeroelementos", Integer.toString(pagos.getPagos().size()));
        // Both lists are filled inside the REP_1 loop and read only after it: pagDocs feeds REP_3
        // and pagImps feeds REP_6. Each triple holds the item, its payment and that payment's
        // GUID, in payment order and then list order. pagImps is typed Object because it mixes
        // transferred taxes and retentions.
        var pagDocs = new ArrayList<Triple<DoctoRelacionado, Pago20, String>>();
        var pagImps = new ArrayList<Triple<Object, Pago20, String>>();
        for (int p = 0; p < pagos.getPagos().size(); p++) {
            final var pag = pagos.getPagos().get(p);
            // Row numbers are 1-based (p + 1); identificador and orden always match in every grid
            // this method writes.
            var pe = ent.appendElement("fila").attr("identificador", Integer.toString(p + 1))
                    .attr("orden", Integer.toString(p + 1));
            pAux.apply(pe,
                    FieldSet.of("7FECHAPAGO", "FECHAPAGO", pag.getFechaPago()));
            // Codes that refer to catalogs are written as text, and their catalog description goes
            // into the etiqueta. This applies to the payment form here and to the currency below.
            pAux.apply(pe,
                    FieldSet.of("7FORMAPAGO", "FORMAPAGO", pag.getFormaDePagoP()))
                    .attr("etiqueta", DescriptionCatalog.findDescription(pag.getFormaDePagoP(),
                            PaymentFormCatalog.catalog));
            pAux.apply(pe,
                    FieldSet.of("7MONEDA", "MONEDA", pag.getMonedaP()))
                    .attr("etiqueta", DescriptionCatalog.findDescription(pag.getMonedaP(),
                            CurrencyCodes.registry));
            // A missing payment exchange rate is written as "1". AuxTCP in REP_4 applies the same
            // default, so both places agree for a given payment.
            pAux.apply(pe,
                    FieldSet.of("7TIPOCAMBIO", "TIPOCAMBIO",
                            ObjectUtils.firstNonNull(pag.getTipoCambioP(), "1")));
            pAux.apply(pe,
                    FieldSet.of("7MONTO", "MONTO", pag.getMonto()));
            pAux.apply(pe,
                    FieldSet.of("7NUMEROOPERACION", "NUMEROOPERACION", pag.getNumOperacion()));
            pAux.apply(pe,
                    FieldSet.of("7RFCEMISORORIGEN", "RFCEMISORORIGEN", pag.getRfcEmisorCtaOrd()));
            pAux.apply(pe,
                    FieldSet.of("7NOMBREBANCO", "NOMBREBANCO", pag.getNomBancoOrdExt()));
            pAux.apply(pe,
                    FieldSet.of("7CUENTAORDENANTE", "CUENTAORDENANTE", pag.getCtaOrdenante()));
            pAux.apply(pe,
                    FieldSet.of("7RFCEMISORBENEF", "RFCEMISORBENEF", pag.getRfcEmisorCtaBen()));
            pAux.apply(pe,
                    FieldSet.of("7CUENTABENEFICIARIO", "CUENTABENEFICIARIO", pag.getCtaBeneficiario()));
            // A missing chain type is written as "-1". The etiqueta is "Seleccione..." whether or
            // not a chain type is present.
            pAux.apply(pe,
                    FieldSet.of("7TIPOCADENAPAGO", "TIPOCADENAPAGO",
                            ObjectUtils.firstNonNull(pag.getTipoCadPago(), "-1")))
                    .attr("etiqueta", "Seleccione...");
            pAux.apply(pe,
                    FieldSet.of("7CERTIFICADOPAGO", "CERTIFICADOPAGO", pag.getCertPago()));
            pAux.apply(pe,
                    FieldSet.of("7CUENTAPAGO", "CUENTAPAGO", pag.getCadPago()));
            pAux.apply(pe,
                    FieldSet.of("7SELLOPAGO", "SELLOPAGO", pag.getSelloPago()));
            // The search and date-range fields, from DRFCReceptor through FINSEC, are written
            // empty in every payment row.
            pAux.apply(pe,
                    FieldSet.of("7DRFCReceptor", "DRFCReceptor", null));
            pAux.apply(pe,
                    FieldSet.of("7BusquedaFoliofiscal", "BusquedaFoliofiscal", null));
            pAux.apply(pe,
                    FieldSet.of("7BusquedaFechas", "BusquedaFechas", null));
            pAux.apply(pe,
                    FieldSet.of("7FECHAINICIO", "FECHAINICIO", null));
            pAux.apply(pe,
                    FieldSet.of("7FECHAFIN", "FECHAFIN", null));
            pAux.apply(pe,
                    FieldSet.of("7INICIOHORA", "INICIOHORA", null));
            pAux.apply(pe,
                    FieldSet.of("7INICIOMIN", "INICIOMIN", null));
            pAux.apply(pe,
                    FieldSet.of("7INICIOSEG", "INICIOSEG", null));
            pAux.apply(pe,
                    FieldSet.of("7FINHORA", "FINHORA", null));
            pAux.apply(pe,
                    FieldSet.of("7FINMIN", "FINMIN", null));
            pAux.apply(pe,
                    FieldSet.of("7FINSEC", "FINSEC", null));
            // Each payment gets a fresh random GUID, written as 7GUIDPADRE. The same GUID is
            // carried into pagDocs and pagImps so that child rows in REP_3 and REP_6 can name
            // their payment. Because it is random, two runs over the same input produce different
            // documents.
            String id = UUID.randomUUID().toString().toLowerCase();
            pAux.apply(pe,
                    FieldSet.of("7GUIDPADRE", "", id));
            pAux.apply(pe,
                    FieldSet.of("7NUMERODECIMALES", "7NUMERODECIMALES", null));
            pAux.apply(pe,
                    FieldSet.of("7MONEDADescrip", "7MONEDADescrip",
                            DescriptionCatalog.findDescription(pag.getMonedaP(),
                                    CurrencyCodes.registry)));
            pAux.apply(pe,
                    FieldSet.of("7ETIQUETAAUX", "7ETIQUETAAUX", null));
            // 7MONTOSUMA is "0" and MaximoDiasNaturales is "5" in every payment row, whatever the
            // payment data.
            pAux.apply(pe,
                    FieldSet.of("7MONTOSUMA", "7MONTOSUMA", "0"));
            pAux.apply(pe,
                    FieldSet.of("MaximoDiasNaturales", "MaximoDiasNaturales", "5"));
            pAux.apply(pe,
                    FieldSet.of("7TIPOCAMBIOAUX", "7TIPOCAMBIOAUX", null));
            // Recolectar los documentos relacionados
            pag.getDoctosRelacionados().forEach(dr -> pagDocs.add(Triple.of(dr, pag, id)));
            if (pag.getImpuestosP() != null) {
                if (pag.getImpuestosP().getTraslados() != null) {
                    pag.getImpuestosP().getTraslados().forEach(t -> pagImps.add(Triple.of(t, pag, id)));
                }
                if (pag.getImpuestosP().getRetenciones() != null) {
                    pag.getImpuestosP().getRetenciones().forEach(t -> pagImps.add(Triple.of(t, pag, id)));
                }
            }
        }
        // REP_2 holds the emisor and receptor RFCs, both with an empty label.
        final var p2 = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1560002")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "REP_2");
        pAux.apply(p2,
                FieldSet.ofFlag("7RFCEMISOR", false, "",
                        comprobante.getEmisor().getRfc()));
        pAux.apply(p2,
                FieldSet.ofFlag("7RFCRECEPTOR", false, "",
                        comprobante.getReceptor().getRfc()));
        // REP_3 is created only after the REP_1 loop so that numeroelementos can use the final
        // pagDocs size. For example, two payments with three and one related documents give a
        // count of 4 and four rows.
        final var prel = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1560003")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "REP_3").attr("grid", "1")
                .attr("numeroelementos", Integer.toString(pagDocs.size()));
        // Recolectar todos los impuestos de los documentos relacionados {impuesto,(dr,pag),minIpdId}
        var noIpdDocs = new ArrayList<Triple<Object, Pair<DoctoRelacionado, Pago20>, String>>();
        for (int p = 0; p < pagDocs.size(); p++) {
            final var t = pagDocs.get(p);
            final var dr = t.getLeft();
            final var pe =
                    prel.appendElement("fila").attr("identificador", Integer.toString(p + 1))
                            .attr("orden", Integer.toString(p + 1));
            // The document id is upper-cased here and again as AuxIDDR in REP_4. A null id throws
            // at toUpperCase().
            pAux.apply(pe,
                    FieldSet.of("7IDDOCUMENTO", "IDDOCUMENTO", dr.getIdDocumento().toUpperCase()));
            pAux.apply(pe,
                    FieldSet.of("7SERIE", "SERIE", dr.getSerie()));
            pAux.apply(pe,
                    FieldSet.of("7FOLIO", "FOLIO", dr.getFolio()));
            pAux.apply(pe,
                    FieldSet.of("7MONEDADR", "MONEDA", dr.getMonedaDR()))
                    .attr("etiqueta", DescriptionCatalog.findDescription(dr.getMonedaDR(),
                            CurrencyCodes.registry));
            // The TIPOCAMBIO label in this row carries the document's EquivalenciaDR. METODOPAGODR
            // is the fixed value "PPD" for every related document.
            pAux.apply(pe,
                    FieldSet.of("7TIPOCAMBIODR", "TIPOCAMBIO", dr.getEquivalenciaDR()));
            pAux.apply(pe,
                    FieldSet.of("7METODOPAGODR", "METODOPAGODR", "PPD"));
            pAux.apply(pe,
                    FieldSet.of("7NUMPARCIALIDAD", "NUMPARCIALIDAD", dr.getNumParcialidad()));
            pAux.apply(pe,
                    FieldSet.of("7IMPORTESALDOANT", "IMPORTESALDOANT", dr.getImpSaldoAnt()));
            pAux.apply(pe,
                    FieldSet.of("7IMPORTEPAGADO", "IMPORTEPAGADO", dr.getImpPagado()));
            pAux.apply(pe,
                    FieldSet.of("7IMPORTESALDOINSOL", "IMPORTESALDOINSOL", dr.getImpSaldoInsoluto()));
            // 7GUIDHIJO repeats the parent payment's GUID, which links this row to its REP_1 fila.
            pAux.apply(pe,
                    FieldSet.of("7GUIDHIJO", "", t.getRight()));
            pAux.apply(pe,
                    FieldSet.of("7NUMDECIMALESIMPORTE", "NUMDECIMALESIMPORTE", null));
            pAux.apply(pe,
                    FieldSet.of("7UNIDADTIPOCAMBIO", "", null));
            pAux.apply(pe,
                    FieldSet.of("7IMPORTECALCULADO", "IMPORTECALCULADO", null));
            pAux.apply(pe,
                    FieldSet.of("7DECIMALESTIPOCAMBIO", "IMPORTECALCULADO", null));
            pAux.apply(pe,
                    FieldSet.of("7LIMITEINFERIOR", "LIMITEINFERIOR", null));
            pAux.apply(pe,
                    FieldSet.of("7LIMITESUPERIOR", "LIMITESUPERIOR", null));
            pAux.apply(pe,
                    FieldSet.of("7AUXTIPOCAMBIODR", "7AUXTIPOCAMBIODR", null));
            pAux.apply(pe,
                    FieldSet.of("7TIPOCAMBIODRAux", "7TIPOCAMBIODRAux", null));

            // ObjetoImpDR is written with its TaxObjectType description as etiqueta. Like the next
            // two fields, it uses ofExtra, so it also carries a clave attribute.
            pAux.apply(pe,
                    FieldSet.ofExtra("7OBJETOIMPDR", "7OBJETOIMPDR", "ObjetoImpDR", dr.getObjetoImpDR()))
                    .attr("etiqueta", DescriptionCatalog.findDescription(dr.getObjetoImpDR(),
                            TaxObjectType.catalog));
            // VERSION is "4.0" when the reserved text contains "4.0" anywhere and "3.3" otherwise.
            // StringUtils.contains returns false for null, so a null reserved value gives "3.3".
            pAux.apply(pe,
                    FieldSet.ofExtra("VERSION", "VERSION", "Version", StringUtils.contains(dr.getReserved(), "4.0") ? "4.0" : "3.3"));
            pAux.apply(pe,
                    FieldSet.ofExtra("AUXIMPUESTOS", "AUXIMPUESTOS", "AuxImpuestos", "true"));
            // A second random GUID is made per related document and written as 7GUIDPADRENIETO. It
            // is attached to each of the document's taxes, and REP_4 writes it back as 7GUIDNIETO.
            // Together with the payment GUID, this links payment, document and tax across three
            // grids.
            String minIpdId = UUID.randomUUID().toString().toLowerCase();
            pAux.apply(pe,
                    FieldSet.of("7GUIDPADRENIETO", "7GUIDPADRENIETO", minIpdId));
            if (dr.getImpuestosDR() != null) {
                if (dr.getImpuestosDR().getTraslados() != null) {
                    dr.getImpuestosDR().getTraslados()
                            .forEach(di -> noIpdDocs.add(Triple.of(di, Pair.of(dr, t.getMiddle()), minIpdId)));
                }
                if (dr.getImpuestosDR().getRetenciones() != null) {
                    dr.getImpuestosDR().getRetenciones()
                            .forEach(di -> noIpdDocs.add(Triple.of(di, Pair.of(dr, t.getMiddle()), minIpdId)));
                }
            }
        }
        // REP_4 is created after the REP_3 loop, so its count covers every document-level tax from
        // every payment.
        final var pimps = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1560004")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "REP_4").attr("grid", "1")
                .attr("numeroelementos", Integer.toString(noIpdDocs.size()));
        for (int p = 0; p < noIpdDocs.size(); p++) {
            final var t = noIpdDocs.get(p);
            final var pe =
                    pimps.appendElement("fila").attr("identificador", Integer.toString(p + 1))
                            .attr("orden", Integer.toString(p + 1));
            // Entries come only from the traslados and retenciones lists of ImpuestosDR, so
            // anything that is not a transferred tax is cast to the retention type. Any other type
            // would raise a ClassCastException.
            if (t.getLeft() instanceof DoctoRelacionadoImpuestoTrasladoDR) {
                var d = (DoctoRelacionadoImpuestoTrasladoDR) t.getLeft();
                pAux.apply(pe,
                        FieldSet.ofExtra("7BASEDRR", "7BASEDRR", "BaseDR", d.getBaseDR()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPUESTODRR", "7IMPUESTODRR", "ImpuestoDR", d.getImpuesto()))
                        .attr("etiqueta", DescriptionCatalog.findDescription(d.getImpuesto(),
                                TaxTypeCatalog.catalog));
                pAux.apply(pe,
                        FieldSet.ofExtra("7TIPOFACTORDRR", "7TIPOFACTORDRR", "TipoFactorDR", d.getTipoFactorDR()))
                        .attr("etiqueta", d.getTipoFactorDR());
                // For transferred taxes, a missing rate or amount is written as "-". The retention
                // branch writes the values as given, so a null there leaves the text empty.
                pAux.apply(pe,
                        FieldSet.ofExtra("7TASAOCUOTADRR", "7TASAOCUOTADRR", "TasaOCuotaDR",
                                ObjectUtils.firstNonNull(d.getTasaOCuota(), "-")));
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPORTEDRR", "7IMPORTEDRR", "ImporteDR",
                                ObjectUtils.firstNonNull(d.getImporte(), "-")));
                // TipoImporte tells the two kinds of row apart, since both branches write under
                // the same 7...DRR ids.
                pAux.apply(pe,
                        FieldSet.ofExtra("7TIPOIMPORTEDRR", "7TIPOIMPORTEDRR", "TipoImporte",
                                "Traslado"));
            } else {
                var d = (DoctoRelacionadoRetencion20) t.getLeft();
                pAux.apply(pe,
                        FieldSet.ofExtra("7BASEDRR", "7BASEDRR", "BaseDR", d.getBase()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPUESTODRR", "7IMPUESTODRR", "ImpuestoDR", d.getImpuesto()))
                        .attr("etiqueta", DescriptionCatalog.findDescription(d.getImpuesto(),
                                TaxTypeCatalog.catalog));
                pAux.apply(pe,
                        FieldSet.ofExtra("7TIPOFACTORDRR", "7TIPOFACTORDRR", "TipoFactorDR", d.getTipoFactor()))
                        .attr("etiqueta", d.getTipoFactor());
                pAux.apply(pe,
                        FieldSet.ofExtra("7TASAOCUOTADRR", "7TASAOCUOTADRR", "TasaOCuotaDR", d.getTasaOCuota()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPORTEDRR", "7IMPORTEDRR", "ImporteDR", d.getImporte()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7TIPOIMPORTEDRR", "7TIPOIMPORTEDRR", "TipoImporte", "Retención"));
            }
            // The middle pair supplies the tail shared by both branches. AuxEQ holds the document
            // equivalence, AuxTCP the payment rate with "1" as default, and AuxIDDR the
            // upper-cased document id; these repeat on every tax row of the same document.
            var m = t.getMiddle();
            pAux.apply(pe,
                    FieldSet.of("7GUIDNIETO", "7GUIDNIETO", t.getRight()));
            pAux.apply(pe,
                    FieldSet.of("AuxEQ", "AuxEQ", m.getLeft().getEquivalenciaDR()));
            pAux.apply(pe,
                    FieldSet.of("AuxTCP", "AuxTCP", ObjectUtils.firstNonNull(m.getRight().getTipoCambioP(), "1")));
            pAux.apply(pe,
                    FieldSet.of("AuxIDDR", "AuxIDDR",
                            m.getLeft().getIdDocumento().toUpperCase()));
        }
        // Pagos de impuestos y retenciones
        final var p4 = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1560005")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "REP_6").attr("grid", "1")
                .attr("numeroelementos", Integer.toString(pagImps.size()));
        // Collects each payment retention with its payment GUID during the REP_6 loop, and REP_IMP
        // reads it afterwards.
        var retens = new ArrayList<Pair<PagoRetencion20, String>>();
        // REP_6 rows follow pagImps order, so each payment's traslados come first and then its
        // retenciones, all tagged with the payment GUID.
        for (int p = 0; p < pagImps.size(); p++) {
            final var t = pagImps.get(p);
            final var pe =
                    p4.appendElement("fila").attr("identificador", Integer.toString(p + 1))
                            .attr("orden", Integer.toString(p + 1));
            // As in REP_4, only transferred taxes and retentions were collected, so the else
            // branch casts to the retention type.
            if (t.getLeft() instanceof PagoImpuestoTrasladoP) {
                var d = (PagoImpuestoTrasladoP) t.getLeft();
                pAux.apply(pe,
                        FieldSet.of("7BASETPT", "7BASETPT", d.getBaseP()));
                // The description of the tax code goes into 7IMPUESTOPT, and the raw code goes
                // into Aux7IMPUESTOPT below.
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPUESTOPT", "7IMPUESTOPT", "Impuesto",
                                DescriptionCatalog.findDescription(d.getImpuesto(),
                                        TaxTypeCatalog.catalog)));
                pAux.apply(pe,
                        FieldSet.of("7TIPOFACTORPT", "7TIPOFACTORPT", d.getTipoFactorP()));
                pAux.apply(pe,
                        FieldSet.of("7TASAOCUOTAPT", "7TASAOCUOTAPT",
                                ObjectUtils.firstNonNull(d.getTasaOCuota(), "-")));
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPORTEPT", "7IMPORTEPT", "Importe", ObjectUtils.firstNonNull(d.getImporte(), "-")));
                pAux.apply(pe,
                        FieldSet.of("7GUIDHIJOID", "7GUIDHIJOID", t.getRight()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7TIPOIMPORTETDRR", "7TIPOIMPORTETDRR", "TipoImporte", "Traslado"));
                pAux.apply(pe,
                        FieldSet.ofExtra("Aux7IMPUESTOPT", "Aux7IMPUESTOPT", "Aux7IMPUESTOPT", d.getImpuesto()));
            } else {
                var d = (PagoRetencion20) t.getLeft();
                pAux.apply(pe,
                        FieldSet.of("7BASETPT", "7BASETPT", d.getImpuesto()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPUESTOPT", "7IMPUESTOPT", "Impuesto",
                                DescriptionCatalog.findDescription(d.getBase(),
                                        TaxTypeCatalog.catalog)));
                pAux.apply(pe,
                        FieldSet.of("7TIPOFACTORPT", "7TIPOFACTORPT", d.getImporte()));
                pAux.apply(pe,
                        FieldSet.of("7TASAOCUOTAPT", "7TASAOCUOTAPT", d.getTasaOCuota()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7IMPORTEPT", "7IMPORTEPT", "Importe", d.getTipoFactor()));
                pAux.apply(pe,
                        FieldSet.of("7GUIDHIJOID", "7GUIDHIJOID", t.getRight()));
                pAux.apply(pe,
                        FieldSet.ofExtra("7TIPOIMPORTETDRR", "7TIPOIMPORTETDRR", "TipoImporte", "Retención"));
                pAux.apply(pe,
                        FieldSet.ofExtra("Aux7IMPUESTOPT", "Aux7IMPUESTOPT", "Aux7IMPUESTOPT", d.getBase()));
                // Only retentions are added to retens. A payment with two traslados and one
                // retención therefore adds three REP_6 rows and one REP_IMP row.
                retens.add(Pair.of(d, t.getRight()));
            }
        }

        // Each total's flag is whether that total is present. The IVA0 base and tax fall back to
        // the text "0" while keeping a false flag; every other missing total leaves its propiedad
        // empty.
        var p7 = pagos.getTotales();
        final var p7e = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "1560006")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "REP_7");
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALRETENCIONESIVA", p7.getTotalRetencionesIva() != null, "7TOTALRETENCIONESIVA", "Total Retenciones IVA",
                        p7.getTotalRetencionesIva()));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALRETENCIONESISR", p7.getTotalRetencionesIsr() != null, "7TOTALRETENCIONESISR", "TotalRetencionesISR",
                        p7.getTotalRetencionesIsr()));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALRETENCIONESIEPS", p7.getTotalRetencionesIeps() != null, "7TOTALRETENCIONESIEPS", "TotalRetencionesIEPS",
                        p7.getTotalRetencionesIeps()));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALTRASLADOSBASEIVA16", p7.getTotalTrasladosBaseIva16() != null, "7TOTALTRASLADOSBASEIVA16",
                        "TotalTrasladosBaseIVA16",
                        p7.getTotalTrasladosBaseIva16()));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALTRASLADOSIMPUESTOIVA16", p7.getTotalTrasladosImpuestoIva16() != null,
                        "7TOTALTRASLADOSIMPUESTOIVA16",
                        "TotalTrasladosImpuestoIVA16",
                        p7.getTotalTrasladosImpuestoIva16()));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALTRASLADOSBASEIVA8", p7.getTotalTrasladosBaseIva8() != null,
                        "7TOTALTRASLADOSBASEIVA8",
                        "TotalTrasladosBaseIVA8",
                        p7.getTotalTrasladosBaseIva8()));
        pAux.apply(p7e,
                FieldSet.ofFlag("7TOTALTRASLADOSIMPUESTOIVA8", p7.getTotalTrasladosImpuestoIva8() != null,
                        "TOTALTRASLADOSIMPUESTOIVA8",
                        p7.getTotalTrasladosImpuestoIva8()));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALTRASLADOSBASEIVA0", p7.getTotalTrasladosBaseIva0() != null,
                        "TOTALTRASLADOSBASEIVA0",
                        "TotalTrasladosBaseIVA0",
                        ObjectUtils.firstNonNull(p7.getTotalTrasladosBaseIva0(), "0")));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALTRASLADOSIMPUESTOIVA0", p7.getTotalTrasladosImpuestoIva0() != null,
                        "TOTALTRASLADOSIMPUESTOIVA0",
                        "TotalTrasladosImpuestoIVA0",
                        ObjectUtils.firstNonNull(p7.getTotalTrasladosImpuestoIva0(), "0")));
        // TIPOESPECIAL, and 7TRIVA below, are flagged false and written without text.
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TIPOESPECIAL", false, "TIPOESPECIAL", "TipoEspecial", null));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7TOTALTRASLADOSBASEIVAEXENTO", p7.getTotalTrasladosBaseIvaExento() != null,
                        "TOTALTRASLADOSBASEIVAEXENTO",
                        "TotalTrasladosBaseIVAExento",
                        p7.getTotalTrasladosBaseIvaExento()));
        pAux.apply(p7e,
                FieldSet.ofFlagExtra("7MONTOTOTALPAGOS", p7.getMontoTotalPagos() != null, "MONTOTOTALPAGOS",
                        "MontoTotalPagos",
                        p7.getMontoTotalPagos()));
        pAux.apply(p7e,
                FieldSet.ofFlag("7TRIVA", false,
                        "7TRIVA", null));

        // REP_IMP is appended on every call. With no retentions it has no numeroelementos
        // attribute and no rows.
        final var p7i = modeloDatos.appendElement("entidad").attr("visibilidad", "true").attr("id", "9999999")
                .attr("tipo", "SAT_ANEXOS").attr("clave", "REP_IMP").attr("grid", "1");
        if (retens.size() > 0) {
            p7i.attr("numeroelementos", Integer.toString(retens.size()));
            for (int p = 0; p < retens.size(); p++) {
                var pr = retens.get(p);
                var frm = p7i.appendElement("fila")
                        .attr("identificador", Integer.toString(p + 1))
                        .attr("orden", Integer.toString(p + 1));
                pAux.apply(frm,
                        FieldSet.ofExtra("GUID", "GUID", "GUID", pr.getRight()));
                pAux.apply(frm,
                        FieldSet.ofExtra("Clave", "Clave", "Clave", pr.getLeft().getBase()));
                pAux.apply(frm,
                        FieldSet.ofExtra("Importe", "Importe", "Importe", pr.getLeft().getTipoFactor()));
            }
        }
        // The returned document is the one created at the start of this method; xmlDocument is
        // only read from.
        return document;
    }
}
