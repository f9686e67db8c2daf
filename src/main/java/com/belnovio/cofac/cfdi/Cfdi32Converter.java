/*
 * Maps CFDI 3.2 comprobantes to and from the income and expense DTOs, including the payroll,
 * education, donation and local-tax complements. buildComprobante takes all of its input from one
 * untyped map. It fills the header, emisor, receptor and concepts, then builds either the tax
 * block or the nomina12 complement, and signs only after every node is in place. toIngresoDto and
 * toEgresoDto walk a stamped comprobante back into DTOs and both produce the same grouped tax
 * JSON. formatPaymentMethods and describeCatalogEntry are inverse steps for the payment method
 * text, so a value that is read back and rebuilt keeps its catalog codes.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.config.persistence.dao.cfdi.education.IeduDao;
import com.belnovio.cofac.payroll.PayrollEmployeeService;
import com.belnovio.cofac.payroll.PayrollEntryService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CurpGenerator;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.CatalogoTipoIncapacidad;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.OtherPaymentTypeCatalog;
import com.belnovio.aux.catalog.OvertimeTypeCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.PeriodicityCatalog;
import com.belnovio.aux.catalog.RiesgoClaseRegistry;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.aux.catalog.WorkdayTypeCatalog;
import com.belnovio.aux.cfdi.node.TaxNode;
import com.belnovio.aux.cfdi.node.TaxNodeBase;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.cfdi.model.complement.xml.implocal.ImpuestosLocales;
import com.belnovio.cfdi.model.complement.xml.implocal.RetencionLocal;
import com.belnovio.cfdi.model.complement.xml.implocal.TrasladoLocal;
import com.belnovio.aux.cfdi.nomina.DeduccionNomina11;
import com.belnovio.aux.cfdi.nomina.HorasExtraNomina11;
import com.belnovio.aux.cfdi.nomina.IncapacidadNomina11;
import com.belnovio.aux.cfdi.nomina.Nomina11;
import com.belnovio.aux.cfdi.nomina.PercepcionNomina11;
import com.belnovio.aux.cfdi.nomina12.complementos.Deduccion;
import com.belnovio.aux.cfdi.nomina12.complementos.Deducciones;
import com.belnovio.aux.cfdi.nomina12.complementos.Emisor;
import com.belnovio.aux.cfdi.nomina12.complementos.HorasExtra;
import com.belnovio.aux.cfdi.nomina12.complementos.Incapacidad;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.cfdi.nomina12.complementos.OtroPago;
import com.belnovio.aux.cfdi.nomina12.complementos.Percepcion;
import com.belnovio.aux.cfdi.nomina12.complementos.Percepciones;
import com.belnovio.aux.cfdi.nomina12.complementos.ReceptorNomina12;
import com.belnovio.aux.cfdi.nomina12.complementos.SubsidioAlEmpleo;
import com.belnovio.cfdi.complemento.ComplementoCFDI;
import com.belnovio.cfdi.complemento.ComplementoConceptoCFDI;
import com.belnovio.cfdi.complemento.ComprobanteCFDI32;
import com.belnovio.cfdi.complemento.ConceptoCFDI;
import com.belnovio.cfdi.complemento.DomicilioCFDI;
import com.belnovio.cfdi.complemento.DomicilioFiscalCFDI;
import com.belnovio.cfdi.complemento.EmisorCFDI;
import com.belnovio.cfdi.complemento.ImpuestosCFDI;
import com.belnovio.cfdi.complemento.ReceptorCFDI;
import com.belnovio.cfdi.complemento.RetencionCFDI;
import com.belnovio.cfdi.complemento.TrasladoCFDI;
import com.belnovio.aux.cfdi.school.SchoolComplement;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;

import java.math.BigDecimal;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.split;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.StringUtils.trimToNull;

/**
 * Converts between the CFDI 3.2 comprobante model and the application's income and expense DTOs.
 * buildComprobante goes from DTOs to an optionally signed comprobante. toIngresoDto and
 * toEgresoDto go from a stamped comprobante back to DTOs. All methods are static and keep no
 * state.
 */
public class Cfdi32Converter {

    /**
     *
     * @param data map acting as parameter container:
     *
     * certSerie
     * certBase64
     * pkey PrivateKey
     * dto IngresoDto
     * partidas List PartidaIngresoDto
     * sucursal SucursalDto
     * domicilioReceptor DomicilioFiscalDto
     * origen IngresoDto
     * confDao PropertyStore
     * empleadoNominaDao PayrollEmployeeService
     * nominaDao PayrollEntryService
     * ieduDao
     *
     * nomina NominaDto
     */
    public static ComprobanteCFDI32 buildComprobante(Map<String, Object> data) {
        // Besides the keys in the Javadoc, the map is also read for "impuestos", "rfc", "nombre",
        // "regimenFiscal", "curp", "donat" and the emisor address keys ("calle" to
        // "codigoPostal"). "estado" is used twice: as the emisor address and as the payroll state
        // when there is no sucursal. "ieduDao" is needed only when some partida has an ieduId
        // above zero. "confDao", "empleadoNominaDao" and "nominaDao" are needed only in payroll
        // mode.
        String certSerie = (String) data.get("certSerie");
        // The certificate number and the Base64 certificate are written to the comprobante exactly
        // as given, with no trimming. Most other header text goes through trimToNull.
        String certBase64 = (String) data.get("certBase64");
        // Optional. When this key is absent or null, the comprobante is returned without a sello.
        PrivateKey pkey = (PrivateKey) data.get("pkey");
        // The invoice DTO is required. Its getters are called right away, so a missing "dto" key
        // ends the build with a NullPointerException on the first access.
        IngresoDto dto = (IngresoDto) data.get("dto");
        // Walked with a for-each loop, so the key must hold a list. An empty list gives a
        // comprobante whose Conceptos list exists but is empty.
        List<PartidaIngresoDto> partidas = (List<PartidaIngresoDto>) data.get("partidas");
        // Read only outside payroll mode, where the list is walked twice: once for federal taxes
        // and once for local ones. In payroll mode the list is never touched and may be absent.
        List<CfdiImpuestoDto> impuestos = (List<CfdiImpuestoDto>) data.get("impuestos");
        // The branch has two roles. Outside payroll it becomes the ExpedidoEn address. In payroll
        // mode its estado decides the receptor's ClaveEntFed, and its address fields are not
        // written.
        SucursalDto sucursal = (SucursalDto) data.get("sucursal");
        // Optional receptor address. When it is null, or the build is in payroll mode, the
        // receptor gets no Domicilio node at all.
        DomicilioFiscalDto domicilioReceptor = (DomicilioFiscalDto) data.get("domicilioReceptor");
        // Optional related invoice. When it is null, none of the FolioFiscalOrig attributes are
        // set.
        IngresoDto origen = (IngresoDto) data.get("origen");
        // Payroll mode depends only on whether the "nomina" key is present, not on its value. When
        // present, the emisor and receptor addresses are left out, the federal and local tax
        // blocks are skipped, and the nomina12 complement is built.
        boolean nomina = data.get("nomina") != null;

        // Every later step fills this object in place, and its content must be complete before the
        // signing step at the end.
        ComprobanteCFDI32 comprobante = new ComprobanteCFDI32();
        // Only the schema-instance and cfdi namespaces are declared up front. Each complement
        // namespace is added later, and only when its complement is built, so a comprobante never
        // declares a namespace for a complement it does not carry.
        comprobante.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance", null);
        comprobante.addNamespace("cfdi", "http://www.sat.gob.mx/cfd/3",
                "http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv32.xsd");
        // Blank serie and folio become null through trimToNull. Optional header text is therefore
        // either trimmed content or null, never an empty string.
        comprobante.setSerie(trimToNull(dto.getSerie()));
        comprobante.setFolio(trimToNull(dto.getFolio()));
        // The SAT timestamp and six-decimal formats used here are the ones the conversion methods
        // parse back.
        comprobante.setFecha(FormatUtils.TimestampSatFormat.format(dto.getFechaExpedicion()));
        // Payment form and payment conditions are optional text, trimmed to null like serie and
        // folio.
        comprobante.setFormaDePago(trimToNull(dto.getFormaPago()));
        comprobante.setNoCertificado(certSerie);
        comprobante.setCertificado(certBase64);
        comprobante.setCondicionesDePago(trimToNull(dto.getCondicionesPago()));
        // Subtotal and total are formatted directly, so the DTO must carry both. Descuento and
        // tipoCambio are optional amounts and go through safeFormat instead.
        comprobante.setSubTotal(ConstantsHolder.SixDecimalFormat.format(dto.getSubtotal()));

        comprobante.setDescuento(FormatUtils.safeFormat(ConstantsHolder.SixDecimalFormat, dto.getDescuento()));
        // The discount reason is trimmed to null independently of the discount amount, so either
        // can appear without the other.
        comprobante.setMotivoDescuento(trimToNull(dto.getMotivoDescuento()));
        comprobante.setTipoCambio(FormatUtils.safeFormat(ConstantsHolder.SixDecimalFormat, dto.getTipoCambio()));
        comprobante.setMoneda(trimToNull(dto.getMoneda()));
        comprobante.setTotal(ConstantsHolder.SixDecimalFormat.format(dto.getTotal()));
        // Copied as trimmed text. toIngresoDto later compares this value case-sensitively with
        // "egreso" and "traslado" to choose the income category, so the exact spelling stored here
        // decides how the document is filed when read back.
        comprobante.setTipoDeComprobante(trimToNull(dto.getTipoComprobante()));
        // The payment method is rebuilt by formatPaymentMethods, which throws on any code missing
        // from the payment catalog.
        comprobante.setMetodoDePago(formatPaymentMethods(dto.getMetodoPago()));
        // Expedition place and payment account are both optional and become null when blank.
        comprobante.setLugarExpedicion(trimToNull(dto.getLugarExpedicion()));
        comprobante.setNumCtaPago(trimToNull(dto.getCuentaPago()));
        // When an origin invoice is given, its UUID, date and total are copied as the related
        // document, and the relation type is left empty.
        if (origen != null) {
            // The origin UUID is copied verbatim, and SerieFolioFiscalOrig is always cleared, even
            // when the origin invoice has a serie.
            comprobante.setFolioFiscalOrig(origen.getUuid());
            comprobante.setSerieFolioFiscalOrig(null);
            // The origin's expedition date and total are formatted without a null guard, so an
            // origin object must carry both values.
            comprobante.setFechaFolioFiscalOrig(FormatUtils.TimestampSatFormat.format(origen.getFechaExpedicion()));
            comprobante.setMontoFolioFiscalOrig(ConstantsHolder.SixDecimalFormat.format(origen.getTotal()));
        }

        // Preparing EMISOR block
        comprobante.setEmisor(new EmisorCFDI());
        // The emisor RFC is required, and requireText fails the build when the "rfc" key holds no
        // text.
        comprobante.getEmisor().setRfc(ConstantsHolder.requireText((String) data.get("rfc"), "CFDI.rfc"));
        // The emisor name goes through ConstantsHolder.format rather than trimToNull. The payroll
        // department and position use the same helper.
        comprobante.getEmisor().setNombre(ConstantsHolder.format((String) data.get("nombre")));

        if (!nomina) {
            // Outside payroll the regime is written as given, without the catalog check that
            // payroll mode applies later.
            comprobante.getEmisor().setRegimenFiscal((String) data.get("regimenFiscal"));
            // DomicilioFiscal is created for every non-payroll comprobante, even when all address
            // keys are missing. Each absent or blank key leaves only its own field null.
            comprobante.getEmisor().setDomicilioFiscal(new DomicilioFiscalCFDI());
            comprobante.getEmisor().getDomicilioFiscal().setCalle(trimToNull((String) data.get("calle")));
            comprobante.getEmisor().getDomicilioFiscal().setExterior(trimToNull((String) data.get("exterior")));
            comprobante.getEmisor().getDomicilioFiscal().setInterior(trimToNull((String) data.get("interior")));
            comprobante.getEmisor().getDomicilioFiscal().setColonia(trimToNull((String) data.get("colonia")));
            comprobante.getEmisor().getDomicilioFiscal().setLocalidad(trimToNull((String) data.get("localidad")));
            comprobante.getEmisor().getDomicilioFiscal().setReferencia(trimToNull((String) data.get("referencia")));
            comprobante.getEmisor().getDomicilioFiscal().setMunicipio(trimToNull((String) data.get("municipio")));
            comprobante.getEmisor().getDomicilioFiscal().setEstado(trimToNull((String) data.get("estado")));
            comprobante.getEmisor().getDomicilioFiscal().setPais(trimToNull((String) data.get("pais")));
            comprobante.getEmisor().getDomicilioFiscal().setCodigoPostal(trimToNull((String) data.get("codigoPostal")));
            if (sucursal != null) {
                // ExpedidoEn is built from the branch only outside payroll. Each of its fields is
                // trimmed to null on its own, like the fiscal address above.
                comprobante.getEmisor().setExpedidoEn(DomicilioCFDI.expedidoEn());
                comprobante.getEmisor().getExpedidoEn().setCalle(trimToNull(sucursal.getCalle()));
                comprobante.getEmisor().getExpedidoEn().setExterior(trimToNull(sucursal.getExterior()));
                comprobante.getEmisor().getExpedidoEn().setInterior(trimToNull(sucursal.getInterior()));
                comprobante.getEmisor().getExpedidoEn().setColonia(trimToNull(sucursal.getColonia()));
                comprobante.getEmisor().getExpedidoEn().setLocalidad(trimToNull(sucursal.getLocalidad()));
                comprobante.getEmisor().getExpedidoEn().setReferencia(trimToNull(sucursal.getReferencia()));
                comprobante.getEmisor().getExpedidoEn().setMunicipio(trimToNull(sucursal.getMunicipio()));
                comprobante.getEmisor().getExpedidoEn().setEstado(trimToNull(sucursal.getEstado()));
                comprobante.getEmisor().getExpedidoEn().setPais(trimToNull(sucursal.getPais()));
                comprobante.getEmisor().getExpedidoEn().setCodigoPostal(trimToNull(sucursal.getCodigoPostal()));
            }
        }


        //preparing RECEPTOR block
        comprobante.setReceptor(new ReceptorCFDI());
        // Receptor RFC and name are copied without trimming, in both modes, unlike the address
        // fields below.
        comprobante.getReceptor().setRfc(dto.getPersonaRfc());
        comprobante.getReceptor().setNombre(dto.getPersonaNombre());
        if (!nomina) {
            if (domicilioReceptor != null) {
                // Each address field is trimmed to null independently, so a partly filled address
                // yields a Domicilio that holds only its non-blank fields.
                comprobante.getReceptor().setDomicilio(DomicilioCFDI.domicilio());
                comprobante.getReceptor().getDomicilio().setCalle(trimToNull(domicilioReceptor.getCalle()));
                comprobante.getReceptor().getDomicilio().setExterior(trimToNull(domicilioReceptor.getExterior()));
                comprobante.getReceptor().getDomicilio().setInterior(trimToNull(domicilioReceptor.getInterior()));
                comprobante.getReceptor().getDomicilio().setColonia(trimToNull(domicilioReceptor.getColonia()));
                comprobante.getReceptor().getDomicilio().setLocalidad(trimToNull(domicilioReceptor.getLocalidad()));
                comprobante.getReceptor().getDomicilio().setReferencia(trimToNull(domicilioReceptor.getReferencia()));
                comprobante.getReceptor().getDomicilio().setMunicipio(trimToNull(domicilioReceptor.getMunicipio()));
                comprobante.getReceptor().getDomicilio().setEstado(trimToNull(domicilioReceptor.getEstado()));
                comprobante.getReceptor().getDomicilio().setPais(trimToNull(domicilioReceptor.getPais()));
                comprobante.getReceptor().getDomicilio().setCodigoPostal(trimToNull(domicilioReceptor.getCodigoPostal()));
            }
        }

        //preparando block de conceptos (partidas)
        comprobante.setConceptos(new ArrayList());
        // One concept is added per partida, in list order, so the concept order in the XML follows
        // the order of the "partidas" list.
        for (PartidaIngresoDto par : partidas) {
            ConceptoCFDI con = new ConceptoCFDI();
            // The quantity is stored through setRate on the concept model. Both toIngresoDto and
            // toEgresoDto read it back from getRate into cantidad, so the two sides must keep
            // using the same accessor pair.
            con.setRate(ConstantsHolder.SixDecimalFormat.format(par.getCantidad()));
            con.setUnidad(par.getUnidad());
            // The partida code becomes NoIdentificacion. toEgresoDto reads it back into the
            // partida code, while toIngresoDto sets the code to null and drops it.
            con.setNoIdentificacion(par.getCodigo());
            con.setDescripcion(par.getDescripcion());
            // Unit cost and amount are formatted without a null guard, so every partida must carry
            // both values.
            con.setValorUnitario(ConstantsHolder.SixDecimalFormat.format(par.getCostoUnitario()));
            con.setImporte(ConstantsHolder.SixDecimalFormat.format(par.getImporte()));
            // The factor slot carries the predial account. It is set here only for a non-blank
            // account, and both reverse conversions copy getFactor into inmueblePredial.
            con.setFactor(null);
            // The predial account and concept complement are cleared first. A concept then gets
            // them only when the partida has a non-blank predial account or an ieduId above zero.
            con.setComplemento((ComplementoConceptoCFDI) null);
            if (isNotBlank(par.getInmueblePredial())) {
                con.setFactor(par.getInmueblePredial());
            }
            // An ieduId above zero loads the education record through "ieduDao". The iedu
            // namespace is added again for every such partida.
            if (par.getIeduId() > 0) {
                // The education record returned by findById is used directly, so the id must exist
                // in the store behind "ieduDao".
                IeduDto iedu = ((IeduDao) data.get("ieduDao")).findById(par.getIeduId());
                comprobante.addNamespace("iedu", "http://www.sat.gob.mx/iedu", "http://www.sat.gob.mx/sitio_internet/cfd/iedu/iedu.xsd");
                SchoolComplement schoolComplement = new SchoolComplement();
                // Student name, CURP, level and authorization are copied as stored. Only the payer
                // RFC is trimmed to null, so a blank payer RFC is left out.
                schoolComplement.setStudentName(iedu.getAlumno());
                schoolComplement.setCurp(iedu.getCurp());
                schoolComplement.setEducationLevel(iedu.getNivelEducativo());
                schoolComplement.setRvoeAuthorization(iedu.getRvoe());
                schoolComplement.setPayerRfc(trimToNull(iedu.getRfcPago()));
                con.setComplemento(new ComplementoConceptoCFDI());
                con.getComplemento().setSchoolComplement(schoolComplement);
            }
            // The concept is added only after its optional complement is attached, so the list
            // only ever holds finished concepts.
            comprobante.getConceptos().add(con);
        }

        // The complement container is created in both modes, so donat, implocal and nomina12 can
        // be attached to it without further checks. When none applies, it stays empty.
        comprobante.setComplemento(new ComplementoCFDI());
        if (!nomina) {
            // Outside payroll the federal tax block is always present, even when the tax list is
            // empty. In that case only its lists and totals stay null.
            comprobante.setImpuestos(new ImpuestosCFDI());
            // The federal totals stay null until the first matching tax, so
            // TotalImpuestosRetenidos or TotalImpuestosTrasladados is left out entirely when there
            // is no tax of that kind, not written as zero.
            BigDecimal totRetenidos = null;
            BigDecimal totTraslados = null;
            // The first pass only records whether a local tax exists. Local nodes are built in a
            // second pass over the same list, after the implocal complement has been created.
            boolean locales = false;
            for (CfdiImpuestoDto imp : impuestos) {
                if (!imp.isLocal()) {
                    // Federal tax codes are reduced to letters only. Local taxes later keep their
                    // siglas exactly as stored.
                    String siglas = FormUtils.lettersOnly(imp.getSiglas());
                    // The tipo is compared with the exact literals "Retension" and "Traslado". Any
                    // other value adds nothing to the block. The same literals are written as "t"
                    // in the tax JSON that toIngresoDto and toEgresoDto produce.
                    if ("Retension".equals(imp.getTipo())) {
                        if (comprobante.getImpuestos().getRetenciones() == null) {
                            comprobante.getImpuestos().setRetenciones(new ArrayList());
                        }
                        // A federal retention carries only the tax code and the amount. Unlike a
                        // transfer, it has no rate.
                        RetencionCFDI rci = new RetencionCFDI();
                        rci.setImpuesto(siglas);
                        rci.setImporte(ConstantsHolder.SixDecimalFormat.format(imp.getValor()));
                        comprobante.getImpuestos().getRetenciones().add(rci);
                        if (totRetenidos == null) {
                            totRetenidos = ZERO;
                        }
                        // Example: retentions of 100 and 50 bring totRetenidos to 150, which is
                        // then written with SixDecimalFormat as TotalImpuestosRetenidos.
                        totRetenidos = bgAdd(totRetenidos, imp.getValor());
                    }
                    if ("Traslado".equals(imp.getTipo())) {
                        if (comprobante.getImpuestos().getTraslados() == null) {
                            comprobante.getImpuestos().setTraslados(new ArrayList());
                        }
                        TrasladoCFDI tci = new TrasladoCFDI();
                        tci.setImpuesto(siglas);
                        // A transfer writes the tax percentage as its rate, so porcentaje must be
                        // set for every federal transfer.
                        tci.setTasa(ConstantsHolder.SixDecimalFormat.format(imp.getPorcentaje()));
                        tci.setImporte(ConstantsHolder.SixDecimalFormat.format(imp.getValor()));
                        comprobante.getImpuestos().getTraslados().add(tci);
                        if (totTraslados == null) {
                            totTraslados = ZERO;
                        }
                        // Transfers accumulate separately from retentions. A tax whose tipo
                        // matches neither literal touches neither total.
                        totTraslados = NumericUtils.bgAdd(totTraslados, imp.getValor());
                    }
                } else {
                    // A local tax is skipped in this pass and only raises the flag that triggers
                    // the second pass.
                    locales = true;
                }
            }
            // Each total is formatted only when at least one tax of that kind was seen. Otherwise
            // the attribute is null.
            comprobante.getImpuestos().setTotalImpuestosRetenidos(totRetenidos != null ? ConstantsHolder.SixDecimalFormat.format(totRetenidos) : null);
            comprobante.getImpuestos().setTotalImpuestosTrasladados(totTraslados != null ? ConstantsHolder.SixDecimalFormat.format(totTraslados) : null);
            // The implocal complement and its namespace are added only when at least one local tax
            // exists. Unlike the federal totals, its two totals start at zero and are always
            // written.
            if (locales) {
                comprobante.addNamespace("implocal", "http://www.sat.gob.mx/implocal", "http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd");
                ImpuestosLocales implocal = new ImpuestosLocales();
                // The implocal object is attached before it is filled, so the loop below adds its
                // nodes to the instance already held by the complement.
                comprobante.getComplemento().setImpuestosLocales(implocal);
                // These totals start at zero here, so the null checks below never change them.
                BigDecimal totRet = ZERO;
                BigDecimal totTra = ZERO;
                // Second pass over the same list, keeping only local taxes. It uses the same tipo
                // literals as the federal pass.
                for (CfdiImpuestoDto impl : impuestos) {
                    if (impl.isLocal()) {
                        if ("Retension".equals(impl.getTipo())) {
                            if (implocal.getRetenciones() == null) {
                                implocal.setRetenciones(new ArrayList());
                            }
                            RetencionLocal rl = new RetencionLocal();
                            // Local tax names keep their stored siglas. Both local kinds carry a
                            // rate, unlike federal retentions.
                            rl.setImpuesto(impl.getSiglas());
                            rl.setTasa(ConstantsHolder.SixDecimalFormat.format(impl.getPorcentaje()));
                            rl.setImporte(ConstantsHolder.SixDecimalFormat.format(impl.getValor()));
                            implocal.getRetenciones().add(rl);
                            if (totRet == null) {
                                totRet = ZERO;
                            }
                            totRet = NumericUtils.bgAdd(totRet, impl.getValor());
                        }
                        if ("Traslado".equals(impl.getTipo())) {
                            if (implocal.getTraslados() == null) {
                                implocal.setTraslados(new ArrayList());
                            }
                            TrasladoLocal tl = new TrasladoLocal();
                            tl.setImpuesto(impl.getSiglas());
                            tl.setTasa(ConstantsHolder.SixDecimalFormat.format(impl.getPorcentaje()));
                            tl.setImporte(ConstantsHolder.SixDecimalFormat.format(impl.getValor()));
                            implocal.getTraslados().add(tl);
                            if (totTra == null) {
                                totTra = ZERO;
                            }
                            totTra = NumericUtils.bgAdd(totTra, impl.getValor());
                        }
                    }
                }
                // Example: local transfers of 30 and 20 with no local retentions write
                // TotalTraslados from 50 and TotalRetenciones from zero.
                implocal.setTotalRetenciones(ConstantsHolder.SixDecimalFormat.format(totRet));
                implocal.setTotalTraslados(ConstantsHolder.SixDecimalFormat.format(totTra));
            }
        }//end-imps
        // The donat complement does not depend on payroll mode. It is added whenever the "donat"
        // key holds a value.
        if (data.get("donat") != null) {
            // The value must be a DonatariaDto. Its authorization number and legend are copied as
            // stored, without trimming.
            DonatariaDto dto22 = (DonatariaDto) data.get("donat");
            comprobante.addNamespace("donat", "http://www.sat.gob.mx/donat", "http://www.sat.gob.mx/sitio_internet/cfd/donat/donat11.xsd");
            Donatarias donat = new Donatarias();
            comprobante.getComplemento().setDonatarias(donat);
            donat.setNoAutorizacion(dto22.getNoAutorizacion());
            // The authorization date is formatted with FormatUtils.SimpleDateFormatGuion. The
            // payroll dates below use LocalDateUtils.SimpleDateFormatGuion on LocalDate values
            // instead.
            donat.setFechaAutorizacion(FormatUtils.SimpleDateFormatGuion.format(dto22.getFechaAutorizacion()));
            donat.setLeyenda(dto22.getLeyenda());
        }
        if (nomina) {
            // These three services are read only in payroll mode, so a non-payroll call does not
            // need to supply them.
            PropertyStore confDao = (PropertyStore) data.get("confDao");
            PayrollEmployeeService empleadoNominaDao = (PayrollEmployeeService) data.get("empleadoNominaDao");
            PayrollEntryService nominaDao = (PayrollEntryService) data.get("nominaDao");
            // The payroll header supplies the id for the perception, deduction, disability and
            // overtime lookups, plus every date and salary figure written below.
            NominaDto nomina2 = (NominaDto) data.get("nomina");

            // The employee is found by the invoice's persona id. The rest of the payroll block
            // expects this lookup to return a record.
            EmpleadoNominaDto empleadoDto = empleadoNominaDao.findOne(CollectionUtils.toList(eq("e.persona_id", dto.getPersonaId())));
            final String regimenContribuyente = (String) data.get("regimenFiscal");
            // The regime must exist in the tax regime catalog before anything payroll-related is
            // built. In payroll mode the emisor regime is later set from the validated value, not
            // the raw one.
            Assert.notNull(TaxRegimeCatalog.catalog.find(regimenContribuyente),
                        "El régimen del contribuyente no fué encontrado, debe actualizarlo en Empresa->Configuración->Datos Fiscales");

            // Stays null when the employee has no employer registration. It is used only in the
            // salary-regime receptor block, where validateCatalog checks it against the risk class
            // registry.
            String claseRiesgo = null;
            // A risk class is needed only when the employee has an employer registration. The
            // registration must be a key of the "__070__" JSON configuration, and its entry must
            // hold a non-blank "clase_riesgo". Otherwise Spring's Assert throws
            // IllegalArgumentException with the given message.
            if (StringUtils.trimToNull(empleadoDto.getRegistroPatronal()) != null) {
                // The configuration maps employer registration strings to objects. The checks
                // below walk from the registration entry to its "clase_riesgo" text, and each
                // missing step fails with its own message.
                JSONObject ji = confDao.getJsonObject("__070__");
                Assert.isTrue(ji.has(empleadoDto.getRegistroPatronal()), "No se ha establecido el registro patronal del empleado");
                JSONObject ri = ji.getJSONObject(empleadoDto.getRegistroPatronal());
                Assert.isTrue(ri.has("clase_riesgo"), "No se ha establecido la configuración de la clase del seguro de riesgo");
                claseRiesgo = StringUtils.trimToNull(ri.getString("clase_riesgo"));
                Assert.hasText(claseRiesgo, "No se ha establecido la clase del seguro de riesgo");
            }
            // The four detail lists are read by the id of the NominaDto under "nomina". The extras
            // map below is read by the invoice DTO's nominaId instead.
            List<PercepcionDto> salaries = nominaDao.findPerceptions(nomina2.getId());
            List<DeduccionDto> degrees = nominaDao.findDeductions(nomina2.getId());
            List<IncapacidadDto> sicketPays = nominaDao.findDisabilities(nomina2.getId());
            List<HoraExtraDto> extraTimes = nominaDao.findOvertime(nomina2.getId());
            // Collects the perceptions diverted to OtrosPagos. The perception loop fills it and
            // the OtrosPagos section consumes it afterwards, so the perception section must run
            // first.
            final List<PercepcionDto> exeptionPerceptions = new ArrayList<>(); //to be converted to otrosPagos

            // The extras map is consulted only for the employment subsidy, under the "SubEmpl"
            // key, and that value is read as a string.
            final Map entryMetadata = nominaDao.getPayrollExtras(dto.getNominaId());

            // The payroll state comes from the branch where the employee worked when a sucursal is
            // given, and from the fiscal address "estado" otherwise. The value must be a key of
            // the Mexican state catalog, and its name is what the receptor gets as ClaveEntFed.
            String estadoNomina = null;
            if (sucursal != null) {
                // find returns null for a state code that is not in the catalog, and the assertion
                // then turns that into an IllegalArgumentException with the message shown.
                NamedDescription estadoField = GeographyCatalog.mexicanStatesCatalog().find(sucursal.getEstado());
                Assert.notNull(estadoField, "El estado en la sucursal donde laboró el empleado no coincide con alguno en el catálogo del SAT, edite la sucursal y asigne el estado");
                estadoNomina = estadoField.getName();
            } else {
                NamedDescription estadoField = GeographyCatalog.mexicanStatesCatalog().find((String) data.get("estado"));
                Assert.notNull(estadoField, "El estado en el domicilio fiscal no coincide con alguno en el catálogo del SAT, edite el estado en Empresa->Configuraciones->Datos Fiscales");
                estadoNomina = estadoField.getName();
            }

            // The nomina12 namespace is declared only here, so non-payroll comprobantes never
            // carry it.
            comprobante.addNamespace("nomina12", "http://www.sat.gob.mx/nomina12", "http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina12.xsd");
            // In payroll mode the regime written earlier is replaced by the value that
            // validateCatalog returns, so an unknown regime fails the build instead of being
            // written.
            comprobante.getEmisor().setRegimenFiscal(ConstantsHolder.validateCatalog(TaxRegimeCatalog.catalog, regimenContribuyente, "Nomina12.Emisor.RegimenFiscal"));

            Nomina12 nom12 = new Nomina12();
            // The complement list always holds exactly this one Nomina12, which is filled in place
            // below.
            comprobante.getComplemento().setNominas12(CollectionUtils.toList(nom12));
            nom12.setTipoNomina(ConstantsHolder.validateCatalog(PayrollTypeCatalog.catalog, nomina2.getTipo(), "Nomina12.TipoNomina"));
            // Payment, start and end dates are LocalDate values. They are formatted with the same
            // LocalDateUtils pattern that toIngresoDto uses to parse them back.
            nom12.setFechaPago(nomina2.getFechaPago().format(LocalDateUtils.SimpleDateFormatGuion));

            nom12.setFechaInicialPago(nomina2.getFechaInicialPago().format(LocalDateUtils.SimpleDateFormatGuion));
            nom12.setFechaFinalPago(nomina2.getFechaFinalPago().format(LocalDateUtils.SimpleDateFormatGuion));
            // validateNumber checks the paid days before they are written and labels any failure
            // with the attribute name.
            nom12.setNumDiasPagados(ConstantsHolder.validateNumber(nomina2.getDiasPagados(), "Nomina12.NumDiasPagados"));

            //emisor
            nom12.setEmisor(new Emisor());
            // A 13-character RFC belongs to an individual taxpayer. Only then is the emisor CURP
            // required, taken from the "curp" key.
            if (comprobante.getEmisor().getRfc().length() == 13) {
                nom12.getEmisor().setCurp(ConstantsHolder.requireText((String) data.get("curp"), "Nomina12.Emisor.Curp"));
            }
            // The employer registration is required and written only when the employee's regime is
            // a salary regime.
            if (PerceptionTypeCatalog2.isSalary(empleadoDto.getRegimenFiscal())) {
                nom12.getEmisor().setRegistroPatronal(ConstantsHolder.requireText(empleadoDto.getRegistroPatronal(), "Nomina12.Emisor.RegistroPatronal"));
            }

            //receptor
            nom12.setReceptor(new ReceptorNomina12());
            // The employee CURP is required in every regime. Contract type and regime are
            // validated against their catalogs, and each failing check reports the label passed
            // with it.
            nom12.getReceptor().setCurp(ConstantsHolder.requireText(empleadoDto.getPersonaCurp(), "Nomina12.Receptor.Curp"));
            nom12.getReceptor().setTipoContrato(ConstantsHolder.validateCatalog(ContractTypeCatalog.contracts, empleadoDto.getTipoContrato(), "Nomina12.Receptor.TipoContrato"));
            nom12.getReceptor().setTipoRegimen(ConstantsHolder.validateCatalog(PerceptionTypeCatalog2.catalog, empleadoDto.getRegimenFiscal(), "Nomina12.Receptor.TipoRegimen"));
            // The employee number is written through formatInt. toIngresoDto parses it back with
            // Integer.parseInt and falls back to its digits only.
            nom12.getReceptor().setNumEmpleado(ConstantsHolder.formatInt(empleadoDto.getNumero(), "Nomina12.Receptor.NumEmpleado"));
            // Department and position use the plain format helper and are not required.
            nom12.getReceptor().setDepartamento(ConstantsHolder.format(empleadoDto.getDepartamento()));
            nom12.getReceptor().setPuesto(ConstantsHolder.format(empleadoDto.getPuesto()));
            // Only an ordinary payroll uses the employee's periodicity, and a "Decenal"
            // periodicity is still sent as "other periodicity". Any other payroll type always uses
            // "other periodicity".
            if (PayrollTypeCatalog.ordinary.getDescription().equals(nomina2.getTipo())) {
                if ("Decenal".equals(empleadoDto.getPeriodicidad())) {
                    nom12.getReceptor().setPeriodicidadPago(PeriodicityCatalog.OTRA_PERIODICIDAD.getName());
                } else {
                    nom12.getReceptor().setPeriodicidadPago(ConstantsHolder.validateCatalog(PeriodicityCatalog.catalog, empleadoDto.getPeriodicidad(), "Nomina12.Receptor.Periodicidad"));
                }
            } else {
                nom12.getReceptor().setPeriodicidadPago(PeriodicityCatalog.OTRA_PERIODICIDAD.getName());
            }

            // The bank, and further down the workday type, are checked against their catalogs with
            // a null label instead of an attribute name.
            nom12.getReceptor().setBanco(ConstantsHolder.validateCatalog(BankCatalog.catalog, empleadoDto.getBanco(), null));
            nom12.getReceptor().setCuentaBancaria(ConstantsHolder.format(empleadoDto.getClabe()));
            // The state name resolved earlier, from either the branch or the fiscal address.
            nom12.getReceptor().setClaveEntFed(estadoNomina);

            // These receptor fields are written only for salary regimes, and each required one
            // throws when it is missing or invalid. The risk class comes from the configuration
            // lookup done earlier.
            if (PerceptionTypeCatalog2.isSalary(empleadoDto.getRegimenFiscal())) {
                // The start of employment is formatted through formatLocalDate, and the attribute
                // label is used for errors. toIngresoDto parses it back with the same dash
                // pattern.
                nom12.getReceptor().setFechaInicioRelLaboral(ConstantsHolder.formatLocalDate(empleadoDto.getFechaIngreso(), "Nomina12.Receptor.FechaInicioRelacionLaboral"));
                nom12.getReceptor().setNumSeguridadSocial(ConstantsHolder.requireText(empleadoDto.getImss(), "Nomina12.Receptor.NumSeguridadSocial"));
                nom12.getReceptor().setAntiguedad(ConstantsHolder.formatDecimal(nomina2.getAntiguedad()));
                // Union membership is written as the literal "Sí" or "No". toIngresoDto does not
                // read it back and always stores false.
                nom12.getReceptor().setSindicalizado(empleadoDto.isSindicalizado() ? "Sí" : "No");
                nom12.getReceptor().setTipoJornada(ConstantsHolder.validateCatalog(WorkdayTypeCatalog.catalog, empleadoDto.getJornada(), null));
                // claseRiesgo is null here when the employee has no employer registration, and
                // validateCatalog then receives that null for RiesgoPuesto.
                nom12.getReceptor().setRiesgoPuesto(ConstantsHolder.validateCatalog(RiesgoClaseRegistry.INSTANCE, claseRiesgo, "Nomina12.Receptor.RiesgoPuesto"));
                // Both salary figures go through checkAmount before formatAmount, the same pairing
                // used for every computed amount below.
                nom12.getReceptor().setSalarioBaseCotApor(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(nomina2.getSalarioBaseCotizacion()), "Nomina12.Receptor.SBC"));
                nom12.getReceptor().setSalarioDiarioIntegrado(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(nomina2.getSalarioDiarioIntegrado()), "Nomina12.Receptor.SDI"));
            }

            // The three grand totals start at zero and are formatted unconditionally at the end. A
            // payroll with no perceptions, deductions or other payments therefore still writes all
            // three, as zero.
            BigDecimal totalPercepciones = ZERO;
            BigDecimal totalDeducciones = ZERO;
            BigDecimal totalOtrosPagos = ZERO;

            // PERCEPCIONES
            if (salaries.size() > 0) {
                // Percepciones is created as soon as the list is non-empty, even if every entry is
                // later diverted to OtrosPagos. In that case it holds no nodes and zero totals.
                nom12.setPercepciones(new Percepciones());
                nom12.getPercepciones().setPercepciones(new ArrayList());
                // Taxed and exempt totals accumulate over written perceptions only. The three
                // source totals split the same amounts by perception kind.
                BigDecimal totalPercepcionesGravado = ZERO;
                BigDecimal totalPercepcionesExento = ZERO;
                BigDecimal totalSourceOther = ZERO;
                BigDecimal totalSourceSeparacion = ZERO;
                BigDecimal totalSourceJubilacion = ZERO;
                for (PercepcionDto perc : salaries) {

                    // Perceptions whose SAT code is an operation payment are not written as
                    // Percepcion nodes. They are set aside for OtrosPagos, so they count toward
                    // neither the percepcion totals nor TotalPercepciones.
                    if (PerceptionTypeCatalog.isOperationPayment(perc.getSatClave())) {
                        exeptionPerceptions.add(perc);
                        continue;
                    }
                    Percepcion percepcion = new Percepcion();
                    // The SAT code is validated against the operation catalog. The returned value
                    // becomes TipoPercepcion, and the overtime and bucket checks below compare
                    // against it.
                    percepcion.setTipoPercepcion(ConstantsHolder.validateCatalog(PerceptionTypeCatalog.operationCatalog, perc.getSatClave(), "Nomina12.Percepciones.Percepcion.Tipo"));
                    percepcion.setClave(ConstantsHolder.requireText(perc.getClave(), "Nomina12.Percepciones.Percepcion.Clave"));
                    percepcion.setConcepto(ConstantsHolder.requireText(perc.getDescripcion(), "Nomina12.Percepciones.Percepcion.Descripcion"));
                    // Per-perception amounts use formatAmount without checkAmount. The section
                    // totals are checked first.
                    percepcion.setImporteGravado(ConstantsHolder.formatAmount(perc.getImporteGravado(), "Nomina12.Percepciones.Percepcion.ImporteGravado"));
                    percepcion.setImporteExento(ConstantsHolder.formatAmount(perc.getImporteExento(), "Nomina12.Percepciones.Percepcion.ImporteExento"));
                    // Every overtime row of the payroll is attached to each perception of the
                    // overtime type. With no overtime rows, the perception is written without
                    // HorasExtra.
                    if (PerceptionTypeCatalog.overtimePay.getName().equals(percepcion.getTipoPercepcion()) && extraTimes.size() > 0) {
                        // Each overtime perception gets its own new list and its own HorasExtra
                        // objects, so two overtime perceptions each carry a full set of the
                        // payroll's overtime rows.
                        percepcion.setHorasExtra(new ArrayList<>());
                        for (HoraExtraDto he : extraTimes) {
                            final HorasExtra heComp = new HorasExtra();
                            heComp.setDias(ConstantsHolder.formatInt(he.getDias(), "Nomina12.Percepciones.Percepcion.HorasExtra.Dias"));
                            heComp.setTipoHoras(ConstantsHolder.validateCatalog(OvertimeTypeCatalog.catalog, he.getTipo(), "Nomina12.Percepciones.Percepcion.HorasExtra.Tipo"));
                            // Days and hours are written as integers, and the amount is checked
                            // before formatting.
                            heComp.setHorasExtra(ConstantsHolder.formatInt(he.getHoras(), "Nomina12.Percepciones.Percepcion.HorasExtra.Horas"));
                            heComp.setImportePagado(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(he.getImporte()), "Nomina12.Percepciones.Percepcion.HorasExtra.Importe"));
                            percepcion.getHorasExtra().add(heComp);
                        }
                    }

                    // Only perceptions that reach this point are written and counted in the taxed,
                    // exempt and source totals.
                    nom12.getPercepciones().getPercepciones().add(percepcion);
                    totalPercepcionesGravado = bgAdd(totalPercepcionesGravado, perc.getImporteGravado());
                    totalPercepcionesExento = bgAdd(totalPercepcionesExento, perc.getImporteExento());
                    // Each written perception falls in exactly one bucket, with taxed and exempt
                    // amounts added together. Seniority premium, separation payments and
                    // indemnities go to separation. The two pension types go to retirement. Every
                    // other type goes to TotalSueldos.
                    if (PerceptionTypeCatalog.seniorityPremium.getName().equals(percepcion.getTipoPercepcion())
                            || PerceptionTypeCatalog.separationPayments.getName().equals(percepcion.getTipoPercepcion())
                            || PerceptionTypeCatalog.indemnities.getName().equals(percepcion.getTipoPercepcion())) {
                        // bgAdd receives both the taxed and the exempt amount here, so each bucket
                        // holds the full value of the perception.
                        totalSourceSeparacion = bgAdd(totalSourceSeparacion, perc.getImporteGravado(), perc.getImporteExento());
                    } else if (PerceptionTypeCatalog.pensionIncome.getName().equals(percepcion.getTipoPercepcion())
                            || PerceptionTypeCatalog.pensionInstallmentIncome.getName().equals(percepcion.getTipoPercepcion())) {
                        totalSourceJubilacion = bgAdd(totalSourceJubilacion, perc.getImporteGravado(), perc.getImporteExento());
                    } else {
                        totalSourceOther = bgAdd(totalSourceOther, perc.getImporteGravado(), perc.getImporteExento());
                    }
                }//each salary
                // The three source totals are written with a null label, even when they are zero.
                nom12.getPercepciones().setTotalSueldos(ConstantsHolder.formatAmount(totalSourceOther, null));
                nom12.getPercepciones().setTotalSeparacionIndemnizacion(ConstantsHolder.formatAmount(totalSourceSeparacion, null));
                nom12.getPercepciones().setTotalJubilacionPensionRetiro(ConstantsHolder.formatAmount(totalSourceJubilacion, null));
                // TotalGravado and TotalExento are checked before formatting and carry their own
                // attribute labels.
                nom12.getPercepciones().setTotalGravado(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(totalPercepcionesGravado), "Nomina12.Percepciones.TotalGravado"));
                nom12.getPercepciones().setTotalExento(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(totalPercepcionesExento), "Nomina12.Percepciones.TotalExento"));
                // TotalPercepciones is the sum of the three source buckets, so it always equals
                // TotalGravado plus TotalExento. Example: a salary of 1000 taxed and 200 exempt
                // plus an indemnity of 500 exempt gives TotalSueldos 1200,
                // TotalSeparacionIndemnizacion 500, TotalGravado 1000, TotalExento 700 and
                // TotalPercepciones 1700.
                totalPercepciones = bgAdd(totalSourceOther, totalSourceSeparacion, totalSourceJubilacion);
            }

            // DEDUCCIONES
            if (degrees.size() > 0) {
                // Deducciones is created only when the payroll has at least one deduction row.
                nom12.setDeducciones(new Deducciones());
                nom12.getDeducciones().setDeducciones(new ArrayList());
                // totalIsr and totalOtras split the same per-deduction sums by type, so together
                // they always equal TotalDeducciones.
                BigDecimal totalOtras = ZERO;
                BigDecimal totalIsr = ZERO;
                for (DeduccionDto deduccion : degrees) {
                    // A payroll deduction has a single Importe, which is the sum of the exempt and
                    // taxed parts. Example: 150 exempt plus 50 taxed gives Importe 200.
                    BigDecimal taxes = NumericUtils.bgAdd(deduccion.getImporteExento(), deduccion.getImporteGravado());
                    Deduccion deduccionComp = new Deduccion();
                    // The SAT code is validated against the deduction registry. The returned value
                    // is what the ISR comparison below uses.
                    deduccionComp.setTipoDeduccion(ConstantsHolder.validateCatalog(PayrollConceptCatalog.DEDUCTION_REGISTRY, deduccion.getSatClave(), "Nomina12.Deducciones.Deduccion.Tipo"));
                    deduccionComp.setClave(ConstantsHolder.requireText(deduccion.getClave(), "Nomina12.Deducciones.Deduccion.Clave"));
                    deduccionComp.setConcepto(ConstantsHolder.requireText(deduccion.getDescripcion(), "Nomina12.Deducciones.Deduccion.Descripcion"));
                    deduccionComp.setImporte(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(taxes), "Nomina12.Deducciones.Deduccion.Importe"));
                    nom12.getDeducciones().getDeducciones().add(deduccionComp);
                    // Only deductions of the ISR type feed TotalImpuestosRetenidos; every other
                    // type feeds TotalOtrasDeducciones. Both totals are always written, even when
                    // they are zero.
                    if (PayrollConceptCatalog.ISR.getName().equals(deduccionComp.getTipoDeduccion())) {
                        totalIsr = bgAdd(totalIsr, taxes);
                    } else {
                        totalOtras = bgAdd(totalOtras, taxes);
                    }
                }
                nom12.getDeducciones().setTotalOtrasDeducciones(ConstantsHolder.formatAmount(totalOtras, null));
                nom12.getDeducciones().setTotalImpuestosRetenidos(ConstantsHolder.formatAmount(totalIsr, null));

                // Example: an ISR deduction of 300 and one deduction of another type for 200 give
                // TotalImpuestosRetenidos 300, TotalOtrasDeducciones 200 and TotalDeducciones 500.
                totalDeducciones = bgAdd(totalOtras, totalIsr);
            }

            //OTROS PAGOS
            if (exeptionPerceptions.size() > 0) {
                // OtrosPagos exists only when at least one perception was diverted. The list keeps
                // the perceptions' original order.
                nom12.setOtrosPagos(new ArrayList());

                for (PercepcionDto except : exeptionPerceptions) {
                    // An other payment has a single amount, which is the sum of the exempt and
                    // taxed parts of the diverted perception.
                    BigDecimal totalImporte = bgAdd(except.getImporteExento(), except.getImporteGravado());
                    OtroPago otroPago = new OtroPago();
                    // The OtroPago type comes from converting the perception's SAT code.
                    // toIngresoDto reverses this with PerceptionTypeCatalog.toOperationCode.
                    otroPago.setTipoOtroPago(PerceptionTypeCatalog.toBaseCode(except.getSatClave()));
                    // Clave and concepto are required, as they are for ordinary perceptions. Each
                    // missing one reports its own OtroPago label.
                    otroPago.setClave(ConstantsHolder.requireText(except.getClave(), "Nomina12.OtrosPagos.OtroPago.Clave"));
                    otroPago.setConcepto(ConstantsHolder.requireText(except.getDescripcion(), "Nomina12.OtrosPagos.OtroPago.Descripcion"));
                    otroPago.setImporte(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(totalImporte), "Nomina12.OtrosPagos.OtroPago.Importe"));
                    nom12.getOtrosPagos().add(otroPago);

                    // An employment subsidy payment must have a "SubEmpl" entry in the payroll
                    // metadata, which becomes SubsidioCausado. Without that entry the whole build
                    // fails. A balance compensation payment always fails the build.
                    if (OtherPaymentTypeCatalog.employmentSubsidy.getName().equals(otroPago.getTipoOtroPago())) {
                        if (entryMetadata.containsKey("SubEmpl")) {
                            // The metadata value is cast to String and parsed with newBg, so it
                            // must be stored as text, not as a number.
                            BigDecimal subsidio = NumericUtils.newBg((String) entryMetadata.get("SubEmpl"));
                            otroPago.setSubsidio(new SubsidioAlEmpleo());
                            otroPago.getSubsidio().setSubsidioCausado(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(subsidio), "Nomina12.OtrosPagos.OtroPago.Subsidio.Importe"));
                        } else {
                            throw new RuntimeException("El subsidio causado no existe como metadato");
                        }
                    } else if (OtherPaymentTypeCatalog.balanceCompensation.getName().equals(otroPago.getTipoOtroPago())) {
                        throw new RuntimeException("No soportado aplicar saldo a favor por compensación anual");
                    }
                    // TotalOtrosPagos adds the exempt and taxed amounts of every set-aside
                    // perception, including the employment subsidy.
                    totalOtrosPagos = bgAdd(totalOtrosPagos, totalImporte);
                }
            }

            //INCAPACIDADES
            if (sicketPays.size() > 0) {
                // One Incapacidad node is written per disability row, in row order.
                nom12.setIncapacidades(new ArrayList());
                for (IncapacidadDto sp : sicketPays) {
                    Incapacidad incapacidad = new Incapacidad();
                    incapacidad.setDiasIncapacidad(ConstantsHolder.formatInt(sp.getDias(), "Nomina12.Incapacidades.Incapacidad.Dias"));
                    // The disability type is normalized with normalizeCode before the catalog
                    // check. The reverse conversion applies the same normalizeCode to the type it
                    // reads.
                    incapacidad.setTipoIncapacidad(ConstantsHolder.validateCatalog(CatalogoTipoIncapacidad.tipos, ConstantsHolder.normalizeCode(sp.getTipo()), "Nomina12.Incapacidades.Incapacidad.Tipo"));
                    // The disability amount comes from the row's descuento field.
                    incapacidad.setImporteMonetario(ConstantsHolder.formatAmount(ConstantsHolder.checkAmount(sp.getDescuento()), "Nomina12.Incapacidades.Incapacidad.Importe"));
                    nom12.getIncapacidades().add(incapacidad);
                }
            }

            // The grand totals are formatted with a null label, after all sections have run.
            nom12.setTotalPercepciones(ConstantsHolder.formatAmount(totalPercepciones, null));
            nom12.setTotalDeducciones(ConstantsHolder.formatAmount(totalDeducciones, null));
            nom12.setTotalOtrosPagos(ConstantsHolder.formatAmount(totalOtrosPagos, null));
        }
        // Signing comes last because the original string is built from the whole comprobante. Any
        // node set after this call would leave the sello out of step with the content. With no
        // private key the comprobante is returned unsigned and no sello is set.
        if (pkey != null) {
            // CertificateUtils.signSha1 signs the original string of the finished comprobante with
            // the given key, and the result becomes the sello.
            comprobante.setSello(CertificateUtils.signSha1(CfdiXml.cadenaOriginal(comprobante), pkey));
        }
        // The caller receives the same object that was filled above. Nothing is copied.
        return comprobante;
    }

    /**
     * Builds an income DTO from a stamped comprobante. Database ids are set to zero, status to
     * "Pendiente", and for payroll receipts the employee, payroll, perception, deduction,
     * disability and overtime data are rebuilt from the payroll complement.
     */
    public static FacturacionIngresoDto toIngresoDto(ComprobanteCFDI32 cfd) {
        // A null argument is rejected at once with an explicit NullPointerException.
        if (cfd == null) {
            throw new NullPointerException("cfd is null");
        }
        // Category precedence runs from weakest to strongest. The comprobante type sets the base:
        // "egreso" is a credit note, "traslado" is Traslado, anything else is Factura. A donat or
        // payroll complement overrides it. Any concept with an education complement overrides
        // everything, so a payroll receipt holding a school concept is filed under "Escuelas".
        String categoria = "Factura";
        // The comprobante type is compared with lowercase literals, so any other spelling falls
        // through to "Factura".
        if ("egreso".equals(cfd.getTipoDeComprobante())) {
            categoria = "Nota de Crédito";
        } else if ("traslado".equals(cfd.getTipoDeComprobante())) {
            categoria = "Traslado";
        }
        if (cfd.getComplemento() != null) {
            // A donat complement takes precedence over payroll when both are present.
            if (cfd.getComplemento().getDonatarias() != null) {
                categoria = "Donativo";
            } else if (cfd.getComplemento().getNominas() != null || cfd.getComplemento().getNominas12() != null) {
                categoria = "Nómina";
            }
        }
        // The concept scan stops at the first school complement, because any single one decides
        // the category.
        for (ConceptoCFDI con : cfd.getConceptos()) {
            if (con.getComplemento() != null && con.getComplemento().getSchoolComplement() != null) {
                categoria = "Escuelas";
                break;
            }
        }

        // Fields with no counterpart in the XML are set explicitly to zero, null or empty, so
        // every field of the new DTO has a known value.
        FacturacionIngresoDto dto = new FacturacionIngresoDto();
        dto.setModalidad("CFDI");
        dto.setPersonaId(0);
        dto.setUso(null);
        dto.setCategoria(categoria);
        dto.setStatus("Pendiente");
        // Dates and amounts are parsed back with the same SAT timestamp and six-decimal formats
        // that buildComprobante uses to write them.
        dto.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfd.getFecha()));
        // No cancellation date is derived from the XML.
        dto.setFechaCancelacion(null);
        // Header text is trimmed to empty, the reverse of the trimToNull used by buildComprobante,
        // so missing attributes come back as "" rather than null.
        dto.setSerie(trimToEmpty(cfd.getSerie()));
        dto.setFolio(trimToEmpty(cfd.getFolio()));
        dto.setFormaPago(trimToEmpty(cfd.getFormaPago()));
        dto.setCondicionesPago(trimToEmpty(cfd.getCondicionesDePago()));
        dto.setTipoComprobante(trimToEmpty(cfd.getTipoDeComprobante()));
        // describeCatalogEntry turns a known code into "name/description". formatPaymentMethods
        // recognizes that form by its '/' and keeps only the first two characters, so the value
        // survives a round trip. For example, "AB" becomes "AB/Some text" here, and later becomes
        // "AB" again.
        dto.setMetodoPago(describeCatalogEntry(trimToEmpty(cfd.getMetodoPago())));
        dto.setCuentaPago(trimToEmpty(cfd.getNumCtaPago()));
        dto.setLugarExpedicion(trimToEmpty(cfd.getLugarExpedicion()));
        // Descuento and tipoCambio are parsed with the same FormatUtils.parse call used for
        // subtotal and total.
        dto.setDescuento(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getDescuento()));
        dto.setMotivoDescuento(trimToEmpty(cfd.getMotivoDescuento()));
        dto.setMoneda(trimToEmpty(cfd.getMoneda()));
        dto.setTipoCambio(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getTipoCambio()));
        dto.setSubtotal(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getSubTotal()));
        dto.setTotal(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getTotal()));
        // The amount in words is left empty.
        dto.setTotalLetra("");
        dto.setConfirmacion(null);
        // The XML, folio range, donation and payroll ids are all zero, and the payroll dates are
        // null even for payroll receipts.
        dto.setXmlId(0);
        // The comprobante must already be stamped. The UUID is read from the TimbreFiscalDigital
        // of the complement with no check.
        dto.setUuid(cfd.getComplemento().getTfd().getUuid());
        dto.setImportado(false);
        dto.setEnviado(null);
        dto.setFoliosCfdiId(0);
        // The emisor certificate number is stored twice: as certificadoEmisor and as noCertificado
        // below.
        dto.setCertificadoEmisor(cfd.getNoCertificado());
        dto.setDonatariaId(0);
        dto.setDonatariaObjetoSocialId(0);
        dto.setNominaId(0);
        dto.setNominaFechaInicialPago(null);
        dto.setNominaFechaFinalPago(null);
        // "extra" holds a JSON object whose "rf" field is the emisor's fiscal regime.
        dto.setExtra(new JSONObject().put("rf", cfd.getEmisor().getRegimenFiscal()).toString());
        // Sello, certificate and origin fields are copied as written. The origin date and amount
        // are parsed back with the formats that buildComprobante uses to write them.
        dto.setSello(cfd.getSello());
        dto.setNoCertificado(cfd.getNoCertificado());
        dto.setCertificado(cfd.getCertificado());
        dto.setFolioFiscalOrig(cfd.getFolioFiscalOrig());
        dto.setSerieFolioFiscalOrig(cfd.getSerieFolioFiscalOrig());
        dto.setFechaFolioFiscalOrig(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfd.getFechaFolioFiscalOrig()));
        dto.setMontoFolioFiscalOrig(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getMontoFolioFiscalOrig()));

        dto.setEmisor(new PersonaDto());
        dto.getEmisor().setNombre(trimToEmpty(cfd.getEmisor().getNombre()));
        // RFCs are copied without trimming, and both CURPs start empty. A payroll complement later
        // fills in the receptor CURP.
        dto.getEmisor().setRfc(cfd.getEmisor().getRfc());
        dto.getEmisor().setCurp("");

        dto.setReceptor(new PersonaDto());
        dto.getReceptor().setNombre(trimToEmpty(cfd.getReceptor().getNombre()));
        dto.getReceptor().setRfc(cfd.getReceptor().getRfc());
        dto.getReceptor().setCurp("");
        // The receptor address is copied field by field without trimming, and only when the XML
        // carries one.
        if (cfd.getReceptor().getDomicilio() != null) {
            dto.setDomicilioReceptor(new DomicilioFiscalDto());
            dto.getDomicilioReceptor().setCalle(cfd.getReceptor().getDomicilio().getCalle());
            dto.getDomicilioReceptor().setExterior(cfd.getReceptor().getDomicilio().getExterior());
            dto.getDomicilioReceptor().setInterior(cfd.getReceptor().getDomicilio().getInterior());
            dto.getDomicilioReceptor().setColonia(cfd.getReceptor().getDomicilio().getColonia());
            dto.getDomicilioReceptor().setLocalidad(cfd.getReceptor().getDomicilio().getLocalidad());
            dto.getDomicilioReceptor().setReferencia(cfd.getReceptor().getDomicilio().getReferencia());
            dto.getDomicilioReceptor().setMunicipio(cfd.getReceptor().getDomicilio().getMunicipio());
            dto.getDomicilioReceptor().setEstado(cfd.getReceptor().getDomicilio().getEstado());
            dto.getDomicilioReceptor().setPais(cfd.getReceptor().getDomicilio().getPais());
            dto.getDomicilioReceptor().setCodigoPostal(cfd.getReceptor().getDomicilio().getCodigoPostal());
        }
        // One partida is added per concept, in document order.
        for (ConceptoCFDI con : cfd.getConceptos()) {
            PartidaIngresoDto p = new PartidaIngresoDto();
            p.setCantidad(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, con.getRate()));
            // NoIdentificacion is not read back here, so income partidas always lose their code.
            p.setCodigo(null);
            p.setUnidad(con.getUnidad());
            p.setDescripcion(con.getDescripcion());
            p.setComentarios(null);
            p.setCostoUnitario(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, con.getValorUnitario()));
            p.setDescuento(null);
            p.setImporte(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, con.getImporte()));
            p.setInmuebleId(0);
            // The factor slot is read back as the predial account, mirroring how buildComprobante
            // writes it.
            p.setInmueblePredial(con.getFactor());
            // The inmueble and education ids are zero. The school complement itself is not turned
            // back into an education record.
            p.setIeduId(0);
            dto.getPartidas().add(p);
        }


        // The tax JSON maps a display name to an entry. The entry holds "s" (the tax name), "pos"
        // (a 1-based insertion order), "por" (the rate), "t" (the type literal), "l" (true for
        // local taxes) and "v" (the accumulated amount). Entries with the same display name are
        // merged and their amounts added.
        JSONObject impuestos = new JSONObject();
        // Federal transfers come first, then federal retentions, then local transfers and local
        // retentions, and this order fixes the "pos" numbering. Example: one transfer followed by
        // one retention gives pos 1 and pos 2.
        if (cfd.getImpuestos() != null && cfd.getImpuestos().getTraslados() != null) {
            // The one-element array only lets the loop walk the single list through a wildcard
            // element type.
            for(List<? extends TaxNode> nodes : new List[]{cfd.getImpuestos().getTraslados()}) {
                for (TaxNode node : nodes) {
                    // The rate is parsed before the key is built, because the transfer display
                    // name includes it.
                    BigDecimal tasa = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getTasa());
                    String nombre = CfdiReportUtils.normalizeTaxName(node.getImpuesto());
                    // Transferred taxes are keyed with their rate, so one tax at two rates gives
                    // two entries. Example: two IVA transfers at different rates give two entries,
                    // while two at the same rate give one entry whose "v" is their sum.
                    String kindName = CfdiReportUtils.taxDisplayName("Traslado", nombre, tasa);
                    BigDecimal total = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                    // The entry is looked up by display name and created on first use. Later nodes
                    // with the same name only add to its "v".
                    JSONObject item = impuestos.optJSONObject(kindName);
                    if (item == null) {
                        item = new JSONObject();
                        item.put("s", nombre);
                        // pos is computed before the new entry is put, so it equals the number of
                        // existing entries plus one.
                        item.put("pos", impuestos.length() + 1);
                        item.put("por", tasa);
                        item.put("t", "Traslado");
                        item.put("l", false);
                        item.put("v", NumericUtils.ZERO);
                        impuestos.put(kindName, item);
                    }
                    item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                }
            }
        }
        // Retention nodes are read through TaxNodeBase, which supplies a name and an amount but no
        // rate.
        if (cfd.getImpuestos() != null && cfd.getImpuestos().getRetenciones() != null) {
            for(List<? extends TaxNodeBase> nodes : new List[]{cfd.getImpuestos().getRetenciones()}) {
                for (TaxNodeBase node : nodes) {

                    String nombre = CfdiReportUtils.normalizeTaxName(node.getImpuesto());
                    // Federal retentions are keyed without a rate and their entry has no "por", so
                    // every retention of one tax merges into a single entry.
                    String kindName = CfdiReportUtils.taxDisplayName("Retension", nombre, (BigDecimal) null);
                    BigDecimal total = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                    JSONObject item = impuestos.optJSONObject(kindName);
                    if (item == null) {
                        item = new JSONObject();
                        item.put("s", nombre);
                        item.put("pos", impuestos.length() + 1);
                        item.put("t", "Retension");
                        item.put("l", false);
                        item.put("v", NumericUtils.ZERO);
                        impuestos.put(kindName, item);
                    }
                    item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                }
            }
        }
        // Local taxes are read only from the implocal complement. A comprobante without a
        // complement skips this section.
        if (cfd.getComplemento() != null) {
            if (cfd.getComplemento().getImpuestosLocales() != null) {
                ImpuestosLocales imp = cfd.getComplemento().getImpuestosLocales();
                if (imp.getTraslados() != null) {
                    for (TaxNode node : imp.getTraslados()) {
                        // The local transfer name is used as written, without normalizeTaxName.
                        // Its key therefore matches a federal entry only when the raw name equals
                        // the normalized one.
                        String nombre = node.getImpuesto();
                        // Local transfers parse rate and amount with FormatUtils. Local retentions
                        // below use ConstantsHolder.parseAmount instead.
                        BigDecimal tasa = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getTasa());
                        String kindName = CfdiReportUtils.taxDisplayName("Traslado", nombre, tasa);
                        BigDecimal total = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                        JSONObject item = impuestos.optJSONObject(kindName);
                        if (item == null) {
                            item = new JSONObject();
                            item.put("s", nombre);
                            item.put("pos", impuestos.length() + 1);
                            item.put("por", tasa);
                            item.put("t", "Traslado");
                            // Local entries set "l" to true, and that flag is what separates them
                            // from federal entries that have the same fields.
                            item.put("l", true);
                            item.put("v", NumericUtils.ZERO);
                            impuestos.put(kindName, item);
                        }
                        item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                    }
                }
                if (imp.getRetenciones() != null) {
                    for (TaxNode node : imp.getRetenciones()) {
                        // Local retentions are parsed with ConstantsHolder.parseAmount rather than
                        // FormatUtils.parse.
                        BigDecimal tasa = ConstantsHolder.parseAmount(node.getTasa());
                        String nombre = CfdiReportUtils.normalizeTaxName(node.getImpuesto());
                        // Local retentions merge by name like federal ones, but the first local
                        // entry also stores the rate under "por".
                        String kindName = CfdiReportUtils.taxDisplayName("Retension", nombre, (BigDecimal) null);
                        BigDecimal total = ConstantsHolder.parseAmount(node.getImporte());
                        JSONObject item = impuestos.optJSONObject(kindName);
                        if (item == null) {
                            item = new JSONObject();
                            item.put("s", nombre);
                            item.put("pos", impuestos.length() + 1);
                            item.put("por", tasa);
                            item.put("t", "Retension");
                            item.put("l", true);
                            item.put("v", NumericUtils.ZERO);
                            impuestos.put(kindName, item);
                        }
                        item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                    }
                }
            }
        }
        // When the comprobante has no taxes at all, the DTO gets null, not an empty JSON object.
        dto.setImpuestos(impuestos.length() > 0 ? impuestos.toString() : null);

        // Nómina 1.1
        if (cfd.getComplemento() != null && cfd.getComplemento().getNominas() != null) {
            // The payroll 1.1 complements are copied into a new list, so sorting it leaves the
            // complement's own list in its original order.
            List<Nomina11> nominas = new ArrayList<>();
            for(List<? extends Nomina11> nnn : new List[]{cfd.getComplemento().getNominas()}) {
                for (Nomina11 nomina : nnn) {
                    nominas.add(nomina);
                }
            }
            // The payroll complements are sorted by date, and the last one, the latest, supplies
            // the CURP, employee and payroll header fields.
            Collections.sort(nominas, new FormatDateComparator());
            // An empty complement list would make this index -1, and get would throw.
            Nomina11 nomina = nominas.get(nominas.size() - 1);

            // The receptor CURP is taken from the latest complement, and the same CURP drives the
            // derived sex, birth state and birth date.
            dto.getReceptor().setCurp(nomina.getCurp());

            // The employee is rebuilt with zero ids and null names. Names are not read from the
            // complement.
            EmpleadoNominaDto empleado = new EmpleadoNominaDto();
            empleado.setId(0);
            empleado.setPersonaId(0);
            empleado.setNombre(null);
            empleado.setPaterno(null);
            empleado.setMaterno(null);
            // A non-numeric employee number is parsed again with only its digits kept. Example:
            // "EMP-0042" becomes 42. A number with no digits at all makes the second parse throw.
            try {
                empleado.setNumero(Integer.parseInt(nomina.getNumEmpleado()));
            } catch (java.lang.NumberFormatException ex) {
                StringBuilder sb = new StringBuilder();
                for (char c : nomina.getNumEmpleado().toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                empleado.setNumero(Integer.parseInt(sb.toString()));
            }
            // Sex, state of birth and birth date are all derived from the CURP.
            empleado.setSexo(CurpGenerator.genderOf(nomina.getCurp()));
            empleado.setEstadoNacimiento(CurpGenerator.stateOf(nomina.getCurp()));
            empleado.setFechaNacimiento(CurpGenerator.birthDateOf(nomina.getCurp()));
            empleado.setFechaIngreso(LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, nomina.getFechaInicioRelLaboral()));
            // The 1.1 regime is passed through normalizeCode. The 1.2 branch below stores its
            // regime unchanged.
            empleado.setRegimenFiscal(ConstantsHolder.normalizeCode(nomina.getTipoRegimen()));
            // Registration, infonavit, fonacot, bonus days, vacation table and economic zone have
            // no source in the complement and are set to empty or zero.
            empleado.setRegistroPatronal("");
            empleado.setSindicalizado(false);
            empleado.setImss(trimToEmpty(nomina.getNumSeguridadSocial()));
            empleado.setInfonavit("");
            empleado.setFonacot("");
            empleado.setDepartamento(trimToEmpty(nomina.getDepartamento()));
            empleado.setPuesto(trimToEmpty(nomina.getPuesto()));
            empleado.setTipoContrato(trimToEmpty(nomina.getTipoContrato()));
            empleado.setJornada(trimToEmpty(nomina.getTipoJornada()));
            // Periodicity is copied raw here and may be capped to 32 characters at the end of this
            // branch.
            empleado.setPeriodicidad(nomina.getPeriodicidadPago());
            empleado.setClabe(trimToEmpty(nomina.getClabe()));
            // The bank is trimmed to null in this branch but to empty in the 1.2 branch.
            empleado.setBanco(trimToNull(nomina.getBanco()));
            empleado.setDiasAguinaldo(0);
            empleado.setTablaVacaciones("");
            empleado.setZonaEconomica("");
            // All five per-employee CFDI defaults are set to the literal "<Usar Predeterminado>".
            empleado.setCfdiSerie("<Usar Predeterminado>");
            empleado.setCfdiFormaPago("<Usar Predeterminado>");
            empleado.setCfdiCondicionesPago("<Usar Predeterminado>");
            empleado.setCfdiMetodoPago("<Usar Predeterminado>");
            empleado.setCfdiCuentaPago("<Usar Predeterminado>");


            // A missing or unparseable start of employment falls back to January 1, 1900, so the
            // employee always has a start date.
            if (empleado.getFechaIngreso() == null) {
                empleado.setFechaIngreso(LocalDate.of(1900, Month.JANUARY, 1));
            }

            // The rebuilt payroll is always typed as ordinary, whatever the source payroll was.
            NominaDto nom = new NominaDto();
            nom.setId(0);
            nom.setTipo(PayrollTypeCatalog.ordinary.getDescription());
            // LocalDate.parse throws DateTimeParseException when a date does not match the
            // pattern. Unlike the start of employment, these dates have no fallback.
            nom.setFechaPago(LocalDate.parse(nomina.getFechaPago(), LocalDateUtils.SimpleDateFormatGuion));
            nom.setFechaInicialPago(LocalDate.parse(nomina.getFechaInicialPago(), LocalDateUtils.SimpleDateFormatGuion));
            nom.setFechaFinalPago(LocalDate.parse(nomina.getFechaFinalPago(), LocalDateUtils.SimpleDateFormatGuion));
            nom.setDiasPagados(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getNumDiasPagados()));
            // Seniority is taken as a number when present and as zero otherwise.
            nom.setAntiguedad(nomina.getAntiguedad() != null ? NumericUtils.newBg(nomina.getAntiguedad()) : ZERO);
            // Both salary values are parsed with the six-decimal format and passed through safeBg
            // before they are stored.
            nom.setSalarioDiarioIntegrado(NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getSalarioDiarioIntegrado())));
            nom.setSalarioBaseCotizacion(NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getSalarioBaseCotApor())));
            // Only the 1.1 branch copies the employer registration onto the payroll.
            nom.setRegistroPatronal(nomina.getRegistroPatronal());

            // Los ingresos que contengan mas de una nomina debe agrupar los conceptos, claves y sumar como totales
            Map<String, PercepcionDto> percepcionesMap = new HashMap<>();
            // Each map keys running totals by clave or by type, so repeated rows across
            // complements merge into one DTO, while the lists keep first-seen order.
            Map<String, DeduccionDto> deduccionesMap = new HashMap<>();
            Map<String, IncapacidadDto> incapacidadesMap = new HashMap<>();
            Map<String, HoraExtraDto> horasExtraMap = new HashMap<>();
            List<PercepcionDto> percepciones = new ArrayList<>();
            List<DeduccionDto> deducciones = new ArrayList<>();
            // The disability and overtime lists stay null unless some complement has that section,
            // so the DTO then gets null, not an empty list. Perceptions and deductions are always
            // lists.
            List<IncapacidadDto> incapacidades = null;
            List<HoraExtraDto> horasExtras = null;
            // Every complement is merged, not only the latest one. Example: two complements that
            // each hold clave 001 taxed at 500 give one perception with ImporteGravado 1000.
            for (int i = 0; i < nominas.size(); i++) {
                // Reusing the variable is harmless because the header fields have already been
                // copied from the latest complement.
                nomina = nominas.get(i);
                if (nomina.getPercepciones() != null) {
                    for (PercepcionNomina11 node : nomina.getPercepciones()) {
                        BigDecimal gravado = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporteGravado());
                        BigDecimal exento = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporteExento());
                        // The first occurrence of a clave fixes the description and SAT type.
                        // Later rows only add amounts.
                        PercepcionDto comp = percepcionesMap.get(node.getClave());
                        if (comp == null) {
                            comp = new PercepcionDto();
                            comp.setId(0);
                            comp.setNominaId(0);
                            comp.setClave(node.getClave());
                            comp.setDescripcion(node.getConcepto());
                            comp.setSatClave(node.getTipoPercepcion());
                            comp.setImporteGravado(NumericUtils.ZERO);
                            comp.setImporteExento(NumericUtils.ZERO);
                            percepciones.add(comp);
                            percepcionesMap.put(node.getClave(), comp);
                        }
                        comp.setImporteGravado(bgAdd(comp.getImporteGravado(), gravado));
                        comp.setImporteExento(NumericUtils.bgAdd(comp.getImporteExento(), exento));
                    }
                }
                if (nomina.getDeducciones() != null) {
                    for (DeduccionNomina11 node : nomina.getDeducciones()) {
                        BigDecimal gravado = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporteGravado());
                        BigDecimal exento = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporteExento());
                        DeduccionDto comp = deduccionesMap.get(node.getClave());
                        if (comp == null) {
                            comp = new DeduccionDto();
                            comp.setId(0);
                            comp.setNominaId(0);
                            comp.setClave(node.getClave());
                            comp.setDescripcion(node.getConcepto());
                            comp.setSatClave(node.getTipoDeduccion());
                            comp.setImporteGravado(NumericUtils.ZERO);
                            comp.setImporteExento(NumericUtils.ZERO);
                            deducciones.add(comp);
                            deduccionesMap.put(node.getClave(), comp);
                        }
                        comp.setImporteGravado(NumericUtils.bgAdd(comp.getImporteGravado(), gravado));
                        comp.setImporteExento(NumericUtils.bgAdd(comp.getImporteExento(), exento));
                    }
                }
                if (nomina.getIncapacidades() != null) {
                    if (incapacidades == null) {
                        incapacidades = new ArrayList<>();
                    }
                    for (IncapacidadNomina11 node : nomina.getIncapacidades()) {
                        // Days must be a plain integer string; anything else throws
                        // NumberFormatException.
                        int dias = Integer.parseInt(node.getDiasIncapacidad());
                        BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getDescuento());
                        // Disabilities are merged by their raw type code, adding days and amounts.
                        // The stored type is the normalized code, and a missing amount counts as
                        // zero.
                        IncapacidadDto inc = incapacidadesMap.get(node.getTipoIncapacidad());
                        if (inc == null) {
                            inc = new IncapacidadDto();
                            inc.setId(0);
                            inc.setNominaId(0);
                            inc.setDias(0);
                            inc.setTipo(ConstantsHolder.normalizeCode(node.getTipoIncapacidad()));
                            inc.setDescuento(ZERO);
                            incapacidades.add(inc);
                            incapacidadesMap.put(node.getTipoIncapacidad(), inc);
                        }
                        // Days add as integers. Example: 3 days and 2 days of the same type give
                        // one entry with 5 days.
                        inc.setDias(inc.getDias() + dias);
                        inc.setDescuento(NumericUtils.bgAdd(inc.getDescuento(), NumericUtils.safeBg(importe)));
                    }
                }
                if (nomina.getHorasExtras() != null) {
                    if (horasExtras == null) {
                        horasExtras = new ArrayList<>();
                    }
                    for (HorasExtraNomina11 node : nomina.getHorasExtras()) {
                        // Days and hours must be plain integer strings. The amount is added
                        // without safeBg, unlike disability amounts.
                        int dias = Integer.parseInt(node.getDias());
                        int horas = Integer.parseInt(node.getHorasExtra());
                        BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImportePagado());
                        // Overtime is merged by hour type, adding days, hours and amount.
                        HoraExtraDto hex = horasExtraMap.get(node.getTipoHoras());
                        if (hex == null) {
                            hex = new HoraExtraDto();
                            hex.setId(0);
                            hex.setNominaId(0);
                            hex.setDias(0);
                            hex.setTipo(node.getTipoHoras());
                            hex.setHoras(0);
                            hex.setImporte(ZERO);
                            horasExtras.add(hex);
                            horasExtraMap.put(node.getTipoHoras(), hex);
                        }
                        hex.setDias(hex.getDias() + dias);
                        hex.setHoras(hex.getHoras() + horas);
                        hex.setImporte(NumericUtils.bgAdd(hex.getImporte(), importe));
                    }
                }
            }
            // The same employee object is stored here and truncated below, so the DTO sees the
            // capped periodicity.
            dto.setEmpleadoDto(empleado);
            dto.setNominaDto(nom);
            dto.setPercepciones(percepciones);
            dto.setDeducciones(deducciones);
            dto.setIncapacidades(incapacidades);
            dto.setHorasExtras(horasExtras);

            // The periodicity text is capped at 32 characters. Example: a 40-character description
            // keeps its first 32 characters.
            if (empleado.getPeriodicidad().length() > 32) {
                empleado.setPeriodicidad(StringUtils.substring(empleado.getPeriodicidad(), 0, 32));
            }
        }

        // When a receipt carries both 1.1 and 1.2 complements, this branch runs second and
        // replaces the CURP, employee, payroll and all four lists set above.
        if (cfd.getComplemento() != null && cfd.getComplemento().getNominas12() != null) {
            List<Nomina12> nominas = new ArrayList<>();
            for(List<? extends Nomina12> nnn : new List[]{cfd.getComplemento().getNominas12()}) {
                for (Nomina12 nomina : nnn) {
                    nominas.add(nomina);
                }
            }
            // Sorted with FechaExpedicionComparator. As in the 1.1 branch, the last element
            // supplies the header fields.
            Collections.sort(nominas, new FechaExpedicionComparator());
            Nomina12 nomina = nominas.get(nominas.size() - 1);

            // The 1.2 receptor node holds the CURP and employee data that the 1.1 complement keeps
            // on itself.
            dto.getReceptor().setCurp(nomina.getReceptor().getCurp());

            EmpleadoNominaDto empleado = new EmpleadoNominaDto();
            empleado.setId(0);
            empleado.setPersonaId(0);
            empleado.setNombre(null);
            empleado.setPaterno(null);
            empleado.setMaterno(null);
            // Same digits-only fallback as the 1.1 branch for a non-numeric employee number.
            try {
                empleado.setNumero(Integer.parseInt(nomina.getReceptor().getNumEmpleado()));
            } catch (java.lang.NumberFormatException ex) {
                StringBuilder sb = new StringBuilder();
                for (char c : nomina.getReceptor().getNumEmpleado().toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                empleado.setNumero(Integer.parseInt(sb.toString()));
            }
            empleado.setSexo(CurpGenerator.genderOf(nomina.getReceptor().getCurp()));
            empleado.setEstadoNacimiento(CurpGenerator.stateOf(nomina.getReceptor().getCurp()));
            empleado.setFechaNacimiento(CurpGenerator.birthDateOf(nomina.getReceptor().getCurp()));
            empleado.setFechaIngreso(LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, nomina.getReceptor().getFechaInicioRelLaboral()));
            // Stored as written, without the normalizeCode step used for 1.1.
            empleado.setRegimenFiscal(nomina.getReceptor().getTipoRegimen());
            empleado.setRegistroPatronal("");
            empleado.setSindicalizado(false);
            empleado.setImss(trimToEmpty(nomina.getReceptor().getNumSeguridadSocial()));
            empleado.setInfonavit("");
            empleado.setFonacot("");
            empleado.setDepartamento(trimToEmpty(nomina.getReceptor().getDepartamento()));
            empleado.setPuesto(trimToEmpty(nomina.getReceptor().getPuesto()));
            empleado.setTipoContrato(trimToEmpty(nomina.getReceptor().getTipoContrato()));
            // Workday type and periodicity arrive as catalog codes and are stored as catalog
            // descriptions. An empty workday type is stored as "".
            empleado.setJornada(isNotEmpty(nomina.getReceptor().getTipoJornada()) ? WorkdayTypeCatalog.catalog.find(nomina.getReceptor().getTipoJornada()).getDescription() : "");
            // Periodicity has no empty check, so the code must be a key of the periodicity
            // catalog.
            empleado.setPeriodicidad(PeriodicityCatalog.catalog.find(nomina.getReceptor().getPeriodicidadPago()).getDescription());
            empleado.setClabe(trimToEmpty(nomina.getReceptor().getCuentaBancaria()));
            // The bank is trimmed to empty here.
            empleado.setBanco(trimToEmpty(nomina.getReceptor().getBanco()));
            empleado.setDiasAguinaldo(0);
            empleado.setTablaVacaciones("");
            empleado.setZonaEconomica("");
            empleado.setCfdiSerie("<Usar Predeterminado>");
            empleado.setCfdiFormaPago("<Usar Predeterminado>");
            empleado.setCfdiCondicionesPago("<Usar Predeterminado>");
            empleado.setCfdiMetodoPago("<Usar Predeterminado>");
            empleado.setCfdiCuentaPago("<Usar Predeterminado>");


            // Same 1900 fallback for a missing start of employment as in the 1.1 branch.
            if (empleado.getFechaIngreso() == null) {
                empleado.setFechaIngreso(LocalDate.of(1900, Month.JANUARY, 1));
            }

            NominaDto nom = new NominaDto();
            nom.setId(0);
            // Always typed as ordinary. This branch copies no employer registration.
            nom.setTipo(PayrollTypeCatalog.ordinary.getDescription());
            nom.setFechaPago(LocalDate.parse(nomina.getFechaPago(), LocalDateUtils.SimpleDateFormatGuion));
            nom.setFechaInicialPago(LocalDate.parse(nomina.getFechaInicialPago(), LocalDateUtils.SimpleDateFormatGuion));
            nom.setFechaFinalPago(LocalDate.parse(nomina.getFechaFinalPago(), LocalDateUtils.SimpleDateFormatGuion));
            nom.setDiasPagados(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getNumDiasPagados()));
            // Seniority is computed from the start date set above, which may be the 1900 fallback,
            // together with the declared Antiguedad.
            nom.setAntiguedad(ConstantsHolder.calculateAntiguedad(LocalDateUtils.fromLocalDate(empleado.getFechaIngreso()), nomina.getReceptor().getAntiguedad()));
            // Salaries are read from the receptor node, parsed, and wrapped with safeBg.
            nom.setSalarioDiarioIntegrado(NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getReceptor().getSalarioDiarioIntegrado())));
            nom.setSalarioBaseCotizacion(NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getReceptor().getSalarioBaseCotApor())));

            // Los ingresos que contengan mas de una nomina debe agrupar los conceptos, claves y sumar como totales
            Map<String, PercepcionDto> percepcionesMap = new HashMap<>();
            Map<String, DeduccionDto> deduccionesMap = new HashMap<>();
            Map<String, IncapacidadDto> incapacidadesMap = new HashMap<>();
            Map<String, HoraExtraDto> horasExtraMap = new HashMap<>();
            List<PercepcionDto> percepciones = new ArrayList<>();
            List<DeduccionDto> deducciones = new ArrayList<>();
            List<IncapacidadDto> incapacidades = null;
            List<HoraExtraDto> horasExtras = null;
            // Merge loop over every 1.2 complement, keyed the same way as in the 1.1 branch.
            for (int i = 0; i < nominas.size(); i++) {
                nomina = nominas.get(i);
                // Percepciones
                if (nomina.getPercepciones() != null) {
                    // getPercepciones returns the wrapper node, and its inner list holds the
                    // Percepcion nodes.
                    for (Percepcion node : nomina.getPercepciones().getPercepciones()) {
                        BigDecimal gravado = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporteGravado());
                        BigDecimal exento = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporteExento());
                        PercepcionDto comp = percepcionesMap.get(node.getClave());
                        if (comp == null) {
                            comp = new PercepcionDto();
                            comp.setId(0);
                            comp.setNominaId(0);
                            comp.setClave(node.getClave());
                            comp.setDescripcion(node.getConcepto());
                            comp.setSatClave(node.getTipoPercepcion());
                            comp.setImporteGravado(NumericUtils.ZERO);
                            comp.setImporteExento(NumericUtils.ZERO);
                            percepciones.add(comp);
                            percepcionesMap.put(node.getClave(), comp);
                        }
                        comp.setImporteGravado(NumericUtils.bgAdd(comp.getImporteGravado(), gravado));
                        comp.setImporteExento(NumericUtils.bgAdd(comp.getImporteExento(), exento));

                        // HorasExtra rows exist only under overtime-type perceptions in payroll
                        // 1.2, so overtime is collected from there instead of from a separate
                        // list.
                        if (PerceptionTypeCatalog.overtimePay.getName().equals(node.getTipoPercepcion())) {
                            if (horasExtras == null) {
                                horasExtras = new ArrayList<>();
                            }
                            // getHorasExtra is iterated without a null check, so an overtime
                            // perception must carry its HorasExtra list.
                            for (HorasExtra he : node.getHorasExtra()) {
                                int dias = Integer.parseInt(he.getDias());
                                int horas = Integer.parseInt(he.getHorasExtra());
                                BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, he.getImportePagado());
                                HoraExtraDto hex = horasExtraMap.get(he.getTipoHoras());
                                if (hex == null) {
                                    hex = new HoraExtraDto();
                                    hex.setId(0);
                                    hex.setNominaId(0);
                                    hex.setDias(0);
                                    hex.setTipo(he.getTipoHoras());
                                    hex.setHoras(0);
                                    hex.setImporte(ZERO);
                                    horasExtras.add(hex);
                                    horasExtraMap.put(he.getTipoHoras(), hex);
                                }
                                // Overtime entries merge by hour type across all perceptions and
                                // complements. Example: 2 hours and 3 hours of the same type give
                                // one entry with 5 hours.
                                hex.setDias(hex.getDias() + dias);
                                hex.setHoras(hex.getHoras() + horas);
                                hex.setImporte(NumericUtils.bgAdd(hex.getImporte(), importe));
                            }
                        }
                    }
                }
                // Otros Pagos
                if (nomina.getOtrosPagos() != null) {
                    for (OtroPago node : nomina.getOtrosPagos()) {
                        // Payroll 1.2 OtrosPagos are folded back into perceptions as exempt
                        // amounts. They are keyed by the base SAT code, which also becomes their
                        // clave. This shares the map with ordinary perceptions, so a perception
                        // whose clave equals that code merges with the payment.
                        BigDecimal exento = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                        // toOperationCode reverses the toBaseCode conversion that buildComprobante
                        // applies, so the perception gets back its operation-catalog SAT code.
                        String satClave = PerceptionTypeCatalog.toOperationCode(node.getTipoOtroPago());
                        PercepcionDto comp = percepcionesMap.get(satClave);
                        if (comp == null) {
                            comp = new PercepcionDto();
                            comp.setId(0);
                            comp.setNominaId(0);
                            comp.setClave(satClave);
                            comp.setDescripcion(node.getConcepto());
                            comp.setSatClave(satClave);
                            comp.setImporteGravado(NumericUtils.ZERO);
                            comp.setImporteExento(NumericUtils.ZERO);
                            percepciones.add(comp);
                            percepcionesMap.put(satClave, comp);
                        }
                        // Only the exempt amount grows. The taxed part of a folded payment keeps
                        // whatever value it already had.
                        comp.setImporteExento(NumericUtils.bgAdd(comp.getImporteExento(), exento));
                    }
                }
                // Deductions merge by clave as in 1.1, and the taxed amount is never increased
                // here.
                if (nomina.getDeducciones() != null) {
                    for (Deduccion node : nomina.getDeducciones().getDeducciones()) {
                        // A 1.2 deduction has a single Importe, stored whole as exempt while the
                        // taxed part stays zero. buildComprobante adds both parts, so the same
                        // Importe is produced again.
                        BigDecimal exento = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                        DeduccionDto comp = deduccionesMap.get(node.getClave());
                        if (comp == null) {
                            comp = new DeduccionDto();
                            comp.setId(0);
                            comp.setNominaId(0);
                            comp.setClave(node.getClave());
                            comp.setDescripcion(node.getConcepto());
                            comp.setSatClave(node.getTipoDeduccion());
                            comp.setImporteGravado(NumericUtils.ZERO);
                            comp.setImporteExento(NumericUtils.ZERO);
                            deducciones.add(comp);
                            deduccionesMap.put(node.getClave(), comp);
                        }
                        comp.setImporteExento(NumericUtils.bgAdd(comp.getImporteExento(), exento));
                    }
                }
                if (nomina.getIncapacidades() != null) {
                    if (incapacidades == null) {
                        incapacidades = new ArrayList<>();
                    }
                    for (Incapacidad node : nomina.getIncapacidades()) {
                        // The 1.2 amount is ImporteMonetario, already wrapped with safeBg, so a
                        // missing amount adds zero.
                        int dias = Integer.parseInt(node.getDiasIncapacidad());
                        BigDecimal importe = NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporteMonetario()));
                        IncapacidadDto inc = incapacidadesMap.get(node.getTipoIncapacidad());
                        if (inc == null) {
                            inc = new IncapacidadDto();
                            inc.setId(0);
                            inc.setNominaId(0);
                            inc.setDias(0);
                            inc.setTipo(ConstantsHolder.normalizeCode(node.getTipoIncapacidad()));
                            inc.setDescuento(ZERO);
                            incapacidades.add(inc);
                            incapacidadesMap.put(node.getTipoIncapacidad(), inc);
                        }
                        inc.setDias(inc.getDias() + dias);
                        inc.setDescuento(NumericUtils.bgAdd(inc.getDescuento(), NumericUtils.safeBg(importe)));
                    }
                }
            }
            dto.setEmpleadoDto(empleado);
            dto.setNominaDto(nom);
            dto.setPercepciones(percepciones);
            dto.setDeducciones(deducciones);
            dto.setIncapacidades(incapacidades);
            dto.setHorasExtras(horasExtras);

            // The periodicity taken from the catalog description is capped to 32 characters, like
            // the 1.1 value.
            if (empleado.getPeriodicidad().length() > 32) {
                empleado.setPeriodicidad(StringUtils.substring(empleado.getPeriodicidad(), 0, 32));
            }
        }

        // Returns the DTO with partidas and taxes, plus payroll data when a payroll complement is
        // present.
        return dto;
    }


    /**
     * Builds an expense DTO from a stamped comprobante: header values, emisor and receptor,
     * partidas and the grouped tax JSON. No payroll data is read.
     */
    public static FacturacionEgresoDto toEgresoDto(ComprobanteCFDI32 cfd) {
        // Same explicit null rejection as toIngresoDto.
        if (cfd == null) {
            throw new NullPointerException("cfd is null");
        }

        // For an expense document the counterparty is the emisor: its RFC and name fill personaRfc
        // and personaNombre, and its fiscal address is copied when present.
        FacturacionEgresoDto dto = new FacturacionEgresoDto();
        // Modality and status match toIngresoDto. No category is set for expense documents.
        dto.setModalidad("CFDI");
        dto.setPersonaRfc(cfd.getEmisor().getRfc());
        dto.setPersonaNombre(trimToEmpty(cfd.getEmisor().getNombre()));
        dto.setUso(null);
        dto.setStatus("Pendiente");
        // Header fields are read with the same trimming and parsing as in toIngresoDto, including
        // the catalog description for the payment method.
        dto.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfd.getFecha()));
        dto.setSerie(trimToEmpty(cfd.getSerie()));
        dto.setFolio(trimToEmpty(cfd.getFolio()));
        dto.setFormaPago(trimToEmpty(cfd.getFormaPago()));
        dto.setCondicionesPago(trimToEmpty(cfd.getCondicionesDePago()));
        dto.setTipoComprobante(trimToEmpty(cfd.getTipoDeComprobante()));
        dto.setMetodoPago(describeCatalogEntry(trimToEmpty(cfd.getMetodoPago())));
        dto.setCuentaPago(trimToEmpty(cfd.getNumCtaPago()));
        dto.setLugarExpedicion(trimToEmpty(cfd.getLugarExpedicion()));
        dto.setDescuento(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getDescuento()));
        dto.setMotivoDescuento(trimToEmpty(cfd.getMotivoDescuento()));
        dto.setMoneda(trimToEmpty(cfd.getMoneda()));
        dto.setTipoCambio(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getTipoCambio()));
        dto.setSubtotal(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getSubTotal()));
        dto.setTotal(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getTotal()));
        // No original expense record is linked, and the XML id is zero.
        dto.setEgresoOriginalId(0);
        dto.setXmlId(0);
        // As in toIngresoDto, the comprobante must be stamped. The UUID is read from the
        // TimbreFiscalDigital with no check.
        dto.setUuid(cfd.getComplemento().getTfd().getUuid());

        // Cancellation, accounting, bank status and document type have no source in the XML and
        // are left null.
        dto.setFechaCancelacion(null);
        dto.setContabilidad(null);
        dto.setStatusBanco(null);
        dto.setTipoDocumento(null);

        dto.setSello(cfd.getSello());
        // Approval number and year are zero.
        dto.setNoAprobacion(0);
        dto.setAnoAprobacion(0);
        dto.setNoCertificado(cfd.getNoCertificado());
        dto.setCertificado(cfd.getCertificado());
        dto.setFolioFiscalOrig(cfd.getFolioFiscalOrig());
        dto.setSerieFolioFiscalOrig(cfd.getSerieFolioFiscalOrig());
        dto.setFechaFolioFiscalOrig(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfd.getFechaFolioFiscalOrig()));
        dto.setMontoFolioFiscalOrig(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getMontoFolioFiscalOrig()));

        dto.setEmisor(new PersonaDto());
        dto.getEmisor().setNombre(trimToEmpty(cfd.getEmisor().getNombre()));
        dto.getEmisor().setRfc(cfd.getEmisor().getRfc());
        dto.getEmisor().setCurp("");
        // The emisor fiscal address is copied only when present, without trimming.
        if (cfd.getEmisor().getDomicilioFiscal() != null) {
            dto.setDomicilioEmisor(new DomicilioFiscalDto());
            dto.getDomicilioEmisor().setCalle(cfd.getEmisor().getDomicilioFiscal().getCalle());
            dto.getDomicilioEmisor().setExterior(cfd.getEmisor().getDomicilioFiscal().getExterior());
            dto.getDomicilioEmisor().setInterior(cfd.getEmisor().getDomicilioFiscal().getInterior());
            dto.getDomicilioEmisor().setColonia(cfd.getEmisor().getDomicilioFiscal().getColonia());
            dto.getDomicilioEmisor().setLocalidad(cfd.getEmisor().getDomicilioFiscal().getLocalidad());
            dto.getDomicilioEmisor().setReferencia(cfd.getEmisor().getDomicilioFiscal().getReferencia());
            dto.getDomicilioEmisor().setMunicipio(cfd.getEmisor().getDomicilioFiscal().getMunicipio());
            dto.getDomicilioEmisor().setEstado(cfd.getEmisor().getDomicilioFiscal().getEstado());
            dto.getDomicilioEmisor().setPais(cfd.getEmisor().getDomicilioFiscal().getPais());
            dto.getDomicilioEmisor().setCodigoPostal(cfd.getEmisor().getDomicilioFiscal().getCodigoPostal());
        }
        // Only the receptor's name and RFC are kept. Its address is not read for expenses.
        dto.setReceptor(new PersonaDto());
        dto.getReceptor().setNombre(trimToEmpty(cfd.getReceptor().getNombre()));
        dto.getReceptor().setRfc(cfd.getReceptor().getRfc());
        dto.getReceptor().setCurp("");


        for (ConceptoCFDI con : cfd.getConceptos()) {
            PartidaEgresoDto p = new PartidaEgresoDto();
            // Expense partidas keep the concept's NoIdentificacion as their code, turned to null
            // when blank. Income partidas built in toIngresoDto always get a null code.
            p.setCodigo(StringUtils.trimToNull(con.getNoIdentificacion()));
            p.setCantidad(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, con.getRate()));
            p.setUnidad(con.getUnidad());
            p.setDescripcion(con.getDescripcion());
            p.setCostoUnitario(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, con.getValorUnitario()));
            p.setImporte(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, con.getImporte()));
            // The factor slot becomes the predial account, as in toIngresoDto. No inmueble or
            // education ids are set.
            p.setInmueblePredial(con.getFactor());
            dto.getPartidas().add(p);
        }

        // Builds the same tax JSON layout as toIngresoDto: entries keyed by display name, with
        // "pos" as 1-based insertion order and "l" marking local taxes.
        JSONObject impuestos = new JSONObject();
        // This block mirrors the one in toIngresoDto, so both methods produce matching keys and
        // entries for the same comprobante.
        if (cfd.getImpuestos() != null && cfd.getImpuestos().getTraslados() != null) {
            for(List<? extends TaxNode> nodes : new List[]{cfd.getImpuestos().getTraslados()}) {
                for (TaxNode node : nodes) {
                    BigDecimal tasa = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getTasa());
                    String nombre = CfdiReportUtils.normalizeTaxName(node.getImpuesto());
                    String kindName = CfdiReportUtils.taxDisplayName("Traslado", nombre, tasa);
                    BigDecimal total = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                    JSONObject item = impuestos.optJSONObject(kindName);
                    if (item == null) {
                        item = new JSONObject();
                        item.put("s", nombre);
                        item.put("pos", impuestos.length() + 1);
                        item.put("por", tasa);
                        item.put("t", "Traslado");
                        item.put("l", false);
                        item.put("v", NumericUtils.ZERO);
                        impuestos.put(kindName, item);
                    }
                    item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                }
            }
        }
        if (cfd.getImpuestos() != null && cfd.getImpuestos().getRetenciones() != null) {
            for(List<? extends TaxNodeBase> nodes : new List[]{cfd.getImpuestos().getRetenciones()}) {
                for (TaxNodeBase node : nodes) {

                    String nombre = CfdiReportUtils.normalizeTaxName(node.getImpuesto());
                    // Federal retentions again merge by name alone and have no "por".
                    String kindName = CfdiReportUtils.taxDisplayName("Retension", nombre, (BigDecimal) null);
                    BigDecimal total = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                    JSONObject item = impuestos.optJSONObject(kindName);
                    if (item == null) {
                        item = new JSONObject();
                        item.put("s", nombre);
                        item.put("pos", impuestos.length() + 1);
                        item.put("t", "Retension");
                        item.put("l", false);
                        item.put("v", NumericUtils.ZERO);
                        impuestos.put(kindName, item);
                    }
                    item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                }
            }
        }
        if (cfd.getComplemento() != null) {
            if (cfd.getComplemento().getImpuestosLocales() != null) {
                ImpuestosLocales imp = cfd.getComplemento().getImpuestosLocales();
                if (imp.getTraslados() != null) {
                    for (TaxNode node : imp.getTraslados()) {
                        // Local transfer names are used without normalization, as in toIngresoDto.
                        String nombre = node.getImpuesto();
                        BigDecimal tasa = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getTasa());
                        String kindName = CfdiReportUtils.taxDisplayName("Traslado", nombre, tasa);
                        BigDecimal total = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, node.getImporte());
                        JSONObject item = impuestos.optJSONObject(kindName);
                        if (item == null) {
                            item = new JSONObject();
                            item.put("s", nombre);
                            item.put("pos", impuestos.length() + 1);
                            item.put("por", tasa);
                            item.put("t", "Traslado");
                            item.put("l", true);
                            item.put("v", NumericUtils.ZERO);
                            impuestos.put(kindName, item);
                        }
                        item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                    }
                }
                if (imp.getRetenciones() != null) {
                    for (TaxNode node : imp.getRetenciones()) {
                        // Local retentions are parsed with ConstantsHolder.parseAmount and keep
                        // their rate in "por".
                        BigDecimal tasa = ConstantsHolder.parseAmount(node.getTasa());
                        String nombre = CfdiReportUtils.normalizeTaxName(node.getImpuesto());
                        String kindName = CfdiReportUtils.taxDisplayName("Retension", nombre, (BigDecimal) null);
                        BigDecimal total = ConstantsHolder.parseAmount(node.getImporte());
                        JSONObject item = impuestos.optJSONObject(kindName);
                        if (item == null) {
                            item = new JSONObject();
                            item.put("s", nombre);
                            item.put("pos", impuestos.length() + 1);
                            item.put("por", tasa);
                            item.put("t", "Retension");
                            item.put("l", true);
                            item.put("v", NumericUtils.ZERO);
                            impuestos.put(kindName, item);
                        }
                        item.put("v", CfdiReportUtils.sumAmounts(item.optBigDecimal("v", NumericUtils.ZERO), total));
                    }
                }
            }
        }
        // null rather than an empty object when the comprobante has no tax.
        dto.setImpuestos(impuestos.length() > 0 ? impuestos.toString() : null);
        return dto;
    }

    /**
     * Validates a comma-separated list of payment methods and normalizes it to catalog codes
     * joined by ", ".
     */
    public static String formatPaymentMethods(String paymentMethods) {
        // Collects the normalized codes. The separator is added only when something is already
        // present, so the result never starts with a comma.
        StringBuilder sb = new StringBuilder();
        // StringUtils.split on a comma never yields empty tokens, and an empty input gives no
        // tokens and returns "". Every token without '/' must be a key of PaymentCatalog.REGISTRY,
        // or the whole call throws a RuntimeException with the offending value. Example: "AB/Text,
        // CD" gives "AB, CD" when CD is a catalog key.
        String[] split = split(paymentMethods, ',');
        for (String met2 : split) {
            // Each token is trimmed, so spaces around the commas are ignored.
            final String met = trimToEmpty(met2);
            if (StringUtils.contains(met, '/')) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // An entry holding '/' is taken to be in the "name/description" form that
                // describeCatalogEntry produces. Only its first two characters are kept, and they
                // are not checked against the catalog. "AB/Some text" yields "AB".
                sb.append(StringUtils.substring(met, 0, 2));
            } else if (PaymentCatalog.REGISTRY.find(met) == null) {
                // The message includes the rejected token. Codes accepted before it are discarded
                // along with the builder.
                throw new RuntimeException("El método de pago no coincide con ninguna descripción del catálogo del sat: " + met);
            } else {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // A catalog key is appended unchanged.
                sb.append(met);
            }
        }
        // Example: " AB , CD" with both keys in the catalog gives "AB, CD".
        return sb.toString();
    }

    /**
     * Returns "name/description" for a payment catalog key. Any other value, including an empty
     * code, comes back unchanged.
     */
    public static String describeCatalogEntry(String code) {
        // Looks the code up in the same payment registry that formatPaymentMethods validates
        // against.
        NamedDescription entry = PaymentCatalog.REGISTRY.find(code);
        if (entry != null) {
            // The result always contains '/'. formatPaymentMethods cuts it back to its first two
            // characters, so the round trip restores the code only when the name is two characters
            // long.
            return entry.getName() + "/" + entry.getDescription();
        }
        return code;
    }


}
