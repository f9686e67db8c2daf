/*
 * Converts one comprobante into a "modeloDatos" tree of "entidad" elements in the jsoup document
 * returned by CfdiXml.newDocument. The single process method walks the comprobante once: concepto
 * grid, totals, receptor, customs rows, related CFDI, issue data, literal settings, emisor data
 * from baseDocument, global information, property accounts, then one block for each complement
 * that is present. Two local lambdas do the writing: writeProperty appends each "propiedad", and
 * getDescription turns catalog keys into labels with a "Seleccione..." placeholder. Parent and
 * child grids are linked by random GUIDs, kept in lists that are filled while parent rows are
 * written and read when the child grid is built. An unsupported tax combination throws
 * RuntimeException, and no document is returned.
 */
package com.belnovio.aux.cfdi.anexos;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.CurrencyCodes;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ElectoralCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.aux.countries.MonthCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.TaxFactor;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.catalog.CargoConditions;
import com.belnovio.catalog.CargoNatures;
import com.belnovio.catalog.CustomsDocumentTypes;
import com.belnovio.catalog.Ports;
import com.belnovio.catalog.OperatorRole;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.catalog.PharmaceuticalForms;
import com.belnovio.catalog.SubstanceClass;
import com.belnovio.catalog.TransportModes;
import com.belnovio.catalog.VehicleTypes;
import com.belnovio.catalog.VehicleType;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Autotransporte;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.TransportQuantity;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.CartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.DocumentacionAduanera;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Address;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Mercancia;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.MercanciasCartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.TransportPart;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.RemolqueCartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.TransportFigure;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.UbicacionCartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.cfdi.model.complement.xml.implocal.ImpuestosLocales;
import com.belnovio.cfdi.model.complement.xml.implocal.RetencionLocal;
import com.belnovio.cfdi.model.complement.xml.implocal.TrasladoLocal;
import com.belnovio.aux.auX.AUx.Aux.ine11.Ine11;
import com.belnovio.aux.auX.AUx.Aux.ine11.EntidadIne11;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.Leyenda;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.LeyendasFiscales;
import com.belnovio.aux.auX.AUx.impuestos.CfdiRelacionadosCFDI;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoCuentaTerceroCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.InformacionGlobal;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoImpuestoRetencion;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoImpuestoTrasladoCFDI40;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Builds a fresh "modeloDatos" document of SAT_ANEXOS entities from a comprobante. Entities and
 * rows are appended in call order, so the order of the blocks below is the order in the output.
 * Descriptions come through api, and emisor data comes from baseDocument.
 */
public class CfdiAnexosBuilder2 implements DocumentProcessor {

  /**
   * process only reads comprobante and baseDocument, and its result is the document created at the
   * top of the method. The conceptos list, the receptor with its RFC, and the emisor are used
   * without null checks. If any of them is missing, the first call on it throws
   * NullPointerException. Several values come from UUID.randomUUID, so two calls on the same input
   * give documents whose GUID properties differ.
   */
  @Override
  public Document process(Comprobante comprobante, HttpClientApi api, Document baseDocument) {
    // The output is built only in this document. baseDocument is queried with selectFirst in the
    // FAC09 block and is never written to.
    final Document newDocument = CfdiXml.newDocument();
    // The empty container elements are appended first so that they precede every entidad in the
    // document.
    final Element modeloDatos = newDocument.appendElement("modeloDatos");
    //Contenedores para relaciones y
    //creamos las entidades
    modeloDatos.appendElement("relacionesGrid");
    // calculos, SubRegimenes and ClabesBancarias are appended without being kept in variables, so
    // no later step can add children to them. They are always output as empty elements.
    modeloDatos.appendElement("calculos");
    modeloDatos.appendElement("SubRegimenes");
    modeloDatos.appendElement("ClabesBancarias");

    // Appends a "propiedad" child to e with id p.name and claveinformativa p.label. The "visible"
    // attribute is set only when p.visible is non-null, and the text only when p.value is non-null, so
    // a null value leaves an empty element rather than being skipped. Returns the new element so
    // callers can add an "etiqueta".
    final BiFunction<Element, FieldSet, Element> writeProperty = (e, p) -> {
      // appendElement adds the new propiedad after all existing children of e. The order of
      // writeProperty calls is therefore the order of properties inside each entidad or fila.
      final Element result = e.appendElement("propiedad");
      result.attr("id", p.name);
      if (p.visible != null) {
        result.attr("visible", p.visible);
      }
      // claveinformativa is set on every call, even when the label is an empty string, as it is
      // for AuxTFPais in the CPT_15 rows. Only the visible attribute and the text are optional.
      result.attr("claveinformativa", p.label);
      if (p.value != null) {
        result.text(p.value);
      }
      // writeProperty never sets etiqueta itself. Callers that need a label keep the returned
      // element and add the attribute afterwards, so etiqueta always follows the other attributes.
      return result;
    };

    // Catalog description for a key, or "Seleccione..." when the key is null, empty or whitespace.
    // It pairs with the "-1" value written for unselected combos.
    final BiFunction<String, DescriptionCatalog, String> getDescription = (key, catalog) -> {
      // With a single argument, isNoneBlank behaves like isNotBlank. A key made only of spaces
      // therefore counts as blank and gets the placeholder without any catalog lookup.
      if (StringUtils.isNoneBlank(key)) {
        return DescriptionCatalog.findDescription(key, catalog);
      }
      return "Seleccione...";
    };

    if (comprobante.getComplemento() != null) {
      // Codes are added in a fixed order, LEY, INE, IL, DON, COM, CPT, however the complements
      // appear in the comprobante. The Pagos complement is not checked here, although AuxCmpCarta
      // in FAC03 does test for it.
      List<String> complementos = new ArrayList<>();
      if (comprobante.getComplemento().getLeyendasFiscales() != null) {
        complementos.add("LEY");
      }
      if (comprobante.getComplemento().getIne() != null) {
        complementos.add("INE");
      }
      if (comprobante.getComplemento().getImpuestosLocales() != null) {
        complementos.add("IL");
      }
      if (comprobante.getComplemento().getDonatarias() != null) {
        complementos.add("DON");
      }
      if (comprobante.getComplemento().getComercioExterior() != null) {
        complementos.add("COM");
      }
      if (comprobante.getComplemento().getCartaPorte30() != null) {
        complementos.add("CPT");
      }
      // The Complementos entity is added only when at least one complement is present; a
      // comprobante without any gets no such entity.
      if (complementos.size() > 0) {
        // Unlike the SAT_ANEXOS entities below, this entity gets no tipo, clave or visibilidad
        // attribute. It holds a single propiedad that carries only padre and hijos, with no id and
        // no text.
        final Element entidadComplementos = modeloDatos.appendElement("entidad");
        entidadComplementos.attr("id", "Complementos");
        final Element entidadComplementosPropiedad = entidadComplementos.appendElement("propiedad");
        // padre is the first code in the fixed order above. Example: with only INE and CPT
        // present, padre is "INE" and hijos is "INE|CPT|", because the joining suffix adds a
        // separator after the last code as well.
        entidadComplementosPropiedad.attr("padre", complementos.get(0));
        entidadComplementosPropiedad
            .attr("hijos", complementos.stream().collect(Collectors.joining("|", "", "|")));
      }
    }

    Element entidad;
    //Entidad con las compras/conceptos/productos
    entidad = modeloDatos.appendElement("entidad");
    entidad.attr("visibilidad", "true");
    entidad.attr("id","1350001");
    entidad.attr("tipo","SAT_ANEXOS");
    entidad.attr("clave","FAC01");
    // Grid entities, marked grid "1", hold their data in fila children that carry identificador,
    // orden and then their propiedad elements. FAC01 is such a grid, with one fila per concepto in
    // list order.
    entidad.attr("grid","1");
    // Row count of the concepto grid; it matches the rows below because every concepto produces
    // exactly one row.
    entidad.attr("numeroelementos", Integer.toString(comprobante.getConceptos().size()));
    // Descriptions are fetched once per distinct key rather than once per concepto. A key missing
    // from the returned map gives null, which leaves that property without text.
    final Map<String, String> productosDescripcion = api.fetchPages(comprobante.getConceptos().stream().map(concepto -> concepto.getBase()).distinct().collect(Collectors.toList()));
    // The unit key used for FAC014 and FAC015 comes from getRate(). It is requested in a separate
    // batch from the product keys, so a key that appears as both a product and a unit is sent in
    // both lists, and each map answers only its own column.
    final Map<String, String> unidadesDescripcion = api.fetchPages(comprobante.getConceptos().stream().map(concepto -> concepto.getRate()).distinct().collect(Collectors.toList()));

    // Both lists are filled while the concepto rows are written and only read later for the FAC04
    // and FAC14 entities. The concepto loop must therefore run before those entities are built, or
    // they come out empty.
    List<Pair<String, List<String>>> guidPedimentos = new ArrayList<>();
    List<Pair<String, String>> pedimentosCuentasPredial = new ArrayList<>();

    // Rows are numbered from 1, and identificador and orden always carry the same value.
    for (int ci=0;ci<comprobante.getConceptos().size();ci++) {
      final ConceptoCFDI40 concepto = comprobante.getConceptos().get(ci);

      // All ten tax slots are declared inside the loop body. Each concepto starts with every slot
      // null, and no tax from the previous concepto can leak into this row.
      ConceptoImpuestoTrasladoCFDI40 trasladoIvaRate = null;
      ConceptoImpuestoTrasladoCFDI40 trasladoIvaRate2 = null;
      ConceptoImpuestoTrasladoCFDI40 trasladoIvaExempt = null;
      ConceptoImpuestoTrasladoCFDI40 trasladoIvaExempt2 = null;
      ConceptoImpuestoTrasladoCFDI40 trasladoIepsRate = null;
      ConceptoImpuestoTrasladoCFDI40 trasladoIepsFee = null;
      ConceptoImpuestoRetencion retencionIsr = null;
      ConceptoImpuestoRetencion retencionIva = null;
      ConceptoImpuestoRetencion retencionIepsRate = null;
      ConceptoImpuestoRetencion retencionIepsFee = null;

      //Conceptos pueden tener "cuenta de terceros"
      final ConceptoCuentaTerceroCFDI40 cuentaTerceros = concepto.getCuentaTerceros();


      // A concepto without Impuestos skips both loops. Its row then shows "2" in every presence
      // flag, along with the per-field empty defaults for bases, rates and amounts.
      if (concepto.getImpuestos() != null) {
        if (concepto.getImpuestos().getTraslados() != null) {
          // Each concepto keeps at most two IVA transfers by rate, two exempt IVA transfers, one
          // IEPS by rate and one IEPS by fee. The duplicate check runs before assignment, so the
          // first match fills the primary slot, the second fills the "2" slot, and a third throws.
          // IVA by fee, exempt IEPS and any tax other than IVA or IEPS all throw, which aborts the
          // whole document rather than skipping the concepto.
          for (ConceptoImpuestoTrasladoCFDI40 trasladado : concepto.getImpuestos().getTraslados()) {
            // Keys are compared as constant.equals(value), so null values never throw a
            // NullPointerException here. A null Impuesto falls to the last else and throws the ISR
            // message. A null TipoFactor on an IVA transfer reaches the by-fee branch and throws
            // that message, even though no fee was given.
            if (TaxTypeCatalog.iva.getName().equals(trasladado.getImpuesto())) {
              if (TaxFactor.RATE.getName().equals(trasladado.getTipoFactor())) {
                if (trasladoIvaRate != null && trasladoIvaRate2 != null) {
                  throw  new RuntimeException("El impuesto de IVA Trasladado está definido mas de 2 veces");
                }
                if (trasladoIvaRate == null) {
                  trasladoIvaRate = trasladado;
                } else {
                  trasladoIvaRate2 = trasladado;
                }
              } else if (TaxFactor.EXEMPT.getName().equals(trasladado.getTipoFactor())) {
                if (trasladoIvaExempt != null && trasladoIvaExempt2 != null) {
                  throw  new RuntimeException("El impuesto de IVA Excento está definido mas de 2 vez");
                }
                if (trasladoIvaExempt == null) {
                  trasladoIvaExempt = trasladado;
                } else {
                  trasladoIvaExempt2 = trasladado;
                }
              } else {
                throw  new RuntimeException("No existe IVA trasladado por cuota");
              }
            } else if (TaxTypeCatalog.ieps.getName().equals(trasladado.getImpuesto())) {
              if (TaxFactor.RATE.getName().equals(trasladado.getTipoFactor())) {
                if (trasladoIepsRate != null) {
                  throw  new RuntimeException("El impuesto de IEPS Trasladado por tasa está definido mas de 1 vez");
                }
                trasladoIepsRate = trasladado;
              } else if (TaxFactor.FEE.getName().equals(trasladado.getTipoFactor())) {
                if (trasladoIepsFee != null) {
                  throw  new RuntimeException("El impuesto de IEPS Trasladado por cuota está definido mas de 1 vez");
                }
                trasladoIepsFee = trasladado;
              } else {
                throw new RuntimeException("No existe IEPS exento");
              }
            } else {
              throw  new RuntimeException("No existe traslado de ISR");
            }
          }
        }
      }

      if (concepto.getImpuestos() != null) {
        if (concepto.getImpuestos().getRetenciones() != null) {
          // Retentions accept only ISR by rate, IVA by rate, and IEPS by rate or by fee; a second
          // one of any kind throws. A retention whose tax is none of ISR, IVA or IEPS matches no
          // branch and is silently left out of the row, unlike the transfer loop above, which
          // throws for an unknown tax.
          for (ConceptoImpuestoRetencion retenido : concepto.getImpuestos().getRetenciones()) {
            // As in the transfer loop, the equals calls tolerate a null Impuesto. Here a null
            // Impuesto matches no branch, so that retention is dropped without an error and the
            // row shows it as absent.
            if (TaxTypeCatalog.isr.getName().equals(retenido.getImpuesto())) {
              if (TaxFactor.RATE.getName().equals(retenido.getTipoFactor())) {
                if (retencionIsr != null) {
                  throw  new RuntimeException("El impuesto de ISR Retenido está definido mas de 1 vez");
                }
                retencionIsr = retenido;
              } else {
                // For ISR, any factor other than the rate key throws, including null; IVA follows
                // the same rule below. Only IEPS accepts a retention by fee, and even then only
                // one per concepto.
                throw new RuntimeException("No existe ISR Retenido por cuota o exento");
              }
            } else if (TaxTypeCatalog.iva.getName().equals(retenido.getImpuesto())) {
              if (TaxFactor.RATE.getName().equals(retenido.getTipoFactor())) {
                if (retencionIva != null) {
                  throw  new RuntimeException("El impuesto de IVA Retenido está definido mas de 1 vez");
                }
                retencionIva = retenido;
              } else {
                throw new RuntimeException("No existe IVA Retenido por cuota o exento");
              }
            } else if (TaxTypeCatalog.ieps.getName().equals(retenido.getImpuesto())) {
              if (TaxFactor.RATE.getName().equals(retenido.getTipoFactor())) {
                if (retencionIepsRate != null) {
                  throw  new RuntimeException("El impuesto de IEPS Retenido por tasa está definido mas de 1 vez");
                }
                retencionIepsRate = retenido;
              } else if (TaxFactor.FEE.getName().equals(retenido.getTipoFactor())) {
                if (retencionIepsFee != null) {
                  throw  new RuntimeException("El impuesto de IEPS Teniedo por cuota está definido mas de 1 vez");
                }
                retencionIepsFee = retenido;
              } else {
                throw new RuntimeException("No existe IEPS Retenido exento");
              }
            }
          }
        }
      }

      // The fila is appended only after both tax loops have finished. Every property below
      // therefore reads the final slot values, and a concepto that throws never gets a row of its
      // own.
      Element fila = entidad.appendElement("fila");
      // identificador and orden are both ci+1, so row N corresponds to the concepto at index N-1.
      fila.attr("identificador",Integer.toString(ci+1));
      fila.attr("orden",Integer.toString(ci+1));
      writeProperty.apply(fila, FieldSet.of("FAC012","ClaveProducto", concepto.getBase()));
      // The lookup uses the same getBase() value that went into the batched request. Every row
      // whose key came back in the map gets its description, and rows that share a key share the
      // same text.
      writeProperty.apply(fila, FieldSet.of("FAC013","DescripcionProducto",productosDescripcion.get(concepto.getBase())));
      writeProperty.apply(fila, FieldSet.of("FAC014","ClaveUnidad", concepto.getRate()));
      writeProperty.apply(fila, FieldSet.of("FAC015","DescripcionUnidad",unidadesDescripcion.get(concepto.getRate())));
      writeProperty.apply(fila, FieldSet.of("FAC016","Cantidad", concepto.getCantidad()));
      writeProperty.apply(fila, FieldSet.of("FAC017","ValorUnitario", concepto.getValorUnitario()));
      writeProperty.apply(fila, FieldSet.of("FAC018","Importe", concepto.getImporte()));
      writeProperty.apply(fila, FieldSet.of("FAC019","Descuento", concepto.getAmount()));
      writeProperty.apply(fila, FieldSet.of("FAC020","NúmeroIdentificación", concepto.getNoIdentificacion()));
      writeProperty.apply(fila, FieldSet.of("FAC021","SugerenciaImpuestos",null));
      // The ETnnn properties have no text. ET001 to ET008 each sit just before the presence flag
      // of one tax group, from transferred IVA through IEPS retained by fee. ET009 and ET010
      // precede the detail and property-account groups.
      writeProperty.apply(fila, FieldSet.of("ET001","IVATrasladado",null));
      // Presence flags throughout the row use "1" when the tax exists and "2" when it does not.
      writeProperty.apply(fila, FieldSet.of("FAC022","IVA_Tra_Tasa",trasladoIvaRate != null ? "1": "2"));
      // The base falls back to the exempt transfer's base when there is no rate transfer, and to
      // "0" when there is neither. The second IVA slot uses the same fallback below.
      writeProperty.apply(fila, FieldSet.of("FAC023","IVA TrasladadoBase",trasladoIvaRate != null ? trasladoIvaRate.getBase() : trasladoIvaExempt != null ? trasladoIvaExempt.getBase() : "0"));
      writeProperty.apply(fila, FieldSet.of("ET002","IVARetenido",null));
      writeProperty.apply(fila, FieldSet.of("FAC024","IVA_Ret_TC",retencionIva != null ? "1" : "2"));
      // Unlike the transferred IVA base, the retained IVA base has no exempt fallback. It is
      // either the retention's own base or the literal "0".
      writeProperty.apply(fila, FieldSet.of("FAC025","IVARetenidoBase",retencionIva != null ? retencionIva.getBase() : "0"));
      writeProperty.apply(fila, FieldSet.of("ET003","IRSRetenido",null));
      writeProperty.apply(fila, FieldSet.of("FAC026","IRS_Ret_TC",retencionIsr != null ? "1" : "2"));
      // Empty defaults differ per field: "0", "0.00" or null, where null leaves the element
      // without text.
      writeProperty.apply(fila, FieldSet.of("FAC027","ISRRetenidoBase",retencionIsr != null ? retencionIsr.getBase() : null));
      writeProperty.apply(fila, FieldSet.of("FAC028","IEPSTrasladadoTasaBase",trasladoIepsRate != null ? trasladoIepsRate.getBase() : null));
      writeProperty.apply(fila, FieldSet.of("FAC029","IEPSRetenidoCuotaBase",retencionIepsFee != null ? retencionIepsFee.getBase() : "0.00"));
      writeProperty.apply(fila, FieldSet.of("FAC030","IEPSTrasladadoCuotaBase",trasladoIepsFee != null ? trasladoIepsFee.getBase() : "0.00"));
      writeProperty.apply(fila, FieldSet.of("ET004","IVA2Trasladado",null));
      writeProperty.apply(fila, FieldSet.of("FAC031","IVA_2_Trasladado_Tasa",trasladoIvaRate2 != null ? "1": "2"));
      writeProperty.apply(fila, FieldSet.of("FAC032","IVA2TrasladadoBase",trasladoIvaRate2 != null ? trasladoIvaRate2.getBase() : trasladoIvaExempt2 != null ? trasladoIvaExempt2.getBase() : "0"));
      writeProperty.apply(fila, FieldSet.of("FAC033","IEPSRetenidoTasaBase",retencionIepsRate != null ? retencionIepsRate.getBase() : null));
      writeProperty.apply(fila, FieldSet.of("FAC034","IEPSRetenidoCuota",null));
      // An exempt IVA transfer reports a rate of "0.000000" and no amount; with no IVA transfer at
      // all, both stay empty.
      writeProperty.apply(fila, FieldSet.of("FAC035","IVATrasladadoValor",trasladoIvaRate != null ? trasladoIvaRate.getTasaOCuota() : trasladoIvaExempt != null ? "0.000000" : null));
      // Trace for a concepto whose only tax is one exempt IVA transfer with base "100.00": FAC022
      // is "2", FAC023 takes "100.00" through the fallback, FAC035 is "0.000000", FAC036 stays
      // empty, and FAC080 further down is "1".
      writeProperty.apply(fila, FieldSet.of("FAC036","IVATrasladadoImporte",trasladoIvaRate != null ? trasladoIvaRate.getImporte() : null));
      writeProperty.apply(fila, FieldSet.of("FAC037","IVARetenidoValor",retencionIva != null ? retencionIva.getTasaOCuota() : null));
      writeProperty.apply(fila, FieldSet.of("FAC038","IVARetenidoImporte",retencionIva != null ? retencionIva.getImporte() : null));
      writeProperty.apply(fila, FieldSet.of("FAC039","ISRRetenidoValor",retencionIsr != null ? retencionIsr.getTasaOCuota() : null));
      writeProperty.apply(fila, FieldSet.of("FAC040","ISRRetenidoImporte",retencionIsr != null ? retencionIsr.getImporte() : null));
      // The second IVA slot reports a rate and an amount only for a second transfer by rate. A
      // second exempt transfer shows up only through FAC032's base fallback and FAC081, because no
      // "0.000000" rate is written for it.
      writeProperty.apply(fila, FieldSet.of("FAC041","IVA2TrasladadoValor",trasladoIvaRate2 != null ? trasladoIvaRate2.getTasaOCuota() : null));
      writeProperty.apply(fila, FieldSet.of("FAC042","IVA2TrasladadoImporte",trasladoIvaRate2 != null ? trasladoIvaRate2.getImporte() : null));
      writeProperty.apply(fila, FieldSet.of("ET005","IEPSTransladadoTasa",null));
      writeProperty.apply(fila, FieldSet.of("FAC043","IEPS_Transladado_Tasa_Ck",trasladoIepsRate != null ? "1": "2"));
      writeProperty.apply(fila, FieldSet.of("FAC044","IEPSTransladadoTasaImporte",trasladoIepsRate != null ? trasladoIepsRate.getImporte() : null));
      writeProperty.apply(fila, FieldSet.of("FAC045","IEPSTransladadoTasaValor",trasladoIepsRate != null ? trasladoIepsRate.getTasaOCuota() : null));
      writeProperty.apply(fila, FieldSet.of("ET006","IEPSTranladadoCuota", null));
      writeProperty.apply(fila, FieldSet.of("FAC046","IEPS_Tranladado_Cuota_TC", trasladoIepsFee != null ? "1": "2"));
      writeProperty.apply(fila, FieldSet.of("FAC047","IEPSTranladadoCuotaValor", trasladoIepsFee != null ? trasladoIepsFee.getTasaOCuota() : null));
      writeProperty.apply(fila, FieldSet.of("FAC048","IEPSTranladadoCuotaImporte", trasladoIepsFee != null ? trasladoIepsFee.getImporte() : null));
      writeProperty.apply(fila, FieldSet.of("ET007","IEPSRetenidoTasa", null));
      writeProperty.apply(fila, FieldSet.of("FAC049","IEPS_Retenido_Tasa_TC",retencionIepsRate != null ? "1": "2"));
      writeProperty.apply(fila, FieldSet.of("FAC050","IEPSRetenidoTasaValor",retencionIepsRate != null ? retencionIepsRate.getTasaOCuota() : null));
      writeProperty.apply(fila, FieldSet.of("FAC051","IEPSRetenidoTasaImporte",retencionIepsRate != null ? retencionIepsRate.getImporte() : null));
      writeProperty.apply(fila, FieldSet.of("ET008","IEPSRetenidoCuota",null));
      writeProperty.apply(fila, FieldSet.of("FAC052","IEPS_Retenido_Cuota_TC",retencionIepsFee != null ? "1": "2"));
      writeProperty.apply(fila, FieldSet.of("FAC053","IEPSRetenidoCuotaValor",retencionIepsFee != null ? retencionIepsFee.getTasaOCuota() : null));
      writeProperty.apply(fila, FieldSet.of("FAC054","IEPSRetenidoCuotaImporte",retencionIepsFee != null ? retencionIepsFee.getImporte() : null));
      // A fresh random GUID per concepto links this row to its customs rows in FAC04 through
      // FAC062 GuidInformacionAduanera. Because it is random, two runs over the same comprobante
      // never produce identical output.
      final String guidConceptos = UUID.randomUUID().toString();
      writeProperty.apply(fila, FieldSet.of("FAC060","GuidConceptos",guidConceptos));
      writeProperty.apply(fila, FieldSet.of("ET009","Detalles",null));
      writeProperty.apply(fila, FieldSet.of("FAC063","MostrarDetalles",null));
      writeProperty.apply(fila, FieldSet.of("FAC065","MostrarCuentaPredial_TC",null));
      // RecomendacionSAT is the literal "2" on every row. Nothing in the concepto or its taxes
      // changes it.
      writeProperty.apply(fila, FieldSet.of("FAC069","RecomendacionSAT","2"));
      writeProperty.apply(fila, FieldSet.of("ET010","DetallesCP",null));
      writeProperty.apply(fila, FieldSet.of("FAC079","GuidCuentaPredial",null));
      writeProperty.apply(fila, FieldSet.of("FAC080","IVA_Tra_Exento",trasladoIvaExempt != null ? "1" : "2"));
      writeProperty.apply(fila, FieldSet.of("FAC081","IVA_2_Trasladado_Exento",trasladoIvaExempt2 != null ? "1" : "2"));
      // Always "2": an exempt IEPS transfer is rejected by the loop above, so no row can reach
      // this point with one.
      writeProperty.apply(fila, FieldSet.of("FAC082","IEPS_Transladado_Exento_Ck","2"));
      // FAC083 holds the concepto's free Unidad text. This is separate from the unit key written
      // earlier as FAC014 from getRate().
      writeProperty.apply(fila, FieldSet.of("FAC083","FAC083",concepto.getUnidad()));
      writeProperty.apply(fila, FieldSet.of("FAC084","FAC084",concepto.getDescripcion()));
      writeProperty.apply(fila, FieldSet.of("AuxConceptoGrid","AuxConceptoGrid",null));
      // AuxTipoFac repeats the comprobante-level TipoDeComprobante on every concepto row, so all
      // rows of one document carry the same value.
      writeProperty.apply(fila, FieldSet.of("AuxTipoFac","AuxTipoFac",comprobante.getTipoDeComprobante()));
      writeProperty.apply(fila, FieldSet.of("AuxDescripción","AuxDescripción",null));
      // AuxProdServ receives the concepto's Importe, the same value already written as FAC018 a
      // few properties earlier.
      writeProperty.apply(fila, FieldSet.of("AuxProdServ","AuxProdServ",concepto.getImporte()));
      // Basicos, Intermedios, Avanzados and Editando are the fixed values "1", "2", "2" and "0" on
      // every row. The concepto has no influence on them.
      writeProperty.apply(fila, FieldSet.of("Basicos","Basicos","1"));
      writeProperty.apply(fila, FieldSet.of("Intermedios","Intermedios","2"));
      writeProperty.apply(fila, FieldSet.of("Avanzados","Avanzados","2"));
      writeProperty.apply(fila, FieldSet.of("Editando","Editando","0"));
      writeProperty.apply(fila, FieldSet.of("RecomendacionOculta","RecomendacionOculta",null));
      // The percentage label is characters 2 to 4 of TasaOCuota plus "%", so "0.160000" gives
      // "16%" and "0.080000" gives "08%". Digits after the second decimal are dropped, so
      // "0.106667" shows as "10%". A null rate yields "null%"? No: the ternary only calls
      // substring when the tax exists, and StringUtils.substring returns null for a null input,
      // which concatenates as "null%".
      writeProperty.apply(fila, FieldSet.of("IvaCobradoConSimbolo","IvaCobradoConSimbolo",trasladoIvaRate != null ? StringUtils.substring(trasladoIvaRate.getTasaOCuota(), 2, 4) + "%" : null));
      writeProperty.apply(fila, FieldSet.of("RetencionIvaConSimbolo","RetencionIvaConSimbolo",retencionIva != null ? StringUtils.substring(retencionIva.getTasaOCuota(),2,4) + "%" : null));
      // More traces of the two-character label: an ISR rate of "0.100000" gives "10%", and
      // "0.012500" gives "01%". Only the first two decimals after "0." are read.
      writeProperty.apply(fila, FieldSet.of("RetencionIsrConSimbolo","RetencionIsrConSimbolo",retencionIsr != null ? StringUtils.substring(retencionIsr.getTasaOCuota(),2, 4) + "%" : null));
      writeProperty.apply(fila, FieldSet.of("IvaComplementarioConSimbolo","IvaComplementarioConSimbolo",trasladoIvaRate2 != null ? StringUtils.substring(trasladoIvaRate2.getTasaOCuota(),2,4) + "%" : null));
      writeProperty.apply(fila, FieldSet.of("TrasladoIepsConSimbolo","TrasladoIepsConSimbolo",trasladoIepsRate != null ? StringUtils.substring(trasladoIepsRate.getTasaOCuota(), 2,4) + "%" : null));
      // Only the rate-based slots get a ConSimbolo property. The IEPS fee transfer, the IEPS fee
      // retention and both exempt IVA slots have no percentage label.
      writeProperty.apply(fila, FieldSet.of("RetencionIepsConSimbolo","RetencionIepsConSimbolo",retencionIepsRate != null ? StringUtils.substring(retencionIepsRate.getTasaOCuota(),2,4) + "%" : null));
      writeProperty.apply(fila, FieldSet.of("estimuloFF", "estimuloFF","1"));
      writeProperty.apply(fila, FieldSet.of("AuxFAC069", "AuxFAC069",null));
      writeProperty.apply(fila, FieldSet.of("FAC084AUX", "FAC084AUX",null));
      writeProperty.apply(fila, FieldSet.of("AuxMuestraSugerencias", "AuxMuestraSugerencias","true"));
      final Element objetoImpuesto = writeProperty.apply(fila, FieldSet.of("FAC104", "ObjetoImp", concepto.getObjetoImp()));
      // The label is taken directly from the entry the catalog finds for ObjetoImp. The blank-key
      // placeholder that getDescription gives other combos is not used here.
      objetoImpuesto.attr("etiqueta", TaxObjectType.catalog.find(concepto.getObjetoImp()).getDescription());
      // Third-party account fields are filled only when the concepto has a CuentaTerceros; FAC110
      // then becomes "1" instead of "2".
      writeProperty.apply(fila, FieldSet.of("FAC106", "RfcACuentaTerceros", cuentaTerceros != null ? cuentaTerceros.getRfc() : null));
      writeProperty.apply(fila, FieldSet.of("FAC107", "NombreACuentaTerceros", cuentaTerceros != null ? cuentaTerceros.getNombre() : null));
      // FAC108 shows the regime description, while AuxFAC108 keeps the raw regime code under the
      // same label.
      writeProperty.apply(fila, FieldSet.of("FAC108", "RegimenFiscalACuentaTerceros", cuentaTerceros != null ? DescriptionCatalog.findDescription(cuentaTerceros.getRegimenFiscal(), TaxRegimeCatalog.catalog) : null));
      writeProperty.apply(fila, FieldSet.of("FAC109", "DomicilioFiscalACuentaTerceros", cuentaTerceros != null ? cuentaTerceros.getDomicilioFiscal() : null));
      writeProperty.apply(fila, FieldSet.of("AuxFAC108", "RegimenFiscalACuentaTerceros", cuentaTerceros != null ? cuentaTerceros.getRegimenFiscal() : null));
      // These two flags are "true" for a concepto with third-party data and have no text
      // otherwise. They are never set to "false".
      writeProperty.apply(fila, FieldSet.of("esRegimenCorrectoCDT", "esRegimenCorrectoCDT", cuentaTerceros != null ? "true" : null));
      writeProperty.apply(fila, FieldSet.of("ExisteRFCFAC106", "ExisteRFCFAC106", cuentaTerceros != null ? "true" : null));
      writeProperty.apply(fila, FieldSet.of("FAC110", "FAC110", cuentaTerceros != null ? "1" : "2"));
      writeProperty.apply(fila, FieldSet.of("AuxValidaRazonTerceros", "AuxValidaRazonTerceros", null));
      // A second random GUID per concepto links this row to its property-account rows in FAC14
      // through GUIDCuentaPred. It is written even when the concepto has no CuentaPredial, in
      // which case nothing refers back to it.
      final String guidPadreCP = UUID.randomUUID().toString();
      writeProperty.apply(fila, FieldSet.of("GUIDCuentaPredPadre", "GUIDCuentaPredPadre", guidPadreCP));
      // A null list adds no pair. A non-null but empty list adds a pair that yields no FAC04 rows.
      if (concepto.getInformacionAduanera() != null) {
        guidPedimentos.add(Pair.of(guidConceptos, concepto.getInformacionAduanera()));
      }
      // Only conceptos with a CuentaPredial contribute a FAC14 row; each of them contributes
      // exactly one.
      if (concepto.getFactor() != null) {
        // getFactor() supplies the value that FAC14 later writes as FAC064 CuentaPredial. It is
        // paired with this row's guidPadreCP so the FAC14 row can point back here.
        pedimentosCuentasPredial.add(Pair.of(guidPadreCP, concepto.getFactor()));
      }

    }

    Element entidad2;
    entidad2 = modeloDatos.appendElement("entidad");
    // FAC02 holds the document totals as single properties, with no grid and no rows.
    entidad2.attr("visibilidad","true");
    entidad2.attr("id","1350002");
    entidad2.attr("tipo","SAT_ANEXOS");
    entidad2.attr("clave","FAC02");
    // Totals are copied as the comprobante gives them. Nothing here recomputes them from the
    // concepto rows, so any difference between the rows and these totals passes through unchanged.
    writeProperty.apply(entidad2, FieldSet.ofFlag("FAC055", true, "Subtotal", comprobante.getSubTotal()));
    writeProperty.apply(entidad2, FieldSet.ofFlag("FAC056", true, "Descuento",comprobante.getDescuento()));
    // A comprobante without Impuestos leaves both tax totals as empty elements, not as "0".
    writeProperty.apply(entidad2, FieldSet.ofFlag("FAC057", true, "ImpuestosTrasladados", comprobante.getImpuestos() != null ? comprobante.getImpuestos().getTotalImpuestosTrasladados() : null));
    writeProperty.apply(entidad2, FieldSet.ofFlag("FAC058", true, "ImpuestosRetenidos", comprobante.getImpuestos() != null ? comprobante.getImpuestos().getTotalImpuestosRetenidos() : null));
    writeProperty.apply(entidad2, FieldSet.ofFlag("FAC059", true, "Total", comprobante.getTotal()));

    Element entidad3;
    entidad3 = modeloDatos.appendElement("entidad");
    entidad3.attr("visibilidad","true");
    entidad3.attr("id","1350003");
    entidad3.attr("tipo","SAT_ANEXOS");
    entidad3.attr("clave","FAC03");
    // The receptor is "publico" or "extranjero" only for these exact generic RFCs. "internacional"
    // means neither of the two. getRfc() must not be null: equals on a constant tolerates null,
    // but length() below does not.
    boolean publico = "XAXX010101000".equals(comprobante.getReceptor().getRfc());
    boolean extranjero = "XEXX010101000".equals(comprobante.getReceptor().getRfc());
    boolean internacional = !publico && !extranjero;
    // A 12-character RFC counts as "moral"; both generic RFCs have 13 characters, so they never
    // count as moral.
    boolean moral = comprobante.getReceptor().getRfc().length() == 12;

    // Moneda is written as its raw code. FAC001Descrip further down carries the currency
    // description for the same code.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC001", false, "Moneda", comprobante.getMoneda()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC002",true,"TipoCambio",comprobante.getTipoCambio()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC003",true,"Serie",comprobante.getSerie()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC004",true,"Folio",comprobante.getFolio()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC005",false,"Confirmación",comprobante.getConfirmacion()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC006",true,"CondicionesdePago",comprobante.getCondicionesDePago()));
    // The receptor RFC is written only when it is neither generic RFC. For the generic ones,
    // FAC085 and FAC085Descrip carry the RFC itself instead, and they carry "Otro" otherwise.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC007",true,"RFC",internacional ? comprobante.getReceptor().getRfc() : null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC008",true,"RazónSocial",comprobante.getReceptor().getNombre()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC009",false,"UsoFactura",comprobante.getReceptor().getUsoCfdi()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC010",false,"CodigoPostal",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC011",false,"NumeroRegistro",null));
    // The text is "true" or "false", depending on whether the related-CFDI list exists. The same
    // null check decides whether the FAC05 grid gets rows.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC066",true,"FacturasRelacionadas", comprobante.getCfdiRelacionados() != null ? "true" : "false"));
    // Country of fiscal residence and foreign tax id are filled only for the foreign generic RFC.
    // "-1" is the same unselected marker used for empty combos throughout this method.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC075",false,"PaisResidenciaFiscal", extranjero ? comprobante.getReceptor().getResidenciaFiscal() : "-1"));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC076",false,"ClaveIdentidadFiscal", extranjero ? comprobante.getReceptor().getNumRegIdTrib() : null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC085",false,"FAC085", internacional ? "Otro" : comprobante.getReceptor().getRfc()));
    // FAC086 is empty when Exportacion equals the not-applicable key, and "true" for any other
    // value, including null.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC086",true,"FAC086", DispositionTypeCatalog.notApplicable.getName().equals(comprobante.getExportacion()) ? null : "true"));
    // UsoFacturaMoral and UsoFacturaFisica split the same UsoCfdi by RFC length, and both stay
    // empty for the generic RFCs.
    writeProperty.apply(entidad3, FieldSet.ofFlag("UsoFacturaMoral",false,"UsoFacturaMoral", internacional && moral ? comprobante.getReceptor().getUsoCfdi() : null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("UsoFacturaFisica", false,"UsoFacturaFisica", internacional && !moral ? comprobante.getReceptor().getUsoCfdi() : null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("ExisteRFC", false,"ExisteRFC","true"));
    writeProperty.apply(entidad3, FieldSet.ofFlag("AuxPaisRF", false,"AuxPaisRF", extranjero ? comprobante.getReceptor().getResidenciaFiscal() : null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC099", false,"AuxMOneda",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC001Clave", false,"MonedaClave",null));
    // The currency description is looked up with findDescription directly, not through
    // getDescription. A blank Moneda therefore does not become "Seleccione..." here.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC001Descrip",true,"MonedaDescrip", DescriptionCatalog.findDescription(comprobante.getMoneda(), CurrencyCodes.registry)));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC085Descrip",true,"FAC085Descrip", internacional ? "Otro" : comprobante.getReceptor().getRfc()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC009Descrip",true,"FAC009Descrip",DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog)));
    // Trace: the public generic RFC has 13 characters, so moral is false. UsoFacturaMoralDescrip
    // stays empty, while UsoFacturaFisicaDescrip still gets the UsoCfdi description, even though
    // UsoFacturaFisica itself is empty for that RFC.
    writeProperty.apply(entidad3, FieldSet.ofFlag("UsoFacturaMoralDescrip",false,"UsoFacturaMoralDescrip", moral ? DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog) : null));
    // Unlike UsoFacturaFisica above, this description depends only on "moral", so it is also
    // filled for the generic RFCs. The same holds for UsoFacturaMoralDescrip.
    writeProperty.apply(entidad3, FieldSet.ofFlag("UsoFacturaFisicaDescrip",true,"UsoFacturaFisicaDescrip",!moral ? DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog) : null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("TieneComercioExterior", false,"TieneComercioExterior", null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FACRegistrarDocumento", false,"FACRegistrarDocumento",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("AUXAPPTYPE", false,"AUXAPPTYPE","0"));
    // FAC101 copies ResidenciaFiscal for every receptor. FAC075 and AuxPaisRF above fill the same
    // value only for the foreign generic RFC.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC101", true,"ResidenciaFiscal",comprobante.getReceptor().getResidenciaFiscal()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC102", false,"NumRegIdTrib",null));
    // FAC103 shows the regime description, and AuxFAC103 further down keeps the raw regime code.
    // The concepto rows use the same split for third-party regimes.
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC103", true,"RegimenFiscalReceptor",DescriptionCatalog.findDescription(comprobante.getReceptor().getRegimenFiscal(), TaxRegimeCatalog.catalog)));
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC105", false,"DomicilioFiscalReceptor",null));
    // "true" only when the RFC is not generic and InformacionGlobal is present; every other case
    // gives "false".
    writeProperty.apply(entidad3, FieldSet.ofFlag("FAC111", false,"FAC111", internacional && comprobante.getInformacionGlobal() != null ? "true" : "false"));
    // The guide, weight, quantity and distance properties in FAC03 are always empty. Carta porte
    // data, when present, is written only to the CPT entities.
    writeProperty.apply(entidad3, FieldSet.ofFlag("NumeroGuiaIdentificacion", false,"NumeroGuiaIdentificacion",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("PesoGuiaIdentificacion", false,"PesoGuiaIdentificacion",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("TransportQuantity", false,"TransportQuantity",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("PesoBruto", false,"PesoBruto",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("PesoNeto", false,"PesoNeto",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("PesoTara", false,"PesoTara",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("CantidadMercancia", false,"CantidadMercancia",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("PesoEnKg", false,"PesoEnKg",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("PesoNetoTotal", false,"PesoNetoTotal",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("PesoBrutoTotal", false,"PesoBrutoTotal",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("TotalDistRec", false,"TotalDistRec",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("CargoPorTasacion", false,"CargoPorTasacion",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("ValorPrimaSeguro", false,"ValorPrimaSeguro",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("EsMaterialPeligroso", false,"EsMaterialPeligroso",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("AuxFAC103", false, "RegimenFiscalReceptor",comprobante.getReceptor().getRegimenFiscal()));
    writeProperty.apply(entidad3, FieldSet.ofFlag("esRegimenCorrecto", false,"esRegimenCorrecto","true"));
    // AuxCmpCarta checks the Pagos complement, which is not among the codes listed in the
    // Complementos entity. It is "true" when Pagos exists and has no text otherwise.
    writeProperty.apply(entidad3, FieldSet.ofFlag("AuxCmpCarta", false,"AuxCmpCarta", comprobante.getComplemento() != null && comprobante.getComplemento().getPagos() != null ? "true" : null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("AuxTasaOCuota", false,"AuxTasaOCuota","59.144900"));
    writeProperty.apply(entidad3, FieldSet.ofFlag("RetencionLRFC", false,"RetencionLRFC",null));
    writeProperty.apply(entidad3, FieldSet.ofFlag("AuxValidaRazon", false,"AuxValidaRazon","true"));
    writeProperty.apply(entidad3, FieldSet.ofFlag("AuxCuentaPredial", false,"AuxCuentaPredial",null));

    //Entidades para la información aduanera
    Element entidad4;
    entidad4 = modeloDatos.appendElement("entidad");
    entidad4.attr("visibilidad","true");
    entidad4.attr("id","1350004");
    entidad4.attr("tipo","SAT_ANEXOS");
    entidad4.attr("clave","FAC04");
    entidad4.attr("grid","1");

    // Rows are numbered consecutively across all conceptos, not restarted per concepto. Every
    // pedimento of a concepto becomes its own row, and each row repeats that concepto's GUID.
    if (guidPedimentos.size() > 0) {
      // Trace: concepto A with two pedimentos, B with a null list and C with one give
      // numeroelementos "3". Rows 1 and 2 carry A's GUID, row 3 carries C's, and B contributes
      // nothing.
      entidad4.attr("numeroelementos", Integer.toString(guidPedimentos.stream().mapToInt(p -> p.getRight().size()).sum()));
      int rowNumber = 0;
      for (final Pair<String, List<String>> infoAduanera : guidPedimentos) {
        for (final String pedimento : infoAduanera.getRight()) {
          final Element fila = entidad4.appendElement("fila");
          rowNumber++;
          fila.attr("identificador",Integer.toString(rowNumber));
          fila.attr("orden",Integer.toString(rowNumber));
          writeProperty.apply(fila, FieldSet.of("FAC061", "NumerodePedimento", pedimento));
          writeProperty.apply(fila, FieldSet.of("FAC062","GuidInformacionAduanera", infoAduanera.getLeft()));
          // Pattern for a pedimento number as four space-separated digit groups of 2, 2, 4 and 7
          // digits, for example "12 34 5678 1234567".
          writeProperty.apply(fila, FieldSet.of("ExpPedimento","ExpPedimento","[0-9]{2} [0-9]{2} [0-9]{4} [0-9]{7}"));
        }
      }
    }
    //Relaciones de CFDI
    Element entidad5;
    entidad5 = modeloDatos.appendElement("entidad");
    entidad5.attr("visibilidad","true");
    entidad5.attr("id","1350005");
    entidad5.attr("tipo","SAT_ANEXOS");
    entidad5.attr("clave","FAC05");
    entidad5.attr("grid","1");

    // Without CfdiRelacionadosCFDI the FAC05 grid is written with no rows and no numeroelementos.
    if (comprobante.getCfdiRelacionados() != null) {
      // The count is taken before the loop runs. If a later group throws, the exception aborts the
      // whole method, so no document with a mismatched count is ever returned.
      entidad5.attr("numeroelementos", Integer.toString(comprobante.getCfdiRelacionados().size()));
      int rowNumber = 0;
      for (final CfdiRelacionadosCFDI cfdiRelacionados : comprobante.getCfdiRelacionados()) {
        // Each related-CFDI group must carry exactly one UUID. More than one throws here, and an
        // empty list fails at get(0) below. With that rule, numeroelementos (the group count)
        // equals the number of rows.
        if (cfdiRelacionados.getUuids().size() > 1) {
          throw new RuntimeException("El servicio del SAT solo soporta un CFDI relacionado en cada grupo");
        }
        final Element fila = entidad5.appendElement("fila");
        rowNumber++;
        fila.attr("identificador",Integer.toString(rowNumber));
        fila.attr("orden",Integer.toString(rowNumber));
        // The group's single UUID becomes FolioFiscal. Its TipoRelacion goes on FAC067, with the
        // relation catalog description as the label.
        writeProperty.apply(fila, FieldSet.of("FAC068","FolioFiscal", cfdiRelacionados.getUuids().get(0)));
        final Element tipoRelacion = writeProperty.apply(fila, FieldSet.of("FAC067","FAC067", cfdiRelacionados.getTipoRelacion()));
        tipoRelacion.attr("etiqueta", DescriptionCatalog.findDescription(cfdiRelacionados.getTipoRelacion(), RelationTypeCatalog.catalog));
      }
    }

    Element entidad6;
    entidad6 = modeloDatos.appendElement("entidad");
    entidad6.attr("visibilidad","true");
    entidad6.attr("id","1350006");
    entidad6.attr("tipo","SAT_ANEXOS");
    entidad6.attr("clave","FAC06");


    // The emisor's regime comes from the comprobante here. The other emisor details in FAC09 are
    // read from baseDocument instead.
    writeProperty.apply(entidad6, FieldSet.ofFlag("regimen", false, "regimen", comprobante.getEmisor().getRegimenFiscal()));
    writeProperty.apply(entidad6, FieldSet.ofFlag("cp", true,"cp", comprobante.getLugarExpedicion()));
    // Keeps the first ten characters of Fecha, the date part of an ISO date-time.
    // StringUtils.substring returns a shorter string whole, and null stays null.
    writeProperty.apply(entidad6, FieldSet.ofFlag("fechaEmision", true,"FechaEmision", StringUtils.substring(comprobante.getFecha(), 0, 10)));
    // The comprobante type, payment form and payment method are written as raw keys, with no
    // catalog description or label.
    writeProperty.apply(entidad6, FieldSet.ofFlag("tipodeFactura", false,"tipodeFactura", comprobante.getTipoDeComprobante()));
    writeProperty.apply(entidad6, FieldSet.ofFlag("formadePago", false,"formadePago",comprobante.getFormaPago()));
    writeProperty.apply(entidad6, FieldSet.ofFlag("metododePago", false,"metododePago",comprobante.getMetodoPago()));
    writeProperty.apply(entidad6, FieldSet.ofFlag("emisorRfc", false,"emisorRfc",comprobante.getEmisor().getRfc()));
    writeProperty.apply(entidad6, FieldSet.ofFlag("AjaxPs", false,"AjaxPs",null));
    writeProperty.apply(entidad6, FieldSet.ofFlag("AjaxRegimen", false,"AjaxRegimen",null));
    writeProperty.apply(entidad6, FieldSet.ofFlag("AuxFecha", false,"AuxFecha","^[0?[1-9]|1[012]]{4}-[0?[1-9]|[12][0-9]|3[01]]$"));
    writeProperty.apply(entidad6, FieldSet.ofFlag("AuxTipopFactura", false,"AuxTipopFactura",null));
    writeProperty.apply(entidad6, FieldSet.ofFlag("LCO", false,"LCO","1"));
    writeProperty.apply(entidad6, FieldSet.ofFlag("marcaCP", false,"marcaCP","0"));
    // Exportacion is stored raw here. The same value also decides FAC086 in FAC03 and
    // ComercioSeleccionado in FAC08.
    writeProperty.apply(entidad6, FieldSet.ofFlag("Exportacion", false,"Exportacion",comprobante.getExportacion()));


    // FAC07 is declared as a grid, but it never receives rows or a numeroelementos attribute.
    Element entidad7;
    entidad7 = modeloDatos.appendElement("entidad");
    entidad7.attr("visibilidad","true");
    entidad7.attr("id","1350007");
    entidad7.attr("tipo","SAT_ANEXOS");
    entidad7.attr("clave","FAC07");
    entidad7.attr("grid","1");

    Element entidad8;
    entidad8 = modeloDatos.appendElement("entidad");
    entidad8.attr("visibilidad","true");
    entidad8.attr("id","1350008");
    entidad8.attr("tipo","SAT_ANEXOS");
    entidad8.attr("clave","FAC08");

    // Apart from ComercioSeleccionado, every FAC08 value is a literal written the same way for
    // every comprobante. None of them is read from the input.
    writeProperty.apply(entidad8, FieldSet.ofFlag("UrlLlamada",false,"UrlLlamada","http://frecuente-dev.azurewebsites.net/api/frecuentes-favoritos/XYZ010101AB1/productos-servicios-impuestos/80131501"));
    writeProperty.apply(entidad8, FieldSet.ofFlag("AuxJason",false,"AuxJason","{\"Regimen\":\"601\",\"ConfiguracionImpuestos\":{\"ClaveProducto\":\"80131501\",\"TipoPersonaEmisor\":\"PF\",\"RegimenEmisor\":\"-1\",\"ActividadEconomicaPrepEmisor\":\"-1\",\"ActividadEconomicaEmisor\":\"802\",\"ObligacionEmisor\":\"-1\",\"RolEmisor\":\"-1\",\"TipoPersonaReceptor\":\"PM\",\"RegimenReceptor\":\"-1\",\"ActividadEconomicaPrepReceptor\":\"-1\",\"ActividadEconomicaReceptor\":\"-1\",\"ObligacionReceptor\":\"-1\",\"RolReceptor\":\"-1\",\"UsoCfdi\":\"-1\"}"));
    // The e-mail and GUID patterns are stored only as property text. This method never applies
    // them to any value it writes.
    writeProperty.apply(entidad8, FieldSet.ofFlag("ExpresionRegEmail",false,"ExpresionRegEmail","^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,3})$"));
    writeProperty.apply(entidad8, FieldSet.ofFlag("ProductoDefaultNomina",false,"ProductoDefaultNomina","Servicios de contabilidad de sueldos y salarios"));
    writeProperty.apply(entidad8, FieldSet.ofFlag("DescripcionDefaultNomina",false,"DescripcionDefaultNomina","Pago de Nómina"));
    writeProperty.apply(entidad8, FieldSet.ofFlag("ExpresionRegGuid",false,"ExpresionRegGuid","^[0-9aA-fF]{8}[-]([0-9aA-fF]{4}[-]){3}[0-9aA-fF]{12}"));
    writeProperty.apply(entidad8, FieldSet.ofFlag("LeyendaPedimento",true,"LeyendaPedimento",null));
    // Empty when Exportacion is the not-applicable key; otherwise "true" or "false" depending on
    // whether ComercioExterior is present.
    writeProperty.apply(entidad8, FieldSet.ofFlag("ComercioSeleccionado",false,"ComercioSeleccionado", DispositionTypeCatalog.notApplicable.getName().equals(comprobante.getExportacion()) ? null : comprobante.getComplemento() != null && comprobante.getComplemento().getComercioExterior() != null ? "true" : "false"));
    writeProperty.apply(entidad8, FieldSet.ofFlag("AuxSumSubC",false,"AuxSumSubC",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("6TotalTraslados",false,"6TotalTraslados",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("6TotalRetenciones",false,"6TotalRetenciones",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("MaximoDiasNaturales",false,"MaximoDiasNaturales",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("TranspInternac",false,"TranspInternac",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("84ImportePagado",false,"84ImportePagado",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("843ValorMercado",false,"843ValorMercado",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("842TotalExhibicion",false,"842TotalExhibicion",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("82PorcentajeTiempo",false,"82PorcentajeTiempo",null));
    writeProperty.apply(entidad8, FieldSet.ofFlag("84NumeroDias",false,"84NumeroDias",null));

    Element entidad9;
    entidad9 = modeloDatos.appendElement("entidad");
    entidad9.attr("visibilidad","true");
    entidad9.attr("id","1350009");
    entidad9.attr("tipo","SAT_ANEXOS");
    // FAC09 copies emisor settings from baseDocument, one selectFirst per property, in the order
    // listed.
    entidad9.attr("clave","FAC09");

    // Emisor data is copied from baseDocument by element name. jsoup's selectFirst returns null
    // when no element matches, so each of these elements must be present or text() throws.
    writeProperty.apply(entidad9, FieldSet.ofFlag("RfcAutenticado",false,"1",baseDocument.selectFirst("RfcAutenticado").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("AplicacionFactura",false,"2",baseDocument.selectFirst("AplicacionFactura").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("Ejercicio",false,"3",baseDocument.selectFirst("Ejercicio").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("Nombre",false,"4",baseDocument.selectFirst("Nombre").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("TipoPersonaEmisor",false,"12",baseDocument.selectFirst("TipoPersonaEmisor").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("ActividadEconomicaPrepEmisor",false,"13",baseDocument.selectFirst("ActividadEconomicaPrepEmisor").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("ActividadEconomicaEmisor",false,"14",baseDocument.selectFirst("ActividadEconomicaEmisor").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("ObligacionEmisor",false,"15",baseDocument.selectFirst("ObligacionEmisor").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("RolEmisor",false,"16",baseDocument.selectFirst("RolEmisor").text()));
    writeProperty.apply(entidad9, FieldSet.ofFlag("PermiteDonaciones",false,"17",baseDocument.selectFirst("PermiteDonaciones").text()));
    // NumeroDecimales is fixed at "2". Unlike the properties above, it is not read from
    // baseDocument.
    writeProperty.apply(entidad9, FieldSet.ofFlag("NumeroDecimales",false,"NumeroDecimales","2"));

    Element entidad10;
    entidad10 = modeloDatos.appendElement("entidad");
    entidad10.attr("visibilidad","true");
    entidad10.attr("id","1350010");
    entidad10.attr("tipo","SAT_ANEXOS");
    entidad10.attr("clave","FAC10");

    // FAC10 describes one blank item and reads nothing from the comprobante. It carries defaults
    // such as Cantidad "1", ValorUnitario and Importe "0.00", and ObjetoImp "01", and all other
    // fields are empty.
    writeProperty.apply(entidad10, FieldSet.ofFlag("ProductoServicio", false,"ProductoServicio",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("AuxConceptoItem", false,"AuxConceptoItem",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("Cantidad", false,"Cantidad","1"));
    writeProperty.apply(entidad10, FieldSet.ofFlag("Unidad", false,"Unidad",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("ClaveUnidad", false,"ClaveUnidad","Actividad"));
    writeProperty.apply(entidad10, FieldSet.ofFlag("NoIdentificacion", false,"NoIdentificacion",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("Descripcion",false,"Descripcion",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("ValorUnitario",false,"ValorUunitario","0.00"));
    writeProperty.apply(entidad10, FieldSet.ofFlag("Importe",false,"Importe","0.00"));
    writeProperty.apply(entidad10, FieldSet.ofFlag("Descuento",false,"Descuento",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("ObjetoImp",false,"ObjetoImp","01"));
    writeProperty.apply(entidad10, FieldSet.ofFlag("FAP106",false,"RfcACuentaTerceros",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("FAP107",false,"NombreACuentaTerceros",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("FAP108",false,"RegimenFiscalACuentaTerceros",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("FAP109",false,"DomicilioFiscalACuentaTerceros",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("AuxFAP108",false,"RegimenFiscalACuentaTerceros",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("esRegimenCorrectoCDTP",false,"esRegimenCorrectoCDTP",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("ExisteRFCFAP106",false,"ExisteRFCFAP106",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("FAP110",false,"FAP110",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("83TotalPercepcionesAux",false,"83TotalPercepcionesAux",null));
    writeProperty.apply(entidad10, FieldSet.ofFlag("83TotalOtrosPagosAux",false,"83TotalOtrosPagosAux",null));

    Element entidad12;
    entidad12 = modeloDatos.appendElement("entidad");
    entidad12.attr("visibilidad","true");
    entidad12.attr("id","1350012");
    entidad12.attr("tipo","SAT_ANEXOS");
    entidad12.attr("clave","FAC12");

    // Without InformacionGlobal, Periodicidad and Meses show the unselected "-1", Meses is
    // labelled "Seleccione..." and the year stays empty.
    final InformacionGlobal infoGlobal = comprobante.getInformacionGlobal();
    // Periodicidad and Meses hold raw keys. Only Meses gets a label, through findDescription on
    // the month catalog, with no blank-key placeholder when InformacionGlobal exists.
    writeProperty.apply(entidad12, FieldSet.ofFlag("Periodicidad", false,"Periodicidad",infoGlobal != null ? infoGlobal.getPeriodicidad() : "-1"));
    final Element meses = writeProperty.apply(entidad12, FieldSet.ofFlag("Meses", false,"Meses", infoGlobal != null ? infoGlobal.getMeses() : "-1"));
    meses.attr("etiqueta", infoGlobal != null ? DescriptionCatalog.findDescription(infoGlobal.getMeses(), MonthCatalog.months) : "Seleccione...");
    writeProperty.apply(entidad12, FieldSet.ofFlag("Ann", false,"Ann", infoGlobal != null ? infoGlobal.getAnio() : null));

    //Cuentas de predial
    Element entidad13;
    // FAC13 is an empty grid. Property accounts are written to FAC14 instead.
    entidad13 = modeloDatos.appendElement("entidad");
    entidad13.attr("visibilidad","true");
    entidad13.attr("id","1350013");
    entidad13.attr("tipo","SAT_ANEXOS");
    entidad13.attr("clave","FAC13");
    entidad13.attr("grid","1");

    final Element entidad14;
    entidad14 = modeloDatos.appendElement("entidad");
    entidad14.attr("visibilidad","true");
    entidad14.attr("id","1350014");
    entidad14.attr("tipo","SAT_ANEXOS");
    entidad14.attr("clave","FAC14");
    entidad14.attr("grid","1");
    // Rows come from pedimentosCuentasPredial, filled in the concepto loop, one per concepto that
    // has a CuentaPredial, in concepto order.
    if (pedimentosCuentasPredial.size() > 0) {
      // Trace: conceptos 1 and 3 carry a CuentaPredial and concepto 2 does not. FAC14 then has two
      // rows, numbered 1 and 2, holding the GUIDs written on rows 1 and 3 of FAC01.
      entidad14.attr("numeroelementos", Integer.toString(pedimentosCuentasPredial.size()));
      int rowNumber = 0;
      for (Pair<String, String> pedimentoCuenta : pedimentosCuentasPredial) {
        rowNumber++;
        final Element fila = entidad14.appendElement("fila");
        fila.attr("identificador",Integer.toString(rowNumber));
        fila.attr("orden",Integer.toString(rowNumber));
        writeProperty.apply(fila, FieldSet.of("GUIDCuentaPred","GUIDCuentaPred",pedimentoCuenta.getLeft()));
        writeProperty.apply(fila, FieldSet.of("FAC064","CuentaPredial",pedimentoCuenta.getRight()));
      }
    }

    //Complemento de leyendas
    if (comprobante.getComplemento() != null && comprobante.getComplemento().getLeyendasFiscales() != null) {
      final LeyendasFiscales leyendas = comprobante.getComplemento().getLeyendasFiscales();
      final Element entidadLeyendas = modeloDatos.appendElement("entidad");
      entidadLeyendas.attr("visibilidad","true");
      // The Leyendas and INE entities set titulo and titulolargo. The FAC, IL, DON and CPT
      // entities do not.
      entidadLeyendas.attr("id","1480001");
      entidadLeyendas.attr("titulo","Leyendas fiscales");
      entidadLeyendas.attr("titulolargo","Leyendas fiscales");
      entidadLeyendas.attr("tipo","SAT_ANEXOS");
      entidadLeyendas.attr("clave","LEY_001");
      entidadLeyendas.attr("grid","1");
      // getLeyendas() must be non-null, because its size is read before any row is written. An
      // empty list gives numeroelementos "0" and no rows.
      entidadLeyendas.attr("numeroelementos", Integer.toString(leyendas.getLeyendas().size()));
      // One row per legend in list order, numbered from 1.
      for (int li=0; li<leyendas.getLeyendas().size(); li++) {
        final Leyenda leyenda = leyendas.getLeyendas().get(li);
        final Element filaLeyenda = entidadLeyendas.appendElement("fila");
        filaLeyenda.attr("identificador",Integer.toString(li+1));
        filaLeyenda.attr("orden",Integer.toString(li+1));
        writeProperty.apply(filaLeyenda, FieldSet.of("4disposicionFiscal","4disposicionFiscal", leyenda.getDisposicionFiscal()));
        writeProperty.apply(filaLeyenda, FieldSet.of("4norma","4norma", leyenda.getNorma()));
        writeProperty.apply(filaLeyenda, FieldSet.of("4textoLeyenda","4textoLeyenda", leyenda.getTextoLeyenda()));
      }
    }

    //Complemento de INE
    if (comprobante.getComplemento() != null && comprobante.getComplemento().getIne() != null) {
      final Ine11 ine = comprobante.getComplemento().getIne();
      final Element entidadIne = modeloDatos.appendElement("entidad");
      entidadIne.attr("visibilidad","true");
      entidadIne.attr("id","1490001");
      entidadIne.attr("titulo","INE");
      entidadIne.attr("titulolargo","INE");
      entidadIne.attr("tipo","SAT_ANEXOS");
      entidadIne.attr("clave","INE_1");
      // Process type, committee type and accounting id are written raw with visible set.
      // 5AuxTipoProceso repeats the process type as a second, hidden copy.
      writeProperty.apply(entidadIne, FieldSet.ofFlag("5TipoProceso", true,"5TipoProceso", ine.getTipoProceso()));
      writeProperty.apply(entidadIne, FieldSet.ofFlag("5TipoComite", true,"5TipoComite", ine.getTipoComite()));
      writeProperty.apply(entidadIne, FieldSet.ofFlag("5ClavedeContabilidad", true,"5ClavedeContabilidad",ine.getIdContabilidad()));
      writeProperty.apply(entidadIne, FieldSet.ofFlag("5AuxTipoProceso", false,"5AuxTipoProceso", ine.getTipoProceso()));
      writeProperty.apply(entidadIne, FieldSet.ofFlag("AuxContClaveContabilidad", false,"AuxContClaveContabilidad", null));
      // Takes the ClaveEntidad of the last entidad in the list. A non-null list must therefore
      // hold at least one element, or the index -1 throws.
      writeProperty.apply(entidadIne, FieldSet.ofFlag("AuxClaveEntidad", false,"AuxClaveEntidad", ine.getEntidades() != null ? ine.getEntidades().get(ine.getEntidades().size()-1).getClaveEntidad() : null ));
      writeProperty.apply(entidadIne, FieldSet.ofFlag("ETQRegistros", false,"ETQRegistros", null));

      // INE_2 is appended even when the complement has no entidades. The INE block therefore
      // always produces INE_1, INE_2 and INE_3 together.
      final Element entidadItem = modeloDatos.appendElement("entidad");
      entidadItem.attr("visibilidad","true");
      entidadItem.attr("id","1490002");
      entidadItem.attr("titulo","Item");
      entidadItem.attr("titulolargo","Item");
      entidadItem.attr("tipo","SAT_ANEXOS");
      entidadItem.attr("clave","INE_2");
      entidadItem.attr("grid","1");

      // Contabilidades of all entidades are flattened into one list for INE_3. Each triple holds
      // the contabilidad key, its owning entidad and that entidad's GUID, and rows are numbered
      // globally, not per entidad.
      List<Triple<String, EntidadIne11, String>> contabilidades = new ArrayList<>();

      // Without entidades the INE_2 grid gets no rows, and the list stays empty, so INE_3 gets
      // none either.
      if (ine.getEntidades() != null) {
        entidadItem.attr("numeroelementos", Integer.toString(ine.getEntidades().size()));
        for (int ei=0; ei<ine.getEntidades().size(); ei++) {
          final EntidadIne11 entidadInfo = ine.getEntidades().get(ei);
          final Element filaItem = entidadItem.appendElement("fila");
          filaItem.attr("identificador",Integer.toString(ei+1));
          filaItem.attr("orden",Integer.toString(ei+1));

          // firstNonNull falls back to "-1" for the value and to "Sin selección" for the label
          // when Ambito is null. A present Ambito is used as its own label.
          final Element ambito = writeProperty.apply(filaItem, FieldSet.of("5Ambito","5Ambito", ObjectUtils.firstNonNull(new String[]{entidadInfo.getAmbito(), "-1"})));
          ambito.attr("etiqueta", ObjectUtils.firstNonNull(new String[]{entidadInfo.getAmbito(), "Sin selección"}));

          final Element claveEntidad = writeProperty.apply(filaItem, FieldSet.of("5ClavedeEntidad", "5ClavedeEntidad", entidadInfo.getClaveEntidad()));
          // The entidad key gets its label from the electoral catalog through findDescription.
          // There is none of the placeholder fallback used for Ambito just above.
          claveEntidad.attr("etiqueta", DescriptionCatalog.findDescription(entidadInfo.getClaveEntidad(), ElectoralCatalog.catalog));

          // Random GUID linking an INE_2 row (5GuidContabilidadPadre) to its INE_3 rows
          // (5GuidContabilidadHijo). The lambda below captures it, so it must stay effectively
          // final.
          String contabilidadId = UUID.randomUUID().toString();

          writeProperty.apply(filaItem, FieldSet.of("5GuidContabilidadPadre", "5GuidContabilidadPadre",contabilidadId));
          writeProperty.apply(filaItem, FieldSet.of("5Etiqueta", "5Etiqueta", null));
          writeProperty.apply(filaItem, FieldSet.of("5SeleccionaCombo", "5SeleccionaCombo", "-1"));
          writeProperty.apply(filaItem, FieldSet.of("ETQRegistros2","ETQRegistros2",null));
          // An entidad with null contabilidades still gets its INE_2 row and a GUID. It simply has
          // no INE_3 rows pointing back to it.
          if (entidadInfo.getContabilidades() != null) {
            entidadInfo.getContabilidades().forEach(c -> contabilidades.add(Triple.of(c, entidadInfo, contabilidadId)));
          }

        }
      }
      final Element entidadContabilidad = modeloDatos.appendElement("entidad");
      entidadContabilidad.attr("visibilidad","true");
      entidadContabilidad.attr("id","1490003");
      entidadContabilidad.attr("tipo","SAT_ANEXOS");
      entidadContabilidad.attr("clave","INE_3");
      entidadContabilidad.attr("grid","1");
      // INE_3 is always appended, but it gets numeroelementos and rows only when at least one
      // contabilidad was collected.
      if (contabilidades.size() > 0) {
        entidadContabilidad.attr("numeroelementos", Integer.toString(contabilidades.size()));
        // Trace: entidad 1 with contabilidades a and b, and entidad 2 with c, give three INE_3
        // rows. Rows 1 and 2 carry entidad 1's GUID and row 3 carries entidad 2's, numbered 1 to 3
        // without restarting.
        for (int ci=0; ci<contabilidades.size(); ci++) {
          final Triple<String, EntidadIne11, String> contabilidad = contabilidades.get(ci);
          final Element filaContabilidad = entidadContabilidad.appendElement("fila");
          filaContabilidad.attr("identificador",Integer.toString(ci+1));
          filaContabilidad.attr("orden",Integer.toString(ci+1));
          writeProperty.apply(filaContabilidad, FieldSet.of("5ClaveContabilidad","5ClaveContabilidad",contabilidad.getLeft()));
          writeProperty.apply(filaContabilidad, FieldSet.of("5GuidContabilidadHijo","5GuidContabilidadHijo",contabilidad.getRight()));
          // Ambito and ClaveEntidad are copied raw from the owning entidad kept in the triple.
          // Each child row repeats its parent's values, and a null Ambito stays without text
          // rather than becoming "-1".
          writeProperty.apply(filaContabilidad, FieldSet.of("5AuxAmbito","5AuxAmbito",contabilidad.getMiddle().getAmbito()));
          writeProperty.apply(filaContabilidad, FieldSet.of("5AuxClavedeEntidad","5AuxClavedeEntidad",contabilidad.getMiddle().getClaveEntidad()));
        }
      }
    }

    //Complemento de Impuestos locales
    if (comprobante.getComplemento() != null && comprobante.getComplemento().getImpuestosLocales() != null) {
      final ImpuestosLocales impuestoLocales = comprobante.getComplemento().getImpuestosLocales();
      final Element entidadRetenciones = modeloDatos.appendElement("entidad");
      entidadRetenciones.attr("visibilidad","true");
      // The local-tax complement always yields four entities in the order IL_001, IL_002, IL_003,
      // IL_004, whichever of its lists are present.
      entidadRetenciones.attr("id","1500001");
      entidadRetenciones.attr("tipo","SAT_ANEXOS");
      entidadRetenciones.attr("clave","IL_001");
      entidadRetenciones.attr("grid","1");
      // A null retention list leaves IL_001 with no rows and no numeroelementos; the transfer list
      // below is handled the same way.
      if (impuestoLocales.getRetenciones() != null) {
        entidadRetenciones.attr("numeroelementos", Integer.toString(impuestoLocales.getRetenciones().size()));
        for (int ri=0; ri<impuestoLocales.getRetenciones().size(); ri++) {
          final RetencionLocal retencion = impuestoLocales.getRetenciones().get(ri);
          final Element filaRetencion = entidadRetenciones.appendElement("fila");
          filaRetencion.attr("identificador",Integer.toString(ri+1));
          filaRetencion.attr("orden",Integer.toString(ri+1));
          writeProperty.apply(filaRetencion, FieldSet.of("6ImpuestoLocalRetenido","6ImpuestoLocalRetenido",retencion.getImpuesto()));
          // The rate is appended as text with a "%" suffix, so a rate of "3.00" shows as "3.00%".
          writeProperty.apply(filaRetencion, FieldSet.of("6TasaRetencion","6TasaRetencion",retencion.getTasa() + "%"));
          writeProperty.apply(filaRetencion, FieldSet.of("6Importe","6Importe",retencion.getImporte()));
          // 6SimboloPorcentaje is the literal "%" on every retention row. Transfer rows have no
          // such property.
          writeProperty.apply(filaRetencion, FieldSet.of("6SimboloPorcentaje","6SimboloPorcentaje","%"));
        }
      }
      final Element entidadTraslados = modeloDatos.appendElement("entidad");
      entidadTraslados.attr("visibilidad","true");
      entidadTraslados.attr("id","1500002");
      entidadTraslados.attr("tipo","SAT_ANEXOS");
      entidadTraslados.attr("clave","IL_002");
      entidadTraslados.attr("grid","1");
      if (impuestoLocales.getTraslados() != null) {
        entidadTraslados.attr("numeroelementos", Integer.toString(impuestoLocales.getTraslados().size()));
        for (int ti=0; ti<impuestoLocales.getTraslados().size(); ti++) {
          final TrasladoLocal trasladosLocales = impuestoLocales.getTraslados().get(ti);
          final Element filaTraslado = entidadTraslados.appendElement("fila");
          filaTraslado.attr("identificador",Integer.toString(ti+1));
          filaTraslado.attr("orden",Integer.toString(ti+1));
          // The claveinformativa here lacks the "6" prefix that the id carries. In the retention
          // rows, id and claveinformativa match.
          writeProperty.apply(filaTraslado, FieldSet.of("6ImpuestoLocalTrasladado","ImpuestoLocalTrasladado",trasladosLocales.getImpuesto()));
          writeProperty.apply(filaTraslado, FieldSet.of("6TasaTraslado","6TasaTraslado",trasladosLocales.getTasa() + "%"));
          writeProperty.apply(filaTraslado, FieldSet.of("6ImporteTras","6ImporteTras",trasladosLocales.getImporte()));
        }
      }
      // IL_003 and IL_004 are written even when the matching list is null. They copy whatever
      // total the complement holds, including null, which leaves the element without text.
      final Element entidadLRetenciones = modeloDatos.appendElement("entidad");
      entidadLRetenciones.attr("visibilidad","true");
      entidadLRetenciones.attr("id","1500003");
      entidadLRetenciones.attr("tipo","SAT_ANEXOS");
      entidadLRetenciones.attr("clave","IL_003");
      writeProperty.apply(entidadLRetenciones, FieldSet.ofFlag("6TotalRetenciones", true,"6TotalRetenciones", impuestoLocales.getTotalRetenciones()));
      final Element entidadLTraslados = modeloDatos.appendElement("entidad");
      entidadLTraslados.attr("visibilidad","true");
      entidadLTraslados.attr("id","1500004");
      entidadLTraslados.attr("tipo","SAT_ANEXOS");
      entidadLTraslados.attr("clave","IL_004");
      writeProperty.apply(entidadLTraslados, FieldSet.ofFlag("6TotalTraslados", true,"6TotalTraslados", impuestoLocales.getTotalTraslados()));
    }

    //Complemento de donatarias
    if (comprobante.getComplemento() != null && comprobante.getComplemento().getDonatarias() != null) {
      final Donatarias donatarias = comprobante.getComplemento().getDonatarias();
      final Element entidadDonatarias = modeloDatos.appendElement("entidad");
      entidadDonatarias.attr("visibilidad","true");
      entidadDonatarias.attr("id","1530001");
      entidadDonatarias.attr("tipo","SAT_ANEXOS");
      entidadDonatarias.attr("clave","DON_1");
      // Donataria fields are copied raw. 1Leyenda and AuxLeyenda both hold the same leyenda text,
      // the first visible and the second hidden.
      writeProperty.apply(entidadDonatarias, FieldSet.ofFlag("NoAutorizacionDonataria", true, "NoAutorizacionDonataria", donatarias.getNoAutorizacion()));
      writeProperty.apply(entidadDonatarias, FieldSet.ofFlag("FechaAutorizacionDonataria", true, "FechaAutorizacionDonataria", donatarias.getFechaAutorizacion()));
      writeProperty.apply(entidadDonatarias, FieldSet.ofFlag("1Leyenda", true, "1Leyenda", donatarias.getLeyenda()));
      writeProperty.apply(entidadDonatarias, FieldSet.ofFlag("AuxLeyenda", false, "AuxLeyenda", donatarias.getLeyenda()));
    }

    //Complemento comercio exterior
    if (comprobante.getComplemento() != null && comprobante.getComplemento().getComercioExterior() != null) {

    }

    //Complemento de carta porte
    if (comprobante.getComplemento() != null && comprobante.getComplemento().getCartaPorte30() != null) {
      final CartaPorte30 cp = comprobante.getComplemento().getCartaPorte30();
      final MercanciasCartaPorte30 mercancias = cp.getMercancias();
      // The carta porte path requires Mercancias, Autotransporte, IdentificacionVehicular,
      // Seguros, Ubicaciones and FiguraTransporte to be non-null. Only Remolques and the per-item
      // lists are checked before use.
      final Autotransporte autotransporte = mercancias.getAutotransporte();

      // CPT_1 holds the general carta porte data. Its Version and IdCCP properties are always
      // empty, because neither value is read from the complement.
      final Element entidadCPT1 = modeloDatos.appendElement("entidad");
      entidadCPT1.attr("visibilidad","true");
      entidadCPT1.attr("id","2680001");
      entidadCPT1.attr("tipo","SAT_ANEXOS");
      entidadCPT1.attr("clave","CPT_1");
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("Version", false, "Version", null));
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("IdCCP",false,"IdCCP",null));
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("TranspInternacCP", true,"TranspInternac",cp.getTranspInternac()));
      // Optional combo values fall back to "-1" through firstNonNull with a non-null default, so
      // these properties always have text.
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("RegimenAduanero", true,"RegimenAduanero", ObjectUtils.firstNonNull(new String[] {cp.getRegimenAduanero(), "-1"})));
      final Element entradaSalidaMerc = writeProperty.apply(entidadCPT1, FieldSet.ofFlag("EntradaSalidaMerc", true,"EntradaSalidaMerc", ObjectUtils.firstNonNull(new String[] {cp.getEntradaSalidaMerc(), "-1"})));
      entradaSalidaMerc.attr("etiqueta", cp.getEntradaSalidaMerc() == null ? "Seleccione..." : null);
      // The property holds the country description, not the code. A null country gives no text,
      // and a blank but non-null one gets "Seleccione..." from getDescription. The raw code goes
      // to AuxPaisOrigenDestino below.
      final Element paisOriDest = writeProperty.apply(entidadCPT1, FieldSet.ofFlag("PaisOrigenDestino", true, "PaisOrigenDestino", cp.getPaisOrigenDestino() == null ? null : getDescription.apply(cp.getPaisOrigenDestino(), CountryCodes2.allCountries)));
      paisOriDest.attr("etiqueta", cp.getPaisOrigenDestino() == null ? "Seleccione..." : null);
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("ViaEntradaSalida", true, "ViaEntradaSalida", ObjectUtils.firstNonNull(new String[] { cp.getViaEntradaSalida(),"-1"})));
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("TotalDistRecCP", true, "TotalDistRec", cp.getTotalDistRec()));
      // RegistroISTMO records only presence, as "true" or no text. The value itself is never
      // written.
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("RegistroISTMO", true, "RegistroISTMO", cp.getRegistroIstmo() != null ? "true" : null));
      // The origin pole falls back to "-1" when null, but the destination pole below has no such
      // fallback. getDescription labels both with "Seleccione..." when blank.
      final Element uPolo = writeProperty.apply(entidadCPT1, FieldSet.ofFlag("UbicacionPoloOrigen", false, "UbicacionPoloOrigen", ObjectUtils.firstNonNull(new String[] {cp.getUbicacionPoloOrigen(), "-1"})));
      uPolo.attr("etiqueta", getDescription.apply(cp.getUbicacionPoloOrigen(), Ports.mainList));
      final Element uPoloDestino = writeProperty.apply(entidadCPT1, FieldSet.ofFlag("UbicacionPoloDestino", false, "UbicacionPoloDestino", cp.getUbicacionPoloDestino()));
      uPoloDestino.attr("etiqueta", getDescription.apply(cp.getUbicacionPoloDestino(), Ports.mainList));
      // Only road transport is enabled. The maritime, air and rail entities CPT_6 to CPT_8 below
      // are written with "-1" or empty values only.
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("HabilitarAutotransporte", true, "HabilitarAutotransporte", "true"));
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("HabilitarTransporteMaritimo", true, "HabilitarTransporteMaritimo", null));
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("HabilitarTransporteAereo", true, "HabilitarTransporteAereo", null));
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("HabilitarTransporteFerroviario", true, "HabilitarTransporteFerroviario", null));
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("AuxCantDecimalesCP", false, "AuxCantDecimalesCP", "3"));
      // firstNonNull with null as the fallback returns the country code unchanged, or null.
      writeProperty.apply(entidadCPT1, FieldSet.ofFlag("AuxPaisOrigenDestino", false, "AuxPaisOrigenDestino", ObjectUtils.firstNonNull(new String[] { cp.getPaisOrigenDestino(), null})));

      // CPT_2 lists the ubicaciones, and its count is read from the nested Ubicaciones list before
      // the loop. That outer object and its list must be non-null.
      final Element entidadCPT2 = modeloDatos.appendElement("entidad");
      entidadCPT2.attr("visibilidad","true");
      entidadCPT2.attr("id","2680002");
      entidadCPT2.attr("tipo","SAT_ANEXOS");
      entidadCPT2.attr("clave","CPT_2");
      entidadCPT2.attr("grid","1");
      entidadCPT2.attr("numeroelementos", Integer.toString(cp.getUbicaciones().getUbicaciones().size()));

      // One row per ubicación, in list order, numbered from 1.
      for (int ui=0; ui<cp.getUbicaciones().getUbicaciones().size(); ui++) {
        final UbicacionCartaPorte30 ubicacion = cp.getUbicaciones().getUbicaciones().get(ui);
        // Every ubicación must carry a Domicilio, because its fields are read below without a null
        // check.
        final Address direccion = ubicacion.getDomicilio();

        final Element filaUbicaion = entidadCPT2.appendElement("fila");
        filaUbicaion.attr("identificador",Integer.toString(ui + 1));
        filaUbicaion.attr("orden",Integer.toString(ui + 1));

        // "0" only for the ORIGEN constant. Any other TipoUbicacion, including null, becomes "1".
        // The raw value is kept as the label.
        final Element tipoUbicacion = writeProperty.apply(filaUbicaion, FieldSet.of("TipoUbicacion","TipoUbicacion", ConstantsHolder.ORIGEN.equals(ubicacion.getTipoUbicacion()) ? "0" : "1"));
        // This clave attribute is a literal caption on the propiedad element. It is unrelated to
        // the clave attribute of the entidad.
        tipoUbicacion.attr("clave", "Tipo de Ubicación*: ");
        tipoUbicacion.attr("etiqueta", ubicacion.getTipoUbicacion());

        writeProperty.apply(filaUbicaion, FieldSet.of("IDUbicacion", "IDUbicacion",ubicacion.getIdUbicacion()));
        writeProperty.apply(filaUbicaion, FieldSet.of("RFCRemitenteDestinatario", "RFCRemitenteDestinatario", ubicacion.getRfcRemitenteDestinatario()));
        writeProperty.apply(filaUbicaion, FieldSet.of("NombreRemitenteDestinatario", "NombreRemitenteDestinatario", ubicacion.getNombreRemitenteDestinatario()));
        writeProperty.apply(filaUbicaion, FieldSet.of("NumRegIdTrib", "NumRegIdTrib", ubicacion.getNumRegIdTrib()));

        final Element residencia = writeProperty.apply(filaUbicaion, FieldSet.of("ResidenciaFiscal", "ResidenciaFiscal", ObjectUtils.firstNonNull(new String[] { ubicacion.getResidenciaFiscal(), "-1"})));
        // The property gets the country code or "-1". The label gets the country description, or
        // "Seleccione..." when the key is blank or null.
        residencia.attr("etiqueta", getDescription.apply(ubicacion.getResidenciaFiscal(), CountryCodes2.allCountries));

        // Station fields are not read from the ubicación. NumEstacion and TipoEstacion are always
        // "-1" with the placeholder label, and NombreEstacion and NavegacionTrafico stay empty.
        final Element numEstacion = writeProperty.apply(filaUbicaion, FieldSet.of("NumEstacion", "NumEstacion", "-1"));
        numEstacion.attr("etiqueta", "Seleccione...");

        writeProperty.apply(filaUbicaion, FieldSet.of("NombreEstacion", "NombreEstacion", null));
        writeProperty.apply(filaUbicaion, FieldSet.of("NavegacionTrafico", "NavegacionTrafico", null));
        writeProperty.apply(filaUbicaion, FieldSet.of("FechaHoraSalidaLlegada", "FechaHoraSalidaLlegada", ubicacion.getFechaHoraSalidaLlegada()));
        final Element tipoEstacion = writeProperty.apply(filaUbicaion, FieldSet.of("TipoEstacion", "TipoEstacion", "-1"));
        tipoEstacion.attr("etiqueta", "Seleccione...");
        writeProperty.apply(filaUbicaion, FieldSet.of("DistanciaRecorrida", "DistanciaRecorrida", ubicacion.getDistanciaRecorrida()));
        writeProperty.apply(filaUbicaion, FieldSet.of("Calle", "Calle", direccion.getCalle()));
        writeProperty.apply(filaUbicaion, FieldSet.of("NumeroExterior", "NumeroExterior", direccion.getNumeroExterior()));
        writeProperty.apply(filaUbicaion, FieldSet.of("NumeroInterior", "NumeroInterior", direccion.getNumeroInterior()));
        writeProperty.apply(filaUbicaion, FieldSet.of("Colonia", "Colonia", direccion.getColonia()));

        // For Mexican addresses, localidad and municipio are resolved through api using the state
        // key, and the state is replaced by its description from mexicanStates. Other countries
        // keep the raw values, and the US and Canada add a catalog label to the state code.
        if (CountryCodes2.mexico.getName().equals(direccion.getPais())) {
          writeProperty.apply(filaUbicaion, FieldSet.of("Localidad", "Localidad", api.postForm(direccion.getLocalidad(), direccion.getEstado())));
          writeProperty.apply(filaUbicaion, FieldSet.of("Referencia", "Referencia", direccion.getReferencia()));
          writeProperty.apply(filaUbicaion, FieldSet.of("Municipio", "Municipio", api.postFormEncoded(direccion.getMunicipio(), direccion.getEstado())));
          // For Mexico, Estado holds only the catalog description of the state. The raw state code
          // is still available in EstadoXMLDestino below.
          writeProperty.apply(filaUbicaion, FieldSet.of("Estado", "Estado", GeographyCatalog.mexicanStatesCatalog().find(direccion.getEstado()).getDescription()));
        } else {
          writeProperty.apply(filaUbicaion, FieldSet.of("Localidad", "Localidad", direccion.getLocalidad()));
          writeProperty.apply(filaUbicaion, FieldSet.of("Referencia", "Referencia", direccion.getReferencia()));
          writeProperty.apply(filaUbicaion, FieldSet.of("Municipio", "Municipio", direccion.getMunicipio()));
          if (CountryCodes2.unitedStates.getName().equals(direccion.getPais())) {
            final Element estadoDestino = writeProperty.apply(filaUbicaion, FieldSet.of("Estado", "Estado", direccion.getEstado()));
            // For the US, the property keeps the raw state code and the description becomes the
            // label. This is the reverse of the Mexican case, where the description is the text.
            estadoDestino.attr("etiqueta", GeographyCatalog.usStatesCatalog().find(direccion.getEstado()).getDescription());
          } else if (CountryCodes2.canada.getName().equals(direccion.getPais())) {
            final Element estadoDestino = writeProperty.apply(filaUbicaion, FieldSet.of("Estado", "Estado", direccion.getEstado()));
            estadoDestino.attr("etiqueta", GeographyCatalog.canadianProvincesCatalog().find(direccion.getEstado()).getDescription());
          } else {
            writeProperty.apply(filaUbicaion, FieldSet.of("Estado", "Estado", direccion.getEstado()));
          }
        }

        // Pais always shows the country description, and AuxPaisUbicacion keeps the raw country
        // code.
        writeProperty.apply(filaUbicaion, FieldSet.of("Pais", "Pais", CountryCodes2.allCountries.find(direccion.getPais()).getDescription()));
        writeProperty.apply(filaUbicaion, FieldSet.of("CodigoPostal", "CodigoPostal", direccion.getCodigoPostal()));
        writeProperty.apply(filaUbicaion, FieldSet.of("AuxPaisUbicacion", "AuxPaisUbicacion", direccion.getPais()));
        // The colonia is written twice with the same raw value, once as Colonia and once as
        // ColoniaDestinoText, for every country.
        writeProperty.apply(filaUbicaion, FieldSet.of("ColoniaDestinoText", "ColoniaDestinoText", direccion.getColonia()));
        writeProperty.apply(filaUbicaion, FieldSet.of("ExisteRFCRemitenteDestinatario", "ExisteRFCRemitenteDestinatario", "true"));
        writeProperty.apply(filaUbicaion, FieldSet.of("AuxNumEstacion", "AuxNumEstacion", null));
        writeProperty.apply(filaUbicaion, FieldSet.of("AuxNumEstacionNacion", "AuxNumEstacionNacion", null));
        // EstadoDestinoCombo carries the raw state code only for the US and Canada; Mexico and
        // every other country get an empty element. The raw municipio, estado and localidad follow
        // below for every country.
        if (CountryCodes2.unitedStates.getName().equals(direccion.getPais())) {
          final Element combo = writeProperty.apply(filaUbicaion, FieldSet.of("EstadoDestinoCombo", "EstadoDestinoCombo", direccion.getEstado()));
          combo.attr("etiqueta", GeographyCatalog.usStatesCatalog().find(direccion.getEstado()).getDescription());
        } else if (CountryCodes2.canada.getName().equals(direccion.getPais())) {
          final Element combo = writeProperty.apply(filaUbicaion, FieldSet.of("EstadoDestinoCombo", "EstadoDestinoCombo", direccion.getEstado()));
          combo.attr("etiqueta", GeographyCatalog.canadianProvincesCatalog().find(direccion.getEstado()).getDescription());
        } else {
          writeProperty.apply(filaUbicaion, FieldSet.of("EstadoDestinoCombo", "EstadoDestinoCombo", null));
        }
        writeProperty.apply(filaUbicaion, FieldSet.of("MunicipioXMLDestino", "MunicipioXMLDestino", direccion.getMunicipio()));
        writeProperty.apply(filaUbicaion, FieldSet.of("EstadoXMLDestino", "EstadoXMLDestino", direccion.getEstado()));
        writeProperty.apply(filaUbicaion, FieldSet.of("LocalidadXMLDestino", "LocalidadXMLDestino", direccion.getLocalidad()));
      }

      // CPT_3 holds the totals from Mercancias. CargoPorTasacionCP and the maritime and rail
      // auxiliary sums are always empty.
      final Element entidadCPT3 = modeloDatos.appendElement("entidad");
      entidadCPT3.attr("visibilidad","true");
      entidadCPT3.attr("id","2680003");
      entidadCPT3.attr("tipo","SAT_ANEXOS");
      entidadCPT3.attr("clave","CPT_3");

      // Totals are copied raw. AuxSumaBrutoCombinado further down repeats PesoBrutoTotal, while
      // AuxPesoBrutoTotal and AuxPesoNetoTotal are fixed at "0".
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("PesoBrutoTotalCP", true, "PesoBrutoTotal", mercancias.getPesoBrutoTotal()));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("NumTotalMercancias", true, "NumTotalMercancias", mercancias.getNumTotalMercancias()));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("CargoPorTasacionCP", true, "CargoPorTasacion", null));
      // LogisticaInversaRecoleccionDevolucion records only presence, as "true" or no text.
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("LogisticaInversaRecoleccionDevolucion", true, "LogisticaInversaRecoleccionDevolucion", mercancias.getLogisticaInversaRecoleccionDevolucion() != null ? "true" : null));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("UnidadPeso", true, "UnidadPeso", mercancias.getUnidadPeso()));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("PesoNetoTotalCP", true, "PesoNetoTotal", mercancias.getPesoNetoTotal()));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("AuxSumaSoloMaritimo", false, "AuxSumaSoloMaritimo", null));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("AuxSumaSoloFerroviario", false, "AuxSumaSoloFerroviario", null));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("AuxSumaMaritimoBruto", false, "AuxSumaMaritimoBruto", null));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("AuxSumaBrutoCombinado", false, "AuxSumaBrutoCombinado", mercancias.getPesoBrutoTotal()));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("AuxPesoBrutoTotal", false, "AuxPesoBrutoTotal", "0"));
      writeProperty.apply(entidadCPT3, FieldSet.ofFlag("AuxPesoNetoTotal", false, "AuxPesoNetoTotal", "0"));


      final Element entidadCPT4 = modeloDatos.appendElement("entidad");
      entidadCPT4.attr("visibilidad","true");
      entidadCPT4.attr("id","2680004");
      entidadCPT4.attr("tipo","SAT_ANEXOS");
      entidadCPT4.attr("clave","CPT_4");
      entidadCPT4.attr("grid","1");
      // getMercancias() must be non-null, since its size gives the row count. Each mercancía
      // produces exactly one CPT_4 row.
      entidadCPT4.attr("numeroelementos", Integer.toString(mercancias.getMercancias().size()));
      // Customs documents and transported quantities of all mercancías are flattened into single
      // lists for CPT_16 and CPT_18. Each triple keeps the parent mercancía and the GUID its rows
      // point back to.
      List<Triple<DocumentacionAduanera, Mercancia, String>> documentaciones = new ArrayList<>();
      List<Triple<TransportQuantity, Mercancia, String>> transportes = new ArrayList<>();

      // One CPT_4 row per mercancía; rows are numbered from 1 in list order.
      for (int mi=0; mi<mercancias.getMercancias().size(); mi++) {
        final Mercancia mercancia = mercancias.getMercancias().get(mi);
        final Element filaMercancia = entidadCPT4.appendElement("fila");
        filaMercancia.attr("identificador",Integer.toString(mi + 1));
        filaMercancia.attr("orden",Integer.toString(mi + 1));
        // BienesTransp is resolved through api, and the raw key is kept in AuxBienesTransp further
        // down.
        writeProperty.apply(filaMercancia, FieldSet.of("BienesTransp", "BienesTransp", api.fetchPage(mercancia.getBienesTransp())));
        writeProperty.apply(filaMercancia, FieldSet.of("ClaveSTCC", "ClaveSTCC", null));
        writeProperty.apply(filaMercancia, FieldSet.of("DescripcionCP", "Descripcion", mercancia.getDescripcion()));
        writeProperty.apply(filaMercancia, FieldSet.of("CantidadCP", "Cantidad", mercancia.getCantidad()));
        final Element claveUnidad = writeProperty.apply(filaMercancia, FieldSet.of("ClaveUnidadMercancia", "ClaveUnidad", mercancia.getClaveUnidad()));
        // The unit key stays as the text, and the label comes from api.fetchPageRaw, called once
        // for each mercancía row.
        claveUnidad.attr("etiqueta", api.fetchPageRaw(mercancia.getClaveUnidad()));
        writeProperty.apply(filaMercancia, FieldSet.of("UnidadCP", "Unidad", mercancia.getUnidad()));
        writeProperty.apply(filaMercancia, FieldSet.of("Dimensiones", "Dimensiones", mercancia.getDimensiones()));
        // Three cases: the MATERIAL_PELIGROSO value fills the dangerous-material key, the
        // packaging and their labels. The ALT value is echoed but the key and packaging are reset
        // to "-1". Anything else, including null, shows the unselected "-1" / "Seleccione..."
        // pair.
        if (ConstantsHolder.SI.equals(mercancia.getMaterialPeligroso())) {
          final Element material = writeProperty.apply(filaMercancia, FieldSet.of("MaterialPeligroso", "MaterialPeligroso", ConstantsHolder.SI));
          material.attr("etiqueta", ConstantsHolder.SI);

          final Element cveMaterial = writeProperty.apply(filaMercancia, FieldSet.of("CveMaterialPeligroso", "CveMaterialPeligroso", mercancia.getCveMaterialPeligroso()));
          // Only this branch resolves the dangerous-material key through api. The other branch
          // writes "-1" without any call.
          cveMaterial.attr("etiqueta", api.postPage(mercancia.getCveMaterialPeligroso()));

          final Element embalaje = writeProperty.apply(filaMercancia, FieldSet.of("Embalaje", "Embalaje", mercancia.getEmbalaje()));
          // Packaging is labelled through getDescription. A mercancía marked with the SI constant
          // but with no Embalaje therefore gets no text and a "Seleccione..." label.
          embalaje.attr("etiqueta", getDescription.apply(mercancia.getEmbalaje(), PackagingTypeCatalog.packagingCodesPrimary));
          writeProperty.apply(filaMercancia, FieldSet.of("DescripEmbalaje", "DescripEmbalaje", mercancia.getDescripEmbalaje()));
        } else {
          if (ConstantsHolder.NO.equals(mercancia.getMaterialPeligroso())) {
            final Element material = writeProperty.apply(filaMercancia, FieldSet.of("MaterialPeligroso", "MaterialPeligroso", ConstantsHolder.NO));
            material.attr("etiqueta", ConstantsHolder.NO);
          } else {
            // Trace: a null MaterialPeligroso gives "-1" and "Seleccione..." here, and "0" for
            // EsMaterialPeligroso further down. The NO constant is echoed here but gives "01"
            // there, because that check only asks whether the text is blank.
            final Element material = writeProperty.apply(filaMercancia, FieldSet.of("MaterialPeligroso", "MaterialPeligroso", "-1"));
            material.attr("etiqueta", "Seleccione...");
          }
          final Element cveMaterial = writeProperty.apply(filaMercancia, FieldSet.of("CveMaterialPeligroso", "CveMaterialPeligroso", "-1"));
          cveMaterial.attr("etiqueta", "Seleccione...");

          final Element embalaje = writeProperty.apply(filaMercancia, FieldSet.of("Embalaje", "Embalaje", "-1"));
          embalaje.attr("etiqueta", "Seleccione...");
          writeProperty.apply(filaMercancia, FieldSet.of("DescripEmbalaje", "DescripEmbalaje", null));
        }

        // Optional combos take "-1" when null, and getDescription turns the null key into the
        // "Seleccione..." label.
        final Element sectorCofepris = writeProperty.apply(filaMercancia, FieldSet.of("SectorCOFEPRIS", "SectorCOFEPRIS", ObjectUtils.firstNonNull(new String[] { mercancia.getSectorCofepris(), "-1"})));
        // Each optional catalog combo in this row follows one rule. The value is the key or "-1",
        // and the label is the description or "Seleccione..." for a null or blank key.
        sectorCofepris.attr("etiqueta", getDescription.apply(mercancia.getSectorCofepris(), SubstanceClass.registryA));

        writeProperty.apply(filaMercancia, FieldSet.of("NombreIngredienteActivo", "NombreIngredienteActivo", mercancia.getNombreIngredienteActivo()));
        writeProperty.apply(filaMercancia, FieldSet.of("NomQuimico", "NomQuimico", mercancia.getNomQuimico()));
        writeProperty.apply(filaMercancia, FieldSet.of("DenominacionGenericaProd", "DenominacionGenericaProd", mercancia.getDenominacionGenericaProd()));
        writeProperty.apply(filaMercancia, FieldSet.of("DenominacionDistintivaProd", "DenominacionDistintivaProd", mercancia.getDenominacionDistintivaProd()));
        writeProperty.apply(filaMercancia, FieldSet.of("Fabricante", "Fabricante", mercancia.getFabricante()));
        writeProperty.apply(filaMercancia, FieldSet.of("FechaCaducidad", "FechaCaducidad", mercancia.getFechaCaducidad()));
        writeProperty.apply(filaMercancia, FieldSet.of("LoteMedicamento", "LoteMedicamento", mercancia.getLoteMedicamento()));

        final Element formaFarmaceutica = writeProperty.apply(filaMercancia, FieldSet.of("FormaFarmaceutica", "FormaFarmaceutica", ObjectUtils.firstNonNull(new String[] { mercancia.getFormaFarmaceutica(), "-1"})));
        formaFarmaceutica.attr("etiqueta", getDescription.apply(mercancia.getFormaFarmaceutica(), PharmaceuticalForms.listOne));

        final Element condicionesTransporte = writeProperty.apply(filaMercancia, FieldSet.of("CondicionesEspTransp", "CondicionesEspTransp", ObjectUtils.firstNonNull(new String[] { mercancia.getCondicionesEspTransp(), "-1"})));
        condicionesTransporte.attr("etiqueta", getDescription.apply(mercancia.getCondicionesEspTransp(), CargoConditions.listOne));
        writeProperty.apply(filaMercancia, FieldSet.of("RegistroSanitarioFolioAutorizacion", "RegistroSanitarioFolioAutorizacion", mercancia.getRegistroSanitarioFolioAutorizacion()));
        writeProperty.apply(filaMercancia, FieldSet.of("PermisoImportacion", "PermisoImportacion", mercancia.getPermisoImportacion()));
        writeProperty.apply(filaMercancia, FieldSet.of("FolioImpoVUCEM", "FolioImpoVUCEM", mercancia.getFolioImpoVucem()));
        writeProperty.apply(filaMercancia, FieldSet.of("NumCAS", "NumCAS", mercancia.getNumCas()));
        writeProperty.apply(filaMercancia, FieldSet.of("RazonSocialEmpImp", "RazonSocialEmpImp", mercancia.getRazonSocialEmpImp()));
        writeProperty.apply(filaMercancia, FieldSet.of("NumRegSanPlagCOFEPRIS", "NumRegSanPlagCOFEPRIS", mercancia.getNumRegSanPlagCofepris()));
        writeProperty.apply(filaMercancia, FieldSet.of("DatosFabricante", "DatosFabricante", mercancia.getDatosFabricante()));
        writeProperty.apply(filaMercancia, FieldSet.of("DatosFormulador", "DatosFormulador", mercancia.getDatosFormulador()));
        writeProperty.apply(filaMercancia, FieldSet.of("DatosMaquilador", "DatosMaquilador", mercancia.getDatosMaquilador()));
        writeProperty.apply(filaMercancia, FieldSet.of("UsoAutorizado", "UsoAutorizado", mercancia.getUsoAutorizado()));
        // Weight in kilograms and the goods value are copied raw. The per-mercancía gross, net and
        // tare weights and NumPiezas below are always empty.
        writeProperty.apply(filaMercancia, FieldSet.of("PesoEnKgCP","PesoEnKg",mercancia.getPesoEnKg()));
        writeProperty.apply(filaMercancia, FieldSet.of("ValorMercancia","ValorMercancia",mercancia.getValorMercancia()));
        final Element moneda = writeProperty.apply(filaMercancia, FieldSet.of("Moneda","Moneda",ObjectUtils.firstNonNull(new String[] { mercancia.getMoneda(), "-1"})));
        moneda.attr("etiqueta", getDescription.apply(mercancia.getMoneda(), CurrencyCodes.registry));
        // FraccionArancelaria is resolved through api only when present; the raw value also goes
        // to AuxFraccionArancelaria.
        if (mercancia.getFraccionArancelaria() != null) {
          // The value returned by api.postPageRaw goes into FraccionArancelaria, and the raw code
          // is written later as AuxFraccionArancelaria. A present tariff code therefore appears in
          // both forms.
          writeProperty.apply(filaMercancia, FieldSet.of("FraccionArancelaria","FraccionArancelaria", api.postPageRaw(mercancia.getFraccionArancelaria())));
        } else {
          writeProperty.apply(filaMercancia, FieldSet.of("FraccionArancelaria","FraccionArancelaria", null));
        }
        writeProperty.apply(filaMercancia, FieldSet.of("UUIDComercioExt","UUIDComercioExt",mercancia.getUuidComercioExt()));
        final Element tipoMateria = writeProperty.apply(filaMercancia, FieldSet.of("TipoMateria", "TipoMateria", ObjectUtils.firstNonNull(new String[] {mercancia.getTipoMateria(), "-1" })));
        tipoMateria.attr("etiqueta", getDescription.apply(mercancia.getTipoMateria(), CargoNatures.listOne));
        // DescripcionMateria is written only when TipoMateria is the "other" key and is empty for
        // every other type.
        writeProperty.apply(filaMercancia, FieldSet.of("DescripcionMateria", "DescripcionMateria", CargoNatures.OtherMaterial.getName().equals(mercancia.getTipoMateria()) ? mercancia.getDescripcionMateria() : null));

        // UnidadPesoMerc is always the unselected "-1" with its placeholder label. The mercancía's
        // own unit of weight is not read here.
        final Element unidadPesoMercancia = writeProperty.apply(filaMercancia, FieldSet.of("UnidadPesoMerc", "UnidadPesoMerc", "-1" ));
        unidadPesoMercancia.attr("etiqueta", "Seleccione...");
        writeProperty.apply(filaMercancia, FieldSet.of("PesoBrutoCP", "PesoBruto", null));
        writeProperty.apply(filaMercancia, FieldSet.of("PesoNetoCP", "PesoNeto", null));
        writeProperty.apply(filaMercancia, FieldSet.of("PesoTaraCP", "PesoTara", null));
        writeProperty.apply(filaMercancia, FieldSet.of("NumPiezas", "NumPiezas", null));
        // "01" for any non-blank MaterialPeligroso, so the ALT value also counts here, even though
        // it gets no material key above.
        writeProperty.apply(filaMercancia, FieldSet.of("EsMaterialPeligroso", "EsMaterialPeligroso", StringUtils.isNotBlank(mercancia.getMaterialPeligroso()) ?  "01" : "0"));

        // Three random GUIDs per mercancía. guidPadrePedimento is repeated in every CPT_16 row of
        // this mercancía as AuxGUIDHijoPedimento, and guidPadre in every CPT_18 row as
        // AuxGUIDHijoCT.
        final String guidPadreGuia = UUID.randomUUID().toString().toLowerCase();
        // UUID.toString already produces lowercase hexadecimal digits, so these GUIDs have the
        // same form as those created elsewhere in this method.
        final String guidPadre = UUID.randomUUID().toString().toLowerCase();
        final String guidPadrePedimento = UUID.randomUUID().toString().toLowerCase();
        // AuxGUIDPadreGuia gets a fresh GUID, but no child rows in this method refer to it.
        writeProperty.apply(filaMercancia, FieldSet.of("AuxGUIDPadreGuia", "AuxGUIDPadreGuia",guidPadreGuia));
        writeProperty.apply(filaMercancia, FieldSet.of("AuxFraccionArancelaria", "AuxFraccionArancelaria", mercancia.getFraccionArancelaria()));
        writeProperty.apply(filaMercancia, FieldSet.of("AuxBienesTransp", "AuxBienesTransp", mercancia.getBienesTransp()));
        writeProperty.apply(filaMercancia, FieldSet.of("AuxGUIDPadre", "AuxGUIDPadre", guidPadre));
        writeProperty.apply(filaMercancia, FieldSet.of("AuxGUIDPadrePedimento", "AuxGUIDPadrePedimento", guidPadrePedimento));
        writeProperty.apply(filaMercancia, FieldSet.of("AuxEntraEdicion", "AuxEntraEdicion", null));

        // A null list contributes nothing. Each document in a non-null list becomes one CPT_16
        // row, in mercancía order and then list order.
        if (mercancia.getDocumentacionesAduaneras() != null) {
          // The lambda captures mercancia and guidPadrePedimento, so both must stay effectively
          // final.
          mercancia.getDocumentacionesAduaneras().forEach(documentacion -> documentaciones.add(Triple.of(documentacion, mercancia, guidPadrePedimento)));
        }

        if (mercancia.getCantidadesTransportadas() != null) {
          mercancia.getCantidadesTransportadas().forEach(toLoad -> transportes.add(Triple.of(toLoad, mercancia, guidPadre)));
        }
      }

      final Element cpt5 = modeloDatos.appendElement("entidad");
      cpt5.attr("visibilidad", "true");
      cpt5.attr("id", "2680005");
      cpt5.attr("tipo", "SAT_ANEXOS");
      cpt5.attr("clave", "CPT_5");
      writeProperty.apply(cpt5, FieldSet.ofFlag("PermSCT", true, "PermSCT", autotransporte.getPermSct()));
      writeProperty.apply(cpt5, FieldSet.ofFlag("NumPermisoSCT", true, "NumPermisoSCT", autotransporte.getNumPermisoSct()));

      // CPT_6 is the maritime entity. Its ids use a TransMarit prefix so they stay distinct from
      // CPT_5, while claveinformativa reuses PermSCT and NumPermisoSCT.
      final Element cpt6 = modeloDatos.appendElement("entidad");
      cpt6.attr("visibilidad", "true");
      cpt6.attr("id", "2680006");
      cpt6.attr("tipo", "SAT_ANEXOS");
      cpt6.attr("clave", "CPT_6");
      writeProperty.apply(cpt6, FieldSet.ofFlag("TransMaritPermSCT", false, "PermSCT", "-1"));
      writeProperty.apply(cpt6, FieldSet.ofFlag("TransMaritNumPermisoSCT", false, "NumPermisoSCT", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NombreAseg", false, "NombreAseg", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NumPolizaSeguro", false, "NumPolizaSeguro", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("TipoEmbarcacion", false, "TipoEmbarcacion", "-1"));
      writeProperty.apply(cpt6, FieldSet.ofFlag("Matricula", false, "Matricula", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NumeroOMI", false, "NumeroOMI", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("AnioEmbarcacion", false, "AnioEmbarcacion", "-1"));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NombreEmbarc", false, "NombreEmbarc", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NacionalidadEmbarc", false, "NacionalidadEmbarc", "-1"));
      writeProperty.apply(cpt6, FieldSet.ofFlag("UnidadesDeArqBruto", false, "UnidadesDeArqBruto", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("TipoCarga", false, "TipoCarga", "-1"));
      writeProperty.apply(cpt6, FieldSet.ofFlag("Eslora", false, "Eslora", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("Manga", false, "Manga", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("Calado", false, "Calado", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("Puntal", false, "Puntal", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("LineaNaviera", false, "LineaNaviera", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NombreAgenteNaviero", false, "NombreAgenteNaviero", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NumAutorizacionNaviero", false, "NumAutorizacionNaviero", "-1"));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NumViaje", false, "NumViaje", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("NumConocEmbarc", false, "NumConocEmbarc", null));
      writeProperty.apply(cpt6, FieldSet.ofFlag("PermisoTempNavegacion", false, "PermisoTempNavegacion", null));

      final Element cpt7 = modeloDatos.appendElement("entidad");
      cpt7.attr("visibilidad", "true");
      cpt7.attr("id", "2680007");
      cpt7.attr("tipo", "SAT_ANEXOS");
      cpt7.attr("clave", "CPT_7");
      writeProperty.apply(cpt7, FieldSet.ofFlag("TranspAereoPermSCT", false, "PermSCT", "-1"));
      writeProperty.apply(cpt7, FieldSet.ofFlag("TranspAereoNumPermisoSCT", false, "NumPermisoSCT", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("MatriculaAeronave", false, "MatriculaAeronave", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("TranspAereoNombreAseg", false, "NombreAseg", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("TranspAereoNumPolizaSeguro", false, "NumPolizaSeguro", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("NumeroGuia", false, "NumeroGuia", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("LugarContrato", false, "LugarContrato", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("CodigoTransportista", false, "CodigoTransportista", "-1"));
      writeProperty.apply(cpt7, FieldSet.ofFlag("RFCEmbarcador", false, "RFCEmbarcador", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("AuxRFCEmbarcador", false, "AuxRFCEmbarcador", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("NumRegIdTribEmbarc", false, "NumRegIdTribEmbarc", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("ResidenciaFiscalEmbarc", false, "ResidenciaFiscalEmbarc", "-1"));
      writeProperty.apply(cpt7, FieldSet.ofFlag("NombreEmbarcador", false, "NombreEmbarcador", null));
      writeProperty.apply(cpt7, FieldSet.ofFlag("AuxNombreEmbarcador", false, "AuxNombreEmbarcador", null));

      // CPT_8 is the rail entity. Only TipoDeTrafico gets a placeholder label, and the other
      // combos carry "-1" with no label.
      final Element cpt8 = modeloDatos.appendElement("entidad");
      cpt8.attr("visibilidad", "true");
      cpt8.attr("id", "2680008");
      cpt8.attr("tipo", "SAT_ANEXOS");
      cpt8.attr("clave", "CPT_8");
      writeProperty.apply(cpt8, FieldSet.ofFlag("TipoDeServicio", false, "TipoDeServicio", "-1"));
      final Element tipoTrafico = writeProperty.apply(cpt8, FieldSet.ofFlag("TipoDeTrafico", false, "TipoDeTrafico", "-1"));
      tipoTrafico.attr("etiqueta", "Seleccione...");
      writeProperty.apply(cpt8, FieldSet.ofFlag("TranspFerroNombreAseg", false, "NombreAseg", null));
      writeProperty.apply(cpt8, FieldSet.ofFlag("TranspFerroNumPolizaSeguro", false, "NumPolizaSeguro", null));
      writeProperty.apply(cpt8, FieldSet.ofFlag("AuxContenedor", false, "AuxContenedor", null));

      final Element cpt9 = modeloDatos.appendElement("entidad");
      cpt9.attr("visibilidad", "true");
      cpt9.attr("id", "2680009");
      cpt9.attr("tipo", "SAT_ANEXOS");
      cpt9.attr("clave", "CPT_9");
      // Each vehicle field is copied raw from IdentificacionVehicular. ConfigVehicular gets no
      // catalog description or label.
      writeProperty.apply(cpt9, FieldSet.ofFlag("ConfigVehicular", true, "ConfigVehicular", autotransporte.getIdentificacionVehicular().getConfigVehicular()));
      writeProperty.apply(cpt9, FieldSet.ofFlag("PesoBrutoVehicular", true, "PesoBrutoVehicular", autotransporte.getIdentificacionVehicular().getPesoBrutoVehicular()));
      writeProperty.apply(cpt9, FieldSet.ofFlag("PlacaVM", true, "PlacaVM", autotransporte.getIdentificacionVehicular().getPlacaVM()));
      writeProperty.apply(cpt9, FieldSet.ofFlag("AnioModeloVM", true, "AnioModeloVM", autotransporte.getIdentificacionVehicular().getAnioModeloVM()));

      final Element cpt10 = modeloDatos.appendElement("entidad");
      cpt10.attr("visibilidad", "true");
      cpt10.attr("id", "2680010");
      cpt10.attr("tipo", "SAT_ANEXOS");
      cpt10.attr("clave", "CPT_10");
      // Insurance fields are copied raw from Seguros. A missing insurer or policy leaves an empty
      // element, not "-1".
      writeProperty.apply(cpt10, FieldSet.ofFlag("AseguraRespCivil", true, "AseguraRespCivil", autotransporte.getSeguros().getAseguraRespCivil()));
      writeProperty.apply(cpt10, FieldSet.ofFlag("PolizaRespCivil", true, "PolizaRespCivil", autotransporte.getSeguros().getPolizaRespCivil()));
      writeProperty.apply(cpt10, FieldSet.ofFlag("AseguraMedAmbiente", true, "AseguraMedAmbiente", autotransporte.getSeguros().getAseguraMedAmbiente()));
      writeProperty.apply(cpt10, FieldSet.ofFlag("PolizaMedAmbiente", true, "PolizaMedAmbiente", autotransporte.getSeguros().getPolizaMedAmbiente()));
      writeProperty.apply(cpt10, FieldSet.ofFlag("AseguraCarga", true, "AseguraCarga", autotransporte.getSeguros().getAseguraCarga()));
      writeProperty.apply(cpt10, FieldSet.ofFlag("PolizaCarga", true, "PolizaCarga", autotransporte.getSeguros().getPolizaCarga()));
      writeProperty.apply(cpt10, FieldSet.ofFlag("PrimaSeguro", true, "PrimaSeguro", autotransporte.getSeguros().getPrimaSeguro()));

      final Element cpt11 = modeloDatos.appendElement("entidad");
      cpt11.attr("visibilidad", "true");
      cpt11.attr("id", "2680011");
      cpt11.attr("tipo", "SAT_ANEXOS");
      cpt11.attr("clave", "CPT_11");
      cpt11.attr("grid", "1");
      // Trailers are optional: without Remolques, CPT_11 has no rows and no numeroelementos.
      if (autotransporte.getRemolques() != null) {
        // Within Remolques, getTrailers() must be non-null, because its size is read directly. An
        // empty list gives "0" and no rows.
        cpt11.attr("numeroelementos", Integer.toString(autotransporte.getRemolques().getTrailers().size()));
        for (int ri=0;ri<autotransporte.getRemolques().getTrailers().size();ri++) {
          final RemolqueCartaPorte30 remolque = autotransporte.getRemolques().getTrailers().get(ri);
          final Element filaRemolque = cpt11.appendElement("fila");
          filaRemolque.attr("identificador",Integer.toString(ri + 1));
          filaRemolque.attr("orden",Integer.toString(ri + 1));
          final Element subTipoRemolque = writeProperty.apply(filaRemolque, FieldSet.of("SubTipoRem", "SubTipoRem", remolque.getSubTipoRem()));
          // SubTipoRem keeps the key as its text and the VehicleType catalog description as its
          // label. Placa is copied raw.
          subTipoRemolque.attr("etiqueta", DescriptionCatalog.findDescription(remolque.getSubTipoRem(), VehicleType.catalog));
          writeProperty.apply(filaRemolque, FieldSet.of("Placa", "Placa", remolque.getPlaca()));
        }
      }

      // CPT_12, CPT_13 and CPT_14 are appended as empty grids with no rows or count.
      final Element cpt12 = modeloDatos.appendElement("entidad");
      cpt12.attr("visibilidad", "true");
      cpt12.attr("id", "2680012");
      cpt12.attr("tipo", "SAT_ANEXOS");
      cpt12.attr("clave", "CPT_12");
      cpt12.attr("grid", "1");

      final Element cpt13 = modeloDatos.appendElement("entidad");
      cpt13.attr("visibilidad", "true");
      cpt13.attr("id", "2680013");
      cpt13.attr("tipo", "SAT_ANEXOS");
      cpt13.attr("clave", "CPT_13");
      cpt13.attr("grid", "1");

      final Element cpt14 = modeloDatos.appendElement("entidad");
      cpt14.attr("visibilidad", "true");
      cpt14.attr("id", "2680014");
      cpt14.attr("tipo", "SAT_ANEXOS");
      cpt14.attr("clave", "CPT_14");
      cpt14.attr("grid", "1");

      final Element cpt15 = modeloDatos.appendElement("entidad");
      cpt15.attr("visibilidad", "true");
      cpt15.attr("id", "2680015");
      cpt15.attr("tipo", "SAT_ANEXOS");
      cpt15.attr("clave", "CPT_15");
      cpt15.attr("grid", "1");
      // Row count equals the number of figuras, since each figura produces exactly one row.
      cpt15.attr("numeroelementos", Integer.toString(cp.getFiguraTransporte().getFiguras().size()));

      // Parts of every figura are collected here for CPT_22, which is built after CPT_16 and
      // CPT_18. This list must be filled inside this loop before then.
      List<Triple<TransportPart, TransportFigure, String>> comoPartesTransportes = new ArrayList<>();
      for (int fi=0; fi<cp.getFiguraTransporte().getFiguras().size(); fi++) {
        final TransportFigure figura = cp.getFiguraTransporte().getFiguras().get(fi);
        // Each figura must carry an address, because its fields are read below without a null
        // check.
        final Address direccionPartes = figura.getAddress();

        final Element filaCpt15 = cpt15.appendElement("fila");
        filaCpt15.attr("identificador",Integer.toString(fi+1));
        filaCpt15.attr("orden",Integer.toString(fi+1));
        final Element tipoFigura = writeProperty.apply(filaCpt15, FieldSet.of("TipoFigura","TipoFigura", figura.getFigureType()));
        // TipoFigura takes its label from the OperatorRole catalog through findDescription,
        // without the blank-key placeholder that getDescription supplies.
        tipoFigura.attr("etiqueta", DescriptionCatalog.findDescription(figura.getFigureType(), OperatorRole.catalog));
        writeProperty.apply(filaCpt15, FieldSet.of("RFCFigura","RFCFigura", figura.getRfcFigure()));
        writeProperty.apply(filaCpt15, FieldSet.of("NumLicencia","NumLicencia", figura.getLicenseNumber()));
        writeProperty.apply(filaCpt15, FieldSet.of("NombreFigura","NombreFigura", figura.getFigureName()));
        writeProperty.apply(filaCpt15, FieldSet.of("NumRegIdTribFigura","NumRegIdTribFigura", figura.getTaxIdNumber()));
        final Element residenciaFiscal = writeProperty.apply(filaCpt15, FieldSet.of("ResidenciaFiscalFigura","ResidenciaFiscalFigura", ObjectUtils.firstNonNull(new String[] { figura.getFiscalResidence(), "-1"})));
        residenciaFiscal.attr("etiqueta", getDescription.apply(figura.getFiscalResidence(), CountryCodes2.allCountries));
        writeProperty.apply(filaCpt15, FieldSet.of("TFCalle","Calle",direccionPartes.getCalle()));
        writeProperty.apply(filaCpt15, FieldSet.of("TFNumeroExterior","NumeroExterior",direccionPartes.getNumeroExterior()));
        writeProperty.apply(filaCpt15, FieldSet.of("TFNumeroInterior","NumeroInterior",direccionPartes.getNumeroInterior()));
        writeProperty.apply(filaCpt15, FieldSet.of("TFColonia","Colonia",direccionPartes.getColonia()));
        // Same country split as the ubicaciones above: Mexico resolves localidad and municipio
        // through api and describes the state, the US and Canada label the state code, and other
        // countries keep raw values.
        if (CountryCodes2.mexico.getName().equals(direccionPartes.getPais())) {
          writeProperty.apply(filaCpt15, FieldSet.of("TFLocalidad","Localidad", api.postForm(direccionPartes.getLocalidad(), direccionPartes.getEstado())));
          writeProperty.apply(filaCpt15, FieldSet.of("TFReferencia","Referencia",direccionPartes.getReferencia()));
          writeProperty.apply(filaCpt15, FieldSet.of("TFMunicipio","Municipio", api.postFormEncoded(direccionPartes.getMunicipio(), direccionPartes.getEstado())));
          writeProperty.apply(filaCpt15, FieldSet.of("TFEstado","Estado", GeographyCatalog.mexicanStatesCatalog().find(direccionPartes.getEstado()).getDescription()));
        } else {
          writeProperty.apply(filaCpt15, FieldSet.of("TFLocalidad","Localidad", direccionPartes.getLocalidad()));
          writeProperty.apply(filaCpt15, FieldSet.of("TFReferencia","Referencia",direccionPartes.getReferencia()));
          writeProperty.apply(filaCpt15, FieldSet.of("TFMunicipio","Municipio",direccionPartes.getMunicipio()));
          if (CountryCodes2.unitedStates.getName().equals(direccionPartes.getPais())) {
            final Element cElement = writeProperty.apply(filaCpt15, FieldSet.of("TFEstado","Estado",direccionPartes.getEstado()));
            cElement.attr("etiqueta", GeographyCatalog.usStatesCatalog().find(direccionPartes.getEstado()).getDescription());
          } else if (CountryCodes2.canada.getName().equals(direccionPartes.getPais())) {
            final Element cElement = writeProperty.apply(filaCpt15, FieldSet.of("TFEstado","Estado",direccionPartes.getEstado()));
            cElement.attr("etiqueta", GeographyCatalog.canadianProvincesCatalog().find(direccionPartes.getEstado()).getDescription());
          } else {
            writeProperty.apply(filaCpt15, FieldSet.of("TFEstado","Estado",direccionPartes.getEstado()));
          }
        }

        writeProperty.apply(filaCpt15, FieldSet.of("TFPais","Pais", CountryCodes2.allCountries.find(direccionPartes.getPais()).getDescription()));
        writeProperty.apply(filaCpt15, FieldSet.of("TFCodigoPostal","CodigoPostal",direccionPartes.getCodigoPostal()));
        writeProperty.apply(filaCpt15, FieldSet.of("HabilitarDomicilioTF","HabilitarDomicilioTF","1"));
        writeProperty.apply(filaCpt15, FieldSet.of("AuxExisteRFCFigura","AuxExisteRFCFigura","true"));
        // AuxTFPais has an empty claveinformativa. It stores the raw country code beside TFPais,
        // which holds the country description.
        writeProperty.apply(filaCpt15, FieldSet.of("AuxTFPais","",direccionPartes.getPais()));

        // The GUID is created only when the figura has transport parts. Otherwise AuxGUIDPadreTF
        // is written with no text and nothing in CPT_22 refers to this row.
        String guidPadreTf = null;
        if (figura.getTransportParts() != null) {
          guidPadreTf = UUID.randomUUID().toString();
          // Every part of this figura goes to CPT_22 with the same GUID. Rows there are numbered
          // across all figuras.
          for (TransportPart parte : figura.getTransportParts()) {
            comoPartesTransportes.add(Triple.of(parte, figura, guidPadreTf));
          }
        }
        writeProperty.apply(filaCpt15, FieldSet.of("AuxGUIDPadreTF", "AuxGUIDPadreTF", guidPadreTf));

        // TFEstadoCombo follows the same rule as EstadoDestinoCombo for ubicaciones. The US and
        // Canada get the code with a label, and all other countries get an empty element.
        if (CountryCodes2.unitedStates.getName().equals(direccionPartes.getPais())) {
          final Element cElement = writeProperty.apply(filaCpt15, FieldSet.of("TFEstadoCombo","TFEstadoCombo", direccionPartes.getEstado()));
          cElement.attr("etiqueta", GeographyCatalog.usStatesCatalog().find(direccionPartes.getEstado()).getDescription());
        } else if (CountryCodes2.canada.getName().equals(direccionPartes.getPais())) {
          final Element cElement = writeProperty.apply(filaCpt15, FieldSet.of("TFEstadoCombo","TFEstadoCombo", direccionPartes.getEstado()));
          cElement.attr("etiqueta", GeographyCatalog.canadianProvincesCatalog().find(direccionPartes.getEstado()).getDescription());
        } else {
          writeProperty.apply(filaCpt15, FieldSet.of("TFEstadoCombo","TFEstadoCombo",null));
        }
        writeProperty.apply(filaCpt15, FieldSet.of("TFColoniaText","TFColoniaText",direccionPartes.getColonia()));
        writeProperty.apply(filaCpt15, FieldSet.of("TFEstadoXML","TFEstadoXML",direccionPartes.getEstado()));
        writeProperty.apply(filaCpt15, FieldSet.of("TFMunicipioXML","TFMunicipioXML",direccionPartes.getMunicipio()));
        writeProperty.apply(filaCpt15, FieldSet.of("TFLocalidadXML","TFLocalidadXML",direccionPartes.getLocalidad()));
      }

      final Element cpt16 = modeloDatos.appendElement("entidad");
      cpt16.attr("visibilidad", "true");
      cpt16.attr("id", "2680016");
      cpt16.attr("tipo", "SAT_ANEXOS");
      cpt16.attr("clave", "CPT_16");
      cpt16.attr("grid", "1");
      // One row per collected customs document across all mercancías, numbered from 1. Each row
      // points back to its mercancía through AuxGUIDHijoPedimento.
      if (documentaciones.size() > 0) {
        // Trace: mercancía 1 with two documents and mercancía 2 with one give three rows. Rows 1
        // and 2 repeat mercancía 1's guidPadrePedimento, and row 3 repeats mercancía 2's.
        cpt16.attr("numeroelementos", Integer.toString(documentaciones.size()));
        for (int di=0; di<documentaciones.size(); di++) {
          final Triple<DocumentacionAduanera, Mercancia, String> documentacion = documentaciones.get(di);
          final Element filaCpt16 = cpt16.appendElement("fila");
          filaCpt16.attr("identificador",Integer.toString(di + 1));
          filaCpt16.attr("orden",Integer.toString(di + 1));
          final Element tipoDescripcion = writeProperty.apply(filaCpt16, FieldSet.of("TipoDocumento", "TipoDocumento",documentacion.getLeft().getTipoDocumento()));
          // The document type keeps its key as text and the CustomsDocumentTypes description as
          // its label. The pedimento number, the document identifier and the importer RFC are
          // copied raw.
          tipoDescripcion.attr("etiqueta", DescriptionCatalog.findDescription(documentacion.getLeft().getTipoDocumento(), CustomsDocumentTypes.listOne));
          writeProperty.apply(filaCpt16, FieldSet.of("NumPedimento", "NumPedimento", documentacion.getLeft().getNumPedimento()));
          writeProperty.apply(filaCpt16, FieldSet.of("IdentDocAduanero", "IdentDocAduanero", documentacion.getLeft().getIdentDocAduanero()));
          writeProperty.apply(filaCpt16, FieldSet.of("RFCImpo", "RFCImpo", documentacion.getLeft().getRfcImpo()));
          writeProperty.apply(filaCpt16, FieldSet.of("ExisteRFCImpo", "ExisteRFCImpo",null));
          writeProperty.apply(filaCpt16, FieldSet.of("AuxCuentaPredial", "AuxCuentaPredial", null));
          writeProperty.apply(filaCpt16, FieldSet.of("AuxGUIDHijoPedimento", "AuxGUIDHijoPedimento", documentacion.getRight()));
          writeProperty.apply(filaCpt16, FieldSet.of("AuxTranspInternacCP","AuxTranspInternacCP",null));
          writeProperty.apply(filaCpt16, FieldSet.of("ExisteRFCImpo","ExisteRFCImpo",cp.getTranspInternac()));
          // AuxEntradaSalidaMerc repeats the complement-level EntradaSalidaMerc raw on every
          // document row, with no "-1" fallback when it is null.
          writeProperty.apply(filaCpt16, FieldSet.of("AuxEntradaSalidaMerc","AuxEntradaSalidaMerc",cp.getEntradaSalidaMerc()));
        }
      }

      // CPT_17, CPT_19 and CPT_20 are appended as empty grids. The id sequence then goes from
      // 2680020 to 2680022, with no CPT_21 entity.
      final Element cpt17 = modeloDatos.appendElement("entidad");
      cpt17.attr("visibilidad", "true");
      cpt17.attr("id", "2680017");
      cpt17.attr("tipo", "SAT_ANEXOS");
      cpt17.attr("clave", "CPT_17");
      cpt17.attr("grid", "1");

      final Element cpt18 = modeloDatos.appendElement("entidad");
      cpt18.attr("visibilidad", "true");
      cpt18.attr("id", "2680018");
      cpt18.attr("tipo", "SAT_ANEXOS");
      cpt18.attr("clave", "CPT_18");
      cpt18.attr("grid", "1");
      // One row per transported quantity across all mercancías, numbered globally. Each row points
      // back through AuxGUIDHijoCT.
      if (transportes.size() > 0) {
        cpt18.attr("numeroelementos", Integer.toString(transportes.size()));
        for (int ti=0; ti< transportes.size(); ti++ ) {
          final Triple<TransportQuantity, Mercancia, String> transporte = transportes.get(ti);
          final TransportQuantity cantidadTransporte = transporte.getLeft();
          final Element filaCpt18 = cpt18.appendElement("fila");
          filaCpt18.attr("identificador",Integer.toString(ti + 1));
          filaCpt18.attr("orden",Integer.toString(ti + 1));
          writeProperty.apply(filaCpt18, FieldSet.of("CantiTransCantidad", "Cantidad", cantidadTransporte.getQuantity()));
          writeProperty.apply(filaCpt18, FieldSet.of("IDOrigen", "IDOrigen", cantidadTransporte.getOriginId()));
          writeProperty.apply(filaCpt18, FieldSet.of("IDDestino", "IDDestino", cantidadTransporte.getDestinationId()));
          final Element cvesTransporte = writeProperty.apply(filaCpt18, FieldSet.of("CvesTransporte", "CvesTransporte", cantidadTransporte.getTransportKeys()));
          // CvesTransporte keeps the transport key as its text and the TransportModes description
          // as its label. Quantity and origin and destination ids are copied raw.
          cvesTransporte.attr("etiqueta", DescriptionCatalog.findDescription(cantidadTransporte.getTransportKeys(), TransportModes.listOne));
          writeProperty.apply(filaCpt18, FieldSet.of("AuxGUIDHijoCT", "AuxGUIDHijoCT", transporte.getRight()));
        }
      }

      final Element cpt19 = modeloDatos.appendElement("entidad");
      cpt19.attr("visibilidad", "true");
      cpt19.attr("id", "2680019");
      cpt19.attr("tipo", "SAT_ANEXOS");
      cpt19.attr("clave", "CPT_19");
      cpt19.attr("grid", "1");

      final Element cpt20 = modeloDatos.appendElement("entidad");
      cpt20.attr("visibilidad", "true");
      cpt20.attr("id", "2680020");
      cpt20.attr("tipo", "SAT_ANEXOS");
      cpt20.attr("clave", "CPT_20");
      cpt20.attr("grid", "1");

      final Element cpt22 = modeloDatos.appendElement("entidad");
      cpt22.attr("visibilidad", "true");
      cpt22.attr("id", "2680022");
      cpt22.attr("tipo", "SAT_ANEXOS");
      cpt22.attr("clave", "CPT_22");
      cpt22.attr("grid", "1");

      // One row per transport part across all figuras. Each row points back to its figura through
      // AuxGUIDHijoTF.
      if (comoPartesTransportes.size() > 0) {
        cpt22.attr("numeroelementos", Integer.toString(comoPartesTransportes.size()));
        for (int ctpi=0; ctpi<comoPartesTransportes.size(); ctpi++) {
          final Triple<TransportPart, TransportFigure, String> parteTransporte = comoPartesTransportes.get(ctpi);
          final Element filaCpt22 = cpt22.appendElement("fila");
          filaCpt22.attr("identificador",Integer.toString(ctpi + 1));
          filaCpt22.attr("orden",Integer.toString(ctpi + 1));

          final Element parteElement = writeProperty.apply(filaCpt22, FieldSet.of("ParteTransporte", "ParteTransporte", parteTransporte.getLeft().getPart()));
          // ParteTransporte keeps the part key and takes its label from the VehicleTypes list. The
          // figura stored in the middle of the triple is not read here.
          parteElement.attr("etiqueta", DescriptionCatalog.findDescription(parteTransporte.getLeft().getPart(), VehicleTypes.listOne));
          writeProperty.apply(filaCpt22, FieldSet.of("AuxGUIDHijoTF", "AuxGUIDHijoTF", parteTransporte.getRight()));
        }
      }
    }
    // The carta porte and complement entities are present only when the matching complement
    // exists; the FAC entities are always present.
    return newDocument;
  }


}
