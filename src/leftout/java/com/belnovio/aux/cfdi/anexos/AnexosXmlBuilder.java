/*
 * Turns one comprobante into a jsoup document shaped as a modeloDatos tree of SAT_ANEXOS
 * entidades, the data model behind the annex forms. A single build method appends everything in a
 * fixed order: an optional Complementos marker, the base entities FAC01 to FAC14, then the
 * entities for leyendas, INE, impuestos locales, donatarias and carta porte when each is present.
 * Two local lambdas, shared by every section, create each propiedad and resolve catalog labels.
 * Child grids are tied to their parent rows by random UUID keys. Earlier loops generate these keys
 * and store them in lists, and later sections drain those lists to write the child rows. The
 * supplied dataModel is read for one entity only, and the result is always a new document.
 */
package com.belnovio.aux.cfdi.anexos;

import com.belnovio.cfdi.catalogos.CaptchaCallback2;
import com.belnovio.payroll.catalog.CatalogoExportacion;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cfdi.catalogos.EntidadCatalog;
import com.belnovio.cfdi.catalogos.InformacionGlobalCatalog;
import com.belnovio.cfdi.catalogos.JsonExtrasHelper;
import com.belnovio.cfdi.catalogos.MonedaCatalog;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
import com.belnovio.cfdi.catalogos.Pais;
import com.belnovio.cfdi.catalogos.RegimenFiscalEmpresaCatalog;
import com.belnovio.cfdi.catalogos.TipoImpuesto;
import com.belnovio.payroll.catalog.TipoRelacionCatalog;
import com.belnovio.cfdi.catalogos.cartaporte.EmbalajeCatalog;
import com.belnovio.cfdi.catalogos.cartaporte.FiguraTransporteCatalog;
import com.belnovio.cfdi.catalogos.cartaporte.ParteTransporteCatalog;
import com.belnovio.cfdi.catalogos.cartaporte.RemolqueCatalog;
import com.belnovio.cfdi.catalogos.cartaporte.TransporteCatalog;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.Autotransporte;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.CantidadTransporta;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.CartaPorte;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.Domicilio;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.Mercancia;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.Mercancias;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.ParteTransporte;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.Pedimento;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.Remolque;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.TiposFigura;
import com.belnovio.cfdi.portal.modelo.complementos.cartaporte.Ubicacion;
import com.belnovio.cfdi.portal.modelo.complementos.donatarias.Donatarias;
import com.belnovio.cfdi.portal.modelo.complementos.implocal.ImpuestosLocales;
import com.belnovio.cfdi.portal.modelo.complementos.implocal.RetencionLocal;
import com.belnovio.cfdi.portal.modelo.complementos.implocal.TrasladoLocal;
import com.belnovio.cfdi.portal.modelo.complementos.ine.Ine;
import com.belnovio.cfdi.portal.modelo.complementos.ine.IneEntidad;
import com.belnovio.cfdi.portal.modelo.complementos.leyendas.Leyenda;
import com.belnovio.cfdi.portal.modelo.complementos.leyendas.LeyendasFiscales;
import com.belnovio.cfdi.portal.modelo.comprobante.CajaFormatterHost;
import com.belnovio.cfdi.portal.modelo.comprobante.CfdiRelacionados;
import com.belnovio.cfdi.portal.modelo.comprobante.Comprobante;
import com.belnovio.cfdi.portal.modelo.comprobante.Concepto;
import com.belnovio.cfdi.portal.modelo.comprobante.InformacionGlobal;
import com.belnovio.cfdi.portal.modelo.comprobante.Retencion;
import com.belnovio.cfdi.portal.modelo.comprobante.Traslado;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.util.Constantes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Builds the data model of SAT annex entities (tipo SAT_ANEXOS) under a single modeloDatos root
 * from a comprobante. Single-value entities hold propiedad children directly. Grid entities
 * (grid="1") hold fila rows whose identificador and orden are the same 1-based position. Entities
 * for absent complements are not emitted at all, while base entities are always emitted even when
 * they carry no rows.
 */
public class AnexosXmlBuilder implements AnexosProvider
{
    /**
     * The descriptions map supplies display text keyed by catalog code, or by "ubicacionId|code",
     * "nombreFigura|code", "CveMatPel-code" and "CveFracAran-code" for carta porte data. A missing
     * key yields null, which leaves that propiedad with no text. The dataModel argument must
     * contain RfcAutenticado, AplicacionFactura, Ejercicio, Nombre, TipoPersonaEmisor,
     * ActividadEconomicaPrepEmisor, ActividadEconomicaEmisor, ObligacionEmisor, RolEmisor and
     * PermiteDonaciones elements. jsoup's selectFirst returns null for a missing one, and the
     * .text() call then throws. A RuntimeException also stops the build for any tax combination
     * the concept loop rejects, or for a related-CFDI group with more than one UUID. Each call
     * generates fresh random UUIDs, so two builds of the same comprobante never produce identical
     * documents.
     */
    @Override
    public Document build(Comprobante cfdi, Map<String, String> descriptions, Document dataModel)
    {
        // Every entidad is appended directly under the single modeloDatos root created next. The
        // order of the appendElement calls below is therefore the order in which entities appear
        // in the output. Moving a section changes that order even when its contents stay the same.
        Document document = CfdiXml.newDocument();
        org.jsoup.nodes.Element modeloDatosElement = document.appendElement("modeloDatos");
        // These four containers are appended before any entidad and receive no children anywhere
        // in this method. Each one appears as an empty element at the top of the model.
        modeloDatosElement.appendElement("relacionesGrid");
        modeloDatosElement.appendElement("calculos");
        modeloDatosElement.appendElement("SubRegimenes");
        modeloDatosElement.appendElement("ClabesBancarias");

        // Appends a propiedad element described by the field
        BiFunction<Element, AnexoField, Element> add = (e, i) -> {
            // Each call creates a new propiedad as the last child of the given element. Fields
            // inside an entidad or fila therefore appear in exactly the order the add calls are
            // made, and reordering calls reorders the output.
            Element element = e.appendElement("propiedad");
            element.attr("id", i.id);
            // The visible attribute is written only when the field carries a value for it. A field
            // built without one gets no visible attribute at all, rather than an empty one.
            if(i.visible != null) {
                element.attr("visible", i.visible);
            }
            element.attr("claveinformativa", i.claveInformativa);
            // A field with a null value stays an empty element holding attributes only. A non-null
            // value, even an empty string, becomes the element's text, and jsoup escapes it on
            // output.
            if(i.valor != null) {
                element.text(i.valor);
            }
            // Returning the propiedad lets callers add more attributes, such as etiqueta, after it
            // is created. That is why many calls below store the result in e before setting a
            // label.
            return element;
        };

        // Catalog description of a code, or the placeholder when no code is set
        BiFunction<String, ConceptRegistry, String> describe = (s,c) -> {
            // With a single argument, isNoneBlank is true only for a non-null string that has at
            // least one non-whitespace character. Null, an empty string and spaces all return the
            // placeholder without consulting the catalog. For example, describe applied to a null
            // residence and Pais.CATALOGO gives "Seleccione...", and the calling code pairs that
            // label with a "-1" value.
            if(StringUtils.isNoneBlank(s)) {
                return ConceptRegistry.findDescription(s, c);
            }
            return "Seleccione...";
        };

        if(cfdi.getComplementos() != null) {
            // Codes are gathered in the order of these checks, not in whatever order the
            // comprobante holds its complements. Padre and the hijos sequence therefore stay the
            // same for the same set of complements.
            List<String> elementos = new ArrayList<>();
            if(cfdi.getComplementos().getLeyendasFiscales() != null) {
                elementos.add("LEY");
            }
            if(cfdi.getComplementos().getIne() != null) {
                elementos.add("INE");
            }
            if(cfdi.getComplementos().getImpuestosLocales() != null) {
                elementos.add("IL");
            }
            if(cfdi.getComplementos().getDonatarias() != null) {
                elementos.add("DON");
            }
            if(cfdi.getComplementos().getComercioExterior() != null) {
                elementos.add("COM");
            }
            if(cfdi.getComplementos().getCartaPorte() != null) {
                elementos.add("CPT");
            }

            // padre is the first complement found in the fixed order LEY, INE, IL, DON, COM, CPT.
            // hijos lists all of them pipe-joined with a trailing pipe. With leyendas and carta
            // porte present, padre is "LEY" and hijos is "LEY|CPT|". No Complementos entity is
            // written when none is present.
            if(elementos.size() > 0) {
                // The chain changes target at the second appendElement. The id lands on the
                // entidad, while padre and hijos land on its only propiedad, which gets no id,
                // claveinformativa or text.
                modeloDatosElement.appendElement("entidad")
                        .attr("id", "Complementos")
                        .appendElement("propiedad")
                        .attr("padre", elementos.get(0))
                        .attr("hijos", elementos.stream().collect(Collectors.joining("|", "", "|")));
            }
        }

        // FAC01 is the concept grid. Like every base entity from 1350001 onward, it is emitted for
        // every comprobante, with visibilidad, id, tipo and clave set before any content is added.
        org.jsoup.nodes.Element entidad1350001 = modeloDatosElement.appendElement("entidad");
        entidad1350001.attr("visibilidad", "true");
        entidad1350001.attr("id", "1350001");
        entidad1350001.attr("tipo", "SAT_ANEXOS");
        entidad1350001.attr("clave", "FAC01");
        entidad1350001.attr("grid", "1");
        // The count must match the number of fila rows appended by the loop below, one per
        // concept. getConceptos() must not be null.
        entidad1350001.attr("numeroelementos", Integer.toString(cfdi.getConceptos().size()));

        // These lists are filled inside the concept loop and drained only after FAC02 and FAC03
        // have been appended, so FAC04 and FAC14 get their rows in their own position in the
        // model. In each pair the left element is the concept's random key and the right is the
        // data to write. For pedimentos that data is the concept's whole list. For cuenta predial
        // it is the single account string.
        List<Pair<String, List<String>>> nominaPedimentos = new ArrayList<>();
        List<Pair<String, String>> nominaCuentaPredial = new ArrayList<>();
        // Shared holder for the most recent propiedad that needs an etiqueta attribute after add
        // returns. It is reassigned throughout the method, and each use sets its label
        // immediately, so no value is read across sections.
        org.jsoup.nodes.Element e;

        // Conceptos are read by index and cast to Concepto, so an element of any other type throws
        // ClassCastException. An empty list still yields a FAC01 entity, with numeroelementos "0"
        // and no fila.
        for(int i = 0; i < cfdi.getConceptos().size(); i++) {
            Concepto concepto = (Concepto) cfdi.getConceptos().get(i);
            // These ten slots are reset for every concept and each holds at most one tax entry.
            // The two scans below fill them, and every tax field of the row is then derived from
            // which slots are set. None of them outlives the iteration, so one concept's taxes
            // never leak into the next row.
            Traslado concepto_ivaTrasladado = null;
            Traslado concepto_ivaTrasladado_2 = null;
            Traslado concepto_ivaExento = null;
            Traslado concepto_ivaExento_2 = null;
            Traslado concepto_iepsTrasladadoTasa = null;
            Traslado concepto_iepsTrasladadoCuota = null;
            Retencion concepto_ivaRetenido = null;
            Retencion concepto_isrRetenido = null;
            Retencion concepto_iepsRetenidoTasa = null;
            Retencion concepto_iepsRetenidoCuota = null;
            // Null when the concept is not billed on behalf of a third party. Each field from
            // FAC106 to FAC110 checks it before reading, so a null here gives empty third-party
            // fields and FAC110 "2", not an exception.
            CajaFormatterHost aCuentaTerceros = concepto.getACuentaTerceros();

            // Up to two IVA entries per concept (tasa or exento), one IEPS per factor
            if(concepto.getImpuestos() != null && concepto.getImpuestos().getTraslados() != null) {
                for(Traslado concepto_trasladado : concepto.getImpuestos().getTraslados()) {
                    // Every comparison calls equals on the catalog name, never on the traslado's
                    // own field. A null impuesto or tipo factor therefore matches nothing and
                    // falls through to the exceptions below, instead of throwing
                    // NullPointerException.
                    if(TipoImpuesto.IVA.getName().equals(concepto_trasladado.getImpuesto())) {
                        if(RegimenFiscalEmpresaCatalog.TASA.getName().equals(concepto_trasladado.getTipoFactor())) {
                            // The first IVA tasa entry goes to the first slot and the second to
                            // the second slot. A third, found with both slots full, throws.
                            // Example: three IVA tasa traslados fill slot 1, then slot 2, and stop
                            // the build on the third. The order of the list decides which entry
                            // becomes the "first" IVA shown in FAC023 and FAC035.
                            if(concepto_ivaTrasladado == null || concepto_ivaTrasladado_2 == null) {
                                if(concepto_ivaTrasladado == null) {
                                    concepto_ivaTrasladado = concepto_trasladado;
                                }
                                else {
                                    concepto_ivaTrasladado_2 = concepto_trasladado;
                                }
                            }
                            else {
                                throw new RuntimeException("El impuesto de IVA Trasladado está definido mas de 2 veces");
                            }
                        }
                        else if(RegimenFiscalEmpresaCatalog.EXENTO.getName().equals(concepto_trasladado.getTipoFactor())) {
                            // Exento entries have their own two slots and follow the same
                            // first-empty-slot rule, independent of the tasa slots. One concept
                            // may hold two tasa and two exento IVA entries at once. The tasa entry
                            // then wins the shared base fields FAC023 and FAC032.
                            if(concepto_ivaExento == null || concepto_ivaExento_2 == null) {
                                if(concepto_ivaExento == null) {
                                    concepto_ivaExento = concepto_trasladado;
                                }
                                else {
                                    concepto_ivaExento_2 = concepto_trasladado;
                                }
                            } else {
                                throw new RuntimeException("El impuesto de IVA Excento está definido mas de 2 vez");
                            }
                        } else {
                            // IVA with tipo factor cuota, or with any factor other than tasa or
                            // exento, including a null one, is rejected outright and no row is
                            // written.
                            throw new RuntimeException("No existe IVA trasladado por cuota");
                        }
                    }
                    else if(TipoImpuesto.IEPS.getName().equals(concepto_trasladado.getImpuesto())) {
                        if(RegimenFiscalEmpresaCatalog.TASA.getName().equals(concepto_trasladado.getTipoFactor())) {
                            // Each IEPS factor has its own single slot. A repeated IEPS tasa or a
                            // repeated IEPS cuota stops the build, while one of each is accepted
                            // on the same concept.
                            if(concepto_iepsTrasladadoTasa == null) {
                                concepto_iepsTrasladadoTasa = concepto_trasladado;
                            }
                            else {
                                throw new RuntimeException("El impuesto de IEPS Trasladado por tasa está definido mas de 1 vez");
                            }
                        }
                        else if(RegimenFiscalEmpresaCatalog.CUOTA.getName().equals(concepto_trasladado.getTipoFactor())) {
                            if(concepto_iepsTrasladadoCuota == null) {
                                concepto_iepsTrasladadoCuota = concepto_trasladado;
                            }
                            else {
                                throw new RuntimeException("El impuesto de IEPS Trasladado por cuota está definido mas de 1 vez");
                            }
                        }
                        else {
                            // IEPS exento, or IEPS with any other factor, stops the build. That is
                            // why the IEPS exento flag FAC082 further down can be fixed.
                            throw new RuntimeException("No existe IEPS exento");
                        }
                    }
                    else {
                        // A traslado whose impuesto is neither IVA nor IEPS stops the build,
                        // whether it is ISR, an unknown code or null.
                        throw new RuntimeException("No existe traslado de ISR");
                    }
                }
            }

            // ISR and IVA retentions are accepted only with tipo factor tasa, one of each per
            // concept. IEPS retentions allow one tasa and one cuota. A retention whose impuesto
            // matches none of ISR, IVA or IEPS falls through every branch and is skipped without
            // error.
            if(concepto.getImpuestos() != null && concepto.getImpuestos().getRetenciones() != null) {
                for(Retencion retencion : concepto.getImpuestos().getRetenciones()) {
                    // Same equals-on-catalog-name pattern as the traslado scan, so null fields
                    // never throw NullPointerException here. A recognised retention is either
                    // stored in its slot or ends the build with a RuntimeException naming the
                    // duplicated or unsupported combination.
                    if(TipoImpuesto.ISR.getName().equals(retencion.getImpuesto())) {
                        if(RegimenFiscalEmpresaCatalog.TASA.getName().equals(retencion.getTipoFactor())) {
                            if(concepto_isrRetenido == null) {
                                concepto_isrRetenido = retencion;
                            }
                            else {
                                throw new RuntimeException("El impuesto de ISR Retenido está definido mas de 1 vez");
                            }
                        } else {
                            throw new RuntimeException("No existe ISR Retenido por cuota o exento");
                        }
                    }
                    else if(TipoImpuesto.IVA.getName().equals(retencion.getImpuesto())) {
                        if(RegimenFiscalEmpresaCatalog.TASA.getName().equals(retencion.getTipoFactor())) {
                            if(concepto_ivaRetenido == null) {
                                concepto_ivaRetenido = retencion;
                            }
                            else {
                                throw new RuntimeException("El impuesto de IVA Retenido está definido mas de 1 vez");
                            }
                        } else {
                            throw new RuntimeException("No existe IVA Retenido por cuota o exento");
                        }
                    }
                    else if(TipoImpuesto.IEPS.getName().equals(retencion.getImpuesto())) {
                        if(RegimenFiscalEmpresaCatalog.TASA.getName().equals(retencion.getTipoFactor())) {
                            if(concepto_iepsRetenidoTasa == null) {
                                concepto_iepsRetenidoTasa = retencion;
                            }
                            else {
                                throw new RuntimeException("El impuesto de IEPS Retenido por tasa está definido mas de 1 vez");
                            }
                        }
                        else if(RegimenFiscalEmpresaCatalog.CUOTA.getName().equals(retencion.getTipoFactor())) {
                            if(concepto_iepsRetenidoCuota == null) {
                                concepto_iepsRetenidoCuota = retencion;
                            }
                            else {
                                throw new RuntimeException("El impuesto de IEPS Teniedo por cuota está definido mas de 1 vez");
                            }
                        }
                        else {
                            throw new RuntimeException("No existe IEPS Retenido exento");
                        }
                    }
                }
            }

            // Row numbers are 1-based, and identificador always equals orden.
            org.jsoup.nodes.Element itemEntidad = entidad1350001.appendElement("fila")
                    .attr("identificador", Integer.toString(i + 1))
                    .attr("orden", Integer.toString(i + 1));

            // FAC012 holds the raw product code, and FAC013 holds the text found in descriptions
            // under that same code. The unit pair FAC014 and FAC015 works the same way with the
            // unit code.
            add.apply(itemEntidad, AnexoField.of("FAC012", "ClaveProducto", concepto.getClaveProdServ()));
            // A product or unit code with no entry in descriptions leaves the description field
            // empty rather than failing.
            add.apply(itemEntidad, AnexoField.of("FAC013", "DescripcionProducto", descriptions.get(concepto.getClaveProdServ())));
            add.apply(itemEntidad, AnexoField.of("FAC014", "ClaveUnidad", concepto.getClaveUnidad()));
            add.apply(itemEntidad, AnexoField.of("FAC015", "DescripcionUnidad", descriptions.get(concepto.getClaveUnidad())));
            // Cantidad, ValorUnitario, Importe, Descuento and NoIdentificacion are copied exactly
            // as the concept holds them. There is no formatting, rounding or recalculation here,
            // so the row shows whatever precision the comprobante carried.
            add.apply(itemEntidad, AnexoField.of("FAC016", "Cantidad", concepto.getCantidad()));
            add.apply(itemEntidad, AnexoField.of("FAC017", "ValorUnitario", concepto.getValorUnitario()));
            add.apply(itemEntidad, AnexoField.of("FAC018", "Importe", concepto.getImporte()));
            add.apply(itemEntidad, AnexoField.of("FAC019", "Descuento", concepto.getDescuento()));
            add.apply(itemEntidad, AnexoField.of("FAC020", "NúmeroIdentificación", concepto.getNoIdentificacion()));

            // Header-style fields carry no value, so each produces an empty propiedad with only
            // its id and claveinformativa.
            add.apply(itemEntidad, AnexoField.of("FAC021", "SugerenciaImpuestos", null));
            add.apply(itemEntidad, AnexoField.of("ET001", "IVATrasladado", null));
            // Presence flags in this row use "1" when the tax slot is filled and "2" when it is
            // empty. Every _TC, _Tasa, _Ck and _Exento flag below follows the same convention.
            add.apply(itemEntidad, AnexoField.of("FAC022", "IVA_Tra_Tasa", concepto_ivaTrasladado != null ? "1" : "2"));
            // The base comes from the IVA tasa entry when there is one, otherwise from the first
            // IVA exento entry, and otherwise defaults to "0". Both kinds share this one base
            // field, and FAC022 and FAC080 tell them apart.
            add.apply(itemEntidad, AnexoField.of("FAC023", "IVA TrasladadoBase", concepto_ivaTrasladado != null ? concepto_ivaTrasladado.getBase() : (concepto_ivaExento != null ? concepto_ivaExento.getBase() : "0")));
            // The retention blocks follow the same layout as IVA trasladado: a header with no
            // value, a presence flag, then a base that falls back to "0" when the slot is empty.
            add.apply(itemEntidad, AnexoField.of("ET002", "IVARetenido", null));
            add.apply(itemEntidad, AnexoField.of("FAC024", "IVA_Ret_TC", concepto_ivaRetenido != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("FAC025", "IVARetenidoBase", concepto_ivaRetenido != null ? concepto_ivaRetenido.getBase() : "0"));
            add.apply(itemEntidad, AnexoField.of("ET003", "IRSRetenido", null));
            add.apply(itemEntidad, AnexoField.of("FAC026", "IRS_Ret_TC", concepto_isrRetenido != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("FAC027", "ISRRetenidoBase", concepto_isrRetenido != null ? concepto_isrRetenido.getBase() : "0"));
            // IEPS bases are null rather than "0" when absent, unlike the IVA, IVA retenido and
            // ISR bases above.
            add.apply(itemEntidad, AnexoField.of("FAC028", "IEPSTrasladadoTasaBase", concepto_iepsTrasladadoTasa != null ? concepto_iepsTrasladadoTasa.getBase() : null));
            add.apply(itemEntidad, AnexoField.of("FAC029", "IEPSRetenidoCuotaBase", concepto_iepsRetenidoCuota != null ? concepto_iepsRetenidoCuota.getBase() : null));
            add.apply(itemEntidad, AnexoField.of("FAC030", "IEPSTrasladadoCuotaBase", concepto_iepsTrasladadoCuota != null ? concepto_iepsTrasladadoCuota.getBase() : null));

            // The second IVA slot's flag is "1" only when a second IVA tasa traslado was found. A
            // second exento entry is flagged in FAC081 instead, although it can still supply the
            // FAC032 base.
            add.apply(itemEntidad, AnexoField.of("ET004", "IVA2Trasladado", null));
            add.apply(itemEntidad, AnexoField.of("FAC031", "IVA_2_Trasladado_Tasa", concepto_ivaTrasladado_2 != null ? "1" : "2"));
            // Second IVA slot, filled the same way as FAC023: base from the second tasa entry,
            // otherwise from the second exento entry, otherwise "0".
            add.apply(itemEntidad, AnexoField.of("FAC032", "IVA2TrasladadoBase", concepto_ivaTrasladado_2 != null ? concepto_ivaTrasladado_2.getBase() : (concepto_ivaExento_2 != null ? concepto_ivaExento_2.getBase() : "0")));

            // Placed apart from the other IEPS bases but follows their rule: the IEPS retenido
            // tasa base, or null when that slot is empty.
            add.apply(itemEntidad, AnexoField.of("FAC033", "IEPSRetenidoTasaBase", concepto_iepsRetenidoTasa != null ? concepto_iepsRetenidoTasa.getBase() : null));
            // FAC034 carries no value. The IEPS retenido cuota base is written in FAC029 above.
            add.apply(itemEntidad, AnexoField.of("FAC034", "IEPSRetenidoCuota", null));
            // An exento IVA has no rate or amount of its own. Value and importe are therefore
            // written as a zero rate "0.000000" and a zero amount "0.00", while a concept with no
            // IVA at all gets null.
            add.apply(itemEntidad, AnexoField.of("FAC035", "IVATrasladadoValor", concepto_ivaTrasladado != null ? concepto_ivaTrasladado.getTasaOCuota() : (concepto_ivaExento != null ? "0.000000" : null)));
            // Example with one IVA tasa traslado of base 100.00, rate 0.160000 and importe 16.00:
            // FAC022 "1", FAC023 "100.00", FAC035 "0.160000", FAC036 "16.00" and FAC080 "2". With
            // only an exento entry of base 50.00 instead: FAC022 "2", FAC023 "50.00", FAC035
            // "0.000000", FAC036 "0.00" and FAC080 "1".
            add.apply(itemEntidad, AnexoField.of("FAC036", "IVATrasladadoImporte", concepto_ivaTrasladado != null ? concepto_ivaTrasladado.getImporte() : (concepto_ivaExento != null ? "0.00" : null)));
            // Retention value and importe come straight from the stored entry. Each is null, with
            // no zero substitute, when the slot is empty.
            add.apply(itemEntidad, AnexoField.of("FAC037", "IVARetenidoValor", concepto_ivaRetenido != null ? concepto_ivaRetenido.getTasaOCuota() : null));
            add.apply(itemEntidad, AnexoField.of("FAC038", "IVARetenidoImporte", concepto_ivaRetenido != null ? concepto_ivaRetenido.getImporte() : null));
            add.apply(itemEntidad, AnexoField.of("FAC039", "ISRRetenidoValor", concepto_isrRetenido != null ? concepto_isrRetenido.getTasaOCuota() : null));
            add.apply(itemEntidad, AnexoField.of("FAC040", "ISRRetenidoImporte", concepto_isrRetenido != null ? concepto_isrRetenido.getImporte() : null));
            // Unlike the first slot, the second IVA slot writes null value and importe for an
            // exento entry, not zeros.
            add.apply(itemEntidad, AnexoField.of("FAC041", "IVA2TrasladadoValor", concepto_ivaTrasladado_2 != null ? concepto_ivaTrasladado_2.getTasaOCuota() : null));
            add.apply(itemEntidad, AnexoField.of("FAC042", "IVA2TrasladadoImporte", concepto_ivaTrasladado_2 != null ? concepto_ivaTrasladado_2.getImporte() : null));

            // The IEPS blocks repeat one layout per slot: a header, a presence flag, then value
            // and importe copied from the stored entry or null. The tasa block writes importe
            // before value, while the cuota and retenido blocks write value first.
            add.apply(itemEntidad, AnexoField.of("ET005", "IEPSTransladadoTasa", null));
            add.apply(itemEntidad, AnexoField.of("FAC043", "IEPS_Transladado_Tasa_Ck", concepto_iepsTrasladadoTasa != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("FAC044", "IEPSTransladadoTasaImporte", concepto_iepsTrasladadoTasa != null ? concepto_iepsTrasladadoTasa.getImporte() : null));
            add.apply(itemEntidad, AnexoField.of("FAC045", "IEPSTransladadoTasaValor", concepto_iepsTrasladadoTasa != null ? concepto_iepsTrasladadoTasa.getTasaOCuota() : null));

            add.apply(itemEntidad, AnexoField.of("ET006", "IEPSTranladadoCuota", null));
            add.apply(itemEntidad, AnexoField.of("FAC046", "IEPS_Tranladado_Cuota_TC", concepto_iepsTrasladadoCuota != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("FAC047", "IEPSTranladadoCuotaValor", concepto_iepsTrasladadoCuota != null ? concepto_iepsTrasladadoCuota.getTasaOCuota() : null));
            add.apply(itemEntidad, AnexoField.of("FAC048", "IEPSTranladadoCuotaImporte", concepto_iepsTrasladadoCuota != null ? concepto_iepsTrasladadoCuota.getImporte() : null));

            add.apply(itemEntidad, AnexoField.of("ET007", "IEPSRetenidoTasa", null));
            add.apply(itemEntidad, AnexoField.of("FAC049", "IEPS_Retenido_Tasa_TC", concepto_iepsRetenidoTasa != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("FAC050", "IEPSRetenidoTasaValor", concepto_iepsRetenidoTasa != null ? concepto_iepsRetenidoTasa.getTasaOCuota() : null));
            add.apply(itemEntidad, AnexoField.of("FAC051", "IEPSRetenidoTasaImporte", concepto_iepsRetenidoTasa != null ? concepto_iepsRetenidoTasa.getImporte() : null));

            add.apply(itemEntidad, AnexoField.of("ET008", "IEPSRetenidoCuota", null));
            add.apply(itemEntidad, AnexoField.of("FAC052", "IEPS_Retenido_Cuota_TC", concepto_iepsRetenidoCuota != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("FAC053", "IEPSRetenidoCuotaValor", concepto_iepsRetenidoCuota != null ? concepto_iepsRetenidoCuota.getTasaOCuota() : null));
            add.apply(itemEntidad, AnexoField.of("FAC054", "IEPSRetenidoCuotaImporte", concepto_iepsRetenidoCuota != null ? concepto_iepsRetenidoCuota.getImporte() : null));


            // Random key that ties this concept row to its pedimento rows in FAC04; each such row
            // repeats it in FAC062 (GuidInformacionAduanera). The key must be generated before the
            // pedimentos are collected at the end of the loop, since the pair captures it.
            String guidConceptos = java.util.UUID.randomUUID().toString();
            add.apply(itemEntidad, AnexoField.of("FAC060", "GuidConceptos", guidConceptos));

            // The detail sections start empty on every row. Only RecomendacionSAT gets a fixed
            // "2".
            add.apply(itemEntidad, AnexoField.of("ET009", "Detalles", null));
            add.apply(itemEntidad, AnexoField.of("FAC063", "MostrarDetalles", null));
            add.apply(itemEntidad, AnexoField.of("FAC065", "MostrarCuentaPredial_TC", null));
            add.apply(itemEntidad, AnexoField.of("FAC069", "RecomendacionSAT", "2"));
            add.apply(itemEntidad, AnexoField.of("ET010", "DetallesCP", null));
            add.apply(itemEntidad, AnexoField.of("FAC079", "GuidCuentaPredial", null));
            // FAC080 and FAC081 flag the two exento slots with the same "1"/"2" convention.
            // Together with FAC022 and FAC031 they show which kind of entry filled each shared
            // base field.
            add.apply(itemEntidad, AnexoField.of("FAC080", "IVA_Tra_Exento", concepto_ivaExento != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("FAC081", "IVA_2_Trasladado_Exento", concepto_ivaExento_2 != null ? "1" : "2"));
            // Fixed at "2" because the traslado scan throws on IEPS exento, so no row is ever
            // built with one.
            add.apply(itemEntidad, AnexoField.of("FAC082", "IEPS_Transladado_Exento_Ck", "2"));

            // FAC083 and FAC084 copy the unit text and the free description exactly as the concept
            // holds them. Unlike FAC015 and FAC013, they are not looked up in descriptions.
            add.apply(itemEntidad, AnexoField.of("FAC083", "FAC083", concepto.getUnidad()));
            add.apply(itemEntidad, AnexoField.of("FAC084", "FAC084", concepto.getDescripcion()));

            // Among these auxiliaries, AuxTipoFac repeats the comprobante's tipo on every row, and
            // AuxProdServ repeats the concept importe, not a product code.
            add.apply(itemEntidad, AnexoField.of("AuxConceptoGrid", "AuxConceptoGrid", null));
            add.apply(itemEntidad, AnexoField.of("AuxTipoFac", "AuxTipoFac", cfdi.getTipoDeComprobante()));
            add.apply(itemEntidad, AnexoField.of("AuxDescripción", "AuxDescripción", null));
            add.apply(itemEntidad, AnexoField.of("AuxProdServ", "AuxProdServ", concepto.getImporte()));
            // Detail-level switches are fixed on every row, with Basicos "1" and Intermedios and
            // Avanzados "2", whatever the concept holds.
            add.apply(itemEntidad, AnexoField.of("Basicos", "Basicos", "1"));
            add.apply(itemEntidad, AnexoField.of("Intermedios", "Intermedios", "2"));
            add.apply(itemEntidad, AnexoField.of("Avanzados", "Avanzados", "2"));
            // Editando starts at "0" on every generated row.
            add.apply(itemEntidad, AnexoField.of("Editando", "Editando", "0"));
            add.apply(itemEntidad, AnexoField.of("RecomendacionOculta", "RecomendacionOculta", null));
            // Turns a rate string into a two-digit percentage by keeping characters 2 and 3. For
            // example, "0.160000" gives "16%" and "0.106667" gives "10%". Only the first two
            // decimals survive, and a rate of 1 or more would not read as a percentage. The same
            // rule applies to the five lines below. Each line yields null when its tax slot is
            // empty.
            add.apply(itemEntidad, AnexoField.of("IvaCobradoConSimbolo", "IvaCobradoConSimbolo", concepto_ivaTrasladado != null ? StringUtils.substring(concepto_ivaTrasladado.getTasaOCuota(), 2, 4) + "%" : null));
            add.apply(itemEntidad, AnexoField.of("RetencionIvaConSimbolo", "RetencionIvaConSimbolo", concepto_ivaRetenido != null ? StringUtils.substring(concepto_ivaRetenido.getTasaOCuota(), 2, 4) + "%" : null));
            add.apply(itemEntidad, AnexoField.of("RetencionIsrConSimbolo", "RetencionIsrConSimbolo", concepto_isrRetenido != null ? StringUtils.substring(concepto_isrRetenido.getTasaOCuota(), 2, 4) + "%" : null));
            add.apply(itemEntidad, AnexoField.of("IvaComplementarioConSimbolo", "IvaComplementarioConSimbolo", concepto_ivaTrasladado_2 != null ? StringUtils.substring(concepto_ivaTrasladado_2.getTasaOCuota(), 2, 4) + "%" : null));
            add.apply(itemEntidad, AnexoField.of("TrasladoIepsConSimbolo", "TrasladoIepsConSimbolo", concepto_iepsTrasladadoTasa != null ? StringUtils.substring(concepto_iepsTrasladadoTasa.getTasaOCuota(), 2, 4) + "%" : null));
            add.apply(itemEntidad, AnexoField.of("RetencionIepsConSimbolo", "RetencionIepsConSimbolo", concepto_iepsRetenidoTasa != null ? StringUtils.substring(concepto_iepsRetenidoTasa.getTasaOCuota(), 2, 4) + "%" : null));
            // estimuloFF "1" and AuxMuestraSugerencias "true" are fixed on every row. The other
            // auxiliaries next to them stay empty.
            add.apply(itemEntidad, AnexoField.of("estimuloFF", "estimuloFF", "1"));
            add.apply(itemEntidad, AnexoField.of("AuxFAC069", "AuxFAC069", null));
            add.apply(itemEntidad, AnexoField.of("FAC084AUX", "FAC084AUX", null));
            add.apply(itemEntidad, AnexoField.of("AuxMuestraSugerencias", "AuxMuestraSugerencias", "true"));

            e = add.apply(itemEntidad, AnexoField.of("FAC104", "ObjetoImp", concepto.getObjetoImp()));
            // The etiqueta is the catalog description looked up by the concept's ObjetoImp code,
            // so the code must be one the ObjetoImpuesto lookup knows.
            e.attr("etiqueta", ObjetoImpuesto.LOOKUP.byCode(concepto.getObjetoImp()).getDescription());

            // FAC106, FAC107 and FAC109 copy the third party's RFC, name and domicilio fiscal
            // exactly as they stand.
            add.apply(itemEntidad, AnexoField.of("FAC106", "RfcACuentaTerceros", aCuentaTerceros != null ? aCuentaTerceros.getRfc() : null));
            add.apply(itemEntidad,
                    AnexoField.of("FAC107", "NombreACuentaTerceros", aCuentaTerceros != null ? aCuentaTerceros.getNombre() : null));
            // FAC108 shows the regimen description, while AuxFAC108 below keeps the raw regimen
            // code. Both are null when the concept is not billed on behalf of third parties.
            add.apply(itemEntidad, AnexoField.of("FAC108",
                    "RegimenFiscalACuentaTerceros",
                    aCuentaTerceros != null ? ConceptRegistry.findDescription(aCuentaTerceros.getRegimenFiscal(), JsonExtrasHelper.REGIMEN_FISCAL) : null));
            add.apply(itemEntidad,
                    AnexoField.of("FAC109", "DomicilioFiscalACuentaTerceros", aCuentaTerceros != null ? aCuentaTerceros.getDomicilioFiscal() : null));
            add.apply(itemEntidad,
                    AnexoField.of("AuxFAC108", "RegimenFiscalACuentaTerceros", aCuentaTerceros != null ? aCuentaTerceros.getRegimenFiscal() : null));
            // These validation helper fields start empty and are not derived from the third-party
            // data.
            add.apply(itemEntidad, AnexoField.of("esRegimenCorrectoCDT", "esRegimenCorrectoCDT", null));
            add.apply(itemEntidad, AnexoField.of("ExisteRFCFAC106", "ExisteRFCFAC106", null));
            // Uses the same "1" present / "2" absent flag convention for the third-party block.
            add.apply(itemEntidad, AnexoField.of("FAC110", "FAC110", aCuentaTerceros != null ? "1" : "2"));
            add.apply(itemEntidad, AnexoField.of("AuxValidaRazonTerceros", "AuxValidaRazonTerceros", null));
            // Separate random key that ties this concept to its cuenta predial row in FAC14
            // through GUIDCuentaPred. It is written even when the concept has no cuenta predial,
            // in which case nothing refers to it.
            String guidNomina = java.util.UUID.randomUUID().toString();
            add.apply(itemEntidad, AnexoField.of("GUIDCuentaPredPadre", "GUIDCuentaPredPadre", guidNomina));

            // Only concepts with a non-null pedimento list contribute. Pairs keep concept order,
            // so FAC04 rows come out grouped by concept in the same order as the FAC01 grid.
            if(concepto.getNumerosPedimento() != null) {
                nominaPedimentos.add(Pair.of(guidConceptos, concepto.getNumerosPedimento()));
            }

            // At most one cuenta predial per concept is carried, so FAC14 has one row per concept
            // that has one, in concept order.
            if(concepto.getCuentaPredial() != null) {
                nominaCuentaPredial.add(Pair.of(guidNomina, concepto.getCuentaPredial()));
            }
        }

        // FAC02 holds the comprobante-level totals exactly as the comprobante states them. Nothing
        // here is summed from the FAC01 rows. Without an impuestos node, both tax totals are empty
        // while subtotal, descuento and total are still copied.
        org.jsoup.nodes.Element entidad1350002 = modeloDatosElement.appendElement("entidad");
        entidad1350002.attr("visibilidad", "true");
        entidad1350002.attr("id", "1350002");
        entidad1350002.attr("tipo", "SAT_ANEXOS");
        entidad1350002.attr("clave", "FAC02");
        add.apply(entidad1350002, AnexoField.ofVisibility("FAC055", true, "Subtotal", cfdi.getSubTotal()));
        add.apply(entidad1350002, AnexoField.ofVisibility("FAC056", true, "Descuento", cfdi.getDescuento()));
        add.apply(entidad1350002,
                AnexoField.ofVisibility("FAC057", true, "ImpuestosTrasladados", cfdi.getImpuestos() != null ? cfdi.getImpuestos().getTotalImpuestosTrasladados() : null));
        add.apply(entidad1350002,
                AnexoField.ofVisibility("FAC058", true, "ImpuestosRetenidos", cfdi.getImpuestos() != null ? cfdi.getImpuestos().getTotalImpuestosRetenidos() : null));
        add.apply(entidad1350002, AnexoField.ofVisibility("FAC059", true, "Total", cfdi.getTotal()));

        // FAC03 collects the receptor, currency, folio and related-document data of the
        // comprobante. Several of its fields depend on the two RFC flags computed next.
        org.jsoup.nodes.Element entidad1350003 = modeloDatosElement.appendElement("entidad");
        entidad1350003.attr("visibilidad", "true");
        entidad1350003.attr("id", "1350003");
        entidad1350003.attr("tipo", "SAT_ANEXOS");
        entidad1350003.attr("clave", "FAC03");
        // Both checks compare the whole RFC string exactly, so only these two exact values are
        // treated as generic. A getReceptor() of null would throw here.
        boolean extranjero = "XAXX010101000".equals(cfdi.getReceptor().getRfc());
        // Example: receptor RFC "XEXX010101000" makes publicoGeneral true, so FAC075 and AuxPaisRF
        // take the receptor's país de residencia fiscal and FAC076 takes its NumRegIdTrib. With
        // "XAXX010101000" both flags end false, and those fields fall back to "-1" or null.
        boolean publicoGeneral = "XEXX010101000".equals(cfdi.getReceptor().getRfc());
        // From here extranjero is true only when the receptor RFC matches neither of the two
        // generic values above. FAC007, FAC085, FAC111 and the UsoFacturaMoral/UsoFacturaFisica
        // split all depend on this.
        extranjero = !extranjero && !publicoGeneral;
        // A 12-character RFC is treated as a persona moral, and any other length as a persona
        // física. The receptor RFC must not be null.
        boolean moral = cfdi.getReceptor().getRfc().length() == 12;

        // FAC001 keeps the raw currency code. FAC001Descrip further down carries its catalog
        // description.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC001", false, "Moneda", cfdi.getMoneda()));
        // TipoCambio, Serie, Folio, Confirmación and CondicionesDePago are copied as they stand,
        // and are null when the comprobante lacks them.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC002", true, "TipoCambio", cfdi.getTipoCambio()));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC003", true, "Serie", cfdi.getSerie()));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC004", true, "Folio", cfdi.getFolio()));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC005", false, "Confirmación", cfdi.getConfirmacion()));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC006", true, "CondicionesdePago", cfdi.getCondicionesDePago()));
        // The RFC is filled only for a receptor whose RFC is not one of the generic values, and is
        // left empty otherwise.
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC007", true, "RFC", extranjero ? cfdi.getReceptor().getRfc() : null));
        // RazónSocial and UsoFactura are written for every receptor, whether or not its RFC is one
        // of the generic values.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC008", true, "RazónSocial", cfdi.getReceptor().getNombre()));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC009", false, "UsoFactura", cfdi.getReceptor().getUsoCfdi()));
        // CodigoPostal and NumeroRegistro are always empty here, and FAC105 below is likewise
        // null. The receptor's postal data is not copied into FAC03.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC010", false, "CodigoPostal", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC011", false, "NumeroRegistro", null));
        // Presence alone decides this flag. A non-null but empty related list still gives "true",
        // while FAC05 then has numeroelementos "0" and no rows.
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC066", true, "FacturasRelacionadas", cfdi.getCfdiRelacionados() != null ? "true" : "false"));
        // "-1" marks the residence combo as unselected when the flag is false. AuxPaisRF below
        // stays null in that case instead.
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC075", false, "PaisResidenciaFiscal", publicoGeneral ? cfdi.getReceptor().getPaisResidenciaFiscal() : "-1"));
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC076", false, "ClaveIdentidadFiscal", publicoGeneral ? cfdi.getReceptor().getNumRegIdTrib() : null));
        // FAC085 and FAC085Descrip get the literal "Otro" for a non-generic RFC and the RFC itself
        // otherwise.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC085", false, "FAC085", extranjero ? "Otro" : cfdi.getReceptor().getRfc()));
        // "true" whenever the comprobante's exportación is anything other than the not-applicable
        // code, and null otherwise, never "false".
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC086", true, "FAC086", CatalogoExportacion.NO_APLICA.getName().equals(cfdi.getExportacion()) ? null : "true"));
        // Exactly one of UsoFacturaMoral and UsoFacturaFisica receives the uso CFDI, chosen by RFC
        // length, and only when the extranjero flag is true.
        add.apply(entidad1350003,
                AnexoField.ofVisibility("UsoFacturaMoral", false, "UsoFacturaMoral", extranjero && moral ? cfdi.getReceptor().getUsoCfdi() : null));
        add.apply(entidad1350003,
                AnexoField.ofVisibility("UsoFacturaFisica", false, "UsoFacturaFisica", extranjero && !moral ? cfdi.getReceptor().getUsoCfdi() : null));
        // ExisteRFC is fixed at "true" for every receptor.
        add.apply(entidad1350003, AnexoField.ofVisibility("ExisteRFC", false, "ExisteRFC", "true"));
        add.apply(entidad1350003, AnexoField.ofVisibility("AuxPaisRF", false, "AuxPaisRF", publicoGeneral ? cfdi.getReceptor().getPaisResidenciaFiscal() : null));
        // FAC099 and FAC001Clave are always null.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC099", false, "AuxMOneda", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC001Clave", false, "MonedaClave", null));
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC001Descrip", true, "MonedaDescrip", ConceptRegistry.findDescription(cfdi.getMoneda(), MonedaCatalog.MONEDA)));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC085Descrip", true, "FAC085Descrip", extranjero ? "Otro" : cfdi.getReceptor().getRfc()));
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC009Descrip", true, "FAC009Descrip", ConceptRegistry.findDescription(cfdi.getReceptor().getUsoCfdi(), CaptchaCallback2.USO_CFDI)));
        // Unlike the two fields above, these descriptions depend only on RFC length, not on the
        // extranjero flag.
        add.apply(entidad1350003,
                AnexoField.ofVisibility("UsoFacturaMoralDescrip", false, "UsoFacturaMoralDescrip", moral ? ConceptRegistry.findDescription(cfdi.getReceptor().getUsoCfdi(), CaptchaCallback2.USO_CFDI) : null));
        add.apply(entidad1350003,
                AnexoField.ofVisibility("UsoFacturaFisicaDescrip", true, "UsoFacturaFisicaDescrip", !moral ? ConceptRegistry.findDescription(cfdi.getReceptor().getUsoCfdi(), CaptchaCallback2.USO_CFDI) : null));

        // TieneComercioExterior and FACRegistrarDocumento stay null even when a comercio exterior
        // complement is present. AUXAPPTYPE is fixed at "0".
        add.apply(entidad1350003, AnexoField.ofVisibility("TieneComercioExterior", false, "TieneComercioExterior", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("FACRegistrarDocumento", false, "FACRegistrarDocumento", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("AUXAPPTYPE", false, "AUXAPPTYPE", "0"));
        // FAC101 reads getResidenciaFiscal, a different accessor from the getPaisResidenciaFiscal
        // used by FAC075 and AuxPaisRF. It is written for every receptor, with no flag check.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC101", true, "ResidenciaFiscal", cfdi.getReceptor().getResidenciaFiscal()));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC102", false, "NumRegIdTrib", null));
        // FAC103 shows the receptor's regimen description. AuxFAC103 further down keeps the raw
        // regimen code.
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC103", true, "RegimenFiscalReceptor",
                ConceptRegistry.findDescription(cfdi.getReceptor().getRegimenFiscal(), JsonExtrasHelper.REGIMEN_FISCAL)));
        add.apply(entidad1350003, AnexoField.ofVisibility("FAC105", false, "DomicilioFiscalReceptor", null));
        // "true" only when the extranjero flag holds and the comprobante has información global.
        add.apply(entidad1350003,
                AnexoField.ofVisibility("FAC111", false, "FAC111", extranjero && cfdi.getInformacionGlobal() != null ? "true" : "false"));

        // The carta porte summary fields on FAC03 are always null. The carta porte figures are
        // written in the CPT entities instead.
        add.apply(entidad1350003, AnexoField.ofVisibility("NumeroGuiaIdentificacion", false, "NumeroGuiaIdentificacion", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("PesoGuiaIdentificacion", false, "PesoGuiaIdentificacion", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("CantidadTransporta", false, "CantidadTransporta", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("PesoBruto", false, "PesoBruto", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("PesoNeto", false, "PesoNeto", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("PesoTara", false, "PesoTara", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("CantidadMercancia", false, "CantidadMercancia", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("PesoEnKg", false, "PesoEnKg", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("PesoNetoTotal", false, "PesoNetoTotal", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("PesoBrutoTotal", false, "PesoBrutoTotal", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("TotalDistRec", false, "TotalDistRec", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("CargoPorTasacion", false, "CargoPorTasacion", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("ValorPrimaSeguro", false, "ValorPrimaSeguro", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("EsMaterialPeligroso", false, "EsMaterialPeligroso", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("AuxFAC103", false, "RegimenFiscalReceptor", cfdi.getReceptor().getRegimenFiscal()));
        // esRegimenCorrecto is fixed at "true".
        add.apply(entidad1350003, AnexoField.ofVisibility("esRegimenCorrecto", false, "esRegimenCorrecto", "true"));
        // A comprobante with no complementos is treated as having no carta porte.
        add.apply(entidad1350003, AnexoField.ofVisibility("AuxCmpCarta", false, "AuxCmpCarta", cfdi.getComplementos() == null || cfdi.getComplementos().getCartaPorte() == null ? null : "true"));
        // AuxTasaOCuota is the same fixed literal for every comprobante and is not taken from any
        // concept's rate. AuxValidaRazon below is fixed at "true", while RetencionLRFC and
        // AuxCuentaPredial stay null.
        add.apply(entidad1350003, AnexoField.ofVisibility("AuxTasaOCuota", false, "AuxTasaOCuota", "59.144900"));
        add.apply(entidad1350003, AnexoField.ofVisibility("RetencionLRFC", false, "RetencionLRFC", null));
        add.apply(entidad1350003, AnexoField.ofVisibility("AuxValidaRazon", false, "AuxValidaRazon", "true"));
        add.apply(entidad1350003, AnexoField.ofVisibility("AuxCuentaPredial", false, "AuxCuentaPredial", null));

        // FAC04 is always emitted. When no concept has a pedimento list, it has neither rows nor
        // numeroelementos, unlike FAC01, whose count is written even when it is "0".
        org.jsoup.nodes.Element entidad1350004 = modeloDatosElement.appendElement("entidad");
        entidad1350004.attr("visibilidad", "true");
        entidad1350004.attr("id", "1350004");
        entidad1350004.attr("tipo", "SAT_ANEXOS");
        entidad1350004.attr("clave", "FAC04");
        entidad1350004.attr("grid", "1");

        // Rows are numbered by k across all concepts, not per concept. Two concepts with 2 and 1
        // pedimentos give rows 1, 2, 3, each carrying its own concept's key in FAC062.
        if(nominaPedimentos.size() > 0) {
            // Example: concepts whose lists hold 2, 0 and 1 pedimentos give numeroelementos "3". A
            // non-null empty list adds a pair but no row, so the count can be "0" when every
            // collected list is empty.
            entidad1350004.attr("numeroelementos", Integer.toString(nominaPedimentos.stream().mapToInt(p -> p.getRight().size()).sum()));
            int k = 0;
            for(Pair<String, List<String>> pair : nominaPedimentos) {
                for(String pedimento : pair.getRight()) {
                    k += 1;
                    org.jsoup.nodes.Element itemEntidad = entidad1350004.appendElement("fila")
                            .attr("identificador", Integer.toString(k))
                            .attr("orden", Integer.toString(k));
                    // FAC061 is the pedimento number exactly as the concept holds it. The layout
                    // in ExpPedimento is written next to it but is not checked here.
                    add.apply(itemEntidad, AnexoField.of("FAC061", "NumerodePedimento", pedimento));
                    add.apply(itemEntidad, AnexoField.of("FAC062", "GuidInformacionAduanera", pair.getLeft()));
                    // Each row carries the expected pedimento layout as a pattern: digit groups of
                    // 2, 2, 4 and 7 separated by spaces.
                    add.apply(itemEntidad, AnexoField.of("ExpPedimento", "ExpPedimento", "[0-9]{2} [0-9]{2} [0-9]{4} [0-9]{7}"));
                }
            }
        }

        // FAC05 lists the related CFDIs. It is always emitted, and gets rows only when the
        // comprobante has a related list.
        org.jsoup.nodes.Element entidad1350005 = modeloDatosElement.appendElement("entidad");
        entidad1350005.attr("visibilidad", "true");
        entidad1350005.attr("id", "1350005");
        entidad1350005.attr("tipo", "SAT_ANEXOS");
        entidad1350005.attr("clave", "FAC05");
        entidad1350005.attr("grid", "1");
        // Each related group becomes one row holding its single UUID and its tipo de relación. A
        // group with more than one UUID throws. A group with an empty UUID list fails at get(0).
        if(cfdi.getCfdiRelacionados() != null) {
            // Each group yields exactly one row or stops the build, so this count equals the
            // number of rows written.
            entidad1350005.attr("numeroelementos", Integer.toString(cfdi.getCfdiRelacionados().size()));
            int k = 0;
            for (CfdiRelacionados nodoRelacionado : cfdi.getCfdiRelacionados()) {
                if(nodoRelacionado.getUuids().size() > 1) {
                    throw new RuntimeException("El servicio del SAT solo soporta un CFDI relacionado en cada grupo");
                }

                k += 1;
                org.jsoup.nodes.Element itemEntidad = entidad1350005.appendElement("fila")
                        .attr("identificador", Integer.toString(k))
                        .attr("orden", Integer.toString(k));
                // Only the first UUID is read. The size check above ensures there is no second one
                // to lose.
                add.apply(itemEntidad, AnexoField.of("FAC068", "FolioFiscal", nodoRelacionado.getUuids().get(0)));

                // The etiqueta is the catalog description of the tipo de relación code.
                e = add.apply(itemEntidad, AnexoField.of("FAC067", "FAC067", nodoRelacionado.getTipoRelacion()));
                e.attr("etiqueta", ConceptRegistry.findDescription(nodoRelacionado.getTipoRelacion(), TipoRelacionCatalog.TIPO_RELACION));
            }
        }

        // FAC06 carries the emitter regimen, the place of issue and the payment fields of the
        // comprobante.
        org.jsoup.nodes.Element entidad1350006 = modeloDatosElement.appendElement("entidad");
        entidad1350006.attr("visibilidad", "true");
        entidad1350006.attr("id", "1350006");
        entidad1350006.attr("tipo", "SAT_ANEXOS");
        entidad1350006.attr("clave", "FAC06");
        add.apply(entidad1350006, AnexoField.ofVisibility("regimen", false, "regimen", cfdi.getEmisor().getRegimenFiscal()));
        add.apply(entidad1350006, AnexoField.ofVisibility("cp", true, "cp", cfdi.getLugarExpedicion()));
        // Keeps only the first ten characters, the date part of an ISO date-time such as
        // yyyy-MM-ddTHH:mm:ss. A null fecha stays null.
        add.apply(entidad1350006, AnexoField.ofVisibility("fechaEmision", true, "FechaEmision", StringUtils.substring(cfdi.getFecha(), 0, 10)));
        // tipodeFactura, formadePago, metododePago and Exportacion are the raw codes from the
        // comprobante, with no description labels.
        add.apply(entidad1350006, AnexoField.ofVisibility("tipodeFactura", false, "tipodeFactura", cfdi.getTipoDeComprobante()));
        add.apply(entidad1350006, AnexoField.ofVisibility("formadePago", false, "formadePago", cfdi.getFormaPago()));
        add.apply(entidad1350006, AnexoField.ofVisibility("metododePago", false, "metododePago", cfdi.getMetodoPago()));
        // emisorRfc is the same fixed literal for every comprobante. The emitter values taken from
        // dataModel are in FAC09.
        add.apply(entidad1350006, AnexoField.ofVisibility("emisorRfc", false, "emisorRfc", "AAA010101AAA"));
        // AjaxPs, AjaxRegimen and AuxTipopFactura stay null. AuxFecha is a fixed pattern string
        // written exactly as it stands.
        add.apply(entidad1350006, AnexoField.ofVisibility("AjaxPs", false, "AjaxPs", null));
        add.apply(entidad1350006, AnexoField.ofVisibility("AjaxRegimen", false, "AjaxRegimen", null));
        add.apply(entidad1350006, AnexoField.ofVisibility("AuxFecha", false, "AuxFecha", "^[0?[1-9]|1[012]]{4}-[0?[1-9]|[12][0-9]|3[01]]$"));
        add.apply(entidad1350006, AnexoField.ofVisibility("AuxTipopFactura", false, "AuxTipopFactura", null));
        // LCO and marcaCP are fixed at "1" and "0" for every comprobante.
        add.apply(entidad1350006, AnexoField.ofVisibility("LCO", false, "LCO", "1"));
        add.apply(entidad1350006, AnexoField.ofVisibility("marcaCP", false, "marcaCP", "0"));
        add.apply(entidad1350006, AnexoField.ofVisibility("Exportacion", false, "Exportacion", cfdi.getExportacion()));

        // FAC07 is a grid emitted with no rows and no numeroelementos.
        org.jsoup.nodes.Element entidad1350007 = modeloDatosElement.appendElement("entidad");
        entidad1350007.attr("visibilidad", "true");
        entidad1350007.attr("id", "1350007");
        entidad1350007.attr("tipo", "SAT_ANEXOS");
        entidad1350007.attr("clave", "FAC07");
        entidad1350007.attr("grid", "1");

        // FAC08 is built almost entirely from fixed literals. The call URL, the JSON
        // configuration, the email and GUID patterns and the default payroll texts are identical
        // for every comprobante and take nothing from its emitter or concepts. Only
        // ComercioSeleccionado depends on the comprobante.
        org.jsoup.nodes.Element entidad1350008 = modeloDatosElement.appendElement("entidad");
        entidad1350008.attr("visibilidad", "true");
        entidad1350008.attr("id", "1350008");
        entidad1350008.attr("tipo", "SAT_ANEXOS");
        entidad1350008.attr("clave", "FAC08");
        add.apply(entidad1350008, AnexoField.ofVisibility("UrlLlamada", false, "UrlLlamada", "http://frecuente-dev.azurewebsites.net/api/frecuentes-favoritos/AAA010101AAA/productos-servicios-impuestos/80131501"));
        add.apply(entidad1350008, AnexoField.ofVisibility("AuxJason", false, "AuxJason", "{\"Regimen\":\"601\",\"ConfiguracionImpuestos\":{\"ClaveProducto\":\"80131501\",\"TipoPersonaEmisor\":\"PF\",\"RegimenEmisor\":\"-1\",\"ActividadEconomicaPrepEmisor\":\"-1\",\"ActividadEconomicaEmisor\":\"802\",\"ObligacionEmisor\":\"-1\",\"RolEmisor\":\"-1\",\"TipoPersonaReceptor\":\"PM\",\"RegimenReceptor\":\"-1\",\"ActividadEconomicaPrepReceptor\":\"-1\",\"ActividadEconomicaReceptor\":\"-1\",\"ObligacionReceptor\":\"-1\",\"RolReceptor\":\"-1\",\"UsoCfdi\":\"-1\"}"));
        add.apply(entidad1350008, AnexoField.ofVisibility("ExpresionRegEmail", false, "ExpresionRegEmail", "^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,3})$"));
        add.apply(entidad1350008, AnexoField.ofVisibility("ProductoDefaultNomina", false, "ProductoDefaultNomina", "Servicios de contabilidad de sueldos y salarios"));
        add.apply(entidad1350008, AnexoField.ofVisibility("DescripcionDefaultNomina", false, "DescripcionDefaultNomina", "Pago de Nómina"));
        add.apply(entidad1350008, AnexoField.ofVisibility("ExpresionRegGuid", false, "ExpresionRegGuid", "^[0-9aA-fF]{8}[-]([0-9aA-fF]{4}[-]){3}[0-9aA-fF]{12}"));
        // LeyendaPedimento is visible but always empty.
        add.apply(entidad1350008, AnexoField.ofVisibility("LeyendaPedimento", true, "LeyendaPedimento", null));
        // Null when exportación is the not-applicable code. Otherwise "true" or "false" depending
        // on whether a comercio exterior complement is present, which requires complementos to be
        // non-null.
        add.apply(entidad1350008, AnexoField.ofVisibility("ComercioSeleccionado", false, "ComercioSeleccionado", CatalogoExportacion.NO_APLICA.getName().equals(cfdi.getExportacion()) ? null : (cfdi.getComplementos().getComercioExterior() != null ? "true" : "false")));
        // The remaining FAC08 fields, totals and transport helpers alike, start null. The local
        // tax totals are written in IL_003 and IL_004 instead.
        add.apply(entidad1350008, AnexoField.ofVisibility("AuxSumSubC", false, "AuxSumSubC", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("6TotalTraslados", false, "6TotalTraslados", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("6TotalRetenciones", false, "6TotalRetenciones", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("MaximoDiasNaturales", false, "MaximoDiasNaturales", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("TranspInternac", false, "TranspInternac", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("84ImportePagado", false, "84ImportePagado", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("843ValorMercado", false, "843ValorMercado", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("842TotalExhibicion", false, "842TotalExhibicion", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("82PorcentajeTiempo", false, "82PorcentajeTiempo", null));
        add.apply(entidad1350008, AnexoField.ofVisibility("84NumeroDias", false, "84NumeroDias", null));

        // FAC09 is the only part of the build that reads dataModel. Each selectFirst returns the
        // first element in document order that matches that tag selector. text() then gives its
        // whitespace-normalised, trimmed text, including the text of any descendants.
        org.jsoup.nodes.Element entidad1350009 = modeloDatosElement.appendElement("entidad");
        entidad1350009.attr("visibilidad", "true");
        entidad1350009.attr("id", "1350009");
        entidad1350009.attr("tipo", "SAT_ANEXOS");
        entidad1350009.attr("clave", "FAC09");
        // Emitter values are copied from the supplied dataModel, and each of these lookups throws
        // if its element is missing there.
        add.apply(entidad1350009, AnexoField.ofVisibility("RfcAutenticado", false, "1", dataModel.selectFirst("RfcAutenticado").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("AplicacionFactura", false, "2", dataModel.selectFirst("AplicacionFactura").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("Ejercicio", false, "3", dataModel.selectFirst("Ejercicio").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("Nombre", false, "4", dataModel.selectFirst("Nombre").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("TipoPersonaEmisor", false, "12", dataModel.selectFirst("TipoPersonaEmisor").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("ActividadEconomicaPrepEmisor", false, "13", dataModel.selectFirst("ActividadEconomicaPrepEmisor").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("ActividadEconomicaEmisor", false, "14", dataModel.selectFirst("ActividadEconomicaEmisor").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("ObligacionEmisor", false, "15", dataModel.selectFirst("ObligacionEmisor").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("RolEmisor", false, "16", dataModel.selectFirst("RolEmisor").text()));
        add.apply(entidad1350009, AnexoField.ofVisibility("PermiteDonaciones", false, "17", dataModel.selectFirst("PermiteDonaciones").text()));
        // Fixed at "2" for every comprobante.
        add.apply(entidad1350009, AnexoField.ofVisibility("NumeroDecimales", false, "NumeroDecimales", "2"));

        // FAC10 uses FAP ids for its third-party fields, distinct from the FAC106 to FAC110 fields
        // in each FAC01 row. All of them stay null here.
        org.jsoup.nodes.Element entidad1350010 = modeloDatosElement.appendElement("entidad");
        entidad1350010.attr("visibilidad", "true");
        entidad1350010.attr("id", "1350010");
        entidad1350010.attr("tipo", "SAT_ANEXOS");
        entidad1350010.attr("clave", "FAC10");
        add.apply(entidad1350010, AnexoField.ofVisibility("ProductoServicio", false, "ProductoServicio", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("AuxConceptoItem", false, "AuxConceptoItem", null));
        // FAC10 holds fixed placeholder values for a blank concept form and takes nothing from the
        // comprobante.
        add.apply(entidad1350010, AnexoField.ofVisibility("Cantidad", false, "Cantidad", "1"));
        add.apply(entidad1350010, AnexoField.ofVisibility("Unidad", false, "Unidad", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("ClaveUnidad", false, "ClaveUnidad", "Actividad"));
        add.apply(entidad1350010, AnexoField.ofVisibility("NoIdentificacion", false, "NoIdentificacion", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("Descripcion", false, "Descripcion", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("ValorUnitario", false, "ValorUunitario", "0.00"));
        add.apply(entidad1350010, AnexoField.ofVisibility("Importe", false, "Importe", "0.00"));
        add.apply(entidad1350010, AnexoField.ofVisibility("Descuento", false, "Descuento", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("ObjetoImp", false, "ObjetoImp", "01"));
        add.apply(entidad1350010, AnexoField.ofVisibility("FAP106", false, "RfcACuentaTerceros", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("FAP107", false, "NombreACuentaTerceros", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("FAP108", false, "RegimenFiscalACuentaTerceros", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("FAP109", false, "DomicilioFiscalACuentaTerceros", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("AuxFAP108", false, "RegimenFiscalACuentaTerceros", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("esRegimenCorrectoCDTP", false, "esRegimenCorrectoCDTP", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("ExisteRFCFAP106", false, "ExisteRFCFAP106", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("FAP110", false, "FAP110", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("83TotalPercepcionesAux", false, "83TotalPercepcionesAux", null));
        add.apply(entidad1350010, AnexoField.ofVisibility("83TotalOtrosPagosAux", false, "83TotalOtrosPagosAux", null));

        // Holds the comprobante's información global. When it is absent, Periodicidad and Meses
        // fall back to "-1", Meses gets the "Seleccione..." label, and Ann stays empty.
        InformacionGlobal comercioExterior = cfdi.getInformacionGlobal();

        // FAC12 is emitted for every comprobante. It uses the fallback values when there is no
        // información global.
        org.jsoup.nodes.Element entidad1350012 = modeloDatosElement.appendElement("entidad");
        entidad1350012.attr("visibilidad", "true");
        entidad1350012.attr("id", "1350012");
        entidad1350012.attr("tipo", "SAT_ANEXOS");
        entidad1350012.attr("clave", "FAC12");
        // Periodicidad is written raw, with no description label.
        add.apply(entidad1350012, AnexoField.ofVisibility("Periodicidad", false, "Periodicidad", comercioExterior != null ? comercioExterior.getPeriodicidad() : "-1"));
        e = add.apply(entidad1350012, AnexoField.ofVisibility("Meses", false, "Meses", comercioExterior != null ? comercioExterior.getMeses() : "-1"));
        // Meses carries the catalog description of the month code, or the placeholder when there
        // is no información global.
        e.attr("etiqueta", comercioExterior != null ? ConceptRegistry.findDescription(comercioExterior.getMeses(), InformacionGlobalCatalog.MESES) : "Seleccione...");
        // Ann is the año of the información global, copied raw, or null when there is none.
        add.apply(entidad1350012, AnexoField.ofVisibility("Ann", false, "Ann", comercioExterior != null ? comercioExterior.getAnio() : null));

        // FAC13 is a grid emitted with no rows and no numeroelementos.
        org.jsoup.nodes.Element entidad1350013 = modeloDatosElement.appendElement("entidad");
        entidad1350013.attr("visibilidad", "true");
        entidad1350013.attr("id", "1350013");
        entidad1350013.attr("tipo", "SAT_ANEXOS");
        entidad1350013.attr("clave", "FAC13");
        entidad1350013.attr("grid", "1");

        // FAC14 is always emitted. numeroelementos and rows appear only when at least one concept
        // has a cuenta predial.
        org.jsoup.nodes.Element entidad1350014 = modeloDatosElement.appendElement("entidad");
        entidad1350014.attr("visibilidad", "true");
        entidad1350014.attr("id", "1350014");
        entidad1350014.attr("tipo", "SAT_ANEXOS");
        entidad1350014.attr("clave", "FAC14");
        entidad1350014.attr("grid", "1");

        // One row per concept with a cuenta predial. GUIDCuentaPred repeats that concept's
        // GUIDCuentaPredPadre key, which is how the row is matched back to its concept.
        if(nominaCuentaPredial.size() > 0) {
            entidad1350014.attr("numeroelementos", Integer.toString(nominaCuentaPredial.size()));
            int k = 0;
            for(Pair<String, String> pair : nominaCuentaPredial) {
                k += 1;
                org.jsoup.nodes.Element itemEntidad = entidad1350014.appendElement("fila")
                        .attr("identificador", Integer.toString(k))
                        .attr("orden", Integer.toString(k));
                // Example: concepts 1 and 3 carry cuentas prediales and concept 2 does not. FAC14
                // then has rows 1 and 2, holding the keys of concepts 1 and 3, so row numbers do
                // not match concept positions and only the key links them.
                add.apply(itemEntidad, AnexoField.of("GUIDCuentaPred", "GUIDCuentaPred", pair.getLeft()));
                add.apply(itemEntidad, AnexoField.of("FAC064", "CuentaPredial", pair.getRight()));
            }
        }

        // Leyendas come first among the complement entities and, like the later complement
        // sections, are emitted only when their complement is present. LEY_001 also gets titulo
        // and titulolargo, which the base entities lack.
        if(cfdi.getComplementos() != null && cfdi.getComplementos().getLeyendasFiscales() != null) {
            LeyendasFiscales leyendas = cfdi.getComplementos().getLeyendasFiscales();

            org.jsoup.nodes.Element itemEntidad = modeloDatosElement.appendElement("entidad");
            itemEntidad.attr("visibilidad", "true");
            itemEntidad.attr("id", "1480001");
            itemEntidad.attr("titulo", "Leyendas fiscales");
            itemEntidad.attr("titulolargo", "Leyendas fiscales");
            itemEntidad.attr("tipo", "SAT_ANEXOS");
            itemEntidad.attr("clave", "LEY_001");
            itemEntidad.attr("grid", "1");
            // The leyendas list must not be null, because its size is read without a check.
            itemEntidad.attr("numeroelementos", Integer.toString(leyendas.getLeyendas().size()));

            for(int i = 0; i < leyendas.getLeyendas().size(); i++) {
                Leyenda leyenda = leyendas.getLeyendas().get(i);
                org.jsoup.nodes.Element _entidad = itemEntidad.appendElement("fila")
                        .attr("identificador", Integer.toString(i + 1))
                        .attr("orden", Integer.toString(i + 1));

                // Each leyenda becomes one row with its disposición fiscal, norma and text copied
                // as they stand. A null part leaves that field empty.
                add.apply(_entidad,
                        AnexoField.of("4disposicionFiscal",
                                "4disposicionFiscal",
                                leyenda.getDisposicionFiscal()));
                add.apply(_entidad, AnexoField.of("4norma", "4norma", leyenda.getNorma()));
                add.apply(_entidad, AnexoField.of("4textoLeyenda", "4textoLeyenda", leyenda.getTextoLeyenda()));
            }
        }

        // INE produces three entities. INE_1 holds the complement's own fields, INE_2 has one row
        // per entity, and INE_3 has one row per contabilidad, linked back to INE_2 through the
        // per-entity key.
        if(cfdi.getComplementos() != null && cfdi.getComplementos().getIne() != null) {
            Ine ine = cfdi.getComplementos().getIne();

            org.jsoup.nodes.Element itemEntidad = modeloDatosElement.appendElement("entidad");
            itemEntidad.attr("visibilidad", "true");
            itemEntidad.attr("id", "1490001");
            itemEntidad.attr("titulo", "INE");
            itemEntidad.attr("titulolargo", "INE");
            itemEntidad.attr("tipo", "SAT_ANEXOS");
            itemEntidad.attr("clave", "INE_1");
            // The tipo de proceso is written twice, once visible and once in the hidden auxiliary
            // field.
            add.apply(itemEntidad, AnexoField.ofVisibility("5TipoProceso", true, "5TipoProceso", ine.getTipoProceso()));
            // 5TipoComite and 5ClavedeContabilidad come straight from the complement.
            // AuxContClaveContabilidad below stays null.
            add.apply(itemEntidad, AnexoField.ofVisibility("5TipoComite", true, "5TipoComite", ine.getTipoComite()));
            add.apply(itemEntidad, AnexoField.ofVisibility("5ClavedeContabilidad", true, "5ClavedeContabilidad", ine.getIdContabilidad()));
            add.apply(itemEntidad, AnexoField.ofVisibility("5AuxTipoProceso", false, "5AuxTipoProceso", ine.getTipoProceso()));
            add.apply(itemEntidad, AnexoField.ofVisibility("AuxContClaveContabilidad", false, "AuxContClaveContabilidad", null));
            // Takes the clave of the last entity in the list. A non-null but empty list would fail
            // here with an index of -1.
            add.apply(itemEntidad, AnexoField.ofVisibility("AuxClaveEntidad", false, "AuxClaveEntidad", ine.getEntidades() != null ? ine.getEntidades().get(ine.getEntidades().size() - 1).getClaveEntidad() : null));
            add.apply(itemEntidad, AnexoField.ofVisibility("ETQRegistros", false, "ETQRegistros", null));

            // INE_2 is emitted whenever the INE complement is present, even when there are no
            // entities to list.
            org.jsoup.nodes.Element _itemEntidad = modeloDatosElement.appendElement("entidad");
            _itemEntidad.attr("visibilidad", "true");
            _itemEntidad.attr("id", "1490002");
            _itemEntidad.attr("titulo", "Item");
            _itemEntidad.attr("titulolargo", "Item");
            _itemEntidad.attr("tipo", "SAT_ANEXOS");
            _itemEntidad.attr("clave", "INE_2");
            _itemEntidad.attr("grid", "1");

            // Flattens every contabilidad of every entity into one list for INE_3. Each entry
            // keeps its parent entity and that entity's random key, so each INE_3 row points back
            // to its INE_2 row.
            List<Triple<String, IneEntidad, String>> ambitos = new ArrayList<>();

            // Without an entidades list, INE_2 has no rows and INE_3 gets none either, since
            // nothing is collected.
            if(ine.getEntidades() != null) {
                // The count equals the entity list size, and the loop writes exactly one row per
                // entity, numbered from 1.
                _itemEntidad.attr("numeroelementos", Integer.toString(ine.getEntidades().size()));
                for(int i = 0; i < ine.getEntidades().size(); i++) {
                    IneEntidad ambito = ine.getEntidades().get(i);
                    org.jsoup.nodes.Element _entidad = _itemEntidad.appendElement("fila")
                            .attr("identificador", Integer.toString(i + 1))
                            .attr("orden", Integer.toString(i + 1));

                    // A missing ámbito is written as "-1" with the label "Sin selección". A
                    // present one is used as both value and label.
                    e = add.apply(_entidad,
                            AnexoField.of("5Ambito",
                                    "5Ambito", ObjectUtils.firstNonNull(ambito.getAmbito(),"-1")));
                    e.attr("etiqueta", ObjectUtils.firstNonNull(ambito.getAmbito(), "Sin selección"));

                    e = add.apply(_entidad,
                            AnexoField.of("5ClavedeEntidad",
                                    "5ClavedeEntidad",
                                    ambito.getClaveEntidad()));
                    // The label is the catalog description of the entity code, while the value
                    // keeps the raw code.
                    e.attr("etiqueta", ConceptRegistry.findDescription(ambito.getClaveEntidad(), EntidadCatalog.CLAVE_ENTIDAD));

                    // Must be created before the contabilidades are collected below, since each
                    // collected entry captures it as 5GuidContabilidadHijo.
                    String guidContabilidad = java.util.UUID.randomUUID().toString();
                    add.apply(_entidad, AnexoField.of("5GuidContabilidadPadre", "5GuidContabilidadPadre", guidContabilidad));
                    add.apply(_entidad, AnexoField.of("5Etiqueta", "5Etiqueta", null));
                    // 5SeleccionaCombo starts at "-1" on every entity row, and 5Etiqueta and
                    // ETQRegistros2 stay empty.
                    add.apply(_entidad, AnexoField.of("5SeleccionaCombo", "5SeleccionaCombo", "-1"));
                    add.apply(_entidad, AnexoField.of("ETQRegistros2", "ETQRegistros2", null));

                    if(ambito.getContabilidades() != null) {
                        // Example: entity A with contabilidades [c1, c2] and entity B with [c3]
                        // add c1/A, c2/A, c3/B in that order. INE_3 rows 1 and 2 then carry A's
                        // key and row 3 carries B's.
                        ambito.getContabilidades().forEach(x -> {
                            ambitos.add(Triple.of(x, ambito, guidContabilidad));
                        });
                    }
                }
            }

            // INE_3 is emitted even when nothing was collected, in which case it has no
            // numeroelementos and no rows.
            org.jsoup.nodes.Element _itemEntidad2 = modeloDatosElement.appendElement("entidad");
            _itemEntidad2.attr("visibilidad", "true");
            _itemEntidad2.attr("id", "1490003");
            _itemEntidad2.attr("tipo", "SAT_ANEXOS");
            _itemEntidad2.attr("clave", "INE_3");
            _itemEntidad2.attr("grid", "1");

            // Rows are numbered over the flattened list, so numbering continues across entities
            // rather than restarting per entity.
            if(ambitos.size() > 0) {
                _itemEntidad2.attr("numeroelementos", Integer.toString(ambitos.size()));
                for(int i = 0; i < ambitos.size(); i++) {
                    Triple<String, IneEntidad, String> ambito = ambitos.get(i);
                    org.jsoup.nodes.Element _entidad = _itemEntidad2.appendElement("fila")
                            .attr("identificador", Integer.toString(i + 1))
                            .attr("orden", Integer.toString(i + 1));

                    // In each triple, the left element is the contabilidad key, the middle is its
                    // parent entity, and the right is that entity's random key.
                    add.apply(_entidad, AnexoField.of("5ClaveContabilidad", "5ClaveContabilidad", ambito.getLeft()));
                    add.apply(_entidad, AnexoField.of("5GuidContabilidadHijo", "5GuidContabilidadHijo", ambito.getRight()));
                    // 5AuxAmbito and 5AuxClavedeEntidad repeat the parent entity's raw values. A
                    // null ámbito stays null here, instead of the "-1" written in INE_2.
                    add.apply(_entidad, AnexoField.of("5AuxAmbito", "5AuxAmbito", ambito.getMiddle().getAmbito()));
                    add.apply(_entidad, AnexoField.of("5AuxClavedeEntidad", "5AuxClavedeEntidad", ambito.getMiddle().getClaveEntidad()));
                }
            }
        }

        // Impuestos locales always yields four entities, whether or not either list is present:
        // the two grids, followed by IL_003 and IL_004 with the totals.
        if(cfdi.getComplementos() != null && cfdi.getComplementos().getImpuestosLocales() != null) {
            ImpuestosLocales impuestosLocales = cfdi.getComplementos().getImpuestosLocales();

            org.jsoup.nodes.Element itemEntidad = modeloDatosElement.appendElement("entidad");
            itemEntidad.attr("visibilidad", "true");
            itemEntidad.attr("id", "1500001");
            itemEntidad.attr("tipo", "SAT_ANEXOS");
            itemEntidad.attr("clave", "IL_001");
            itemEntidad.attr("grid", "1");

            // Without a retenciones list, IL_001 is still emitted, but with no numeroelementos and
            // no rows. The same holds for IL_002 and traslados.
            if(impuestosLocales.getRetencionesLocales() != null) {
                // The count equals the retenciones list size, and each retención gives one row
                // numbered from 1.
                itemEntidad.attr("numeroelementos", Integer.toString(impuestosLocales.getRetencionesLocales().size()));
                for(int i = 0; i < impuestosLocales.getRetencionesLocales().size(); i++) {
                    RetencionLocal impuesto = impuestosLocales.getRetencionesLocales().get(i);

                    org.jsoup.nodes.Element _itemEntidad = itemEntidad.appendElement("fila");
                    _itemEntidad.attr("identificador", Integer.toString(i + 1));
                    _itemEntidad.attr("orden", Integer.toString(i + 1));

                    // The local retention name, rate and importe are copied as they stand. Only
                    // the rate is altered, by the percent suffix below.
                    add.apply(_itemEntidad, AnexoField.of("6ImpuestoLocalRetenido",
                            "6ImpuestoLocalRetenido",
                            impuesto.getImpLocRetenido()));

                    // The rate gets a literal percent suffix, so "3.00" becomes "3.00%".
                    add.apply(_itemEntidad,
                            AnexoField.of("6TasaRetencion",
                                    "6TasaRetencion", impuesto.getTasaDeRetencion() + "%"));

                    add.apply(_itemEntidad, AnexoField.of("6Importe", "6Importe", impuesto.getImporte()));
                    // 6SimboloPorcentaje is a fixed "%" on every retention row. Traslado rows have
                    // no such field.
                    add.apply(_itemEntidad, AnexoField.of("6SimboloPorcentaje", "6SimboloPorcentaje", "%"));
                }
            }

            org.jsoup.nodes.Element _itemEntidad = modeloDatosElement.appendElement("entidad");
            _itemEntidad.attr("visibilidad", "true");
            _itemEntidad.attr("id", "1500002");
            _itemEntidad.attr("tipo", "SAT_ANEXOS");
            _itemEntidad.attr("clave", "IL_002");
            _itemEntidad.attr("grid", "1");

            if(impuestosLocales.getTrasladosLocales() != null) {
                _itemEntidad.attr("numeroelementos", Integer.toString(impuestosLocales.getTrasladosLocales().size()));
                for(int i = 0; i < impuestosLocales.getTrasladosLocales().size(); i++) {
                    TrasladoLocal impuesto = impuestosLocales.getTrasladosLocales().get(i);

                    org.jsoup.nodes.Element _entidad = _itemEntidad.appendElement("fila");
                    _entidad.attr("identificador", Integer.toString(i + 1));
                    _entidad.attr("orden", Integer.toString(i + 1));

                    // Each traslado row has three fields: the name, the suffixed rate and the
                    // importe. Example: a traslado rate "8.00" is written as "8.00%".
                    add.apply(_entidad, AnexoField.of("6ImpuestoLocalTrasladado", "ImpuestoLocalTrasladado", impuesto.getImpLocTrasladado()));
                    add.apply(_entidad, AnexoField.of("6TasaTraslado", "6TasaTraslado", impuesto.getTasaDeTraslado() + "%"));
                    add.apply(_entidad, AnexoField.of("6ImporteTras", "6ImporteTras", impuesto.getImporte()));
                }
            }

            org.jsoup.nodes.Element entidad1050003 = modeloDatosElement.appendElement("entidad");
            entidad1050003.attr("visibilidad", "true");
            entidad1050003.attr("id", "1500003");
            entidad1050003.attr("tipo", "SAT_ANEXOS");
            entidad1050003.attr("clave", "IL_003");
            // Both totals are copied as the complement states them and are not recomputed from the
            // grid rows above.
            add.apply(entidad1050003, AnexoField.ofVisibility("6TotalRetenciones", true, "6TotalRetenciones", impuestosLocales.getTotalDeRetenciones()));

            org.jsoup.nodes.Element entidad1050004 = modeloDatosElement.appendElement("entidad");
            entidad1050004.attr("visibilidad", "true");
            entidad1050004.attr("id", "1500004");
            entidad1050004.attr("tipo", "SAT_ANEXOS");
            entidad1050004.attr("clave", "IL_004");
            add.apply(entidad1050004, AnexoField.ofVisibility("6TotalTraslados", true, "6TotalTraslados", impuestosLocales.getTotalDeTraslados()));
        }

        // Donatarias fields are copied as they stand, and the leyenda is repeated in the hidden
        // AuxLeyenda field.
        if(cfdi.getComplementos() != null && cfdi.getComplementos().getDonatarias() != null) {
            // DON_1 is a single-value entity with no rows.
            Donatarias donatarias = cfdi.getComplementos().getDonatarias();

            org.jsoup.nodes.Element _itemEntidad = modeloDatosElement.appendElement("entidad");
            _itemEntidad.attr("visibilidad", "true");
            _itemEntidad.attr("id", "1530001");
            _itemEntidad.attr("tipo", "SAT_ANEXOS");
            _itemEntidad.attr("clave", "DON_1");
            add.apply(_itemEntidad, AnexoField.ofVisibility("NoAutorizacionDonataria", true, "NoAutorizacionDonataria", donatarias.getNoAutorizacion()));
            add.apply(_itemEntidad, AnexoField.ofVisibility("FechaAutorizacionDonataria", true, "FechaAutorizacionDonataria", donatarias.getFechaAutorizacion()));
            add.apply(_itemEntidad, AnexoField.ofVisibility("1Leyenda", true, "1Leyenda", donatarias.getLeyenda()));
            add.apply(_itemEntidad, AnexoField.ofVisibility("AuxLeyenda", false, "AuxLeyenda", donatarias.getLeyenda()));
        }

        if(cfdi.getComplementos() != null && cfdi.getComplementos().getComercioExterior() != null) {

        }

        // From here carta porte requires non-null mercancías, autotransporte, ubicaciones, figura
        // transporte, identificación vehicular and seguros. All of them are dereferenced without
        // checks.
        if(cfdi.getComplementos() != null && cfdi.getComplementos().getCartaPorte() != null) {
            // Autotransporte is read from mercancías, not from the carta porte itself. Both locals
            // are dereferenced repeatedly in the sections below.
            CartaPorte cartaPorte = cfdi.getComplementos().getCartaPorte();
            Mercancias carga = cartaPorte.getMercancias();
            Autotransporte autotransporte = carga.getAutotransporte();

            org.jsoup.nodes.Element _itemEntidad = modeloDatosElement.appendElement("entidad");
            _itemEntidad.attr("visibilidad", "true");
            _itemEntidad.attr("id", "1850001");
            _itemEntidad.attr("tipo", "SAT_ANEXOS");
            _itemEntidad.attr("clave", "CPT_1");
            // TranspInternac is copied raw. TotalDistRec and the permit fields further down follow
            // the same rule.
            add.apply(_itemEntidad, AnexoField.ofVisibility("TranspInternac", true, "TranspInternac", cartaPorte.getTranspInternac()));
            // An unset entrada/salida is written as "-1".
            add.apply(_itemEntidad, AnexoField.ofVisibility("EntradaSalidaMerc", true, "EntradaSalidaMerc", (String)ObjectUtils.firstNonNull(cartaPorte.getEntradaSalidaMerc(),"-1")));
            // An unset vía gets the "-1" value with the "Seleccione..." label, and a set one is
            // written with no label.
            if(cartaPorte.getViaEntradaSalida() != null) {
                add.apply(_itemEntidad, AnexoField.ofVisibility("ViaEntradaSalida", true, "ViaEntradaSalida", cartaPorte.getViaEntradaSalida()));
            }
            else {
                e = add.apply(_itemEntidad, AnexoField.ofVisibility("ViaEntradaSalida", true, "ViaEntradaSalida", "-1"));
                e.attr("etiqueta", "Seleccione...");
            }

            add.apply(_itemEntidad, AnexoField.ofVisibility("TotalDistRec", true, "TotalDistRec", cartaPorte.getTotalDistRec()));
            add.apply(_itemEntidad, AnexoField.ofVisibility("ExisteRFCCP", false, "ExisteRFCCP", null));
            // The description is used only when a country code is set. Otherwise the field is
            // empty rather than showing the placeholder.
            add.apply(_itemEntidad, AnexoField.ofVisibility("PaisOrigenDestino", true, "PaisOrigenDestino", cartaPorte.getPaisOrigenDestino() == null ? null : (String)describe.apply(cartaPorte.getPaisOrigenDestino(), Pais.CATALOGO)));
            // MostrarAutotransporte is fixed at "true" and AuxCartaPorte at "3". AuxCheckSelec and
            // ExisteRFCCP stay null.
            add.apply(_itemEntidad, AnexoField.ofVisibility("MostrarAutotransporte", true, "MostrarAutotransporte", "true"));
            add.apply(_itemEntidad, AnexoField.ofVisibility("AuxCheckSelec", false, "AuxCheckSelec", null));
            // firstNonNull with a null fallback yields the raw country code, or null when it is
            // unset. This auxiliary therefore keeps the code while PaisOrigenDestino above shows
            // its description.
            add.apply(_itemEntidad, AnexoField.ofVisibility("AuxPaisOrigenDestino", false, "AuxPaisOrigenDestino", (String)ObjectUtils.firstNonNull(cartaPorte.getPaisOrigenDestino(),null)));
            add.apply(_itemEntidad, AnexoField.ofVisibility("AuxCartaPorte", false, "AuxCartaPorte", "3"));

            org.jsoup.nodes.Element _itemEntidad2 = modeloDatosElement.appendElement("entidad");
            _itemEntidad2.attr("visibilidad", "true");
            _itemEntidad2.attr("id", "1850002");
            _itemEntidad2.attr("tipo", "SAT_ANEXOS");
            _itemEntidad2.attr("clave", "CPT_2");
            _itemEntidad2.attr("grid", "1");
            // The ubicaciones wrapper and its list must be non-null. The count is set before the
            // loop and equals the number of rows it writes.
            _itemEntidad2.attr("numeroelementos", Integer.toString(cartaPorte.getUbicaciones().getUbicacion().size()));

            // These three carry over between iterations. They hold the estado, municipio and
            // localidad of the most recent Mexican domicile seen so far, so later non-Mexican rows
            // repeat those values and rows before the first Mexican one get null.
            String sCodigoPostal = null;
            String sMunicipio = null;
            String sLocalidad = null;
            for(int i = 0; i < cartaPorte.getUbicaciones().getUbicacion().size(); i++) {
                Ubicacion ubicacion = cartaPorte.getUbicaciones().getUbicacion().get(i);
                // The domicilio is dereferenced below without a check, so every ubicación must
                // carry one.
                Domicilio domicilio = ubicacion.getDomicilio();

                org.jsoup.nodes.Element _entidad = _itemEntidad2.appendElement("fila");
                _entidad.attr("identificador", Integer.toString(i + 1));
                _entidad.attr("orden", Integer.toString(i + 1));
                // Ubicación fields are copied as they stand, and each row becomes one fila in
                // CPT_2 in list order.
                add.apply(_entidad, AnexoField.of("DistanciaRecorrida", "DistanciaRecorrida", ubicacion.getDistanciaRecorrida()));
                add.apply(_entidad, AnexoField.of("RFCRemitenteDestinatario", "RFCRemitenteDestinatario", ubicacion.getRfcRemitenteDestinatario()));
                add.apply(_entidad, AnexoField.of("NombreRemitenteDestinatario", "NombreRemitenteDestinatario", ubicacion.getNombreRemitenteDestinatario()));
                e = add.apply(_entidad,
                        AnexoField.of("ResidenciaFiscal",
                                "ResidenciaFiscal",
                                (String)ObjectUtils.firstNonNull(ubicacion.getResidenciaFiscal(), "-1")));
                // The label is the country description, or "Seleccione..." when no residence is
                // set, which matches the "-1" value above.
                e.attr("etiqueta", describe.apply(ubicacion.getResidenciaFiscal(), Pais.CATALOGO));
                // NumRegIdTrib and FechaHoraSalidaLlegada are copied raw. The five destinatario
                // fields after them are always null.
                add.apply(_entidad, AnexoField.of("NumRegIdTrib", "NumRegIdTrib", ubicacion.getNumRegIdTrib()));
                add.apply(_entidad, AnexoField.of("FechaHoraSalidaLlegada", "FechaHoraSalidaLlegada", ubicacion.getFechaHoraSalidaLlegada()));
                add.apply(_entidad, AnexoField.of("RFCDestinatario", "RFCDestinatario", null));
                add.apply(_entidad, AnexoField.of("NombreDestinatario", "NombreDestinatario", null));
                add.apply(_entidad, AnexoField.of("NumRegIdTribDestinatario", "NumRegIdTribDestinatario", null));
                add.apply(_entidad, AnexoField.of("ResidenciaFiscalDestinatario", "ResidenciaFiscalDestinatario", null));
                add.apply(_entidad, AnexoField.of("FechaHoraProgLlegada", "FechaHoraProgLlegada", null));

                // Encoded as "0" for an origin location and "1" for any other type. The raw type
                // is kept as the label.
                e = add.apply(_entidad, AnexoField.of("TipoUbicacion", "TipoUbicacion", Constantes.TIPO_UBICACION_ORIGEN.equals(ubicacion.getTipoUbicacion()) ? "0" : "1"));
                e.attr("etiqueta", ubicacion.getTipoUbicacion());

                // IDUbicacion also forms the prefix of every description key that this row uses
                // for its address.
                add.apply(_entidad, AnexoField.of("IDUbicacion", "IDUbicacion", ubicacion.getIdUbicacion()));
                // Station fields are always written unselected with the placeholder label.
                e = add.apply(_entidad, AnexoField.of("NumEstacion", "NumEstacion", "-1"));
                e.attr("etiqueta", "Seleccione...");
                // NombreEstacion and NavegacionTrafico stay null, and TipoEstacion below also
                // starts unselected.
                add.apply(_entidad, AnexoField.of("NombreEstacion", "NombreEstacion", null));
                add.apply(_entidad, AnexoField.of("NavegacionTrafico", "NavegacionTrafico", null));

                e = add.apply(_entidad, AnexoField.of("TipoEstacion", "TipoEstacion", "-1"));
                e.attr("etiqueta", "Seleccione...");

                // ExisteRFCRemitenteDestinatario is fixed at "true" whatever RFC the ubicación
                // carries.
                add.apply(_entidad, AnexoField.of("ExisteRFCRemitenteDestinatario", "ExisteRFCRemitenteDestinatario", "true"));
                // Street, numbers, colonia, referencia and postal code are written raw. Localidad,
                // municipio, estado and país are replaced by their descriptions.
                add.apply(_entidad, AnexoField.of("Calle", "Calle", domicilio.getCalle()));
                add.apply(_entidad, AnexoField.of("NumeroExterior", "NumeroExterior", domicilio.getNumeroExterior()));
                add.apply(_entidad, AnexoField.of("NumeroInterior", "NumeroInterior", domicilio.getNumeroInterior()));
                add.apply(_entidad, AnexoField.of("Colonia", "Colonia", domicilio.getColonia()));
                // Address descriptions are looked up with the key "idUbicacion|code", so the same
                // code can resolve differently per location.
                add.apply(_entidad,
                        AnexoField.of("Localidad", "Localidad", descriptions.get(String.format("%s|%s", ubicacion.getIdUbicacion(), domicilio.getLocalidad()))));
                add.apply(_entidad, AnexoField.of("Referencia", "Referencia", domicilio.getReferencia()));
                add.apply(_entidad,
                        AnexoField.of("Municipio", "Municipio", descriptions.get(String.format("%s|%s", ubicacion.getIdUbicacion(), domicilio.getMunicipio()))));


                // For these countries the state goes to the combo; otherwise its description is used
                String estadoCombo = null;
                // The país is compared by calling equals on the catalog name. A null país
                // therefore goes to the else branch and is treated as non-Mexican, so it does not
                // update the carried-over values.
                if(Pais.USA.getName().equals(domicilio.getPais()) || Pais.CAN.getName().equals(domicilio.getPais())) {
                    e = add.apply(_entidad, AnexoField.of("Estado", "Estado", domicilio.getEstado()));
                    // For these countries Estado keeps the raw code with its description as the
                    // label, and EstadoDestinoCombo receives the code. For other countries Estado
                    // holds only the description, and the combo stays null.
                    e.attr("etiqueta", descriptions.get(String.format("%s|%s", ubicacion.getIdUbicacion(), domicilio.getEstado())));
                    // estadoCombo is declared inside the loop, so a previous ubicación's code
                    // never carries over into this row's combo.
                    estadoCombo = domicilio.getEstado();
                }
                else {
                    add.apply(_entidad,
                            AnexoField.of("Estado", "Estado", descriptions.get(String.format("%s|%s", ubicacion.getIdUbicacion(), domicilio.getEstado()))));
                    // Only Mexican domiciles update the carried-over estado, municipio and
                    // localidad values.
                    if(Pais.MEX.getName().equals(domicilio.getPais())) {
                        sCodigoPostal = domicilio.getEstado();
                        sMunicipio = domicilio.getMunicipio();
                        sLocalidad = domicilio.getLocalidad();
                    }
                }

                // Example: an ubicación with id X and país code P is looked up under the key
                // "X|P". If the key is missing, Pais is left empty.
                add.apply(_entidad,
                        AnexoField.of("Pais", "Pais", descriptions.get(String.format("%s|%s", ubicacion.getIdUbicacion(), domicilio.getPais()))));
                add.apply(_entidad, AnexoField.of("CodigoPostal", "CodigoPostal", domicilio.getCodigoPostal()));
                // EstadoDestinoCombo holds the raw estado code only for the two countries above,
                // and null otherwise.
                add.apply(_entidad, AnexoField.of("EstadoDestinoCombo", "EstadoDestinoCombo", estadoCombo));
                // ColoniaDestinoText repeats Colonia, and RegExCPDestino stays null.
                add.apply(_entidad, AnexoField.of("ColoniaDestinoText", "ColoniaDestinoText", domicilio.getColonia()));
                add.apply(_entidad, AnexoField.of("RegExCPDestino", "RegExCPDestino", null));
                // Example: ubicaciones whose domicilios are Mexican with estado A, then US, then
                // Mexican with estado B give A, A, B here. If the list starts with a US row, that
                // row gets null.
                add.apply(_entidad, AnexoField.of("EstadoXMLDestino", "EstadoXMLDestino", sCodigoPostal));
                add.apply(_entidad, AnexoField.of("MunicipioXMLDestino", "MunicipioXMLDestino", sMunicipio));
                add.apply(_entidad, AnexoField.of("LocalidadXMLDestino", "LocalidadXMLDestino", sLocalidad));
                add.apply(_entidad, AnexoField.of("AuxNumEstacion", "AuxNumEstacion", null));
                add.apply(_entidad, AnexoField.of("AuxNumEstacionNacion", "AuxNumEstacionNacion", null));
                // AuxPaisUbicacion is the only field in the row that keeps the raw country code.
                add.apply(_entidad, AnexoField.of("AuxPaisUbicacion", "AuxPaisUbicacion", domicilio.getPais()));
            }

            org.jsoup.nodes.Element _entidadCPT3 = modeloDatosElement.appendElement("entidad");
            // CPT_3 carries the mercancías totals straight from the complement. CargoPorTasacion
            // and the maritime and rail sums are always empty.
            _entidadCPT3.attr("visibilidad", "true");
            _entidadCPT3.attr("id", "1850003");
            _entidadCPT3.attr("tipo", "SAT_ANEXOS");
            _entidadCPT3.attr("clave", "CPT_3");

            // The mercancías totals are copied as the complement states them, not summed from the
            // CPT_4 rows.
            add.apply(_entidadCPT3, AnexoField.ofVisibility("PesoBrutoTotal", true, "PesoBrutoTotal", carga.getPesoBrutoTotal()));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("UnidadPeso", true, "UnidadPeso", carga.getUnidadPeso()));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("PesoNetoTotal", true, "PesoNetoTotal", carga.getPesoNetoTotal()));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("NumTotalMercancias", true, "NumTotalMercancias", carga.getNumTotalMercancias()));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("CargoPorTasacion", true, "CargoPorTasacion", null));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("AuxSumaSoloMaritimo", false, "AuxSumaSoloMaritimo", null));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("AuxSumaSoloFerroviario", false, "AuxSumaSoloFerroviario", null));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("AuxSumaMaritimoBruto", false, "AuxSumaMaritimoBruto", null));
            // Both auxiliary totals repeat the gross total weight.
            add.apply(_entidadCPT3, AnexoField.ofVisibility("AuxSumaBrutoCombinado", false, "AuxSumaBrutoCombinado", carga.getPesoBrutoTotal()));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("AuxPesoBrutoTotal", false, "AuxPesoBrutoTotal", carga.getPesoBrutoTotal()));
            add.apply(_entidadCPT3, AnexoField.ofVisibility("AuxPesoNetoTotal", false, "AuxPesoNetoTotal", carga.getPesoBrutoTotal()));

            org.jsoup.nodes.Element _itemEntidad3 = modeloDatosElement.appendElement("entidad");
            _itemEntidad3.attr("visibilidad", "true");
            _itemEntidad3.attr("id", "1850004");
            _itemEntidad3.attr("tipo", "SAT_ANEXOS");
            _itemEntidad3.attr("clave", "CPT_4");
            _itemEntidad3.attr("grid", "1");
            // The mercancía list must not be null, because its size is read without a check.
            _itemEntidad3.attr("numeroelementos", Integer.toString(carga.getMercancia().size()));

            // The mercancía loop collects these two lists, and the CPT_12 and CPT_Pedimento grids
            // are written from them after the autotransporte entities.
            List<Triple<CantidadTransporta, Mercancia, String>> items_CT = new ArrayList<>();
            List<Triple<Pedimento, Mercancia, String>> items_PEDS = new ArrayList<>();
            for(int i = 0; i < carga.getMercancia().size(); i++) {
                Mercancia mercancia = carga.getMercancia().get(i);

                // CPT_4 rows follow the mercancía list order. That order also fixes the order in
                // which cantidades and pedimentos are collected for the later grids.
                org.jsoup.nodes.Element _entidad2 = _itemEntidad3.appendElement("fila");
                _entidad2.attr("identificador", Integer.toString(i + 1));
                _entidad2.attr("orden", Integer.toString(i + 1));

                // BienesTransp shows the description looked up by the raw code, and
                // AuxBienesTransp further down keeps that raw code.
                add.apply(_entidad2, AnexoField.of("BienesTransp", "BienesTransp", descriptions.get(mercancia.getBienesTransp())));
                // Descripcion, Cantidad and Unidad are copied raw.
                add.apply(_entidad2, AnexoField.of("DescripcionMercancia", "Descripcion", mercancia.getDescripcion()));
                add.apply(_entidad2, AnexoField.of("CantidadMercancia", "Cantidad", mercancia.getCantidad()));
                // The unit label comes from descriptions under the raw unit code, the same keying
                // that the FAC01 rows use for FAC015.
                e = add.apply(_entidad2, AnexoField.of("ClaveUnidadMercancia", "ClaveUnidad", mercancia.getClaveUnidad()));
                e.attr("etiqueta", descriptions.get(mercancia.getClaveUnidad()));
                add.apply(_entidad2, AnexoField.of("UnidadMercancia", "Unidad", mercancia.getUnidad()));

                // A "yes" value fills the hazardous key, packaging and its description. A "no"
                // value sets both combos to "-1"/"Seleccione...". Any other value, including null,
                // leaves all three combos unselected.
                if(Constantes.MATERIAL_PELIGROSO_SI.equals(mercancia.getMaterialPeligroso())) {
                    // In the "yes" branch, both the value and the label hold the constant itself.
                    e = add.apply(_entidad2, AnexoField.of("MaterialPeligroso", "MaterialPeligroso", Constantes.MATERIAL_PELIGROSO_SI));
                    e.attr("etiqueta", Constantes.MATERIAL_PELIGROSO_SI);
                    e = add.apply(_entidad2, AnexoField.of("CveMaterialPeligroso", "CveMaterialPeligroso", mercancia.getCveMaterialPeligroso()));
                    // Hazardous-material labels are looked up with the "CveMatPel-" prefix on the
                    // key.
                    e.attr("etiqueta", descriptions.get("CveMatPel-" + mercancia.getCveMaterialPeligroso()));
                    // Through describe, a blank embalaje gets the "Seleccione..." label while the
                    // value stays exactly as given.
                    e = add.apply(_entidad2, AnexoField.of("Embalaje", "Embalaje", mercancia.getEmbalaje()));
                    e.attr("etiqueta", describe.apply(mercancia.getEmbalaje(), EmbalajeCatalog.TIPO_EMBALAJE));
                    add.apply(_entidad2, AnexoField.of("DescripEmbalaje", "DescripEmbalaje", mercancia.getDescripEmbalaje()));
                }
                else if(Constantes.MATERIAL_PELIGROSO_NO.equals(mercancia.getMaterialPeligroso())) {
                    e = add.apply(_entidad2, AnexoField.of("MaterialPeligroso", "MaterialPeligroso", Constantes.MATERIAL_PELIGROSO_NO));
                    e.attr("etiqueta", Constantes.MATERIAL_PELIGROSO_NO);
                    e = add.apply(_entidad2, AnexoField.of("CveMaterialPeligroso", "CveMaterialPeligroso", "-1"));
                    e.attr("etiqueta", "Seleccione...");
                    e = add.apply(_entidad2, AnexoField.of("Embalaje", "Embalaje", "-1"));
                    e.attr("etiqueta", "Seleccione...");
                    add.apply(_entidad2, AnexoField.of("DescripEmbalaje", "DescripEmbalaje", null));
                }
                else {
                    e = add.apply(_entidad2, AnexoField.of("MaterialPeligroso", "MaterialPeligroso", "-1"));
                    e.attr("etiqueta", "Seleccione...");
                    e = add.apply(_entidad2, AnexoField.of("CveMaterialPeligroso", "CveMaterialPeligroso", "-1"));
                    e.attr("etiqueta", "Seleccione...");
                    e = add.apply(_entidad2, AnexoField.of("Embalaje", "Embalaje", "-1"));
                    e.attr("etiqueta", "Seleccione...");
                    add.apply(_entidad2, AnexoField.of("DescripEmbalaje", "DescripEmbalaje", null));
                }

                // PesoEnKg and ValorMercancia are copied raw.
                add.apply(_entidad2, AnexoField.of("PesoEnKg", "PesoEnKg", mercancia.getPesoEnKg()));
                add.apply(_entidad2, AnexoField.of("ValorMercancia", "ValorMercancia", mercancia.getValorMercancia()));
                // A missing currency becomes "-1", and describe then supplies the "Seleccione..."
                // label for it.
                e = add.apply(_entidad2, AnexoField.of("Moneda", "Moneda", (String)ObjectUtils.firstNonNull(mercancia.getMoneda(), "-1")));
                e.attr("etiqueta", describe.apply(mercancia.getMoneda(), MonedaCatalog.MONEDA));

                if(mercancia.getFraccionArancelaria() != null) {
                    // The display text comes from descriptions under the "CveFracAran-" prefix,
                    // and AuxFraccionArancelaria below keeps the raw code.
                    add.apply(_entidad2, AnexoField.of("FraccionArancelaria", "FraccionArancelaria", descriptions.get("CveFracAran-" + mercancia.getFraccionArancelaria())));
                }
                else {
                    add.apply(_entidad2, AnexoField.of("FraccionArancelaria", "FraccionArancelaria", null));
                }

                // UUIDComercioExt is copied raw.
                add.apply(_entidad2, AnexoField.of("UUIDComercioExt", "UUIDComercioExt", mercancia.getUuidComercioExt()));

                if(mercancia.getFraccionArancelaria() != null) {
                    // Either branch leaves this field holding the raw fracción code, or null when
                    // there is none.
                    add.apply(_entidad2, AnexoField.of("AuxFraccionArancelaria", "AuxFraccionArancelaria", mercancia.getFraccionArancelaria()));
                }
                else {
                    add.apply(_entidad2, AnexoField.of("AuxFraccionArancelaria", "AuxFraccionArancelaria", null));
                }

                // These four auxiliary fields are always empty.
                add.apply(_entidad2, AnexoField.of("ClaveUnidadBienesTranspAux", "ClaveUnidadBienesTranspAux", null));
                add.apply(_entidad2, AnexoField.of("CveMaterialPeligrosoAux", "CveMaterialPeligrosoAux", null));
                add.apply(_entidad2, AnexoField.of("EmbalajeAux", "EmbalajeAux", null));
                add.apply(_entidad2, AnexoField.of("ClaveSTCC", "ClaveSTCC", null));

                // Dimensiones is copied raw.
                add.apply(_entidad2, AnexoField.of("Dimensiones", "Dimensiones", mercancia.getDimensiones()));
                // "01" whenever the material-peligroso attribute has any non-blank value,
                // including the "no" value. "0" only when it is blank or missing.
                add.apply(_entidad2, AnexoField.of("EsMaterialPeligroso", "EsMaterialPeligroso", StringUtils.isNotBlank(mercancia.getMaterialPeligroso()) ? "01" : "0"));
                add.apply(_entidad2, AnexoField.of("AuxBienesTransp", "AuxBienesTransp", mercancia.getBienesTransp()));

                // Three fresh keys per mercancía. guidMercancia links its CantidadTransporta rows
                // in CPT_12, and guidPedimento links its rows in CPT_Pedimento.
                String guidMercancia = java.util.UUID.randomUUID().toString();
                String guidPedimento = java.util.UUID.randomUUID().toString();
                String guidIdentificacion = java.util.UUID.randomUUID().toString();

                add.apply(_entidad2, AnexoField.of("AuxGUIDPadre", "AuxGUIDPadre", guidMercancia));
                add.apply(_entidad2, AnexoField.of("AuxGUIDPadrePedimento", "AuxGUIDPadrePedimento", guidPedimento));
                // guidIdentificacion appears only here. CPT_GuiasIdentificacion gets no rows, so
                // no child row repeats it.
                add.apply(_entidad2, AnexoField.of("AuxGUIDPadreGuia", "AuxGUIDPadreGuia", guidIdentificacion));

                // The per-mercancía weight unit is always written unselected, and the detail
                // weights below are always empty.
                e = add.apply(_entidad2, AnexoField.of("UnidadPesoMerc", "UnidadPesoMerc", "-1"));
                e.attr("etiqueta", "Seleccione...");
                add.apply(_entidad2, AnexoField.of("PesoBruto", "PesoBruto", null));
                add.apply(_entidad2, AnexoField.of("PesoNeto", "PesoNeto", null));
                add.apply(_entidad2, AnexoField.of("PesoTara", "PesoTara", null));
                add.apply(_entidad2, AnexoField.of("NumPiezas", "NumPiezas", null));

                // Collected here and written after the mercancía grid. The triple keeps the parent
                // mercancía key so each CPT_12 row can point back to its parent.
                if(mercancia.getCantidadTransporta() != null) {
                    // Example: mercancía 1 with two cantidades and mercancía 2 with one give
                    // CPT_12 rows 1 and 2 keyed to mercancía 1, and row 3 keyed to mercancía 2.
                    mercancia.getCantidadTransporta().forEach(x -> {
                        items_CT.add(Triple.of(x, mercancia, guidMercancia));
                    });
                }

                // Pedimentos use the separate guidPedimento key. CPT_Pedimento rows therefore link
                // to their mercancía through AuxGUIDPadrePedimento, not AuxGUIDPadre.
                if(mercancia.getPedimentos() != null) {
                    mercancia.getPedimentos().forEach(x -> {
                        items_PEDS.add(Triple.of(x, mercancia, guidPedimento));
                    });
                }
            }

            // CPT_5 is emitted with its permit fields even when their values are null.
            org.jsoup.nodes.Element _entidad4 = modeloDatosElement.appendElement("entidad");
            _entidad4.attr("visibilidad", "true");
            _entidad4.attr("id", "1850005");
            _entidad4.attr("tipo", "SAT_ANEXOS");
            _entidad4.attr("clave", "CPT_5");

            // Autotransporte permit values come straight from the complement. The insurer name and
            // policy fields here are always empty.
            add.apply(_entidad4, AnexoField.ofVisibility("PermSCT", true, "PermSCT", autotransporte.getPermSCT()));
            add.apply(_entidad4, AnexoField.ofVisibility("NumPermisoSCT", true, "NumPermisoSCT", autotransporte.getNumPermisoSCT()));
            add.apply(_entidad4, AnexoField.ofVisibility("NombreAseg", false, "NombreAseg", null));
            add.apply(_entidad4, AnexoField.ofVisibility("NumPolizaSeguro", false, "NumPolizaSeguro", null));

            // Entity ids rise in append order, but the clave numbers do not follow them. This
            // CPT_7 has id 1850006, and CPT_6 further down has id 1850012.
            org.jsoup.nodes.Element _itemSubtipoTransporte = modeloDatosElement.appendElement("entidad");
            _itemSubtipoTransporte.attr("visibilidad", "true");
            _itemSubtipoTransporte.attr("id", "1850006");
            _itemSubtipoTransporte.attr("tipo", "SAT_ANEXOS");
            _itemSubtipoTransporte.attr("clave", "CPT_7");
            _itemSubtipoTransporte.attr("grid", "1");

            // Without remolques, CPT_7 is emitted with no numeroelementos and no rows.
            if(autotransporte.getRemolques() != null) {
                // When remolques is present, its inner list must be non-null, because its size is
                // read directly.
                _itemSubtipoTransporte.attr("numeroelementos", Integer.toString(autotransporte.getRemolques().getRemolque().size()));

                for(int i = 0; i < autotransporte.getRemolques().getRemolque().size(); i++) {
                    Remolque subtipoRemolque = autotransporte.getRemolques().getRemolque().get(i);

                    org.jsoup.nodes.Element _entidad5 = _itemSubtipoTransporte.appendElement("fila");
                    _entidad5.attr("identificador", Integer.toString(i + 1));
                    _entidad5.attr("orden", Integer.toString(i + 1));

                    // The label is the catalog description of the remolque subtype code.
                    e = add.apply(_entidad5, AnexoField.of("SubTipoRem", "SubTipoRem", subtipoRemolque.getSubTipoRem()));
                    e.attr("etiqueta", ConceptRegistry.findDescription(subtipoRemolque.getSubTipoRem(), RemolqueCatalog.SUBTIPO_REMOLQUE));
                    // Placa is copied raw.
                    add.apply(_entidad5, AnexoField.of("Placa", "Placa", subtipoRemolque.getPlaca()));
                }
            }

            // CPT_12 is always emitted inside carta porte, with rows only when some mercancía has
            // cantidades transportadas.
            org.jsoup.nodes.Element carro = modeloDatosElement.appendElement("entidad");
            carro.attr("visibilidad", "true");
            carro.attr("id", "1850007");
            carro.attr("tipo", "SAT_ANEXOS");
            carro.attr("clave", "CPT_12");
            carro.attr("grid", "1");

            // Rows are numbered across all mercancías in collection order, starting at 1.
            if(items_CT.size() > 0) {
                carro.attr("numeroelementos", Integer.toString(items_CT.size()));
                for(int i = 0; i < items_CT.size(); i++) {
                    Triple<CantidadTransporta, Mercancia, String> identificacion = items_CT.get(i);
                    // concepto here holds the CantidadTransporta taken from the triple.
                    CantidadTransporta concepto = identificacion.getLeft();
                    org.jsoup.nodes.Element fila = carro.appendElement("fila");
                    fila.attr("identificador", Integer.toString(i + 1));
                    fila.attr("orden", Integer.toString(i + 1));

                    // The quantity and the origin and destination ids are copied raw.
                    add.apply(fila, AnexoField.of("CantidadTransporta", "CantidadTransporta", concepto.getCantidad()));
                    add.apply(fila, AnexoField.of("IDOrigen", "IDOrigen", concepto.getIdOrigen()));
                    add.apply(fila, AnexoField.of("IDDestino", "IDDestino", concepto.getIdDestino()));

                    // The label is the catalog description of the transport key code.
                    e = add.apply(fila, AnexoField.of("CvesTransporte", "CvesTransporte", concepto.getCvesTransporte()));
                    e.attr("etiqueta", ConceptRegistry.findDescription(concepto.getCvesTransporte(), TransporteCatalog.CLAVE_TRANSPORTE));

                    add.apply(fila, AnexoField.of("AuxGUIDHijoCT", "AuxGUIDHijoCT", identificacion.getRight()));
                }
            }

            // Both CPT_8 fields are always null.
            org.jsoup.nodes.Element _entidad3 = modeloDatosElement.appendElement("entidad");
            _entidad3.attr("visibilidad", "true");
            _entidad3.attr("id", "1850008");
            _entidad3.attr("tipo", "SAT_ANEXOS");
            _entidad3.attr("clave", "CPT_8");

            add.apply(_entidad3, AnexoField.ofVisibility("CveTransporte", false, "CveTransporte", null));
            add.apply(_entidad3, AnexoField.ofVisibility("CveTransporteAux", false, "CveTransporteAux", null));

            // CPT_9, CPT_10 and CPT_11 are grids emitted with no rows and no numeroelementos.
            org.jsoup.nodes.Element _itemEntidad9 = modeloDatosElement.appendElement("entidad");
            _itemEntidad9.attr("visibilidad", "true");
            _itemEntidad9.attr("id", "1850009");
            _itemEntidad9.attr("tipo", "SAT_ANEXOS");
            _itemEntidad9.attr("clave", "CPT_9");
            _itemEntidad9.attr("grid", "1");

            org.jsoup.nodes.Element _itemEntidad10 = modeloDatosElement.appendElement("entidad");
            _itemEntidad10.attr("visibilidad", "true");
            _itemEntidad10.attr("id", "1850010");
            _itemEntidad10.attr("tipo", "SAT_ANEXOS");
            _itemEntidad10.attr("clave", "CPT_10");
            _itemEntidad10.attr("grid", "1");

            org.jsoup.nodes.Element _itemEntidad11 = modeloDatosElement.appendElement("entidad");
            _itemEntidad11.attr("visibilidad", "true");
            _itemEntidad11.attr("id", "1850011");
            _itemEntidad11.attr("tipo", "SAT_ANEXOS");
            _itemEntidad11.attr("clave", "CPT_11");
            _itemEntidad11.attr("grid", "1");

            // CPT_6 is appended after the empty grids, so it follows CPT_11 in the output even
            // though its clave number is lower.
            org.jsoup.nodes.Element _itemEntidad12 = modeloDatosElement.appendElement("entidad");
            _itemEntidad12.attr("visibilidad", "true");
            _itemEntidad12.attr("id", "1850012");
            _itemEntidad12.attr("tipo", "SAT_ANEXOS");
            _itemEntidad12.attr("clave", "CPT_6");
            // Identificación vehicular must be present, because all three values are read from it
            // directly.
            add.apply(_itemEntidad12, AnexoField.ofVisibility("ConfigVehicular", true, "ConfigVehicular", autotransporte.getIdentificacionVehicular().getConfigVehicular()));
            add.apply(_itemEntidad12, AnexoField.ofVisibility("PlacaVM", true, "PlacaVM", autotransporte.getIdentificacionVehicular().getPlacaVM()));
            add.apply(_itemEntidad12, AnexoField.ofVisibility("AnioModeloVM", true, "AnioModeloVM", autotransporte.getIdentificacionVehicular().getAnioModeloVM()));

            // One row per tipo de figura, in list order. The count is set before the loop and
            // matches the rows written.
            org.jsoup.nodes.Element ptcentidad = modeloDatosElement.appendElement("entidad");
            ptcentidad.attr("visibilidad", "true");
            ptcentidad.attr("id", "1850013");
            ptcentidad.attr("tipo", "SAT_ANEXOS");
            ptcentidad.attr("clave", "CPT_TiposFigura");
            ptcentidad.attr("grid", "1");
            // The figura transporte and its tipos-figura list must not be null.
            ptcentidad.attr("numeroelementos", Integer.toString(cartaPorte.getFiguraTransporte().getTiposFigura().size()));

            // Collects every parte transporte together with its figura and that figura's key, for
            // the CPT_PartesTransporte grid written after this loop.
            List<Triple<ParteTransporte, TiposFigura, String>> items_PT = new ArrayList<>();
            // These carry over between figuras in the same way as in the ubicaciones loop, holding
            // the most recent Mexican domicile's estado, municipio and localidad.
            String sCodigoPostalTF = null;
            String sMunicipioTF = null;
            String sLocalidadTF = null;
            for(int i = 0; i < cartaPorte.getFiguraTransporte().getTiposFigura().size(); i++) {
                TiposFigura figura = cartaPorte.getFiguraTransporte().getTiposFigura().get(i);
                // Every figura must carry a domicilio, because its fields are read without a
                // check.
                Domicilio domicilio = figura.getDomicilio();

                org.jsoup.nodes.Element _itemCPT11 = ptcentidad.appendElement("fila");
                _itemCPT11.attr("identificador", Integer.toString(i + 1));
                _itemCPT11.attr("orden", Integer.toString(i + 1));

                // The label is the catalog description of the figura type code.
                e = add.apply(_itemCPT11, AnexoField.of("TipoFigura", "TipoFigura", figura.getTipoFigura()));
                e.attr("etiqueta", ConceptRegistry.findDescription(figura.getTipoFigura(), FiguraTransporteCatalog.TIPO_FIGURA));

                // RFC, license, name and NumRegIdTrib are copied raw.
                add.apply(_itemCPT11, AnexoField.of("RFCFigura", "RFCFigura", figura.getRfcFigura()));
                add.apply(_itemCPT11, AnexoField.of("NumLicenciaTiposFigura", "NumLicenciaTiposFigura", figura.getNumLicencia()));
                add.apply(_itemCPT11, AnexoField.of("NombreFigura", "NombreFigura", figura.getNombreFigura()));
                add.apply(_itemCPT11, AnexoField.of("NumRegIdTribFigura", "NumRegIdTribFigura", figura.getNumRegIdTribFigura()));

                // A missing residence becomes "-1", and describe gives it the placeholder label,
                // matching the ubicaciones handling.
                e = add.apply(_itemCPT11,
                        AnexoField.of("ResidenciaFiscalFigura",
                                "ResidenciaFiscalFigura",
                                (String)ObjectUtils.firstNonNull(figura.getResidenciaFiscalFigura(), "-1")));
                e.attr("etiqueta", describe.apply(figura.getResidenciaFiscalFigura(), Pais.CATALOGO));
                add.apply(_itemCPT11, AnexoField.of("ExisteRFCFigura", "ExisteRFCFigura", "true"));

                // Figura address descriptions use the key "nombreFigura|code", so two figuras with
                // the same name share descriptions.
                add.apply(_itemCPT11, AnexoField.of("PaisPT", "PaisPT", descriptions.get(String.format("%s|%s", figura.getNombreFigura(), domicilio.getPais()))));
                // CodigoPostalPT is written raw, unlike the description-based PaisPT above.
                add.apply(_itemCPT11, AnexoField.of("CodigoPostalPT", "CodigoPostalPT", domicilio.getCodigoPostal()));

                // Reset for every figura, so EstadoPTCombo is null unless this figura's domicilio
                // is in one of the two countries checked next.
                String estado = null;
                // For these countries EstadoPT keeps the raw code with a description label and
                // EstadoPTCombo receives the code. For other countries only the description is
                // written.
                if(Pais.USA.getName().equals(domicilio.getPais()) || Pais.CAN.getName().equals(domicilio.getPais())) {
                    e = add.apply(_itemCPT11, AnexoField.of("EstadoPT", "EstadoPT", domicilio.getEstado()));
                    e.attr("etiqueta", descriptions.get(String.format("%s|%s", figura.getNombreFigura(), domicilio.getEstado())));
                    estado = domicilio.getEstado();
                }
                else {
                    add.apply(_itemCPT11, AnexoField.of("EstadoPT", "EstadoPT", descriptions.get(String.format("%s|%s", figura.getNombreFigura(), domicilio.getEstado()))));
                    // A null país fails this check as well, so only a matching Mexican domicilio
                    // replaces the carried-over values.
                    if(Pais.MEX.getName().equals(domicilio.getPais())) {
                        sCodigoPostalTF = domicilio.getEstado();
                        sMunicipioTF = domicilio.getMunicipio();
                        sLocalidadTF = domicilio.getLocalidad();
                    }
                }

                // Municipio and localidad are always written as descriptions under the
                // "nombreFigura|code" key, for every country.
                add.apply(_itemCPT11, AnexoField.of("MunicipioPT", "MunicipioPT", descriptions.get(String.format("%s|%s", figura.getNombreFigura(), domicilio.getMunicipio()))));
                add.apply(_itemCPT11, AnexoField.of("LocalidadPT", "LocalidadPT", descriptions.get(String.format("%s|%s", figura.getNombreFigura(), domicilio.getLocalidad()))));
                add.apply(_itemCPT11, AnexoField.of("ColoniaPT", "ColoniaPT", domicilio.getColonia()));
                add.apply(_itemCPT11, AnexoField.of("CallePT", "CallePT", domicilio.getCalle()));
                add.apply(_itemCPT11, AnexoField.of("NumeroExteriorPT", "NumeroExteriorPT", domicilio.getNumeroExterior()));
                add.apply(_itemCPT11, AnexoField.of("NumeroInteriorPT", "NumeroInteriorPT", domicilio.getNumeroInterior()));
                add.apply(_itemCPT11, AnexoField.of("ReferenciaPT", "ReferenciaPT", domicilio.getReferencia()));
                add.apply(_itemCPT11, AnexoField.of("EstadoPTCombo", "EstadoPTCombo", estado));
                add.apply(_itemCPT11, AnexoField.of("ColoniaPTText", "ColoniaPTText", domicilio.getColonia()));
                // Example: figuras with Mexican estado A, then a US domicilio, then Mexican estado
                // B give A, A, B here. The mechanism is the same as in the ubicaciones grid, but
                // the two carry-overs are kept separately.
                add.apply(_itemCPT11, AnexoField.of("EstadoXMLPT", "EstadoXMLPT", sCodigoPostalTF));
                add.apply(_itemCPT11, AnexoField.of("MunicipioXMLPT", "MunicipioXMLPT", sMunicipioTF));
                add.apply(_itemCPT11, AnexoField.of("LocalidadXMLPT", "LocalidadXMLPT", sLocalidadTF));

                String sIdentificadorHijo = null;
                // One key per figura that has partes transporte, shared by all its parts. A figura
                // without them writes null in AuxGUIDPadreTF.
                if(figura.getPartesTransporte() != null) {
                    // A non-null but empty list still gets a key. AuxGUIDPadreTF is then set even
                    // though no CPT_PartesTransporte row refers to it.
                    sIdentificadorHijo = java.util.UUID.randomUUID().toString();
                    for(ParteTransporte parteTransporte : figura.getPartesTransporte()) {
                        items_PT.add(Triple.of(parteTransporte, figura, sIdentificadorHijo));
                    }
                }

                add.apply(_itemCPT11, AnexoField.of("AuxGUIDPadreTF", "AuxGUIDPadreTF", sIdentificadorHijo));
                // AuxMostrarDomucilioFT is fixed at "1", and AuxPaisTF keeps the raw country code.
                add.apply(_itemCPT11, AnexoField.of("AuxMostrarDomucilioFT", "AuxMostrarDomucilioFT", "1"));
                add.apply(_itemCPT11, AnexoField.of("AuxPaisTF", "AuxPaisTF", domicilio.getPais()));
            }

            // Always emitted inside carta porte. Rows appear only when at least one figura has
            // partes transporte.
            org.jsoup.nodes.Element _itemCPT12 = modeloDatosElement.appendElement("entidad");
            _itemCPT12.attr("visibilidad", "true");
            _itemCPT12.attr("id", "1850014");
            _itemCPT12.attr("tipo", "SAT_ANEXOS");
            _itemCPT12.attr("clave", "CPT_PartesTransporte");
            _itemCPT12.attr("grid", "1");

            // One row per collected parte transporte across all figuras. AuxGUIDHijoTF repeats the
            // owning figura's AuxGUIDPadreTF.
            if(items_PT.size() > 0) {
                _itemCPT12.attr("numeroelementos", Integer.toString(items_PT.size()));
                for(int i = 0; i < items_PT.size(); i++) {
                    Triple<ParteTransporte, TiposFigura, String> parteTransporte = items_PT.get(i);
                    org.jsoup.nodes.Element _entidad = _itemCPT12.appendElement("fila");
                    _entidad.attr("identificador", Integer.toString(i + 1));
                    _entidad.attr("orden", Integer.toString(i + 1));

                    // The label is the catalog description of the parte transporte code.
                    e = add.apply(_entidad, AnexoField.of("ParteTransporte", "ParteTransporte", parteTransporte.getLeft().getParteTransporte()));
                    e.attr("etiqueta", ConceptRegistry.findDescription(parteTransporte.getLeft().getParteTransporte(), ParteTransporteCatalog.PARTE_TRANSPORTE));
                    // AuxGUIDHijoTF is the figura key from the triple. Several rows share it when
                    // one figura has several parts.
                    add.apply(_entidad, AnexoField.of("AuxGUIDHijoTF", "AuxGUIDHijoTF", parteTransporte.getRight()));
                }
            }

            // CPT_PartesTransporteDomicilio has no grid attribute and no fields.
            org.jsoup.nodes.Element _itemCPT13 = modeloDatosElement.appendElement("entidad");
            _itemCPT13.attr("visibilidad", "true");
            _itemCPT13.attr("id", "1850015");
            _itemCPT13.attr("tipo", "SAT_ANEXOS");
            _itemCPT13.attr("clave", "CPT_PartesTransporteDomicilio");

            // CPT_UbicacionDomicilio is an empty grid. Ubicación addresses are written inline in
            // the CPT_2 rows instead.
            org.jsoup.nodes.Element _itemCPT14 = modeloDatosElement.appendElement("entidad");
            _itemCPT14.attr("visibilidad", "true");
            _itemCPT14.attr("id", "1850016");
            _itemCPT14.attr("tipo", "SAT_ANEXOS");
            _itemCPT14.attr("clave", "CPT_UbicacionDomicilio");
            _itemCPT14.attr("grid", "1");

            // CPT_Pedimento is always emitted. numeroelementos and rows depend on the pedimentos
            // collected in the mercancía loop.
            org.jsoup.nodes.Element _itemCPT15 = modeloDatosElement.appendElement("entidad");
            _itemCPT15.attr("visibilidad", "true");
            _itemCPT15.attr("id", "1850017");
            _itemCPT15.attr("tipo", "SAT_ANEXOS");
            _itemCPT15.attr("clave", "CPT_Pedimento");
            _itemCPT15.attr("grid", "1");

            // One row per pedimento across all mercancías. AuxGUIDHijoPedimento repeats the owning
            // mercancía's AuxGUIDPadrePedimento.
            if(items_PEDS.size() > 0) {
                _itemCPT15.attr("numeroelementos", Integer.toString(items_PEDS.size()));
                for(int i = 0; i < items_PEDS.size(); i++) {
                    Triple<Pedimento, Mercancia, String> ped = items_PEDS.get(i);
                    org.jsoup.nodes.Element _entidad = _itemCPT15.appendElement("fila");
                    _entidad.attr("identificador", Integer.toString(i + 1));
                    _entidad.attr("orden", Integer.toString(i + 1));

                    // Each row holds the pedimento value and its mercancía's pedimento key, in the
                    // order the pedimentos were collected.
                    add.apply(_entidad, AnexoField.of("Pedimento", "Pedimento", ped.getLeft().getPedimento()));
                    add.apply(_entidad, AnexoField.of("AuxGUIDHijoPedimento", "AuxGUIDHijoPedimento", ped.getRight()));
                }
            }

            // CPT_GuiasIdentificacion and the next CPT_DetalleMercancia entity are grids emitted
            // with no rows.
            org.jsoup.nodes.Element _itemCPT16 = modeloDatosElement.appendElement("entidad");
            _itemCPT16.attr("visibilidad", "true");
            _itemCPT16.attr("id", "1850018");
            _itemCPT16.attr("tipo", "SAT_ANEXOS");
            _itemCPT16.attr("clave", "CPT_GuiasIdentificacion");
            _itemCPT16.attr("grid", "1");

            org.jsoup.nodes.Element _itemCPT17 = modeloDatosElement.appendElement("entidad");
            _itemCPT17.attr("visibilidad", "true");
            _itemCPT17.attr("id", "1850019");
            _itemCPT17.attr("tipo", "SAT_ANEXOS");
            _itemCPT17.attr("clave", "CPT_DetalleMercancia");
            _itemCPT17.attr("grid", "1");

            org.jsoup.nodes.Element _itemCPT18 = modeloDatosElement.appendElement("entidad");
            _itemCPT18.attr("visibilidad", "true");
            _itemCPT18.attr("id", "1850020");
            _itemCPT18.attr("tipo", "SAT_ANEXOS");
            _itemCPT18.attr("clave", "CPT_Seguros");
            // Seguros must be present, because every field here is read from it directly.
            add.apply(_itemCPT18, AnexoField.ofVisibility("AseguraRespCivil", true, "AseguraRespCivil", autotransporte.getSeguros().getAseguraRespCivil()));
            add.apply(_itemCPT18, AnexoField.ofVisibility("PolizaRespCivil", true, "PolizaRespCivil", autotransporte.getSeguros().getPolizaRespCivil()));
            add.apply(_itemCPT18, AnexoField.ofVisibility("AseguraMedAmbiente", true, "AseguraMedAmbiente", autotransporte.getSeguros().getAseguraMedAmbiente()));
            add.apply(_itemCPT18, AnexoField.ofVisibility("PolizaMedAmbiente", true, "PolizaMedAmbiente", autotransporte.getSeguros().getPolizaMedAmbiente()));
            add.apply(_itemCPT18, AnexoField.ofVisibility("AseguraCarga", true, "AseguraCarga", autotransporte.getSeguros().getAseguraCarga()));
            add.apply(_itemCPT18, AnexoField.ofVisibility("PolizaCarga", true, "PolizaCarga", autotransporte.getSeguros().getPolizaCarga()));
            // ValorPrimaSeguro reads getPrimaSeguro, while the other six fields map to their
            // same-named getters.
            add.apply(_itemCPT18, AnexoField.ofVisibility("ValorPrimaSeguro", true, "ValorPrimaSeguro", autotransporte.getSeguros().getPrimaSeguro()));

            // This entity repeats the clave CPT_DetalleMercancia already used by 1850019, so the
            // id is the only attribute that tells the two apart.
            org.jsoup.nodes.Element _itemCPT19 = modeloDatosElement.appendElement("entidad");
            _itemCPT19.attr("visibilidad", "true");
            _itemCPT19.attr("id", "1850021");
            _itemCPT19.attr("tipo", "SAT_ANEXOS");
            _itemCPT19.attr("clave", "CPT_DetalleMercancia");
            _itemCPT19.attr("grid", "1");



            org.jsoup.nodes.Element _itemCPT20 = modeloDatosElement.appendElement("entidad");
            _itemCPT20.attr("visibilidad", "true");
            _itemCPT20.attr("id", "1850022");
            _itemCPT20.attr("tipo", "SAT_ANEXOS");
            _itemCPT20.attr("clave", "CPT_TransporteAereo");
            // Air, rail and maritime transport entities are always written with unselected combos
            // ("-1") and empty fields, whatever the carta porte contains.
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTAMatriculaAeronave", false, "MatriculaAeronave", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTANumeroGuia", false, "NumeroGuia", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTALugarContrato", false, "LugarContrato", null));
            // CMTAAplicaTA, further down, is the only visible field of this entity, and it is
            // empty.
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTACodigoTransportista", false, "CodigoTransportista", "-1"));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTARFCEmbarcador", false, "RFCEmbarcador", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTANumRegIdTribEmbarc", false, "NumRegIdTribEmbarc", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTAResidenciaFiscalEmbarc", false, "ResidenciaFiscalEmbarc", "-1"));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTANombreEmbarcador", false, "NombreEmbarcador", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTAPermSCT", false, "PermSCT", "-1"));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTANumPermisoSCT", false, "NumPermisoSCT", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTANombreAseg", false, "NombreAseg", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTANumPolizaSeguro", false, "NumPolizaSeguro", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTAAplicaTA", true, "CMTAAplicaTA", null));
            add.apply(_itemCPT20, AnexoField.ofVisibility("CMTAAuxRFCEmbarcador", false, "CMTAAuxRFCEmbarcador", null));

            org.jsoup.nodes.Element _itemCPT21 = modeloDatosElement.appendElement("entidad");
            _itemCPT21.attr("visibilidad", "true");
            _itemCPT21.attr("id", "1850023");
            _itemCPT21.attr("tipo", "SAT_ANEXOS");
            _itemCPT21.attr("clave", "CPT_TransporteFerroviario");
            // Only TipoDeTrafico gets the "Seleccione..." label. TipoDeServicio has the "-1" value
            // without one.
            add.apply(_itemCPT21, AnexoField.ofVisibility("CMTFTipoDeServicio", false, "TipoDeServicio", "-1"));
            e = add.apply(_itemCPT21, AnexoField.ofVisibility("CMTFTipoDeTrafico", false, "TipoDeTrafico", "-1"));
            e.attr("etiqueta", "Seleccione...");
            add.apply(_itemCPT21, AnexoField.ofVisibility("CMTFNombreAseg", false, "NombreAseg", null));
            add.apply(_itemCPT21, AnexoField.ofVisibility("CMTFNumPolizaSeguro", false, "NumPolizaSeguro", null));
            add.apply(_itemCPT21, AnexoField.ofVisibility("CMTFAplicaTF", true, "CMTFAplicaTF", null));
            add.apply(_itemCPT21, AnexoField.ofVisibility("AuxContenedor", false, "AuxContenedor", null));

            // CPT_TFDerechoDePaso and CPT_TFCarro are grids with no rows.
            org.jsoup.nodes.Element _itemCPT22 = modeloDatosElement.appendElement("entidad");
            _itemCPT22.attr("visibilidad", "true");
            _itemCPT22.attr("id", "1850024");
            _itemCPT22.attr("tipo", "SAT_ANEXOS");
            _itemCPT22.attr("clave", "CPT_TFDerechoDePaso");
            _itemCPT22.attr("grid", "1");

            org.jsoup.nodes.Element _itemCPT23 = modeloDatosElement.appendElement("entidad");
            _itemCPT23.attr("visibilidad", "true");
            _itemCPT23.attr("id", "1850025");
            _itemCPT23.attr("tipo", "SAT_ANEXOS");
            _itemCPT23.attr("clave", "CPT_TFCarro");
            _itemCPT23.attr("grid", "1");

            org.jsoup.nodes.Element _itemCPT24 = modeloDatosElement.appendElement("entidad");
            _itemCPT24.attr("visibilidad", "true");
            _itemCPT24.attr("id", "1850026");
            _itemCPT24.attr("tipo", "SAT_ANEXOS");
            _itemCPT24.attr("clave", "CPT_TransporteMaritimo");
            // TMAplicaTMaritimo is the only visible field here, and it is empty.
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMPermSCT", false, "TMPermSCT", "-1"));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNumPermisoSCT", false, "TMNumPermisoSCT", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNombreAseg", false, "TMNombreAseg", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNumPolizaSeguro", false, "TMNumPolizaSeguro", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMTipoEmbarcacion", false, "TMTipoEmbarcacion", "-1"));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMMatricula", false, "TMMatricula", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNumeroOMI", false, "TMNumeroOMI", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMAnioEmbarcacion", false, "TMAnioEmbarcacion", "-1"));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TNNombreEmbarc", false, "TNNombreEmbarc", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNacionalidadEmbarc", false, "TMNacionalidadEmbarc", "-1"));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMUnidadesDeArqBruto", false, "TMUnidadesDeArqBruto", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMTipoCarga", false, "TMTipoCarga", "-1"));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNumeCertITC", false, "TMNumeCertITC", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMEslora", false, "TMEslora", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMManga", false, "TMManga", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMCalado", false, "TMCalado", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMLineaNaviera", false, "TMLineaNaviera", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNombreAgenteNaviero", false, "TMNombreAgenteNaviero", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNumeAutorizacionNaviero", false, "TMNumeAutorizacionNaviero", "-1"));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNumConocEmbarc", false, "TMNumConocEmbarc", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMNumViaje", false, "TMNumViaje", null));
            add.apply(_itemCPT24, AnexoField.ofVisibility("TMAplicaTMaritimo", true, "TMAplicaTMaritimo", null));

            // When carta porte is present, these two empty container grids are the last entities
            // in modeloDatos.
            org.jsoup.nodes.Element _itemCPT25 = modeloDatosElement.appendElement("entidad");
            _itemCPT25.attr("visibilidad", "true");
            _itemCPT25.attr("id", "1850027");
            _itemCPT25.attr("tipo", "SAT_ANEXOS");
            _itemCPT25.attr("clave", "CPT_TransporteMaritimoContenedor");
            _itemCPT25.attr("grid", "1");
            org.jsoup.nodes.Element _itemCPT251 = modeloDatosElement.appendElement("entidad");
            _itemCPT251.attr("visibilidad", "true");
            _itemCPT251.attr("id", "1850028");
            _itemCPT251.attr("tipo", "SAT_ANEXOS");
            _itemCPT251.attr("clave", "CPT_TFContenedor");
            _itemCPT251.attr("grid", "1");
        }

        // Returns the freshly created document. The dataModel argument is only read, never
        // modified.
        return document;
    }
}
