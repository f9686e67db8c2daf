/*
 * Stores and manages issued CFDI records (table ingreso) together with their line items
 * (partidas), related-CFDI links, payment complements and payroll data, taking a record from a
 * pending draft through stamping, mailing, cancellation and deletion. createIngreso and
 * updateIngreso work on drafts in status Pendiente and keep the per-serie folio counters in
 * folioscfdi in step. insertIngreso records a document stamped elsewhere as importado and creates
 * any receptor, employee or property it needs. timbrar and registrarXmlTimbrado turn a Pendiente
 * record into Vigente by storing the stamped XML and its UUID, which getPdf, sendInvoiceEmail,
 * setAddenda and downloadAcuseCancelacion then require. cancelInvoice, updateStatus and
 * deleteIngreso between them detach receivables, sales, service orders, payments and inventory
 * movements, while the inserting methods draw every new id from the one ingreso_sequence.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.data.api.dao.CfdiStamping;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.cfdi.CfdiServices;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.base.catalog.RegimenFiscalEmpresaCatalog;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.errors.CfdiNotFoundException;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import com.belnovio.querier.Helper;
import java.util.function.Function;
import com.belnovio.cfdi.model.xml.node.XmlNode;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.cfdi.Cfdi33Converter;
import com.belnovio.cofac.cfdi.CfdiConverter;
import com.belnovio.cofac.dao.api.empresa.ConfiguracionDao;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.common.querier.Order;
import java.io.File;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.time.Month;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.jsoup.nodes.Document;
import com.belnovio.base.catalogo.Pais;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import java.util.LinkedHashMap;
import java.util.function.BiConsumer;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.sat.cfdi.emision.model.ComprobanteCfdi;
import com.belnovio.sat.cfdi.model.Comprobante;
import com.belnovio.sat.cfdi.model.TimbreResult;
import com.belnovio.aux.cancel.SatFielCfdiConnection;
import com.belnovio.aux.cancel.SatPasswordCfdiConnection;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import java.io.IOException;
import java.util.Date;
import org.apache.commons.io.FileUtils;
import com.belnovio.payroll.catalog.BajaMotivo;
import com.belnovio.cfdi.sat.model.LicenseManager;
import com.belnovio.aux.cancel.CancelResponse;
import com.belnovio.aux.cancel.SatConnection2;
import com.belnovio.cofac.cfdi.report.CfdiPreviewReport;
import com.belnovio.cofac.cfdi.report.CfdiReport;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.extra.CancelacionExtra;
import java.math.BigDecimal;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.cofac.server.api.dao.IngresoDao;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.common.util.LocalDateUtils;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.service.mapper.common.ClienteNameMapper;
import com.belnovio.cofac.service.mapper.empresa.CfdiRelacionadoRowMapper;
import com.belnovio.cofac.service.mapper.empresa.IngresoRowMapper;
import com.belnovio.cofac.mapper.partida.PartidaIngresoRowMapper;
import com.belnovio.cofac.mapper.partida.PartidaRowMapper;
import com.belnovio.cofac.mapper.cfdi.CfdiStatusRowMapper;

public class IngresoService extends QueryDaoSupport implements CfdiStamping {
    /**
     * Services shared by every tenant. These are the SAT catalogs (postal codes, currencies,
     * products, units and the carta porte catalogs), the mail sender, the audit log, the global
     * registry of generated CFDI, the Jackson mapper and the simulated stamper and canceller.
     */
    @Autowired
    private GlobalDataContext globalContext;

    /**
     * DAOs scoped to the company. They cover personas and their addresses, folio ranges,
     * configuration keys, payroll, inventory, receivables and collections, SAT connections, and
     * stored files (archivoDao). archivoDao holds the stamped XML and the cancellation receipts.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Used only for PDF rendering through fopReportService: getPdf renders CfdiReport and
     * previewPdf renders CfdiPreviewReport.
     */
    @Autowired
    private ReportContext reportContext;

    /**
     * Used in this class only for getLicense(). timbrar checks isVigente and cancelInvoice checks
     * isValid, each before talking to a SAT connection. The other stamping and cancelling paths
     * check no license.
     */
    @Autowired
    private UpdaterBase querySource;

    /**
     * Stamps and cancels on the path that uses no SAT connection. timbrar calls it when simulated
     * mode is off and no connection id is given. cancelInvoice calls it for a non-test UUID when
     * no connection id is given.
     */
    @Autowired
    private CfdiServices cfdiServices;

    /**
     * Tells whether a record exists for a receptor RFC, serie and folio by counting rows instead
     * of loading them. The RFC condition sits on the joined persona alias p, so a row without a
     * persona never matches despite the left join.
     */
    @Override
    public boolean existsByRfcSerieFolio(String rfc, String serie, String folio) {
        Query query = Query.select(getQueryContext().getDataSource(), "ingreso as e")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("p.rfc", rfc))
            .add(Restrictions.eq("e.folio", folio))
            .leftJoin("persona as p", "p.id", "e.persona_id");
        // A blank or null serie adds no serie condition at all. The check then matches that RFC
        // and folio under any serie, not only records whose serie is empty.
        if (StringUtils.isNotBlank(serie)) {
            query.add(Restrictions.eq("e.serie", serie));
        }
        return queryInt(query) > 0;
    }

    /**
     * Matches the UUID exactly and case-sensitively over every ingreso row, imported or not.
     * insertIngreso and timbrar store UUIDs upper-cased, so a caller holding a lower-case UUID
     * should upper-case it before asking.
     */
    @Override
    public boolean existsByUuid(String uuid) {
        // Spring's Assert throws IllegalArgumentException with this message before any query runs
        // when the UUID is null, empty or only whitespace.
        Assert.hasText(uuid, "El UUID es inválido");
        Query query = Query.select(getQueryContext().getDataSource(), "ingreso")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("uuid", uuid));
        return queryInt(query) > 0;
    }

    /**
     * Returns the highest numeric folio in a serie, ignoring non-digit characters. regexp_replace
     * with \D and the g flag strips every non-digit and the rest is cast to integer. For folios
     * A-17, 20 and 9 the values are 17, 20 and 9, so the result is 20.
     */
    @Override
    public int maxFolioBySerie(String serie) {
        // The serie is trimmed to empty, so a null or blank serie selects rows whose serie is
        // exactly empty, and the length condition leaves out empty folios. Unlike the duplicate
        // check in createIngreso, this query counts imported records and every category.
        Query query = Query.select(getQueryContext().getDataSource(), "ingreso as e")
            .setProjection(Projections.free("max(regexp_replace(e.folio, '\\D', '', 'g')::integer)", "max"))
            .add(Restrictions.eq("e.serie", StringUtils.trimToEmpty(serie)))
            .add(Restrictions.sql("length(e.folio) > 0"));
        return queryInt(query);
    }

    /**
     * Creates a draft with its partidas and related-CFDI links and takes the next folio from the
     * serie's folio range. The draft has status Pendiente and no UUID or XML. Every validation
     * runs before the first insert, so a rejected request writes no rows and leaves the folio
     * counter untouched. The dto's fechaExpedicion is changed in place. Returns the new ingreso
     * id, which timbrar later stamps.
     */
    @Override
    public int createIngreso(IngresoDto dto, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.notEmpty(partidas, "No existen partidas");
        // The modalidad must be exactly one of these two strings; any other value, null included,
        // fails here.
        Assert.isTrue("CFDI 3.3".equals(dto.getModalidad()) || "CFDI 4.0".equals(dto.getModalidad()), "Solo CFDI 3.3 y 4.0 son soportados");
        var persona = empresaContext.personaDao().find(FilterBuilder.filterById(dto.getPersonaId()));
        Assert.notNull(persona, "El cliente no existe con el id proporcionado");
        // Configuration key __297__ holds a JSON object whose keys are persona ids written as
        // strings, and a client listed there may not be invoiced; for example a key "15" blocks
        // persona 15. An empty object skips the check. A key that is not an integer makes parseInt
        // throw NumberFormatException.
        var cfgRFCSOM = empresaContext.configuracionDao().getJson("__297__");
        if (cfgRFCSOM.length() > 0) {
            List<Integer> personaIdsSOM = cfgRFCSOM.keySet().stream().map(Integer::parseInt).collect(Collectors.toList());
            boolean isPersonaSOM = personaIdsSOM.contains(persona.getId());
            Assert.isTrue(!isPersonaSOM, "No está permitido crear CFDI's al cliente indicado");
        }
        Assert.hasText(dto.getUso(), "El uso para el cliente es requerido");
        // Related CFDI are optional. Each one given must name a distinct destination that exists
        // as exactly one ingreso row, and must carry a relation type, a positive group and a UUID.
        // Duplicates are caught with a set, so with two entries both naming destinoId 15 the
        // second one fails.
        if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
            Set<Integer> relSet = new HashSet<>();
            for (var cfdiRelacionado : cfdiRelacionados) {
                // The duplicate test runs before the positive-id test. Two entries with destinoId
                // 0 are therefore reported as duplicates rather than as invalid ids.
                Assert.isTrue(!relSet.contains(cfdiRelacionado.getDestinoId()), "Algun CFDI relacionado está duplicado");
                relSet.add(cfdiRelacionado.getDestinoId());
                Assert.hasText(cfdiRelacionado.getTipoRelacion(), "El tipo de relación es inválido");
                Assert.isTrue(cfdiRelacionado.getGrupo() > 0, "El grupo del cfdi relacionado es inválido");
                Assert.isTrue(cfdiRelacionado.getDestinoId() > 0, "El id del cfdi relacionado es inválido");
                Assert.hasText(cfdiRelacionado.getDestinoUuid(), "El UUID del cfdi relacionado es inválido");
                // countIngresos applies the same left joins as findIngresos. Here it must find
                // exactly one row with the destination id.
                var existeCfdiDestino = countIngresos(FilterFactory.toList(FilterFactory.eq("e.id", cfdiRelacionado.getDestinoId())));
                Assert.isTrue(existeCfdiDestino == 1, "Algún CFDI emitido relacionado no existe con el ID proporcionado");
            }
        }
        //
        // Verificar si ya se agoto la secuencia de folios
        //
        List<String> filterCategorias = new ArrayList<>();
        // Global documents share the Factura folio range. The range is fetched under Factura, and
        // the duplicate check below covers both categories, so it rejects a folio already used by
        // either one.
        filterCategorias.add(dto.getCategoria());
        FoliosCfdiDto foliosCfdiDto;
        if ("Global".equals(dto.getCategoria())) {
            filterCategorias.add("Factura");
            foliosCfdiDto = empresaContext.foliosCfdiDao().findDisponible("Factura", dto.getSerie());
        } else {
            foliosCfdiDto = empresaContext.foliosCfdiDao().findDisponible(dto.getCategoria(), dto.getSerie());
        }
        Assert.notNull(foliosCfdiDto, "No existen folios disponibles para la serie indicada ('" + dto.getSerie() + "'), agregue un nuevo rango");
        String folio = StringUtils.EMPTY;
        // A ultimoFolioUsado of 0 marks an untouched range, which starts at folioInicial;
        // otherwise the next folio is the last one plus one. Example: a range starting at 100 with
        // last used 0 gives "100", and with last used 105 it gives "106". The folio is kept as
        // text for the folio column.
        if (foliosCfdiDto.getUltimoFolioUsado() == 0) {
            folio = Integer.toString(foliosCfdiDto.getFolioInicial());
        } else {
            folio = Integer.toString(foliosCfdiDto.getUltimoFolioUsado() + 1);
        }
        //
        // El folio solo se valida contra los comprobantes no importados
        //
        var qv = Query.select(getQueryContext().getDataSource(), "ingreso")
            .setProjection(Projections.count("*"))
            .add(Restrictions.in("modalidad", new Object[]{"CFDI", "CFDI 3.3", "CFDI 4.0"}))
            .add(Restrictions.in("categoria", filterCategorias))
            .add(Restrictions.eq("serie", dto.getSerie()))
            .add(Restrictions.eq("folio", folio))
            .add(Restrictions.eq("importado", false));
        // Counts only non-imported CFDI rows (modalidad CFDI, CFDI 3.3 or CFDI 4.0) in the same
        // category set, serie and folio. An imported document carrying this folio therefore does
        // not block the new draft.
        long cc = queryInt(qv);
        if (cc > 0) {
            // Assert.isTrue(false, ...) acts as an unconditional throw of IllegalArgumentException
            // carrying the message. The same pattern recurs throughout this class.
            Assert.isTrue(false, "Ya existe el comprobante de categoria '" + dto.getCategoria() + "' para la serie: '" + dto.getSerie() + "' y el folio: " + folio + ", actualize el número de folio");
        }
        //
        // Eliminar los milisegundos de la fecha de expedición
        //
        Calendar calendar = DateUtils.getCalendar();
        // Milliseconds are cleared before the duplicate check and the insert, so both use the same
        // timestamp at one-second resolution. The caller's dto object is changed as well.
        calendar.setTime(dto.getFechaExpedicion());
        calendar.set(Calendar.MILLISECOND, 0);
        dto.setFechaExpedicion(calendar.getTime());
        //
        // Verificar si ya se agregó el comprobante para el cliente y fecha
        //
        var qv2 = Query.select(getQueryContext().getDataSource(), "ingreso")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("persona_id", persona.getId()))
            .add(Restrictions.eq("fechaExpedicion", dto.getFechaExpedicion()));
        // A client may not have two records with the same expedition timestamp, imported or not.
        // Two drafts for one client within the same second collide here.
        cc = queryInt(qv2);
        if (cc > 0) {
            Assert.isTrue(false, "Ya existe el comprobante para el cliente: '" + persona.getNombre() + "' con fecha de expedicion: " + FormatUtils.FullDateTimeSecsFormat.format(dto.getFechaExpedicion()) + ", modifique la fecha de expedición");
        }
        //
        // El código postal de expedición depende de la sucursal actual
        //
        SucursalDto sucursalDto = null;
        // A sucursalId of 0 means no branch. A positive id must resolve to an existing branch or
        // the call fails.
        if (dto.getSucursalId() > 0) {
            sucursalDto = empresaContext.sucursalDao().find(FilterFactory.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
            Assert.notNull(sucursalDto, "La sucursal no existe con el id proporcionado");
        }
        // The expedition postal code is the branch's own, or configuration key __016__ when no
        // branch is set. Either way it must appear exactly once in the global postal-code catalog.
        String lugarExpedicion = sucursalDto != null ? sucursalDto.getCodigoPostal() : empresaContext.configuracionDao().getValue("__016__");
        var codigoPostal = globalContext.globalCodigoPostalDao().count(FilterFactory.toList(FilterFactory.eq("e.codigo", lugarExpedicion)));
        Assert.isTrue(codigoPostal == 1, "El código postal '" + lugarExpedicion + "' no se encuentra en el catálogo del SAT");
        //
        // Obtener el domicilio fiscal del cliente si se proporciona
        //
        DomicilioFiscalDto domicilioFiscalDto = null;
        // The client address is optional at this point, but the CFDI 4.0 checks further down
        // require it.
        if (dto.getDomicilioId() > 0) {
            domicilioFiscalDto = empresaContext.personaDao().findDomicilioFiscal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getDomicilioId())));
            Assert.notNull(domicilioFiscalDto, "El domicilio del cliente no existe con el id especificado");
        }
        //
        // Obtener la donataria si se indico, igualmente obtener el objeto social
        //
        DonatariaDto donatariaDto = null;
        DonatariaObjetoSocialDto donatariaObjetoSocialDto = null;
        // A donataria can be set only when it is the currently active one. An objeto social must
        // then also be found for donatariaObjetoSocialId.
        if (dto.getDonatariaId() > 0) {
            donatariaDto = empresaContext.donatariaDao().findActiva();
            Assert.notNull(donatariaDto, "La factura tiene indicada una donataria pero no existe una activa");
            Assert.isTrue(dto.getDonatariaId() == donatariaDto.getId(), "La donataria indicada en la factura no es la activa");
            donatariaObjetoSocialDto = empresaContext.donatariaDao().findObjetoSocial(dto.getDonatariaObjetoSocialId());
            Assert.notNull(donatariaObjetoSocialDto, "La factura tiene indicada una donataria pero no un objeto social");
        }
        //
        // Obtener la nómina si se indico
        //
        NominaDto nominaDto = null;
        // A positive nominaId must resolve to an existing payroll record. The ingreso stores only
        // the link, not a copy.
        if (dto.getNominaId() > 0) {
            nominaDto = empresaContext.nominaDao().findById(dto.getNominaId());
            Assert.notNull(nominaDto, "La factura tiene indicada una nómina pero no se encontro el registro");
        }
        //
        // Verificar partidas antes de agregar la factura
        //
        for (var partidaDto : partidas) {
            Assert.hasText(partidaDto.getCodigoSat(), "La clave del producto o servicio del catálogo del SAT es requerida");
            Assert.hasText(partidaDto.getUnidadSat(), "La clave de la unidad de medida del catálogo del SAT es requerida");
            if ("CFDI 4.0".equals(dto.getModalidad())) {
                Assert.hasText(partidaDto.getObjetoImpuesto(), "El obejto de impuesto es requerido para CFDI 4.0");
            }
            if (partidaDto.getInmuebleId() > 0) {
                Assert.notNull(empresaContext.inmuebleDao().findById(partidaDto.getInmuebleId()), "El inmueble no existe con el id proporcionado");
            }
            if (partidaDto.getIeduDto() != null) {
                IeduDto ieduDto = partidaDto.getIeduDto();
                // The IEDU id must be 0 because the block is inserted below together with its
                // partida. updateIngreso applies the opposite rule and requires an existing IEDU
                // id.
                Assert.isTrue(ieduDto.getId() == 0, "El id del comprobante IEDU no es cero");
                Assert.hasText(ieduDto.getAlumno(), "El nombre del alumno es inválido");
                Assert.isTrue(StringUtils.length(ieduDto.getCurp()) == 18, "El CURP no es de 18 dígitos");
                Assert.hasText(ieduDto.getNivelEducativo(), "El nivel educativo del alumno es inválido");
                Assert.hasText(ieduDto.getRvoe(), "La clave RVOE es inválida");
            }
        }
        //
        // El agente de ventas es opcional
        //
        AgenteVentasDto agenteVentas = null;
        // A positive agenteVentasId must resolve to an existing sales agent; 0 leaves
        // agenteventas_id null.
        if (dto.getAgenteVentasId() > 0) {
            agenteVentas = empresaContext.agenteVentasDao().find(FilterBuilder.filterById(dto.getAgenteVentasId()));
            Assert.notNull(agenteVentas, "El agente de ventas no existe con el id proporcionado");
        }
        //
        // Verificar que se proporcione la propiedad rf que corresponde al régimen fiscal
        //
        JSONObject extraJson = ExtraJsonParser.parse(dto.getExtra());
        Assert.isTrue(extraJson.has("rf"), "El régimen fiscal no ha sido proporcionado");
        if ("CFDI 4.0".equals(dto.getModalidad())) {
            Assert.isTrue(domicilioFiscalDto != null, "El domicilio del cliente es requerida para el CFDI 4.0");
            Assert.hasText(dto.getExportacion(), "La exportación es requerida para el CFDI 4.0");
            Assert.isTrue(extraJson.has("rf_rec"), "El régimen fiscal del cliente es requerido para el CFDI 4.0");
        }
        //
        // Agregar invoice
        //
        int ingresoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "ingreso_sequence"));
        // The draft starts as Pendiente and not imported, with uuid, xml_id and certificadoemisor
        // null; timbrar or registrarXmlTimbrado fills them later. folioscfdi_id records the range
        // the folio came from. deleteIngreso and updateIngreso compare it to decide whether the
        // counter can be rolled back.
        Query query = Query.insert(getQueryContext().getDataSource(), "ingreso")
            .addValue("id", ingresoId)
            .addValue("modalidad", dto.getModalidad())
            .addValue("sucursal_id", sucursalDto != null ? sucursalDto.getId() : null)
            .addValue("persona_id", persona.getId())
            .addValue("domicilio_id", domicilioFiscalDto != null ? domicilioFiscalDto.getId() : null)
            .addValue("agenteventas_id", agenteVentas != null ? agenteVentas.getId() : null)
            .addValue("uso", dto.getUso())
            .addValue("categoria", dto.getCategoria())
            .addValue("status", "Pendiente")
            .addValue("fechaExpedicion", dto.getFechaExpedicion())
            .addValue("fechaCancelacion", null)
            .addValue("serie", dto.getSerie())
            .addValue("folio", folio)
            .addValue("formaPago", dto.getFormaPago())
            .addValue("condicionesPago", StringUtils.trimToNull(dto.getCondicionesPago()))
            .addValue("tipoComprobante", dto.getTipoComprobante())
            .addValue("exportacion", dto.getExportacion())
            .addValue("metodoPago", dto.getMetodoPago())
            .addValue("cuentaPago", StringUtils.trimToNull(dto.getCuentaPago()))
            .addValue("lugarExpedicion", lugarExpedicion)
            .addValue("descuento", dto.getDescuento())
            .addValue("motivoDescuento", StringUtils.trimToEmpty(dto.getMotivoDescuento()))
            .addValue("moneda", dto.getMoneda())
            .addValue("tipoCambio", dto.getTipoCambio())
            .addValue("subtotal", dto.getSubtotal())
            .addValue("total", dto.getTotal())
            .addValue("totalLetra", dto.getTotalLetra())
            .addValue("confirmacion", StringUtils.trimToNull(dto.getConfirmacion()))
            .addValue("impuestos", StringUtils.trimToNull(dto.getImpuestos()))
            .addValue("xml_id", null)
            .addValue("uuid", null)
            .addValue("importado", false)
            .addValue("ignorar", false)
            .addValue("enviado", null)
            .addValue("enviadocancelacion", null)
            .addValue("folioscfdi_id", foliosCfdiDto.getId())
            .addValue("certificadoemisor", null)
            .addValue("donataria_id", donatariaDto != null ? donatariaDto.getId() : null)
            .addValue("donatariaobjetosocial_id", donatariaObjetoSocialDto != null ? donatariaObjetoSocialDto.getId() : null)
            .addValue("origen_id", null)
            .addValue("nomina_id", nominaDto != null ? nominaDto.getId() : null)
            .addValue("contabilidad", null)
            .addValue("statusbanco", null)
            .addValue("tipodocumento", null)
            .addValue("fechacompletado", null)
            .addValue("extra", extraJson.toString());
        executeUpdate(query);
        //
        // Agregar las partidas de la factura actual
        //
        for (var partidaDto : partidas) {
            // The IEDU block is inserted first so that its generated id can go into the partida's
            // iedu_id; 0 means none and is written as null.
            int ieduId = 0;
            if (partidaDto.getIeduDto() != null) {
                ieduId = empresaContext.ieduDao().insert(partidaDto.getIeduDto());
            }
            // Partida codes, units and descriptions are stored as given. Only the SAT keys and
            // objetoimpuesto are trimmed to null.
            int partidaId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "ingreso_sequence"));
            query = Query.insert(getQueryContext().getDataSource(), "partidaingreso")
                .addValue("id", partidaId)
                .addValue("codigosat", StringUtils.trimToNull(partidaDto.getCodigoSat()))
                .addValue("unidadsat", StringUtils.trimToNull(partidaDto.getUnidadSat()))
                .addValue("cantidad", partidaDto.getCantidad())
                .addValue("codigo", partidaDto.getCodigo())
                .addValue("unidad", partidaDto.getUnidad())
                .addValue("descripcion", partidaDto.getDescripcion())
                .addValue("comentarios", partidaDto.getComentarios())
                .addValue("costoUnitario", partidaDto.getCostoUnitario())
                .addValue("importe", partidaDto.getImporte())
                .addValue("descuento", partidaDto.getDescuento())
                .addValue("objetoimpuesto", StringUtils.trimToNull(partidaDto.getObjetoImpuesto()))
                .addValue("impuestos", partidaDto.getImpuestos())
                .addValue("ingreso_id", ingresoId)
                .addValue("inmueble_id", partidaDto.getInmuebleId() > 0 ? partidaDto.getInmuebleId() : null)
                .addValue("iedu_id", ieduId > 0 ? ieduId : null)
                .addValue("movimiento_id", null)
                .addValue("virtual_id", null);
            executeUpdate(query);
        }
        //
        // Agregar CFDI's relacionados si se proporcionan
        //
        if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
            // Each link is stored with the new ingreso as origen and with the destination id and
            // UUID that were validated above.
            for (var cfdiRelacionado : cfdiRelacionados) {
                int cfdiRelacionadoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "ingreso_sequence"));
                query = Query.insert(getQueryContext().getDataSource(), "cfdirelacionadoingreso")
                    .addValue("id", cfdiRelacionadoId)
                    .addValue("tiporelacion", cfdiRelacionado.getTipoRelacion())
                    .addValue("grupo", cfdiRelacionado.getGrupo())
                    .addValue("origen_id", ingresoId)
                    .addValue("destino_id", cfdiRelacionado.getDestinoId())
                    .addValue("destinouuid", cfdiRelacionado.getDestinoUuid());
                executeUpdate(query);
            }
        }
        //
        // Asignar uso predeterminado al cliente
        //
        if (StringUtils.isBlank(persona.getUsoPredeterminado())) {
            query = Query.update(getQueryContext().getDataSource(), "persona")
                .addValue("usopredeterminado", dto.getUso())
                .add(Restrictions.eq("id", persona.getId()));
            executeUpdate(query);
        }
        //
        // Actualizar el último folio utilizado
        //
        empresaContext.foliosCfdiDao().updateUltimoFolioUsado(foliosCfdiDto.getId(), Integer.parseInt(folio));
        //
        // Registrar los impuestos del comprobante
        //
        empresaContext.impuestoDao().saveUltimo("__5003__", dto.getImpuestos());
        return ingresoId;
    }

	/**
	 * Records a CFDI stamped elsewhere, described by a FacturacionIngresoDto, as an imported
	 * ingreso that takes no folio from a range. It finds or creates the receptor, and for payroll
	 * documents the employee and the payroll record, and creates properties by predial key. It
	 * then inserts the ingreso, partidas, payments with their movements and related-CFDI links,
	 * and may register a receivable. Returns the new ingreso id.
	 */
	@Override
	public int insertIngreso(FacturacionIngresoDto dto)
    {
		Assert.notNull(dto,"El dto es inválido");
		// The UUID is upper-cased before the duplicate check and stored that way, the same form
		// timbrar uses. A repeated UUID throws SatGeneralError naming the issuer.
		dto.setUuid(StringUtils.upperCase(dto.getUuid()));
		if(existsByUuid(dto.getUuid())) {
			throw new SatGeneralError("El comprobante con el UUID '"+dto.getUuid()+"' del contribuyente '"+dto.getEmisor().getNombre()+"' ya fue cargada");
		}
		//Verificar movimientos en pagos
		if(dto.getPagos()!=null) {
			for(PagoIngresoDto dtopago:dto.getPagos()) {
				if(dtopago.getMovs()!=null) {
					for(MovimientoPagoIngresoDto dtoMov:dtopago.getMovs()) {
						if(!existsByUuid(dtoMov.getIngresoUuid())) {
							throw new CfdiNotFoundException("El CFDI asociado al pago no existe: "+dtoMov.getIngresoUuid(),dtoMov.getIngresoUuid());
						}
					}
				}
			}
		}
		// The extra text must be valid JSON or the JSONObject constructor throws. It is read below
		// for the payroll regime.
		JSONObject extra = new JSONObject(dto.getExtra());
		//Impuestos
		List<ImpuestoDto> listaImpuestos = empresaContext.impuestoDao().findByCategoria(dto.getCategoria());
		int posicionImpuesto=0;
		for(ImpuestoDto impuestoDto:listaImpuestos) {
			posicionImpuesto = Math.max(posicionImpuesto, impuestoDto.getPosicion());
		}		
		//Buscar receptor
		PersonaDto receptor = null;
		// For these two RFCs the RFC alone does not identify one persona, so the receptor is
		// matched on trimmed name plus RFC. Two or more matches stop the import and ask the user
		// to keep a single entry. Any other RFC is looked up with findSingle on the RFC alone.
		if("XAXX010101000".equals(dto.getReceptor().getRfc()) || "XEXX010101000".equals(dto.getReceptor().getRfc())) {
			List<PersonaDto> listaClientes = empresaContext.personaDao().findList(FilterFactory.toList(
					FilterFactory.eq("e.nombre", StringUtils.trimToEmpty(dto.getReceptor().getNombre())),
					FilterFactory.eq("e.rfc", dto.getReceptor().getRfc())
			),null,-1,-1);
			if(listaClientes.size() > 1) {
				Assert.isTrue(false, "En el catálogo de clientes/proveedores, existen dos o mas entradas para el RFC: "+dto.getReceptor().getRfc()+" y nombre: '"+StringUtils.trimToEmpty(dto.getReceptor().getNombre())+"', deje uno solo");
			}
			receptor = (listaClientes.size()==1) ? listaClientes.get(0):null;
		}else {
			receptor = empresaContext.personaDao().findSingle(FilterBuilder.filterEq("e.rfc", dto.getReceptor().getRfc()));
		}
		int personaId=0;
		int domicilioId=0;
		// A receptor missing from the catalog is created. It is marked as a client unless an
		// employee dto is present (a payroll document), and not as a supplier. The document's
		// address, when one came with it, is saved as the default.
		if(receptor==null) {
			dto.getReceptor().setCliente(dto.getEmpleadoDto()==null);
			dto.getReceptor().setNumeroCliente("");
			dto.getReceptor().setProveedor(false);
			dto.getReceptor().setNumeroProveedor("");
			dto.getReceptor().setTipoProveedor("Nacional");
			dto.getReceptor().setTipoServicio("Otros");		
			List<DomicilioFiscalDto> listaDomicilios=null;
    		if(dto.getDomicilioReceptor()!=null) {
    			dto.getDomicilioReceptor().setPredeterminado(true);
    			listaDomicilios = Arrays.asList(dto.getDomicilioReceptor());
    		}
			personaId = empresaContext.personaDao().insert(
					dto.getReceptor(),listaDomicilios);			
		}else {
			personaId = receptor.getId();
			boolean actualizado = false;
    		if(!receptor.isCliente()){
    			receptor.setCliente(true);
    			actualizado = true;
    		}
			if(StringUtils.trimToNull(dto.getReceptor().getRegimenesFiscales())!=null){
				List<String> listaRegimenes = CofacUtils.parsePipeList(receptor.getRegimenesFiscales()); 
				if(!listaRegimenes.contains(dto.getReceptor().getRegimenesFiscales())) {
					listaRegimenes.add(dto.getReceptor().getRegimenesFiscales());
					receptor.setRegimenesFiscales(CollectionUtils.stringsToStringPipe(listaRegimenes));
					actualizado = true;
				}
    		}
    		if(actualizado){
    			empresaContext.personaDao().update(receptor, null);
    		}
		}
		// Only documents other than CFDI 4.0 get a domicilio link, taken from the receptor's
		// default address. CFDI 4.0 imports are stored with domicilio_id null.
		if(!"CFDI 4.0".equals(dto.getModalidad())){
			DomicilioFiscalDto domicilioFiscalDto = empresaContext.personaDao().findDomicilio(Arrays.asList(
					FilterFactory.eq("e.persona_id", personaId),
					FilterFactory.eq("e.predeterminado", true)
				));
			domicilioId = domicilioFiscalDto!=null ? domicilioFiscalDto.getId():0;
		}
		//Nomina
		int nominaId=0;
		// Payroll documents need an employee for the receptor persona. When none exists, one is
		// created from the receptor name, the regime in extra key rf, and fixed defaults: annual
		// calculation, subsidy, Domingo as rest day and a zero ISN rate.
		if(dto.getEmpleadoDto()!=null) {
			EmpleadoNominaDto empleado = (EmpleadoNominaDto) empresaContext.empleadoNominaDao().findSingle(FilterFactory.toList(FilterFactory.eq("e.persona_id", personaId)));
			if(empleado==null) {
				//Necesitamos obtener Apellido Paterno y Materno
				String[] nombreSegmentado = StringUtils.split(dto.getReceptor().getNombre(), ' ');
				StringBuilder sbSegmented = new StringBuilder();
				for(String nombreCompleto:nombreSegmentado) {
					if(nombreCompleto.length()==0) {
						continue;
					}
					if(sbSegmented.length()>0) {
						sbSegmented.append(" ");
					}
					sbSegmented.append(nombreCompleto);
				}				
				String nombreCompleto = sbSegmented.toString();
				String paterno = null, materno = null, nombre=null;
				// With exactly two words, the first is the given name and the second the first
				// surname. Otherwise the last word is the second surname, the word before it the
				// first surname, and the rest the given name. Example: "W X Y Z" gives nombre "W
				// X", paterno "Y", materno "Z".
				if(StringUtils.countMatches(nombreCompleto, " ")==1) {
					nombre = StringUtils.substring(nombreCompleto, 0, StringUtils.indexOf(nombreCompleto, ' '));					
					paterno = StringUtils.substring(nombreCompleto, StringUtils.indexOf(nombreCompleto, ' ')+1);
				}else {
					materno = StringUtils.substring(nombreCompleto,StringUtils.lastIndexOf(nombreCompleto, ' ')+1);
					String sinMateno = StringUtils.substring(nombreCompleto, 0, nombreCompleto.length()-materno.length()-1);
					nombre = StringUtils.substring(sinMateno,0,StringUtils.lastIndexOf(sinMateno, ' '));
					paterno = StringUtils.substring(sinMateno,StringUtils.lastIndexOf(sinMateno, ' ')+1);
				}
				dto.getEmpleadoDto().setId(0);
				dto.getEmpleadoDto().setPersonaId(personaId);
				dto.getEmpleadoDto().setNombre(nombre);
				dto.getEmpleadoDto().setPaterno(paterno);
				dto.getEmpleadoDto().setMaterno(StringUtils.trimToEmpty(materno));
				// extra.getString("rf") throws JSONException when rf is missing.
				// ConceptRegistry.findKey maps the value to a regime key. When that yields null,
				// the entry keyed "1" of configuration JSON __002__ is tried instead, if that
				// object is not empty.
				dto.getEmpleadoDto().setRegimenFiscalEmpresa(ConceptRegistry.findKey(extra.getString("rf"), RegimenFiscalEmpresaCatalog.DEFAULT));
				dto.getEmpleadoDto().setCalculoAnual(true);
				dto.getEmpleadoDto().setCalcularSubsidio(true);
				dto.getEmpleadoDto().setDiaDescanso("Domingo");
				dto.getEmpleadoDto().setTasaIsn(NumericUtils.ZERO);
				if(dto.getEmpleadoDto().getRegimenFiscalEmpresa()==null) {
					JSONObject regimenEmpresa = empresaContext.configuracionDao().getJson("__002__");
					if(regimenEmpresa.length()>0) {
						String valor = regimenEmpresa.getString("1");
						dto.getEmpleadoDto().setRegimenFiscalEmpresa(ConceptRegistry.findKey(valor, RegimenFiscalEmpresaCatalog.DEFAULT));
					}
				}
				int empleadoId = empresaContext.empleadoNominaDao().insert(dto.getEmpleadoDto(),null,null);
				dto.getEmpleadoDto().setId(empleadoId);
			}
			// Null percepción and deducción lists are replaced with empty ones before the payroll
			// insert. Incapacidades, horas extras, metadata and compensación are passed as they
			// are.
			if(dto.getPercepciones()==null) {
			    dto.setPercepciones(new ArrayList<>());
            }
			if(dto.getDeducciones()==null) {
                dto.setDeducciones(new ArrayList<>());
            }
			// The two booleans passed are false and whether the document is CFDI 4.0. The returned
			// array holds the new payroll id in its first element, read through Number.
			Object[] resultado = empresaContext.nominaDao().insert(
					false, "CFDI 4.0".equals(dto.getModalidad()), personaId,
					null, null, null, null, null,
					null, null, 
					dto.getNominaDto(), dto.getPercepciones(), dto.getDeducciones(), 
					dto.getIncapacidades(), dto.getHorasExtras(), 
					dto.getMetadatos(), dto.getCompensacion());
			nominaId = ((Number)resultado[0]).intValue();
		}
		//Asegurar inmuebles
		Map<String,Integer> predialInmuebleId = new HashMap<>();
		for(PartidaIngresoDto partida:dto.getPartidas()) {
			partida.setUnidad(StringUtils.trimToEmpty(partida.getUnidad()));
			partida.setDescripcion(StringUtils.trimToEmpty(partida.getDescripcion()));
			if(StringUtils.isNotBlank(partida.getInmueblePredial())) {
				Integer inmuebleId = predialInmuebleId.get(partida.getInmueblePredial());
				if(inmuebleId==null){
					InmuebleDto inmueble = new InmuebleDto();
		            inmueble.setDomicilio("");
		            inmueble.setCiudad("");
		            inmueble.setEstado("");
		            inmueble.setCodigoPostal("");
		            inmueble.setPredial(partida.getInmueblePredial());
		            inmueble.setRenta(NumericUtils.ZERO);
		            inmueble.setDeshabilitado(false);
					inmuebleId = empresaContext.inmuebleDao().insert(inmueble);
					predialInmuebleId.put(partida.getInmueblePredial(), inmuebleId);
				}
				partida.setInmuebleId(inmuebleId);
			}
		}
		
		// A UUID with this prefix is stored as Vigente whatever status the dto carried.
		// cancelInvoice treats the same prefix as a test stamp.
		if(dto.getUuid().startsWith("AAAAAAAA")) {
			dto.setStatus("Vigente");
		}
		// Header text fields are passed through CurrencyUtils.truncate with these lengths before
		// the insert. Partida descriptions are cut separately.
		dto.setSerie(CurrencyUtils.truncate(dto.getSerie(),32));
		dto.setFormaPago(CurrencyUtils.truncate(dto.getFormaPago(),64));
		dto.setCondicionesPago(CurrencyUtils.truncate(dto.getCondicionesPago(),128));
		dto.setMetodoPago(CurrencyUtils.truncate(dto.getMetodoPago(),64));
		dto.setCuentaPago(CurrencyUtils.truncate(dto.getCuentaPago(),64));
		dto.setLugarExpedicion(CurrencyUtils.truncate(dto.getLugarExpedicion(),255));
		dto.setMotivoDescuento(CurrencyUtils.truncate(dto.getMotivoDescuento(),255));
		dto.setMoneda(CurrencyUtils.truncate(dto.getMoneda(),32));
		// Ids come from the same ingreso_sequence that createIngreso uses.
		int idIngreso = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
		// importado is true and folioscfdi_id null. Imported documents therefore take no folio and
		// are skipped by createIngreso's folio check. Status, uuid, xml_id and the certificate
		// number come from the document itself.
		executeUpdate(Query.insert(getQueryContext().getSchema(),"ingreso")
		        .addValue("id", idIngreso)
                .addValue("modalidad",dto.getModalidad())
                .addValue("sucursal_id",null)
                .addValue("persona_id",personaId)
                .addValue("domicilio_id",domicilioId>0?domicilioId:null)
                .addValue("agenteventas_id",null)
                .addValue("uso",StringUtils.trimToNull(dto.getUso()))
                .addValue("categoria",dto.getCategoria())
                .addValue("status",dto.getStatus())
                .addValue("fechaExpedicion",dto.getFechaExpedicion())
                .addValue("fechaCancelacion",dto.getFechaCancelacion())
                .addValue("serie",dto.getSerie())
                .addValue("folio",dto.getFolio())
                .addValue("formaPago",StringUtils.trimToEmpty(dto.getFormaPago()))
                .addValue("condicionesPago",dto.getCondicionesPago())
                .addValue("tipoComprobante",dto.getTipoComprobante())
                .addValue("exportacion",dto.getExportacion())
                .addValue("metodoPago",StringUtils.trimToEmpty(dto.getMetodoPago()))
                .addValue("cuentaPago",dto.getCuentaPago())
                .addValue("lugarExpedicion",dto.getLugarExpedicion())
                .addValue("descuento",dto.getDescuento())
                .addValue("motivoDescuento",dto.getMotivoDescuento())
                .addValue("moneda",dto.getMoneda())
                .addValue("tipoCambio",dto.getTipoCambio())
                .addValue("subtotal",dto.getSubtotal())
                .addValue("total",dto.getTotal())
                .addValue("totalLetra",dto.getTotalLetra())
                .addValue("confirmacion",StringUtils.trimToNull(dto.getConfirmacion()))
                .addValue("impuestos",StringUtils.trimToNull(dto.getImpuestos()))
                .addValue("xml_id",dto.getXmlId())
                .addValue("uuid",dto.getUuid())
                .addValue("importado",true)
                .addValue("ignorar",false)
                .addValue("enviado",null)
                .addValue("enviadocancelacion",null)
                .addValue("folioscfdi_id",null)
                .addValue("certificadoemisor",dto.getCertificadoEmisor())
                .addValue("donataria_id",null)
                .addValue("donatariaobjetosocial_id",null)
                .addValue("origen_id",null)
                .addValue("nomina_id",nominaId>0?nominaId:null)
                .addValue("contabilidad",null)
                .addValue("statusbanco",null)
                .addValue("tipodocumento",null)
                .addValue("fechacompletado",null)
                .addValue("extra",dto.getExtra()!=null?dto.getExtra().toString():null));
		// A description longer than 255 characters is cut to 255, and a blank one is stored as
		// null. Imported partidas get no code, comments, IEDU or inventory links, and a zero
		// discount.
		for(PartidaIngresoDto partida:dto.getPartidas()) {
			//Validar
			if(partida.getDescripcion().length() > 255) {
				partida.setDescripcion(StringUtils.substring(partida.getDescripcion(), 0, 255));				
			}
			int idPartida = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
			executeUpdate(Query.insert(getQueryContext().getSchema(),"partidaingreso")
			        .addValue("id",idPartida)
                    .addValue("codigosat",partida.getCodigoSat())
                    .addValue("unidadsat",partida.getUnidadSat())
                    .addValue("cantidad",partida.getCantidad())
                    .addValue("codigo",null)
                    .addValue("unidad",partida.getUnidad())
                    .addValue("descripcion",StringUtils.trimToNull(partida.getDescripcion()))
                    .addValue("comentarios",null)
                    .addValue("costoUnitario",partida.getCostoUnitario())
                    .addValue("descuento",NumericUtils.ZERO)
                    .addValue("importe",partida.getImporte())
                    .addValue("objetoimpuesto",partida.getObjetoImpuesto())
                    .addValue("impuestos",partida.getImpuestos())
                    .addValue("ingreso_id",idIngreso)
                    .addValue("inmueble_id",partida.getInmuebleId()>0?partida.getInmuebleId():null)
                    .addValue("iedu_id",null)
                    .addValue("movimiento_id",null));
		}
		//Pagos
		if(dto.getPagos()!=null) {
			for(PagoIngresoDto pago:dto.getPagos()) {
				// Bank accounts are looked up or created with ensureCuenta. The emisor-side
				// account is registered under the receptor persona and the receptor-side account
				// under persona 0. A blank account number leaves the column null.
				int cuentaEmisor = 0;
				int cuentaReceptor = 0;
				if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
					cuentaEmisor = empresaContext.cuentaBancariaDao().ensureCuenta(personaId,
							pago.getCuentaEmisorCuenta(), pago.getCuentaEmisorBancoRfc(), 
							pago.getCuentaEmisorBancoNombre(), pago.getMoneda());
				}
				if(StringUtils.isNotBlank(pago.getCuentaReceptorCuenta())) {
					cuentaReceptor = empresaContext.cuentaBancariaDao().ensureCuenta(0,
							pago.getCuentaReceptorCuenta(), pago.getCuentaReceptorBancoRfc(), 
							pago.getCuentaReceptorBancoNombre(), pago.getMoneda());
				}
				int idPagoIngreso = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
				// Each payment row keeps the chain type, certificate, chain, seal and taxes JSON
				// exactly as received.
				executeUpdate(Query.insert(getQueryContext().getSchema(),"pagoingreso")
				        .addValue("id",idPagoIngreso)
				        .addValue("ingreso_id",idIngreso)
				        .addValue("fechapago",pago.getFechaPago())
				        .addValue("formapago",pago.getFormaPago())
				        .addValue("moneda",pago.getMoneda())
				        .addValue("tipocambio",pago.getTipoCambio())
				        .addValue("monto",pago.getMonto())
				        .addValue("numerooperacion",StringUtils.trimToNull(pago.getNumeroOperacion()))
				        .addValue("cuentaemisor_id",cuentaEmisor>0?cuentaEmisor:null)
				        .addValue("cuentareceptor_id",cuentaReceptor>0?cuentaReceptor:null)
				        .addValue("tipocadena",pago.getTipoCadena())
				        .addValue("certificadopago",pago.getCertificadoPago())
				        .addValue("cadenapago",pago.getCadenaPago())
				        .addValue("sellopago",pago.getSelloPago())
				        .addValue("impuestos",pago.getImpuestos())
				);
				if(pago.getMovs()!=null) {
					for(MovimientoPagoIngresoDto mov:pago.getMovs()) {
						// The paid CFDI is resolved by UUID with getIngreso, which throws unless
						// exactly one row matches. Existence was already checked at the top of the
						// method.
						IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.uuid",mov.getIngresoUuid())));
						int idMovimiento = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
						// Each movement links the payment row to the paid ingreso. It stores the
						// partiality number, previous balance, amount paid, remaining balance, tax
						// object and taxes as received.
						executeUpdate(Query.insert(getQueryContext().getSchema(),"movimientopagoingreso")
						        .addValue("id",idMovimiento)
						        .addValue("pagoingreso_id",idPagoIngreso)
						        .addValue("ingreso_id",ingreso.getId())
						        .addValue("parcialidad",mov.getParcialidad())
						        .addValue("saldoanterior",mov.getSaldoAnterior())
						        .addValue("importepagado",mov.getImportePagado())
						        .addValue("saldoinsoluto",mov.getSaldoInsoluto())
						        .addValue("objetoimpuesto",mov.getObjetoImpuesto())
						        .addValue("impuestos",mov.getImpuestos())
						);
					}
				}
			}
		}
		//CfdiRelacionados
		if("CFDI 3.3".equals(dto.getModalidad()) || "CFDI 4.0".equals(dto.getModalidad())) {
			// Links stored earlier whose destination UUID is this document get their destino_id
			// filled with the new id. Such links come from documents imported before this one that
			// relate to it.
			List<CfdiRelacionadoDto> listaPreRelacionadas = findCfdiRelacionados(FilterFactory.toList(FilterFactory.eq("e.destinouuid", dto.getUuid())),false);
			for(CfdiRelacionadoDto cfdiPreRelacionado:listaPreRelacionadas) {
				executeUpdate(Query.update(getQueryContext().getSchema(),"cfdirelacionadoingreso")
				        .addValue("destino_id",idIngreso)
                        .add(Restrictions.eq("id",cfdiPreRelacionado.getId()))
				);
			}
			// A related document not yet in the system is linked by UUID only, with destino_id
			// null. The step above fills in the id when that document is imported later.
			if(dto.getRelaciones()!=null && dto.getRelaciones().size()>0) {
				for (CfdiRelacionadoDto relacion : dto.getRelaciones()) {
					IngresoDto destino = singleOrNull(findIngresos(Arrays.asList(FilterFactory.eq("e.uuid", relacion.getDestinoUuid())), null, -1, -1));
					int idRelacion = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
					executeUpdate(Query.insert(getQueryContext().getSchema(),"cfdirelacionadoingreso")
                            .addValue("id",idRelacion)
                            .addValue("tiporelacion",relacion.getTipoRelacion())
                            .addValue("grupo",relacion.getGrupo())
                            .addValue("origen_id",idIngreso)
                            .addValue("destino_id",destino!=null?destino.getId():null)
                            .addValue("destinouuid",relacion.getDestinoUuid())
					);
				}
			}
			//Cuentas por cobrar
			if(("ingreso".equals(dto.getTipoComprobante()) || "egreso".equals(dto.getTipoComprobante())) && 
					dto.getMetodoPago().startsWith(PaymentCodes.MetodoPago.getName()) && NumericUtils.gtZero(dto.getTotal()) && "Vigente".equals(dto.getStatus())) {
				// A receivable is registered only for Vigente ingreso or egreso documents with a
				// positive total whose metodoPago starts with the code named by
				// PaymentCodes.MetodoPago. metodoPago must be non-null to reach this call.
				empresaContext.cuentaPorCobrarDao().register(
						idIngreso, dto.getFechaExpedicion(), 
						"CFDI "+CurrencyUtils.describe(dto),null);
			}
		}
		//Asegura impuestos
		empresaContext.impuestoDao().ensureImpuestos("__5003__", dto.getImpuestos());
		return idIngreso;
    }

	/**
	 * Edits a draft still in Pendiente by comparing each field with the stored record and writing
	 * only the changed columns. Partidas and related-CFDI links are merged by id: known ids are
	 * updated or kept, new ones inserted, and missing ones deleted. A serie change moves the draft
	 * to the next folio of the new serie and steps the old range counter back.
	 */
	@Override
	public void updateIngreso(IngresoDto ingresoDto, List<PartidaIngresoDto> partidas,
			List<CfdiRelacionadoDto> cfdiRelacionados) {
		Assert.notNull(ingresoDto, "El dto es inválido");
		Assert.notEmpty(partidas, "No existen partidas");
		Assert.isTrue("CFDI 3.3".equals(ingresoDto.getModalidad()) || "CFDI 4.0".equals(ingresoDto.getModalidad()),
				"Solo CFDI 3.3 y 4.0 son soportados");

		List<ImpuestoDto> impuestos = empresaContext.impuestoDao().findByCategoria(ingresoDto.getCategoria());
		Map<String, ImpuestoDto> impuestosMap = new HashMap<>();
		for (ImpuestoDto impuestoDto : impuestos) {
			impuestosMap.put(impuestoDto.getNombreUnico(), impuestoDto);
		}

		// getIngreso throws unless exactly one record has this id. A record no longer in Pendiente
		// is rejected.
		IngresoDto oldIngresoDto = getIngreso(
				FilterFactory.toList(FilterFactory.eq("e.id", ingresoDto.getId())));		
		Assert.isTrue("Pendiente".equals(oldIngresoDto.getStatus()),"El comprobante ya fue timbrado");
		
		// Old partidas are kept in a map keyed by id. Matched entries are removed while merging,
		// so whatever is left afterwards was dropped by the caller and gets deleted.
		Map<Integer, PartidaIngresoDto> oldPartidasMap = findPartidasByIngreso(ingresoDto.getId()).stream()
				.collect(Collectors.toMap(PartidaIngresoDto::getId, Function.identity()));
		PersonaDto personaDto = empresaContext.personaDao().getPersona(FilterBuilder.filterById(ingresoDto.getPersonaId()));
		Assert.notNull(personaDto, "El cliente no existe con el id proporcionado");

		// The blocked-client list in key __297__ is checked only when the client changes. A draft
		// already addressed to a blocked client can therefore still be edited.
		if (oldIngresoDto.getPersonaId()!=personaDto.getId()) {
			//Valida si no esta permitido la persona solicitada
			JSONObject objectTipo=empresaContext.configuracionDao().getJson("__297__");
			if (objectTipo.length()>0) {
				Assert.isTrue(!objectTipo.keySet().stream().map(s->Integer.parseInt(s)).collect(Collectors.toList()).contains(personaDto.getId()), "No está permitido crear CFDI's al cliente indicado");
			}
		}
		
		
		Assert.hasText(ingresoDto.getUso(), "El uso para el cliente es requerido");

		// ------------------ validate cfdis relacionados empezamos
		if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
			Set<Integer> destinosId = new HashSet<>();
			for (CfdiRelacionadoDto cfdiRelacionadoDto : cfdiRelacionados) {
				// Links that already have an id were validated when first stored and are skipped.
				// Only new links are checked for duplicates, required fields and an existing
				// destination.
				if (cfdiRelacionadoDto.getId() > 0) {
					// si tiene id , se valida en las modificaciones
					continue;
				}
				Assert.isTrue(!destinosId.contains(cfdiRelacionadoDto.getDestinoId()),
						"Algun CFDI relacionado está duplicado");
				destinosId.add(cfdiRelacionadoDto.getDestinoId());
				Assert.hasText(cfdiRelacionadoDto.getTipoRelacion(), "El tipo de relación es inválido");
				Assert.isTrue(cfdiRelacionadoDto.getGrupo() > 0, "El grupo del cfdi relacionado es inválido");
				Assert.isTrue(cfdiRelacionadoDto.getDestinoId() > 0, "El id del cfdi relacionado es inválido");
				Assert.hasText(cfdiRelacionadoDto.getDestinoUuid(), "El UUID del cfdi relacionado es inválido");
				Assert.isTrue(countIngresos(FilterFactory
						.toList(FilterFactory.eq("e.id", cfdiRelacionadoDto.getDestinoId()))) == 1,
						"Algún CFDI emitido relacionado no existe con el ID proporcionado");
			}
		}

		// ------------------ validate cfdis relacionados terminamos

		// ---------------------- VALIDACION DE PARTIDAS EMPEZAMOS
		for (PartidaIngresoDto partidaIngreso : partidas) {
			// The partida rules are the same as in createIngreso, except that an IEDU block must
			// already have an id. Existing partidas update that block; new partidas insert it as
			// given.
			Assert.hasText(partidaIngreso.getCodigoSat(),
					"La clave del producto o servicio del catálogo del SAT es requerida");
			Assert.hasText(partidaIngreso.getUnidadSat(),
					"La clave de la unidad de medida del catálogo del SAT es requerida");		
			
			if ("CFDI 4.0".equals(ingresoDto.getModalidad())) {
				Assert.hasText(partidaIngreso.getObjetoImpuesto(), "El obejto de impuesto es requerido para CFDI 4.0");
			}
			if (partidaIngreso.getInmuebleId() > 0) {
				Assert.notNull(empresaContext.inmuebleDao().getInmueble(partidaIngreso.getInmuebleId()),
						"El inmueble no existe con el id proporcionado");
			}
			
			if (partidaIngreso.getIeduDto() != null) {
				IeduDto ieduDto = partidaIngreso.getIeduDto();
				Assert.isTrue(ieduDto.getId() > 0, "El id del comprobante IEDU es cero");
				Assert.hasText(ieduDto.getAlumno(), "El nombre del alumno es inválido");				
				Assert.isTrue(StringUtils.length(ieduDto.getCurp()) == 18, "El CURP no es de 18 dígitos");
				Assert.hasText(ieduDto.getNivelEducativo(), "El nivel educativo del alumno es inválido");
				Assert.hasText(ieduDto.getRvoe(), "La clave RVOE es inválida");
			}

		}
		//---------------------- VALIDACION DE PARTIDAS TERMINAMOS
		if (oldIngresoDto.getAgenteVentasId() != ingresoDto.getAgenteVentasId() && ingresoDto.getAgenteVentasId() > 0) {
			AgenteVentasDto agenteVentasDto = empresaContext.agenteVentasDao()
					.getAgenteVentas(FilterBuilder.filterById(ingresoDto.getAgenteVentasId()));
			Assert.notNull(agenteVentasDto, "El agente de ventas no existe con el id proporcionado");
		}

		// ------------- validate cfdi relacionados para actualizar , eliminar o
		// agregar empezamos
		Map<Integer, CfdiRelacionadoDto> oldCfdiRelacionadosMap = new HashMap<>();
		// Stored links are kept in a map keyed by id and removed while merging, so the leftovers
		// can be deleted.
		for (CfdiRelacionadoDto cfdiRelacionadoDto : findCfdiRelacionadosByOrigen(ingresoDto.getId())) {
			oldCfdiRelacionadosMap.put(cfdiRelacionadoDto.getId(), cfdiRelacionadoDto);
		}
		

		// infoJson valid rf / rf_rec
		JSONObject jsonInfo = ExtraJsonParser.parse(ingresoDto.getExtra());
		Assert.isTrue(jsonInfo.has("rf"), "El régimen fiscal no ha sido proporcionado");

		// CFDI 4.0 requires a positive domicilioId. Whether that address exists is verified only
		// when it differs from the stored one.
		if ("CFDI 4.0".equals(ingresoDto.getModalidad())) {
			Assert.isTrue(ingresoDto.getDomicilioId() > 0, "El domicilio del cliente es requerido para el CFDI 4.0");
			Assert.hasText(ingresoDto.getExportacion(), "La exportación es requerida para el CFDI 4.0");
			Assert.isTrue(jsonInfo.has("rf_rec"), "El régimen fiscal del cliente es requerido para el CFDI 4.0");
		}
		
		// Collects only the changed columns. The update runs only if at least one column was
		// added.
		Query query = Query.update(getQueryContext().getSchema(), "ingreso");
		// actualizamos ingreso empezamos
		
		// seccion del receptor empezamos
		if (oldIngresoDto.getPersonaId() != personaDto.getId()) {
			query.addValue("persona_id", personaDto.getId());
		}
		if (oldIngresoDto.getSucursalId() != ingresoDto.getSucursalId()) {
			SucursalDto sucursalDto = null;
			if (ingresoDto.getSucursalId() > 0) {
				sucursalDto = empresaContext.sucursalDao()
						.getSucursal(FilterFactory.toList(FilterFactory.eq("e.id", ingresoDto.getSucursalId())));				
				Assert.notNull(sucursalDto, "La sucursal no existe con el id proporcionado");
			}
			query.addValue("sucursal_id", sucursalDto != null ? sucursalDto.getId() : null);
		}
		if (oldIngresoDto.getDomicilioId() != ingresoDto.getDomicilioId()) {
			DomicilioFiscalDto domicilioFiscalDto = null;
			if (ingresoDto.getDomicilioId() > 0) {
				domicilioFiscalDto = empresaContext.personaDao()
						.getDomicilioFiscal(FilterFactory.toList(FilterFactory.eq("e.id", ingresoDto.getDomicilioId())));				
				Assert.notNull(domicilioFiscalDto, "El domicilio no existe con el id especificado");
			}
			query.addValue("domicilio_id", domicilioFiscalDto != null ? domicilioFiscalDto.getId() : null);
		}
		if (oldIngresoDto.getAgenteVentasId() != ingresoDto.getAgenteVentasId()) {
			query.addValue("agenteventas_id", ingresoDto.getAgenteVentasId() > 0 ? ingresoDto.getAgenteVentasId() : null);
		}
		
		if (Helper.isDiff(oldIngresoDto.getUso(), ingresoDto.getUso())) {
			query.addValue("uso", ingresoDto.getUso());
		}
		
		// seccion de datos generales
		int folio=Integer.parseInt(oldIngresoDto.getFolio());
		
		
		// A serie change is allowed only for the newest range of the old category and serie
		// (highest folioInicial). The draft must also hold that range's last used folio, so
		// handing the folio back leaves no gap. The draft then takes the next free folio of the
		// new serie, that range advances, and the old one steps back.
		if (Helper.isDiff(oldIngresoDto.getSerie(), ingresoDto.getSerie())) {
			Integer[] folioDto=queryOne(Query.select(getQueryContext().getSchema(), "folioscfdi")
					.setProjection(Projections.createList()
					.add(Projections.property("id"))
					.add(Projections.property("folioInicial"))
					.add(Projections.property("ultimoFolioUsado")))
					.add(Restrictions.eq("categoria", oldIngresoDto.getCategoria()))
					.add(Restrictions.eq("serie", oldIngresoDto.getSerie()))
					.orderDesc("folioInicial")
					.setPageSize(1), new FolioRowMapper(this));
			// Positions follow the projection order: id, folioInicial, ultimoFolioUsado.
			// folioFinal_old therefore holds the last used folio, not the end of the range.
			int folioScfdiId_old=folioDto[0];
			int folioInicial_old=folioDto[1];
			int folioFinal_old=folioDto[2];
			
			// solo se permite cambiar la serie del último folio usado de la serie
			Assert.isTrue(ingresoDto.getFoliosCfdiId()==folioScfdiId_old && folio==folioFinal_old,"Al modificar la serie, solo se puede realizar del último folio utilizado de la serie");
					
			
			String new_folio="";
			// The new folio comes from the range available for the draft's stored category and the
			// new serie. The first-or-next rule is the same as in createIngreso.
			FoliosCfdiDto foliosCfdiDto=empresaContext.foliosCfdiDao().findDisponible(oldIngresoDto.getCategoria(), ingresoDto.getSerie());
			Assert.notNull(foliosCfdiDto,"No existen folios disponibles para la nueva serie, agregue un nuevo rango");
			if (foliosCfdiDto.getUltimoFolioUsado()==0) {
				new_folio=Integer.toString(foliosCfdiDto.getFolioInicial());
			}
			else {
				new_folio=Integer.toString(foliosCfdiDto.getUltimoFolioUsado()+1);
			}
			// Rejects the new folio when a non-imported record in the same category and new serie
			// already uses it.
			int folioActual=queryInt(Query.select(getQueryContext().getSchema(), "ingreso")
					.setProjection(Projections.count("*"))
					.add(Restrictions.eq("categoria", oldIngresoDto.getCategoria()))
					.add(Restrictions.eq("serie", ingresoDto.getSerie()))
					.add(Restrictions.eq("folio", new_folio))
					.add( Restrictions.eq("importado", false)));
			if (folioActual>0) {
				Assert.isTrue(false,"Ya existe el comprobante de categoria '" +ingresoDto.getCategoria()+ "' para la serie: '"
						+ ingresoDto.getSerie() + "' y el folio: "+new_folio +", actualize el número de folio");
			}
			
			query.addValue("serie", ingresoDto.getSerie());
			
			query.addValue("folio", new_folio);
			
			query.addValue("folioscfdi_id", foliosCfdiDto.getId());
			
			// Steps the old range back by one. With folioInicial 100 and folio 107 the counter
			// becomes 106; with folio 100 it returns to 0, the untouched state.
			empresaContext.foliosCfdiDao().updateUltimoFolioUsado(folioScfdiId_old, folioInicial_old==folio?0:folio-1);
			empresaContext.foliosCfdiDao().updateUltimoFolioUsado(foliosCfdiDto.getId(), Integer.parseInt(new_folio));
		} 
		
		

		// The remaining header fields are written only when Helper.isDiff reports a change. Taxes
		// and extra are compared with isDiffJson, and extra is stored through toString.
		if (Helper.isDiff(oldIngresoDto.getFechaExpedicion(), ingresoDto.getFechaExpedicion())) {
			query.addValue("fechaExpedicion", ingresoDto.getFechaExpedicion());
		}
		if (Helper.isDiff(oldIngresoDto.getFormaPago(),ingresoDto.getFormaPago())) {			
			query.addValue("formaPago", ingresoDto.getFormaPago());
		}
		if (Helper.isDiff(oldIngresoDto.getCondicionesPago(), ingresoDto.getCondicionesPago())) {
			query.addValue("condicionesPago", ingresoDto.getCondicionesPago());
		}
		if (Helper.isDiff(oldIngresoDto.getTipoComprobante(), ingresoDto.getTipoComprobante())) {
			query.addValue("tipoComprobante", ingresoDto.getTipoComprobante());
		}
		if (Helper.isDiff(oldIngresoDto.getExportacion(), ingresoDto.getExportacion())) {
			query.addValue("exportacion", ingresoDto.getExportacion());
		}
		if (Helper.isDiff(oldIngresoDto.getMetodoPago(), ingresoDto.getMetodoPago())) {
			query.addValue("metodoPago", ingresoDto.getMetodoPago());
		}
		if (Helper.isDiff(oldIngresoDto.getCuentaPago(), ingresoDto.getCuentaPago())) {
			query.addValue("cuentaPago", ingresoDto.getCuentaPago());
		}
		if (Helper.isDiff(oldIngresoDto.getLugarExpedicion(), ingresoDto.getLugarExpedicion())) {
			query.addValue("lugarExpedicion", ingresoDto.getLugarExpedicion());
		}
		if (Helper.isDiff(oldIngresoDto.getDescuento(), ingresoDto.getDescuento())) {
			query.addValue("descuento", ingresoDto.getDescuento());
		}
		if (Helper.isDiff(oldIngresoDto.getMotivoDescuento(), ingresoDto.getMotivoDescuento())) {
			query.addValue("motivoDescuento", ingresoDto.getMotivoDescuento());
		}
		if (Helper.isDiff(oldIngresoDto.getMoneda(), ingresoDto.getMoneda())) {
			query.addValue("moneda", ingresoDto.getMoneda());
		}
		if (Helper.isDiff(oldIngresoDto.getTipoCambio(), ingresoDto.getTipoCambio())) {
			query.addValue("tipoCambio", ingresoDto.getTipoCambio());
		}
		if (Helper.isDiff(oldIngresoDto.getSubtotal(), ingresoDto.getSubtotal())) {
			query.addValue("subtotal", ingresoDto.getSubtotal());
		}
		if (Helper.isDiff(oldIngresoDto.getTotal(), ingresoDto.getTotal())) {
			query.addValue("total", ingresoDto.getTotal());
		}
		if (Helper.isDiff(oldIngresoDto.getTotalLetra(), ingresoDto.getTotalLetra())) {
			query.addValue("totalLetra", ingresoDto.getTotalLetra());
		}
		if (Helper.isDiff(oldIngresoDto.getConfirmacion(), ingresoDto.getConfirmacion())) {
			query.addValue("confirmacion", ingresoDto.getConfirmacion());
		}
		if (Helper.isDiffJson(oldIngresoDto.getImpuestos(), ingresoDto.getImpuestos())) {
			query.addValue("impuestos", ingresoDto.getImpuestos());
		}
		if (Helper.isDiffJson(oldIngresoDto.getExtra(), ingresoDto.getExtra())) {
			query.addValue("extra", ingresoDto.getExtra()!=null?ingresoDto.getExtra().toString():null);
		}		
				
		
		if (query.getValues().size()>0) {
			query.add(Restrictions.eq("id", ingresoDto.getId()));
			executeUpdate(query);
		}
			
			
		// Each incoming partida is matched to a stored one by id. A match gets its IEDU block
		// rewritten when present and its changed columns updated. An id not found, including 0, is
		// inserted as a new row, with a new IEDU row when one is attached.
		for (PartidaIngresoDto partidaIngresoDto : partidas) {
			PartidaIngresoDto oldDto = oldPartidasMap.remove(partidaIngresoDto.getId());
			if (oldDto != null) {
				// actualizar partidadingreso
				
				if (partidaIngresoDto.getIeduDto() != null) {
					empresaContext.ieduDao().update(partidaIngresoDto.getIeduDto());
				}

				query = Query.update(getQueryContext().getSchema(), "partidaingreso");
				if (Helper.isDiff(oldDto.getCodigoSat(), partidaIngresoDto.getCodigoSat())) {
					query.addValue("codigosat", partidaIngresoDto.getCodigoSat());
				}
				if (Helper.isDiff(oldDto.getUnidadSat(), partidaIngresoDto.getUnidadSat())) {
					query.addValue("unidadsat", partidaIngresoDto.getUnidadSat());
				}
				// Quantity is compared with NumericUtils.ne; the other columns use Helper.isDiff.
				if (NumericUtils.ne(oldDto.getCantidad(), partidaIngresoDto.getCantidad())) {
					query.addValue("cantidad", partidaIngresoDto.getCantidad());
				}
				if (Helper.isDiff(oldDto.getCodigo(), partidaIngresoDto.getCodigo())) {
					query.addValue("codigo", partidaIngresoDto.getCodigo());
				}
				if (Helper.isDiff(oldDto.getUnidad(), partidaIngresoDto.getUnidad())) {
					query.addValue("unidad", partidaIngresoDto.getUnidad());
				}
				if (Helper.isDiff(oldDto.getDescripcion(), partidaIngresoDto.getDescripcion())) {
					query.addValue("descripcion", partidaIngresoDto.getDescripcion());
				}
				if (Helper.isDiff(oldDto.getComentarios(),partidaIngresoDto.getComentarios())) {				
					query.addValue("comentarios", partidaIngresoDto.getComentarios());
				}
				if (Helper.isDiff(oldDto.getCostoUnitario(), partidaIngresoDto.getCostoUnitario())) {
					query.addValue("costoUnitario", partidaIngresoDto.getCostoUnitario());
				}
				if (Helper.isDiff(oldDto.getImporte(), partidaIngresoDto.getImporte())) {
					query.addValue("importe", partidaIngresoDto.getImporte());
				}
				if (Helper.isDiff(oldDto.getDescuento(), partidaIngresoDto.getDescuento())) {
					query.addValue("descuento", partidaIngresoDto.getDescuento());
				}
				if (Helper.isDiff(oldDto.getObjetoImpuesto(), partidaIngresoDto.getObjetoImpuesto())) {
					query.addValue("objetoimpuesto", partidaIngresoDto.getObjetoImpuesto());
				}
				if (Helper.isDiff(oldDto.getImpuestos(), partidaIngresoDto.getImpuestos())) {
					query.addValue("impuestos", partidaIngresoDto.getImpuestos());
				}

				if (oldDto.getInmuebleId() != partidaIngresoDto.getInmuebleId()) {
					query.addValue("inmueble_id", partidaIngresoDto.getInmuebleId() > 0 ? partidaIngresoDto.getInmuebleId() : null);
				}

				if (query.getValues().size()>0) {
					query.add(Restrictions.eq("id", partidaIngresoDto.getId()));
					executeUpdate(query);	
				}
			}
			else {
				// insert new partidaingreso
				int ieduId = 0;
				if (partidaIngresoDto.getIeduDto() != null) {
					ieduId = empresaContext.ieduDao().insert(partidaIngresoDto.getIeduDto());
				}

				int newPartidaId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "ingreso_sequence"));
				executeUpdate(Query.insert(getQueryContext().getSchema(), "partidaingreso")
						.addValue("id", newPartidaId)
						.addValue("codigosat", partidaIngresoDto.getCodigoSat())
						.addValue("unidadsat", partidaIngresoDto.getUnidadSat())
						.addValue("cantidad", partidaIngresoDto.getCantidad())
						.addValue("codigo", partidaIngresoDto.getCodigo())
						.addValue("unidad", partidaIngresoDto.getUnidad())
						.addValue("descripcion", partidaIngresoDto.getDescripcion())
						.addValue("comentarios", partidaIngresoDto.getComentarios())
						.addValue("costoUnitario", partidaIngresoDto.getCostoUnitario())
						.addValue("importe", partidaIngresoDto.getImporte())
						.addValue("descuento", partidaIngresoDto.getDescuento())
						.addValue("objetoimpuesto", partidaIngresoDto.getObjetoImpuesto())
						.addValue("impuestos", partidaIngresoDto.getImpuestos())
						.addValue("ingreso_id", ingresoDto.getId())
						.addValue("inmueble_id", partidaIngresoDto.getInmuebleId() > 0 ? partidaIngresoDto.getInmuebleId() : null)
						.addValue("iedu_id", ieduId > 0 ? ieduId : null)
						.addValue("movimiento_id", null)
						.addValue("virtual_id", null));
			}
		}

		// Stored partidas absent from the request are deleted. Their IEDU rows are not touched
		// here.
		for (PartidaIngresoDto oldFaltantes : oldPartidasMap.values()) {
			executeUpdate(Query.delete(getQueryContext().getSchema(), "partidaingreso")
					.add(Restrictions.eq("id", oldFaltantes.getId())));
		}

		// cfdiRelacionados
		if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
			// Links whose id is already stored are left as they are, since no column of an
			// existing link is rewritten. Any other link is inserted with this ingreso as origin.
			for (CfdiRelacionadoDto cfdiRelacionadoDto : cfdiRelacionados) {
				CfdiRelacionadoDto cfdiOldDto = oldCfdiRelacionadosMap.remove(cfdiRelacionadoDto.getId());
				if (cfdiOldDto == null) {
					// insertar cfdi relacionado
					int cfdiRelacionadoId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "ingreso_sequence"));
					executeUpdate(Query.insert(getQueryContext().getSchema(), "cfdirelacionadoingreso")
							.addValue("id", cfdiRelacionadoId)
							.addValue("tiporelacion", cfdiRelacionadoDto.getTipoRelacion())
							.addValue("grupo", cfdiRelacionadoDto.getGrupo())
							.addValue("origen_id", oldIngresoDto.getId())
							.addValue("destino_id", cfdiRelacionadoDto.getDestinoId())
							.addValue("destinouuid", cfdiRelacionadoDto.getDestinoUuid()));
				}
			}
		}

		// Stored links missing from the request are deleted. When the request sends none, all of
		// them are deleted.
		for (CfdiRelacionadoDto cfdiOldDto : oldCfdiRelacionadosMap.values()) {
			executeUpdate(Query.delete(getQueryContext().getSchema(), "cfdirelacionadoingreso")
					.add(Restrictions.eq("id", cfdiOldDto.getId())));
		}

		// Passes the draft's taxes to impuestoDao.saveImpuestos under key __5003__.
		empresaContext.impuestoDao().saveImpuestos("__5003__", ingresoDto.getImpuestos());
	}

	/**
	 * Overwrites the folio text of one record without touching folio ranges or checking for
	 * duplicates. Nothing is written when the value is unchanged.
	 */
	@Override
	public void updateFolio(int ingresoId, String folio) {
		IngresoDto ingresoDto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", ingresoId)));
		Assert.notNull(ingresoDto, "El ingreso no existe con el id proprocionado");
		Query query = Query.update(getQueryContext().getSchema(), "ingreso");
		if (Helper.isDiff(ingresoDto.getFolio(),folio)) {
			query.addValue("folio",folio)
			     .add(Restrictions.eq("id", ingresoId));
			executeUpdate(query);
		}
	}

    /**
     * Builds the XML node tree for a Pendiente CFDI 4.0 record without stamping it. Returns the
     * tree together with the context map the converter read. generateXml uses this method to
     * produce a preview XML.
     */
    @Override
    public Pair<XmlNode, Map<String, Object>> buildComprobante(IngresoDto dto) {
        Assert.isTrue("Pendiente".equals(dto.getStatus()),
                "El ingreso ya fué timbrado");
        Assert.isTrue("CFDI 4.0".equals(dto.getModalidad()),
                "Solo se soporta timbrado de CFDI 4.0");
        SucursalDto sucursal = null;
        // Optional related records are loaded only when their id is positive; otherwise they go
        // into the context as null.
        if (dto.getSucursalId() > 0) {
            sucursal = empresaContext.sucursalDao().getSucursal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
        }
        DomicilioFiscalDto domicilio = null;
        if (dto.getDomicilioId() > 0) {
            domicilio = empresaContext.personaDao().getDomicilioFiscal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getDomicilioId())));
        }
        IngresoDto origenDto = null;
        if (dto.getOrigenId() > 0) {
            origenDto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", dto.getOrigenId())));
        }
        DonatariaDto donat = null;
        if (dto.getDonatariaId() > 0) {
            donat = empresaContext.donatariaDao().getDonataria(dto.getDonatariaId());
        }
        List<PagoIngresoDto> pagos = null;

        NominaDto nomina = null;
        if (dto.getNominaId() > 0) {
            nomina = empresaContext.nominaDao().getNomina(dto.getNominaId());
        }

        // For payment documents, the payments are read in id order and each gets a fresh movement
        // list. The movements, also in id order, are appended to the payment whose id they carry,
        // so each payment ends with its own movements only.
        if ("Pago".equals(dto.getCategoria())) {
            pagos = empresaContext.pagoIngresoDao().findPagos(
                    FilterBuilder.filterEq("e.ingreso_id", dto.getId()),
                    Order.toList(Order.asc("e.id")), -1, -1);
            Map<Integer,PagoIngresoDto> mapPagos = new HashMap<>();
            List<Integer> pagosIds = new ArrayList<>();
            for (PagoIngresoDto pago : pagos) {
                pago.setMovs(new ArrayList<>());
                mapPagos.put(pago.getId(),pago);
                pagosIds.add(pago.getId());
            }
            List<MovimientoPagoIngresoDto> movimientoPagoIngresoList = empresaContext.pagoIngresoDao().findMovimientos(
                    FilterBuilder.filterIn("e.pagoingreso_id", pagosIds),
                    Order.toList(Order.asc("e.id")), -1,-1);
            for (MovimientoPagoIngresoDto dtoMov : movimientoPagoIngresoList) {
                mapPagos.get(dtoMov.getPagoIngresoId()).getMovs().add(dtoMov);
            }
        }

        // The current CSD is required. Its certificate and key files come through
        // DocumentFileCache, the certificate is Base64-encoded, and the private key is opened with
        // the password stored with the CSD.
        CertificadoEmisorDto certificadoEmisorDto = empresaContext.certificadoEmisorDao().getVigente();
        Assert.notNull(certificadoEmisorDto, "No existen CSD Vigentes");
        File fileCert = DocumentFileCache.loadCertificateFile(getQueryContext(),
                certificadoEmisorDto.getArchivoCerId(), empresaContext.archivoDao());
        File fileKey = DocumentFileCache.loadKeyFile(getQueryContext(),
                certificadoEmisorDto.getArchivoKeyId(), empresaContext.archivoDao());
        String certificadoStr = CertificateUtils.toBase64(CertificateUtils.toCertificate(CertificateUtils.readFile(fileCert)));
        PrivateKey key = CertificateUtils.loadPrivateKey(fileKey,
                certificadoEmisorDto.getClave());

        // The document's currency must be a key of the global currency map. The same map goes to
        // the converter as monMap.
        Map<?, ?> monedas = globalContext.globalMonedaDao().getMonedaMap();
        // Validar Moneda
        Assert.isTrue(monedas.containsKey(dto.getMoneda()), "La moneda del CFDI no está registrada en el catálogo de monedas");

        Map<String,Object> cxt = new HashMap<>();
        cxt.put("monMap", monedas); // Datos de Moneda
        cxt.put("eCxt", empresaContext);
        cxt.put("gCxt", globalContext);

        ConfiguracionDao configuracionDao = empresaContext.configuracionDao();

        JSONObject extraJs = ExtraJsonParser.parse(dto.getExtra());

        // Carga de Datos
        cxt.put("dto", dto);
        // The client record, partidas in id order, parsed taxes and outgoing related-CFDI links
        // are added under the names used in the context.
        cxt.put("persona", empresaContext.personaDao().getPersona(FilterBuilder.filterById(dto.getPersonaId())));
        cxt.put("partidas", findPartidasByIngreso(dto.getId()));
        cxt.put("impuestos", CfdiTaxUtils.parseTaxesFromJson(dto.getImpuestos()));
        cxt.put("relaciones", findCfdiRelacionadosByOrigen(dto.getId()));
        // Company identity and address values are read from configuration keys. They are stored
        // under the names nombre, rfc, curp, calle and so on through codigoPostal.
        cxt.put("nombre", configuracionDao.getValue("__003__"));
        cxt.put("rfc", configuracionDao.getValue("__004__"));
        cxt.put("curp", configuracionDao.getValue("__005__"));
        cxt.put("calle", configuracionDao.getValue("__007__"));
        cxt.put("exterior", configuracionDao.getValue("__008__"));
        cxt.put("interior", configuracionDao.getValue("__009__"));
        cxt.put("colonia", configuracionDao.getValue("__010__"));
        cxt.put("localidad", configuracionDao.getValue("__011__"));
        cxt.put("referencia", configuracionDao.getValue("__012__"));
        cxt.put("municipio", configuracionDao.getValue("__013__"));
        cxt.put("estado", configuracionDao.getValue("__014__"));
        cxt.put("pais", configuracionDao.getValue("__015__"));
        cxt.put("codigoPostal", configuracionDao.getValue("__016__"));
        cxt.put("sucursal", sucursal);
        cxt.put("domicilioReceptor", domicilio);

        cxt.put("origen", origenDto);

        cxt.put("donat", donat);
        cxt.put("nomina", nomina);
        cxt.put("pagos", pagos);

        cxt.put("extra", extraJs);

        // Agregar campos extra
        cxt.put("certSerie", certificadoEmisorDto.getSerie());
        cxt.put("certBase64", certificadoStr);
        cxt.put("pkey", key);

        // Sets the XSLT base directory used by CfdiXml before converting.
        CfdiXml.setBaseDir("data/global/xslt/");
        // Picks the converter by modalidad and returns the node together with the context it was
        // built from.
        if ("CFDI 3.3".equals(dto.getModalidad())) {
            return Pair.of(Cfdi33Converter.createComprobante(cxt), cxt);
        } else {
            return Pair.of(CfdiConverter.createComprobante(cxt), cxt);
        }
    }

    /**
     * Removes a record and what hangs from it: links, payments, partidas and their inventory
     * movements, IEDU rows, carta porte data, payroll detail, the stored XML and a receivable
     * without collections. A non-imported draft also gives its folio back to the range and
     * detaches sales and service orders. For documents of type ingreso the tax statistics in key
     * __5003__ are rebuilt at the end.
     */
    @Override
    public void deleteIngreso(int id) {
        IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // A document referenced by a payment movement, meaning it was paid through a payment CFDI,
        // cannot be deleted.
        Assert.isTrue(queryInt(
                Query.select(getQueryContext().getDialect(), "movimientopagoingreso as e")
                        .setProjection(Projections.count("e.*"))
                        .add(Restrictions.eq("e.ingreso_id", ingreso.getId()))) == 0,
                "El comprobante forma parte de un CFDI de pago");
        // Revisar si fue Agregado en Facturas por Cobrar
        CuentaPorCobrarDto cob = empresaContext.cuentaPorCobrarDao().getCuentaPorCobrar(FilterBuilder.filterEq("e.ingreso_id", id));
        // A receivable with recorded collections blocks the delete. A receivable without them is
        // deleted first.
        if (cob != null) {
            Assert.isTrue(empresaContext.cobroRealizadoDao().countCobros(FilterBuilder.filterEq("e.cuenta_id", cob.getId())) == 0,
                    "El CFDI fue enviado a cuentas por cobrar que ya posee movimientos de cobro, debe eliminarlos primero");
            empresaContext.cuentaPorCobrarDao().deleteCuentaPorCobrar(cob.getId());
        }

        // A non-imported record must not be stamped (xml_id 0). Imported records skip this check
        // and the folio rollback, so a stamped imported document can be deleted.
        if (!ingreso.isImportado()) {
            Assert.isTrue(ingreso.getXmlId() == 0,
                    "El comprobante ya fue timbrado");
            Integer[] vfolioId = (Integer[]) queryOne(Query.select(getQueryContext().getDialect(), "folioscfdi")
                    .setProjection(Projections.createList()
                            .add(Projections.property("id")) // [0]
                            .add(Projections.property("folioInicial")) // [1]
                            .add(Projections.property("ultimoFolioUsado"))) // [2]
                    .add(Restrictions.eq("categoria", ingreso.getCategoria()))
                    .add(Restrictions.eq("serie", ingreso.getSerie()))
                    .orderDesc("folioInicial")
                    .setPageSize(1), new FoliosCfdiMapper(this));
            // The folio goes back to its range only when the draft belongs to the newest range of
            // its category and serie and holds that range's last used folio. With folioInicial 50,
            // deleting folio 58 sets the counter to 57 and deleting 50 resets it to 0. Any other
            // folio leaves a gap.
            if (vfolioId != null) {
                int foliosId = vfolioId[0];
                int folioInicial = vfolioId[1];
                int ultimoFolioUsado = vfolioId[2];
                int folioBorrado = Integer.parseInt(ingreso.getFolio());
                if (ingreso.getFoliosCfdiId() == foliosId && folioBorrado == ultimoFolioUsado) {
                    empresaContext.foliosCfdiDao().updateUltimoFolioUsado(ingreso.getFoliosCfdiId(),
                            folioInicial == folioBorrado ? 0 : folioBorrado - 1);
                }
            }
            // Desvincular Ventas
            executeUpdate(Query.update(getQueryContext().getDialect(), "venta")
                    .addValue("ingreso_id", null)
                    .add(Restrictions.eq("ingreso_id", id)));
            // Desvincular Ordenes de Servicio
            executeUpdate(Query.update(getQueryContext().getDialect(), "ordenservicio")
                    .addValue("ingreso_id", null)
                    .add(Restrictions.eq("ingreso_id", id)));
        }
        // Partidas are read before their rows are deleted, because their IEDU ids and inventory
        // movement ids are needed afterwards.
        List<PartidaIngresoDto> partidaIngresoList = findPartidaIngresos(FilterBuilder.filterEq("e.ingreso_id",
                        id), null, -1, -1);
        List<Integer> partidas = new ArrayList<>();
        List<Integer> idus = new ArrayList<>();
        for (PartidaIngresoDto dto : partidaIngresoList) {
            partidas.add(dto.getId());
            if (dto.getIeduId()>0) {
                idus.add(dto.getIeduId());
            }
        }
        // Borrar también eliminar de relacionados
        executeUpdate(Query.delete(getQueryContext().getDialect(), "cfdirelacionadoingreso")
                .add(Restrictions.in("origen_id", ingreso.getId())));

        // Payroll documents are detached from cfdinomina rather than deleting those rows.
        if ("Nómina".equals(ingreso.getCategoria())) {
            // Realizar desvinculación de Nominas
            executeUpdate(Query.update(getQueryContext().getDialect(), "cfdinomina")
                    .addValue("ingreso_id", null)
                    .add(Restrictions.in("ingreso_id", ingreso.getId())));
        }

        // Payment documents first release the collections that point at them, then their payment
        // rows are deleted.
        if ("Pago".equals(ingreso.getCategoria())) {
            // Desvincular cobros realizados
            executeUpdate(Query.update(getQueryContext().getDialect(), "cobrorealizado")
                    .addValue("emitido_id", null)
                    .add(Restrictions.in("emitido_id", ingreso.getId())));
            // Realizar Eliminación de Pago
            empresaContext.pagoIngresoDao().deletePagosByIngreso(ingreso.getId());
        }

        executeUpdate(Query.delete(getQueryContext().getDialect(), "partidaingreso").add(Restrictions.eq("ingreso_id", id)));
        // Revisar si tiene Movimientos
        for (PartidaIngresoDto partidaIngresoDto : partidaIngresoList) {
            // Inventory movements recorded for a partida are deleted only for documents of type
            // ingreso. Other types keep them.
            if (partidaIngresoDto.getMovimientoId()>0 || partidaIngresoDto.getVirtualId()>0) {
                if ("ingreso".equals(ingreso.getTipoComprobante())) {
                    empresaContext.productoMovimientoDao().deleteMovimiento(partidaIngresoDto.getMovimientoId(),
                            partidaIngresoDto.getVirtualId());
                }
            }
        }

        // For UUIDs with either of these prefixes, the matching cfdicanceladonomina rows are
        // removed as well.
        if (ingreso.getUuid() != null) {
            if (ingreso.getUuid().startsWith("AAAAAAAA") || ingreso.getUuid().startsWith("FFFFFFFFF")) {
                executeUpdate(Query.delete(getQueryContext().getDialect(), "cfdicanceladonomina")
                        .add(Restrictions.eq("ingreso_id", ingreso.getId())));
            }
        }
        if (idus.size()>0) {
            executeUpdate(Query.delete(getQueryContext().getDialect(), "iedu").add(Restrictions.in("id", idus)));
        }
        // Carta porte data is keyed by the ingreso id itself.
        if ("Carta Porte".equals(ingreso.getCategoria())) {
            executeUpdate(Query.delete(getQueryContext().getDialect(), "cartaporte").add(Restrictions.eq("id", ingreso.getId())));
        }
        executeUpdate(Query.delete(getQueryContext().getDialect(), "cfdirelacionadoingreso")
                .add(Restrictions.eq("origen_id", ingreso.getId())));
        executeUpdate(Query.delete(getQueryContext().getDialect(), "ingreso").add(Restrictions.eq("id", id)));
        // Payroll detail rows are deleted after the ingreso row. The compensation row is deleted
        // when it has no calculation (calculoId 0) and only detached otherwise, and the payroll
        // row goes last.
        if (ingreso.getNominaId()>0) {
            executeUpdate(Query.delete(getQueryContext().getDialect(), "percepcion")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "incapacidad")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "deduccion")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "horaextra")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            executeUpdate(Query.delete(getQueryContext().getDialect(), "metadatonomina")
                    .add(Restrictions.eq("nomina_id", ingreso.getNominaId())));
            // Sin cálculo asociado se elimina la compensación, de lo contrario solo se desvincula
            CompensacionNominaDto comp = empresaContext.nominaDao().getCompensacion(ingreso.getNominaId());
            if (comp != null) {
                if (comp.getCalculoId() == 0) {
                    executeUpdate(Query.delete(getQueryContext().getDialect(), "compensacionnomina")
                            .add(Restrictions.eq("id", comp.getId())));
                } else {
                    executeUpdate(Query.update(getQueryContext().getDialect(), "compensacionnomina")
                            .addValue("nomina_id", null)
                            .add(Restrictions.eq("id", comp.getId())));
                }
            }
            executeUpdate(Query.delete(getQueryContext().getDialect(), "nomina").add(Restrictions.eq("id", ingreso.getNominaId())));
        }
        // The stored XML file is deleted only when the record has one.
        if (ingreso.getXmlId()>0) {
            // Borrar XML Asociado
            empresaContext.archivoDao().deleteArchivo(ingreso.getXmlId());
        }
        // Rebuilds the tax statistics from every record with taxes, of any type, issued on or
        // after a fixed cutoff. The result has the form {"t":[...],"r":[...]}, leaving out an
        // empty set, and is written only when it differs from the stored value.
        if ("ingreso".equals(ingreso.getTipoComprobante())) {
            // Actualizar Estadísticas de Impuestos Vigentes
            List<String> impuestosList = queryStrings(Query.select(getQueryContext().getDialect(), "ingreso as e")
                    .setProjection(Projections.property("e.impuestos"))
                    .add(Restrictions.ge("e.fechaexpedicion", LocalDate.of(2017, Month.JULY,1)))
                    .add(Restrictions.isNotNull("e.impuestos")));
            // Each key of each tax JSON goes to the retention set when CurrencyUtils.isRetencion
            // accepts its "t" value, and to the transfer set otherwise. Example: if only K2's type
            // is a retention, rows {"K1":{...}} and {"K2":{...}} give {"t":["K1"],"r":["K2"]}.
            Set<String> traslados = new HashSet<>();
            Set<String> retenciones = new HashSet<>();
            for (String js : impuestosList) {
                    // Revisar Impuestos
                    JSONObject obj  = new JSONObject(js);
                    for (String key : obj.keySet()) {
                        JSONObject t = obj.getJSONObject(key);
                        if (CurrencyUtils.isRetencion(t.getString("t"))) {
                            retenciones.add(key);
                        } else {
                            traslados.add(key);
                        }
                    }
            }
            JSONObject rtraslado = empresaContext.configuracionDao().getJson("__5003__");
            JSONObject ntrslado = new JSONObject();
            if (traslados.size()>0) {
                JSONArray a = new JSONArray();
                for (String c : traslados) {
                    a.put(c);
                }
                ntrslado.put("t",a);
            }
            if (retenciones.size()>0) {
                JSONArray a = new JSONArray();
                for (String c : retenciones) {
                    a.put(c);
                }
                ntrslado.put("r",a);
            }
            if (Helper.isDiff(rtraslado, ntrslado)) {
                empresaContext.configuracionDao().setJson("__5003__", ntrslado);
            }
        }
    }

    /**
     * Builds the XML of a Pendiente CFDI 4.0 record through buildComprobante, without stamping.
     * With logLevel above 0 the XML is mailed to the support mailbox, with the client name, serie
     * and folio as subject, and null is returned. Otherwise the XML text is returned.
     */
    @Override
    public String generateXml(int logLevel, int ingresoId) {
        IngresoDto dtoLocal = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", ingresoId)));
        // Generar Documento
        Document doc = CfdiXml.newDocument();
        Pair<XmlNode, Map<String,Object>> pairNode = buildComprobante(dtoLocal);
        XmlNode node = pairNode.getLeft();
        node.write(doc);
        if (logLevel>0) {
            // Generar correo a soporte del sistema
            StringBuilder subject = new StringBuilder("Debug Ingreso, ");
            subject.append(dtoLocal.getPersonaNombre());
            subject.append(": ").append(StringUtils.trimToEmpty(dtoLocal.getSerie())).append(StringUtils.trimToEmpty(dtoLocal.getFolio()));
            globalContext.mailService().send(logLevel, "soporte@support.example", subject.toString(),
                    doc.toString());
            return null;
        } else {
            return doc.toString();
        }
    }

	/*
	 * Resolves catalog keys to display text for the CFDI stamping flow, using the global catalog DAOs.
	 */
	// Gathers the human-readable descriptions for catalog keys (SAT products, units, hazardous materials,
	// tariff fractions) and, when a carta porte is present, for its locations and parties.
	private Map<String, String> buildDescriptionMap(Map<String, Object> args) {
		// Globales
		List<PartidaIngresoDto> listaPartidas = (List<PartidaIngresoDto>)args.get("partidas");
		// The context must hold the partidas under "partidas"; the cast is unchecked. Plain SAT
		// product and unit keys share one map without a prefix. A key found in both catalogs
		// therefore ends with the unit name, which is stored last.
		Map<String, String> map = new HashMap<>();
		globalContext.globalProductoServicioSatDao().query(Arrays.asList(FilterFactory.in("e.clave", listaPartidas.stream().map(p -> p.getCodigoSat()).distinct().collect(Collectors.toList()))), null, -1,
				-1).forEach(i -> {
					map.put(i.getClave(), i.getDescripcion());
				});
		globalContext.globalUnidadMedidaSatDao().query(Arrays.asList(FilterFactory.in("e.clave", listaPartidas.stream().map(p -> p.getUnidadSat()).distinct().collect(Collectors.toList()))), null, -1,
				-1).forEach(i -> {
					map.put(i.getClave(), i.getNombre());
				});

		// Carta porte entries are added only when the context carries the carta porte under
		// _return_cartaporte_. The maps under _return_cartaporte_props_ and
		// _return_cartaporte_arres_ must then be present too.
		if (args.containsKey("_return_cartaporte_")) {
			// Values in the form "clave/descripcion" are stored under "context|clave"
			BiConsumer<String, String> f = (c, d) -> {
				// Ignores empty values. A value of exactly two '/'-separated parts is stored under
				// context|clave; for example context U1 with "K/Text" gives key "U1|K" and value
				// "Text". Values with no '/' or more than one are skipped. StringUtils.split drops
				// empty parts, so "K/" is skipped too.
				if (d == null || d.length() == 0) {
					return;
				}

				String[] ps = StringUtils.split(d, "/");
				if (ps.length != 2) {
					return;
				}

				map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(ps[0])), ps[1]);
			};

			// Adds a domicile's place names for one context. The country always goes through f.
			// For countries with the full catalog, state, municipality, locality and colony do
			// too. For the two countries with a state catalog only the state does, and the other
			// three are stored as raw text keyed by themselves. For other countries all four are
			// raw text; e.g. municipio "Town" under context c gives "c|Town" -> "Town", and a
			// blank one gives "c|" -> null.
			BiConsumer<DomicilioBaseDto, String> g = (d, c) -> {
				f.accept(c, d.getPais());
				if (d.getPais().startsWith(Pais.CON_CATALOGO_COMPLETO.getName())) {
					f.accept(c, d.getEstado());
					f.accept(c, d.getMunicipio());
					f.accept(c, d.getLocalidad());
					f.accept(c, d.getColonia());
				} else if (d.getPais().startsWith(Pais.CON_CATALOGO_ESTADO_UNO.getName()) || d.getPais().startsWith(Pais.CON_CATALOGO_ESTADO_DOS.getName())) {
					f.accept(c, d.getEstado());
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getMunicipio())), StringUtils.trimToNull(d.getMunicipio()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getLocalidad())), StringUtils.trimToNull(d.getLocalidad()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getColonia())), StringUtils.trimToNull(d.getColonia()));
				} else {
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getEstado())), StringUtils.trimToNull(d.getEstado()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getMunicipio())), StringUtils.trimToNull(d.getMunicipio()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getLocalidad())), StringUtils.trimToNull(d.getLocalidad()));
					map.put(String.format("%s|%s", c, StringUtils.trimToEmpty(d.getColonia())), StringUtils.trimToNull(d.getColonia()));
				}
			};

			// Locations use their identifier as context; operators, notified parties and the props
			// and arres entries use their name.
			CartaPorte20Extra cp = (CartaPorte20Extra)args.get("_return_cartaporte_");

			// Every location is added without checking its country, so each one must have a
			// country. The other parties are added only when their country is not blank.
			for (CartaPorte20UbicacionExtra w : cp.getUbicaciones()) {
				g.accept(w, w.getIdentificador());
			}

			// Goods keys are resolved against the carta porte product catalog and the weight-unit
			// catalog, and stored without a prefix like the partida keys.
			globalContext.globalProductoServicioCartaPorteSatDao()
					.query(
							Arrays.asList(FilterFactory.in("e.clave", cp.getMercancias().stream().map(p -> p.getCodigoSat()).distinct().collect(Collectors.toList()))),
							null,
							-1,
							-1)
					.forEach(i -> {
						map.put(i.getClave(), i.getDescripcion());
					});
			globalContext
					.globalUnidadPesoSatDao()
					.query(
							Arrays.asList(FilterFactory.in("e.clave", cp.getMercancias().stream().map(p -> p.getUnidadSat()).distinct().collect(Collectors.toList()))),
							null,
							-1,
							-1)
					.forEach(i -> {
						map.put(i.getClave(), i.getNombre());
					});

			// Hazardous-material and tariff-fraction keys are stored with the prefixes CveMatPel-
			// and CveFracAran- so they cannot clash with other keys. Each of those catalogs is
			// queried only when some goods carry such a key.
			List<String> peligrosos = cp.getMercancias().stream().filter(p -> p.getMaterialPeligrosoSat() != null).map(p -> p.getMaterialPeligrosoSat()).collect(Collectors.toList());
			if (peligrosos.size() > 0) {
				globalContext
						.globalMaterialPeligrosoSatDao()
						.query(
								Arrays.asList(FilterFactory.in("e.clave", peligrosos)),
								null,
								-1,
								-1)
						.forEach(i -> {
							map.put("CveMatPel-" + i.getClave(), i.getDescripcion());
						});
			}

			List<String> fracciones = cp.getMercancias()
					.stream()
					.filter(p -> p.getFraccionArancelariaSat() != null)
					.map(p -> p.getFraccionArancelariaSat())
					.collect(Collectors.toList());
			if (fracciones.size() > 0) {
				globalContext
						.globalFraccionArancelariaSatDao()
						.query(
								Arrays.asList(FilterFactory.in("e.clave", fracciones)),
								null,
								-1,
								-1)
						.forEach(i -> {
							map.put("CveFracAran-" + i.getClave(), i.getDescripcion());
						});
			}
			// The first operator is dereferenced without a null check, so a carta porte must carry
			// it. The second operator and the notified parties may be null.
			if (StringUtils.isNotBlank(cp.getOperadorUno().getPais())) {
				g.accept(cp.getOperadorUno(), cp.getOperadorUno().getNombre());
			}
			if (cp.getOperadorDos() != null && StringUtils.isNotBlank(cp.getOperadorDos().getPais())) {
				g.accept(cp.getOperadorDos(), cp.getOperadorDos().getNombre());
			}
			if (cp.getNotificadoUno() != null && StringUtils.isNotBlank(cp.getNotificadoUno().getPais())) {
				g.accept(cp.getNotificadoUno(), cp.getNotificadoUno().getNombre());
			}
			if (cp.getNotificadoDos() != null && StringUtils.isNotBlank(cp.getNotificadoDos().getPais())) {
				g.accept(cp.getNotificadoDos(), cp.getNotificadoDos().getNombre());
			}

			// Entries of both maps that have a country are added under their name, in the maps'
			// insertion order.
			LinkedHashMap<String, CartaPorte20FiguraExtra> props = (LinkedHashMap<String, CartaPorte20FiguraExtra>)args.get("_return_cartaporte_props_");
			LinkedHashMap<String, CartaPorte20FiguraExtra> arres = (LinkedHashMap<String, CartaPorte20FiguraExtra>)args.get("_return_cartaporte_arres_");
			for (CartaPorte20FiguraExtra w : props.values()) {
				if (StringUtils.isNotBlank(w.getPais())) {
					g.accept(w, w.getNombre());
				}
			}

			for (CartaPorte20FiguraExtra w : arres.values()) {
				if (StringUtils.isNotBlank(w.getPais())) {
					g.accept(w, w.getNombre());
				}
			}
		}

		return map;
	}

    /**
     * Stamps a Pendiente, non-imported CFDI 3.3 or 4.0 draft. It builds the converter context,
     * fixes payroll concept descriptions and records inventory exits for stocked products. It then
     * stamps either through a SAT connection (conexionId given and simulated mode off) or with the
     * current CSD through cfdiServices or the simulated stamper. The XML is stored, the record
     * becomes Vigente, a receivable is created if needed, and {xmlId, uuid, serie, folio,
     * statusBanco, tipoDocumento} is returned.
     */
    @Override
    public Object[] timbrar(final int id, final String conexionId) {
        // obtener el ingreso
        final var dto = this.getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // checar estatus
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El CFDI ya fue timbrado");
        // Imported records already carry a stamp from elsewhere and are rejected even while
        // Pendiente.
        Assert.isTrue(!dto.isImportado(), "No puede timbrar un CFDI que fue importado");
        // checar modalidad
        Assert.isTrue("CFDI 3.3".equals(dto.getModalidad()) || "CFDI 4.0".equals(dto.getModalidad()),
                "Solo se soporta timbrado de CFDI 3.3 y 4.0");
        // cargar los datos relacionados que esten asignados
        SucursalDto sucDto = null;
        if (dto.getSucursalId() > 0) {
            sucDto = this.empresaContext.sucursalDao()
                    .findSucursal(FilterFactory.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
        }
        DomicilioFiscalDto domDto = null;
        if (dto.getDomicilioId() > 0) {
            domDto = this.empresaContext.personaDao()
                    .findDomicilio(FilterFactory.toList(FilterFactory.eq("e.id", dto.getDomicilioId())));
        }
        IngresoDto origen = null;
        if (dto.getOrigenId() > 0) {
            origen = this.getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", dto.getOrigenId())));
        }
        DonatariaDto donat = null;
        if (dto.getDonatariaId() > 0) {
            donat = this.empresaContext.donatariaDao().getDonataria(dto.getDonatariaId());
        }
        NominaDto nominaDto = null;
        if (dto.getNominaId() > 0) {
            nominaDto = this.empresaContext.nominaDao().getNomina(dto.getNominaId());
        }
        List<PagoIngresoDto> pagos = null;
        // Payments and their movements are grouped as in buildComprobante, each payment getting
        // its own movement list in id order.
        if ("Pago".equals(dto.getCategoria())) {
            pagos = this.empresaContext.pagoIngresoDao().findPagos(FilterBuilder.filterEq("e.ingreso_id", dto.getId()),
                    Order.toList(Order.asc("e.id")), -1, -1);
            final var pagosMap = new HashMap<Integer, PagoIngresoDto>();
            final var pagosIdList = new ArrayList<Integer>();
            for (final var pagoDto : pagos) {
                pagoDto.setMovs(new ArrayList<>());
                pagosMap.put(pagoDto.getId(), pagoDto);
                pagosIdList.add(pagoDto.getId());
            }
            for (final MovimientoPagoIngresoDto movDto : this.empresaContext.pagoIngresoDao()
                    .findMovimientos(FilterBuilder.filterIn("e.pagoingreso_id", pagosIdList), Order.toList(Order.asc("e.id")), -1, -1)) {
                pagosMap.get(movDto.getPagoIngresoId()).getMovs().add(movDto);
            }
        }
        // buscar la moneda en el catalogo
        final var monMap = this.globalContext.globalMonedaDao().getMonedas();
        // The currency must exist in the global catalog before anything is written.
        Assert.isTrue(monMap.containsKey(dto.getMoneda()), "La moneda del CFDI no está registrada en el catálogo de monedas");
        final Map<String, Object> cxt = new HashMap<>();
        cxt.put("monMap", monMap);
        cxt.put("eCxt", this.empresaContext);
        cxt.put("gCxt", this.globalContext);
        final var configuracionDao = this.empresaContext.configuracionDao();
        final var extraJson = ExtraJsonParser.parse(dto.getExtra());
        // obtener los conceptos
        final List<PartidaIngresoDto> partidas = this.findPartidasByIngreso(id);
        // leer los datos basicos de la factura
        cxt.put("dto", dto);
        cxt.put("persona", this.empresaContext.personaDao().findPersona(FilterBuilder.filterById(dto.getPersonaId())));
        cxt.put("partidas", partidas);
        cxt.put("impuestos", CfdiTaxUtils.parseTaxesFromJson(dto.getImpuestos()));
        cxt.put("relaciones", this.findCfdiRelacionadosByOrigen(id));
        // leer los datos de la empresa
        cxt.put("nombre", configuracionDao.getValor("__003__"));
        cxt.put("rfc", configuracionDao.getValor("__004__"));
        cxt.put("curp", configuracionDao.getValor("__005__"));
        cxt.put("calle", configuracionDao.getValor("__007__"));
        cxt.put("exterior", configuracionDao.getValor("__008__"));
        cxt.put("interior", configuracionDao.getValor("__009__"));
        cxt.put("colonia", configuracionDao.getValor("__010__"));
        cxt.put("localidad", configuracionDao.getValor("__011__"));
        cxt.put("referencia", configuracionDao.getValor("__012__"));
        cxt.put("municipio", configuracionDao.getValor("__013__"));
        cxt.put("estado", configuracionDao.getValor("__014__"));
        cxt.put("pais", configuracionDao.getValor("__015__"));
        cxt.put("codigoPostal", configuracionDao.getValor("__016__"));
        cxt.put("sucursal", sucDto);
        cxt.put("domicilioReceptor", domDto);
        cxt.put("origen", origen);
        cxt.put("donat", donat);
        cxt.put("nomina", nominaDto);
        cxt.put("pagos", pagos);
        cxt.put("extra", extraJson);
        // revisar la nomina para corregir la descripcion de los conceptos
        if ("Nómina".equals(dto.getCategoria())
                && RegimenFiscalUtils.aplica(this.empresaContext.empleadoNominaDao()
                        .findEmpleado(FilterFactory.toList(FilterFactory.eq("e.persona_id", dto.getPersonaId()))).getRegimenFiscal())) {
            // Applies to payroll documents whose employee regime passes RegimenFiscalUtils.aplica.
            // Stored descriptions of the annualBonus and scholarships perceptions and of the
            // conceptoRevisado deduction are replaced with the catalog descriptions before the XML
            // is built, only where they differ. This step needs both the payroll record and an
            // employee for the client.
            final List<PercepcionDto> percepciones = this.empresaContext.nominaDao().getPercepciones(nominaDto.getId());
            final List<DeduccionDto> deducciones = this.empresaContext.nominaDao().getDeducciones(nominaDto.getId());
            for (final PercepcionDto percepcion : percepciones) {
                if (PayrollConcepts.annualBonus.getName().equals(percepcion.getSatClave())
                        && !PayrollConcepts.annualBonus.getDescription().equals(percepcion.getDescripcion())) {
                    this.executeUpdate(Query.update(this.getEmpresa().getId(), "percepcion")
                            .addValue("descripcion", PayrollConcepts.annualBonus.getDescription())
                            .add(Restrictions.eq("id", percepcion.getId())));
                } else if (PayrollConcepts.scholarships.getName().equals(percepcion.getSatClave())
                        && !PayrollConcepts.scholarships.getDescription().equals(percepcion.getDescripcion())) {
                    this.executeUpdate(Query.update(this.getEmpresa().getId(), "percepcion")
                            .addValue("descripcion", PayrollConcepts.scholarships.getDescription())
                            .add(Restrictions.eq("id", percepcion.getId())));
                }
            }
            for (final DeduccionDto deduccion : deducciones) {
                if (ConceptoDeduccion.conceptoRevisado.getName().equals(deduccion.getSatClave())
                        && !ConceptoDeduccion.conceptoRevisado.getDescription().equals(deduccion.getDescripcion())) {
                    this.executeUpdate(Query.update(this.getEmpresa().getId(), "deduccion")
                            .addValue("descripcion", ConceptoDeduccion.conceptoRevisado.getDescription())
                            .add(Restrictions.eq("id", deduccion.getId())));
                }
            }
        }
        // checar si es un ingreso valido para poder generar los movimientos
        final var esPDV = extraJson.has("pdv");
        // Inventory exits are recorded only for Factura documents of type ingreso whose extra has
        // neither pdv nor ord_ser, and only when configuration key __711__ is active.
        final var esOrdSer = extraJson.has("ord_ser");
        var manageProds = false;
        if ("ingreso".equals(dto.getTipoComprobante()) && !esPDV && !esOrdSer && "Factura".equals(dto.getCategoria())) {
            manageProds = this.empresaContext.configuracionDao().isActivo("__711__");
        }
        final Map<String, ProductoDto> productosMap = new HashMap<>();
        int almacenId = 0;
        if (manageProds) {
            // The warehouse id comes from key "0" of configuration JSON __707__ and must be
            // positive.
            final var almacenPredeterminadoJson = this.empresaContext.configuracionDao().getJson("__707__");
            almacenId = almacenPredeterminadoJson.optInt("0", 0);
            Assert.isTrue(almacenId > 0,
                    "No existe almacén predeterminado de donde se toman los productos para la salida de inventario");
            // Every partida must be free of earlier real or virtual inventory movements. Each
            // distinct product code is looked up once, and an unknown code stops the stamping.
            // Only inventoried products of type Producto or Kit/Receta are queued for an exit;
            // partidas without a code are ignored.
            for (final var partidaDto : partidas) {
                Assert.isTrue(partidaDto.getMovimientoId() == 0,
                        "El CFDI generó movimientos de inventario antes del timbrado, debe eliminarlo y volverlo a hacer");
                Assert.isTrue(partidaDto.getVirtualId() == 0,
                        "El CFDI generó movimientos virtuales de inventario antes del timbrado, debe eliminarlo y volverlo a hacer");
                if (StringUtils.trimToNull(partidaDto.getCodigo()) != null
                        && !productosMap.containsKey(partidaDto.getCodigo())) {
                    final var productoDto = this.empresaContext.productoDao()
                            .findProducto(FilterBuilder.filterEq("e.codigo", partidaDto.getCodigo()));
                    Assert.notNull(productoDto, "El producto no existe en el catálogo de productos y servicios con el código: "
                            + partidaDto.getCodigo());
                    if (productoDto.isInventario() && ("Producto".equals(productoDto.getTipo())
                            || "Kit/Receta".equals(productoDto.getTipo()))) {
                        productosMap.put(partidaDto.getCodigo(), productoDto);
                    }
                }
            }
        }

        if (manageProds) {
            // Records one exit per queued partida, with its quantity, unit cost and a note naming
            // the document type, serie and folio. The returned array holds the real movement id
            // first and the virtual id second. Each positive id is saved on the partida so that
            // deleteIngreso and clearCancelRelations can undo it.
            for (final var partidaDto : partidas) {
                // checar si el producto debe procesarse
                if (productosMap.containsKey(partidaDto.getCodigo())) {
                    final var productoDto = productosMap.get(partidaDto.getCodigo());
                    // capturar la salida de inventario
                    final var productoMovimientoDto = new ProductoMovimientoDto();
                    productoMovimientoDto.setAlmacenId(almacenId);
                    productoMovimientoDto.setProductoId(productoDto.getId());
                    productoMovimientoDto.setVentaCajaId(0);
                    productoMovimientoDto.setCosto(partidaDto.getCostoUnitario());
                    productoMovimientoDto.setCantidad(partidaDto.getCantidad());
                    productoMovimientoDto.setObservaciones(
                            "CFDI de " + dto.getTipoComprobante() + ": " + CurrencyUtils.formatSerieFolio(dto.getSerie(), dto.getFolio(), null));
                    final var movimientosInventario = this.empresaContext.productoMovimientoDao()
                            .registrarMovimiento(productoMovimientoDto, null, true, true);
                    final var updQuery = Query.update(this.getEmpresa().getId(), "partidaingreso");
                    if (movimientosInventario[0] > 0) {
                        updQuery.addValue("movimiento_id", movimientosInventario[0]);
                    }
                    if (movimientosInventario[1] > 0) {
                        updQuery.addValue("virtual_id", movimientosInventario[1]);
                    }
                    if (updQuery.getValues().size() > 0) {
                        this.executeUpdate(updQuery.add(Restrictions.eq("id", partidaDto.getId())));
                    }
                }
            }
        }
        // indica si el timbrado es simulado y el CFDI se marca como importado
        final var modoTimbradoImportar = configuracionDao.isActivo("__830__");
        final var modoPlantilla = this.empresaContext.configuracionDao().isActivo("__831__");
        // generar el CFDI con complemento
        File xml = null;
        ComprobanteCfdi cfdi;
        // The SAT-connection path needs a current license and rejects the Escuelas category and
        // carta porte on CFDI 3.3. It puts the connection's certificate into the context with no
        // private key.
        if (!modoTimbradoImportar && conexionId != null) {
            // revisar licencia
            final var licenseStatus = this.querySource.getLicense().isVigente();
            // si esta expirada
            if (!licenseStatus) {
                throw new RuntimeException("Su licencia ha expirado");
            }
            // revisar si no es complemento de Escuelas porque el SAT no ha implementado
            // eso!
            Assert.isTrue(!"Escuelas".equals(dto.getCategoria()),
                    "El SAT no implementa timbrar CFDI's con complemento para escuelas");
            Assert.isTrue("CFDI 4.0".equals(dto.getModalidad()) || !"Carta Porte".equals(dto.getCategoria()),
                    "El SAT no implementa timbrar CFDI's con complemento para carta porte para la versión 3.3");
            final var portalCfdi = this.empresaContext.portalCfdiDao().getConexion(conexionId);
            Assert.notNull(portalCfdi, "La conexión al SAT no existe con el id proporcionado");
            cxt.put("certSerie", portalCfdi.getCertificadoSerie());
            cxt.put("certBase64", portalCfdi.getCertificadoBase64());
            cxt.put("pkey", null);
            cfdi = "CFDI 3.3".equals(dto.getModalidad()) ? Cfdi33Converter.convert(cxt)
                    : CfdiConverter.convert(cxt);
            // obtenerXml is asked first for an XML already produced for this document. Only when
            // it returns null or a missing file is the document stamped: CFDI 4.0 through the
            // client cast to SatFielCfdiConnection, with the description map, and 3.3 through
            // SatPasswordCfdiConnection. A client of another type makes the cast throw
            // ClassCastException. Afterwards the comprobante is re-read from the returned XML.
            xml = portalCfdi.getCliente().obtenerXml(this.getEmpresa().getId(), dto.getCategoria(), cfdi);
            if (xml == null || !xml.exists()) {
                // en CFDI 4.0 se envia ademas el mapa de descripciones
                if ("CFDI 4.0".equals(dto.getModalidad())) {
                    final var desc = this.buildDescriptionMap(cxt);
                    xml = ((SatFielCfdiConnection) portalCfdi.getCliente()).timbrarConDescripciones(this.getEmpresa().getId(),
                            dto.getCategoria(), cfdi, portalCfdi.getCredencial(), modoPlantilla, desc);
                } else {
                    xml = ((SatPasswordCfdiConnection) portalCfdi.getCliente()).timbrar(this.getEmpresa().getId(), dto.getCategoria(),
                            cfdi, portalCfdi.getCredencial(), modoPlantilla);
                }
                // si el proceso de timbrado termina con un null
                if (xml == null) {
                    throw new RuntimeException("Xml despues de timbrar es nulo");
                }
            }
            // leer el XML de vuelta
            cfdi = (ComprobanteCfdi) CfdiXml.readCfdi(xml);
        } else {
            // revisar CSD
            final var certificadoEmisor = this.empresaContext.certificadoEmisorDao().getVigente();
            // The CSD path runs when simulated mode is on or no connection id is given. The
            // certificate is Base64-encoded with whitespace trimmed, and the key is opened with
            // the stored password.
            Assert.notNull(certificadoEmisor, "No existen CSD Vigentes");
            // leer el archivo .CER convertido a base64
            final var certFile = DocumentFileCache.getCerFileForCompany(this.getEmpresa(), certificadoEmisor.getArchivoCerId(),
                    this.empresaContext.archivoDao());
            final var keyFile = DocumentFileCache.getKeyFileForCompany(this.getEmpresa(), certificadoEmisor.getArchivoKeyId(),
                    this.empresaContext.archivoDao());
            final var certificado = CertificateUtils
                    .trimWhitespace(CertificateUtils.encodeCertificateBase64(CertificateUtils.loadCertificate(certFile)));
            final var pkey = CertificateUtils.loadPrivateKey(keyFile, certificadoEmisor.getClave());
            cxt.put("certSerie", certificadoEmisor.getSerie());
            cxt.put("certBase64", certificado);
            cxt.put("pkey", pkey);
            cfdi = "CFDI 3.3".equals(dto.getModalidad()) ? Cfdi33Converter.convert(cxt)
                    : CfdiConverter.convert(cxt);
            TimbreResult timbreResult;
            // Real stamping goes to cfdiServices. In simulated mode the simulated stamper receives
            // the private key in its own context map. Either way the timbre is attached to the
            // comprobante and the result is written to a temporary file.
            if (!modoTimbradoImportar) {
                timbreResult = this.cfdiServices.timbrar(this.getEmpresa().getId(), cfdi);
            } else {
                final Map<String, Object> context = new HashMap<>();
                context.put("pkey", pkey);
                timbreResult = this.globalContext.fakeCfdiTimbradorCancelador().timbrar(cfdi, context);
            }
            // agregar el timbre al xml
            cfdi.getComplemento().setTimbre(timbreResult);
            // escribir el xml a un archivo
            xml = CfdiXml.writeCfdiToTempFile(cfdi);
        }
        // The UUID is upper-cased in both the comprobante and the dto, so the stored record, the
        // file name and the registry all use one form.
        cfdi.getComplemento().getTimbre().setUuid(StringUtils.upperCase(cfdi.getComplemento().getTimbre().getUuid()));
        dto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
        final var xmlKey = DocumentFileCache.buildFileName(dto.getUuid(), "xml");
        int xmlId;
        // The XML bytes are saved under a name built from the UUID. The record then becomes
        // Vigente with xml_id, certificate number and UUID. Any failure in this block is rethrown
        // as RuntimeException.
        try {
            final var xmlBytes = FileUtils.readFileToByteArray(xml);
            xmlId = this.empresaContext.archivoDao().guardar(xmlKey, xmlBytes);
            final var updQuery = Query.update(this.getEmpresa().getId(), "ingreso").addValue("status", "Vigente").addValue("xml_id", xmlId)
                    .addValue("certificadoemisor", cfdi.getNoCertificado())
                    .addValue("uuid", cfdi.getComplemento().getTimbre().getUuid()).add(Restrictions.eq("id", id));
            if (modoTimbradoImportar) {
                // marcar el CFDI como importado
                updQuery.addValue("importado", true);
            }
            this.executeUpdate(updQuery);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        // Only real stamps go into the global registry of generated CFDI. notificado is set to now
        // when no connection was used, and trs marks stamps made through a connection.
        if (!modoTimbradoImportar) {
            final var cfdiGeneradoDto = new CfdiGeneradoDto();
            cfdiGeneradoDto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
            cfdiGeneradoDto.setEmpresaId(this.getEmpresa().getId());
            cfdiGeneradoDto.setRfcEmisor(StringUtils.trimToEmpty(cfdi.getEmisorCfdi().getRfc()));
            cfdiGeneradoDto.setNombreEmisor(StringUtils.trimToEmpty(cfdi.getEmisorCfdi().getNombre()));
            cfdiGeneradoDto.setRfcReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getRfc()));
            cfdiGeneradoDto.setNombreReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getNombre()));
            cfdiGeneradoDto.setFechaEmision(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfdi.getFecha()));
            cfdiGeneradoDto.setFechaCertificacion(FormatUtils.parse(FormatUtils.TimestampSatFormat,
                    cfdi.getComplemento().getTimbre().getFechaTimbrado()));
            cfdiGeneradoDto.setTotal(dto.getTotal());
            cfdiGeneradoDto.setEfecto(dto.getTipoComprobante());
            cfdiGeneradoDto.setStatus(dto.getStatus());
            cfdiGeneradoDto.setNotificado(conexionId == null ? new Date() : null);
            cfdiGeneradoDto.setNomina("Nómina".equals(dto.getCategoria()));
            cfdiGeneradoDto.setTrs(conexionId != null);
            this.globalContext.globalCfdiGeneradoDao().registrar(cfdiGeneradoDto);
        }
        // generar la cuenta por cobrar en caso de que no exista
        if (!"CFDI".equals(dto.getModalidad()) && "ingreso".equals(dto.getTipoComprobante())
                && dto.getMetodoPago().startsWith(PaymentCodes.MetodoPago.getName()) && NumericUtils.gtZero(dto.getTotal())
                && this.empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq("e.ingreso_id", dto.getId())) == 0) {
            // A receivable is created for ingreso documents with a positive total whose metodoPago
            // starts with the PaymentCodes.MetodoPago code, unless one already exists. statusBanco
            // and tipoDocumento are then read again from the database, so the returned values
            // include whatever generar wrote.
            this.empresaContext.cuentaPorCobrarDao().generar(dto.getId(), dto.getFechaExpedicion(),
                    "CFDI " + CurrencyUtils.formatFolio(dto), null);
            // se vuelven a leer el status banco y el tipo documento del ingreso
            final var dtoRenew = this.getIngreso(FilterBuilder.filterById(dto.getId()));
            dto.setStatusBanco(dtoRenew.getStatusBanco());
            dto.setTipoDocumento(dtoRenew.getTipoDocumento());
        }
        return new Object[] { new Integer(xmlId), dto.getUuid(), dto.getSerie(), dto.getFolio(), dto.getStatusBanco(),
                dto.getTipoDocumento() };

    }

    /**
     * Accepts an XML stamped outside the system for a Pendiente, non-imported draft. The XML's
     * receptor RFC, serie (blank and null treated alike) and folio must match the draft, and it
     * must carry a timbre. The original bytes are stored, not a re-serialised copy; the record
     * becomes Vigente and the stamp is registered as made through a connection. Unlike timbrar, no
     * inventory, receivable or payroll step runs.
     */
    @Override
    public Object[] registrarXmlTimbrado(final int id, final byte[] xmlBytes) {
        final var dto = this.getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // checar estatus
        Assert.isTrue("Pendiente".equals(dto.getStatus()), "El CFDI ya fue timbrado");
        Assert.isTrue(!dto.isImportado(), "No puede timbrar un CFDI que fue importado");
        // escribir los bytes en un archivo temporal y leer el comprobante
        File xmlFile = null;
        Comprobante cfdi;
        try {
            // CfdiXml.readCfdi takes a File, so the bytes are first written to a temporary file. A
            // write failure is rethrown as RuntimeException.
            xmlFile = File.createTempFile("cfdi", ".xml");
            FileUtils.writeByteArrayToFile(xmlFile, xmlBytes);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        cfdi = CfdiXml.readCfdi(xmlFile);
        // comparar con el ingreso
        {
            // rfc del receptor en el xml vs el del sistema
            Assert.isTrue(dto.getPersonaRfc().equals(cfdi.getReceptor().getRfc()),
                    "El receptor del archivo XML no es el mismo del sistema");
            // la serie del sistema sea la misma que la serie dentro del xml
            Assert.isTrue(StringUtils.trimToEmpty(dto.getSerie()).equals(StringUtils.trimToEmpty(cfdi.getSerie())),
                    "La serie del archivo XML no es el mismo del sistema");
            // el folio del sistema sea el mismo que el folio dentro del xml
            Assert.isTrue(dto.getFolio().equals(cfdi.getFolio()),
                    "El folio del archivo XML no es el mismo del sistema");
            // el xml tenga informacion del timbrado
            Assert.notNull(cfdi.getComplemento(), "El archivo XML no tiene información del complemento");
            Assert.notNull(cfdi.getComplemento().getTimbre(), "El archivo XML no tiene información del timbrado");
        }
        // The UUID is upper-cased as in timbrar before it names the stored file and is written to
        // the record.
        cfdi.getComplemento().getTimbre().setUuid(StringUtils.upperCase(cfdi.getComplemento().getTimbre().getUuid()));
        dto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
        final var xmlKey = DocumentFileCache.buildFileName(dto.getUuid(), "xml");
        int xmlId;
        try {
            xmlId = this.empresaContext.archivoDao().guardar(xmlKey, xmlBytes);
            final var updQuery = Query.update(this.getEmpresa().getId(), "ingreso").addValue("status", "Vigente").addValue("xml_id", xmlId)
                    .addValue("certificadoemisor", cfdi.getNoCertificado())
                    .addValue("uuid", cfdi.getComplemento().getTimbre().getUuid()).add(Restrictions.eq("id", id));
            this.executeUpdate(updQuery);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        final var cfdiGeneradoDto = new CfdiGeneradoDto();
        cfdiGeneradoDto.setUuid(cfdi.getComplemento().getTimbre().getUuid());
        cfdiGeneradoDto.setEmpresaId(this.getEmpresa().getId());
        cfdiGeneradoDto.setRfcEmisor(StringUtils.trimToEmpty(cfdi.getEmisor().getRfc()));
        cfdiGeneradoDto.setNombreEmisor(StringUtils.trimToEmpty(cfdi.getEmisor().getNombre()));
        cfdiGeneradoDto.setRfcReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getRfc()));
        cfdiGeneradoDto.setNombreReceptor(StringUtils.trimToEmpty(cfdi.getReceptor().getNombre()));
        cfdiGeneradoDto.setFechaEmision(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfdi.getFecha()));
        cfdiGeneradoDto.setFechaCertificacion(FormatUtils.parse(FormatUtils.TimestampSatFormat,
                cfdi.getComplemento().getTimbre().getFechaTimbrado()));
        cfdiGeneradoDto.setTotal(dto.getTotal());
        cfdiGeneradoDto.setEfecto(dto.getTipoComprobante());
        cfdiGeneradoDto.setStatus(dto.getStatus());
        cfdiGeneradoDto.setNotificado(null);
        cfdiGeneradoDto.setTrs(true);
        this.globalContext.globalCfdiGeneradoDao().registrar(cfdiGeneradoDto);
        return new Object[] { new Integer(xmlId), dto.getUuid(), dto.getSerie(), dto.getFolio(), dto.getStatusBanco(),
                dto.getTipoDocumento() };
    }

    /**
     * Returns the PDF of a stamped document. It renders with CfdiReport only when the tenant's
     * cache has no usable file named after the UUID. An existing file is reused unless it is both
     * unreadable and empty. The rendered file is moved into the cache and marked deleteOnExit, so
     * the cache clears when the JVM stops; deletePdf forces a new render sooner.
     */
    @Override
    public byte[] getPdf(int id) {
        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.isTrue(dto.getXmlId() > 0, "El xml del comprobante de ingreso debe ser creado primero");

        File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));
        File pdfFile = new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf"));

        if(!pdfFile.exists() || (!pdfFile.canRead() && pdfFile.length() == 0L) ) {

            Map<String, Object> models = new HashMap<>();
            models.put("dto", dto);
            File temp = reportContext.fopReportService().createPdf(CfdiReport.class, models);

            try {
                FileUtils.moveFile(temp, pdfFile);
                pdfFile.deleteOnExit();
            } catch (IOException x) {
                throw new RuntimeException("Ocurrió un problema al generar el archivo PDF: "+ x.getMessage());
            }
        }

        try {
            return FileUtils.readFileToByteArray(pdfFile);
        } catch (IOException x) {
            x.printStackTrace();
            throw new RuntimeException(x);
        }
    }

    /**
     * Drops the cached PDF so that the next getPdf renders it again. deleteQuietly ignores a file
     * that is not there.
     */
    @Override
    public void deletePdf(int id) {
        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));

        File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));
        FileUtils.deleteQuietly(new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf")));
    }

    /**
     * Renders a preview with CfdiPreviewReport for an unstamped, non-imported record. The bytes
     * are read from the rendered file, which is not cached.
     */
    @Override
    public byte[] previewPdf(int id) {
        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.isTrue(dto.getXmlId() == 0, "El comprobante ya fue timbrado, no se puede previsualzar");
        Assert.isTrue(!dto.isImportado(), "No puede generar previsualizaciones de CFDI's importados");

        Map<String, Object> models = new HashMap<String, Object>();
        models.put("dto", dto);

        File file = reportContext.fopReportService().createPdf(CfdiPreviewReport.class, models);

        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException x) {
            x.printStackTrace();
            throw new RuntimeException(x);
        }
    }

    /**
     * Mails the stamped XML and PDF of a document. The XML is copied to a temporary file named
     * after the UUID, and getPdf is called so the cached PDF exists before it is attached. The
     * first send records the recipient in enviado. The address is also saved as the client's
     * contact where none is stored yet.
     */
    @Override
    public void sendInvoiceEmail(int mailAccountId,
                                 int invoiceId,
                                 String mailTo,
                                 String customSubject,
                                 String customBody) {

        Assert.isTrue(mailAccountId > 0, "El id de la cuenta de correo para la notificación es invalido");

        IngresoDto dto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", invoiceId)));
        Assert.notNull(dto, "El CFDI emitido no existe con el id: "+ invoiceId);
        Assert.isTrue(dto.getXmlId() > 0, "El comprobante no ha sido timbrado");
        Assert.hasText(mailTo, "El correo para la notificación  no ha sido proporcionado");

        File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));

        File xmlFile = DocumentFileCache.copyToTemp(DocumentFileCache.getXmlFileForCompany(getQueryContext(),
                dto.getXmlId(), empresaContext.archivoDao()), DocumentFileCache.joinName(dto.getUuid(), "xml"));

        //En caso de que no exista el archivo, se genera, de paso probamos que podamos generarlo.
        getPdf(invoiceId);
        File pdfFile = new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf"));

        String subject;
        String body;

        // Without a custom subject, subject and body come from the templates in configuration keys
        // __061__ and __278__, filled from CurrencyUtils.buildTemplateData. With a custom subject,
        // customBody is used as given, even when null.
        if(customSubject == null) {
            Map<String, Object> data = CurrencyUtils.buildTemplateData(dto, false);
            String subjectTemplate = empresaContext.configuracionDao().getString("__061__");
            String bodyTemplate = empresaContext.configuracionDao().getString("__278__");
            subject = CofacUtils.fillTemplate(subjectTemplate, data);
            body = CofacUtils.fillTemplate(bodyTemplate, data);
        } else {
            subject = customSubject;
            body = customBody;
        }

        globalContext.mailService().send(mailAccountId, mailTo, subject, body, xmlFile, pdfFile);

        // Only the first recipient is kept; later sends leave enviado unchanged.
        if(dto.getEnviado() == null) {
            updateSentStatus(dto.getId(), mailTo);
        }

        /* Actualizamos en el Domicilio o en Persona el correo, si es que no existe ninguno. */
        PersonaDto personaDto =  empresaContext.personaDao().findPersona(FilterBuilder.filterById(dto.getPersonaId()));



        // Non-payment documents store the address as the sales email and payment documents
        // (tipoComprobante "pago") as the payments email. It goes on the document's address record
        // when there is one, otherwise on the persona. An address already present is not replaced.
        if(!"pago".equals(dto.getTipoComprobante())) {

            if(dto.getDomicilioId() > 0) {
                DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(FilterBuilder.filterById(dto.getDomicilioId()));

                if(StringUtils.trimToNull(domicilio.getCorreoElectronico()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "domicilio")
                            .addValue("correoelectronico", mailTo)
                            .add(Restrictions.eq("id", domicilio.getId())));
                }

            } else  {

                if(StringUtils.trimToNull(personaDto.getClienteCorreoVentas()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "persona")
                            .addValue("clientecorreoventas", mailTo)
                            .add(Restrictions.eq("id", personaDto.getId())));
                }
            }
        } else {

            if(dto.getDomicilioId() > 0) {
                DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(FilterBuilder.filterById(dto.getDomicilioId()));

                if(StringUtils.trimToNull(domicilio.getCorreoPagos()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "domicilio")
                            .addValue("correopagos", mailTo)
                            .add(Restrictions.eq("id", domicilio.getId())));
                }

            } else  {

                if(StringUtils.trimToNull(personaDto.getClienteCorreoPagos()) == null) {
                    executeUpdate(Query.update(getQueryContext().getTenantId(), "persona")
                            .addValue("clientecorreopagos", mailTo)
                            .add(Restrictions.eq("id", personaDto.getId())));
                }

            }
        }


    }

    /**
     * Writes the given value to enviado unconditionally. sendInvoiceEmail calls this only on the
     * first send.
     */
    @Override
    public void updateSentStatus(int id, String enviado) {
        executeUpdate(Query.update(getQueryContext().getTenantId(), "ingreso")
                .addValue("enviado", enviado)
                .add(Restrictions.eq("id", id)));
    }

    /**
     * Converts a foreign-currency ingreso, egreso or traslado to MXN, or back when tipoCambio is
     * null. Before the first conversion, the original values are saved in extra.div_ori: currency,
     * rate, subtotal, discount, total, each tax by nombreUnico, and each partida's unit cost and
     * amount under "<id>_cu" and "<id>_im". Each conversion multiplies those originals, so rates
     * never compound: 100 USD at 17.5 gives 1750, again at 18 gives 1800, and reverting restores
     * 100 USD.
     */
    @Override
    public void convertCurrency(int id, BigDecimal tipoCambio) {
        IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));

        Assert.notNull(ingreso, "El CFDI emitido no existe con el id proporcionado");
        Assert.isTrue("ingreso".equals(ingreso.getTipoComprobante()) || "egreso".equals(ingreso.getTipoComprobante()) ||
        "traslado".equals(ingreso.getTipoComprobante()), "El CFDI debe ser de tipo ingreso, egreso o traslado");


        // A blank extra is treated as an empty object; anything else must be valid JSON.
        JSONObject extraJson = StringUtils.isBlank(ingreso.getExtra()) ? new JSONObject() : new JSONObject(ingreso.getExtra());

        if (tipoCambio != null) {

            // A first conversion needs a currency that CurrencyUtils.isPesos does not treat as
            // pesos; once div_ori exists this check is skipped. Asking for the rate already stored
            // in tipocambio returns without changes.
            if (extraJson == null || !extraJson.has("div_ori")) {
                String moneda = StringUtils.trimToNull(ingreso.getMoneda());
                Assert.notNull(moneda, "El CFDI no indica moneda, por lo que se entiende que es en pesos mexicanos");
                Assert.isTrue(!CurrencyUtils.isPesos(moneda, ingreso.getTipoCambio()), "El CFDI está indicado en pesos mexicanos");
            }

            //Si el valor es el mismo, nos salimos.
            if (!Helper.isDiff(tipoCambio, ingreso.getTipoCambio()))
                return;
        } else {
           // Reverting is allowed only after a conversion has stored div_ori.
           Assert.isTrue(extraJson != null && extraJson.has("div_ori"), "El CFDI no ha sido convertido previamente");
        }


        List<CfdiImpuestoDto> taxes = CfdiTaxUtils.groupIngresoTaxesById(ingreso.getImpuestos());
        List<PartidaIngresoDto> partidas = findPartidaIngresos(FilterFactory.toList(FilterFactory.eq("e.ingreso_id", id)), null, -1, -1);

        // The originals are captured only on the first conversion; later conversions reuse them
        // unchanged.
        if(tipoCambio != null) {
            JSONObject divOri = (extraJson != null && extraJson.has("div_ori")) ? extraJson.getJSONObject("div_ori") : null;

            if(divOri == null) {
                divOri = new JSONObject();
                divOri.put("mo", ingreso.getMoneda());
                divOri.put("tc", ingreso.getTipoCambio());
                divOri.put("tcu", NumericUtils.ZERO);
                divOri.put("su", ingreso.getSubtotal());

                if (ingreso.getDescuento() != null) {
                    divOri.put("de", ingreso.getDescuento());
                }

                divOri.put("to", ingreso.getTotal());



                for (CfdiImpuestoDto tax : taxes) {
                    divOri.put(tax.getNombreUnico(), tax.getValor());
                }

                for (PartidaIngresoDto part : partidas) {
                    divOri.put(Integer.toString(part.getId()) + "_" + "cu", part.getCostoUnitario());
                    divOri.put(Integer.toString(part.getId()) + "_" + "im", part.getImporte());
                }
            }

            // tcu records the rate last applied, while tc keeps the original rate for the revert.
            divOri.put("tcu", tipoCambio);

            // Each tax value becomes its saved original times the rate. The list is then
            // serialised back into impuestos.
            for (CfdiImpuestoDto tax : taxes) {
                tax.setValor(NumericUtils.bgMuliply(divOri.getBigDecimal(tax.getNombreUnico()), tipoCambio));
            }



            Query query = Query.update(getQueryContext().getTenantId(), "ingreso").add(Restrictions.eq("id", ingreso.getId()));

            if (Helper.isDiff(ingreso.getMoneda(), "MXN")) {
                query.addValue("moneda", "MXN");
            }


            // The converted record is stored in MXN with tipocambio null.
            if (ingreso.getTipoCambio() != null) {
                query.addValue("tipocambio", null);
            }

            query.addValue("subtotal", NumericUtils.bgMuliply(divOri.getBigDecimal("su"), tipoCambio))
                    .addValue("total", NumericUtils.bgMuliply(divOri.getBigDecimal("to"), tipoCambio))
                    .addValue("impuestos", CfdiTaxUtils.serializeTaxes(taxes));



            if (ingreso.getDescuento() != null) {
                query.addValue("descuento", NumericUtils.bgMuliply(divOri.getBigDecimal("de"), tipoCambio));
            }

            extraJson.put("div_ori", divOri);
            query.addValue("extra", extraJson.toString());

            executeUpdate(query);

            // Partida unit cost and amount are recomputed from their saved originals. A partida
            // whose id has no saved entry makes getBigDecimal throw JSONException, so the partidas
            // must be the same as at the first conversion.
            for (PartidaIngresoDto part : partidas) {
                BigDecimal cu = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "cu");
                BigDecimal im = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "im");

                executeUpdate(Query.update(getQueryContext().getTenantId(), "partidaingreso")
                        .addValue("costounitario", NumericUtils.bgMuliply(cu, tipoCambio))
                        .addValue("importe", NumericUtils.bgMuliply(im, tipoCambio))
                        .add(Restrictions.eq("id", part.getId())));
            }

        } else {

            // Revert writes every saved original back, including the discount only when one was
            // saved, then removes div_ori. extra becomes null when nothing else is left in it.
            JSONObject divOri = extraJson.getJSONObject("div_ori");

            for (CfdiImpuestoDto tax : taxes) {
                tax.setValor(divOri.getBigDecimal(tax.getNombreUnico()));
            }


            Query query = Query.update(getQueryContext().getTenantId(), "ingreso")
                    .addValue("moneda", divOri.getString("mo"))
                    .addValue("tipocambio", divOri.getBigDecimal("tc"))
                    .addValue("subtotal", divOri.getBigDecimal("su"))
                    .addValue("total", divOri.getBigDecimal("to"))
                    .addValue("impuestos", CfdiTaxUtils.serializeTaxes(taxes))
                    .add(Restrictions.eq("id", ingreso.getId()));

            if (divOri.has("de")) {
                query.addValue("descuento", divOri.getBigDecimal("de"));
            }

            extraJson.remove("div_ori");
            query.addValue("extra", extraJson.length() > 0 ? extraJson.toString() : null);
            executeUpdate(query);

            for (PartidaIngresoDto part : partidas) {
                BigDecimal cu = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "cu");
                BigDecimal im = divOri.getBigDecimal(Integer.toString(part.getId()) + "_" + "im");

                executeUpdate(Query.update(getQueryContext().getTenantId(), "partidaingreso")
                        .addValue("costounitario", cu)
                        .addValue("importe", im)
                        .add(Restrictions.eq("id", part.getId())));
            }

        }


    }

    /**
     * Requests cancellation with a permitted motive and an optional substitute UUID. Banking ties
     * are checked, closed months refused, and the motive stored in extra.cancelacion. Only a
     * stamped, Vigente document whose modalidad is not CFD is sent to a cancellation service; the
     * status becomes what that service returns, or stays En Proceso when nothing is sent. A
     * Cancelado result sets the cancellation date, cancels the receivable and clears links, and
     * every call is audited.
     */
    @Override
    public void cancelInvoice(int id, String motivo, String uuidSustitucion, boolean limpiarRelaciones, String conexionSatId) {
        Assert.isTrue(id > 0, "El id del comprobante es inválido");
        Assert.hasText(motivo, "El motivo es inválido");

        // The motive must be accepted by BajaMotivo.MotiveValidator.lookup.
        Assert.notNull(BajaMotivo.MotiveValidator.lookup(motivo), "El motivo no está permitido");

        IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", id)));



        // A pending request or an existing cancellation throws SatGeneralError instead of being
        // repeated.
        if("En Proceso".equals(ingreso.getStatus())) {
            throw new SatGeneralError("El comprobante ya tiene una solicitud de cancelación en proceso");
        }

        if("Cancelado".equals(ingreso.getStatus())) {
            throw new SatGeneralError("El comprobante ya está cancelado");
        }

        CuentaPorCobrarDto cxc = null;

        // Banking checks apply when statusBanco is set and the document is not a payment. For CxC,
        // a non-egreso receivable may have no collections and no receivable pointing at it as
        // cuentadebito_id; an egreso's may not be any receivable's cuentacredito_id. Cobro, Pago
        // and CxP documents must have no related collection, refund or payable. Any other
        // tipoDocumento is refused.
        if(   StringUtils.trimToNull(ingreso.getStatusBanco()) != null  &&  !"pago".equals(ingreso.getTipoComprobante())) {

            if("CxC".equals(ingreso.getTipoDocumento())) {

                cxc = empresaContext.cuentaPorCobrarDao().findOne(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId()));

                if (!"egreso".equals(ingreso.getTipoComprobante())) {

                    Assert.isTrue(empresaContext.cobroRealizadoDao().count(FilterBuilder.filterEq("e.cuenta_id", cxc.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar ya posee cobros");

                    Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq("e.cuentadebito_id", cxc.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
                } else {
                    Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq("e.cuentacredito_id", cxc.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar fué descontada de otra cuenta por cobrar, quítela primero");
                }
            } else if("Cobro".equals(ingreso.getTipoDocumento())) {
                Assert.isTrue(empresaContext.cobroRealizadoDao().countRelated(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué cobrado");
            } else if("Pago".equals(ingreso.getTipoDocumento())) {
                Assert.isTrue(empresaContext.pagoRealizadoDao().countRelated(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué aplicado en devolución");
            } else if("CxP".equals(ingreso.getTipoDocumento())){
                Assert.isTrue(empresaContext.cuentaPorPagarDao().countRelated(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI de nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");

                Assert.isTrue(!empresaContext.cuentaPorPagarDao().hasIngreso(ingreso.getId()),
                      "No se puede cancelar el CFDI de nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
            } else {
                Assert.isTrue(false, "El tipo de documento del cfdi emitido no es reconocido para bancos: "
                        + ingreso.getTipoDocumento());
            }

        }


        // A document whose expedition date falls in a closed period cannot be cancelled.
        if(empresaContext.statusEjercicioDao().isCerrado(ingreso.getFechaExpedicion())) {
            Assert.isTrue(false, "El mes ha sido cerrado: "+ FormatUtils.StringMonthYearFormat.format(ingreso.getFechaExpedicion()));
        }

        CancelacionExtra ce = new CancelacionExtra();
        ce.setMotivo(motivo);
        ce.setUuidSustitucion(StringUtils.trimToEmpty(uuidSustitucion));

        JSONObject extraJson = ExtraJsonParser.parse(ingreso.getExtra());
        // The cancellation data is serialised with the global Jackson mapper and stored in extra,
        // even when nothing is sent.
        extraJson.put("cancelacion", ExtraJsonParser.toJson(globalContext.jacksonObjectMapper(), ce));


        int idAcuseCancelacion = 0;
        String status = "En Proceso";

        //Intentamos cancelar
        if(ingreso.getXmlId() > 0 && "Vigente".equals(ingreso.getStatus()) && !"CFD".equals(ingreso.getModalidad())) {

            // A UUID with this prefix is treated as a test stamp. It is cancelled through the
            // simulated canceller, and the status is set to Cancelado.
            boolean prueba = ingreso.getUuid().startsWith("AAAAAAAA");

            // The current CSD is required, and its certificate and key files are loaded together
            // with the stamped XML before the route is chosen.
            CertificadoEmisorDto certificado = empresaContext.certificadoEmisorDao().findVigente();
            Assert.notNull(certificado, "No existen CSD Vigentes");

            File xmlFile = DocumentFileCache.getXmlFileForCompany(getQueryContext(),
                    ingreso.getXmlId(), empresaContext.archivoDao());

            File certFile = DocumentFileCache.getCerFileForCompany(getQueryContext(),
                    certificado.getArchivoCerId(), empresaContext.archivoDao());

            File keyFile = DocumentFileCache.getKeyFileForCompany(getQueryContext(),
                    certificado.getArchivoKeyId(), empresaContext.archivoDao());

            LicenseManager cfdi = CfdiXml.readCfdi(xmlFile);

            // Through a SAT connection, a valid license is required and key __831__ is passed to
            // the cancel service. The returned status is kept, and a returned receipt is stored as
            // a PDF file.
            if(!prueba && conexionSatId != null) {

                if(!querySource.getLicense().isValid()) {
                    throw new RuntimeException("Su licencia ha expirado");
                }

                SatConnection2 connection = empresaContext.portalCfdiDao().findConexion(conexionSatId);
                Assert.notNull(connection, "La conexión al SAT no existe con el id proporcionado");

                boolean productionRemplate = empresaContext.configuracionDao().getBoolean("__831__");

                CancelResponse resp = connection.getCancelService().cancel(ingreso.getUuid(), ce.getMotivo(), ce.getUuidSustitucion(),
                        certFile, keyFile, certificado.getClave(), productionRemplate);

                status = resp.getStatus();

                if(resp.getAcuse() != null) {
                    idAcuseCancelacion = empresaContext.archivoDao().save("AcuseCancelacion" + ingreso.getUuid() + ".pdf",
                            resp.getAcuse());
                }

            } else  {

                // Without a connection, non-test documents are cancelled through cfdiServices, and
                // its returned text becomes the status.
                if(!prueba) {
                    status = cfdiServices.cancel(cfdi, ce.getMotivo(), ce.getUuidSustitucion(),
                            certFile, keyFile, certificado.getClave());

                } else {
                    //Pruebas
                    globalContext.fakeCfdiTimbradorCancelador().cancel(cfdi, ce.getMotivo(), ce.getUuidSustitucion(),
                            null);

                    status = "Cancelado";
                }
            }
        }


        // status and extra are written on every call. The cancellation date, receipt id and
        // statusbanco Cancelada are added only when they apply.
        Query query = Query.update(getQueryContext().getTenantId(), "ingreso")
                .addValue("status", status)
                .addValue("extra", extraJson.toString())
                .add(Restrictions.eq("id", id));

        if("Cancelado".equals(status)) {
            query.addValue("fechaCancelacion", new Date());
        }


        if(idAcuseCancelacion > 0) {
            query.addValue("cancelacion_id", idAcuseCancelacion);
        }

        if("Cancelado".equals(status)  &&  cxc != null) {
            query.addValue("statusbanco", "Cancelada");
        }

        executeUpdate(query);

        // Links are cleared only for a final Cancelado. limpiarRelaciones decides whether
        // inventory movements are reverted as well.
        if("Cancelado".equals(status)) {
            clearCancelRelations(ingreso, cxc, new Date(), limpiarRelaciones);
        }

        // The audit entry records the request date and the resulting status under the document
        // reference prefixed with EM/.
        int tenantId = getQueryContext().getTenantId();
        String modulo = "CFDI";
        String action = "Cancelar";
        String docRef = CurrencyUtils.getDocumentRef(ingreso);

        StringBuilder detail = new StringBuilder();
        detail.append("Solicitud de Cancelación: ");
        detail.append(FormatUtils.SimpleDateFormat.format(new Date()));
        detail.append(", Status: "+status);

        globalContext.globalAuditoriaDao().register(tenantId, modulo, action, "EM/"+docRef, null, detail.toString());

    }

    /*
     * Emitted CFDIs (ingreso): status transitions, cancellation receipts, addendas and counts, all
     * scoped to the query context's empresa.
     */
    // Detaches the documents linked to a cancelled CFDI; optionally reverts the stock movements of its partidas
    private void clearCancelRelations(IngresoDto theIngreso, CuentaPorCobrarDto theCxC, Date fechaCancelacion,
                                      boolean revertirMovimientos) {
        // Partidas are read first, for their real and virtual movement ids.
        List<PartidaIngresoDto> partidas = findPartidaIngresos(FilterBuilder.filterEq(
                "e.ingreso_id", Integer.valueOf(theIngreso.getId())), null, -1, -1);
        // The receivable passed in, if any, is marked Cancelada.
        if(theCxC != null) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporcobrar")
                    .addValue("status", "Cancelada")
                    .add(Restrictions.eq("id", theCxC.getId())));
        }
        // Payment documents release their payment rows and the collections linked to them.
        if("pago".equals(theIngreso.getTipoComprobante())) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "pagoingreso")
                    .addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cobrorealizado")
                    .addValue("emitido_id", null)
                    .add(Restrictions.eq("emitido_id", theIngreso.getId())));
        }
        // Sales and service orders are detached from the cancelled document whatever its type.
        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "venta")
                .addValue("ingreso_id", null)
                .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ordenservicio")
                .addValue("ingreso_id", null)
                .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
        // When revertirMovimientos is set, each partida with a real or virtual movement loses both
        // links and its movements are reverted. Documents of type ingreso use revertMovimientos
        // with both ids; other types use revertMovimiento with the real id only.
        if(revertirMovimientos) {
            for(PartidaIngresoDto partida : partidas) {
                if(partida.getMovimientoId() <= 0 && partida.getVirtualId() <= 0) {
                    continue;
                }
                executeUpdate(Query.update(getQueryContext().getEmpresaId(), "partidaingreso")
                        .addValue("movimiento_id", null)
                        .addValue("virtual_id", null)
                        .add(Restrictions.eq("id", partida.getId())));
                if("ingreso".equals(theIngreso.getTipoComprobante())) {
                    empresaContext.productoMovimientoDao().revertMovimientos(partida.getMovimientoId(),
                            partida.getVirtualId());
                    continue;
                }
                empresaContext.productoMovimientoDao().revertMovimiento(partida.getMovimientoId());
            }
        }
    }

    /**
     * Fetches the cancellation receipt of a stamped document from the SAT portal through a
     * connection and stores it as a file linked in cancelacion_id. Documents that already have a
     * receipt are refused. The portal must return exactly one record for the UUID, with a receipt
     * link. Returns the new file id.
     */
    @Override
    public int downloadAcuseCancelacion(int ingresoId, String satConnectionId) {
        Assert.isTrue(ingresoId > 0, "El id del comprobante es inválido");
        IngresoDto theDto = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.isTrue(theDto.getXmlId() > 0, "El comprobante emitido no ha sido timbrado");
        Assert.isTrue(theDto.getCancelacionId() == 0, "El comprobante emitido ya tiene el acuse de cancelación");

        Assert.notNull(satConnectionId, "Se requiere el id de conexión al SAT para poder cancelar");
        SatConnection2 satConnection = empresaContext.portalCfdiDao().findConnection(satConnectionId);
        Assert.notNull(satConnection, "La conexión al SAT no existe con el id proporcionado");
        satConnection.getPortal().connect();

        List<CfdiRecord> recList = satConnection.getPortal().findByUuids(
                Arrays.asList(new String[]{theDto.getUuid()}));
        if(recList.size() == 0) {
            throw new RuntimeException("No se encontró el CFDI en la página del SAT");
        }
        if(recList.size() > 1) {
            throw new RuntimeException("La página del SAT arrojó mas de un CFDI con el UUID");
        }

        CfdiRecord rec = recList.get(0);
        Assert.notNull(rec.getAcuseLink(),
                "El SAT no tiene habilitado la descarga del acuse de cancelación par éste CFDI");
        byte[] pdfBytes = satConnection.getPortal().downloadAcuse(rec);
        Assert.notNull(pdfBytes, "Ocurrió un error al descargar el acuse de cancelación");
        int archivoId = empresaContext.archivoDao().saveArchivo(
                "AcuseCancelacion" + theDto.getUuid() + ".pdf", pdfBytes);

        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                .addValue("cancelacion_id", archivoId)
                .add(Restrictions.eq("id", theDto.getId())));
        return archivoId;
    }

    /**
     * Mails the stored cancellation receipt as a PDF attachment. Without para, the address comes
     * from the document's address record and must not be blank. Without asunto, subject and body
     * come from the templates in keys __063__ and __380__ with placeholders from
     * CurrencyUtils.buildPlaceholders, and cuerpo is ignored. Returns the address actually used.
     */
    @Override
    public String sendAcuseCancelacion(int cuentaCorreoId, int ingresoId, String para,
                                       String asunto, String cuerpo) {
        Assert.isTrue (cuentaCorreoId > 0, "El id de la cuenta de correo para la notificación es invalido");
        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.notNull(theIngreso, "El CFDI emitido no existe con el id: " + ingresoId);
        Assert.isTrue(theIngreso.getCancelacionId() > 0, "El comprobante no posee el acuse de cancelacion");
        String emDest = para;
        if (emDest == null) {
            DomicilioFiscalDto tempDom = empresaContext.personaDao().findDomicilio(FilterFactory.toList(
                    FilterFactory.eq("e.id", theIngreso.getDomicilioId())));
            Assert.hasText(tempDom.getCorreoElectronico(),
                    "El cliente o empleado no tiene configurado un correo electrónico para el envio");
            emDest = tempDom.getCorreoElectronico();
        }
        String emSubject = asunto, emPlain = cuerpo;
        if (emSubject == null) {
            Map<String,String> theMap = CurrencyUtils.buildPlaceholders(theIngreso, true);
            emSubject = empresaContext.configuracionDao().getValor("__063__");
            emPlain = empresaContext.configuracionDao().getValor("__380__");
            emSubject = CofacUtils.replacePlaceholders(emSubject, theMap);
            emPlain = CofacUtils.replacePlaceholders(emPlain, theMap);
        }

        File tempFile = null;
        tempFile = DocumentFileCache.copyToTemp(DocumentFileCache.getPdfFileForCompany(
                getQueryContext(), theIngreso.getCancelacionId(), empresaContext.archivoDao()),
                "Acuse_Cancelacion_" + theIngreso.getUuid() + ".pdf");
        globalContext.mailService().send(cuentaCorreoId,
                emDest, emSubject, emPlain, tempFile);

        //Si es la primera vez...
        if(theIngreso.getEnviadoCancelacion() == null) {
            // Only the first send is recorded, using the para argument as given.
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                    .addValue("enviadocancelacion", para)
                    .add(Restrictions.eq("id", ingresoId)));
        }
        return emDest;
    }

    /**
     * Sets the status of a stamped document by hand. Vigente may go to En Proceso, Cancelado or
     * Invalido. En Proceso may go to Vigente or Cancelado, and Cancelado to Vigente or En Proceso.
     * Invalido may go to any of the other three. Asking for the current status does nothing.
     */
    @Override
    public void updateStatus(int id, String status, Date fechaCancelacion) {
        Assert.isTrue(id > 0, "El id del ingreso es inválido");
        Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status) ||
                        "Cancelado".equals(status) || "Invalido".equals(status),
                "El status debe ser vigente, en proceso, cancelado o inválido");

        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", id)));
        Assert.notNull(theIngreso,"El CFDI emitido no existe con el id proporcionado");
        Assert.isTrue(theIngreso.getXmlId() > 0,
                "El CFDI no ha sido timbrado, no se puede actualizar su status utilizando éste mecanismo");

        if(theIngreso.getStatus().equals(status)) return;

        //Validar transiciones permitidas
        if("Vigente".equals(theIngreso.getStatus())) {
            Assert.isTrue("En Proceso".equals(status) || "Cancelado".equals(status) || "Invalido".equals(status),
                    "El nuevo status debe ser en proceso, cancelado o inválido cuando el actual es vigente");
        } else if("En Proceso".equals(theIngreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "Cancelado".equals(status),
                    "El nuevo status debe ser vigente o cancelado cuando el actual es en proceso");
        } else if("Cancelado".equals(theIngreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status),
                    "El nuevo status debe ser vigente o en proceso cuando el actual es cancelado");
        } else if("Invalido".equals(theIngreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status) || "Cancelado".equals(status),
                    "El nuevo status debe ser vigente, en proceso o cancelado cuando el actual es inválido");
        }

        // Cancelling without any date uses the current time; returning to Vigente clears the date.
        if("Cancelado".equals(status) && theIngreso.getFechaCancelacion() == null && fechaCancelacion == null) {
            fechaCancelacion = new Date();
        }
        if("Vigente".equals(status)) {
            fechaCancelacion = null;
        }

        //Validaciones del status de Banco
        CuentaPorCobrarDto theCxC = null;
        // Applies when a Vigente or En Proceso document tied to banking, and not of category Pago,
        // is being cancelled. It passes the same checks as cancelInvoice, and for CxC the
        // receivable is kept so it can be updated below.
        if(StringUtils.trimToNull(theIngreso.getStatusBanco()) != null) {
            if(("Vigente".equals(theIngreso.getStatus()) ||
                        "En Proceso".equals(theIngreso.getStatus())) &&
                    "Cancelado".equals(status) && !"Pago".equals(theIngreso.getCategoria())) {

                if("CxC".equals(theIngreso.getTipoDocumento())) {
                    theCxC = empresaContext.cuentaPorCobrarDao().findFirst(FilterBuilder.filterEq(
                            "e.ingreso_id", Integer.valueOf(theIngreso.getId())));
                    if(!"egreso".equals(theIngreso.getTipoComprobante())) {
                        Assert.isTrue(empresaContext.cobroRealizadoDao().count(FilterBuilder.filterEq(
                                "e.cuenta_id", theCxC.getId())) == 0,
                                "No se puede cancelar el CFDI por que la cuenta por cobrar ya posee cobros");
                        Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq(
                                "e.cuentadebito_id", theCxC.getId())) == 0,
                                "No se puede cancelar el CFDI por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
                    }else {
                        Assert.isTrue(empresaContext.cuentaPorCobrarDao().count(FilterBuilder.filterEq(
                                "e.cuentacredito_id", theCxC.getId())) == 0,
                                "No se puede cancelar el CFDI por que la cuenta por cobrar fué descontada de otra cuenta por cobrar, quítela primero");
                    }
                } else if("Cobro".equals(theIngreso.getTipoDocumento())) {
                    Assert.isTrue(empresaContext.cobroRealizadoDao().countRows(FilterBuilder.filterEq(
                            "e.ingreso_id", theIngreso.getId())) == 0,
                            "No se puede cancelar el CFDI por que ya fué cobrado");
                } else if("Pago".equals(theIngreso.getTipoDocumento())) {
                    Assert.isTrue(empresaContext.pagoRealizadoDao().countRows(FilterBuilder.filterEq(
                            "e.ingreso_id", theIngreso.getId())) == 0,
                            "No se puede cancelar el CFDI por que ya fué aplicado en devolución");
                } else if("CxP".equals(theIngreso.getTipoDocumento())) {
                    Assert.isTrue(empresaContext.cuentaPorPagarDao().countRows(FilterBuilder.filterEq(
                            "e.ingreso_id", theIngreso.getId())) == 0,
                            "No se puede cancelar el CFDI asociado a la nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
                    Assert.isTrue(!empresaContext.cuentaPorPagarDao().existsByIngreso(theIngreso.getId()),
                            "No se puede cancelar el CFDI asociado a la nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
                } else {
                    Assert.isTrue(false,
                            "El tipo de documento del cfdi emitido no es reconocido para bancos: " + theIngreso.getTipoDocumento());
                }
            }
        }

        // Builds an audit text of each changed field, for example "Status [Vigente->Cancelado]".
        StringBuilder sb = new StringBuilder();
        Query query = Query.update(getQueryContext().getEmpresaId(), "ingreso");
        if (Helper.isDiff(theIngreso.getStatus(), status)) {
            query.addValue("status", status);
            sb.append("Status [").append(StringUtils.trimToEmpty(theIngreso.getStatus())).append("->")
                    .append(status).append("]");
        }
        if (Helper.isDiff(theIngreso.getFechaCancelacion(), fechaCancelacion)) {
            query.addValue("fechaCancelacion", fechaCancelacion);
            if (sb.length() > 0) sb.append(", ");
            sb.append("Fecha Cancelación [").append(
                            theIngreso.getFechaCancelacion() != null ? FormatUtils.SimpleDateFormat
                                    .format(theIngreso.getFechaCancelacion()) : "")
                    .append("->")
                    .append(fechaCancelacion != null ? FormatUtils.SimpleDateFormat
                            .format(fechaCancelacion) : "").append("]");
        }

        //DOCUMENTOS QUE AFECTAN A BANCOS
        if(theCxC != null) {
            // The receivable follows the document: Cancelada on cancel, otherwise Por Descontar
            // for egreso and Por Cobrar for the rest. Both the receivable and the document's
            // statusbanco are written only when they differ.
            String statusCxC = "Cancelada";
            if(!"Cancelado".equals(status)) {//si no se está cancelando...
                statusCxC = "egreso".equals(theIngreso.getTipoComprobante()) ? "Por Descontar" : "Por Cobrar";
            }
            if(Helper.isDiff(theCxC.getStatus(), statusCxC)) {
                executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporcobrar")
                        .addValue("status", statusCxC)
                        .add(Restrictions.eq("id", theCxC.getId())));
            }
            if(Helper.isDiff(theIngreso.getStatusBanco(), statusCxC)) {
                query.addValue("statusbanco", statusCxC);
            }
        }

        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", id));
            executeUpdate(query);
        }

        // A cancelled payment document releases its payment rows and linked collections here,
        // whatever its previous status was.
        if("Cancelado".equals(status) && "Pago".equals(theIngreso.getCategoria())) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "pagoingreso")
                    .addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("ingreso_id", theIngreso.getId())));
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cobrorealizado")
                    .addValue("emitido_id", null)
                    .add(Restrictions.eq("emitido_id", theIngreso.getId())));
        }
        // Links are cleared, without reverting inventory movements, only on a change from Vigente
        // or En Proceso to Cancelado.
        if(("Vigente".equals(theIngreso.getStatus()) ||
                "En Proceso".equals(theIngreso.getStatus())) && "Cancelado".equals(status)) {
            clearCancelRelations(theIngreso, theCxC, fechaCancelacion, false);
        }

        // When anything changed, the audit log gets the serie and folio, or the UUID when both are
        // blank. Taxes are recalculated from the cancellation date when there is one.
        if(sb.length() > 0) {
            String eqClave = StringUtils.trimToEmpty(theIngreso.getSerie()) + StringUtils.trimToEmpty(theIngreso.getFolio());
            if(eqClave.length() == 0) eqClave = theIngreso.getUuid();
            globalContext.globalAuditoriaDao().registrar(getQueryContext().getEmpresaId(),
                    "CFDI", "Cambio", "EM/" + eqClave, null, sb.toString());

            //Recalcular impuestos
            if(fechaCancelacion != null) {
                empresaContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(fechaCancelacion),true);
            }
        }
    }

    /**
     * Flags a Vigente or Cancelado document as ignored or not. A document already accounted for
     * (contabilidad set) cannot change, and an unchanged flag writes nothing.
     */
    @Override
    public void setIgnorar(int ingresoId, boolean ignorar) {
        Assert.isTrue(ingresoId > 0, "El id es cero");
        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.notNull(theIngreso, "El ingreso no existe con el id proporcionado");
        Assert.isTrue("Vigente".equals(theIngreso.getStatus()) || "Cancelado".equals(theIngreso.getStatus()),
                "El status del CFDI debe ser vigente o cancelado");
        Assert.isNull(theIngreso.getContabilidad(),"El ingreso ya fue contabilizado");
        if (theIngreso.isIgnorar() != ignorar) {
            executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                            .addValue("ignorar", ignorar)
                            .add(Restrictions.eq("id", theIngreso.getId())));
        }
    }

    /**
     * Replaces or removes the addenda of a stamped document, both in extra.addenda and inside the
     * stored XML; a null addenda removes it. Nothing is written when there is neither an old nor a
     * new addenda, or when the new one equals the stored one. The XML is parsed with jsoup's XML
     * parser, rebuilt, saved back and refreshed in the file cache.
     */
    @Override
    public void setAddenda(int ingresoId, JSONObject addenda) {
        Assert.isTrue(ingresoId > 0, "El id es cero");
        IngresoDto theIngreso = getIngreso(FilterFactory.toList(
                FilterFactory.eq("e.id", ingresoId)));
        Assert.notNull(theIngreso, "El ingreso no existe con el id proporcionado");
        Assert.isTrue(theIngreso.getXmlId() > 0,"Solo se puede integrar addenda a CFDI's timbrados");

        JSONObject extraJson = ExtraJsonParser.parse(theIngreso.getExtra());
        boolean hasAnteriorAddenda = extraJson.has("addenda");
        if((hasAnteriorAddenda == false && addenda == null) ||
           (hasAnteriorAddenda == true && addenda != null &&
             Helper.isDiff(extraJson.getJSONObject("addenda"), addenda) == false)) {
            return; //NO HAY CAMBIOS
        }

        extraJson.remove("addenda");
        if(addenda != null) {//sólo al grabar
            extraJson.put("addenda", addenda);
        }

        //Actualizar en ingreso
        executeUpdate(Query.update(getQueryContext().getEmpresaId(), "ingreso")
                .addValue("extra", extraJson.toString())
                .add(Restrictions.eq("id", theIngreso.getId())));

        //Actualizar el XML
        ArchivoDto xmlDto = empresaContext.archivoDao().findArchivo(theIngreso.getXmlId());
        org.jsoup.nodes.Document htmlDoc;
        try(InputStream xmlReader = new ByteArrayInputStream(xmlDto.getContenido())) {
            htmlDoc = Jsoup.parse(xmlReader, "UTF-8",
                    "", org.jsoup.parser.Parser.xmlParser());
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            throw new RuntimeException(ioEx);
        }
        // jsoup selectors write namespace prefixes as prefix|tag, so this finds the cfdi:Addenda
        // element directly under cfdi:Comprobante.
        Element existingAddenda = htmlDoc.select("cfdi|Comprobante > cfdi|Addenda").first();
        if(existingAddenda != null) {
            existingAddenda.remove();
        }
        if(addenda != null) {//sólo al grabar
            Element addendaEle = htmlDoc.selectFirst("cfdi|Comprobante").appendElement("cfdi:Addenda");
            // The descriptor tree sits under v.eles, and each entry becomes one top-level child of
            // the addenda.
            JSONArray eles = addenda.getJSONObject("v").getJSONArray("eles");
            for(int w = 0; w < eles.length(); w++) {
                //Incorporar las propiedades de manera iterativa
                appendAddendaNode(addendaEle, eles.getJSONObject(w));
            }
        }

        byte[] bytes = htmlDoc.toString().getBytes(StandardCharsets.UTF_8);
        empresaContext.archivoDao().updateContenido(theIngreso.getXmlId(), bytes);
        //Write to file cache
        DocumentFileCache.writeXml(getQueryContext(), theIngreso.getXmlId());
    }
    /**
     * Agregar los nodos en la addenda ubicada como primer parámetro
     */
    private void appendAddendaNode(Element addenda, JSONObject eleDescriptor) {
        // In a descriptor, n is the element name and p its optional prefix. cv is required and
        // says whether v is the text content. atrs lists attributes, each with n, p and v, and
        // eles lists child descriptors, handled recursively. Example:
        // {"p":"x","n":"Pedido","cv":true,"v":"42"} appends <x:Pedido>42</x:Pedido>.
        Element newEle = addenda.appendElement(buildQualifiedName(eleDescriptor));
        if(eleDescriptor.getBoolean("cv")){
            newEle.text(eleDescriptor.getString("v"));
        }
        if(eleDescriptor.has("atrs")) {
            JSONArray jarray = eleDescriptor.getJSONArray("atrs");
            for(int w = 0; w < jarray.length(); w++) {
                JSONObject onAtr = jarray.getJSONObject(w);
                newEle.attr(buildQualifiedName(onAtr), onAtr.getString("v"));
            }
        }
        if(eleDescriptor.has("eles")) {
            JSONArray eles = eleDescriptor.getJSONArray("eles");
            for(int w = 0; w < eles.length(); w++) {
                //Incorporar las propiedades de manera iterativa
                appendAddendaNode(newEle, eles.getJSONObject(w));
            }
        }
    }

    /**
     * Returns p:n when a prefix is given and n alone otherwise. n is required, and getString
     * throws JSONException without it.
     */
    private String buildQualifiedName(JSONObject descriptor) {
        StringBuilder tempSB = new StringBuilder();
        if(descriptor.has("p")) {
            tempSB.append(descriptor.getString("p"));
            tempSB.append(":");
        }
        tempSB.append(descriptor.getString("n"));
        return tempSB.toString();
    }

    /**
     * Counts with the same joins and aliases as findIngresos (p, av, n, ori), so one filter list
     * serves both counting and listing.
     */
    @Override
    public int countIngresos(List<Filter> filterList) {
        Query query = Query.select(getQueryContext().getEmpresaId(), "ingreso as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as p", "p.id","e.persona_id")
                .leftJoin("agenteventas av", "av.id", "e.agenteventas_id")
                .leftJoin("nomina as n", "n.id", "e.nomina_id")
                .leftJoin("ingreso as ori", "ori.id", "e.origen_id");
        applyFilters(query, filterList);
        return queryInt(query);
    }

	/*
	 * Read-only queries over income vouchers (ingreso), their line items and related CFDI. Each finder
	 * builds a query on the current schema and applies caller filters and orders after the joins, so
	 * filters may refer to any joined alias.
	 */
	//FIND
	@Override
	public List<IngresoDto> findIngresos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		// Projection aliases name the IngresoDto properties read by IngresoRowMapper. origen is
		// the origin's serie and folio joined together, or null without an origin. personaId,
		// agenteVentasId, nominaId and origenId come from the joined rows. Callers in this class
		// pass -1 for both paging arguments.
		Query query = Query.select(this.getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.modalidad"))
						.add(Projections.property("e.sucursal_id", "sucursalId"))
						.add(Projections.property("e.domicilio_id", "domicilioId"))
						.add(Projections.property("e.categoria"))
						.add(Projections.property("e.status"))
						.add(Projections.property("e.fechaExpedicion"))
						.add(Projections.property("e.fechaCancelacion"))
						.add(Projections.property("e.serie"))
						.add(Projections.property("e.folio"))
						.add(Projections.property("e.formaPago"))
						.add(Projections.property("e.condicionesPago"))
						.add(Projections.property("e.tipoComprobante"))
						.add(Projections.property("e.exportacion"))
						.add(Projections.property("e.metodoPago"))
						.add(Projections.property("e.cuentaPago"))
						.add(Projections.property("e.lugarExpedicion"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.motivoDescuento"))
						.add(Projections.property("e.moneda"))
						.add(Projections.property("e.tipoCambio"))
						.add(Projections.property("e.subtotal"))
						.add(Projections.property("e.total"))
						.add(Projections.property("e.totalLetra"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.xml_id", "xmlId"))
						.add(Projections.property("e.cancelacion_id", "cancelacionId"))
						.add(Projections.property("e.uuid"))
						.add(Projections.property("e.importado"))
						.add(Projections.property("e.ignorar"))
						.add(Projections.property("e.enviado"))
						.add(Projections.property("e.enviadocancelacion"))
						.add(Projections.property("e.folioscfdi_id", "foliosCfdiId"))
						.add(Projections.property("e.certificadoEmisor"))
						.add(Projections.property("e.donataria_id", "donatariaId"))
						.add(Projections.property("e.donatariaobjetosocial_id", "donatariaObjetoSocialId"))
						.add(Projections.property("ori.id", "origenId"))
						.add(Projections.property("e.confirmacion"))
						.add(Projections.property("e.uso"))
						.add(Projections.free("case when e.origen_id is not null then (ori.serie || ori.folio) else null end", "origen"))
						.add(Projections.property("p.id", "personaId"))
						.add(Projections.property("p.nombre", "personaNombre"))
						.add(Projections.property("p.rfc", "personaRfc"))
						.add(Projections.property("av.id", "agenteVentasId"))
						.add(Projections.property("av.nombre", "agenteVentas"))
						.add(Projections.property("n.id", "nominaId"))
						.add(Projections.property("n.fechapago", "nominaFechaPago"))
						.add(Projections.property("n.fechainicialpago", "nominaFechaInicialPago"))
						.add(Projections.property("n.fechafinalpago", "nominaFechaFinalPago"))
						.add(Projections.property("n.diaspagados", "nominaDiasPagados"))
						.add(Projections.property("n.registropatronal", "nominaRegistroPatronal"))
						.add(Projections.property("e.contabilidad"))
						.add(Projections.property("e.statusbanco"))
						.add(Projections.property("e.tipodocumento"))
						.add(Projections.property("e.extra", "extra")))
				.leftJoin("persona as p", "p.id", "e.persona_id")
				.leftJoin("agenteventas av", "av.id", "e.agenteventas_id")
				.leftJoin("nomina as n", "n.id", "e.nomina_id")
				.leftJoin("ingreso as ori", "ori.id", "e.origen_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		// Filters and orders are applied after the joins, so they may use any of the aliases e, p,
		// av, n and ori.
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		return queryList(query, new IngresoRowMapper());
	}

	/**
	 * Returns the single record that matches the filters and throws IllegalArgumentException for
	 * none or for more than one. Many methods here rely on this rather than checking for null.
	 */
	public IngresoDto getIngreso(List<Filter> filters) {
		List<IngresoDto> list = this.findIngresos(filters, null, -1, -1);
		if(list.size() == 0) {
			Assert.isTrue(false, "No existe el comprobante de ingreso con los filtros especificados");
		}else if(list.size() > 1) {
			Assert.isTrue(false, "Existe mas de un comprobante de ingreso con los filtros especificados");
		}
		return list.get(0);
	}

	@Override
	public List<PartidaIngresoDto> findPartidasByIngreso(int ingresoId) {
		// Returns every partida of one record in id order, which is the order buildComprobante and
		// timbrar place in the context.
		return this.findPartidaIngresos(FilterBuilder.filterEq("e.ingreso_id", ingresoId), Order.toList(Order.asc("e.id")), -1, -1);
	}

	@Override
	public int countPartidas(List<Filter> filters) {
		// The parent ingreso is joined as alias in, so filters may restrict on its columns.
		Query query = Query.select(this.getQueryContext().getSchema(), "partidaingreso as e")
				.setProjection(Projections.count("e.*"))
				.leftJoin("ingreso as in", "in.id", "e.ingreso_id");
		this.applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
		public List<PartidaIngresoDto> findPartidaIngresos(List<Filter> filters, List<Order> orders, int pageSize,
		int pageNumber) {
		// inmuebleId and inmueblePredial are read from the joined property row, so a partida shows
		// no property when no property row matches its link.
		Query query = Query.select(this.getQueryContext().getSchema(), "partidaingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.ingreso_id", "ingresoId"))
						.add(Projections.property("e.codigosat"))
						.add(Projections.property("e.unidadsat"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.codigo"))
						.add(Projections.property("e.unidad"))
						.add(Projections.property("e.descripcion"))
						.add(Projections.property("e.comentarios"))
						.add(Projections.property("e.costoUnitario"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.importe"))
						.add(Projections.property("e.objetoimpuesto"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.iedu_id", "ieduId"))
						.add(Projections.property("inmu.id", "inmuebleId"))
						.add(Projections.property("inmu.predial", "inmueblePredial"))
						.add(Projections.property("e.movimiento_id", "movimientoId"))
						.add(Projections.property("e.virtual_id", "virtualId")))
				.leftJoin("inmueble as inmu", "inmu.id", "e.inmueble_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		return queryList(query, new PartidaRowMapper());
	}

	@Override
	public List<PartidaIngresoDto> findPartidaIngresosWithIngreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		// Adds the parent record's status, expedition date, serie, folio, UUID and totals, and its
		// client (aliases ing and p), to each partida, mapped with PartidaIngresoRowMapper.
		Query query = Query.select(this.getQueryContext().getSchema(), "partidaingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.ingreso_id", "ingresoId"))
						.add(Projections.property("e.codigosat"))
						.add(Projections.property("e.unidadsat"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.codigo"))
						.add(Projections.property("e.unidad"))
						.add(Projections.property("e.descripcion"))
						.add(Projections.property("e.comentarios"))
						.add(Projections.property("e.costoUnitario"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.importe"))
						.add(Projections.property("e.objetoimpuesto"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.iedu_id", "ieduId"))
						.add(Projections.property("inmu.id", "inmuebleId"))
						.add(Projections.property("inmu.predial", "inmueblePredial"))
						.add(Projections.property("e.movimiento_id", "movimientoId"))
						.add(Projections.property("e.virtual_id", "virtualId"))

						.add(Projections.property("ing.status"))
						.add(Projections.property("ing.fechaExpedicion"))
						.add(Projections.property("ing.serie"))
						.add(Projections.property("ing.folio"))
						.add(Projections.property("ing.uuid"))
						.add(Projections.property("ing.subtotal"))
						.add(Projections.property("ing.total"))

						.add(Projections.property("p.id", "personaId"))
						.add(Projections.property("p.nombre", "personaNombre"))
						.add(Projections.property("p.rfc", "personaRfc"))
				)
				.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
				.leftJoin("persona as p", "p.id", "ing.persona_id")
				.leftJoin("inmueble as inmu", "inmu.id", "e.inmueble_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		return queryList(query, new PartidaIngresoRowMapper());
	}

	@Override
	public List<CfdiRelacionadoDto> findCfdiRelacionadosByOrigen(int origenId) {
		// Returns the outgoing links of one record, in id order, without the origin join.
		return this.findCfdiRelacionados(FilterFactory.toList(FilterFactory.eq("e.origen_id", origenId)) , false);
	}

	@Override
	public List<CfdiRelacionadoDto> findCfdiRelacionados(List<Filter> filters, boolean includeOrigen) {
		// destinoId and the destination's date, serie plus folio and status come from the joined
		// row, so a link stored without destino_id reads with them empty. The UUID is returned
		// upper-cased. Rows come in id order, and includeOrigen adds the origin join as alias ori
		// for filters.
		Query query = Query.select(this.getQueryContext().getSchema(), "cfdirelacionadoingreso as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.tiporelacion"))
						.add(Projections.property("e.grupo"))
						.add(Projections.property("e.origen_id", "origenId"))
						.add(Projections.property("des.id", "destinoId"))
						.add(Projections.property("des.fechaexpedicion", "destinoFechaExpedicion"))
						.add(Projections.free("des.serie || des.folio", "destinoSerieFolio"))
						.add(Projections.property("des.status", "destinoStatus"))
						.add(Projections.free("upper(e.destinouuid)", "destinouuid")))
				.leftJoin("ingreso as des", "des.id", "e.destino_id")
				.orderAsc("e.id"); 

		if(includeOrigen)
			query.leftJoin("ingreso as ori", "ori.id", "e.origen_id");
		this.applyFilters(query, filters);
		return queryList(query, new CfdiRelacionadoRowMapper());
	}

	@Override
	public List<String> findSeries(String categoria) {
		// Returns the distinct non-null series in sorted order, optionally for one category. An
		// empty serie is appended at the end when none is present, so ["A","B"] becomes
		// ["A","B",""].
		Query query = Query.select(this.getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.distinct("e.serie"))
				.add(Restrictions.isNotNull("e.serie"))
				.orderAsc("e.serie");
		if(categoria != null)
			query.add(Restrictions.eq("e.categoria", categoria));
		
		List<String> result = this.queryStrings(query);
		if(!result.contains(""))
			result.add("");
		
		return result;
	}

	@Override
	public List<String> findCondicionesPago(String categoria) {
		// Returns the distinct non-null payment conditions in order, optionally for one category,
		// read through ClienteNameMapper.
		Query query = Query.select(this.getQueryContext().getSchema(), "ingreso")
				.setProjection(Projections.distinct("condicionesPago"))
				.add(Restrictions.isNotNull("condicionesPago"))
				.orderAsc("condicionesPago");
		if(categoria != null)
			query.add(Restrictions.eq("categoria", categoria));
		return this.queryList(query , new ClienteNameMapper());
	}

	@Override
	public List<CfdiStatusDto> findStatusByFechaExpedicion(Date fromDate, Date toDate) {
		// Returns id, client RFC, status, UUID and total of Vigente or Cancelado records with
		// modalidad CFDI, CFDI 3.3 or CFDI 4.0, expedited between the two dates. Drafts and other
		// statuses are left out.
		Query query = Query.select(getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.createList()
					.add(Projections.property("e.id"))
					.add(Projections.property("p.rfc"))
					.add(Projections.property("e.status"))
					.add(Projections.property("e.uuid"))
					.add(Projections.property("e.total"))
					)
				.add(Restrictions.bw("e.fechaexpedicion", fromDate, toDate))
				.add(Restrictions.in("e.status", "Vigente", "Cancelado"))
				.add(Restrictions.in("e.modalidad", "CFDI", "CFDI 3.3", "CFDI 4.0" ))
				.leftJoin("persona as p", "p.id", "e.persona_id");
		return queryList(query, new CfdiStatusRowMapper());
	}

	@Override
	public List<CfdiStatusDto> findStatusByUuids(List<String> uuids) {
		// Uses the same columns and the same status and modalidad limits as
		// findStatusByFechaExpedicion, selecting by UUID instead. The match is exact, so UUIDs
		// should be upper-case as stored.
		Query query = Query.select(getQueryContext().getSchema(), "ingreso as e")
				.setProjection(Projections.createList()
					.add(Projections.property("e.id"))
					.add(Projections.property("p.rfc"))
					.add(Projections.property("e.status"))
					.add(Projections.property("e.uuid"))
					.add(Projections.property("e.total"))
					)
				.add(Restrictions.in("e.uuid", uuids))
				.add(Restrictions.in("e.status", "Vigente", "Cancelado"))
				.add(Restrictions.in("e.modalidad", "CFDI", "CFDI 3.3", "CFDI 4.0" ))
				.leftJoin("persona as p", "p.id", "e.persona_id");
		return queryList(query, new CfdiStatusRowMapper());
	}

	/**
	 * Untyped entry point to getIngreso. The raw list must hold Filter objects, and the same
	 * exactly-one rule applies.
	 */
	@Override
	public Object findIngresoObject(List filters) {
		return getIngreso(filters);
	}
}
