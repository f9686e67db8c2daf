/*
 * Builds a "modeloDatos" form-data tree for an invoice that carries a nómina complement. It reads
 * from a parsed Comprobante and takes the FAC09 authentication values from a second document.
 * Everything happens in one pass of process: a local helper appends each "propiedad" to its
 * "entidad", and the entidades are appended in a fixed order, first the FAC01 to FAC14 invoice
 * groups and then the payroll groups NOMI_001 to NOMI_012. Repeating data (subcontracting,
 * percepciones, deducciones, otros pagos, incapacidades, horas extra) becomes numbered "fila" rows
 * inside grid entidades. The percepciones loop must run before the horas extra group, because it
 * collects each overtime list with a generated GUID that the later rows copy to link back to their
 * parent row.
 */
package com.belnovio.aux.cfdi.anexos;

import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.CatalogoTipoIncapacidad;
import com.belnovio.aux.catalog.CurrencyCodes;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.OtherPaymentTypeCatalog;
import com.belnovio.aux.catalog.OvertimeTypeCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoCFDI40;
import com.belnovio.aux.cfdi.nomina12.complementos.HorasExtra;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.common.util.NumericUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Holds no fields, so each call to process builds an independent document. All intermediate state,
 * such as the queued overtime lists and the running otros pagos totals, lives in local variables
 * of that call, and calls share no state of this class.
 */
public class CfdiAnexosBuilder implements DocumentProcessor {

    /**
     * Returns the newly built document, with values taken from comprobante and xmlDoc.
     * Preconditions follow from direct dereferences. The comprobante needs a receptor, an emisor,
     * at least one concepto and a complemento with at least one nomina, and that nomina needs an
     * emisor, a receptor and a Percepciones section with its list. xmlDoc must contain every tag
     * read for FAC09. Otherwise a NullPointerException or IndexOutOfBoundsException stops the
     * build partway.
     */
    @Override
    public Document process(Comprobante comprobante, HttpClientApi apiClient, Document xmlDoc) {
        // The document created here is the one returned at the end; every element built below
        // hangs off the single "modeloDatos" root appended next.
        var document= CfdiXml.newDocument();
        // These four children are appended before any entidad, so they come first in element
        // order, and nothing later in this method adds children to them.
        var modeloDatos=document.appendElement("modeloDatos");
        modeloDatos.appendElement("relacionesGrid");
        modeloDatos.appendElement("calculos");
        modeloDatos.appendElement("SubRegimenes");
        modeloDatos.appendElement("ClabesBancarias");

        // Appends one "propiedad" child and returns it, so callers can add attributes such as
        // "etiqueta". The visible attribute is written only when visible is non-null. The text is
        // written only when the value is non-blank after trimming, so a null, empty or whitespace
        // value leaves the element empty.
        BiFunction<Element,FieldSet,Element> addProperty=(p,f)->{
            var propiedad=  p.appendElement("propiedad");
            // The id comes from the FieldSet name and is not checked for uniqueness. Ids such as
            // AuxSumSubC, 84NumeroDias and 842TotalExhibicion appear in more than one entidad.
            propiedad.attr("id",f.name);
            if (f.visible!=null){
                propiedad.attr("visible",f.visible);
            }
            // claveinformativa is always set from the label, even when the element gets no text.
            // Labels often equal the id, but not always: the FAC09 group passes plain numbers.
            propiedad.attr("claveinformativa",f.label);
            if (StringUtils.trimToNull(f.value)!=null){
                propiedad.text(f.value);
            }
            return propiedad;
        };
        // The chain ends on the inner propiedad, so grupoComplementos refers to that propiedad
        // carrying padre and hijos, not to the Complementos entidad that wraps it.
        var grupoComplementos=modeloDatos.appendElement("entidad")
                .attr("id","Complementos")
                .appendElement("propiedad")
                .attr("padre","NOMI")
                .attr("hijos","NOMI|");
        //------------------------------------------INICIO DE PROPIEDADES DE ENTIDAD NORMAL-------------------------------
        var totales=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350001")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC01")
                .attr("grid","1");
        //Totales Cabecera
        var totalesCabecera=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350002")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC02");
        //propiedades de totales en cabecera
        addProperty.apply(totalesCabecera,FieldSet.ofFlag("FAC055",true,"Subtotal","0"));
        // Falls back to "0" when the comprobante's discount is null, empty or whitespace only;
        // otherwise the text is copied unchanged, with no numeric formatting.
        addProperty.apply(totalesCabecera,FieldSet.ofFlag("FAC056",true,"Descuento",StringUtils.isNotBlank(comprobante.getDescuento())?comprobante.getDescuento():"0"));
        // This header total and the two after it, like the subtotal above, are fixed literals; the
        // discount is the only header total read from the comprobante.
        addProperty.apply(totalesCabecera,FieldSet.ofFlag("FAC057",true,"ImpuestosTrasladados","0.00"));
        addProperty.apply(totalesCabecera,FieldSet.ofFlag("FAC058",true,"ImpuestosRetenidos","0.00"));
        addProperty.apply(totalesCabecera,FieldSet.ofFlag("FAC059",true,"Total","0"));

        //Datos de la factura
        var datosFacturacionSat=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350003")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC03");

        // Moneda holds the raw currency code. Its description is looked up separately under
        // FAC001Descrip, and both read comprobante.getMoneda(), so they stay in step.
        var moneda_fac01=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC001",false,"Moneda",comprobante.getMoneda()));
        // A null value makes addProperty leave the element without text. This and every other
        // null-valued property is therefore an empty element that still carries its id and
        // claveinformativa.
        var fac002=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC002",true,"TipoCambio",null));
        // Serie and Folio are copied unchanged; when absent or blank the elements are written
        // without text.
        var fac003=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC003",true,"Serie",comprobante.getSerie()));
        var fac004=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC004",true,"Folio",comprobante.getFolio()));
        var fac005=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC005",false,"Confirmación",null));
        var fac006=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC006",true,"CondicionesdePago",null));
        // The first use of getReceptor(): RFC and name are copied as given, so a comprobante
        // without a receptor fails at this line.
        var fac007=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC007",true,"RFC",comprobante.getReceptor().getRfc()));
        var fac008=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC008",true,"RazónSocial",comprobante.getReceptor().getNombre()));
        var fac009=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC009",false,"UsoFactura",comprobante.getReceptor().getUsoCfdi()));
        var fac010=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC010",false,"CodigoPostal",null));
        var fac011=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC011",false,"NumeroRegistro",null));
        // FacturasRelacionadas and PaisResidenciaFiscal start from fixed literals, "false" and
        // "-1", not from the comprobante.
        var fac066=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC066",false,"FacturasRelacionadas","false"));
        var fac075=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC075",false,"PaisResidenciaFiscal","-1"));
        var fac076=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC076",false,"ClaveIdentidadFiscal",null));
        var fac085=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC085",false,"FAC085","Otro"));
        var fac086=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC086",true,"FAC086",null));
        // The same UsoCfdi code is written to both the moral and the physical slots. Only the
        // physical one gets the fixed "Nómina" etiqueta on the next line.
        var usoFacturaMoral=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("UsoFacturaMoral",false,"UsoFacturaMoral",comprobante.getReceptor().getUsoCfdi()));
        var usoFacturaFisica=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("UsoFacturaFisica",false,"UsoFacturaFisica",comprobante.getReceptor().getUsoCfdi()));
        usoFacturaFisica.attr("etiqueta","Nómina");
        // ExisteRFC is the constant "true", as are esRegimenCorrecto and AuxValidaRazon further
        // down. Nothing in this method checks the RFC or the regime before writing them.
        var existeRFC=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("ExisteRFC",false,"ExisteRFC","true"));
        var AuxPaisRF=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("AuxPaisRF",false,"AuxPaisRF",null));
        var FAC099=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC099",false,"AuxMOneda",null));
        var FAC001Clave=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC001Clave",false,"MonedaClave",null));
        // The description comes from DescriptionCatalog.findDescription with the currency
        // registry. The result for an unknown or null code depends on that helper, and a blank
        // result leaves the element empty.
        var FAC001Descrip=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC001Descrip",true,"MonedaDescrip",DescriptionCatalog.findDescription(comprobante.getMoneda(),CurrencyCodes.registry)));
        var FAC085Descrip=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC085Descrip",true,"FAC085Descrip","Otro"));
        // The same UsoCfdi description lookup against ExpenseTypeCatalog repeats for this property
        // and the next two, which differ only in id and visible flag.
        var FAC009Descrip=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC009Descrip",false,"FAC009Descrip",DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(),ExpenseTypeCatalog.catalog)));
        var UsoFacturaMoralDescrip=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("UsoFacturaMoralDescrip",false,"UsoFacturaMoralDescrip",DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(),ExpenseTypeCatalog.catalog)));
        var UsoFacturaFisicaDescrip=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("UsoFacturaFisicaDescrip",true,"UsoFacturaFisicaDescrip",DescriptionCatalog.findDescription(comprobante.getReceptor().getUsoCfdi(),ExpenseTypeCatalog.catalog)));
        var TieneComercioExterior=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("TieneComercioExterior",false,"TieneComercioExterior",null));
        var FACRegistrarDocumento=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FACRegistrarDocumento",false,"FACRegistrarDocumento",null));
        var AUXAPPTYPE=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("AUXAPPTYPE",false,"AUXAPPTYPE","0"));
        //residencia fiscal
        var FAC101=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC101",true,"ResidenciaFiscal",comprobante.getReceptor().getResidenciaFiscal()));
        var FAC102=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC102",false,"NumRegIdTrib",null));
        // FAC103 stores the receptor's tax-regime description, while AuxFAC103 below stores the
        // raw regime code under the same claveinformativa.
        var FAC103=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC103",true,"RegimenFiscalReceptor",DescriptionCatalog.findDescription(comprobante.getReceptor().getRegimenFiscal(),TaxRegimeCatalog.catalog)));
        var FAC105=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC105",false,"DomicilioFiscalReceptor",null));
        var FAC111=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("FAC111",false,"FAC111",null));

        var NumeroGuiaIdentificacion=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("NumeroGuiaIdentificacion",false,"NumeroGuiaIdentificacion",null));
        var PesoGuiaIdentificacion=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("PesoGuiaIdentificacion",false,"PesoGuiaIdentificacion",null));
        var CantidadTransporta=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("CantidadTransporta",false,"CantidadTransporta",null));
        var PesoBruto=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("PesoBruto",false,"PesoBruto",null));
        var PesoNeto=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("PesoNeto",false,"PesoNeto",null));
        var PesoTara=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("PesoTara",false,"PesoTara",null));
        var CantidadMercancia=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("CantidadMercancia",false,"CantidadMercancia",null));
        var PesoEnKg=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("PesoEnKg",false,"PesoEnKg",null));
        var PesoNetoTotal=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("PesoNetoTotal",false,"PesoNetoTotal",null));
        var PesoBrutoTotal=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("PesoBrutoTotal",false,"PesoBrutoTotal",null));
        var TotalDistRec=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("TotalDistRec",false,"TotalDistRec",null));

        var CargoPorTasacion=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("CargoPorTasacion",false,"CargoPorTasacion",null));
        var ValorPrimaSeguro=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("ValorPrimaSeguro",false,"ValorPrimaSeguro",null));
        var EsMaterialPeligroso=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("EsMaterialPeligroso",false,"EsMaterialPeligroso",null));
        // Raw regime code from the receptor, written next to the description held in FAC103.
        var AuxFAC103=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("AuxFAC103",false,"RegimenFiscalReceptor",comprobante.getReceptor().getRegimenFiscal()));
        var esRegimenCorrecto=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("esRegimenCorrecto",false,"esRegimenCorrecto","true"));
        var AuxCmpCarta=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("AuxCmpCarta",false,"AuxCmpCarta",null));
        // A constant written as text; like the surrounding literals, nothing in this method
        // computes it.
        var AuxTasaOCuota=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("AuxTasaOCuota",false,"AuxTasaOCuota","59.144900"));
        var RetencionLRFC=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("RetencionLRFC",false,"RetencionLRFC",null));
        var AuxValidaRazon=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("AuxValidaRazon",false,"AuxValidaRazon","true"));
        var AuxCuentaPredial=addProperty.apply(datosFacturacionSat,FieldSet.ofFlag("AuxCuentaPredial",false,"AuxCuentaPredial",null));
        // This grid entidad and the next one get neither numeroelementos nor rows; they appear
        // only as empty groups.
        modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350004")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC04")
                .attr("grid","1");

        modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350005")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC05")
                .attr("grid","1");
        //Datos generales de la factura
        var datosGeneralesFactura=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350006")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC06");
        // The issuer regime comes from comprobante.getEmisor(), the first use of the comprobante
        // emisor, so a missing emisor fails here.
        var regimen=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("regimen",false,"regimen",comprobante.getEmisor().getRegimenFiscal()));
        var CP=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("cp",true,"cp",comprobante.getLugarExpedicion()));
        // substring keeps the first ten characters, so a value shaped like YYYY-MM-DDThh:mm:ss
        // becomes YYYY-MM-DD. A shorter value is kept whole, and a null one stays null, which
        // leaves the element empty.
        var FechaEmision=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("fechaEmision",true,"FechaEmision",StringUtils.substring(comprobante.getFecha(),0,10)));
        // tipodeFactura and metododePago are copied as codes from the comprobante, while
        // formadePago in between is left empty.
        var tipodeFactura=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("tipodeFactura",false,"tipodeFactura",comprobante.getTipoDeComprobante()));
        var formadePago=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("formadePago",false,"formadePago",null));
        var metododePago=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("metododePago",false,"metododePago",comprobante.getMetodoPago()));
        // The issuer RFC here is a fixed literal. RfcEmisorAuxiliarNomina in NOMI_001 is the
        // property that copies comprobante.getEmisor().getRfc().
        var emisorRfc=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("emisorRfc",false,"emisorRfc","EJE010101AB1"));
        var AjaxPs=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("AjaxPs",false,"AjaxPs",null));
        var AjaxRegimen=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("AjaxRegimen",false,"AjaxRegimen",null));
        // A regular-expression pattern stored as plain text. jsoup escapes special characters when
        // the document is serialized, and nothing here evaluates the pattern.
        var AuxFecha=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("AuxFecha",false,"AuxFecha","^[0?[1-9]|1[012]]{4}-[0?[1-9]|[12][0-9]|3[01]]$"));
        var AuxTipopFactura=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("AuxTipopFactura",false,"AuxTipopFactura",null));
        var LCO=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("LCO",false,"LCO","1"));
        var marcaCP=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("marcaCP",false,"marcaCP","0"));
        // Exportacion is copied as given; a blank value leaves the element empty like any other.
        var Exportacion=addProperty.apply(datosGeneralesFactura,FieldSet.ofFlag("Exportacion",false,"Exportacion",comprobante.getExportacion()));
        modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350007")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC07")
                .attr("grid","1");


        //Configuración de factura y campos auxiliares
        var configuracionFactura=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350008")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC08");
        // The configuration group starts with fixed strings: a call address, a JSON blob, email
        // and GUID patterns, and default payroll texts. All are copied verbatim, and the
        // properties after them are empty placeholders.
        var UrlLlamada=addProperty.apply(configuracionFactura,FieldSet.ofFlag("UrlLlamada",false,"UrlLlamada","http://catalogos.example/api/frecuentes-favoritos/EJE010101AB1/productos-servicios-impuestos/"));
        // The JSON is one Java string literal with escaped quotes. It is stored as text and not
        // parsed here, so edits must keep every inner quote escaped.
        var AuxJason=addProperty.apply(configuracionFactura,FieldSet.ofFlag("AuxJason",false,"AuxJason","{\"Regimen\":\"601\",\"ConfiguracionImpuestos\":{\"ClaveProducto\":\"80131501\",\"TipoPersonaEmisor\":\"PF\",\"RegimenEmisor\":\"-1\",\"ActividadEconomicaPrepEmisor\":\"-1\",\"ActividadEconomicaEmisor\":\"802\",\"ObligacionEmisor\":\"-1\",\"RolEmisor\":\"-1\",\"TipoPersonaReceptor\":\"PM\",\"RegimenReceptor\":\"-1\",\"ActividadEconomicaPrepReceptor\":\"-1\",\"ActividadEconomicaReceptor\":\"-1\",\"ObligacionReceptor\":\"-1\",\"RolReceptor\":\"-1\",\"UsoCfdi\":\"-1\"}"));
        var ExpresionRegEmail=addProperty.apply(configuracionFactura,FieldSet.ofFlag("ExpresionRegEmail",false,"ExpresionRegEmail","^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,3})$"));
        var ProductoDefaultNomina=addProperty.apply(configuracionFactura,FieldSet.ofFlag("ProductoDefaultNomina",false,"ProductoDefaultNomina","Servicios de contabilidad de sueldos y salarios"));
        var DescripcionDefaultNomina=addProperty.apply(configuracionFactura,FieldSet.ofFlag("DescripcionDefaultNomina",false,"DescripcionDefaultNomina","Pago de Nómina"));
        var ExpresionRegGuid=addProperty.apply(configuracionFactura,FieldSet.ofFlag("ExpresionRegGuid",false,"ExpresionRegGuid","^[0-9aA-fF]{8}[-]([0-9aA-fF]{4}[-]){3}[0-9aA-fF]{12}"));
        var LeyendaPedimento=addProperty.apply(configuracionFactura,FieldSet.ofFlag("LeyendaPedimento",true,"LeyendaPedimento",null));
        var ComercioSeleccionado=addProperty.apply(configuracionFactura,FieldSet.ofFlag("ComercioSeleccionado",false,"ComercioSeleccionado",null));
        var AuxSumSubC=addProperty.apply(configuracionFactura,FieldSet.ofFlag("AuxSumSubC",false,"AuxSumSubC",null));
        // Ids may begin with digits, as here, and are used unchanged both as the id attribute and
        // as the claveinformativa.
        var TotalTraslados=addProperty.apply(configuracionFactura,FieldSet.ofFlag("6TotalTraslados",false,"6TotalTraslados",null));
        var TotalRetenciones=addProperty.apply(configuracionFactura,FieldSet.ofFlag("6TotalRetenciones",false,"6TotalRetenciones",null));
        var MaximoDiasNaturales=addProperty.apply(configuracionFactura,FieldSet.ofFlag("MaximoDiasNaturales",false,"MaximoDiasNaturales",null));
        var TranspInternac=addProperty.apply(configuracionFactura,FieldSet.ofFlag("TranspInternac",false,"TranspInternac",null));
        var ImportePagado84=addProperty.apply(configuracionFactura,FieldSet.ofFlag("84ImportePagado",false,"84ImportePagado",null));
        var ValorMercado=addProperty.apply(configuracionFactura,FieldSet.ofFlag("843ValorMercado",false,"843ValorMercado",null));
        var TotalExhibicion=addProperty.apply(configuracionFactura,FieldSet.ofFlag("842TotalExhibicion",false,"842TotalExhibicion",null));
        var PorcentajeTiempo=addProperty.apply(configuracionFactura,FieldSet.ofFlag("82PorcentajeTiempo",false,"82PorcentajeTiempo",null));
        var NumeroDias=addProperty.apply(configuracionFactura,FieldSet.ofFlag("84NumeroDias",false,"84NumeroDias",null));

        //Datos de autenticación tomados del documento recibido
        var datosAutenticacion=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350009")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC09");
        // selectFirst searches all of xmlDoc by tag name and returns the first match in document
        // order. When nothing matches it returns null, and text() then throws a
        // NullPointerException. text() returns the element's combined descendant text with
        // whitespace normalized. In this group the labels are the numbers 1 to 4 and 12 to 17, not
        // the ids.
        var autenticado1=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("RfcAutenticado",false,"1",
                xmlDoc.selectFirst("RfcAutenticado").text()));
        var autenticado2=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("AplicacionFactura",false,"2",
                xmlDoc.selectFirst("AplicacionFactura").text()));
        var autenticado3=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("Ejercicio",false,"3",
                xmlDoc.selectFirst("Ejercicio").text()));
        var autenticado4=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("Nombre",false,"4",
                xmlDoc.selectFirst("Nombre").text()));
        var autenticado12=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("TipoPersonaEmisor",false,"12",
                xmlDoc.selectFirst("TipoPersonaEmisor").text()));
        var autenticado13=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("ActividadEconomicaPrepEmisor",false,"13",
                xmlDoc.selectFirst("ActividadEconomicaPrepEmisor").text()));
        var autenticado14=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("ActividadEconomicaEmisor",false,"14",
                xmlDoc.selectFirst("ActividadEconomicaEmisor").text()));
        var autenticado15=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("ObligacionEmisor",false,"15",
                xmlDoc.selectFirst("ObligacionEmisor").text()));
        var autenticado16=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("RolEmisor",false,"16",
                xmlDoc.selectFirst("RolEmisor").text()));
        var autenticado17=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("PermiteDonaciones",false,"17",
                xmlDoc.selectFirst("PermiteDonaciones").text()));
        // Fixed decimal count "2", not derived from the comprobante or xmlDoc.
        var numeroDecimales=addProperty.apply(datosAutenticacion,FieldSet.ofFlag("NumeroDecimales",false,"NumeroDecimales","2"));

        //Primer concepto de productos_y_servicios
        var productosYServicios=comprobante.getConceptos().get(0);
        // Only the first concepto feeds FAC10, and later ones are not read. An empty conceptos
        // list makes get(0) on the previous line throw before this entidad is appended.
        var productosServicios=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350010")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC10");
        // ProductoServicio is the same fixed text as ProductoDefaultNomina in FAC08; it is not
        // read from the concepto.
        var productoServicio=addProperty.apply(productosServicios,FieldSet.ofFlag("ProductoServicio",false,"ProductoServicio","Servicios de contabilidad de sueldos y salarios"));
        var AuxConceptoItem=addProperty.apply(productosServicios,FieldSet.ofFlag("AuxConceptoItem",false,"AuxConceptoItem",null));
        // Cantidad, Descripcion, ValorUnitario and Importe are copied as text from the first
        // concepto without recomputation. An Importe that differs from Cantidad times
        // ValorUnitario passes through unchanged.
        var cantidad=addProperty.apply(productosServicios,FieldSet.ofFlag("Cantidad",false,"Cantidad",productosYServicios.getCantidad()));
        var unidad=addProperty.apply(productosServicios,FieldSet.ofFlag("Unidad",false,"Unidad",null));
        var claveUnidad=addProperty.apply(productosServicios,FieldSet.ofFlag("ClaveUnidad",false,"ClaveUnidad","Actividad"));
        var NoIdentificacion=addProperty.apply(productosServicios,FieldSet.ofFlag("NoIdentificacion",false,"NoIdentificacion",null));
        var descripcion=addProperty.apply(productosServicios,FieldSet.ofFlag("Descripcion",false,"Descripcion",productosYServicios.getDescripcion()));
        var valorUunitario=addProperty.apply(productosServicios,FieldSet.ofFlag("ValorUnitario",false,"ValorUunitario",productosYServicios.getValorUnitario()));
        var importe=addProperty.apply(productosServicios,FieldSet.ofFlag("Importe",false,"Importe",productosYServicios.getImporte()));
        // isNoneBlank with one argument is true only when that value is not null, empty or
        // whitespace. A blank getAmount() therefore falls back to "0.00", whereas the header
        // discount falls back to "0".
        var descuento=addProperty.apply(productosServicios,FieldSet.ofFlag("Descuento",false,"Descuento",StringUtils.isNoneBlank(productosYServicios.getAmount())?productosYServicios.getAmount():"0.00"));
        // ObjetoImp is the concepto's code as given; the third-party fields that follow are empty
        // placeholders.
        var ObjetoImp=addProperty.apply(productosServicios,FieldSet.ofFlag("ObjetoImp",false,"ObjetoImp",productosYServicios.getObjetoImp()));
        var RfcACuentaTerceros=addProperty.apply(productosServicios,FieldSet.ofFlag("FAP106",false,"RfcACuentaTerceros",null));
        var NombreACuentaTerceros=addProperty.apply(productosServicios,FieldSet.ofFlag("FAP107",false,"NombreACuentaTerceros",null));
        var RegimenFiscalACuentaTerceros=addProperty.apply(productosServicios,FieldSet.ofFlag("FAP108",false,"RegimenFiscalACuentaTerceros",null));
        var DomicilioFiscalACuentaTerceros=addProperty.apply(productosServicios,FieldSet.ofFlag("FAP109",false,"DomicilioFiscalACuentaTerceros",null));
        var AuxFAP108=addProperty.apply(productosServicios,FieldSet.ofFlag("AuxFAP108",false,"RegimenFiscalACuentaTerceros",null));
        var esRegimenCorrectoCDTP=addProperty.apply(productosServicios,FieldSet.ofFlag("esRegimenCorrectoCDTP",false,"esRegimenCorrectoCDTP",null));
        var ExisteRFCFAP106=addProperty.apply(productosServicios,FieldSet.ofFlag("ExisteRFCFAP106",false,"ExisteRFCFAP106",null));
        var FAP110=addProperty.apply(productosServicios,FieldSet.ofFlag("FAP110",false,"FAP110",null));
        var TotalPercepcionesAux=addProperty.apply(productosServicios,FieldSet.ofFlag("83TotalPercepcionesAux",false,"83TotalPercepcionesAux",null));
        var TotalOtrosPagosAux=addProperty.apply(productosServicios,FieldSet.ofFlag("83TotalOtrosPagosAux",false,"83TotalOtrosPagosAux",null));

        var periodoFiscal=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350012")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC12");
        // Both period selectors start at the literal "-1". Meses also gets the fixed etiqueta
        // "Seleccione...", and Ann stays empty.
        var Periodicidad=addProperty.apply(periodoFiscal,FieldSet.ofFlag("Periodicidad",true,"Periodicidad","-1"));
        var Meses=addProperty.apply(periodoFiscal,FieldSet.ofFlag("Meses",true,"Meses","-1"));
        Meses.attr("etiqueta","Seleccione...");
        var Ann=addProperty.apply(periodoFiscal,FieldSet.ofFlag("Ann",true,"Ann",null));

        // This grid and the FAC14 grid after it are appended without rows or numeroelementos.
        var conceptosRelacionados=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350013")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC13")
                .attr("grid","1");

        var addenda=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1350014")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","FAC14")
                .attr("grid","1");

        // Only the first nomina of the complemento is used, and with no nominas get(0) throws. The
        // next line reads the Percepciones list directly, so that section and its list must be
        // present.
        var nomina=comprobante.getComplemento().getNominas().get(0);
        var percepciones = nomina.getPercepciones().getPercepciones();
        // True when at least one percepcion has a non-null HorasExtra list, even an empty one. For
        // example, three percepciones where only the second has an overtime list give a count of
        // 1, and 8TieneHorasExtras becomes "true".
        var existenHoras=percepciones.stream().filter(p->p.getHorasExtra()!=null).count()>0;

        var nominaAnexo=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1520001")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","NOMI_001");
        // Payroll emisor fields come from nomina.getEmisor(), which is separate from the
        // comprobante emisor. Each property here also passes a NOM_ code through ofFlagExtra.
        var nomRegistroPatonal=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8RegistroPatronal",true,"8RegistroPatronal","NOM_2",nomina.getEmisor().getRegistroPatronal()));
        var nomRfcPatrónOrigen=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8RFCPatronOrigen",true,"8RFCPatronOrigen","NOM_3",nomina.getEmisor().getRfcPatronOrigen()));
        // Both RecursoPropio properties take their flag from whether RecursoPropio exists. Without
        // it, OrigenRecurso falls back to "-1" and MontoRecursoPropio gets no text, because
        // addProperty skips a null value.
        var nomOrigenRecurso=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8OrigenRecurso",nomina.getEmisor().getEntidadSncf()!=null,"8OrigenRecurso","NOM_4",nomina.getEmisor().getEntidadSncf()!=null?nomina.getEmisor().getEntidadSncf().getOrigenRecurso():"-1"));
        var nomMontoRecursoPropio=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8MontoRecursoPropio",nomina.getEmisor().getEntidadSncf()!=null,"8MontoRecursoPropio","NOM_5",nomina.getEmisor().getEntidadSncf()!=null?nomina.getEmisor().getEntidadSncf().getMontoRecursoPropio():null));
        var nomTieneEntidadSNCF=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8TieneEntidadSNCF",true,"8TieneEntidadSNCF","NOM_6",null));
        // These four flags reflect only whether each section object is null. A present but empty
        // section still yields "true", and no list sizes are checked.
        var nomTienePercepciones=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8TienePercepciones",true,"8TienePercepciones","NOM_7",nomina.getPercepciones()!=null?"true":"false"));
        var nomTieneDeducciones=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8TieneDeducciones",true,"8TieneDeducciones","NOM_8",nomina.getDeducciones()!=null?"true":"false"));
        var nomTieneOtrosPagos=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8TieneOtrosPagos",true,"8TieneOtrosPagos","NOM_9",nomina.getOtrosPagos()!=null?"true":"false"));
        // The incapacity flag is built with visible false, unlike the three section flags above
        // it, which use true.
        var nomTieneIncapacidad=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("8TieneIncapacidad",false,"8TieneIncapacidad","NOM_10",nomina.getIncapacidades()!=null?"true":"false"));
        var AuxNominaEmisor=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("AuxNominaEmisor",false,"AuxNominaEmisor","NOM_12",null));
        var AuxNominaReceptor=addProperty.apply(nominaAnexo,FieldSet.ofFlagExtra("AuxNominaReceptor",false,"AuxNominaReceptor","NOM_13",null));
        // Copies the comprobante-level emisor RFC, not the payroll emisor's data.
        var RfcEmisorAuxiliarNomina=addProperty.apply(nominaAnexo,FieldSet.ofFlag("RfcEmisorAuxiliarNomina",false,"RfcEmisorAuxiliarNomina",comprobante.getEmisor().getRfc()));
        var AuxSumaPorcentajeTiempo=addProperty.apply(nominaAnexo,FieldSet.ofFlag("8AuxSumaPorcentajeTiempo",false,"8AuxSumaPorcentajeTiempo",null));
        var CurpEmisor=addProperty.apply(nominaAnexo,FieldSet.ofFlag("8CurpEmisor",true,"8CurpEmisor",nomina.getEmisor().getCurp()));
        // The country code is the fixed literal "MEX" for every document built here.
        var CodigoPais=addProperty.apply(nominaAnexo,FieldSet.ofFlag("CodigoPais",false,"CodigoPais","MEX"));
        var LlamadaAjaxEstados=addProperty.apply(nominaAnexo,FieldSet.ofFlag("LlamadaAjaxEstados",false,"LlamadaAjaxEstados",null));
        // existenHoras is true exactly when some percepcion has a non-null overtime list. That
        // matches when horasExtraList ends up non-empty, so this flag agrees with whether the
        // NOMI_009 block below takes its filling branch.
        var TieneHorasExtras=addProperty.apply(nominaAnexo,FieldSet.ofFlag("8TieneHorasExtras",false,"8TieneHorasExtras",existenHoras?"true":"false"));
        var TotalIncapacidades=addProperty.apply(nominaAnexo,FieldSet.ofFlag("8TotalIncapacidades",false,"8TotalIncapacidades",null));
        var BorrarIncapacidad=addProperty.apply(nominaAnexo,FieldSet.ofFlag("8BorrarIncapacidad",false,"8BorrarIncapacidad","false"));

        var nominaReceptor=modeloDatos.appendElement("entidad")
                .attr("visibilidad","true")
                .attr("id","1520002")
                .attr("tipo","SAT_ANEXOS")
                .attr("clave","NOMI_002");
        // Receptor fields are copied one to one from nomina.getReceptor(), which must be present.
        // A null or blank value yields an empty element through addProperty.
        var r81CURP=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81CURP",true,"81CURP","NOM_14",nomina.getReceptor().getCurp()));
        var r81NSS=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81NSS",true,"81NSS","NOM_15",nomina.getReceptor().getNumSeguridadSocial()));
        var r81FechaRelaciónLaboral=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81FechaRelaciónLaboral",false,"81FechaRelaciónLaboral","NOM_16",null));
        var r81Antiguedad=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81Antiguedad",true,"1_1_Antiguedad","NOM_17",nomina.getReceptor().getAntiguedad()));
        var r81Tipocontrato=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81Tipocontrato",true,"81Tipocontrato","NOM_18",nomina.getReceptor().getTipoContrato()));
        var r81Sindicalizado=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81Sindicalizado",true,"Sindicalizado","NOM_19",nomina.getReceptor().getSindicalizado()));
        var r81TipoJornada=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81TipoJornada",true,"81TipoJornada","NOM_20",nomina.getReceptor().getTipoJornada()));
        var r81TipoRegimen=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81TipoRegimen",true,"81TipoRegimen","NOM_21",nomina.getReceptor().getTipoRegimen()));
        var r81NumeroEmpleado=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81NumeroEmpleado",true,"81NumeroEmpleado","NOM_22",nomina.getReceptor().getNumEmpleado()));
        var r81Departamento=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81Departamento",true,"81Departamento","NOM_23",nomina.getReceptor().getDepartamento()));
        var r81Puesto=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81Puesto",true,"81Puesto","NOM_24",nomina.getReceptor().getPuesto()));
        var r81RiesgoPuesto=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81RiesgoPuesto",true,"81RiesgoPuesto","NOM_25",nomina.getReceptor().getRiesgoPuesto()));
        var r81PeriodicidadPago=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81PeriodicidadPago",true,"81PeriodicidadPago","NOM_26",nomina.getReceptor().getPeriodicidadPago()));
        // Banco holds the raw bank code; its catalog description is written separately as
        // 81BancoDescrip.
        var r81Banco=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81Banco",false,"81Banco","NOM_27",nomina.getReceptor().getBanco()));
        var r81CuentaBancaria=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81CuentaBancaria",true,"81CuentaBancaria","NOM_28",nomina.getReceptor().getCuentaBancaria()));
        // Salary values are copied as given, with no rounding or formatting, unlike the summed
        // amounts in NOMI_004 and NOMI_005.
        var r81SalarioBase=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81SalarioBase",true,"81SalarioBase","NOM_29",nomina.getReceptor().getSalarioBaseCotApor()));
        var r81SalarioDiario=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81SalarioDiario",true,"81SalarioDiario","NOM_30",nomina.getReceptor().getSalarioDiarioIntegrado()));
        var r81ClaveEntidad=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81ClaveEntidad",true,"81ClaveEntidad","NOM_31",nomina.getReceptor().getClaveEntFed()));
        var r81TieneSubcontratacion=addProperty.apply(nominaReceptor,FieldSet.ofFlagExtra("81TieneSubcontratacion",true,"81TieneSubcontratacion","NOM_32",null));
        var r81FechaInicioRelacionLaboral=addProperty.apply(nominaReceptor,FieldSet.ofFlag("81FechaInicioRelacionLaboral",true,"81FechaInicioRelacionLaboral",nomina.getReceptor().getFechaInicioRelLaboral()));
        // The bank description is looked up only for a non-blank code; otherwise null is passed
        // and the element stays empty, so the catalog lookup never receives a blank code.
        var r81BancoDescrip=addProperty.apply(nominaReceptor,FieldSet.ofFlag("81BancoDescrip",true,"81BancoDescrip",
                StringUtils.isNotBlank(nomina.getReceptor().getBanco())?DescriptionCatalog.findDescription(nomina.getReceptor().getBanco(), BankCatalog.catalog) : null));


        // numeroelementos and rows are added only when the subcontracting list is non-null. A
        // missing list leaves this entidad bare, while an empty list writes numeroelementos "0"
        // and no rows.
        var subcontratacion = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520003")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_003")
                .attr("grid","1");
        if (nomina.getReceptor().getSubContratacion() != null) {
            subcontratacion.attr("numeroelementos", Integer.toString(nomina.getReceptor().getSubContratacion().size()));
            for (var i = 0; i < nomina.getReceptor().getSubContratacion().size(); i++) {
                var subcontratacion1 = nomina.getReceptor().getSubContratacion().get(i);
                // Row identificador and orden are both the 1-based index. With two subcontracting
                // entries the rows are numbered 1 and 2, matching numeroelementos "2".
                var entidad = subcontratacion.appendElement("fila")
                        .attr("identificador", Integer.toString(i+1))
                        .attr("orden", Integer.toString(i+1));
                // Each row holds RfcLabora and PorcentajeTiempo as given; the percentages are not
                // validated or totalled here.
                var RFCLabora=addProperty.apply(entidad,FieldSet.ofExtra("82RFCLabora","82RFCLabora","NOM_33",subcontratacion1.getRfcLabora()));
                var r82PorcentajeTiempo=addProperty.apply(entidad,FieldSet.ofExtra("82PorcentajeTiempo","82PorcentajeTiempo","NOM_34",subcontratacion1.getPorcentajeTiempo()));
            }
        }

        var datosPeriodo = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520004")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_004");
        // Period data and the three section totals are copied as strings straight from the nomina,
        // without recalculation.
        var r83TipoNomina=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83TipoNomina",true,"83TipoNomina","NOM_35",nomina.getTipoNomina()));
        var r83FechaPago=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83FechaPago",true,"83FechaPago","NOM_36",nomina.getFechaPago()));
        var r83FechaInicialPago=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83FechaInicialPago",true,"83FechaInicialPago","NOM_37",nomina.getFechaInicialPago()));
        var r83FechaFinalPago=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83FechaFinalPago",true,"83FechaFinalPago","NOM_38",nomina.getFechaFinalPago()));
        var r83NumeroDiasPagados=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83NumeroDiasPagados",true,"83NumeroDiasPagados","NOM_39",nomina.getNumDiasPagados()));
        var r83TotalPercepciones=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83TotalPercepciones",true,"83TotalPercepciones","NOM_40",nomina.getTotalPercepciones()));
        var r83TotalDeducciones=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83TotalDeducciones",true,"83TotalDeducciones","NOM_41",nomina.getTotalDeducciones()));
        var r83TotalOtrosPagos=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83TotalOtrosPagos",true,"83TotalOtrosPagos","NOM_42",nomina.getTotalOtrosPagos()));
        // Gets the fixed text "100" whenever a Subcontratacion list exists, even an empty one; the
        // rows' 82PorcentajeTiempo values are not added up. With no list the property has no text.
        // The incapacity total that follows adds each ImporteMonetario as a BigDecimal starting
        // from NumericUtils.ZERO. For example, 150.50 and 200 sum to 350.50 before
        // formatting, and an empty list sums to zero.
        var r83SumaPorcentajeTiempo=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83SumaPorcentajeTiempo",false,"83SumaPorcentajeTiempo","NOM_43",
                nomina.getReceptor().getSubContratacion()!=null?"100":null));
        //suma de los importes monetarios de todas las incapacidades
        var r83SumaTotalIncapacidades=addProperty.apply(datosPeriodo,FieldSet.ofFlagExtra("83SumaTotalIncapacidades",false,"83SumaTotalIncapacidades","NOM_44",
                nomina.getIncapacidades() ==null?null:ConstantsHolder.formatAmount(nomina.getIncapacidades().stream()
                        .map(i -> NumericUtils.newBg(i.getImporteMonetario()))
                        .collect(Collectors.reducing(NumericUtils.ZERO, (x, y) -> NumericUtils.bgAdd(x, y))),null)));
        // A second AuxSumSubC property, this one with value "0" in NOMI_004; the one in FAC08 has
        // the same id and no text.
        var auxSumSubCPeriodo=addProperty.apply(datosPeriodo,FieldSet.ofFlag("AuxSumSubC",false,"AuxSumSubC","0"));

        // numeroelementos is set unconditionally from the percepciones list size, whereas the
        // other grids check for null first. It relies on the list dereferenced when existenHoras
        // was computed.
        var percepcion = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520005")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_005")
                .attr("grid","1")
                .attr("numeroelementos", Integer.toString(nomina.getPercepciones().getPercepciones().size()));
        //horas extra de cada percepción, ligadas a su fila por el GUID generado
        List<Pair<String,List<HorasExtra>>> horasExtraList=new ArrayList<>();
        // Besides writing one row per percepcion, this loop fills horasExtraList, which only the
        // NOMI_009 block reads. Moving that block above this loop would leave it with an empty
        // list.
        for (var i = 0; i < nomina.getPercepciones().getPercepciones().size(); i++) {
            var percepcionItem = nomina.getPercepciones().getPercepciones().get(i);
            var entidad = percepcion.appendElement("fila")
                    .attr("identificador", Integer.toString(i+1))
                    .attr("orden", Integer.toString(i+1));
            // The percepcion type is written as its raw code, and the next line adds the
            // description found in PerceptionTypeCatalog.operationCatalog as the etiqueta.
            var r84TipoPercepcion=addProperty.apply(entidad,FieldSet.ofExtra("84TipoPercepcion","84TipoPercepcion","NOM_45",percepcionItem.getTipoPercepcion()));
            r84TipoPercepcion.attr("etiqueta", DescriptionCatalog.findDescription(percepcionItem.getTipoPercepcion(), PerceptionTypeCatalog.operationCatalog));
            var r84Clave=addProperty.apply(entidad,FieldSet.ofExtra("84Clave","84Clave","NOM_46",percepcionItem.getClave()));
            var r84Concepto=addProperty.apply(entidad,FieldSet.ofExtra("84Concepto","4Concepto","NOM_47",percepcionItem.getConcepto()));
            var r84ImporteGravado=addProperty.apply(entidad,FieldSet.ofExtra("84ImporteGravado","84ImporteGravado","NOM_48",percepcionItem.getImporteGravado()));
            var r84ImporteExento=addProperty.apply(entidad,FieldSet.ofExtra("84ImporteExento","84ImporteExento","NOM_49",percepcionItem.getImporteExento()));
            // The per-row totals and the 841, 842 and 843 detail fields are empty placeholders in
            // every row.
            var r84TotalSueldos=addProperty.apply(entidad,FieldSet.ofExtra("84TotalSueldos","84TotalSueldos","NOM_50",null));
            var r84TotalGravado=addProperty.apply(entidad,FieldSet.ofExtra("84TotalGravado","84TotalGravado","NOM_51",null));
            var r84TotalExento=addProperty.apply(entidad,FieldSet.ofExtra("84TotalExento","84TotalExento","NOM_52",null));
            var r84TotalSeparacion=addProperty.apply(entidad,FieldSet.ofExtra("84TotalSeparacion","84TotalSeparacion","NOM_53",null));
            var r84TotalJubilacion=addProperty.apply(entidad,FieldSet.ofExtra("84TotalJubilacion","84TotalJubilacion","NOM_54",null));
            // A fresh random UUID per row ties the row to its overtime rows. It is written here as
            // 84GuidPadre and again as 841GuidHijo in each NOMI_009 row built from this
            // percepcion. Because it is random, two runs over the same input produce different
            // text.
            var guidLabel=UUID.randomUUID().toString();
            var r84GuidPadre=addProperty.apply(entidad,FieldSet.ofExtra("84GuidPadre","84GuidPadre","NOM_55",guidLabel));
            var r841TotalPagado=addProperty.apply(entidad,FieldSet.ofExtra("841TotalPagado","841TotalPagado","NOM_56",null));
            var r841AnioServicio=addProperty.apply(entidad,FieldSet.ofExtra("841AnioServicio","841AnioServicio","NOM_57",null));
            var r841UltimosueldoMensual=addProperty.apply(entidad,FieldSet.ofExtra("841UltimosueldoMensual","841UltimosueldoMensual","NOM_58",null));
            var r841IngresoAcumulable=addProperty.apply(entidad,FieldSet.ofExtra("841IngresoAcumulable","841IngresoAcumulable","NOM_59",null));
            var r841IngresoNoAcumulable=addProperty.apply(entidad,FieldSet.ofExtra("841IngresoNoAcumulable","841IngresoNoAcumulable","NOM_60",null));
            var r842TotalExhibicion=addProperty.apply(entidad,FieldSet.ofExtra("842TotalExhibicion","842TotalExhibicion","NOM_61",null));
            var r842TotalParcialidad=addProperty.apply(entidad,FieldSet.ofExtra("842TotalParcialidad","842TotalParcialidad","NOM_62",null));
            var r842MontoDiario=addProperty.apply(entidad,FieldSet.ofExtra("842MontoDiario","842MontoDiario","NOM_63",null));
            var r842IngresoAcumulable=addProperty.apply(entidad,FieldSet.ofExtra("842IngresoAcumulable","842IngresoAcumulable","NOM_64",null));
            var r842IngresoNoAcumulable=addProperty.apply(entidad,FieldSet.ofExtra("842IngresoNoAcumulable","842IngresoNoAcumulable","NOM_65",null));
            var r843ValorMercado=addProperty.apply(entidad,FieldSet.ofExtra("843ValorMercado","843ValorMercado","NOM_66",null));
            var r843PrecioOtorgarse=addProperty.apply(entidad,FieldSet.ofExtra("843PrecioOtorgarse","843PrecioOtorgarse","NOM_67",null));
            var r841OCULTAR=addProperty.apply(entidad,FieldSet.ofExtra("841OCULTAR","841OCULTAR","NOM_68",null));
            var r842OCULTAR=addProperty.apply(entidad,FieldSet.ofExtra("842OCULTAR","842OCULTAR","NOM_69",null));
            var r843OCULTAR=addProperty.apply(entidad,FieldSet.ofExtra("843OCULTAR","843OCULTAR","NOM_70",null));
            // Adds ImporteGravado and ImporteExento as BigDecimals and formats the sum with
            // ConstantsHolder.formatAmount. For example, 1000.00 gravado and 250.50 exento give
            // 1250.50 before formatting.
            var r84SumaImportes=addProperty.apply(entidad,FieldSet.ofExtra("84SumaImportes","84SumaImportes","NOM_71",
                    ConstantsHolder.formatAmount(NumericUtils.bgAdd(NumericUtils.newBg(percepcionItem.getImporteGravado()),
                            NumericUtils.newBg(percepcionItem.getImporteExento())),null)));


            // Only non-null overtime lists are queued, each paired with this row's GUID. An empty
            // list is queued too: it produces no NOMI_009 rows, yet it has already made
            // existenHoras true.
            if (percepcionItem.getHorasExtra()!=null){
                horasExtraList.add(Pair.of(guidLabel,percepcionItem.getHorasExtra()));
            }
        }

        var deduccion = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520006")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_006")
                .attr("grid","1");
        // Deducciones are optional. Without them this grid gets no numeroelementos or rows, and
        // both NOMI_011 totals stay empty.
        if (nomina.getDeducciones()!=null){
            deduccion.attr("numeroelementos", Integer.toString(nomina.getDeducciones().getDeducciones().size()));
            // Rows are numbered from 1 in list order, as in the other grids.
            for (var i = 0; i < nomina.getDeducciones().getDeducciones().size(); i++) {
                var deduccionItem = nomina.getDeducciones().getDeducciones().get(i);

                var entidad = deduccion.appendElement("fila")
                        .attr("identificador", Integer.toString(i + 1))
                        .attr("orden", Integer.toString(i + 1));
                var r85TipoDeduccion=addProperty.apply(entidad,FieldSet.ofExtra("85TipoDeduccion","85TipoDeduccion","NOM_72",deduccionItem.getTipoDeduccion()));
                // Deduction etiquetas come from PayrollConceptCatalog.DEDUCTION_REGISTRY, a
                // different catalog from the one used for percepciones.
                r85TipoDeduccion.attr("etiqueta", DescriptionCatalog.findDescription(deduccionItem.getTipoDeduccion(), PayrollConceptCatalog.DEDUCTION_REGISTRY));
                var r85Clave=addProperty.apply(entidad,FieldSet.ofExtra("85Clave","85Clave","NOM_73",deduccionItem.getClave()));
                var r85Concepto=addProperty.apply(entidad,FieldSet.ofExtra("85Concepto","85Concepto","NOM_74",deduccionItem.getConcepto()));
                var r85Importe=addProperty.apply(entidad,FieldSet.ofExtra("85Importe","85Importe","NOM_75",deduccionItem.getImporte()));
                var r85TotalDeducciones=addProperty.apply(entidad,FieldSet.ofExtra("85TotalDeducciones","85TotalDeducciones","NOM_76",null));
                var r85TotalImpuestos=addProperty.apply(entidad,FieldSet.ofExtra("85TotalImpuestos","85TotalImpuestos","NOM_77",null));
            }
        }

        var otroPago = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520007")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_007")
                .attr("grid","1");
        // Running values for NOMI_012 are kept as strings. Each stays "0" when no otro pago of its
        // type appears, including when the otros pagos list is missing.
        var totalOtrosP002 = "0";
        var totalOtrosP007 = "0";
        var totalOtrosP008 = "0";
        var sumaSubsidioCausado = "0";
        if (nomina.getOtrosPagos()!=null){
            // numeroelementos counts every otro pago, whatever its type; only three types feed the
            // NOMI_012 values.
            otroPago.attr("numeroelementos", Integer.toString(nomina.getOtrosPagos().size() ));
            for (var i = 0; i < nomina.getOtrosPagos().size(); i++) {
                var otroPagoItem = nomina.getOtrosPagos().get(i);
                var entidad = otroPago.appendElement("fila")
                        .attr("identificador", Integer.toString(i + 1))
                        .attr("orden", Integer.toString(i + 1));
                // The type is written as its code, and the next line adds the description from
                // OtherPaymentTypeCatalog.catalog as the etiqueta.
                var r86TipoOtroPago=addProperty.apply(entidad,FieldSet.ofExtra("86TipoOtroPago","86TipoOtroPago","NOM_78",otroPagoItem.getTipoOtroPago()));
                r86TipoOtroPago.attr("etiqueta",DescriptionCatalog.findDescription(otroPagoItem.getTipoOtroPago(),OtherPaymentTypeCatalog.catalog));
                var r86Clave=addProperty.apply(entidad,FieldSet.ofExtra("86Clave","86Clave","NOM_79",otroPagoItem.getClave()));
                var r86Concepto=addProperty.apply(entidad,FieldSet.ofExtra("86Concepto","86Concepto","NOM_80",otroPagoItem.getConcepto()));
                var r86Importe=addProperty.apply(entidad,FieldSet.ofExtra("86Importe","86Importe","NOM_81",otroPagoItem.getImporte()));
                // Subsidio and Compensacion are optional per item, so each nested value is
                // null-guarded and leaves its element empty when the parent object is absent.
                var r86SubsidioCausado=addProperty.apply(entidad,FieldSet.ofExtra("86SubsidioCausado","86SubsidioCausado","NOM_82",
                        otroPagoItem.getSubsidio() != null ? otroPagoItem.getSubsidio().getSubsidioCausado() : null));
                var r86SaldoFavor=addProperty.apply(entidad,FieldSet.ofExtra("86SaldoFavor","86SaldoFavor","NOM_83",
                        otroPagoItem.getCompensacion() != null ? otroPagoItem.getCompensacion().getSaldoAFavor() : null));
                var r86Anio=addProperty.apply(entidad,FieldSet.ofExtra("86Anio","86Anio","NOM_84",
                        otroPagoItem.getCompensacion() != null ? otroPagoItem.getCompensacion().getAnio() : null));
                var r86Remanente=addProperty.apply(entidad,FieldSet.ofExtra("86Remanente","86Remanente","NOM_85",
                        otroPagoItem.getCompensacion() != null ? otroPagoItem.getCompensacion().getRemanenteSalFav() : null));
                // Its value is null, so this property always has no text.
                var r86IngresaRegistro=addProperty.apply(entidad,FieldSet.of("86IngresaRegistro","86IngresaRegistro",null));

                //acumula los totales por tipo de otro pago
                if (OtherPaymentTypeCatalog.employmentSubsidy.getName().equals(otroPagoItem.getTipoOtroPago())) {
                    // Assignment, not addition: a later employment-subsidy item replaces an
                    // earlier one, so importes 10.00 then 5.00 leave "5.00". The type checks call
                    // equals on the catalog name, so a null TipoOtroPago matches no branch. This
                    // branch reads getSubsidio() without a guard, so such an item must carry a
                    // Subsidio.
                    totalOtrosP002 = otroPagoItem.getImporte();
                    sumaSubsidioCausado = otroPagoItem.getSubsidio().getSubsidioCausado();
                } else if (OtherPaymentTypeCatalog.isrSubsidyAdjustment.getName().equals(otroPagoItem.getTipoOtroPago())) {
                    // The same last-one-wins rule applies to the ISR subsidy adjustment and,
                    // below, to the subsidy adjustment; only the Importe is kept for these.
                    totalOtrosP007 = otroPagoItem.getImporte();
                } else if (OtherPaymentTypeCatalog.subsidyAdjustment.getName().equals(otroPagoItem.getTipoOtroPago())) {
                    totalOtrosP008 = otroPagoItem.getImporte();
                }
            }
        }

        var incapacidades = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520008")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_008")
                .attr("grid","1");
        // Incapacidades follow the same optional-list pattern as the other grids; their
        // ImporteMonetario values were already summed into 83SumaTotalIncapacidades in NOMI_004.
        if (nomina.getIncapacidades()!=null){
            incapacidades.attr("numeroelementos", Integer.toString(nomina.getIncapacidades().size()));
            for (var i = 0; i < nomina.getIncapacidades().size(); i++) {
                var incapacidadItem = nomina.getIncapacidades().get(i);

                var entidad = incapacidades.appendElement("fila")
                        .attr("identificador", Integer.toString(i + 1))
                        .attr("orden", Integer.toString(i + 1));
                // Days, type code and ImporteMonetario are copied as given for each incapacity.
                var r37NumeroDias=addProperty.apply(entidad,FieldSet.ofExtra("87NumeroDias","87NumeroDias","NOM_86",incapacidadItem.getDiasIncapacidad()));
                var r37Tipo=addProperty.apply(entidad,FieldSet.ofExtra("87Tipo","87Tipo","NOM_87",incapacidadItem.getTipoIncapacidad()));
                // The etiqueta is the description from CatalogoTipoIncapacidad.tipos for the row's
                // type code.
                r37Tipo.attr("etiqueta",DescriptionCatalog.findDescription(incapacidadItem.getTipoIncapacidad(), CatalogoTipoIncapacidad.tipos));
                var r37ImporteMonetario=addProperty.apply(entidad,FieldSet.ofExtra("87ImporteMonetario","87ImporteMonetario","NOM_88",incapacidadItem.getImporteMonetario()));
            }
        }

        // This grid is filled only from horasExtraList. When no percepcion had an overtime list,
        // the entidad gets neither numeroelementos nor rows.
        var horasExtra = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520009")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_009")
                .attr("grid","1");
        // numeroelementos counts the overtime rows written below, across all percepciones.
        // A single percepcion with two HorasExtra entries adds 2 to the count and writes two rows
        // (identificador 1 and 2).
        if (horasExtraList.size()>0){
            horasExtra.attr("numeroelementos",Integer.toString(horasExtraList.stream().mapToInt(p->p.getRight().size()).sum()));
            // The counter runs across all queued lists instead of restarting per percepcion. Lists
            // of sizes 2 and 1 give rows numbered 1, 2 and 3, matching numeroelementos "3".
            var identificado =0;
            for (var par:horasExtraList){
                for (var hrs:par.getRight()){
                    identificado++;
                    var entidad = horasExtra.appendElement("fila")
                            .attr("identificador", Integer.toString(identificado))
                            .attr("orden",Integer.toString(identificado));
                    // Each overtime row copies Dias, TipoHoras, HorasExtra and ImportePagado from
                    // one entry, and the etiqueta is the type's description from
                    // OvertimeTypeCatalog.
                    var r84NumeroDias=addProperty.apply(entidad,FieldSet.ofExtra("84NumeroDias","84NumeroDias","NOM_89",hrs.getDias()));
                    var r84TipoHoras=addProperty.apply(entidad,FieldSet.ofExtra("84TipoHoras","84TipoHoras","NOM_90",hrs.getTipoHoras()));
                    r84TipoHoras.attr("etiqueta",DescriptionCatalog.findDescription(hrs.getTipoHoras(), OvertimeTypeCatalog.catalog));
                    var r84HorasExtra=addProperty.apply(entidad,FieldSet.ofExtra("84HorasExtra","84HorasExtra","NOM_91",hrs.getHorasExtra()));
                    var r84ImportePagado=addProperty.apply(entidad,FieldSet.ofExtra("84ImportePagado","84ImportePagado","NOM_92",hrs.getImportePagado()));
                    // par.getLeft() is the GUID written as 84GuidPadre on the parent percepcion
                    // row, so every row from one list shares that value.
                    var r841GuidHijo=addProperty.apply(entidad,FieldSet.ofExtra("841GuidHijo","841GuidHijo","NOM_93",par.getLeft()));
                }
            }
        }

        // The totals groups NOMI_010 to NOMI_012 come after all grids and read section totals or
        // the loop values; they do not add up the rows above.
        var totalPercepciones = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520010")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_010");
        // The first three percepciones totals pass through as given, while the separation and
        // retirement totals fall back to "0.00" when blank.
        var r88TotalSueldos=addProperty.apply(totalPercepciones,FieldSet.ofFlag("88TotalSueldos",true,"88TotalSueldos",nomina.getPercepciones().getTotalSueldos()));
        var r88TotalGravado=addProperty.apply(totalPercepciones,FieldSet.ofFlag("88TotalGravado",true,"88TotalGravado",nomina.getPercepciones().getTotalGravado()));
        var r88TotalExento=addProperty.apply(totalPercepciones,FieldSet.ofFlag("88TotalExento",true,"88TotalExento",nomina.getPercepciones().getTotalExento()));
        var r88TotalSeparacion=addProperty.apply(totalPercepciones,FieldSet.ofFlag("88TotalSeparacion",true,"88TotalSeparacion",StringUtils.isNotBlank(nomina.getPercepciones().getTotalSeparacionIndemnizacion())?nomina.getPercepciones().getTotalSeparacionIndemnizacion():"0.00"));
        var r88TotalJubilacion=addProperty.apply(totalPercepciones,FieldSet.ofFlag("88TotalJubilacion",true,"88TotalJubilacion",StringUtils.isNotBlank(nomina.getPercepciones().getTotalJubilacionPensionRetiro())?nomina.getPercepciones().getTotalJubilacionPensionRetiro():"0.00"));

        var dedImpuestos = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520011")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_011");
        // Both deduction totals are null, and so empty, when the Deducciones section is missing.
        var r88TotalImpuestos=addProperty.apply(dedImpuestos,FieldSet.ofFlag("88TotalImpuestos",true,"88TotalImpuestos",
                nomina.getDeducciones()!=null?nomina.getDeducciones().getTotalImpuestosRetenidos():null));
        var r88TotalDeducciones=addProperty.apply(dedImpuestos,FieldSet.ofFlag("88TotalDeducciones",true,"88TotalDeducciones",
                nomina.getDeducciones()!=null?nomina.getDeducciones().getTotalOtrasDeducciones():null));

        var otrSub = modeloDatos.appendElement("entidad")
                .attr("visibilidad", "true")
                .attr("id", "1520012")
                .attr("tipo", "SAT_ANEXOS")
                .attr("clave", "NOMI_012");
        // These four values come from the otros pagos loop: the last matching item of each type,
        // or "0" when none matched.
        var TotalOtrosP002=addProperty.apply(otrSub,FieldSet.ofFlag("89TotalOtrosP002",false,"89TotalOtrosP002",totalOtrosP002));
        var TotalOtrosP007=addProperty.apply(otrSub,FieldSet.ofFlag("89TotalOtrosP007",false,"89TotalOtrosP007",totalOtrosP007));
        var TotalOtrosP008=addProperty.apply(otrSub,FieldSet.ofFlag("89TotalOtrosP008",false,"89TotalOtrosP008",totalOtrosP008));
        var SumSubsidioCausado=addProperty.apply(otrSub,FieldSet.ofFlag("89SumSubsidioCausado",false,"89SumSubsidioCausado",sumaSubsidioCausado));
        // Both error markers are fixed at "0" and are never computed here.
        var errorSubDias13=addProperty.apply(otrSub,FieldSet.ofFlag("errorSubDias13",false,"errorSubDias13","0"));
        var errorSubDias31=addProperty.apply(otrSub,FieldSet.ofFlag("errorSubDias31",false,"errorSubDias31","0"));
        // The returned document holds only what this call appended under modeloDatos; nothing is
        // kept on the instance.
        return document;
    }


}
