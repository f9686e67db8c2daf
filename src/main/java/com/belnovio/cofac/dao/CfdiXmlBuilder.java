/*
 * Turns stored quotations, ingreso and egreso CFDIs, retention CFDIs and cancellation acuses into
 * data for report templates. It also runs the summary queries behind charts, tax summaries and
 * related-CFDI listings. The XML builders read the stamped XML through CfdiXml and CfdiWrapper,
 * mix in rows from the company data context and the configuration store, and append sibling
 * elements to a StringBuilder. appendSimpleElement and appendText do no escaping, so each builder
 * escapes text itself through a local escape function. buildIncomeReport and buildIncomeSummary
 * both go through buildIngresoComprobante, whose fixed call order to appendPartidas,
 * appendCfdiRelacionados and appendComplementos sets the element order that templates read.
 * buildRelatedSummary also writes back any destination links it manages to resolve.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.config.CfdiReportService;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.cfdi.repository.ProductoServicioSatRepository;
import com.belnovio.cofac.cfdi.repository.UnidadMedidaSatRepository;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.ResumenCfdiRelacionadosDto;
import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;
import com.belnovio.cofac.dto.empresa.support.extra.CancelacionExtra;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.cartaporte.CartaPorte20Builder;
import com.belnovio.cofac.cartaporte.CartaPorteBuilder;
import com.belnovio.cofac.cartaporte.CartaPorteBuilder2;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.QrCodeHelper;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.ProjectionList;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.ElectoralCatalog;
import com.belnovio.aux.catalog.MesesSat;
import com.belnovio.aux.catalog.PeriodicidadSat;
import com.belnovio.aux.catalog.MovementTypes;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PeriodicityCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.aux.catalog.WorkdayTypeCatalog;
import com.belnovio.aux.aux.countries.CufinOriginCatalog;
import com.belnovio.aux.aux.countries.PaymentConceptCatalog;
import com.belnovio.aux.aux.countries.PaymentTypeCatalog;
import com.belnovio.certs.CfdiXml;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.base.GenericNode;
import com.belnovio.cfdi.complemento.DomicilioFiscalCFDI;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.aux.auX.AUx.Aux.ine11.EntidadIne11;
import com.belnovio.aux.auX.AUx.Aux.ine11.Ine11;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.Leyenda;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.LeyendasFiscales;
import com.belnovio.aux.cfdi.nomina.DeduccionNomina11;
import com.belnovio.aux.cfdi.nomina.Nomina11;
import com.belnovio.aux.cfdi.nomina.PercepcionNomina11;
import com.belnovio.aux.cfdi.nomina12.complementos.Deduccion;
import com.belnovio.aux.cfdi.nomina12.complementos.Emisor;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.cfdi.nomina12.complementos.OtroPago;
import com.belnovio.aux.cfdi.nomina12.complementos.Percepcion;
import com.belnovio.aux.cfdi.nomina12.complementos.ReceptorNomina12;
import com.belnovio.cfdi.pagos20.TotalesPagos20;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital11;
import com.belnovio.aux.cfdi.school.SchoolComplement;
import com.belnovio.aux.auX.AUx.impuestos.Complemento;
import com.belnovio.cfdi.wrapper.CfdiWrapper;
import com.belnovio.cfdi.wrapper.Invoice;
import com.belnovio.cfdi.wrapper.Detail;
import com.belnovio.cfdi.wrapper.Item;
import com.belnovio.cfdi.wrapper.Voucher;
import com.belnovio.complemento.dividendos.DividendoUtilidad;
import com.belnovio.complemento.dividendos.Dividendos;
import com.belnovio.complemento.dividendos.Remanente;
import com.belnovio.aux.auX.aUX.wrappers.PeriodoData;
import com.belnovio.aux.auX.aUX.wrappers.RetencionView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.util.Assert;

import static com.belnovio.common.util.CollectionUtils.toList;

/**
 * Builds the data behind the report templates. Most methods return XML fragments made of sibling
 * elements without a single root, and the rest return a JasperPrint or JSON summaries.
 */
public class CfdiXmlBuilder extends ReportFillerBase implements CfdiReportService {
    /**
     * Global catalogs (currencies, SAT product and unit keys), the company registry, the Jackson
     * mapper and the context handed to the QR generator are all reached through this injected
     * context.
     */
    @Autowired
    private GlobalDataContext globalContext;
    /**
     * Company-level DAOs for quotations, ingresos, egresos, stored files, configuration, branches,
     * persons, payroll and donation records. Every builder below reads its stored rows through
     * this context.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Builds the XML fragment for a quotation. It fails through Assert when the quotation or its
     * currency code is not in the catalogs.
     */
    @Override
    public String buildReportTitle(int cotizacionId) {
        // The Assert on the next line turns a null result from this lookup into an
        // IllegalArgumentException that carries the Spanish message, so no output is built for an
        // unknown id.
        CotizacionDto cotizacion = empresaContext.cotizacionDao().findOne(FilterBuilders.byId(cotizacionId));
        Assert.notNull(cotizacion, "La cotización no existe con el id proporcionado");
        // Items are read in a separate query and written later inside the partidas block, in the
        // order the DAO returns them.
        List<PartidaCotizacionDto> partidas = empresaContext.cotizacionDao().listItems(cotizacionId);
        // The quotation stores only the currency code. The catalog entry supplies the code and the
        // integer and decimal unit names written near the end, and it is also used to spell the
        // total in words.
        MonedaDto moneda = globalContext.globalMonedaDao().findByCode(cotizacion.getMoneda());
        Assert.notNull(moneda, "El código de la moneda no tiene una referencia en el catálogo");
        SucursalDto sucursalDto = null;
        // A branch id > 0 makes the branch address replace the company address from configuration.
        if (cotizacion.getSucursalId() > 0) {
            // The branch is read through a generic id filter. When it is used, each of the ten
            // address fields below comes from the branch, even when that field is blank there.
            sucursalDto = empresaContext.sucursalDao().findOne(toList(FilterFactory.eq("e.id", cotizacion.getSucursalId())));
        }
        //Obtenemos datos de la empresa
        PropertyStore store = empresaContext.configuracionDao();
        // trimToNull makes a whitespace-only logo count as absent, so such a value also takes the
        // fallback branch.
        String logoData = StringUtils.trimToNull(store.getString("__020__"));
        StringBuilder logoDataUri = null;
        // A blank logo in configuration falls back to the fixed embedded PNG, so the logo element
        // is never empty.
        if (logoData != null) {
            // The stored logo is base64 text. It is paired with the stored image type to form the
            // data URL that the template shows as an image.
            logoDataUri = FormUtils.buildDataUrl(logoData, store.getString("__022__"));
        } else {
            logoDataUri = FormUtils.buildDataUrl("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", "png");
        }
        // The quoter is read by the quotation's cotizador id. Its name, email and phone are
        // written below, and its file id decides whether a signature is embedded.
        CotizadorDto persona = empresaContext.cotizadorDao().findOne(FilterBuilders.byId(cotizacion.getCotizadorId()));
        StringBuilder firmaDataUri = null;
        // The quoter's signature is embedded only when a file id > 0 is set. Its type is taken
        // from the extension of the stored file name.
        if (persona.getFirmaId() > 0) {
            ArchivoDto archivoDto = empresaContext.archivoDao().getArchivo(persona.getFirmaId());
            // The file bytes are base64-encoded here because buildDataUrl takes text. This matches
            // the form of the logo above, so the template treats both images the same way.
            firmaDataUri = FormUtils.buildDataUrl(Base64.getEncoder().encodeToString(archivoDto.getContenido()), FormUtils.afterLastDot(persona.getFirma()));
        }
        //Creamos el XML, paso 1 leer las propiedades del JSON extra
        JSONObject extra = (cotizacion.getExtra() != null) ? new JSONObject(cotizacion.getExtra()) : new JSONObject();
        //paso 2 datos del emisor
        final String nombre = store.getString("__003__");
        final String actividad = store.getString("__024__");
        final String rfc = store.getString("__004__");
        final String curp = store.getString("__005__");
        // Every address field repeats the same null test on sucursalDto, so the ten fields always
        // come either all from the branch or all from configuration.
        final String calle = (sucursalDto != null) ? sucursalDto.getCalle() : store.getString("__007__");
        final String exterior = (sucursalDto != null) ? sucursalDto.getExterior() : store.getString("__008__");
        final String interior = (sucursalDto != null) ? sucursalDto.getInterior() : store.getString("__009__");
        final String colonia = (sucursalDto != null) ? sucursalDto.getColonia() : store.getString("__010__");
        final String localidad = (sucursalDto != null) ? sucursalDto.getLocalidad() : store.getString("__011__");
        final String referencia = (sucursalDto != null) ? sucursalDto.getReferencia() : store.getString("__012__");
        final String municipio = (sucursalDto != null) ? sucursalDto.getMunicipio() : store.getString("__013__");
        final String estado = (sucursalDto != null) ? sucursalDto.getEstado() : store.getString("__014__");
        final String pais = (sucursalDto != null) ? sucursalDto.getPais() : store.getString("__015__");
        final String cp = (sucursalDto != null) ? sucursalDto.getCodigoPostal() : store.getString("__016__");
        // The value is trimmed, with null giving "", then XML-escaped, so null fields render as
        // empty elements.
        final Function<String, String> escape = str -> StringEscapeUtils.escapeXml10(StringUtils.trimToEmpty(str));
        // The fragment has no single root. The template reads these elements by name, and for the
        // repeated names rfc and descuento it must also rely on their position.
        StringBuilder xml = new StringBuilder();
        // The logo data URL is written without escaping, unlike the text fields that follow it.
        appendSimpleElement(xml, "logo", logoDataUri.toString());
        appendSimpleElement(xml, "nombre", escape.apply(nombre));
        appendSimpleElement(xml, "actividad", escape.apply(actividad));
        appendSimpleElement(xml, "rfc", escape.apply(rfc));
        appendSimpleElement(xml, "curp", escape.apply(curp));
        appendSimpleElement(xml, "calle", escape.apply(calle));
        // From exterior onward the issuer address parts are only trimmed, while calle and the
        // fields above it also go through escape.
        appendSimpleElement(xml, "exterior", StringUtils.trimToEmpty(exterior));
        appendSimpleElement(xml, "interior", StringUtils.trimToEmpty(interior));
        appendSimpleElement(xml, "colonia", StringUtils.trimToEmpty(colonia));
        appendSimpleElement(xml, "localidad", StringUtils.trimToEmpty(localidad));
        appendSimpleElement(xml, "referencia", StringUtils.trimToEmpty(referencia));
        appendSimpleElement(xml, "municipio", StringUtils.trimToEmpty(municipio));
        appendSimpleElement(xml, "estado", StringUtils.trimToEmpty(estado));
        appendSimpleElement(xml, "pais", StringUtils.trimToEmpty(pais));
        appendSimpleElement(xml, "codigoPostal", StringUtils.trimToEmpty(cp));
        // Phone, email and web address are written as the store returns them. A null would print
        // as the text "null", because appendSimpleElement uses StringBuilder.append(Object).
        appendSimpleElement(xml, "telefono", store.getString("__017__"));
        appendSimpleElement(xml, "email", store.getString("__018__"));
        appendSimpleElement(xml, "paginaweb", store.getString("__019__"));
        // cotizacion
        appendSimpleElement(xml, "cliente", escape.apply(cotizacion.getClienteNombre()));
        // This is the client's RFC. It shares the element name with the emisor rfc above and is
        // told apart only by its position.
        appendSimpleElement(xml, "rfc", escape.apply(cotizacion.getClienteRfc()));
        // Contact and email are the quotation's own fields and are escaped like the client name.
        appendSimpleElement(xml, "contacto", escape.apply(cotizacion.getContacto()));
        appendSimpleElement(xml, "correo", escape.apply(cotizacion.getCorreo()));
        // Datos del cotizador: nombre / correo / telefono
        appendSimpleElement(xml, "cotizador", escape.apply(persona.getNombre()));
        appendSimpleElement(xml, "cotizador_correo", escape.apply(persona.getCorreo()));
        appendSimpleElement(xml, "cotizador_telefono", escape.apply(persona.getTelefono()));
        // The motive is free text, so it is escaped. Serie and folio below are written as stored,
        // with no trimming or escaping.
        appendSimpleElement(xml, "motivo", escape.apply(cotizacion.getMotivo()));
        appendSimpleElement(xml, "serie", cotizacion.getSerie());
        appendSimpleElement(xml, "folio", cotizacion.getFolio());
        // Every money value in this fragment goes through FormatUtils.ExcelFormat, so the
        // quotation totals and the item amounts share one numeric form.
        appendSimpleElement(xml, "subtotal", FormatUtils.ExcelFormat.format(cotizacion.getSubtotal()));
        appendSimpleElement(xml, "descuento", FormatUtils.ExcelFormat.format(cotizacion.getDescuento()));
        // The tax amount is computed rather than stored: TaxUtils sums the taxes listed in the
        // quotation's JSON tax column. The same is done for each item further down.
        appendSimpleElement(xml, "impuestos", FormatUtils.ExcelFormat.format(TaxUtils.sumTaxesFromJsonString(cotizacion.getImpuestosJson())));
        appendSimpleElement(xml, "total", FormatUtils.ExcelFormat.format(cotizacion.getTotal()));
        // The amount in words is derived from the total and the catalog currency, so it follows
        // the currency's unit names and not the stored code text.
        appendSimpleElement(xml, "totalLetra", CfdiReportUtils.amountInWords(cotizacion.getTotal(), moneda));
        appendSimpleElement(xml, "moneda", moneda.getCodigo());
        appendSimpleElement(xml, "monedaEnteros", moneda.getEnteros());
        appendSimpleElement(xml, "monedaDecimales", moneda.getDecimales());
        //Datos del extra
        appendSimpleElement(xml, "comentarios", escape.apply(extra.optString("com")));
        // The firma element is written only when a signature was loaded above, so templates must
        // cope with its absence.
        if (firmaDataUri != null) {
            appendSimpleElement(xml, "firma", firmaDataUri.toString());
        }
        //Fechas
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        appendSimpleElement(xml, "creacionDia", calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar months are zero-based. For March, get(MONTH) returns 2, so the numeric element
        // reads 3 while monthNameByIndex on the next line receives the raw index 2.
        appendSimpleElement(xml, "creacionMes", calendar.get(Calendar.MONTH) + 1);
        appendSimpleElement(xml, "creacionMesString", CatalogConstants.monthNameByIndex(calendar.get(Calendar.MONTH)));
        appendSimpleElement(xml, "creacionAnio", calendar.get(Calendar.YEAR));
        // The quotation date and the validity date must not be null, because Calendar.setTime
        // throws NullPointerException for a null Date.
        calendar.setTime(cotizacion.getFecha());
        appendSimpleElement(xml, "fechaDia", calendar.get(Calendar.DAY_OF_MONTH));
        appendSimpleElement(xml, "fechaMes", calendar.get(Calendar.MONTH) + 1);
        appendSimpleElement(xml, "fechaMesString", CatalogConstants.monthNameByIndex(calendar.get(Calendar.MONTH)));
        appendSimpleElement(xml, "fechaAnio", calendar.get(Calendar.YEAR));
        calendar.setTime(cotizacion.getVigencia());
        appendSimpleElement(xml, "vigenciaDia", calendar.get(Calendar.DAY_OF_MONTH));
        appendSimpleElement(xml, "vigenciaMes", calendar.get(Calendar.MONTH) + 1);
        appendSimpleElement(xml, "vigenciaMesString", CatalogConstants.monthNameByIndex(calendar.get(Calendar.MONTH)));
        appendSimpleElement(xml, "vigenciaAnio", calendar.get(Calendar.YEAR));
        // The incluye wrapper is opened before the key check, so it is written even when the
        // quotation lists no features.
        appendText(xml, "<incluye>");
        // "caracts" is an array of strings, each one written as an item of incluye. Without it,
        // incluye is left empty.
        if (extra.has("caracts")) {
            // getJSONArray throws a JSONException when "caracts" is present but is not an array.
            JSONArray caracts = extra.getJSONArray("caracts");
            for (int i = 0; i < caracts.length(); i++) {
                appendText(xml, "<item>");
                appendSimpleElement(xml, "nombre", escape.apply(caracts.getString(i)));
                appendText(xml, "</item>");
            }
        }
        appendText(xml,"</incluye>");
        // The partidas wrapper is always written. It is empty when the quotation has no items.
        appendText(xml, "<partidas>");
        // Partidas
        for (PartidaCotizacionDto partida : partidas) {
            appendText(xml,"<partida>");
            appendSimpleElement(xml, "unidad", escape.apply(partida.getUnidad()));
            appendSimpleElement(xml, "codigo", escape.apply(partida.getCodigo()));
            appendSimpleElement(xml, "descripcion", escape.apply(partida.getDescripcion()));
            // Quantity, price, amount, discount and total of each item use the same ExcelFormat as
            // the document totals.
            appendSimpleElement(xml, "cantidad",  FormatUtils.ExcelFormat.format(partida.getCantidad()));
            appendSimpleElement(xml, "precio", FormatUtils.ExcelFormat.format(partida.getPrecio()));
            appendSimpleElement(xml, "importe", FormatUtils.ExcelFormat.format(partida.getImporte()));
            appendSimpleElement(xml, "descuento", FormatUtils.ExcelFormat.format(partida.getDescuento()));
            // Each item's tax amount is the sum of its own tax JSON, computed here the same way as
            // the document-level value.
            appendSimpleElement(xml, "impuestos", FormatUtils.ExcelFormat.format(TaxUtils.sumTaxesFromJsonString(partida.getImpuestosJson())));
            appendSimpleElement(xml, "total", FormatUtils.ExcelFormat.format(partida.getTotal()));
            // The item comments are escaped, since they are free text entered by users.
            appendSimpleElement(xml, "comentarios", escape.apply(partida.getComentarios()));
            appendText(xml, "</partida>");
        }
        appendText(xml, "</partidas>");
        // The result is returned as a string of sibling elements that the report layer embeds in
        // its own document.
        return xml.toString();
    }

    /**
     * Builds the report for an already stamped ingreso. The stored XML file must exist, and no
     * watermark is added.
     */
    @Override
    public String buildIncomeReport(IngresoDto ingresoDto) {
        // The stored XML file is the source of truth for the report. buildIngresoComprobante mixes
        // in data from the database as well.
        byte[] xmlBytes = empresaContext.archivoDao().getArchivoData(ingresoDto.getXmlId());
        // readCfdi parses any supported CFDI version into one accessor type. Version-specific
        // parts are reached later through CfdiWrapper.
        NodeAccessors comprobante = CfdiXml.readCfdi(xmlBytes);
        // false leaves the watermark element out. Only the preview path passes true.
        return buildIngresoComprobante(ingresoDto, comprobante, false);
    }

    /**
     * Builds the XML fragment for an ingreso report from the stamped comprobante plus stored data:
     * partidas comments, related CFDIs, Carta Porte, payroll calculations and configuration.
     * includeWatermark adds the watermark image URL to the emisor block.
     */
    private String buildIngresoComprobante(IngresoDto ingresoDto, NodeAccessors comprobante, boolean includeWatermark) {
        //Obtenemos datos para el XML, paso 1 obtenemos info del Ingreso
        List<PartidaIngresoDto> partidas = empresaContext.ingresoDao().findPartidas(ingresoDto.getId());
        // Document-level taxes come from the stored JSON and fill the top impuestos block. The
        // per-concept taxes come from the XML itself, inside appendPartidas.
        List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(ingresoDto.getImpuestos());
        // Related CFDIs are read from the database rather than from the XML, so the report shows
        // each destination's stored serie, folio, status and date.
        List<CfdiRelacionadoDto> relacionados = empresaContext.ingresoDao().findRelated(ingresoDto.getId());
        // The two catalog repositories are passed on to appendPartidas and to the Carta Porte
        // writers, which turn SAT keys into descriptions.
        ProductoServicioSatRepository sat = globalContext.globalProductoServicioSatDao();
        UnidadMedidaSatRepository uni = globalContext.globalUnidadMedidaSatDao();
        //INFO Extraida de CFDI
        CfdiWrapper wrapper = new CfdiWrapper(comprobante);
        //Carta Porte si aplica
        CartaPorteDto cartaPorte = null;
        // Carta Porte data is loaded only for the "Carta Porte" category and is written later as
        // primerCartaPorte.
        if ("Carta Porte".equals(ingresoDto.getCategoria())) {
            // When no Carta Porte row is linked to the ingreso, the primerCartaPorte block is
            // skipped because the later null check fails.
            cartaPorte = empresaContext.cartaPorteDao().findByIngresoId(ingresoDto.getId());
        }
        PropertyStore store = empresaContext.configuracionDao();
        //Fechas
        Calendar calendar = DateUtils.getCalendar();
        // The calendar is set from the stored issue date, not from the XML Fecha. It feeds the
        // dia, mes and anio elements only.
        calendar.setTime(ingresoDto.getFechaExpedicion());
        // The QR content is derived from the comprobante, so the preview built by
        // buildIncomeSummary also gets a QR from its generated stamp.
        byte[] qrBytes = QrCodeHelper.generateQrCode(globalContext.contextoEmpresa(),  ConstantsHolder.buildQrContent(wrapper.getComprobante()));
        // The QR bytes are base64-encoded into a PNG data URL that the template shows as an image.
        StringBuilder qrUrl = FormUtils.buildDataUrl(Base64.getEncoder().encodeToString(qrBytes), "png");
        // Same logo rule as in the quotation: a blank stored value falls back to the embedded PNG.
        String logoData = StringUtils.trimToNull(store.getString("__020__"));
        StringBuilder logoDataUri = null;
        if (logoData != null) {
            logoDataUri = FormUtils.buildDataUrl(logoData, store.getString("__022__"));
        } else {
            logoDataUri = FormUtils.buildDataUrl("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", "png");
        }
        // Every free-text value passes through this function. Null becomes "" and the characters
        // XML reserves become entities, so neither breaks the fragment.
        final Function<String, String> escape = str -> StringEscapeUtils.escapeXml10(StringUtils.trimToEmpty(str));
        StringBuilder xml = new StringBuilder();
        // The emisor block groups the logo, the tax regime, the identity, the address and the
        // contact settings.
        appendText(xml,"<emisor>");
        appendSimpleElement(xml, "logo", logoDataUri.toString());
        if (includeWatermark) {
            // The image must be on the classpath. Otherwise getResource returns null and toString
            // throws NullPointerException.
            URL img = this.getClass().getClassLoader().getResource("com/belnovio/cofac/valkyrie/resources/images/watermark.png");
            appendSimpleElement(xml, "watermark", img.toString());
        }
        //catalogo regimenes
        NamedDescription regimenFiscal = TaxRegimeCatalog.catalog.find(wrapper.getEmisor().getRegimenFiscal());
        appendSimpleElement(xml, "regimen", (regimenFiscal != null) ? CatalogConstants.toKey(regimenFiscal) : StringUtils.trimToEmpty(wrapper.getEmisor().getRegimenFiscal()));
        // The name and RFC come from the stamped XML, so they match what was certified even if
        // configuration has changed since.
        appendSimpleElement(xml, "nombre", escape.apply(wrapper.getEmisor().getNombre()));
        appendSimpleElement(xml, "rfc",escape.apply(wrapper.getEmisor().getRfc()));
        // The CURP is not read from the XML: it always comes from configuration.
        appendSimpleElement(xml, "curp", escape.apply(store.getString("__005__")));
        //Domicilio Emisor
        StringFieldsNode emisor = null;
        // CFDI 3.2 can carry the emisor address in the XML. DomicilioFiscal is preferred over
        // ExpedidoEn.
        if (wrapper.isCfdi32()) {
            // A 3.2 document with neither node leaves emisor null, so it also takes the branch or
            // configuration fallback below.
            if (wrapper.getCfdi32().getEmisor().getDomicilioFiscal() != null) {
                emisor = wrapper.getCfdi32().getEmisor().getDomicilioFiscal();
            } else if (wrapper.getCfdi32().getEmisor().getExpedidoEn() != null) {
                emisor = wrapper.getCfdi32().getEmisor().getExpedidoEn();
            }
        }
        //Definir qué datos utilizar para el domicilio fiscal
        if (emisor == null) {
            // The fallback builds a new address node, so one set of output lines below serves the
            // XML, branch and configuration sources alike.
            emisor = new DomicilioFiscalCFDI();
            if (ingresoDto.getSucursalId() > 0) {

                SucursalDto sucursal = empresaContext.sucursalDao().findOne(toList(
                        FilterFactory.eq("e.id", ingresoDto.getSucursalId())));

                // All ten fields are copied from the branch, even blank ones, so a branch never
                // mixes with the configuration address.
                emisor.setCalle(sucursal.getCalle());
                emisor.setExterior(sucursal.getExterior());
                emisor.setInterior(sucursal.getInterior());
                emisor.setColonia(sucursal.getColonia());
                emisor.setLocalidad(sucursal.getLocalidad());
                emisor.setReferencia(sucursal.getReferencia());
                emisor.setMunicipio(sucursal.getMunicipio());
                emisor.setEstado(sucursal.getEstado());
                emisor.setPais(sucursal.getPais());
                emisor.setCodigoPostal(sucursal.getCodigoPostal());
            } else {
                // Without a branch, the configured company address fills the same ten fields.
                emisor.setCalle(store.getString("__007__"));
                emisor.setExterior(store.getString("__008__"));
                emisor.setInterior(store.getString("__009__"));
                emisor.setColonia(store.getString("__010__"));
                emisor.setLocalidad(store.getString("__011__"));
                emisor.setReferencia(store.getString("__012__"));
                emisor.setMunicipio(store.getString("__013__"));
                emisor.setEstado(store.getString("__014__"));
                emisor.setPais(store.getString("__015__"));
                emisor.setCodigoPostal(store.getString("__016__"));
            }
        }
        // The issuer address parts are trimmed but not escaped. The receptor address below goes
        // through escape.
        appendSimpleElement(xml, "calle", StringUtils.trimToEmpty(emisor.getCalle()));
        appendSimpleElement(xml, "exterior", StringUtils.trimToEmpty(emisor.getExterior()));
        appendSimpleElement(xml, "interior", StringUtils.trimToEmpty(emisor.getInterior()));
        appendSimpleElement(xml, "colonia", StringUtils.trimToEmpty(emisor.getColonia()));
        appendSimpleElement(xml, "localidad", StringUtils.trimToEmpty(emisor.getLocalidad()));
        appendSimpleElement(xml, "referencia", StringUtils.trimToEmpty(emisor.getReferencia()));
        appendSimpleElement(xml, "municipio", StringUtils.trimToEmpty(emisor.getMunicipio()));
        appendSimpleElement(xml, "estado", StringUtils.trimToEmpty(emisor.getEstado()));
        appendSimpleElement(xml, "pais", StringUtils.trimToEmpty(emisor.getPais()));
        appendSimpleElement(xml, "codigoPostal", StringUtils.trimToEmpty(emisor.getCodigoPostal()));
        // Contact settings always come from configuration, whatever source the address came from.
        appendSimpleElement(xml, "telefono", store.getString("__017__"));
        appendSimpleElement(xml, "email", store.getString("__018__"));
        appendSimpleElement(xml, "paginaweb", store.getString("__019__"));
        appendText(xml,"</emisor>");
        appendText(xml,"<receptor>");
        // The receptor name and RFC come from the XML and are escaped.
        appendSimpleElement(xml, "nombre", escape.apply(wrapper.getReceptor().getNombre()));
        appendSimpleElement(xml, "rfc", escape.apply(wrapper.getReceptor().getRfc()));
        // The CFDI use is taken from the stored ingreso row, not from the XML.
        appendSimpleElement(xml, "uso", escape.apply(ingresoDto.getUso()));
        //Régimen receptor
        if (wrapper.isCfdi40()) {
            // Only CFDI 4.0 carries a receptor regime. An unknown code is written as read, without
            // the trimming the emisor regime gets.
            NamedDescription receptorRegimen = TaxRegimeCatalog.catalog.find(wrapper.getCfdi40().getReceptor().getRegimenFiscal());
            appendSimpleElement(xml, "regimen", (receptorRegimen != null) ? CatalogConstants.toKey(receptorRegimen) : wrapper.getCfdi40().getReceptor().getRegimenFiscal());
        }
        StringFieldsNode domicilio = null;
        // The receptor address comes from the 3.2 XML first, otherwise from the stored domicilio
        // when domicilioId > 0. With neither, no address elements are written.
        if (wrapper.isCfdi32() && wrapper.getCfdi32().getReceptor().getDomicilio() != null) {
            domicilio = wrapper.getCfdi32().getReceptor().getDomicilio();
        } else if (ingresoDto.getDomicilioId() > 0) {
            // The stored fiscal address is read by id and copied into a new node with the same ten
            // fields as the XML address.
            DomicilioFiscalDto df = empresaContext.personaDao().findDomicilio(toList(
                    FilterFactory.eq("e.id", ingresoDto.getDomicilioId())));

            // stripPathPrefixes is called only for its effect on df, since its result is not used.
            // It must run before the fields are copied out.
            CfdiReportUtils.stripPathPrefixes(df);
            domicilio = new DomicilioFiscalCFDI();
            domicilio.setCalle(df.getCalle());
            domicilio.setExterior(df.getExterior());
            domicilio.setInterior(df.getInterior());
            domicilio.setColonia(df.getColonia());
            domicilio.setLocalidad(df.getLocalidad());
            domicilio.setReferencia(df.getReferencia());
            domicilio.setMunicipio(df.getMunicipio());
            domicilio.setEstado(df.getEstado());
            domicilio.setPais(df.getPais());
            domicilio.setCodigoPostal(df.getCodigoPostal());
        }

        // With no address source, the receptor block holds only name, RFC, uso and, for 4.0, the
        // regime.
        if (domicilio != null) {
            appendSimpleElement(xml, "calle", escape.apply(domicilio.getCalle()));
            appendSimpleElement(xml, "exterior", escape.apply(domicilio.getExterior()));
            appendSimpleElement(xml, "interior", escape.apply(domicilio.getInterior()));
            appendSimpleElement(xml, "colonia", escape.apply(domicilio.getColonia()));
            appendSimpleElement(xml, "localidad", escape.apply(domicilio.getLocalidad()));
            appendSimpleElement(xml, "referencia", escape.apply(domicilio.getReferencia()));
            appendSimpleElement(xml, "municipio", escape.apply(domicilio.getMunicipio()));
            appendSimpleElement(xml, "estado", escape.apply(domicilio.getEstado()));
            appendSimpleElement(xml, "pais", escape.apply(domicilio.getPais()));
            appendSimpleElement(xml, "codigoPostal", escape.apply(domicilio.getCodigoPostal()));
        }
        appendText(xml,"</receptor>");
        // The comprobante block holds the stamp data, identifiers, dates, amounts and every nested
        // section that follows.
        appendText(xml,"<comprobante>");
        // The modality "CFDI" is displayed as "CFDI 3.2". Other modalities are shown as stored.
        String version = ("CFDI".equals(ingresoDto.getModalidad())) ? "CFDI 3.2" : ingresoDto.getModalidad();
        appendSimpleElement(xml, "version", version);
        // The heading depends only on the stored category, through getTipoComprobanteLabel.
        appendSimpleElement(xml, "categoria", getTipoComprobanteLabel(ingresoDto.getCategoria()));
        appendSimpleElement(xml, "qrcode", qrUrl.toString());
        // The stamp complement must be present in the XML. buildIncomeSummary adds a generated one
        // before calling in, so previews meet this too.
        appendSimpleElement(xml, "fechaTimbrado", wrapper.getComplemento().getTfd().getFechaTimbrado());
        appendSimpleElement(xml, "uuid", wrapper.getComplemento().getTfd().getUuid());
        // The original string of the stamp is computed here from the TFD node and is not stored.
        appendSimpleElement(xml, "tfdCadenaOriginal", CfdiXml.cadenaOriginalTfd(wrapper.getComplemento().getTfd()));
        // The seals and the SAT certificate number are written only for the three recognised
        // versions. For any other version these three elements are absent.
        if (wrapper.isCfdi32() || wrapper.isCfdi33() || wrapper.isCfdi40()) {
            appendSimpleElement(xml, "selloSat", wrapper.getComprobante().getComplemento().getTfd().getSelloSat());
            appendSimpleElement(xml, "noCertificadoSat", wrapper.getComprobante().getComplemento().getTfd().getNoCertificadoSat());
            appendSimpleElement(xml, "selloCfd", wrapper.getComprobante().getComplemento().getTfd().getSelloCfd());
        }
        appendSimpleElement(xml, "noCertificado", wrapper.getNoCertificado());
        // The original string repeats text taken from the document, so it is escaped before it is
        // embedded.
        appendSimpleElement(xml, "cadenaOriginal", escape.apply(CfdiXml.cadenaOriginal(wrapper.getComprobante())));
        // stripToEmpty removes surrounding whitespace, and null gives "".
        appendSimpleElement(xml, "serie", StringUtils.stripToEmpty(ingresoDto.getSerie()));
        appendSimpleElement(xml, "folio", StringUtils.stripToEmpty(ingresoDto.getFolio()));
        // fechaExpedicion is the Fecha text as it appears in the XML, while dia, mes, anio and the
        // month names come from the stored issue date.
        appendSimpleElement(xml, "fechaExpedicion", wrapper.getFecha());
        appendSimpleElement(xml, "dia", FormatUtils.TwoDigitsFormat.format(calendar.get(Calendar.DAY_OF_MONTH)));
        // The +1 turns Calendar's zero-based month into the calendar month number before it is
        // formatted.
        appendSimpleElement(xml, "mes", FormatUtils.TwoDigitsFormat.format(calendar.get(Calendar.MONTH) + 1));
        appendSimpleElement(xml, "mesCadena", FormatUtils.StringMonthFormat.format(ingresoDto.getFechaExpedicion()));
        appendSimpleElement(xml, "mesCadenaCorta", FormatUtils.StringMonthFormatShort.format(ingresoDto.getFechaExpedicion()));
        appendSimpleElement(xml, "anio", FormatUtils.FourDigitsFormat.format(calendar.get(Calendar.YEAR)));
        // Only CFDI 3.2 shows the payment account next to the method. For example, method "X" and
        // account "1234" give "X (1234)".
        if (wrapper.isCfdi32()) {
            if (StringUtils.trimToNull(ingresoDto.getCuentaPago()) != null) {
                appendSimpleElement(xml, "metodoPago", ingresoDto.getMetodoPago() + " (" + ingresoDto.getCuentaPago() + ")");
            } else {
                appendSimpleElement(xml, "metodoPago", ingresoDto.getMetodoPago());
            }
        } else {
            appendSimpleElement(xml, "metodoPago", ingresoDto.getMetodoPago());
        }
        // Payment form, conditions, type, export, place and discount motive come from the stored
        // row, not from the XML.
        appendSimpleElement(xml, "formaPago", ingresoDto.getFormaPago());
        appendSimpleElement(xml, "condicionesPago", StringUtils.trimToEmpty(ingresoDto.getCondicionesPago()));
        appendSimpleElement(xml, "tipoComprobante", ingresoDto.getTipoComprobante());
        appendSimpleElement(xml, "exportacion", StringUtils.trimToEmpty(ingresoDto.getExportacion()));
        appendSimpleElement(xml, "lugarExpedicion", ingresoDto.getLugarExpedicion());
        appendSimpleElement(xml, "motivoDescuento", ingresoDto.getMotivoDescuento());
        appendSimpleElement(xml, "moneda", ingresoDto.getMoneda());
        // A null exchange rate gives an empty element. Otherwise the BigDecimal is written as a
        // double.
        appendSimpleElement(xml, "tipoCambio", (ingresoDto.getTipoCambio() != null) ? ingresoDto.getTipoCambio().doubleValue() : "");
        appendSimpleElement(xml, "subtotal", FormatUtils.ExcelFormat.format(ingresoDto.getSubtotal()));
        // A null discount gives an empty element rather than a formatted zero.
        appendSimpleElement(xml, "descuento", (ingresoDto.getDescuento() != null) ? FormatUtils.ExcelFormat.format(ingresoDto.getDescuento()) : "");
        appendSimpleElement(xml, "total", FormatUtils.ExcelFormat.format(ingresoDto.getTotal()));

        // A blank currency code falls back to MXN.
        String codigo = StringUtils.trimToNull(ingresoDto.getMoneda());
        codigo = (codigo == null) ? "MXN" : codigo;

        // findByCode is tried first with the exact code. The alias scan below runs only when it
        // finds nothing.
        MonedaDto moneda = globalContext.globalMonedaDao().findByCode(codigo);
        // If there is no exact code match, the code is searched among each currency's
        // comma-separated aliases, with every token trimmed. For example, an alias list "A, B"
        // matches the code "B". The first currency that matches wins.
        if (moneda == null) {

            // Every currency is loaded for the alias scan. The outer loop's condition ends the
            // scan as soon as a match is found.
            List<MonedaDto> monedas = globalContext.globalMonedaDao().findAll();
            for (int i = 0; i < monedas.size() && moneda == null; i++) {
                MonedaDto monedaDto = monedas.get(i);

                // StringUtils.split on "" returns an empty array, so a currency with no alias is
                // never matched here.
                String[] tokens = StringUtils.split(StringUtils.trimToEmpty(monedaDto.getAlias()), ",");
                for (String token : tokens) {
                    if (codigo.equals(StringUtils.trimToEmpty(token))) {
                        moneda = monedaDto;
                        break;
                    }
                }
            }

            // Here moneda is still null, so Assert.notNull always throws. The message tells a
            // three-letter code apart from a longer text that should be registered as an alias.
            if (moneda == null) {
                if (codigo.length() == 3) {
                    Assert.notNull(moneda, "La moneda con código '" + codigo + "' no existe en el catálogo, vaya a Global -> Catálogo de Monedas para agregarla");
                } else {
                    Assert.notNull(moneda, "La moneda con código '" + codigo + "' no existe en el catálogo, vaya a Global -> Catálogo de Monedas y regístrela como alias");
                }
            }
        }

        // totalLetra spells the stored total with the resolved currency, so an alias match spells
        // it with the catalog currency's unit names.
        appendSimpleElement(xml, "totalLetra", CfdiReportUtils.amountInWords(ingresoDto.getTotal(), moneda));
        // The origin is the stored ingreso field, written empty when null.
        appendSimpleElement(xml, "origen", StringUtils.trimToEmpty(ingresoDto.getOrigen()));
        //Paso 2 info del extra
        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingresoDto.getExtra());
        if (extra.has("com"))
            appendSimpleElement(xml, "comentarios", escape.apply(extra.getString("com")));
        if (extra.has("coti")) {
            // get("fo") throws when the folio key is missing. The value is written through its
            // toString, without escaping.
            JSONObject coti = extra.getJSONObject("coti");
            appendSimpleElement(xml, "cotizacionFolio", coti.get("fo"));
        }
        if (extra.has("pdv")) {
            // The ticket value under "t" is written raw, the same way as the quotation folio.
            JSONObject pdv = extra.getJSONObject("pdv");
            appendSimpleElement(xml, "pdvTicket", pdv.get("t"));
        }
        if (extra.has("ord_ser")) {
            JSONObject ord_ser = extra.getJSONObject("ord_ser");
            // The folio is stored as an int and turned into text before buildDocumentLabel joins
            // it with the serie. getInt throws when "f" is missing or not numeric.
            String ordenServicioFolio = CfdiReportUtils.buildDocumentLabel(ord_ser.getString("s"), Integer.toString(ord_ser.getInt("f")), null);
            appendSimpleElement(xml, "ordenServicioFolio", ordenServicioFolio);

        }

        // InformacionGlobal exists only in CFDI 4.0 global invoices.
        if (wrapper.isCfdi40() && wrapper.getCfdi40().getInformacionGlobal() != null) {
            //Obteniendo info del global
            xml.append("<global>");
            // Periodicity and months are catalog codes shown through CatalogConstants.describe,
            // while the year is written as read.
            appendSimpleElement(xml, "periodicidad",
                    CatalogConstants.describe(wrapper.getCfdi40().getInformacionGlobal().getPeriodicidad(), PeriodicidadSat.catalog));
            appendSimpleElement(xml, "meses", CatalogConstants.describe(wrapper.getCfdi40().getInformacionGlobal().getMeses(), MesesSat.catalog));
            appendSimpleElement(xml, "anio", wrapper.getCfdi40().getInformacionGlobal().getAnio());
            xml.append("</global>");

        }

        //Obteniendo info de Carta Porte
        if (cartaPorte != null) {
            xml.append("<primerCartaPorte>");
            // Only the load date is formatted. The other Carta Porte fields are written as stored,
            // without escaping.
            appendSimpleElement(xml, "cartaPorteFechaCarga", FormatUtils.SimpleDateFormat.format(cartaPorte.getFechaCarga()));
            appendSimpleElement(xml, "cartaPorteOperador", cartaPorte.getOperador());
            appendSimpleElement(xml, "cartaPorteTractor", cartaPorte.getTractor());
            appendSimpleElement(xml, "cartaPortePlacaTractor", cartaPorte.getPlacaTractor());
            appendSimpleElement(xml, "cartaPorteRemolque", cartaPorte.getRemolque());
            appendSimpleElement(xml, "cartaPortePlacaRemolque", cartaPorte.getPlacaRemolque());
            appendSimpleElement(xml, "cartaPorteCantidad", cartaPorte.getCantidad());
            appendSimpleElement(xml, "cartaPortePeso", cartaPorte.getPeso());
            appendSimpleElement(xml, "cartaPorteDiceContiene", cartaPorte.getDiceContiene());
            appendSimpleElement(xml, "cartaPorteOrigen", cartaPorte.getOrigen());
            appendSimpleElement(xml, "cartaPorteDestino", cartaPorte.getDestino());
            // The boolean is written as "true" or "false" through StringBuilder.append.
            appendSimpleElement(xml, "cartaPorteIncluirContrato", cartaPorte.isIncluirContrato());
            xml.append("</primerCartaPorte>");
        }

        //Lista de Impuestos de Factura
        appendText(xml, "<impuestos>");
        // Exempt transfers are skipped, since they carry no amount to show.
        for (CfdiImpuestoDto impuesto : impuestos) {
            if (CfdiReportUtils.isTrasladoExento(impuesto.getTipo()))
                continue;
            appendText(xml,"<impuesto>");
            // The local flag becomes "si" or "no" for the template.
            appendSimpleElement(xml, "local", (impuesto.isLocal()) ? "si" : "no");
            appendSimpleElement(xml, "nombreUnico", impuesto.getNombreUnico());
            appendSimpleElement(xml, "siglas", impuesto.getSiglas());
            appendSimpleElement(xml, "tipo", impuesto.getTipo());
            appendSimpleElement(xml, "posicion", impuesto.getPosicion());
            // A missing percentage is written as NumericUtils.ZERO, so the element is never empty.
            appendSimpleElement(xml, "porcentaje", (impuesto.getPorcentaje() != null) ? impuesto.getPorcentaje().doubleValue()
                    : NumericUtils.ZERO);
            // The tax amount uses the same ExcelFormat as the document totals.
            appendSimpleElement(xml, "valor", FormatUtils.ExcelFormat.format(impuesto.getValor()));
            appendText(xml, "</impuesto>");
        }
        appendText(xml, "</impuestos>");
        // Lista de partidas
        Map<Integer, String> comentarios = new HashMap<>();
        for (int i = 0; i < partidas.size(); i++) {
            PartidaIngresoDto item = partidas.get(i);
            // Comments are keyed by the position of the stored partida. appendPartidas reads them
            // by the position of the concept in the XML, so both lists must be in the same order.
            // A missing index gives null, which the escape function turns into "".
            comentarios.put(i, StringUtils.trimToEmpty(item.getComentarios()));
        }
        // Partidas follow the tax block, and related CFDIs follow the partidas. Templates that
        // read by position depend on this order.
        appendPartidas(xml, wrapper, escape, sat, uni, comentarios);
        appendCfdiRelacionados(xml, relacionados);
        //Estas listas nos indican el modo de nomina en el que estamos trabajando
        List<Nomina11> nominaNoCuistomized = null;
        List<Nomina12> nominaCustomized = null;
        // Nomina 1.1 can only come from CFDI 3.2. When a 3.2 document carries both kinds, the 1.1
        // branch below takes precedence and Nomina 1.2 is ignored.
        if (wrapper.isCfdi32()) {
            nominaNoCuistomized = wrapper.getCfdi32().getComplemento().getNominas();
            nominaCustomized = wrapper.getCfdi32().getComplemento().getNominas12();
        } else if (wrapper.isCfdi33()) {
            nominaCustomized = wrapper.getCfdi33().getComplemento().getNominas();
        } else if (wrapper.isCfdi40()) {
            nominaCustomized = wrapper.getCfdi40().getComplemento().getNominas();
        }
        // The 1.1 path reads every payroll value from the 3.2 nodes and uses the database only to
        // choose the receipt type and the period.
        if (nominaNoCuistomized != null) {
            CalculoNominaDto calculo = null;
            String tipoRecibo = "RECIBO DE NÓMINA";
            try {
                // The cfdinomina row links this ingreso to a payroll calculation.
                // EmptyResultDataAccessException means there is no link, and the code then falls
                // through to the finiquito lookup with the default receipt type.
                int calculoId = queryInt(Query.select(getConnectionProvider().getConnection(), "cfdinomina")
                        .setProjection(Projections.property("calculo_id"))
                        .add(Restrictions.eq("ingreso_id", ingresoDto.getId())));

                // A calculo_id of 0 or below counts as no link, which leaves calculo null and
                // tipoRecibo at the default.
                if (calculoId > 0) {
                    calculo = empresaContext.calculoNominaDao().findOne(toList(FilterFactory.eq("e.id", calculoId)));
                    // Period 60 gives the aguinaldo heading and 70 the PTU heading. Any other
                    // period keeps the payroll heading.
                    if (60 == calculo.getPeriodo()) {
                        tipoRecibo = "RECIBO DE AGUINALDO";
                    } else if (70 == calculo.getPeriodo()) {
                        tipoRecibo = "RECIBO DE PTU";
                    }
                }
            } catch (EmptyResultDataAccessException ignored) {
            }
            // finiquito stays null whenever a calculation was found, which keeps the receipt type
            // and the period taken from the calculation.
            CalculoFiniquitoDto finiquito = null;
            // A finiquito is looked up only when no payroll calculation was found, so a CFDI
            // linked to both always reports the calculation.
            if (calculo == null) {
                try {
                    // The finiquito is matched by ingreso id. Both a null result and
                    // EmptyResultDataAccessException leave the default receipt type.
                    finiquito = empresaContext.calculoFiniquitoDao().findOne(toList(FilterFactory.eq("e.ingreso_id", ingresoDto.getId())));
                    if (finiquito != null) {
                        tipoRecibo = "RECIBO DE FINIQUITO";
                    }
                } catch (EmptyResultDataAccessException ignored) {
                }
            }
            // Only the first nomina node is rendered, even if the complement holds several.
            Nomina11 nomina = nominaNoCuistomized.get(0);
            // The nomina block mirrors the 1.2 layout below, so one template can serve both
            // payroll versions.
            appendText(xml, "<nomina>");
            // Optional 1.1 attributes are trimmed to "", while required ones such as the employee
            // number and the CURP are written as read.
            appendSimpleElement(xml, "registroPatronal", StringUtils.trimToEmpty(nomina.getRegistroPatronal()));
            appendSimpleElement(xml, "numeroEmpleado", nomina.getNumEmpleado());
            appendSimpleElement(xml, "curp", nomina.getCurp());
            appendSimpleElement(xml, "numeroSeguridadSocial", nomina.getNumSeguridadSocial());
            appendSimpleElement(xml, "fechaPago", nomina.getFechaPago());
            appendSimpleElement(xml, "fechaInicialPago", nomina.getFechaInicialPago());
            appendSimpleElement(xml, "fechaFinalPago", nomina.getFechaFinalPago());
            appendSimpleElement(xml, "numeroDiasPagados", nomina.getNumDiasPagados());
            appendSimpleElement(xml, "departamento", StringUtils.trimToEmpty(nomina.getDepartamento()));
            appendSimpleElement(xml, "clabe", StringUtils.trimToEmpty(nomina.getClabe()));
            appendSimpleElement(xml, "fechaInicioRelacionLaboral", nomina.getFechaInicioRelLaboral());
            appendSimpleElement(xml, "antiguedad", nomina.getAntiguedad());
            appendSimpleElement(xml, "puesto", StringUtils.trimToEmpty(nomina.getPuesto()));
            appendSimpleElement(xml, "tipoContrato", StringUtils.trimToEmpty(nomina.getTipoContrato()));
            appendSimpleElement(xml, "tipoJornada", StringUtils.trimToEmpty(nomina.getTipoJornada()));
            appendSimpleElement(xml, "periodicidad", StringUtils.trimToEmpty(nomina.getPeriodicidadPago()));
            // A missing salary is written as the text "0.0" rather than an empty element.
            appendSimpleElement(xml, "salarioBaseCotizacion", (nomina.getSalarioBaseCotApor() != null) ? nomina.getSalarioBaseCotApor() : "0.0");
            appendSimpleElement(xml, "salarioDiarioIntegrado", (nomina.getSalarioDiarioIntegrado() != null) ? nomina.getSalarioDiarioIntegrado() : "0.0");
            appendSimpleElement(xml, "tipoRecibo", tipoRecibo);
            // Periods 60 and 70 are only shown as the receipt type. For example, a calculation
            // with periodo 60 gives "RECIBO DE AGUINALDO" and an empty periodo, because finiquito
            // is only looked up when no calculation was found.
            if (calculo != null && calculo.getPeriodo() < 60) {
                // A period below 60 comes from the calculation. A finiquito supplies its own
                // period. Otherwise the element is empty.
                appendSimpleElement(xml, "periodo", calculo.getPeriodo());
            } else if (finiquito != null) {
                appendSimpleElement(xml, "periodo", finiquito.getPeriodo());
            } else {
                appendSimpleElement(xml, "periodo", "");
            }
            appendText(xml, "<percepciones>");
            if (nomina.getPercepciones() != null) {
                // In Nomina 1.1 the total is the node's total gravado plus total exento, and each
                // line is its own gravado plus exento. For example, 800 plus 200 gives 1000.
                BigDecimal nuevo = NumericUtils.bgAdd(
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepcionesTotalGravado()),
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepcionesTotalExento()));
                appendSimpleElement(xml, "total",  nuevo);
                for (PercepcionNomina11 percepcion : nomina.getPercepciones()) {
                    BigDecimal importe = NumericUtils.bgAdd(
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteGravado()),
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteExento()));
                    appendText(xml, "<percepcion>");
                    appendSimpleElement(xml, "clave", percepcion.getClave());
                    appendSimpleElement(xml, "concepto", escape.apply(percepcion.getConcepto()));
                    // Each line's importe is written as a double built from its gravado plus
                    // exento parts.
                    appendSimpleElement(xml, "importe", importe.doubleValue());
                    appendText(xml, "</percepcion>");
                }
            } else {
                // Without percepciones the total is the text "0" and no percepcion rows are
                // written.
                appendSimpleElement(xml, "total",  "0");
            }
            appendText(xml, "</percepciones>");
            appendText(xml, "<deducciones>");
            // Deducciones follow the same rule as percepciones: total gravado plus total exento,
            // so 120 and 30 give 150. Each line also adds its own pair.
            if (nomina.getDeducciones() != null) {
                BigDecimal nuevo = NumericUtils.bgAdd(
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeduccionesTotalGravado()),
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeduccionesTotalExento()));
                appendSimpleElement(xml, "total", nuevo);
                for (DeduccionNomina11 deduccion : nomina.getDeducciones()) {
                    BigDecimal importe = NumericUtils.bgAdd(
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, deduccion.getImporteGravado()),
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, deduccion.getImporteExento()));
                    appendText(xml, "<deduccion>");
                    appendSimpleElement(xml, "clave", deduccion.getClave());
                    appendSimpleElement(xml, "concepto", escape.apply(deduccion.getConcepto()));
                    appendSimpleElement(xml, "importe", importe.doubleValue());
                    appendText(xml, "</deduccion>");
                }
            } else {
                // Without deducciones the total is "0" and no rows follow.
                appendSimpleElement(xml, "total", "0");
            }
            appendText(xml, "</deducciones>");
            appendText(xml, "</nomina>");
        } else if (nominaCustomized != null) {
            // The employee is resolved by persona_id before the calculation lookup because the
            // daily salary event below needs the employee id.
            EmpleadoNominaDto empleado = empresaContext.empleadoNominaDao().findOne(
                    toList(FilterFactory.eq("e.persona_id", ingresoDto.getPersonaId())));

            // The 1.2 path also looks up the salary event, so the daily salary can be shown next
            // to the XML values.
            CalculoNominaDto calculo = null;
            EventoSalarioDto eventoSalario = null;
            String tipoRecibo = "RECIBO DE NÓMINA";
            try {
                int calculoId = queryInt(Query.select(getConnectionProvider().getConnection(), "cfdinomina")
                        .setProjection(Projections.property("calculo_id"))
                        .add(Restrictions.eq("ingreso_id", ingresoDto.getId())));

                if (calculoId > 0) {
                    // This lookup does not check for null. A calculo_id that points to no
                    // calculation fails on the next line.
                    calculo = empresaContext.calculoNominaDao().findOne(toList(FilterFactory.eq("e.id", calculoId)));
                    if (60 == calculo.getPeriodo()) {
                        tipoRecibo = "RECIBO DE AGUINALDO";
                    } else if (70 == calculo.getPeriodo()) {
                        tipoRecibo = "RECIBO DE PTU";
                    }
                    // The daily salary is the one in force on the last day of the calculated
                    // period. For a finiquito, the date of leaving is used below instead.
                    eventoSalario = empresaContext.empleadoNominaDao().findSalaryEventOn(empleado.getId(), calculo.getTermino());
                }
            } catch (EmptyResultDataAccessException ignored) {
            }
            CalculoFiniquitoDto finiquito = null;
            if (calculo == null) {
                try {
                    finiquito = empresaContext.calculoFiniquitoDao().findOne(toList(FilterFactory.eq("e.ingreso_id", ingresoDto.getId())));
                    if (finiquito != null) {
                        tipoRecibo = "RECIBO DE FINIQUITO";
                        eventoSalario = empresaContext.empleadoNominaDao().findSalaryEventOn(empleado.getId(), finiquito.getFechaBaja());
                    }
                } catch (EmptyResultDataAccessException ignored) {
                }
            }
            // As with 1.1, only the first Nomina 1.2 node is rendered.
            Nomina12 nomina = nominaCustomized.get(0);

            // The 1.2 emisor node may be absent, so registroPatronal falls back to "". The
            // receptor node is read without a check.
            Emisor emisorNomina = nomina.getEmisor();
            ReceptorNomina12 receptorNomina = nomina.getReceptor();

            appendText(xml, "<nomina>");
            appendSimpleElement(xml, "registroPatronal", (emisorNomina != null) ? StringUtils.trimToEmpty(emisorNomina.getRegistroPatronal()) : "");
            appendSimpleElement(xml, "numeroEmpleado", receptorNomina.getNumEmpleado());
            appendSimpleElement(xml, "curp", receptorNomina.getCurp());
            // The social security number is optional in 1.2, so it is trimmed to "" here, unlike
            // in 1.1.
            appendSimpleElement(xml, "numeroSeguridadSocial", StringUtils.trimToEmpty(receptorNomina.getNumSeguridadSocial()));
            appendSimpleElement(xml, "fechaPago", nomina.getFechaPago());
            appendSimpleElement(xml, "fechaInicialPago", nomina.getFechaInicialPago());
            appendSimpleElement(xml, "fechaFinalPago", nomina.getFechaFinalPago());
            appendSimpleElement(xml, "numeroDiasPagados", nomina.getNumDiasPagados());
            appendSimpleElement(xml, "departamento", StringUtils.trimToEmpty(receptorNomina.getDepartamento()));
            appendSimpleElement(xml, "clabe", StringUtils.trimToEmpty(receptorNomina.getCuentaBancaria()));
            appendSimpleElement(xml, "fechaInicioRelacionLaboral", receptorNomina.getFechaInicioRelLaboral());
            appendSimpleElement(xml, "antiguedad", receptorNomina.getAntiguedad());
            // sindicalizado is written only in the ingreso 1.2 branch. Neither the 1.1 layout nor
            // the egreso layout has it.
            appendSimpleElement(xml, "sindicalizado", StringUtils.trimToEmpty(receptorNomina.getSindicalizado()));
            appendSimpleElement(xml, "puesto", StringUtils.trimToEmpty(receptorNomina.getPuesto()));
            // Contract, regime and periodicity codes are described through their catalogs.
            // tipoJornada is described only when it is not blank.
            appendSimpleElement(xml, "tipoContrato", CatalogConstants.describe(receptorNomina.getTipoContrato(), ContractTypeCatalog.contracts));
            appendSimpleElement(xml, "tipoRegimen", CatalogConstants.describe(receptorNomina.getTipoRegimen(), PerceptionTypeCatalog2.catalog));
            appendSimpleElement(xml, "tipoJornada", (StringUtils.isNotBlank(receptorNomina.getTipoJornada())) ?
                    CatalogConstants.describe(receptorNomina.getTipoJornada(), WorkdayTypeCatalog.catalog) : "");
            appendSimpleElement(xml, "periodicidad", CatalogConstants.describe(receptorNomina.getPeriodicidadPago(), PeriodicityCatalog.catalog));
            appendSimpleElement(xml, "salarioBaseCotizacion", (receptorNomina.getSalarioBaseCotApor() != null) ? receptorNomina.getSalarioBaseCotApor() : "0.0");
            appendSimpleElement(xml, "salarioDiarioIntegrado", (receptorNomina.getSalarioDiarioIntegrado() != null) ? receptorNomina.getSalarioDiarioIntegrado() : "0.0");
            // salarioDiario comes from the salary event found above. With neither a calculation
            // nor a finiquito it stays empty.
            appendSimpleElement(xml, "salarioDiario", (eventoSalario != null) ? eventoSalario.getSalarioDiario().doubleValue() : "");
            appendSimpleElement(xml, "tipoRecibo", tipoRecibo);
            if (calculo != null && calculo.getPeriodo() < 60) {
                appendSimpleElement(xml, "periodo", calculo.getPeriodo());
            } else if (finiquito != null) {
                appendSimpleElement(xml, "periodo", finiquito.getPeriodo());
            } else {
                appendSimpleElement(xml, "periodo", "");
            }
            // If several OtroPago nodes carry SubsidioAlEmpleo, the last one wins. Without any,
            // subsidioCausado is written empty.
            BigDecimal subsidio = null;
            if (nomina.getOtrosPagos() != null) {
                for (OtroPago otroPago : nomina.getOtrosPagos()) {
                    if (otroPago.getSubsidio() != null) {
                        subsidio = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, otroPago.getSubsidio().getSubsidioCausado());
                    }
                }
            }

            // A null subsidy gives an empty element. Otherwise it is the parsed SubsidioCausado as
            // a double.
            appendSimpleElement(xml, "subsidioCausado", (subsidio != null) ? subsidio.doubleValue() : "");
            appendText(xml, "<percepciones>");
            // In Nomina 1.2 the percepciones total also includes every OtroPago amount. For
            // example, TotalGravado 1000 plus TotalExento 200 plus one OtroPago of 50 gives a
            // total of 1250. OtroPago lines are listed as percepcion rows too.
            if (nomina.getPercepciones() == null && nomina.getOtrosPagos() == null) {
                appendSimpleElement(xml, "total",  "0");
            } else {
                // The total starts at zero, so a document that has only OtrosPagos still gets a
                // sum of its payments.
                BigDecimal totalPercepciones = NumericUtils.ZERO;
                if (nomina.getPercepciones() != null) {
                    // safeBg wraps each parsed total before the two are added, so a missing total
                    // attribute does not stop the sum.
                    totalPercepciones = NumericUtils.bgAdd(
                            NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepciones().getTotalGravado())),
                            NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepciones().getTotalExento())));

                    // Line amounts here are written only as rows. The total comes from the node's
                    // two totals, not from adding the lines.
                    for (Percepcion percepcion : nomina.getPercepciones().getPercepciones()) {
                        BigDecimal importe = NumericUtils.bgAdd(
                                FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteGravado()),
                                FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteExento()));
                        appendText(xml, "<percepcion>");
                        appendSimpleElement(xml, "clave", percepcion.getClave());
                        appendSimpleElement(xml, "concepto", escape.apply(percepcion.getConcepto()));
                        appendSimpleElement(xml, "importe", importe.doubleValue());
                        appendText(xml, "</percepcion>");
                    }
                }
                // Each OtroPago amount is added to the running total and listed as a percepcion
                // row, after the regular percepciones.
                if (nomina.getOtrosPagos() != null) {
                    for (OtroPago otroPago : nomina.getOtrosPagos()) {
                        BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, otroPago.getImporte());
                        totalPercepciones = NumericUtils.bgAdd(totalPercepciones,importe);
                        appendText(xml, "<percepcion>");
                        appendSimpleElement(xml, "clave", otroPago.getClave());
                        appendSimpleElement(xml, "concepto", escape.apply(otroPago.getConcepto()));
                        appendSimpleElement(xml, "importe", importe.doubleValue());
                        appendText(xml, "</percepcion>");
                    }
                }
                // In 1.2 the total is written after the rows, while in 1.1 it comes before them,
                // so templates must find it by name.
                appendSimpleElement(xml, "total",  totalPercepciones);
            }
            appendText(xml, "</percepciones>");
            appendText(xml, "<deducciones>");
            if (nomina.getDeducciones() != null) {
                // The deducciones total is TotalOtrasDeducciones plus TotalImpuestosRetenidos,
                // each passed through NumericUtils.safeBg. For example, 300 plus 150 gives 450.
                BigDecimal deducciones = NumericUtils.bgAdd(
                        NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeducciones().getTotalOtrasDeducciones())),
                        NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeducciones().getTotalImpuestosRetenidos())));

                appendSimpleElement(xml, "total", deducciones);
                // In 1.2 each deduction has a single Importe, so no gravado and exento addition is
                // made per line.
                for (Deduccion deduccion : nomina.getDeducciones().getDeducciones()) {
                    BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, deduccion.getImporte());
                    appendText(xml, "<deduccion>");
                    appendSimpleElement(xml, "clave", deduccion.getClave());
                    appendSimpleElement(xml, "concepto", escape.apply(deduccion.getConcepto()));
                    appendSimpleElement(xml, "importe", importe.doubleValue());
                    appendText(xml, "</deduccion>");
                }
            } else {
                // Without deducciones the total is "0" and no rows are written.
                appendSimpleElement(xml, "total",  "0");
            }
            appendText(xml, "</deducciones>");
            appendText(xml, "</nomina>");
        }
        //Obteniendo info Complementos
        appendComplementos(xml, wrapper, escape, sat, uni, ingresoDto.getDonatariaObjetoSocialId());
        //Lo ultimo: Extraer el Addenda desde el XML
        if (wrapper.getAddenda() != null) {
            // The addenda is written twice: once as real elements the report can address, and once
            // as indented text inside CDATA for display.
            ChildrenHolder addenda = wrapper.getAddenda();
            // The element form writes names without prefixes, so a template can address the
            // addenda nodes by their plain names.
            appendText(xml, "<addenda>");
            for (GenericNode node : addenda.getChildren()) {
                // Each top-level addenda node is copied through appendElement, which walks its
                // whole subtree.
                appendElement(xml, node);
            }
            appendText(xml,"</addenda>");
            appendText(xml, "<addendaData><![CDATA[\r\n");
            for (GenericNode node : addenda.getChildren()) {
                // Every top-level node starts with empty padding. Nested nodes indent two more
                // spaces per level.
                appendElementIndented("", xml, node);
            }
            appendText(xml, "\r\n]]></addendaData>");
        }
        // Closing comprobante here ends the fragment. Nothing is appended after the addenda.
        appendText(xml, "</comprobante>");
        return xml.toString();
    }

    /**
     * Writes a node and its children without whitespace. Attributes use only the local name from
     * the middle of the triple, so prefixes are dropped here. Attribute values and text are
     * XML-escaped, while names are written as given.
     */
    protected void appendElement(StringBuilder buffer, GenericNode node) {
        // Element names are written as given and are not checked or escaped.
        appendText(buffer, "<");
        appendText(buffer, node.getName());
        // A null attribute list means no attributes.
        if (node.getAttributes() != null) {
            // The left part of the triple is the prefix and is ignored here. The right part is the
            // value, and null is written as "".
            for (Triple<String,String,String> attribute : node.getAttributes()) {
                appendText(buffer, " ");
                appendText(buffer, attribute.getMiddle());
                appendText(buffer, "=\"");
                appendText(buffer, StringEscapeUtils.escapeXml10(StringUtils.defaultString(attribute.getRight())));
                appendText(buffer, "\"");
            }
        }
        appendText(buffer, ">");
        // Any node text is written before the children, so the text and the children of one node
        // come out in that order.
        if (node.getText() != null) {
            appendText(buffer, StringEscapeUtils.escapeXml10(node.getText()));
        }
        if (node.getChildren() != null) {
            for (GenericNode child : node.getChildren()) {
                // Children are written depth-first by recursion, so nesting depth follows the
                // addenda.
                appendElement(buffer, child);
            }
        }
        appendText(buffer, "</");
        appendText(buffer, node.getName());
        appendText(buffer, ">");
    }

    /**
     * Pretty-prints a node with CRLF line breaks and two more spaces per nesting level. Element
     * and attribute prefixes are kept. For example, a child of a top-level node is padded by two
     * spaces and a grandchild by four.
     */
    protected void appendElementIndented(String padding, StringBuilder buffer, GenericNode node) {
        // The caller's padding is written before the opening tag. The closing tag reuses it, which
        // keeps both tags in one column.
        appendText(buffer, padding);
        appendText(buffer, "<");
        // The prefix and a colon are written only when the node has one.
        if (node.getPrefix() != null) {
            appendText(buffer, node.getPrefix());
            appendText(buffer, ":");
        }
        appendText(buffer, node.getName());
        if (node.getAttributes() != null) {
            for (Triple<String,String,String> attribute : node.getAttributes()) {
                appendText(buffer, " ");
                // An attribute prefix is written with a colon only when the left part of the
                // triple is set.
                if (attribute.getLeft() != null) {
                    appendText(buffer, attribute.getLeft());
                    appendText(buffer, ":");
                }
                appendText(buffer, attribute.getMiddle());
                appendText(buffer, "=\"");
                appendText(buffer, StringEscapeUtils.escapeXml10(StringUtils.defaultString(attribute.getRight())));
                appendText(buffer, "\"");
            }
        }

        // A node with neither text nor children is written self-closed as "<name ... />". A node
        // with only an empty child list still gets an open and close tag.
        if (node.getText() == null && node.getChildren() == null) {
            appendText(buffer, " />");
        } else {
            appendText(buffer, ">");
            if (node.getText() != null) {
                buffer.append("\r\n");
                // The text goes on its own line, two spaces deeper than its tag. For a top-level
                // node that means two spaces.
                buffer.append(StringUtils.repeat(' ', padding.length() + 2));
                appendText(buffer, StringEscapeUtils.escapeXml10(node.getText()));
            }
            if (node.getChildren() != null) {
                for (GenericNode child : node.getChildren()) {
                    buffer.append("\r\n");
                    // Each child starts on a new CRLF line with the padding grown by two, so depth
                    // n gives 2n spaces.
                    appendElementIndented(StringUtils.repeat(' ', padding.length() + 2), buffer, child);
                }
            }
            // The closing tag goes on its own line at the node's own padding, after the text and
            // the children.
            buffer.append("\r\n");
            appendText(buffer, padding);
            appendText(buffer, "</");
            if (node.getPrefix() != null) {
                appendText(buffer, node.getPrefix());
                appendText(buffer, ":");
            }
            appendText(buffer, node.getName());
            appendText(buffer, ">");
        }
    }

    /**
     * Maps a category to the report heading. Unknown or null categories get the invoice heading.
     */
    private String getTipoComprobanteLabel(String tipo) {
        // The match is exact and case-sensitive, accents included. "Nomina" without the accent,
        // for example, gets the invoice heading.
        if ("Honorarios".equals(tipo)) {
            return "RECIBO DE HONORARIOS";
        } else if ("Arrendamiento".equals(tipo)) {
            return "RECIBO DE ARRENDAMIENTO";
        } else if ("Nota de Crédito".equals(tipo)) {
            return "NOTA DE EGRESO";
        } else if ("Donativo".equals(tipo)) {
            return "RECIBO DE DONATIVO";
        } else if ("Nómina".equals(tipo)) {
            return "RECIBO DE NÓMINA";
        } else if ("Pago".equals(tipo)) {
            return "P A G O";
        } else {
            return "F A C T U R A";
        }
    }

    /**
     * One partida per concept in the XML, in document order. SAT product and unit keys are looked
     * up in the global catalogs only when present.
     */
    private void appendPartidas(StringBuilder xml, CfdiWrapper wrapper, Function<String, String> escape, ProductoServicioSatRepository sat,
                                UnidadMedidaSatRepository uni, Map<Integer, String> comentarios) {
        appendText(xml, "<partidas>");
        // Concepts are walked in XML order, and i is the key used to read the stored comment for
        // each one.
        for (int i = 0; i < wrapper.getConceptos().size(); i++) {
            Invoice item = wrapper.getConceptos().get(i);
            appendText(xml,"<partida>");
            // One catalog query runs per concept with a non-blank key. Repeated keys are queried
            // again, since nothing is cached.
            ProductoServicioSatDto catalogoSat = (StringUtils.isNotBlank(item.getClaveProdServ())) ? sat.findOne(toList(
                    FilterFactory.eq("e.clave", item.getClaveProdServ()))) : null;
            UnidadMedidaSatDto catalogoUnidad = (StringUtils.isNotBlank(item.getClaveUnidad())) ? uni.findOne(toList(
                    FilterFactory.eq("e.clave", item.getClaveUnidad()))) : null;
            // With a catalog hit the code shows as "clave/descripcion". Without one it shows the
            // raw key, or "" when the key is blank.
            appendSimpleElement(xml, "codigoSat", (catalogoSat != null) ? catalogoSat.getClave() + "/" + catalogoSat.getDescripcion() : StringUtils.trimToEmpty(item.getClaveProdServ()));
            appendSimpleElement(xml, "unidadSat", (catalogoUnidad != null) ? catalogoUnidad.getClave() + "/" + catalogoUnidad.getNombre() : StringUtils.trimToEmpty(item.getClaveUnidad()));
            // The raw keys are also written on their own, so templates can show the code without
            // the description.
            appendSimpleElement(xml, "codigoSatClave", StringUtils.trimToEmpty(item.getClaveProdServ()));
            appendSimpleElement(xml, "unidadSatClave", StringUtils.trimToEmpty(item.getClaveUnidad()));
            appendSimpleElement(xml, "codigo", escape.apply(item.getNoIdentificacion()));
            // Quantity, unit price and amount are written as the XML text, without reformatting.
            appendSimpleElement(xml, "cantidad", item.getCantidad());
            appendSimpleElement(xml, "unidad", escape.apply(item.getUnidad()));
            appendSimpleElement(xml, "descripcion", escape.apply(item.getDescripcion()));
            appendSimpleElement(xml, "comentarios", escape.apply(comentarios.get(i)));
            appendSimpleElement(xml, "precioUnitario", item.getValorUnitario());
            appendSimpleElement(xml, "importe", item.getImporte());
            // The concept discount is trimmed to "" when absent.
            appendSimpleElement(xml, "descuento", StringUtils.trimToEmpty(item.getDescuento()));
            // ObjetoImp exists only in CFDI 4.0, so older versions get an empty element.
            appendSimpleElement(xml, "objetoImpuesto", wrapper.isCfdi40() ? CatalogConstants.describe(item.getObjetoImp(), TaxObjectType.catalog) : "");
            // The property account number is escaped and written empty when the concept has none.
            appendSimpleElement(xml, "inmueblePredial", escape.apply(item.getCuentaPredial()));
            // The school complement adds student fields only to the concepts that carry it.
            if (item.getIedu() != null) {
                SchoolComplement escuela = item.getIedu();
                appendSimpleElement(xml, "nombreAlumno", escape.apply(escuela.getStudentName()));
                // This curp is the student's CURP and sits inside the partida, apart from the
                // emisor curp.
                appendSimpleElement(xml, "curp", escape.apply(escuela.getCurp()));
                appendSimpleElement(xml, "nivelEducativo", escuela.getEducationLevel());
                appendSimpleElement(xml, "rvoe", escuela.getRvoeAuthorization());
                appendSimpleElement(xml, "rfcPago", escape.apply(StringUtils.trimToEmpty(escuela.getPayerRfc())));
            }
            //Info del Tercero
            if (item.getTerceros() != null) {
                appendSimpleElement(xml, "terceroNombre", escape.apply(StringUtils.trimToEmpty(item.getTerceros().getNombre())));
                appendSimpleElement(xml, "terceroRfc", escape.apply(StringUtils.trimToEmpty(item.getTerceros().getRfc())));
            }
            // Terceros and ACuentaTerceros write the same element names. If both are present, both
            // pairs appear in the partida.
            if (item.getACuentaTerceros() != null) {
                appendSimpleElement(xml, "terceroNombre", escape.apply(StringUtils.trimToEmpty(item.getACuentaTerceros().getNombre())));
                appendSimpleElement(xml, "terceroRfc", escape.apply(StringUtils.trimToEmpty(item.getACuentaTerceros().getRfc())));
                appendSimpleElement(xml, "terceroRegimenFiscal", CatalogConstants.describe(item.getACuentaTerceros().getRegimenFiscal(), TaxRegimeCatalog.catalog));
                appendSimpleElement(xml, "terceroDomicilio", item.getACuentaTerceros().getDomicilioFiscal());
            }
            // Per-concept taxes come from the XML. A concept with neither list gets no impuestos
            // element.
            appendImpuestos(xml, item.getTraslados(), item.getRetenciones());
            appendText(xml, "</partida>");
        }
        appendText(xml, "</partidas>");
    }

    /**
     * The impuestos block is written only when at least one of the two lists exists. Every tax
     * code must be found in TaxTypeCatalog, because its description is read without a null check.
     */
    private void appendImpuestos(StringBuilder xml, List<Item> trasladados, List<Item> retenidos) {
        if (trasladados != null || retenidos != null) {
            appendText(xml, "<impuestos>");
            if (trasladados != null) {
                // Each transfer is written with a fixed tipo label, so one template section can
                // list transfers and retentions together.
                for (Item impuesto : trasladados) {
                    appendText(xml, "<traslado>");
                    appendSimpleElement(xml, "tipo", "Traslado");
                    appendSimpleElement(xml, "base", impuesto.getBase());
                    // The tax is shown as code, slash and catalog description. A code "X" with
                    // description "D" gives "X/D".
                    appendSimpleElement(xml, "impuesto", impuesto.getImpuesto() + "/" + TaxTypeCatalog.catalog.find(impuesto.getImpuesto()).getDescription());
                    appendSimpleElement(xml, "tipoFactor", impuesto.getTipoFactor());
                    // The rate and the amount are trimmed to "", since an exempt transfer may
                    // carry neither.
                    appendSimpleElement(xml, "tasaCuota", StringUtils.trimToEmpty(impuesto.getTasaOCuota()));
                    appendSimpleElement(xml, "importe", StringUtils.trimToEmpty(impuesto.getImporte()));
                    appendText(xml, "</traslado>");
                }
            }
            if (retenidos != null) {
                for (Item impuesto : retenidos) {
                    appendText(xml, "<retencion>");
                    appendSimpleElement(xml, "tipo", "Retención");
                    // Retentions may lack base, tipoFactor and tasaCuota, so these fall back to
                    // "". The importe is written as read.
                    appendSimpleElement(xml, "base", (impuesto.getBase() != null) ? StringUtils.trimToEmpty(impuesto.getBase()) : "");
                    appendSimpleElement(xml, "impuesto", impuesto.getImpuesto() + "/" + TaxTypeCatalog.catalog.find(impuesto.getImpuesto()).getDescription());
                    appendSimpleElement(xml, "tipoFactor", (impuesto.getTipoFactor() != null) ? StringUtils.trimToEmpty(impuesto.getTipoFactor()) : "");
                    appendSimpleElement(xml, "tasaCuota", (impuesto.getTasaOCuota() != null) ? StringUtils.trimToEmpty(impuesto.getTasaOCuota()) : "");
                    appendSimpleElement(xml, "importe", impuesto.getImporte());
                    appendText(xml, "</retencion>");
                }
            }
            appendText(xml, "</impuestos>");
        }
    }

    /**
     * Writes one cfdisrelacionados block per relation group. An empty list writes nothing.
     */
    private void appendCfdiRelacionados(StringBuilder xml, List<CfdiRelacionadoDto> relacionados) {
        if (relacionados.size() > 0) {
            // The loop below looks groups up by the numbers 1..map.size(), so the grupo values
            // must run from 1 with no gaps. Groups come out in that numeric order, and each takes
            // its tipoRelacion from its first member.
            Map<Integer, List<CfdiRelacionadoDto>> map = relacionados.stream().collect(Collectors.groupingBy(g -> g.getGrupo()));
            for (int i = 1; i <= map.size(); i++) {
                List<CfdiRelacionadoDto> grupo = map.get(i);
                appendText(xml, "<cfdisrelacionados>");
                appendSimpleElement(xml, "tipoRelacion", grupo.get(0).getTipoRelacion());
                for (CfdiRelacionadoDto dto : grupo) {
                    appendText(xml, "<cfdirelacionado>");
                    // A destination without a stored date gets an empty fecha. Otherwise the date
                    // is formatted as a SAT timestamp.
                    appendSimpleElement(xml, "fecha",  (dto.getDestinoFechaExpedicion() != null) ? FormatUtils.TimestampSatFormat.format(dto.getDestinoFechaExpedicion()) : "");
                    appendSimpleElement(xml, "serieFolio", StringUtils.trimToEmpty(dto.getDestinoSerieFolio()));
                    appendSimpleElement(xml, "status", StringUtils.trimToEmpty(dto.getDestinoStatus()));
                    // The destination UUID is written as stored, while serie-folio and status are
                    // trimmed to "".
                    appendSimpleElement(xml, "uuid", dto.getDestinoUuid());
                    appendText(xml, "</cfdirelacionado>");
                }
                appendText(xml, "</cfdisrelacionados>");
            }
        }
    }

    /**
     * Appends every complement found in the comprobante, each one independently: donatarias,
     * pagos, INE, leyendas fiscales and the Carta Porte versions. donatariaId > 0 adds the stored
     * social purpose to the donat block.
     */
    private void appendComplementos(StringBuilder xml, CfdiWrapper wrapper, Function<String, String> escape, ProductoServicioSatRepository sat,
                                    UnidadMedidaSatRepository uni, int donatariaId) {
        //agregando el codigo del complemento Donativo
        Donatarias donatarias = null;
        // Donatarias is read from whichever version-specific complement the wrapper reports.
        if (wrapper.isCfdi32()) {
            donatarias = wrapper.getCfdi32().getComplemento().getDonatarias();
        } else if (wrapper.isCfdi33()) {
            donatarias = wrapper.getCfdi33().getComplemento().getDonatarias();
        } else if (wrapper.isCfdi40()) {
            donatarias = wrapper.getCfdi40().getComplemento().getDonatarias();
        }
        if (donatarias != null) {

            // The stored social purpose is read only when an id is given, otherwise the element is
            // written empty.
            DonatariaObjetoSocialDto objetoSocial = (donatariaId > 0) ? empresaContext.donatariaDao().findSocialObject(donatariaId) : null;

            appendText(xml, "<donat>");
            // Authorization number and date are written as read from the XML, and the legend is
            // escaped.
            appendSimpleElement(xml, "noAutorizacion", donatarias.getNoAutorizacion());
            appendSimpleElement(xml, "fechaAutorizacion", donatarias.getFechaAutorizacion());
            appendSimpleElement(xml, "leyenda", escape.apply(donatarias.getLeyenda()));
            appendSimpleElement(xml, "objetoSocial", (objetoSocial != null) ? escape.apply(objetoSocial.getObjetoSocial()) : "");
            appendText(xml, "</donat>");
        }
        // agregando todos los Pagos
        if (MovementTypes.pago.getName().equals(wrapper.getTipoDeComprobante())) {
            appendText(xml, "<pagos>");
            // getPagos must be non-null for a pago comprobante, because it is iterated without a
            // check.
            for (Voucher pago : wrapper.getPagos()) {
                appendText(xml, "<pago>");
                // FechaPago is in the SAT "yyyy-MM-ddTHH:mm:ss" form. The first 10 characters are
                // the date, character 10 is the 'T' separator, and the rest is the time.
                appendSimpleElement(xml, "fecha", StringUtils.substring(pago.getFechaPago(), 0, 10));
                appendSimpleElement(xml, "hora", StringUtils.substring(pago.getFechaPago(), 11));
                // The payment form code is described through the payment form catalog.
                appendSimpleElement(xml, "forma", CatalogConstants.describe(pago.getFormaDePago(), PaymentFormCatalog.catalog));
                appendSimpleElement(xml, "moneda", pago.getMoneda());
                appendSimpleElement(xml, "tipoCambio", StringUtils.trimToEmpty(pago.getTipoCambio()));
                // The paid amount is written as the XML text.
                appendSimpleElement(xml, "importe", pago.getMonto());
                appendSimpleElement(xml, "numeroOperacion", StringUtils.trimToEmpty(pago.getNumOperacion()));
                appendSimpleElement(xml, "cuentaOrigen", StringUtils.trimToEmpty(pago.getCtaOrdenante()));
                appendSimpleElement(xml, "bancoOrigen", StringUtils.trimToEmpty(pago.getNomBancoOrdExt()));
                appendSimpleElement(xml, "bancoOrigenRfc", StringUtils.trimToEmpty(pago.getRfcEmisorCtaOrd()));
                appendSimpleElement(xml, "cuentaDestino", StringUtils.trimToEmpty(pago.getCtaBeneficiario()));
                appendSimpleElement(xml, "bancoDestinoRfc", StringUtils.trimToEmpty(pago.getRfcEmisorCtaBen()));
                appendSimpleElement(xml, "tipoCadena", StringUtils.trimToEmpty(pago.getTipoCadPago()));
                appendSimpleElement(xml, "certificadoPago", StringUtils.trimToEmpty(pago.getCertPago()));
                appendSimpleElement(xml, "cadenaPago", StringUtils.trimToEmpty(pago.getCadPago()));
                appendSimpleElement(xml, "selloPago", StringUtils.trimToEmpty(pago.getSelloPago()));
                // Payment-level taxes use the same layout as the concept taxes, through
                // appendImpuestos.
                appendImpuestos(xml, pago.getTraslados(), pago.getRetenciones());
                // The movimientos wrapper is written only when the payment lists at least one
                // document.
                if (pago.getDocumentos() != null && pago.getDocumentos().size() > 0) {
                    appendText(xml, "<movimientos>");
                    // The documents are sorted in place in the reader's own list before they are
                    // listed.
                    Collections.sort(pago.getDocumentos(), new FormatKeyConverter(this));
                    for (Detail movimiento : pago.getDocumentos()) {
                        appendText(xml,"<movimiento>");
                        appendSimpleElement(xml, "uuid", movimiento.getIdDocumento());
                        appendSimpleElement(xml, "serie", StringUtils.trimToEmpty(movimiento.getSerie()));
                        appendSimpleElement(xml, "folio", StringUtils.trimToEmpty(movimiento.getFolio()));
                        appendSimpleElement(xml, "moneda", movimiento.getMoneda());
                        appendSimpleElement(xml, "tipoCambio", StringUtils.trimToEmpty(movimiento.getTipoCambio()));
                        // Installment number, previous balance, paid amount and remaining balance
                        // are written as the XML text.
                        appendSimpleElement(xml, "parcialidad", movimiento.getNumParcialidad());
                        appendSimpleElement(xml, "saldoAnterior", movimiento.getImpSaldoAnt());
                        appendSimpleElement(xml, "importePagado", movimiento.getImpPagado());
                        appendSimpleElement(xml, "saldoInsoluto", movimiento.getImpSaldoInsoluto());
                        // As in the partidas, the tax object exists only in CFDI 4.0. Older
                        // versions get an empty element.
                        appendSimpleElement(xml, "objetoImpuesto", wrapper.isCfdi40() ?
                                CatalogConstants.describe(movimiento.getObjetoImp(), TaxObjectType.catalog) : "");
                        // Each paid document may carry its own taxes, written inside its
                        // movimiento.
                        appendImpuestos(xml, movimiento.getTraslados(), movimiento.getRetenciones());
                        appendText(xml, "</movimiento>");
                    }
                    appendText(xml, "</movimientos>");
                }
                appendText(xml, "</pago>");
            }
            //Totales de Pagos 2.0
            if (wrapper.isCfdi40()) {
                // The totals come from the 4.0 Pagos complement, read without a check, so that
                // complement must be present for a 4.0 pago.
                TotalesPagos20 totales = wrapper.getCfdi40().getComplemento().getPagos().getTotales();
                appendText(xml,"<totales>");
                // Every total is optional in the complement, so each one is trimmed to "".
                appendSimpleElement(xml, "totalRetencionesIVA", StringUtils.trimToEmpty(totales.getTotalRetencionesIva()));
                appendSimpleElement(xml, "totalRetencionesISR", StringUtils.trimToEmpty(totales.getTotalRetencionesIsr()));
                appendSimpleElement(xml, "totalRetencionesIEPS", StringUtils.trimToEmpty(totales.getTotalRetencionesIeps()));
                appendSimpleElement(xml, "totalTrasladosBaseIVA16", StringUtils.trimToEmpty(totales.getTotalTrasladosBaseIva16()));
                appendSimpleElement(xml, "totalTrasladosImpuestoIVA16", StringUtils.trimToEmpty(totales.getTotalTrasladosImpuestoIva16()));
                appendSimpleElement(xml, "totalTrasladosBaseIVA8", StringUtils.trimToEmpty(totales.getTotalTrasladosBaseIva8()));
                appendSimpleElement(xml, "totalTrasladosImpuestoIVA8", StringUtils.trimToEmpty(totales.getTotalTrasladosImpuestoIva8()));
                appendSimpleElement(xml, "totalTrasladosBaseIVA0", StringUtils.trimToEmpty(totales.getTotalTrasladosBaseIva0()));
                appendSimpleElement(xml, "totalTrasladosImpuestoIVA0", StringUtils.trimToEmpty(totales.getTotalTrasladosImpuestoIva0()));
                appendSimpleElement(xml, "totalTrasladosBaseIVAExento", StringUtils.trimToEmpty(totales.getTotalTrasladosBaseIvaExento()));
                appendSimpleElement(xml, "montoTotal", StringUtils.trimToEmpty(totales.getMontoTotalPagos()));
                appendText(xml, "</totales>");
            }
            appendText(xml, "</pagos>");
        }

        //complemento INE
        Ine11 ine = null;
        // INE is read only for 3.3 and 4.0. A 3.2 document never produces an ine block.
        if (wrapper.isCfdi33()) {
            ine = wrapper.getCfdi33().getComplemento().getIne();
        } else if (wrapper.isCfdi40()) {
            ine = wrapper.getCfdi40().getComplemento().getIne();
        }
        if (ine != null) {
            appendText(xml, "<ine>");
            // The process type is written as read, and the optional committee and accounting id
            // are trimmed to "".
            appendSimpleElement(xml, "tipoProceso", ine.getTipoProceso());
            appendSimpleElement(xml, "tipoComite", StringUtils.trimToEmpty(ine.getTipoComite()));
            appendSimpleElement(xml, "idContabilidad", StringUtils.trimToEmpty(ine.getIdContabilidad()));
            if (ine.getEntidades() != null && ine.getEntidades().size() > 0) {
                appendText(xml, "<entidades>");
                for (EntidadIne11 ent : ine.getEntidades()) {
                    appendText(xml, "<entidad>");
                    // The state key is described through the electoral catalog.
                    appendSimpleElement(xml, "estado", CatalogConstants.describe(ent.getClaveEntidad(), ElectoralCatalog.catalog));
                    appendSimpleElement(xml, "ambito", StringUtils.trimToEmpty(ent.getAmbito()));
                    if (ent.getContabilidades() != null && ent.getContabilidades().size() > 0) {
                        // Accounting ids of an entity are joined as "id1, id2". With none, the
                        // element is written empty.
                        String ids = ent.getContabilidades().stream().collect(Collectors.joining(", "));
                        appendSimpleElement(xml, "idContabilidad", ids);
                    } else {
                        appendSimpleElement(xml, "idContabilidad", "");
                    }
                    appendText(xml, "</entidad>");
                }
                appendText(xml, "</entidades>");
            }
            appendText(xml, "</ine>");
        }
        LeyendasFiscales info = null;
        // Fiscal legends are read only for 3.3 and 4.0.
        if (wrapper.isCfdi33()) {
            info = wrapper.getCfdi33().getComplemento().getLeyendasFiscales();
        } else if (wrapper.isCfdi40()) {
            info = wrapper.getCfdi40().getComplemento().getLeyendasFiscales();
        }
        if (info != null) {
            appendText(xml, "<leyendasFiscales>");
            // Every legend becomes one leyenda element, and its three fields are escaped.
            for (Leyenda disposicion : info.getLeyendas()) {
                appendText(xml, "<leyenda>");
                appendSimpleElement(xml, "disposicion", escape.apply(disposicion.getDisposicionFiscal()));
                appendSimpleElement(xml, "norma", escape.apply(disposicion.getNorma()));
                appendSimpleElement(xml, "texto", escape.apply(disposicion.getTextoLeyenda()));
                appendText(xml, "</leyenda>");
            }
            appendText(xml, "</leyendasFiscales>");
        }
        //Complemento Carta Porte
        if ((wrapper.isCfdi33() && wrapper.getCfdi33().getComplemento().getCartaPorte() != null) ||
                (wrapper.isCfdi40() && wrapper.getCfdi40().getComplemento().getCartaPorte20() != null)) {
            // The same writer handles the 3.3 complement and the 4.0 CartaPorte20 one. The three
            // checks are independent, so a 4.0 document with several Carta Porte versions gets one
            // block for each.
            CartaPorte20Builder.writeCartaPorte20Xml(globalContext, getConnectionProvider(), xml, wrapper,
                    escape, sat, uni);
        }
        // The 4.0 CartaPorte30 complement has its own writer, which takes the 4.0 node directly.
        if (wrapper.isCfdi40() && wrapper.getCfdi40().getComplemento().getCartaPorte30() != null) {
            CartaPorteBuilder.writeCartaPorte(globalContext, getConnectionProvider(), xml, wrapper.getCfdi40(),
                    escape, sat, uni);
        }
        // CartaPorte31 uses a third writer with the same arguments.
        if (wrapper.isCfdi40() && wrapper.getCfdi40().getComplemento().getCartaPorte31() != null) {
            CartaPorteBuilder2.appendCartaPorteXml(globalContext, getConnectionProvider(), xml, wrapper.getCfdi40(),
                    escape, sat, uni);
        }
    }

    /**
     * Relies on buildReport returning a Comprobante as the left element of its pair, because the
     * cast fails otherwise.
     */
    @Override
    public String buildIncomeSummary(IngresoDto ingreso) {
        // Builds a preview of an ingreso that has not been stamped yet, using a generated stamp
        // and a watermark.
        Comprobante comprobante = (Comprobante) empresaContext.ingresoDao().buildReport(ingreso).getLeft();
        // Timbre ficticio para la vista previa
        TimbreFiscalDigital11 complemento = new TimbreFiscalDigital11();
        complemento.setUuid("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE");
        // The stamp date is the current time in the SAT timestamp format.
        complemento.setFechaTimbrado(FormatUtils.TimestampSatFormat.format(new Date()));
        complemento.setSelloCFD("abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123");

        complemento.setSelloSAT("abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123456789abcdefghijklmnopqrstuvwxyz123");

        complemento.setNoCertificadoSAT("11111111111111111111");
        // The legend is cleared, so the stamp carries none.
        complemento.setLeyenda(null);
        complemento.setRfcProvCertif("SAT970701NN3");
        // The complement must exist before setTfd is called on it.
        if (comprobante.getComplemento() == null) {
            comprobante.setComplemento(new Complemento());
        }
        // The tfd namespace is registered so that the preview stamp is serialized with its prefix
        // and schema location.
        comprobante.addNamespace("tfd","http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
        // setTfd replaces any stamp the built comprobante may already hold.
        comprobante.getComplemento().setTfd(complemento);
        // The watermark flag is what makes this preview output differ from buildIncomeReport.
        return buildIngresoComprobante(ingreso, comprobante, true);
    }

    /**
     * Fills the AcuseCancelacion Jasper report from the stored cancellation acuse plus the
     * cancellation data kept in the ingreso's extra JSON.
     */
    @Override
    public JasperPrint printIncome(IngresoDto ingreso) {
        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        // Only a CFDI whose extra JSON holds a "cancelacion" entry can produce a cancellation
        // receipt. Anything else fails before the acuse file is read.
        if (!extra.has("cancelacion")) {
            throw new RuntimeException("Este Comprobante no cuenta con motivo de cancelación");
        }
        // The "cancelacion" entry is mapped onto CancelacionExtra with the shared Jackson mapper,
        // which supplies the reason code and the optional replacement UUID.
        CancelacionExtra datosCancelacion = VentaJsonUtils.readJsonAs(globalContext.jacksonObjectMapper(), extra.getJSONObject("cancelacion"), CancelacionExtra.class);
        NamedDescription motivo = CancelReasonCatalog.catalog.find(datosCancelacion.getMotivo());

        // cancelacionId must refer to a stored file holding the acuse XML.
        ArchivoDto archivoDto = empresaContext.archivoDao().getArchivo(ingreso.getCancelacionId());

        // The acuse is parsed with jsoup, and elements are found through CSS-style selectors
        // below.
        Document document = CfdiXml.parseStream(new ByteArrayInputStream(archivoDto.getContenido()));
        // first() returns null when the document has no Acuse element, and the attr calls below
        // would then throw.
        Element acuse = document.select("Acuse").first();
        // The "ns2|" selectors depend on the acuse using the ns2 prefix for the signature
        // elements.
        Element x509IssuerSerial = document.selectFirst("ns2|KeyName");
        Element signatureValue = document.selectFirst("ns2|SignatureValue");
        LocalDateTime fechaAcuse = null;
        // The acuse date is tried in three formats in turn: ISO with fractional seconds, then
        // ConstantsHolder.LOCAL_DATE_TIME_FORMAT, and finally the English Date.toString form. If the
        // last parse also fails, its DateTimeParseException propagates.
        try {
            // The first pattern needs a fractional part after the seconds. A value without one
            // fails here and moves on to the second format.
            fechaAcuse = LocalDateTime.parse(acuse.attr("Fecha"), DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.n"));
        } catch (DateTimeParseException ex) {
            try {
                fechaAcuse = LocalDateTime.parse(acuse.attr("Fecha"), ConstantsHolder.LOCAL_DATE_TIME_FORMAT);
            } catch(DateTimeParseException ex2) {
                fechaAcuse = LocalDateTime.parse(acuse.attr("Fecha"),
                        DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH));
            }
        }
        // The logo stream is passed to the report as a parameter and is not closed in this method.
        InputStream shcpLogo = ResourceUtils.getInputStream("com/belnovio/cofac/valkyrie/resources/images/logo_shcp.png");
        Map<String, Object> parameters = new HashMap<>();
        // The parsed acuse date is formatted with FullDateTimeSecsFormat, whichever input format
        // it came from.
        parameters.put("fechaSolicitud", fechaAcuse.format(LocalDateUtils.FullDateTimeSecsFormat));
        parameters.put("rfcEmisor", acuse.attr("RfcEmisor"));
        parameters.put("uuid", ingreso.getUuid());
        // The reason is shown as "name - description" from CancelReasonCatalog, so the stored
        // motivo code must exist in that catalog.
        parameters.put("motivo", String.format("%s - %s", motivo.getName(), motivo.getDescription()));
        parameters.put("uuidSustitucion", StringUtils.trimToEmpty(datosCancelacion.getUuidSustitucion()));
        // The certificate number is the KeyName text, and the digital signature is the
        // SignatureValue text.
        parameters.put("noCertificado", x509IssuerSerial.text());
        parameters.put("firmaDigital", signatureValue.text());
        parameters.put("shcpLogo", shcpLogo);
        // fillReport fills the named template with these parameters and returns the filled print.
        return fillReport(parameters, "AcuseCancelacion");
    }

    /**
     * Unlike buildIngresoComprobante, this reads no configuration, branch, Carta Porte or extra
     * JSON. Serie, folio and the issue date text come from the XML.
     */
    @Override
    public String buildEgresoReport(EgresoDto egresoDto) {
        // Builds the XML fragment for a received egreso. Only data from the XML is used: the logo,
        // CURP, phone, email and site are always empty.
        List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(egresoDto.getImpuestos());
        // Related CFDIs come from the egreso DAO and are written by the same
        // appendCfdiRelacionados.
        List<CfdiRelacionadoDto> relacionados = empresaContext.egresoDao().findRelated(egresoDto.getId());
        ProductoServicioSatRepository sat = globalContext.globalProductoServicioSatDao();
        UnidadMedidaSatRepository uni = globalContext.globalUnidadMedidaSatDao();
        byte[] xmlBytes = empresaContext.archivoDao().getArchivoData(egresoDto.getXmlId());
        NodeAccessors comprobante = CfdiXml.readCfdi(xmlBytes);
        CfdiWrapper wrapper = new CfdiWrapper(comprobante);
        //Fechas
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(egresoDto.getFechaExpedicion());
        // The QR is built from the received XML in the same way as for ingresos.
        byte[] qrBytes = QrCodeHelper.generateQrCode(globalContext.contextoEmpresa(),  ConstantsHolder.buildQrContent(wrapper.getComprobante()));
        StringBuilder qrUrl = FormUtils.buildDataUrl(Base64.getEncoder().encodeToString(qrBytes), "png");
        // The logo is empty because the company logo does not belong to the issuer of a received
        // egreso.
        String logo = "";

        final Function<String, String> escape = str -> StringEscapeUtils.escapeXml10(StringUtils.trimToEmpty(str));
        StringBuilder xml = new StringBuilder();
        appendText(xml, "<emisor>");
        appendSimpleElement(xml, "logo", logo);
        // The cedula element appears only in this layout and is always empty.
        appendSimpleElement(xml, "cedula", "");
        //catalogo regimenes
        NamedDescription regimenFiscal = TaxRegimeCatalog.catalog.find(wrapper.getEmisor().getRegimenFiscal());
        appendSimpleElement(xml, "regimen", (regimenFiscal != null) ? CatalogConstants.toKey(regimenFiscal) : StringUtils.trimToEmpty(wrapper.getEmisor().getRegimenFiscal()));
        appendSimpleElement(xml, "nombre", escape.apply(wrapper.getEmisor().getNombre()));
        appendSimpleElement(xml, "rfc",escape.apply(wrapper.getEmisor().getRfc()));
        // The CURP is written empty, since configuration describes the company and not this
        // issuer.
        appendSimpleElement(xml, "curp", "");
        //Domicilio Emisor
        StringFieldsNode emisor = null;
        if (wrapper.isCfdi32()) {
            if (wrapper.getCfdi32().getEmisor().getDomicilioFiscal() != null) {
                emisor = wrapper.getCfdi32().getEmisor().getDomicilioFiscal();
            } else if (wrapper.getCfdi32().getEmisor().getExpedidoEn() != null) {
                emisor = wrapper.getCfdi32().getEmisor().getExpedidoEn();
            }
        }
        // Only CFDI 3.2 carries an emisor address, so the address elements are omitted for later
        // versions.
        if (emisor != null) {
            appendSimpleElement(xml, "calle", StringUtils.trimToEmpty(emisor.getCalle()));
            appendSimpleElement(xml, "exterior", StringUtils.trimToEmpty(emisor.getExterior()));
            appendSimpleElement(xml, "interior", StringUtils.trimToEmpty(emisor.getInterior()));
            appendSimpleElement(xml, "colonia", StringUtils.trimToEmpty(emisor.getColonia()));
            appendSimpleElement(xml, "localidad", StringUtils.trimToEmpty(emisor.getLocalidad()));
            appendSimpleElement(xml, "referencia", StringUtils.trimToEmpty(emisor.getReferencia()));
            appendSimpleElement(xml, "municipio", StringUtils.trimToEmpty(emisor.getMunicipio()));
            appendSimpleElement(xml, "estado", StringUtils.trimToEmpty(emisor.getEstado()));
            appendSimpleElement(xml, "pais", StringUtils.trimToEmpty(emisor.getPais()));
            appendSimpleElement(xml, "codigoPostal", StringUtils.trimToEmpty(emisor.getCodigoPostal()));
        }
        appendSimpleElement(xml, "telefono", "");
        appendSimpleElement(xml, "email", "");
        appendSimpleElement(xml, "paginaweb", "");
        appendText(xml, "</emisor>");
        appendText(xml, "<receptor>");
        appendSimpleElement(xml, "nombre", escape.apply(wrapper.getReceptor().getNombre()));
        appendSimpleElement(xml, "rfc", escape.apply(wrapper.getReceptor().getRfc()));
        // uso is taken from the stored egreso row.
        appendSimpleElement(xml, "uso", escape.apply(egresoDto.getUso()));
        //Régimen receptor
        if (wrapper.isCfdi40()) {
            NamedDescription receptorRegimen = TaxRegimeCatalog.catalog.find(wrapper.getCfdi40().getReceptor().getRegimenFiscal());
            appendSimpleElement(xml, "regimen", (receptorRegimen != null) ? CatalogConstants.toKey(receptorRegimen) : wrapper.getCfdi40().getReceptor().getRegimenFiscal());
        }
        StringFieldsNode domicilio = null;
        // The receptor address comes only from a 3.2 XML. There is no database fallback for
        // egresos.
        if (wrapper.isCfdi32() && wrapper.getCfdi32().getReceptor().getDomicilio() != null) {
            domicilio = wrapper.getCfdi32().getReceptor().getDomicilio();
        }
        if (domicilio != null) {
            appendSimpleElement(xml, "calle", escape.apply(domicilio.getCalle()));
            appendSimpleElement(xml, "exterior", escape.apply(domicilio.getExterior()));
            appendSimpleElement(xml, "interior", escape.apply(domicilio.getInterior()));
            appendSimpleElement(xml, "colonia", escape.apply(domicilio.getColonia()));
            appendSimpleElement(xml, "localidad", escape.apply(domicilio.getLocalidad()));
            appendSimpleElement(xml, "referencia", escape.apply(domicilio.getReferencia()));
            appendSimpleElement(xml, "municipio", escape.apply(domicilio.getMunicipio()));
            appendSimpleElement(xml, "estado", escape.apply(domicilio.getEstado()));
            appendSimpleElement(xml, "pais", escape.apply(domicilio.getPais()));
            appendSimpleElement(xml, "codigoPostal", escape.apply(domicilio.getCodigoPostal()));
        }
        appendText(xml, "</receptor>");
        appendText(xml, "<comprobante>");
        // As for ingresos, the modality "CFDI" is shown as "CFDI 3.2".
        String version = ("CFDI".equals(egresoDto.getModalidad())) ? "CFDI 3.2" : egresoDto.getModalidad();
        appendSimpleElement(xml, "version", version);
        // Egresos always use the invoice heading.
        appendSimpleElement(xml, "categoria", getTipoComprobanteLabel("Factura"));
        appendSimpleElement(xml, "qrcode", qrUrl.toString());
        appendSimpleElement(xml, "fechaTimbrado", wrapper.getComplemento().getTfd().getFechaTimbrado());
        appendSimpleElement(xml, "uuid", wrapper.getComplemento().getTfd().getUuid());
        appendSimpleElement(xml, "tfdCadenaOriginal", CfdiXml.cadenaOriginalTfd(wrapper.getComplemento().getTfd()));
        // The seals are read without the version check used for ingresos, so they come from the
        // wrapper's complement whatever the version.
        appendSimpleElement(xml, "selloSat", wrapper.getComplemento().getTfd().getSelloSat());
        appendSimpleElement(xml, "noCertificadoSat", wrapper.getComplemento().getTfd().getNoCertificadoSat());
        appendSimpleElement(xml, "selloCfd", wrapper.getComplemento().getTfd().getSelloCfd());
        appendSimpleElement(xml, "noCertificado", wrapper.getNoCertificado());
        appendSimpleElement(xml, "cadenaOriginal", escape.apply(CfdiXml.cadenaOriginal(wrapper.getComprobante())));
        // Serie, folio and Fecha come from the XML here, not from the stored egreso.
        appendSimpleElement(xml, "serie", StringUtils.trimToEmpty(wrapper.getSerie()));
        appendSimpleElement(xml, "folio", StringUtils.trimToEmpty(wrapper.getFolio()));
        appendSimpleElement(xml, "fechaExpedicion", StringUtils.trimToEmpty(wrapper.getFecha()));
        appendSimpleElement(xml, "dia", FormatUtils.TwoDigitsFormat.format(calendar.get(Calendar.DAY_OF_MONTH)));
        appendSimpleElement(xml, "mes", FormatUtils.TwoDigitsFormat.format(calendar.get(Calendar.MONTH) + 1));
        appendSimpleElement(xml, "mesCadena", FormatUtils.StringMonthFormat.format(egresoDto.getFechaExpedicion()));
        appendSimpleElement(xml, "mesCadenaCorta", FormatUtils.StringMonthFormatShort.format(egresoDto.getFechaExpedicion()));
        appendSimpleElement(xml, "anio", FormatUtils.FourDigitsFormat.format(calendar.get(Calendar.YEAR)));
        // As for ingresos, only 3.2 shows the payment account next to the method.
        if (wrapper.isCfdi32()) {
            if (StringUtils.trimToNull(egresoDto.getCuentaPago()) != null) {
                appendSimpleElement(xml, "metodoPago", egresoDto.getMetodoPago() + " (" + egresoDto.getCuentaPago() + ")");
            } else {
                appendSimpleElement(xml, "metodoPago", egresoDto.getMetodoPago());
            }
        } else {
            appendSimpleElement(xml, "metodoPago", egresoDto.getMetodoPago());
        }
        appendSimpleElement(xml, "formaPago", egresoDto.getFormaPago());
        appendSimpleElement(xml, "condicionesPago", StringUtils.trimToEmpty(egresoDto.getCondicionesPago()));
        appendSimpleElement(xml, "tipoComprobante", egresoDto.getTipoComprobante());
        appendSimpleElement(xml, "exportacion", StringUtils.trimToEmpty(egresoDto.getExportacion()));
        appendSimpleElement(xml, "lugarExpedicion", egresoDto.getLugarExpedicion());
        appendSimpleElement(xml, "motivoDescuento", egresoDto.getMotivoDescuento());
        appendSimpleElement(xml, "moneda", egresoDto.getMoneda());
        appendSimpleElement(xml, "tipoCambio", (egresoDto.getTipoCambio() != null) ? egresoDto.getTipoCambio().doubleValue() : "");
        appendSimpleElement(xml, "subtotal", FormatUtils.ExcelFormat.format(egresoDto.getSubtotal()));
        appendSimpleElement(xml, "descuento", (egresoDto.getDescuento() != null) ? FormatUtils.ExcelFormat.format(egresoDto.getDescuento()) : "");
        appendSimpleElement(xml, "total", FormatUtils.ExcelFormat.format(egresoDto.getTotal()));
        String codigo = StringUtils.trimToNull(egresoDto.getMoneda());
        // For egresos, a blank code and "XXX" both fall back to MXN before the catalog lookup.
        if (codigo == null || "XXX".equals(codigo)) {
            codigo = "MXN";
        }
        // The same alias fallback as for ingresos follows when the exact code is not found.
        MonedaDto moneda = globalContext.globalMonedaDao().findByCode(codigo);
        if (moneda == null) {

            List<MonedaDto> monedas = globalContext.globalMonedaDao().findAll();
            for (int i = 0; i < monedas.size() && moneda == null; i++) {
                MonedaDto monedaDto = monedas.get(i);
                String[] tokens = StringUtils.split(StringUtils.trimToEmpty(monedaDto.getAlias()), ",");
                for (String token : tokens) {
                    if (codigo.equals(StringUtils.trimToEmpty(token))) {
                        moneda = monedaDto;
                        break;
                    }
                }
            }

            if (moneda == null) {
                if (codigo.length() == 3) {
                    Assert.notNull(moneda, "La moneda con código '" + codigo + "' no existe en el catálogo, vaya a Global -> Catálogo de Monedas para agregarla");
                } else {
                    Assert.notNull(moneda, "La moneda con código '" + codigo + "' no existe en el catálogo, vaya a Global -> Catálogo de Monedas y regístrela como alias");
                }
            }
        }
        // The amount in words uses the stored total and the resolved currency.
        appendSimpleElement(xml, "totalLetra", CfdiReportUtils.amountInWords(egresoDto.getTotal(), moneda));
        // Egresos have no origin, so the element is always empty.
        appendSimpleElement(xml, "origen", "");
        appendText(xml, "<impuestos>");
        // Exempt transfers are skipped, as in the ingreso tax list.
        for (CfdiImpuestoDto impuesto : impuestos) {
            if (CfdiReportUtils.isTrasladoExento(impuesto.getTipo()))
                continue;
            appendText(xml,"<impuesto>");
            appendSimpleElement(xml, "local", (impuesto.isLocal()) ? "si" : "no");
            appendSimpleElement(xml, "nombreUnico", impuesto.getNombreUnico());
            appendSimpleElement(xml, "siglas", impuesto.getSiglas());
            appendSimpleElement(xml, "tipo", impuesto.getTipo());
            // A missing percentage is written as a double zero. Unlike the ingreso list, no
            // posicion element is written.
            appendSimpleElement(xml, "porcentaje", (impuesto.getPorcentaje() != null) ? impuesto.getPorcentaje().doubleValue()
                    : NumericUtils.ZERO.doubleValue());
            appendSimpleElement(xml, "valor", FormatUtils.ExcelFormat.format(impuesto.getValor()));
            appendText(xml, "</impuesto>");
        }
        appendText(xml, "</impuestos>");
        // Egresos have no stored partida comments. With the empty map every lookup returns null,
        // and escape renders it as an empty comentarios element.
        appendPartidas(xml, wrapper, escape, sat, uni, Collections.emptyMap());
        // Related CFDIs follow the partidas, keeping the ingreso element order.
        appendCfdiRelacionados(xml, relacionados);
        //Estas listas nos indican el modo de nomina en el que estamos trabajando
        List<Nomina11> nominaNoCuistomized = null;
        List<Nomina12> nominaCustomized = null;
        // The payroll lists are chosen by version exactly as in the ingreso report.
        if (wrapper.isCfdi32()) {
            nominaNoCuistomized = wrapper.getCfdi32().getComplemento().getNominas();
            nominaCustomized = wrapper.getCfdi32().getComplemento().getNominas12();
        } else if (wrapper.isCfdi33()) {
            nominaCustomized = wrapper.getCfdi33().getComplemento().getNominas();
        } else if (wrapper.isCfdi40()) {
            nominaCustomized = wrapper.getCfdi40().getComplemento().getNominas();
        }
        if (nominaNoCuistomized != null) {
            CalculoNominaDto calculo = null;
            String tipoRecibo = "RECIBO DE NÓMINA";
            try {
                // The payroll link is looked up in cfdinomina by matching ingreso_id against the
                // egreso's id.
                int calculoId = queryInt(Query.select(getConnectionProvider().getConnection(), "cfdinomina")
                        .setProjection(Projections.property("calculo_id"))
                        .add(Restrictions.eq("ingreso_id", egresoDto.getId())));

                if (calculoId > 0) {
                    calculo = empresaContext.calculoNominaDao().findOne(toList(FilterFactory.eq("e.id", calculoId)));
                    if (60 == calculo.getPeriodo()) {
                        tipoRecibo = "RECIBO DE AGUINALDO";
                    } else if (70 == calculo.getPeriodo()) {
                        tipoRecibo = "RECIBO DE PTU";
                    }
                }
            } catch (EmptyResultDataAccessException ignored) {
            }
            CalculoFiniquitoDto finiquito = null;
            if (calculo == null) {
                try {
                    finiquito = empresaContext.calculoFiniquitoDao().findOne(toList(FilterFactory.eq("e.ingreso_id", egresoDto.getId())));
                    if (finiquito != null) {
                        tipoRecibo = "RECIBO DE FINIQUITO";
                    }
                } catch (EmptyResultDataAccessException ignored) {
                }
            }
            // Only the first 1.1 node is rendered.
            Nomina11 nomina = nominaNoCuistomized.get(0);
            appendText(xml, "<nomina>");
            appendSimpleElement(xml, "registroPatronal", StringUtils.trimToEmpty(nomina.getRegistroPatronal()));
            appendSimpleElement(xml, "numeroEmpleado", nomina.getNumEmpleado());
            appendSimpleElement(xml, "curp", nomina.getCurp());
            appendSimpleElement(xml, "numeroSeguridadSocial", nomina.getNumSeguridadSocial());
            appendSimpleElement(xml, "fechaPago", nomina.getFechaPago());
            appendSimpleElement(xml, "fechaInicialPago", nomina.getFechaInicialPago());
            appendSimpleElement(xml, "fechaFinalPago", nomina.getFechaFinalPago());
            appendSimpleElement(xml, "numeroDiasPagados", nomina.getNumDiasPagados());
            appendSimpleElement(xml, "departamento", StringUtils.trimToEmpty(nomina.getDepartamento()));
            appendSimpleElement(xml, "clabe", StringUtils.trimToEmpty(nomina.getClabe()));
            appendSimpleElement(xml, "fechaInicioRelacionLaboral", nomina.getFechaInicioRelLaboral());
            appendSimpleElement(xml, "antiguedad", nomina.getAntiguedad());
            appendSimpleElement(xml, "puesto", StringUtils.trimToEmpty(nomina.getPuesto()));
            appendSimpleElement(xml, "tipoContrato", StringUtils.trimToEmpty(nomina.getTipoContrato()));
            appendSimpleElement(xml, "tipoJornada", StringUtils.trimToEmpty(nomina.getTipoJornada()));
            appendSimpleElement(xml, "periodicidad", StringUtils.trimToEmpty(nomina.getPeriodicidadPago()));
            appendSimpleElement(xml, "salarioBaseCotizacion", (nomina.getSalarioBaseCotApor() != null) ? nomina.getSalarioBaseCotApor() : "0.0");
            appendSimpleElement(xml, "salarioDiarioIntegrado", (nomina.getSalarioDiarioIntegrado() != null) ? nomina.getSalarioDiarioIntegrado() : "0.0");
            appendSimpleElement(xml, "tipoRecibo", tipoRecibo);
            // The period rule matches the ingreso branch: a calculation period below 60, otherwise
            // the finiquito period, otherwise empty.
            if (calculo != null && calculo.getPeriodo() < 60) {
                appendSimpleElement(xml, "periodo", calculo.getPeriodo());
            } else if (finiquito != null) {
                appendSimpleElement(xml, "periodo", finiquito.getPeriodo());
            } else {
                appendSimpleElement(xml, "periodo", "");
            }
            appendText(xml, "<percepciones>");
            if (nomina.getPercepciones() != null) {
                BigDecimal nuevo = NumericUtils.bgAdd(
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepcionesTotalGravado()),
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepcionesTotalExento()));
                appendSimpleElement(xml, "total",  nuevo);
                for (PercepcionNomina11 percepcion : nomina.getPercepciones()) {
                    BigDecimal importe = NumericUtils.bgAdd(
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteGravado()),
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteExento()));
                    appendText(xml, "<percepcion>");
                    // Here the clave is escaped too, unlike the ingreso rows.
                    appendSimpleElement(xml, "clave", escape.apply(percepcion.getClave()));
                    appendSimpleElement(xml, "concepto", escape.apply(percepcion.getConcepto()));
                    appendSimpleElement(xml, "importe", importe.doubleValue());
                    appendText(xml, "</percepcion>");
                }
            } else {
                appendSimpleElement(xml, "total",  "0");
            }
            appendText(xml, "</percepciones>");
            appendText(xml, "<deducciones>");
            if (nomina.getDeducciones() != null) {
                BigDecimal nuevo = NumericUtils.bgAdd(
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeduccionesTotalGravado()),
                        FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeduccionesTotalExento()));
                appendSimpleElement(xml, "total", nuevo);
                for (DeduccionNomina11 deduccion : nomina.getDeducciones()) {
                    BigDecimal importe = NumericUtils.bgAdd(
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, deduccion.getImporteGravado()),
                            FormatUtils.parse(ConstantsHolder.SixDecimalFormat, deduccion.getImporteExento()));
                    appendText(xml, "<deduccion>");
                    appendSimpleElement(xml, "clave", escape.apply(deduccion.getClave()));
                    appendSimpleElement(xml, "concepto", escape.apply(deduccion.getConcepto()));
                    appendSimpleElement(xml, "importe", importe.doubleValue());
                    appendText(xml, "</deduccion>");
                }
            } else {
                appendSimpleElement(xml, "total", "0");
            }
            appendText(xml, "</deducciones>");
            appendText(xml, "</nomina>");
        } else if (nominaCustomized != null) {
            // Received 1.2 payroll has no calculation lookup, so the receipt type is always the
            // payroll heading and the period is empty.
            String tipoRecibo = "RECIBO DE NÓMINA";
            Nomina12 nomina = nominaCustomized.get(0);
            Emisor emisorNomina = nomina.getEmisor();
            ReceptorNomina12 receptorNomina = nomina.getReceptor();
            appendText(xml, "<nomina>");
            appendSimpleElement(xml, "registroPatronal", (emisorNomina != null) ? StringUtils.trimToEmpty(emisorNomina.getRegistroPatronal()) : "");
            appendSimpleElement(xml, "numeroEmpleado", receptorNomina.getNumEmpleado());
            appendSimpleElement(xml, "curp", receptorNomina.getCurp());
            appendSimpleElement(xml, "numeroSeguridadSocial", StringUtils.trimToEmpty(receptorNomina.getNumSeguridadSocial()));
            appendSimpleElement(xml, "fechaPago", nomina.getFechaPago());
            appendSimpleElement(xml, "fechaInicialPago", nomina.getFechaInicialPago());
            appendSimpleElement(xml, "fechaFinalPago", nomina.getFechaFinalPago());
            appendSimpleElement(xml, "numeroDiasPagados", nomina.getNumDiasPagados());
            appendSimpleElement(xml, "departamento", StringUtils.trimToEmpty(receptorNomina.getDepartamento()));
            appendSimpleElement(xml, "clabe", StringUtils.trimToEmpty(receptorNomina.getCuentaBancaria()));
            appendSimpleElement(xml, "fechaInicioRelacionLaboral", receptorNomina.getFechaInicioRelLaboral());
            appendSimpleElement(xml, "antiguedad", receptorNomina.getAntiguedad());
            appendSimpleElement(xml, "puesto", StringUtils.trimToEmpty(receptorNomina.getPuesto()));
            // Unlike the ingreso branch, these call find(...).getDescription() directly, so any
            // non-blank code must exist in the catalog.
            appendSimpleElement(xml, "tipoContrato", (StringUtils.isNotBlank(receptorNomina.getTipoContrato())) ?
                    ContractTypeCatalog.contracts.find(receptorNomina.getTipoContrato()).getDescription() : "");
            appendSimpleElement(xml, "tipoJornada", (StringUtils.isNotBlank(receptorNomina.getTipoJornada())) ?
                    WorkdayTypeCatalog.catalog.find(receptorNomina.getTipoJornada()).getDescription() : "");
            // The periodicity is written as the raw code, not described.
            appendSimpleElement(xml, "periodicidad", receptorNomina.getPeriodicidadPago());
            appendSimpleElement(xml, "salarioBaseCotizacion", (receptorNomina.getSalarioBaseCotApor() != null) ? receptorNomina.getSalarioBaseCotApor() : "0.0");
            appendSimpleElement(xml, "salarioDiarioIntegrado", (receptorNomina.getSalarioDiarioIntegrado() != null) ? receptorNomina.getSalarioDiarioIntegrado() : "0.0");
            appendSimpleElement(xml, "tipoRecibo", tipoRecibo);
            appendSimpleElement(xml, "periodo", "");

            appendText(xml, "<percepciones>");
            // The total rules match the ingreso 1.2 branch: node totals plus every OtroPago
            // amount.
            if (nomina.getPercepciones() == null && nomina.getOtrosPagos() == null) {
                appendSimpleElement(xml, "total",  "0");
            } else {
                BigDecimal totalPercepciones = NumericUtils.ZERO;
                if (nomina.getPercepciones() != null) {
                    totalPercepciones = NumericUtils.bgAdd(
                            NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepciones().getTotalGravado())),
                            NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getPercepciones().getTotalExento())));
                    for (Percepcion percepcion : nomina.getPercepciones().getPercepciones()) {
                        BigDecimal importe = NumericUtils.bgAdd(
                                FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteGravado()),
                                FormatUtils.parse(ConstantsHolder.SixDecimalFormat, percepcion.getImporteExento()));
                        appendText(xml, "<percepcion>");
                        appendSimpleElement(xml, "clave", escape.apply(percepcion.getClave()));
                        appendSimpleElement(xml, "concepto", escape.apply(percepcion.getConcepto()));
                        appendSimpleElement(xml, "importe", importe.doubleValue());
                        appendText(xml, "</percepcion>");
                    }
                }
                if (nomina.getOtrosPagos() != null) {
                    for (OtroPago otroPago : nomina.getOtrosPagos()) {
                        BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, otroPago.getImporte());
                        totalPercepciones = NumericUtils.bgAdd(totalPercepciones,importe);
                        appendText(xml, "<percepcion>");
                        appendSimpleElement(xml, "clave", escape.apply(otroPago.getClave()));
                        appendSimpleElement(xml, "concepto", escape.apply(otroPago.getConcepto()));
                        appendSimpleElement(xml, "importe", importe.doubleValue());
                        appendText(xml, "</percepcion>");
                    }
                }
                // The total is written after the rows, as in the ingreso 1.2 branch.
                appendSimpleElement(xml, "total",  totalPercepciones);
            }
            appendText(xml, "</percepciones>");
            appendText(xml, "<deducciones>");
            // Deducciones total TotalOtrasDeducciones plus TotalImpuestosRetenidos, as for
            // ingresos.
            if (nomina.getDeducciones() != null) {
                BigDecimal deducciones = NumericUtils.bgAdd(
                        NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeducciones().getTotalOtrasDeducciones())),
                        NumericUtils.safeBg(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, nomina.getDeducciones().getTotalImpuestosRetenidos())));
                appendSimpleElement(xml, "total", deducciones);
                for (Deduccion deduccion : nomina.getDeducciones().getDeducciones()) {
                    BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, deduccion.getImporte());
                    appendText(xml, "<deduccion>");
                    appendSimpleElement(xml, "clave", escape.apply(deduccion.getClave()));
                    appendSimpleElement(xml, "concepto", escape.apply(deduccion.getConcepto()));
                    appendSimpleElement(xml, "importe", importe.doubleValue());
                    appendText(xml, "</deduccion>");
                }
            } else {
                appendSimpleElement(xml, "total",  "0");
            }
            appendText(xml, "</deducciones>");
            appendText(xml, "</nomina>");
        }
        // Egresos have no donation record, so donatariaId 0 skips that lookup.
        appendComplementos(xml, wrapper, escape, sat, uni, 0);
        appendText(xml, "</comprobante>");
        return xml.toString();
    }

    /**
     * Returns one or two series of name and summed amount for a chart, plus the time of
     * generation.
     */
    @Override
    public ResumenParaGraficaDto buildChartSummary(boolean isXml, boolean isDescending, int tipo, int top, Date desde, Date hasta, Date compararDesde, Date compararHasta) {
        // The main range must be strictly increasing. The comparison range is used only when both
        // of its ends are given, and then it must be increasing too.
        Assert.isTrue(DateUtils.lt(desde, hasta), "La fecha desde debe ser menor a la fecha hasta");
        if (compararDesde != null && compararHasta != null) {
            Assert.isTrue(DateUtils.lt(compararDesde, compararHasta), "La fecha compararDesde debe ser menor a la fecha compararHasta");
        }
        // The comparison series is built only when both of its dates were given.
        Query query1 = buildResumenQuery(isXml, isDescending, tipo, top, desde, hasta);
        ValorGraficaRowMapper rowMapper = new ValorGraficaRowMapper(this);
        // The same row mapper serves both ranges, so it must not keep state between queries.
        List valores1 = getJdbcTemplate().query(query1.getSql(), query1.getArgs(), query1.getTypes(), rowMapper);
        // The DTO carries the generation time and the first series. The second series is set only
        // in comparison mode.
        ResumenParaGraficaDto dto = new ResumenParaGraficaDto();
        // The generation stamp is the time the summary was built, not the end of either range.
        dto.setGeneracion(new Date());
        dto.setValoresUno(valores1);
        if (compararDesde != null && compararHasta != null) {
            Query query2 = buildResumenQuery(isXml, isDescending, tipo, top, compararDesde, compararHasta);
            List valores2 = getJdbcTemplate().query(query2.getSql(), query2.getArgs(), query2.getTypes(), rowMapper);
            dto.setValoresDos(valores2);
        }
        return dto;
    }

    /**
     * tipo 1 sums ingreso totals per client, 2 sums ingreso line amounts per description, and 3
     * sums egreso totals per client. Any other value sums egreso line amounts per description.
     */
    private Query buildResumenQuery(boolean isXml, boolean isDescending, int tipo, int top, Date desde, Date hasta) {
        Query query = null;
        if (tipo == 1) {
            // Each branch selects a name and a sum aliased "suma", which the sort below refers to.
            query = Query.select(getConnectionProvider().getConnection(), "ingreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("p.nombre", "nombre"))
                            .add(Projections.sum("e.total", "suma")))
                    .add(Restrictions.eq("e.tipocomprobante", "ingreso"))
                    .add(Restrictions.eq("e.status", "Vigente"))
                    .leftJoin("persona as p", "p.id", "e.persona_id")
                    .addGroupBy("p.nombre");
            // isXml switches the date filter from the issue date to the date the CFDI was fully paid
            // (fechacompletado).
            if (!isXml) {
                // The date column filtered depends on isXml, while the status and type filters
                // stay fixed.
                query.add(Restrictions.bw("e.fechaexpedicion", desde, hasta));
            } else {
                query.add(Restrictions.bw("e.fechacompletado", desde, hasta));
            }
        } else if (tipo == 2) {
            // Line amounts are grouped by description and joined to their ingreso, which supplies
            // the type, status and date filters.
            query = Query.select(getConnectionProvider().getConnection(), "partidaingreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.descripcion", "nombre"))
                            .add(Projections.sum("e.importe","suma")))
                    .add(Restrictions.eq("i.tipocomprobante", "ingreso"))
                    .add(Restrictions.eq("i.status", "Vigente"))
                    .leftJoin("ingreso i", "i.id", "e.ingreso_id")
                    .addGroupBy("e.descripcion");
            if (!isXml) {
                query.add(Restrictions.bw("i.fechaexpedicion", desde, hasta));
            } else {
                query.add(Restrictions.bw("i.fechacompletado", desde, hasta));
            }
        } else if (tipo == 3) {
            // Egreso totals are grouped by the joined person's name, in the same way as tipo 1.
            query = Query.select(getConnectionProvider().getConnection(), "egreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("p.nombre", "nombre"))
                            .add(Projections.sum("e.total", "suma")))
                    .add(Restrictions.eq("e.tipocomprobante", "ingreso"))
                    .add(Restrictions.eq("e.status", "Vigente"))
                    .leftJoin("persona as p", "p.id", "e.persona_id")
                    .addGroupBy("p.nombre");
            if (!isXml) {
                query.add(Restrictions.bw("e.fechaexpedicion", desde, hasta));
            } else {
                query.add(Restrictions.bw("e.fechacompletado", desde, hasta));
            }
        } else {
            // Egreso lines are joined to their egreso under the alias eg, which carries the
            // filters.
            query = Query.select(getConnectionProvider().getConnection(), "partidaegreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.descripcion", "nombre"))
                            .add(Projections.sum("e.importe", "suma")))
                    .add(Restrictions.eq("eg.tipocomprobante", "ingreso"))
                    .add(Restrictions.eq("eg.status", "Vigente"))
                    .leftJoin("egreso as eg", "eg.id", "e.egreso_id")
                    .addGroupBy("e.descripcion");
            if (!isXml) {
                query.add(Restrictions.bw("eg.fechaexpedicion", desde, hasta));
            } else {
                query.add(Restrictions.bw("eg.fechacompletado", desde, hasta));
            }
        }
        // top becomes the page size after sorting by the summed amount, so it limits the result to
        // the top or bottom entries.
        if (isDescending) {
            // A top of 5 returns the five largest sums when descending, or the five smallest
            // otherwise.
            query.sortDesc("suma").setPageSize(top);
        } else {
            query.sortAsc("suma").setPageSize(top);
        }
        return query;
    }

    /**
     * Builds a JSON summary from up to three sections chosen by the flags: clients, products and
     * agents. The company name and RFC are always added.
     */
    @Override
    public JSONObject buildTaxSummary(LocalDate desde, LocalDate hasta, boolean chkMeses, int cbxAgruparPor, boolean chkClientes,
                                      int cbxMuestreoProductos, int cbxMuestreoAgentes, int personaId) {
        JSONObject extra = new JSONObject();
        // The two client modes exclude each other: without chkClientes this block gives one row
        // per client, and with it the next block nests products under each client. Both write the
        // "clientes" key.
        if (cbxAgruparPor > 0 && !chkClientes) {

            // Client name, RFC, number, agent alias and credit days are the grouping columns, and
            // the group-by list below repeats them.
            ProjectionList projections = Projections.createList()
                    .add(Projections.property("c.nombre"))
                    .add(Projections.property("c.rfc"))
                    .add(Projections.property("c.numerocliente"))
                    .add(Projections.property("av.alias", "agente"))
                    .add(Projections.property("c.clientediascredito"));
            // Net amount per row: ingresos count positive and egresos negative. For example,
            // subtotal 100 with descuento 10 gives 90 for an ingreso and -90 for an egreso, and a
            // null descuento counts as 0.
            String expr = String.format("(case when e.tipocomprobante = '%s' then e.subtotal-coalesce(e.descuento,0) else (e.subtotal-coalesce(e.descuento,0)) * -1 end)",
                    "ingreso");
            // Month names are used three ways: as SQL column aliases, as keys read back from each
            // row, and as the returned "meses" array. All three stay in step because they come
            // from this one list.
            List<String> meses = new ArrayList<>();
            // One column is added per calendar month from the month of desde to the month of
            // hasta, inclusive, and each is aliased by its month name. For example, a range
            // covering three months adds three columns, read back below under the same names.
            if (chkMeses) {
                // Taking YearMonth values drops the day, so partial first and last months still
                // get a column.
                YearMonth inicio = YearMonth.of(desde.getYear(), desde.getMonth());
                YearMonth fin = YearMonth.of(hasta.getYear(), hasta.getMonth());
                YearMonth current = inicio;
                // The loop goes by YearMonth, so a range from November to February yields four
                // columns across the year change.
                while (!current.isAfter(fin)) {
                    String mesNombre = CatalogConstants.monthName(current.getMonth());
                    meses.add(mesNombre);
                    // Each month column matches only the month number of fechaexpedicion, not the
                    // year.
                    projections.add(Projections.sql(
                            String.format("sum(case when date_part('month', e.fechaexpedicion) = %s then %s else 0 end)", current.getMonthValue(), expr),
                            mesNombre));
                    current = current.plusMonths(1);
                }
            }
            // expr already starts with a parenthesis, so "sum" + expr yields "sum(case ... end)".
            projections.add(Projections.sql("sum" + expr, "ventas"));


            // The range covers all of desde through 23:59:59 of hasta, and only current ingresos
            // and egresos from the ingreso table are counted.
            Query query = Query.select(getConnectionProvider().getConnection(),"ingreso as e")
                    .setProjection(projections)
                    .leftJoin("persona as c", "c.id", "e.persona_id")
                    .leftJoin("agenteventas av", "av.id", "e.agenteventas_id")
                    .add(Restrictions.bw("e.fechaexpedicion", desde.atStartOfDay(), hasta.atTime(23, 59, 59)))
                    .add(Restrictions.eq("e.status", "Vigente"))
                    .add(Restrictions.in("e.tipocomprobante", "ingreso", "egreso"))
                    .addGroupBy("c.nombre")
                    .addGroupBy("c.rfc")
                    .addGroupBy("c.numerocliente")
                    .addGroupBy("av.alias")
                    .addGroupBy("c.clientediascredito");

            // personaId > 0 narrows the summary to a single client.
            if (personaId > 0) {
                // The persona filter narrows the rows before grouping.
                query.add(Restrictions.eq("e.persona_id", personaId));
            }

            // Agrupar 1 sorts by client number then name, 2 by name, 3 by ascending sales and 4 by
            // descending sales. Any other positive value leaves the rows unsorted.
            switch(cbxAgruparPor) {
                case 1:  query.sortAsc("c.numerocliente").sortAsc("c.nombre"); break;
                case 2:  query.sortAsc("c.nombre"); break;
                case 3:  query.sortAsc("ventas"); break;
                case 4:  query.sortDesc("ventas"); break;
            }
            JSONArray clientes = new JSONArray();
            // Each row becomes a JSON object. The month columns are read by the same names used as
            // their aliases.
            List<JSONObject> lista = queryList(query, (rs, rn) -> {
                JSONObject object = new JSONObject();
                object.put("nombre", rs.getString("nombre"));
                object.put("rfc", rs.getString("rfc"));
                object.put("numeroCliente", rs.getString("numerocliente"));
                object.put("agente", rs.getString("agente"));
                // getInt returns 0 for a SQL NULL, so a client without credit days shows 0.
                object.put("clienteDiasCredito", rs.getInt("clientediascredito"));
                // A null sum makes put drop the key, since org.json's JSONObject.put removes the
                // key when the value is null.
                object.put("ventas", rs.getBigDecimal("ventas"));
                if (chkMeses) {
                    for (String item : meses) {
                        object.put(item, rs.getBigDecimal(item));
                    }
                }
                return object;
            });
            lista.stream().forEach(p -> {
                clientes.put(p);
            });
            // Rows are added in query order, which follows the sort chosen above.
            extra.put("clientes", clientes);
            if (chkMeses) {
                JSONArray jmeses = new JSONArray();
                for (String item : meses) {
                    jmeses.put(item);
                }
                // The month names are returned so the caller knows which extra keys each client
                // object holds.
                extra.put("meses", jmeses);
            }
        }
        // In this mode, rows are produced per client, unit and product code, and are then folded
        // in Java into one entry per client with its products nested.
        if (cbxAgruparPor > 0 && chkClientes) {
            // At line level, the description is the minimum text in its group, and the unit costs
            // give the minimum, maximum and average.
            ProjectionList projections = Projections.createList()
                    .add(Projections.property("c.nombre"))
                    .add(Projections.property("c.rfc"))
                    .add(Projections.property("c.numerocliente"))
                    .add(Projections.property("av.alias", "agente"))
                    .add(Projections.property("e.unidad"))
                    .add(Projections.property("e.codigo"))
                    .add(Projections.sql("min(e.descripcion)", "descripcion"))
                    .add(Projections.sum("e.cantidad", "cantidad"))
                    .add(Projections.sql("min(e.costounitario)", "minCosto"))
                    .add(Projections.sql("max(e.costounitario)", "maxCosto"))
                    .add(Projections.sql("avg(e.costounitario)", "avgCosto"))
                    .add(Projections.sql("sum(case when i.tipocomprobante = 'ingreso' then e.importe-e.descuento else (e.importe-e.descuento)*(-1) end)", "ventas"));

            // Ingresos are picked through a subquery on date range, status and type. The joins
            // only bring in the client and agent columns.
            Query query = Query.select(getConnectionProvider().getConnection(), "partidaingreso as e")
                    .setProjection(projections)
                    .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                    .leftJoin("persona as c", "c.id", "i.persona_id")
                    .leftJoin("agenteventas av", "av.id", "i.agenteventas_id")
                    .add(Restrictions.sql("e.ingreso_id = any (select x.id from [].ingreso x where x.fechaexpedicion between ? and ?  and x.status = 'Vigente' and x.tipocomprobante in ('ingreso', 'egreso'))",
                            desde.atStartOfDay(), hasta.atTime(23, 59, 59)))
                    .addGroupBy("c.nombre")
                    .addGroupBy("c.rfc")
                    .addGroupBy("c.numerocliente")
                    .addGroupBy("av.alias")
                    .addGroupBy("e.unidad")
                    .addGroupBy("e.codigo");

            // personaId > 0 narrows the summary to a single client.
            if (personaId > 0) {
                // The persona filter is applied to the joined ingreso.
                query.add(Restrictions.eq("i.persona_id", personaId));
            }
            List<JSONObject> lista = queryList(query, (rs, rn) -> {
                JSONObject object = new JSONObject();
                object.put("nombre", rs.getString("nombre"));
                object.put("rfc", rs.getString("rfc"));
                object.put("numeroCliente", rs.getString("numerocliente"));
                object.put("agente", rs.getString("agente"));
                object.put("unidad", rs.getString("unidad"));
                object.put("codigo", rs.getString("codigo"));
                object.put("descripcion", rs.getString("descripcion"));
                object.put("cantidad", rs.getBigDecimal("cantidad"));
                object.put("minCosto", rs.getBigDecimal("minCosto"));
                object.put("maxCosto", rs.getBigDecimal("maxCosto"));
                object.put("avgCosto", rs.getBigDecimal("avgCosto"));
                object.put("ventas", rs.getBigDecimal("ventas"));
                return object;
            });
            // The two maps share the client name as key: one holds the client summary, the other
            // its product rows.
            Map<String, JSONObject> clientes = new HashMap<>();
            Map<String, List<JSONObject>> clientesProductos = new HashMap<>();
            // Clients are keyed by nombre, so different clients sharing a name are merged into one
            // entry with summed sales.
            for (JSONObject p : lista) {
                // The first row for a name creates the entry. put drops null values, so a null
                // agent is missing here, and optString then supplies "<Sin Agente>".
                if (!clientes.containsKey(p.getString("nombre"))) {
                    clientes.put(p.getString("nombre"), new JSONObject()
                            .put("nombre", p.getString("nombre"))
                            .put("rfc", p.getString("rfc"))
                            .put("numeroCliente", p.optString("numeroCliente"))
                            .put("agente", p.optString("agente", "<Sin Agente>"))
                            .put("ventas", NumericUtils.ZERO)
                            .put("productos", new JSONArray()));
                    clientesProductos.put(p.getString("nombre"), new ArrayList<>());
                }
                JSONObject cliente = clientes.get(p.getString("nombre"));
                // Sales add up across rows. A client whose rows carry 100 and -30 ends at 70.
                BigDecimal ventas = CfdiReportUtils.sumAmounts(cliente.getBigDecimal("ventas"), p.getBigDecimal("ventas"));
                cliente.put("ventas", ventas);
                // Each row becomes one product entry of its client, keeping its quantity, costs
                // and sales.
                clientesProductos.get(p.getString("nombre")).add(
                        new JSONObject()
                            .put("unidad", p.optString("unidad"))
                            .put("codigo", p.optString("codigo"))
                            .put("descripcion", p.getString("descripcion"))
                            .put("cantidad", p.getBigDecimal("cantidad"))
                            .put("minCosto", p.getBigDecimal("minCosto"))
                            .put("maxCosto", p.getBigDecimal("maxCosto"))
                            .put("avgCosto", p.getBigDecimal("avgCosto"))
                            .put("ventas", p.getBigDecimal("ventas")));
            }
            JSONArray jclientes = new JSONArray();
            // The clients are sorted in Java by the same cbxAgruparPor meaning as in the SQL
            // block. Any value other than 1 to 3 sorts by descending sales.
            clientes.values().stream()
                    .sorted((c,d) -> {
                        if (cbxAgruparPor == 1) {
                            // Client numbers compare as text, so "10" sorts before "9".
                            int flag = c.getString("numeroCliente").compareTo(d.getString("numeroCliente"));
                            return (flag != 0) ? flag : c.getString("nombre").compareTo(d.getString("nombre"));
                        } else if (cbxAgruparPor == 2) {
                            return c.getString("nombre").compareTo(d.getString("nombre"));
                        } else if (cbxAgruparPor == 3) {
                            // Option 3 sorts ascending by summed sales, and the final branch sorts
                            // descending.
                            return c.getBigDecimal("ventas").compareTo(d.getBigDecimal("ventas"));
                        } else {
                            return d.getBigDecimal("ventas").compareTo(c.getBigDecimal("ventas"));
                        }
                    })
                    .forEach(cliente -> {
                        jclientes.put(cliente);
                        JSONArray productos = new JSONArray();
                        clientesProductos.get(cliente.getString("nombre"))
                                .stream()
                                .sorted((p1,p2) -> p1.getString("descripcion").compareTo(p2.getString("descripcion")))
                                .forEach(p -> {
                                    productos.put(p);
                                });
                        // The sorted array replaces the empty productos array set when the client
                        // was created.
                        cliente.put("productos", productos);
                    });
            extra.put("clientes", jclientes);
        }


        // The product section is independent of the client options and covers every current
        // ingreso and egreso in the range.
        if (cbxMuestreoProductos > 0) {
            ProjectionList projections = Projections.createList()
                    .add(Projections.property("e.unidad"))
                    .add(Projections.property("e.codigo"))
                    .add(Projections.property("e.descripcion"))
                    .add(Projections.sum("e.cantidad", "cantidad"))
                    .add(Projections.sql("min(e.costounitario)", "minCosto"))
                    .add(Projections.sql("max(e.costounitario)", "maxCosto"))
                    .add(Projections.sql("avg(e.costounitario)", "avgCosto"))
                    .add(Projections.sql("sum(case when i.tipocomprobante = 'ingreso' then e.importe-e.descuento else (e.importe-e.descuento)*(-1) end)", "ventas"));

            Query query = Query.select(getConnectionProvider().getConnection(), "partidaingreso as e")
                    .setProjection(projections)
                    .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                    .add(Restrictions.sql("e.ingreso_id = any (select x.id from [].ingreso x where x.fechaexpedicion between ? and ?  and x.status = 'Vigente' and x.tipocomprobante in ('ingreso', 'egreso'))",
                            desde.atStartOfDay(), hasta.atTime(23, 59, 59)))
                    .addGroupBy("e.unidad")
                    .addGroupBy("e.codigo")
                    .addGroupBy("e.descripcion");

            // Option 1 sorts by code then description, 2 by description, 3 by ascending sales and
            // 4 by descending sales.
            switch(cbxMuestreoProductos) {
                case 1: query.sortAsc("e.codigo").sortAsc("e.descripcion"); break;
                case 2: query.sortAsc("e.descripcion"); break;
                case 3: query.sortAsc("ventas"); break;
                case 4: query.sortDesc("ventas"); break;
            }
            JSONArray productos = new JSONArray();
            List<JSONObject> lista = queryList(query, (rs, rn) -> {
                JSONObject object = new JSONObject();
                object.put("unidad", rs.getString("unidad"));
                object.put("codigo", rs.getString("codigo"));
                object.put("descripcion", rs.getString("descripcion"));
                object.put("cantidad", rs.getBigDecimal("cantidad"));
                object.put("minCosto", rs.getBigDecimal("minCosto"));
                object.put("maxCosto", rs.getBigDecimal("maxCosto"));
                object.put("avgCosto", rs.getBigDecimal("avgCosto"));
                object.put("ventas", rs.getBigDecimal("ventas"));
                return object;
            });
            lista.stream().forEach(object -> {
                productos.put(object);
            });
            extra.put("productos", productos);
        }


        // The agent section counts documents and nets sales per agent. Ingresos without an agent
        // form a group with a null name and alias.
        if (cbxMuestreoAgentes > 0) {

            ProjectionList projections = Projections.createList()
                    .add(Projections.property("av.nombre"))
                    .add(Projections.property("av.alias"))
                    .add(Projections.sql("count(e.*)", "facturas"))
                    .add(Projections.sql("sum(case when e.tipocomprobante = 'ingreso' then e.subtotal-coalesce(e.descuento,0) else (e.subtotal-coalesce(e.descuento,0))*(-1) end)", "ventas"));

            Query query = Query.select(getConnectionProvider().getConnection(),"ingreso as e")
                    .setProjection(projections)
                    .leftJoin("persona as c", "c.id", "e.persona_id")
                    .leftJoin("agenteventas av", "av.id", "e.agenteventas_id")
                    .add(Restrictions.bw("e.fechaexpedicion", desde.atStartOfDay(), hasta.atTime(23, 59, 59)))
                    .add(Restrictions.eq("e.status", "Vigente"))
                    .add(Restrictions.in("e.tipocomprobante", "ingreso", "egreso"))
                    .addGroupBy("av.nombre")
                    .addGroupBy("av.alias");

            // Muestreo 1 has no case, so it leaves the agent order to the database, as do values
            // above 4.
            switch(cbxMuestreoAgentes) {
                case 2: query.sortAsc("av.nombre"); break;
                case 3: query.sortAsc("ventas"); break;
                case 4: query.sortDesc("ventas"); break;
            }

            JSONArray agentes = new JSONArray();
            // count(e.*) is read as an int for the number of documents per agent.
            List<JSONObject> lista = queryList(query, (rs, rn) -> {
                JSONObject object = new JSONObject();
                object.put("nombre", rs.getString("nombre"));
                object.put("alias", rs.getString("alias"));
                object.put("facturas", rs.getInt("facturas"));
                object.put("ventas", rs.getBigDecimal("ventas"));
                return object;
            });
            for (JSONObject p : lista) {
                agentes.put(p);
            }
            extra.put("agentes", agentes);
        }
        // The company name and RFC are added to every summary, even when no section was requested.
        EmpresaDto empresa = globalContext.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());
        extra.put("empresa", empresa.getNombre());
        extra.put("rfc", empresa.getRfc());
        return extra;
    }

    /**
     * Lists the emitted CFDIs in the range with their relations and payment movements, and first
     * saves destination links it can now resolve by UUID.
     */
    @Override
    public ResumenCfdiRelacionadosDto buildRelatedSummary(int personaId, LocalDate desde, LocalDate hasta, List<String> tipos, boolean incluirCancelados) {
        Assert.notNull(desde, "La fecha desde es inválida");
        Assert.notNull(hasta, "La fecha hasta es inválida");
        // Equal dates are allowed, and the range covers through 23:59:59 of hasta.
        Assert.isTrue(!desde.isAfter(hasta), "La fecha desde debe ser menor o igual que la fecha desde");

        // tipos becomes an IN filter here and is also read by contains() below, so it must not be
        // null.
        Filters filters = Filters.on().bw("e.fechaexpedicion", desde.atStartOfDay(), hasta.atTime(23,59,59))
                .in("e.tipocomprobante", tipos);

        if (!incluirCancelados) {
            // Only the origin side of each relation is filtered; destinations are matched later by
            // UUID, wherever their own dates fall.
            filters.notEq("e.status", "Cancelado");
        }
        // personaId > 0 narrows the emitted list to one client.
        if (personaId > 0) {
            filters.eq("e.persona_id", personaId);
        }
        // Emitted CFDIs are ordered by issue date.
        List<IngresoDto> emitidos = empresaContext.ingresoDao().getList(filters.get(), toList(Order.asc("e.fechaexpedicion")));
        // Relations are chosen through their origin's date, type, status and client, the same
        // filters as the emitted list.
        Filters filtersRelaciones = Filters.on().bw("ori.fechaexpedicion", desde.atStartOfDay(), hasta.atTime(23,59,59));
        filtersRelaciones.in("ori.tipocomprobante", tipos);

        if (!incluirCancelados) {
            filtersRelaciones.notEq("ori.status", "Cancelado");
        }
        if (personaId > 0) {
            filtersRelaciones.eq("ori.persona_id", personaId);
        }
        List<CfdiRelacionadoDto> relaciones = empresaContext.ingresoDao().findRelatedByFilters(filtersRelaciones.get(), true);
        // A destinoId of 0 marks a relation whose destination CFDI was not linked when the
        // relation was stored. These orphans are resolved below by UUID.
        List<CfdiRelacionadoDto> huerfanos = relaciones.stream().filter(rel -> rel.getDestinoId() == 0).collect(Collectors.toList());

        if (huerfanos.size() > 0) {
            //Actualizar Origenes
            List<String> uuids = huerfanos.stream().map(h -> h.getDestinoUuid()).collect(Collectors.toList());
            // This report method also writes: each orphan whose UUID now matches an ingreso gets
            // its destino_id saved in cfdirelacionadoingreso. The in-memory copy is patched as
            // well, so the returned summary already shows the link.
            Map<String, IngresoDto> ingresos = queryList(Query.select(getConnectionProvider().getConnection(), "ingreso as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.id"))
                                    .add(Projections.property("e.status"))
                                    .add(Projections.property("e.fechaexpedicion"))
                                    .add(Projections.property("e.serie"))
                                    .add(Projections.property("e.folio"))
                                    .add(Projections.property("e.uuid")))
                            .add(Restrictions.anyEq("e.uuid", uuids)),
                    (rs, rn) -> {
                        // Columns are read by position, matching the projection order: id, status,
                        // date, serie, folio and UUID.
                        IngresoDto obj = new IngresoDto();
                        obj.setId(rs.getInt(1));
                        obj.setStatus(rs.getString(2));
                        obj.setFechaExpedicion(rs.getTimestamp(3));
                        obj.setSerie(rs.getString(4));
                        obj.setFolio(rs.getString(5));
                        obj.setUuid(rs.getString(6));
                        return obj;
                    })
                    .stream().collect(Collectors.toMap(keySelector -> keySelector.getUuid(), Function.identity()));
            // The map is keyed by UUID through Collectors.toMap, which throws
            // IllegalStateException if two ingresos share a UUID.
            for (CfdiRelacionadoDto origen : huerfanos) {
                if (ingresos.containsKey(origen.getDestinoUuid())) {
                    IngresoDto destino = ingresos.get(origen.getDestinoUuid());
                    // The update sets only destino_id on the relation row given by the orphan's
                    // own id.
                    executeUpdate2(Query.update(getConnectionProvider().getConnection(), "cfdirelacionadoingreso")
                            .addValue("destino_id", destino.getId())
                            .add(Restrictions.eq("id", origen.getId())));
                    // The in-memory relation gets the destination's id, date, serie-folio and
                    // status, so the returned summary needs no second query.
                    origen.setDestinoId(destino.getId());
                    origen.setDestinoFechaExpedicion(destino.getFechaExpedicion());
                    // Serie and folio are joined with no separator. For example, serie "A" and
                    // folio "15" become "A15", and a blank serie leaves just "15".
                    origen.setDestinoSerieFolio(StringUtils.trimToEmpty(destino.getSerie()) + StringUtils.trimToEmpty(destino.getFolio()));
                    origen.setDestinoStatus(destino.getStatus());
                }
            }
        }
        // emptyList is immutable, so pagados is replaced and never added to.
        List pagados = Collections.emptyList();
        if (tipos.contains("pago")) {
            // Payment rows are loaded only when "pago" is among the requested types and at least
            // one emitted CFDI is a pago. Otherwise pagados stays the empty immutable list.
            List<Integer> ids = emitidos.stream().filter(p -> "pago".equals(p.getTipoComprobante())).map(p -> p.getId()).collect(Collectors.toList());
            if (ids.size() > 0) {
                // Movements are ordered by ingreso id, then by movement id.
                pagados = empresaContext.pagoIngresoDao().searchPaymentMovements(
                        toList(FilterFactory.anyEq("pai.ingreso_id", ids)), toList(Order.asc("e.ingreso_id"), Order.asc("e.id")), -1 ,-1);
            }
        }
        ResumenCfdiRelacionadosDto dto = new ResumenCfdiRelacionadosDto();
        dto.setEmitidos(emitidos);
        dto.setRelaciones(relaciones);
        // The DTO bundles the three lists for the caller without further processing.
        dto.setPagados(pagados);
        return dto;
    }

    /**
     * Builds the fragment for an emitted retention, using the company logo from configuration.
     */
    @Override
    public String buildRetencionEmitida(RetencionPagoEmitidoDto retencionDto) {
        byte[] xmlBytes = empresaContext.archivoDao().getArchivoData(retencionDto.getXmlId());
        // readRetenciones parses the retention XML, of either version, into one node type.
        InvoiceNode retencion = CfdiXml.readRetenciones(xmlBytes);
        PropertyStore store = empresaContext.configuracionDao();
        // A blank logo in configuration falls back to the fixed embedded PNG.
        String logoData = StringUtils.trimToNull(store.getString("__020__"));
        StringBuilder logoDataUri = null;
        if (logoData != null) {
            logoDataUri = FormUtils.buildDataUrl(logoData, store.getString("__022__"));
        } else {
            logoDataUri = FormUtils.buildDataUrl("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", "png");
        }
        // Emitted and received retentions share buildRetencionXml, and only the logo passed in
        // differs.
        return buildRetencionXml(logoDataUri, retencion);
    }

    /**
     * Builds the fragment for a received retention from its stored XML file.
     */
    @Override
    public String buildRetencionRecibida(RetencionPagoRecibidoDto retencionDto) {
        byte[] xmlBytes = empresaContext.archivoDao().getArchivoData(retencionDto.getXmlId());
        InvoiceNode retencion = CfdiXml.readRetenciones(xmlBytes);
        // Received retentions always use the fixed embedded logo, since the logo in configuration
        // belongs to the company and not to the issuer.
        StringBuilder logoDataUri = new StringBuilder("url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=')");
        // The logo text built above is passed as is and written unescaped in the emisor block.
        return buildRetencionXml(logoDataUri, retencion);
    }

    /**
     * Builds the XML fragment for a retenciones CFDI, versions 1.0 and 2.0. safe turns blank
     * amounts into "0".
     */
    private String buildRetencionXml(StringBuilder logoDataUri, InvoiceNode retencion) {
        // RetencionView gives common accessors over both versions. The version-specific nodes are
        // reached through getRetenciones10 and getRetenciones20.
        RetencionView retencionAux = new RetencionView(retencion);
        // The stamp is read from the view's complement and must be present, since its fields are
        // read without checks.
        VersionedComplement tfd = retencionAux.getComplemento().getTfd();
        // FechaExp must be an ISO date-time, otherwise the parse throws before any output is
        // built.
        LocalDateTime fechaEmision = LocalDateTime.parse(retencionAux.getFechaExp(), DateTimeFormatter.ISO_DATE_TIME);
        Function<String, String> escape = str -> StringEscapeUtils.escapeXml10(StringUtils.trimToEmpty(str));
        // safe changes only blank values: null, "" or "  " give "0", and "12.5" passes through
        // untrimmed.
        Function<String, String> safe = str -> StringUtils.isNotBlank(str) ? str : "0";
        final StringBuilder xml = new StringBuilder();
        appendText(xml, "<emisor>");
        // The logo is written without escaping.
        appendSimpleElement(xml, "logo", logoDataUri.toString());
        appendSimpleElement(xml, "rfc", escape.apply(retencionAux.getEmisor().getRfc()));
        appendSimpleElement(xml, "nombre", escape.apply(StringUtils.trimToEmpty(retencionAux.getEmisor().getNombre())));
        if (retencionAux.isVersion20()) {
            // Only 2.0 carries the issuer regime, described through the tax regime catalog.
            appendSimpleElement(xml, "regimen", CatalogConstants.describe(retencionAux.getRetenciones20().getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog));
        }
        // Only 1.0 carries the issuer CURP. Other versions get an empty element.
        appendSimpleElement(xml, "curp", (retencionAux.isVersion10()) ? escape.apply(StringUtils.trimToEmpty(retencionAux.getRetenciones10().getEmisor().getCurp())) : "");
        appendText(xml, "</emisor>");
        appendText(xml, "<receptor>");
        // The nationality text decides which receptor identifiers follow.
        appendSimpleElement(xml, "nacionalidad", escape.apply(retencionAux.getNacionalidad()));
        appendSimpleElement(xml, "nombre", escape.apply(StringUtils.trimToEmpty(retencionAux.getReceptor().getNombre())));
        // National receptors show their RFC and, by version, the CURP or fiscal address. Foreign
        // ones show their tax registration id instead.
        if ("Nacional".equals(retencionAux.getNacionalidad())) {
            appendSimpleElement(xml, "rfc", escape.apply(retencionAux.getReceptor().getRfc()));
            appendSimpleElement(xml, "curp", (retencionAux.isVersion10()) ? escape.apply(StringUtils.trimToEmpty(retencionAux.getRetenciones10().getReceptor().getCurpRecep())) : "");
            appendSimpleElement(xml, "domicilioFiscal", retencionAux.isVersion20() ? escape.apply(retencionAux.getRetenciones20().getReceptor().getDomicilioFiscal()) : "");
        } else {
            // For foreign receptors, any version other than 1.0 reads the 2.0 accessor.
            appendSimpleElement(xml, "numRegIdTrib", escape.apply((retencionAux.isVersion10() ? retencionAux.getRetenciones10().getReceptor().getNumRegIdTrib() : retencionAux.getRetenciones20().getReceptor().getNumRegIdTrib())));
        }
        appendText(xml, "</receptor>");
        // Related CFDIs exist only in 2.0 and are written as a single relation type and UUID.
        if (retencionAux.isVersion20() && retencionAux.getRetenciones20().getRelacionados() != null) {
            appendText(xml, "<cfdisRelacionados>");
            appendSimpleElement(xml,"tipoRelacion", CatalogConstants.describe(retencionAux.getRetenciones20().getRelacionados().getTipoRelacion(), RelationTypeCatalog.catalog));
            appendSimpleElement(xml,"uuid", retencionAux.getRetenciones20().getRelacionados().getUuid());
            appendText(xml, "</cfdisRelacionados>");
        }
        appendText(xml, "<comprobante>");
        // The version is written as the view reports it.
        appendSimpleElement(xml, "version", retencionAux.getVersion());
        appendSimpleElement(xml, "fechaTimbrado", tfd.getFechaTimbrado());
        appendSimpleElement(xml, "uuid", tfd.getUuid());
        appendSimpleElement(xml, "tfdCadenaOriginal", CfdiXml.cadenaOriginalTfd(tfd));
        appendSimpleElement(xml, "selloSat", tfd.getSelloSat());
        appendSimpleElement(xml, "noCertificadoSat", tfd.getNoCertificadoSat());
        appendSimpleElement(xml, "selloCfd", tfd.getSelloCfd());
        // The certificate number and folio come from the retention itself, while the seals above
        // come from the stamp.
        appendSimpleElement(xml, "noCertificado", retencionAux.getNoCertificado());
        appendSimpleElement(xml, "folio", retencionAux.getFolio());
        appendSimpleElement(xml, "fechaExpedicion", retencionAux.getFechaExp());
        // The place of issue exists only in 2.0.
        appendSimpleElement(xml, "lugarExpedicion", (retencionAux.isVersion20()) ? retencionAux.getRetenciones20().getLugarExpedicion() : "");
        // Day, month and year come from the parsed FechaExp. getMonthValue is already 1-based,
        // unlike Calendar.
        appendSimpleElement(xml, "dia", FormatUtils.TwoDigitsFormat.format(fechaEmision.getDayOfMonth()));
        appendSimpleElement(xml, "mes", FormatUtils.TwoDigitsFormat.format(fechaEmision.getMonthValue()));
        appendSimpleElement(xml, "anio", FormatUtils.FourDigitsFormat.format(fechaEmision.getYear()));
        // The retention key is described through the payment concept catalog.
        appendSimpleElement(xml, "claveRetencion", CatalogConstants.describe(retencionAux.getCveRetenc(), PaymentConceptCatalog.paymentConcepts));
        appendSimpleElement(xml, "descripcionRetencion", escape.apply(retencionAux.getDescRetenc()));
        // The month fields must be numeric, since Integer.parseInt throws otherwise. The name
        // index is zero-based, so "3" is shown as "3/" plus the name at index 2.
        int mesInicial = Integer.parseInt(retencionAux.getMesIni());
        appendSimpleElement(xml, "mesInicial", String.format("%s/%s", retencionAux.getMesIni(), CatalogConstants.monthNameByIndex(mesInicial - 1)));
        int mesFinal = Integer.parseInt(retencionAux.getMesFin());
        appendSimpleElement(xml, "mesFinal", String.format("%s/%s", retencionAux.getMesFin(), CatalogConstants.monthNameByIndex(mesFinal - 1)));
        // The fiscal year is written as read.
        appendSimpleElement(xml, "ejercicio", retencionAux.getEjercicio());
        // safe makes every total show "0" instead of an empty element.
        appendSimpleElement(xml, "totalOperacion", safe.apply(retencionAux.getMontoTotOperacion()));
        appendSimpleElement(xml, "totalGravado", safe.apply(retencionAux.getMontoTotGrav()));
        appendSimpleElement(xml, "totalExento", safe.apply(retencionAux.getMontoTotExent()));
        appendSimpleElement(xml, "totalRetenido", safe.apply(retencionAux.getMontoTotRet()));
        //Información del complemento
        if (retencionAux.isVersion20()) {
            // The bimonthly profit and its ISR are 2.0 totals, also passed through safe.
            appendSimpleElement(xml, "utilidadBimestral", safe.apply(retencionAux.getRetenciones20().getTotales().getUtilidadBimestral()));
            appendSimpleElement(xml, "isrCorrespondiente", safe.apply(retencionAux.getRetenciones20().getTotales().getIsrCorrespondiente()));
        }
        // getImpuestos must return a list, possibly empty. An empty list leaves the impuestos
        // block out.
        if (retencionAux.getImpuestos().size() > 0) {
            appendText(xml, "<impuestos>");
            for (PeriodoData impuesto : retencionAux.getImpuestos()) {
                appendText(xml, "<impuesto>");
                // A blank base is written as "0".
                appendSimpleElement(xml, "base", safe.apply(impuesto.getBase()));
                // Tax codes are described with the retenciones TaxTypeCatalog in 1.0 and with TaxTypeCatalog
                // in 2.0.
                if (retencionAux.isVersion10()) {
                    appendSimpleElement(xml, "impuesto", CatalogConstants.describe(impuesto.getImpuesto(), com.belnovio.aux.aux.countries.TaxTypeCatalog.taxTypes));
                } else {
                    appendSimpleElement(xml, "impuesto", CatalogConstants.describe(impuesto.getImpuesto(), TaxTypeCatalog.catalog));
                }
                appendSimpleElement(xml, "impuesto", StringUtils.trimToEmpty(impuesto.getImpuesto()));
                // A blank withheld amount is written as "0".
                appendSimpleElement(xml, "monto", safe.apply(impuesto.getMontoRet()));
                // The payment type is written for every version other than 1.0.
                if (!retencionAux.isVersion10()) {
                    appendSimpleElement(xml, "tipoPago", CatalogConstants.describe(impuesto.getTipoPagoRet(), PaymentTypeCatalog.paymentTypes));
                }
                appendText(xml, "</impuesto>");
            }
            appendText(xml, "</impuestos>");
        }
        // The dividend complement is read from whichever version is present. Missing amounts are
        // written as "0".
        Dividendos dividendos = (retencionAux.isVersion10()) ? retencionAux.getRetenciones10().getComplemento().getDividendos() : retencionAux.getRetenciones20().getComplemento().getDividendos();
        if (dividendos != null) {
            // Either part of the dividend complement may be missing. Each read below checks its
            // own part before using it.
            DividendoUtilidad montosAcreditables = dividendos.getDividendoUtilidad();
            Remanente montosCerotificados = dividendos.getRemanente();
            appendText(xml, "<dividendos>");
            // The dividend type is described through the CUFIN origin catalog, or left empty
            // without DividendoUtilidad.
            appendSimpleElement(xml, "tipo", (montosAcreditables != null) ?
                    CatalogConstants.describe(montosAcreditables.getTipoDivOUtil(), CufinOriginCatalog.origins) : "");
            appendSimpleElement(xml, "montoIsrAcreditableRetenidoMexico", safe.apply((montosAcreditables != null) ? montosAcreditables.getIsrAcreditadoMexico(): null));
            appendSimpleElement(xml, "montoIsrAcreditableRetenidoExtranjero", safe.apply((montosAcreditables != null) ? montosAcreditables.getIsrAcreditadoExtranjero(): null));
            appendSimpleElement(xml, "montoRetenidoExtranjero", safe.apply((montosAcreditables != null) ? montosAcreditables.getRetExtDivExt(): null));
            // The company type is not passed through safe, so it stays empty rather than "0".
            appendSimpleElement(xml, "tipoSociedad", (montosAcreditables != null) ? montosAcreditables.getTipoSocioDistribuyente(): "");
            appendSimpleElement(xml, "montoIsrAcreditableNacional", safe.apply((montosAcreditables != null) ? montosAcreditables.getIsrAcreditadoNacional(): null));
            appendSimpleElement(xml, "montoAcumulableNacional", safe.apply((montosAcreditables != null) ? montosAcreditables.getDivAcumNacional(): null));
            appendSimpleElement(xml, "montoAcumulableExtranjero", safe.apply((montosAcreditables != null) ? montosAcreditables.getDivAcumExtranjero(): null));
            // The remanente proportion falls back to "0" when the node is missing.
            appendSimpleElement(xml, "remanente", safe.apply((montosCerotificados != null) ? montosCerotificados.getProporcion() :null));
            appendText(xml, "</dividendos>");
        }
        appendText(xml, "</comprobante>");
        return xml.toString();
    }

    /**
     * Content is appended through StringBuilder.append(Object) without escaping, so callers must
     * escape text themselves. A null content is written as the literal text "null", which is why
     * most callers pass trimToEmpty or "" instead.
     */
    private void appendSimpleElement(StringBuilder xml, String name, Object content) {
        // The element name is written as given. Callers in this class pass fixed literal names.
        xml.append("<");
        xml.append(name);
        xml.append(">");
        // The content is appended through its toString, so numbers, booleans and BigDecimals are
        // written in their default text forms.
        xml.append(content);
        xml.append("</");
        xml.append(name);
        xml.append(">");
    }

    /**
     * Appends text verbatim. The builders use it for opening and closing tags written by hand and
     * for raw CRLF text.
     */
    private void appendText(StringBuilder xml, String text) {
        xml.append(text);
    }
}
