/*
 * Stores and manages issued CFDI invoices ("ingreso" rows) in the current company's schema, along
 * with their line items, related-CFDI links, payments and payroll links. A pending invoice is
 * created or edited here, gets its folio from a folio range, and is later stamped, either by
 * building and signing the XML in loadXmlDto or by accepting an externally stamped file in
 * saveXml. After stamping the status becomes Vigente. Cancellation goes through setFlags, which
 * either cancels at once or leaves the invoice "En Proceso", and setDate, which records later
 * status changes and undoes banking and inventory links. Every table id comes from the shared
 * ingreso_sequence, folio counters are kept in step through foliosCfdiDao, and the "__5003__"
 * tax-key configuration is refreshed on create, import, edit and delete.
 */
package com.belnovio.cofac.dao;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.cofac.cfdi.CfdiMapper;
import com.belnovio.cofac.facade2.UploadedFile;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.facade.reports.IncomeReport;
import com.belnovio.cofac.facade.reports.IncomeExpenseReport;
import com.belnovio.cofac.facade.reports.CancellationReceiptReport;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.exception.CodedException;
import com.belnovio.cofac.config.IncomeDao;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.dao.base.ProjectedCatalogDao;
import com.belnovio.cofac.mapping.empresa.PartidaIngresoRowMapper;
import com.belnovio.cofac.mapping.empresa.PartidaIngresoTerceroRowMapper;
import com.belnovio.cofac.dao.mapping.empresa.CfdiRelacionadoRowMapper;
import com.belnovio.cofac.mapping.clientes.CfdiStatusRowMapper;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.empresa.support.extra.CancelacionExtra;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.annotations.QuerierJdbc;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each query below passes getConnectionProvider().getEmpresaId(), so it runs against the current
 * company's tables. Because withPersist is false, the writes this class makes itself are
 * hand-built insert, update and delete queries sent through executeUpdate2.
 */
@QuerierJdbc(withPersist = false, schemaFunc = "getEmpresaSchema")
public abstract class IngresoService extends ProjectedCatalogDao<IngresoDto> implements IncomeDao {

    /**
     * Cross-company services: mail, the global postal-code and currency catalogs, the global
     * generated-CFDI registry, the audit log, the fake stamper/canceller and the web service that
     * returns cancellation receipts.
     */
    @Autowired
    private GlobalDataContext globalContext;
    /**
     * Per-company DAOs for clients, folio ranges, configuration keys, files, payroll, inventory,
     * receivables and payments, all used alongside this class's own queries.
     */
    @Autowired
    private EmpresaDataContext empresaContext;
    /**
     * Report engines; findXml and findPdf use the FOP service and findAcuse uses the Jasper
     * service to render PDF bytes.
     */
    @Autowired
    private ReportContext reportContext;
    /**
     * Stamping service: stampCfdi is called in loadXmlDto when the test flag is off, and
     * cancelCfdi is called in setFlags for real cancellations.
     */
    @Autowired
    private AppService timbrador;

    @Override
    public boolean existsByFields(String rfc, String serie, String folio) {
        Query query = Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e").setProjection(Projections.count("*"))
                .add(Restrictions.eq("p.rfc", rfc)).add(Restrictions.eq("e.folio", folio)).leftJoin("persona as p", "p.id",
                        "e.persona_id");
        if (StringUtils.isNotBlank(serie)) {
            query.add(Restrictions.eq("e.serie", serie));
        }
        return queryInt(query) > 0;
    }

    @Override
    public boolean existsByUuid(String uuid) {
        // An empty or blank UUID is rejected with IllegalArgumentException before any query runs.
        // The match is exact, so callers such as createFromBilling upper-case the UUID first to
        // line up with stored values.
        org.springframework.util.Assert.hasText(uuid, "El UUID es inválido");
        return queryInt(Query.select(getConnectionProvider().getEmpresaId(), "ingreso").setProjection(Projections.count("*"))
                .add(Restrictions.eq("uuid", uuid))) > 0;
    }

    @Override
    public int countByUuid(String serie) {
        // Returns the highest numeric folio in the serie, not a count: regexp_replace removes
        // every non-digit and the rest is cast to integer. For example, folios "A12" and "15"
        // become 12 and 15, so the result is 15. The serie is trimmed to "" when null, and rows
        // with an empty folio are skipped.
        return queryInt(Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e")
                .setProjection(Projections.sql("max(regexp_replace(e.folio, '\\D', '', 'g')::integer)", "max"))
                .add(Restrictions.eq("e.serie", StringUtils.trimToEmpty(serie)))
                .add(Restrictions.sql("length(e.folio) > 0")));
    }

    @Override
    public int saveWithDetails(IngresoDto ingreso, List<PartidaIngresoDto> detalles, List<CfdiRelacionadoDto> relaciones) {
        org.springframework.util.Assert.notNull(ingreso, "El dto es inválido");
        org.springframework.util.Assert.notEmpty(detalles, "No existen partidas");
        // Only the two CFDI versions built by this class are accepted. The same rule is enforced
        // again in updateWithDetails.
        org.springframework.util.Assert.isTrue("CFDI 3.3".equals(ingreso.getModalidad()) || "CFDI 4.0".equals(ingreso.getModalidad()),
                "Solo CFDI 3.3 y 4.0 son soportados");

        PersonaDto persona = empresaContext.personaDao().findOne(FilterBuilders.byId(ingreso.getPersonaId()));
        org.springframework.util.Assert.notNull(persona, "El cliente no existe con el id proporcionado");

        // Configuration key "__297__" holds a JSON object whose keys are parsed as persona ids;
        // creating an invoice for any listed client is refused. A non-numeric key would make
        // Integer.parseInt throw NumberFormatException.
        JSONObject cfg = empresaContext.configuracionDao().getJsonObject("__297__");
        if (cfg.length() > 0) {
            org.springframework.util.Assert.isTrue(
                    !cfg.keySet().stream().map(Integer::parseInt).collect(Collectors.toList()).contains(persona.getId()),
                    "No está permitido crear CFDI's al cliente indicado");
        }

        org.springframework.util.Assert.hasText(ingreso.getUso(), "El uso para el cliente es requerido");

        // Each related CFDI needs a unique destination id, a relation type, a group above zero and
        // a UUID, and its destination must match exactly one invoice row by id. For example, two
        // entries both pointing at id 55 fail the duplicate check on the second entry.
        if (relaciones != null && relaciones.size() > 0) {
            Set<Integer> ids = new HashSet<>();
            for (CfdiRelacionadoDto r : relaciones) {
                org.springframework.util.Assert.isTrue(!ids.contains(r.getDestinoId()), "Algun CFDI relacionado está duplicado");
                ids.add(r.getDestinoId());
                org.springframework.util.Assert.hasText(r.getTipoRelacion(), "El tipo de relación es inválido");
                org.springframework.util.Assert.isTrue(r.getGrupo() > 0, "El grupo del cfdi relacionado es inválido");
                org.springframework.util.Assert.isTrue(r.getDestinoId() > 0, "El id del cfdi relacionado es inválido");
                org.springframework.util.Assert.hasText(r.getDestinoUuid(), "El UUID del cfdi relacionado es inválido");
                org.springframework.util.Assert.isTrue(
                        getCount(CollectionUtils.toList(FilterFactory.eq("e.id", r.getDestinoId()))) == 1,
                        "Algún CFDI emitido relacionado no existe con el ID proporcionado");
            }
        }

        // The categories collected here limit the duplicate-folio check below. A "Global" invoice
        // shares the Factura folio range, so it is checked against both Global and Factura rows.
        List<String> cats = new ArrayList<>();
        cats.add(ingreso.getCategoria());

        FoliosCfdiDto fol;
        // A Global invoice takes its folio range from the Factura category with the same serie;
        // other categories use their own range. A missing range stops creation with a message
        // asking for a new range.
        if ("Global".equals(ingreso.getCategoria())) {
            cats.add("Factura");
            fol = empresaContext.foliosCfdiDao().findFolioByKeys("Factura", ingreso.getSerie());
        } else {
            fol = empresaContext.foliosCfdiDao().findFolioByKeys(ingreso.getCategoria(), ingreso.getSerie());
        }

        org.springframework.util.Assert.notNull(fol,
                "No existen folios disponibles para la serie indicada (" + "'" + ingreso.getSerie() + "'), agregue un nuevo rango");

        String folio = "";
        // A range whose last used folio is 0 has never been used, so it starts at folioInicial.
        // For example, inicial 100 with last used 0 gives "100", and last used 105 gives "106".
        if (fol.getUltimoFolioUsado() == 0) {
            folio = Integer.toString(fol.getFolioInicial());
        } else {
            folio = Integer.toString(fol.getUltimoFolioUsado() + 1);
        }

        // Rejects the folio if a non-imported CFDI with the same categories, serie and folio
        // already exists. Imported rows are excluded, so an imported document can carry a number
        // this range will also hand out.
        if (queryInt(Query.select(getConnectionProvider().getEmpresaId(), "ingreso").setProjection(Projections.count("*"))
                .add(Restrictions.in("modalidad", new Object[] {"CFDI", "CFDI 3.3", "CFDI 4.0"})).add(Restrictions.in("categoria", cats)).add(Restrictions.eq("serie",
                ingreso.getSerie())).add(Restrictions.eq("folio", folio)).add(Restrictions.eq("importado", Boolean.FALSE))) > 0) {
            org.springframework.util.Assert.isTrue(false, "Ya existe el comprobante de categoria '" + ingreso.getCategoria() + "'" + " para " +
                    "la " +
                    "serie: " + "'" + ingreso.getSerie() + "' y el folio: " + folio + ", actualize el número de folio");
        }

        // Milliseconds are cleared so the stored time matches second-precision values and the
        // exact-timestamp check below compares like with like.
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(ingreso.getFechaExpedicion());
        calendar.set(Calendar.MILLISECOND, 0);
        ingreso.setFechaExpedicion(calendar.getTime());

        // Only one invoice per client per expedition second is allowed. Two invoices to the same
        // client at 10:00:05 are rejected even when their milliseconds differ, since those were
        // zeroed above.
        if (queryInt(Query.select(getConnectionProvider().getEmpresaId(), "ingreso").setProjection(Projections.count("*"))
                .add(Restrictions.eq("persona_id", persona.getId())).add(Restrictions.eq("fechaExpedicion", ingreso.getFechaExpedicion()))) > 0) {
            org.springframework.util.Assert.isTrue(false, "Ya existe el comprobante para el cliente: " + "'" + persona.getNombre() + "'" +
                    " con fecha de expedicion" + ": " + FormatUtils.FullDateTimeSecsFormat.format(ingreso.getFechaExpedicion()) +
                    ", modifique la fecha de " +
                    "expedición");
        }

        SucursalDto sucursal = null;
        if (ingreso.getSucursalId() > 0) {
            sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getSucursalId())));
            org.springframework.util.Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
        }

        // The place of issue is the branch's postal code when a branch is given; otherwise it is
        // configuration key "__016__". Either way the code must appear exactly once in the global
        // postal-code catalog.
        String postalCode = sucursal != null ? sucursal.getCodigoPostal() : empresaContext.configuracionDao().getString("__016__");
        org.springframework.util.Assert.isTrue(globalContext.globalCodigoPostalDao().count(CollectionUtils.toList(FilterFactory.eq("e" +
                ".codigo", postalCode))) == 1, "El código postal '" + postalCode + "' no se encuentra en el catálogo del SAT");

        DomicilioFiscalDto domicilio = null;
        if (ingreso.getDomicilioId() > 0) {
            domicilio = empresaContext.personaDao().findDomicilio(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getDomicilioId())));
            org.springframework.util.Assert.notNull(domicilio, "El domicilio del cliente no existe con el id especificado");
        }

        DonatariaDto donataria = null;
        DonatariaObjetoSocialDto donat = null;
        // A donation invoice may only reference the currently active donee returned by
        // getDefaultDonee, and it must also name an existing social-object record.
        if (ingreso.getDonatariaId() > 0) {
            donataria = empresaContext.donatariaDao().getDefaultDonee();
            org.springframework.util.Assert.notNull(donataria, "La factura tiene indicada una donataria pero no existe una activa");
            org.springframework.util.Assert.isTrue(ingreso.getDonatariaId() == donataria.getId(),
                    "La donataria indicada en la factura no es la activa");
            donat = empresaContext.donatariaDao().findSocialObject(ingreso.getDonatariaObjetoSocialId());
            org.springframework.util.Assert.notNull(donat, "La factura tiene indicada una donataria pero no un objeto social");
        }

        NominaDto nomina = null;
        if (ingreso.getNominaId() > 0) {
            nomina = empresaContext.nominaDao().getOneById(ingreso.getNominaId());
            org.springframework.util.Assert.notNull(nomina, "La factura tiene indicada una nómina pero no se encontro el registro");
        }

        // Each item needs SAT product and unit keys, plus objetoImpuesto under CFDI 4.0. Optional
        // property, IEDU and third-party references are checked for existence so the inserts below
        // never store a dangling id.
        for (PartidaIngresoDto det : detalles) {
            org.springframework.util.Assert.hasText(det.getCodigoSat(), "La clave del producto o servicio del catálogo del SAT es requerida");
            org.springframework.util.Assert.hasText(det.getUnidadSat(), "La clave de la unidad de medida del catálogo del SAT es requerida");
            if ("CFDI 4.0".equals(ingreso.getModalidad())) {
                org.springframework.util.Assert.hasText(det.getObjetoImpuesto(), "El obejto de impuesto es requerido para CFDI 4.0");
            }
            if (det.getInmuebleId() > 0) {
                org.springframework.util.Assert.notNull(empresaContext.inmuebleDao().findProperty(det.getInmuebleId()),
                        "El inmueble no existe con el id proporcionado");
            }
            if (det.getIeduDto() != null) {
                IeduDto obj = det.getIeduDto();
                // The IEDU data must be new (id 0) because the insert loop creates a fresh iedu
                // row for it. A null CURP has length 0 and fails the 18-character rule.
                org.springframework.util.Assert.isTrue(obj.getId() == 0, "El id del comprobante IEDU no es cero");
                org.springframework.util.Assert.hasText(obj.getAlumno(), "El nombre del alumno es inválido");
                org.springframework.util.Assert.isTrue(StringUtils.length(obj.getCurp()) == 18, "El CURP no es de 18 dígitos");
                org.springframework.util.Assert.hasText(obj.getNivelEducativo(), "El nivel educativo del alumno es inválido");
                org.springframework.util.Assert.hasText(obj.getRvoe(), "La clave RVOE es inválida");
            }
            // A third party needs an existing persona, a tax regime and an existing domicile. The
            // domicile id is looked up even when 0, so a missing domicile fails here.
            if (det.getTerceroId() > 0) {
                PersonaDto tercero = empresaContext.personaDao().findOne(Filters.on().id(det.getTerceroId()).get());
                org.springframework.util.Assert.notNull(tercero, "El tercero no existe con el id especificado");
                org.springframework.util.Assert.isTrue(StringUtils.isNotBlank(det.getTerceroRegimenFiscal()),
                        "El régimen fiscal del tercero es requerido");
                DomicilioFiscalDto terceroDom = empresaContext.personaDao().findDomicilio(Filters.on().id(det.getTerceroDomicilioId()).get());
                org.springframework.util.Assert.notNull(terceroDom, "El domicilio del tercero no existe con el id especificado");
            }
        }

        AgenteVentasDto agenteVentas = null;
        if (ingreso.getAgenteVentasId() > 0) {
            agenteVentas = empresaContext.agenteVentasDao().findOne(FilterBuilders.byId(ingreso.getAgenteVentasId()));
            org.springframework.util.Assert.notNull(agenteVentas, "El agente de ventas no existe con el id proporcionado");
        }

        // extra is the invoice's JSON payload. "rf" is required for every invoice, and CFDI 4.0
        // also requires a client domicile, an exportacion value and "rf_rec" in extra.
        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        org.springframework.util.Assert.isTrue(extra.has("rf"), "El régimen fiscal no ha sido proporcionado");
        if ("CFDI 4.0".equals(ingreso.getModalidad())) {
            org.springframework.util.Assert.isTrue(domicilio != null, "El domicilio del cliente es requerida para el CFDI 4.0");
            org.springframework.util.Assert.hasText(ingreso.getExportacion(), "La exportación es requerida para el CFDI 4.0");
            org.springframework.util.Assert.isTrue(extra.has("rf_rec"), "El régimen fiscal del cliente es requerido para el CFDI 4.0");
        }

        // The id is drawn from ingreso_sequence, the same sequence used below for item, relation,
        // payment and movement ids, so ids are unique across all these tables.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

        // The header is inserted as Pendiente with no uuid, xml_id or certificate; loadXmlDto or
        // saveXml later fill those in. folioscfdi_id records the range the folio came from, which
        // updateWithDetails and deleteIncome use when rolling the range back.
        executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "ingreso")
                .addValue("id", id)
                .addValue("modalidad", ingreso.getModalidad())
                .addValue("sucursal_id", sucursal != null ? sucursal.getId() : null)
                .addValue("persona_id", persona.getId())
                .addValue("domicilio_id", domicilio != null ? domicilio.getId() : null)
                .addValue("agenteventas_id", agenteVentas != null ? agenteVentas.getId() : null)
                .addValue("uso", ingreso.getUso())
                .addValue("categoria", ingreso.getCategoria())
                .addValue("status", "Pendiente")
                .addValue("fechaExpedicion", ingreso.getFechaExpedicion())
                .addValue("fechaCancelacion", null)
                .addValue("serie", ingreso.getSerie())
                .addValue("folio", folio)
                .addValue("formaPago", ingreso.getFormaPago())
                .addValue("condicionesPago", StringUtils.trimToNull(ingreso.getCondicionesPago()))
                .addValue("tipoComprobante", ingreso.getTipoComprobante())
                .addValue("exportacion", ingreso.getExportacion())
                .addValue("metodoPago", ingreso.getMetodoPago())
                .addValue("cuentaPago", StringUtils.trimToNull(ingreso.getCuentaPago()))
                .addValue("lugarExpedicion", postalCode)
                .addValue("descuento", ingreso.getDescuento())
                .addValue("motivoDescuento", StringUtils.trimToEmpty(ingreso.getMotivoDescuento()))
                .addValue("moneda", ingreso.getMoneda())
                .addValue("tipoCambio", ingreso.getTipoCambio())
                .addValue("subtotal", ingreso.getSubtotal())
                .addValue("total", ingreso.getTotal())
                .addValue("totalLetra", ingreso.getTotalLetra())
                .addValue("confirmacion", StringUtils.trimToNull(ingreso.getConfirmacion()))
                .addCastValue("impuestos", "jsonb", StringUtils.trimToNull(ingreso.getImpuestos()))
                .addValue("xml_id", null)
                .addValue("uuid", null)
                .addValue("importado", Boolean.FALSE)
                .addValue("ignorar", Boolean.FALSE)
                .addValue("enviado", null)
                .addValue("enviadocancelacion", null)
                .addValue("folioscfdi_id", fol.getId())
                .addValue("certificadoemisor", null)
                .addValue("donataria_id", donataria != null ? donataria.getId() : null)
                .addValue("donatariaobjetosocial_id", donat != null ? donat.getId() : null)
                .addValue("origen_id", null)
                .addValue("nomina_id", nomina != null ? nomina.getId() : null)
                .addValue("contabilidad", null)
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .addValue("fechacompletado", null)
                .addCastValue("extra", "jsonb", extra.toString()));

        // Each item's IEDU record is created first so its id can be stored in the item row.
        // Third-party columns are written only when terceroId is positive.
        for (PartidaIngresoDto det : detalles) {
            int ieduId = 0;
            if (det.getIeduDto() != null) {
                ieduId = empresaContext.ieduDao().create(det.getIeduDto());
            }
            int detid = queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

            executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "partidaingreso")
                    .addValue("id", detid)
                    .addValue("codigosat", StringUtils.trimToNull(det.getCodigoSat()))
                    .addValue("unidadsat", StringUtils.trimToNull(det.getUnidadSat()))
                    .addValue("cantidad", det.getCantidad())
                    .addValue("codigo", det.getCodigo())
                    .addValue("unidad", det.getUnidad())
                    .addValue("descripcion", det.getDescripcion())
                    .addValue("comentarios", det.getComentarios())
                    .addValue("costoUnitario", det.getCostoUnitario())
                    .addValue("importe", det.getImporte())
                    .addValue("descuento", det.getDescuento())
                    .addValue("objetoimpuesto", StringUtils.trimToNull(det.getObjetoImpuesto()))
                    .addCastValue("impuestos", "jsonb", det.getImpuestos())
                    .addValue("ingreso_id", id)
                    .addValue("inmueble_id", det.getInmuebleId() > 0 ? det.getInmuebleId() : null)
                    .addValue("iedu_id", ieduId > 0 ? ieduId : null)
                    .addValue("tercero_id", det.getTerceroId() > 0 ? det.getTerceroId() : null)
                    .addValue("terceroregimenfiscal", det.getTerceroId() > 0 ? det.getTerceroRegimenFiscal() : null)
                    .addValue("tercerodomicilio_id", det.getTerceroId() > 0 ? det.getTerceroDomicilioId() : null)
                    .addValue("movimiento_id", null)
                    .addValue("virtual_id", null));
        }

        // Related-CFDI rows point from the new invoice (origen_id) to the validated destinations.
        if (relaciones != null && relaciones.size() > 0) {
            for (CfdiRelacionadoDto r : relaciones) {
                int cfd_id =
                        queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

                executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso")
                        .addValue("id", cfd_id)
                        .addValue("tiporelacion", r.getTipoRelacion())
                        .addValue("grupo", r.getGrupo())
                        .addValue("origen_id", id)
                        .addValue("destino_id", r.getDestinoId())
                        .addValue("destinouuid", r.getDestinoUuid()));
            }
        }

        // The chosen uso becomes the client's default only when the client has none, so an
        // existing default is never overwritten.
        if (StringUtils.isBlank(persona.getUsoPredeterminado())) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "persona")
                    .addValue("usopredeterminado", ingreso.getUso())
                    .add(Restrictions.eq("id", persona.getId())));
        }

        // The range's last used folio is advanced to the folio just assigned, so the next call to
        // this method gets the following number.
        empresaContext.foliosCfdiDao().setFolioRange(fol.getId(), Integer.parseInt(folio));
        // Passes this invoice's tax JSON to impuestoDao under key "__5003__". deleteIncome later
        // rebuilds that same key from every stored invoice.
        empresaContext.impuestoDao().saveConfigKeys("__5003__", ingreso.getImpuestos());

        return id;
    }

    @Override
    public int createFromBilling(FacturacionIngresoDto ingresoFacturado) {
        org.springframework.util.Assert.notNull(ingresoFacturado, "El dto es inválido");

        // The UUID is upper-cased before the duplicate check so "abc…" and "ABC…" count as the
        // same document.
        ingresoFacturado.setUuid(StringUtils.upperCase(ingresoFacturado.getUuid()));

        if (existsByUuid(ingresoFacturado.getUuid())) {
            throw new SatGeneralError(
                    "El comprobante con el UUID " + "'" + ingresoFacturado.getUuid() + "'" + " del contribuyente '" + ingresoFacturado.getEmisor()
                            .getNombre() + "' ya fue cargada");
        }

        // Every payment movement must reference an invoice UUID already stored; this runs before
        // any write, so the movement insert loop below always finds its origin.
        if (ingresoFacturado.getPagos() != null) {
            for (PagoIngresoDto pag : ingresoFacturado.getPagos()) {
                if (pag.getMovs() != null) {
                    for (MovimientoPagoIngresoDto mov : pag.getMovs()) {
                        if (!existsByUuid(mov.getIngresoUuid())) {
                            throw new CodedException("El CFDI asociado al pago no existe: " + mov.getIngresoUuid(), mov.getIngresoUuid());
                        }
                    }
                }
            }
        }

        JSONObject extra = new JSONObject(ingresoFacturado.getExtra());

        List<ImpuestoDto> impuestos = empresaContext.impuestoDao().findByCategoria(ingresoFacturado.getCategoria());
        int i = 0;
        for (ImpuestoDto it : impuestos) {
            i = Math.max(i, it.getPosicion());
        }

        PersonaDto s = null;
        int domicilioId = 0;
        // For these two RFC values the client is matched by trimmed name and RFC together. More
        // than one match is an error, and no match leads to a new client. Any other RFC is matched
        // by RFC alone.
        if ("XAXX010101000".equals(ingresoFacturado.getReceptor().getRfc()) || "XEXX010101000".equals(ingresoFacturado.getReceptor()
                .getRfc())) {
            List<PersonaDto> pers = empresaContext.personaDao().findPage(CollectionUtils.toList(
                    FilterFactory.eq("e.nombre", StringUtils.trimToEmpty(ingresoFacturado.getReceptor().getNombre())),
                    FilterFactory.eq("e.rfc", ingresoFacturado.getReceptor().getRfc())), null, -1, -1);
            if (pers.size() > 1) {
                org.springframework.util.Assert.isTrue(false, "En el catálogo de clientes/proveedores, existen dos o mas entradas para el RFC"
                        + ": " + ingresoFacturado.getReceptor().getRfc() + " y nombre" + ": '" + StringUtils.trimToEmpty(ingresoFacturado
                        .getReceptor().getNombre()) + "', deje uno solo");
            }
            s = pers.size() == 1 ? pers.get(0) : null;
        } else {
            s = empresaContext.personaDao().findOne(FilterBuilders.eq("e.rfc", ingresoFacturado.getReceptor().getRfc()));
        }

        int clienteId = 0;
        // A new client is flagged as cliente only when no employee data came with the document.
        // The "XEXX010101000" RFC gets tipoProveedor "Extranjero" and every other RFC gets
        // "Nacional". The receptor domicile, if any, is stored as the default.
        if (s == null) {
            ingresoFacturado.getReceptor().setCliente(ingresoFacturado.getEmpleadoDto() == null);
            ingresoFacturado.getReceptor().setNumeroCliente("");
            ingresoFacturado.getReceptor().setProveedor(false);
            ingresoFacturado.getReceptor().setNumeroProveedor("");
            ingresoFacturado.getReceptor().setTipoProveedor("XEXX010101000".equals(ingresoFacturado.getReceptor().getRfc()) ? "Extranjero" :
                    "Nacional");
            ingresoFacturado.getReceptor().setTipoServicio("Otros");

            List<DomicilioFiscalDto> domicilios = null;
            if (ingresoFacturado.getDomicilioReceptor() != null) {
                ingresoFacturado.getDomicilioReceptor().setPredeterminado(true);
                domicilios = CollectionUtils.toList(ingresoFacturado.getDomicilioReceptor());
            }

            clienteId = empresaContext.personaDao().create(ingresoFacturado.getReceptor(), domicilios);
        } else {
            clienteId = s.getId();
            boolean updated = false;
            // An existing client is updated only when something changes: the cliente flag is
            // turned on, or the document's regime is appended to the pipe-separated list. For
            // example, "A|B" plus "C" becomes "A|B|C", and "A|B" plus "B" is left alone.
            if (!s.isCliente()) {
                s.setCliente(true);
                updated = true;
            }
            if (StringUtils.trimToNull(ingresoFacturado.getReceptor().getRegimenesFiscales()) != null) {
                List<String> tokens = FormUtils.splitPipeList(s.getRegimenesFiscales());
                if (!tokens.contains(ingresoFacturado.getReceptor().getRegimenesFiscales())) {
                    tokens.add(ingresoFacturado.getReceptor().getRegimenesFiscales());
                    s.setRegimenesFiscales(CollectionUtils.stringsToStringPipe(tokens));
                    updated = true;
                }
            }
            if (updated) {
                empresaContext.personaDao().update(s, null);
            }
        }

        // Imports other than CFDI 4.0 link the client's default domicile; CFDI 4.0 imports keep
        // domicilioId 0, so domicilio_id is stored as null.
        if (!"CFDI 4.0".equals(ingresoFacturado.getModalidad())) {
            DomicilioFiscalDto dom = empresaContext.personaDao().findDomicilio(CollectionUtils.toList(
                    FilterFactory.eq("e.persona_id", clienteId),
                    FilterFactory.eq("e.predeterminado", Boolean.TRUE)));
            domicilioId = dom != null ? dom.getId() : 0;
        }

        int nominaId = 0;
        // Payroll documents need an employee record for the client. When none exists, one is built
        // from the receptor name and saved, then reloaded by id so the full row is used to create
        // the payroll.
        if (ingresoFacturado.getEmpleadoDto() != null) {
            EmpleadoNominaDto empleado = empresaContext.empleadoNominaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.persona_id",
                    clienteId)));

            if (empleado == null) {
                // Rebuilds the name with single spaces between words, so "ANA   MARIA  LOPEZ"
                // becomes "ANA MARIA LOPEZ" before it is split into name parts.
                String[] tokens = StringUtils.split(ingresoFacturado.getReceptor().getNombre(), ' ');
                StringBuilder clean = new StringBuilder();
                for (String it : tokens) {
                    if (it.length() == 0) {
                        continue;
                    }
                    if (clean.length() > 0) {
                        clean.append(" ");
                    }
                    clean.append(it);
                }

                // Separa el nombre del receptor en nombre, apellido paterno y apellido materno
                String text = clean.toString();
                String nombre = null;
                String paterno = null;
                String materno = null;
                // With exactly one space the first word is the name and the second the paternal
                // surname, so "ANA LOPEZ" gives nombre ANA and paterno LOPEZ. Otherwise the last
                // word is the maternal surname and the word before it the paternal one, so "JUAN
                // CARLOS PEREZ DIAZ" gives nombre "JUAN CARLOS", paterno PEREZ and materno DIAZ.
                if (StringUtils.countMatches(text, " ") == 1) {
                    nombre = StringUtils.substring(text, 0, StringUtils.indexOf(text, ' '));
                    paterno = StringUtils.substring(text, StringUtils.indexOf(text, ' ') + 1);
                } else {
                    materno = StringUtils.substring(text, StringUtils.lastIndexOf(text, ' ') + 1);
                    text = StringUtils.substring(text, 0, text.length() - materno.length() - 1);
                    nombre = StringUtils.substring(text, 0, StringUtils.lastIndexOf(text, ' '));
                    paterno = StringUtils.substring(text, StringUtils.lastIndexOf(text, ' ') + 1);
                }

                ingresoFacturado.getEmpleadoDto().setId(0);
                ingresoFacturado.getEmpleadoDto().setPersonaId(clienteId);
                ingresoFacturado.getEmpleadoDto().setNombre(nombre);
                ingresoFacturado.getEmpleadoDto().setPaterno(paterno);
                ingresoFacturado.getEmpleadoDto().setMaterno(StringUtils.trimToEmpty(materno));
                // The employer regime is looked up in TaxRegimeCatalog by the description in extra
                // "rf". If that finds nothing, the description under key "1" of configuration
                // "__002__" is tried instead.
                ingresoFacturado.getEmpleadoDto()
                        .setRegimenFiscalEmpresa(DescriptionCatalog.findKey(extra.getString("rf"), TaxRegimeCatalog.catalog));
                ingresoFacturado.getEmpleadoDto().setCalculoAnual(true);
                ingresoFacturado.getEmpleadoDto().setCalcularSubsidio(true);
                ingresoFacturado.getEmpleadoDto().setDiaDescanso("Domingo");
                ingresoFacturado.getEmpleadoDto().setTasaIsn(NumericUtils.ZERO);
                if (ingresoFacturado.getEmpleadoDto().getRegimenFiscalEmpresa() == null) {
                    JSONObject jso = empresaContext.configuracionDao().getJsonObject("__002__");
                    if (jso.length() > 0) {
                        String regimen = jso.getString("1");
                        ingresoFacturado.getEmpleadoDto()
                                .setRegimenFiscalEmpresa(DescriptionCatalog.findKey(regimen, TaxRegimeCatalog.catalog));
                    }
                }
                int empleadoId = empresaContext.empleadoNominaDao().saveEmployee(ingresoFacturado.getEmpleadoDto(), null, null);
                empleado = empresaContext.empleadoNominaDao().findOne(Filters.on().eq("e.id", empleadoId).get());
            }
            // Missing perception and deduction lists are replaced with empty ones before building
            // the payroll row.
            if (ingresoFacturado.getPercepciones() == null) {
                ingresoFacturado.setPercepciones(new ArrayList<>());
            }
            if (ingresoFacturado.getDeducciones() == null) {
                ingresoFacturado.setDeducciones(new ArrayList<>());
            }
            // buildEmployeePayrollRow returns an array whose first element is the new payroll id
            // as a Number; it is stored as nomina_id on the invoice.
            nominaId = ((Number) empresaContext.nominaDao().buildEmployeePayrollRow(false, empleado, ingresoFacturado.getEmpleadoDto().getRegimenFiscal(),
                    ingresoFacturado.getEmpleadoDto().getRegimenFiscalEmpresa(), null, null,
                    null, null, null, null, null, ingresoFacturado.getNominaDto(), ingresoFacturado.getPercepciones(),
                    ingresoFacturado.getDeducciones(), ingresoFacturado.getIncapacidades(),
                    ingresoFacturado.getHorasExtras(), ingresoFacturado.getMetadatos(), ingresoFacturado.getCompensacion())[0]).intValue();
        }

        // Maps each property tax key (predial) to an inmueble id, so items sharing a predial
        // create only one property during this import. For example, three items with predial "P1"
        // create one property and all three point to it.
        Map<String, Integer> map = new HashMap<>();
        for (PartidaIngresoDto det : ingresoFacturado.getPartidas()) {
            det.setUnidad(StringUtils.trimToEmpty(det.getUnidad()));
            det.setDescripcion(StringUtils.trimToEmpty(det.getDescripcion()));
            if (StringUtils.isNotBlank(det.getInmueblePredial())) {
                Integer iid = map.get(det.getInmueblePredial());
                if (iid == null) {
                    InmuebleDto nuevo = new InmuebleDto();
                    nuevo.setDomicilio("");
                    nuevo.setCiudad("");
                    nuevo.setEstado("");
                    nuevo.setCodigoPostal("");
                    nuevo.setPredial(det.getInmueblePredial());
                    nuevo.setRenta(NumericUtils.ZERO);
                    nuevo.setDeshabilitado(false);
                    iid = empresaContext.inmuebleDao().saveProperty(nuevo);
                    map.put(det.getInmueblePredial(), iid);
                }
                det.setInmuebleId(iid);
            }
        }

        // A UUID beginning with "AAAAAAAA" always imports as Vigente, whatever status came with
        // the document.
        if (ingresoFacturado.getUuid().startsWith("AAAAAAAA")) {
            ingresoFacturado.setStatus("Vigente");
        }

        // Text fields are cut to fixed lengths before the insert; item descriptions are cut to 255
        // characters in the item loop.
        ingresoFacturado.setSerie(CfdiReportUtils.truncate(ingresoFacturado.getSerie(), 32));
        ingresoFacturado.setFormaPago(CfdiReportUtils.truncate(ingresoFacturado.getFormaPago(), 64));
        ingresoFacturado.setCondicionesPago(CfdiReportUtils.truncate(ingresoFacturado.getCondicionesPago(), 128));
        ingresoFacturado.setMetodoPago(CfdiReportUtils.truncate(ingresoFacturado.getMetodoPago(), 64));
        ingresoFacturado.setCuentaPago(CfdiReportUtils.truncate(ingresoFacturado.getCuentaPago(), 64));
        ingresoFacturado.setLugarExpedicion(CfdiReportUtils.truncate(ingresoFacturado.getLugarExpedicion(), 255));
        ingresoFacturado.setMotivoDescuento(CfdiReportUtils.truncate(ingresoFacturado.getMotivoDescuento(), 255));
        ingresoFacturado.setMoneda(CfdiReportUtils.truncate(ingresoFacturado.getMoneda(), 32));

        int ingresoId = queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

        // The imported row is marked importado with no folio range (folioscfdi_id null). Because
        // of that, deleteIncome skips folio rollback for it, and saveWithDetails' duplicate-folio
        // check ignores it.
        executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "ingreso")
                .addValue("id", ingresoId)
                .addValue("modalidad", ingresoFacturado.getModalidad())
                .addValue("sucursal_id", null)
                .addValue("persona_id", clienteId)
                .addValue("domicilio_id", domicilioId > 0 ? domicilioId : null)
                .addValue("agenteventas_id", null)
                .addValue("uso", StringUtils.trimToNull(ingresoFacturado.getUso()))
                .addValue("categoria", ingresoFacturado.getCategoria())
                .addValue("status", ingresoFacturado.getStatus())
                .addValue("fechaExpedicion", ingresoFacturado.getFechaExpedicion())
                .addValue("fechaCancelacion", ingresoFacturado.getFechaCancelacion())
                .addValue("serie", ingresoFacturado.getSerie())
                .addValue("folio", ingresoFacturado.getFolio())
                .addValue("formaPago", StringUtils.trimToEmpty(ingresoFacturado.getFormaPago()))
                .addValue("condicionesPago", ingresoFacturado.getCondicionesPago())
                .addValue("tipoComprobante", ingresoFacturado.getTipoComprobante())
                .addValue("exportacion", ingresoFacturado.getExportacion())
                .addValue("metodoPago", StringUtils.trimToEmpty(ingresoFacturado.getMetodoPago()))
                .addValue("cuentaPago", ingresoFacturado.getCuentaPago())
                .addValue("lugarExpedicion", ingresoFacturado.getLugarExpedicion())
                .addValue("descuento", ingresoFacturado.getDescuento())
                .addValue("motivoDescuento", ingresoFacturado.getMotivoDescuento())
                .addValue("moneda", ingresoFacturado.getMoneda())
                .addValue("tipoCambio", ingresoFacturado.getTipoCambio())
                .addValue("subtotal", ingresoFacturado.getSubtotal())
                .addValue("total", ingresoFacturado.getTotal())
                .addValue("totalLetra", ingresoFacturado.getTotalLetra())
                .addValue("confirmacion", StringUtils.trimToNull(ingresoFacturado.getConfirmacion()))
                .addCastValue("impuestos", "jsonb", StringUtils.trimToNull(ingresoFacturado.getImpuestos()))
                .addValue("xml_id", ingresoFacturado.getXmlId())
                .addValue("uuid", ingresoFacturado.getUuid())
                .addValue("importado", Boolean.TRUE)
                .addValue("ignorar", Boolean.FALSE)
                .addValue("enviado", null)
                .addValue("enviadocancelacion", null)
                .addValue("folioscfdi_id", null)
                .addValue("certificadoemisor", ingresoFacturado.getCertificadoEmisor())
                .addValue("donataria_id", null)
                .addValue("donatariaobjetosocial_id", null)
                .addValue("origen_id", null)
                .addValue("nomina_id", nominaId > 0 ? nominaId : null)
                .addValue("contabilidad", null)
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .addValue("fechacompletado", null)
                .addCastValue("extra", "jsonb", ingresoFacturado.getExtra() != null ? ingresoFacturado.getExtra().toString() : null));

        // The description was trimmed to "" earlier, so length() cannot throw. After cutting to
        // 255 characters it is stored as null when empty.
        for (PartidaIngresoDto det : ingresoFacturado.getPartidas()) {
            if (det.getDescripcion().length() > 255) {
                det.setDescripcion(StringUtils.substring(det.getDescripcion(), 0, 255));
            }

            int detid = queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

            executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "partidaingreso")
                    .addValue("id", detid)
                    .addValue("codigosat", det.getCodigoSat())
                    .addValue("unidadsat", det.getUnidadSat())
                    .addValue("cantidad", det.getCantidad())
                    .addValue("codigo", null)
                    .addValue("unidad", det.getUnidad())
                    .addValue("descripcion", StringUtils.trimToNull(det.getDescripcion()))
                    .addValue("comentarios", null)
                    .addValue("costoUnitario", det.getCostoUnitario())
                    .addValue("descuento", NumericUtils.safeBg(det.getDescuento()))
                    .addValue("importe", det.getImporte())
                    .addValue("objetoimpuesto", det.getObjetoImpuesto())
                    .addCastValue("impuestos", "jsonb", det.getImpuestos())
                    .addValue("ingreso_id", ingresoId)
                    .addValue("inmueble_id", det.getInmuebleId() > 0 ? det.getInmuebleId() : null)
                    .addValue("iedu_id", null)
                    .addValue("tercero_id", null)
                    .addValue("terceroregimenfiscal", null)
                    .addValue("tercerodomicilio_id", null)
                    .addValue("movimiento_id", null));
        }

        // For each payment, bank accounts are registered first: the payer's account under the
        // client id and the receiving account under persona id 0. Their ids are stored on the
        // payment row when positive.
        if (ingresoFacturado.getPagos() != null) {
            for (PagoIngresoDto pag : ingresoFacturado.getPagos()) {
                int emisorCta = 0;
                int receptorCta = 0;
                if (StringUtils.isNotBlank(pag.getCuentaEmisorCuenta())) {
                    emisorCta = empresaContext.cuentaBancariaDao().insertAccount(clienteId, pag.getCuentaEmisorCuenta(), pag.getCuentaEmisorBancoRfc(),
                            pag.getCuentaEmisorBancoNombre(), pag.getMoneda());
                }
                if (StringUtils.isNotBlank(pag.getCuentaReceptorCuenta())) {
                    receptorCta = empresaContext.cuentaBancariaDao().insertAccount(0, pag.getCuentaReceptorCuenta(), pag.getCuentaReceptorBancoRfc(),
                            pag.getCuentaReceptorBancoNombre(), pag.getMoneda());
                }

                int pagoId = queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

                executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "pagoingreso")
                        .addValue("id", pagoId)
                        .addValue("ingreso_id", ingresoId)
                        .addValue("fechapago", pag.getFechaPago())
                        .addValue("formapago", pag.getFormaPago())
                        .addValue("moneda", pag.getMoneda())
                        .addValue("tipocambio", pag.getTipoCambio())
                        .addValue("monto", pag.getMonto())
                        .addValue("numerooperacion", StringUtils.trimToNull(pag.getNumeroOperacion()))
                        .addValue("cuentaemisor_id", emisorCta > 0 ? emisorCta : null)
                        .addValue("cuentareceptor_id", receptorCta > 0 ? receptorCta : null)
                        .addValue("tipocadena", pag.getTipoCadena())
                        .addValue("certificadopago", pag.getCertificadoPago())
                        .addValue("cadenapago", pag.getCadenaPago())
                        .addValue("sellopago", pag.getSelloPago())
                        .addValue("impuestos", pag.getImpuestos()));

                if (pag.getMovs() != null) {
                    for (MovimientoPagoIngresoDto mov : pag.getMovs()) {
                        // The origin invoice is found by UUID; the validation loop at the start
                        // already guaranteed it exists.
                        IngresoDto origen = getOne(CollectionUtils.toList(FilterFactory.eq("e.uuid", mov.getIngresoUuid())));
                        int movId =
                                queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

                        executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "movimientopagoingreso")
                                .addValue("id", movId)
                                .addValue("pagoingreso_id", pagoId)
                                .addValue("ingreso_id", origen.getId())
                                .addValue("parcialidad", mov.getParcialidad())
                                .addValue("saldoanterior", mov.getSaldoAnterior())
                                .addValue("importepagado", mov.getImportePagado())
                                .addValue("saldoinsoluto", mov.getSaldoInsoluto())
                                .addValue("objetoimpuesto", mov.getObjetoImpuesto())
                                .addValue("impuestos", mov.getImpuestos()));
                    }
                }
            }
        }

        if ("CFDI 3.3".equals(ingresoFacturado.getModalidad()) || "CFDI 4.0".equals(ingresoFacturado.getModalidad())) {
            // Relations saved earlier that pointed at this UUID before it was imported get their
            // destino_id filled with the new id, so either side can be imported first.
            for (CfdiRelacionadoDto it : findRelatedByFilters(
                    CollectionUtils.toList(FilterFactory.eq("e.destinouuid", ingresoFacturado.getUuid())), false)) {
                executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso")
                        .addValue("destino_id", ingresoId)
                        .add(Restrictions.eq("id", it.getId())));
            }

            // This document's own relations are inserted. destino_id is null when the target is
            // not stored yet, and it is filled by the back-fill step above when that target is
            // later imported.
            if (ingresoFacturado.getRelaciones() != null && ingresoFacturado.getRelaciones().size() > 0) {
                for (CfdiRelacionadoDto r : ingresoFacturado.getRelaciones()) {
                    IngresoDto destino = getOne(Filters.on().eq("e.uuid", r.getDestinoUuid()).get());
                    int cfd_id =
                            queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

                    executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso")
                            .addValue("id", cfd_id)
                            .addValue("tiporelacion", r.getTipoRelacion())
                            .addValue("grupo", r.getGrupo())
                            .addValue("origen_id", ingresoId)
                            .addValue("destino_id", destino != null ? destino.getId() : null)
                            .addValue("destinouuid", r.getDestinoUuid()));
                }
            }

            // A receivable is opened only for a Vigente ingreso or egreso with a positive total
            // whose payment method starts with the deferred-payment code.
            if (("ingreso".equals(ingresoFacturado.getTipoComprobante()) || "egreso".equals(ingresoFacturado.getTipoComprobante())) && ingresoFacturado
                    .getMetodoPago()
                    .startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName()) && NumericUtils.gtZero(ingresoFacturado.getTotal()) &&
                    "Vigente".equals(
                            ingresoFacturado.getStatus())) {
                empresaContext.cuentaPorCobrarDao().insertCharge(ingresoId, ingresoFacturado.getFechaExpedicion(),
                        "CFDI " + CfdiReportUtils.ingresoLabel(ingresoFacturado), null);
            }
        }

        // Records this document's tax JSON under "__5003__", as saveWithDetails does.
        empresaContext.impuestoDao().saveConfigKeys("__5003__", ingresoFacturado.getImpuestos());

        return ingresoId;
    }

    @Override
    public void updateWithDetails(IngresoDto ingreso, List<PartidaIngresoDto> detalles, List<CfdiRelacionadoDto> relaciones) {
        org.springframework.util.Assert.notNull(ingreso, "El dto es inválido");
        org.springframework.util.Assert.notEmpty(detalles, "No existen partidas");
        org.springframework.util.Assert.isTrue("CFDI 3.3".equals(ingreso.getModalidad()) || "CFDI 4.0".equals(ingreso.getModalidad()),
                "Solo CFDI 3.3 y 4.0 son soportados");

        List<ImpuestoDto> impuestos = empresaContext.impuestoDao().findByCategoria(ingreso.getCategoria());
        Map<String, ImpuestoDto> catalogoImpuestos = new HashMap<>();
        for (ImpuestoDto imp : impuestos) {
            catalogoImpuestos.put(imp.getNombreUnico(), imp);
        }

        // The stored row is the baseline for every difference check below, and editing is refused
        // once it has left Pendiente.
        IngresoDto original = getOne(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getId())));

        org.springframework.util.Assert.isTrue("Pendiente".equals(original.getStatus()), "El comprobante ya fue timbrado");

        // Current items keyed by id; each submitted item removes its match, and whatever remains
        // after the loop is deleted.
        Map<Integer, PartidaIngresoDto> dets = findPartidas(ingreso.getId()).stream()
                .collect(Collectors.toMap(PartidaIngresoDto::getId, Function.identity()));

        PersonaDto persona = empresaContext.personaDao().findOne(FilterBuilders.byId(ingreso.getPersonaId()));
        org.springframework.util.Assert.notNull(persona, "El cliente no existe con el id proporcionado");

        // The blocked-client list in "__297__" is checked only when the client changes, so
        // existing invoices for a blocked client can still be edited.
        if (original.getPersonaId() != persona.getId()) {
            JSONObject cfg = empresaContext.configuracionDao().getJsonObject("__297__");
            if (cfg.length() > 0) {
                org.springframework.util.Assert.isTrue(
                        !cfg.keySet().stream().map(Integer::parseInt).collect(Collectors.toList()).contains(persona.getId()),
                        "No está permitido crear CFDI's al cliente indicado");
            }
        }

        org.springframework.util.Assert.hasText(ingreso.getUso(), "El uso para el cliente es requerido");

        // Only new relations (id 0) are validated; relations that already have an id are kept as
        // they are further down.
        if (relaciones != null && relaciones.size() > 0) {
            Set<Integer> cfds = new HashSet<>();
            for (CfdiRelacionadoDto r : relaciones) {
                if (r.getId() > 0) {
                    continue;
                }
                org.springframework.util.Assert.isTrue(!cfds.contains(r.getDestinoId()), "Algun CFDI relacionado está duplicado");
                cfds.add(r.getDestinoId());
                org.springframework.util.Assert.hasText(r.getTipoRelacion(), "El tipo de relación es inválido");
                org.springframework.util.Assert.isTrue(r.getGrupo() > 0, "El grupo del cfdi relacionado es inválido");
                org.springframework.util.Assert.isTrue(r.getDestinoId() > 0, "El id del cfdi relacionado es inválido");
                org.springframework.util.Assert.hasText(r.getDestinoUuid(), "El UUID del cfdi relacionado es inválido");
                org.springframework.util.Assert.isTrue(
                        getCount(CollectionUtils.toList(FilterFactory.eq("e.id", r.getDestinoId()))) == 1,
                        "Algún CFDI emitido relacionado no existe con el ID proporcionado");
            }
        }

        for (PartidaIngresoDto det : detalles) {
            org.springframework.util.Assert.hasText(det.getCodigoSat(), "La clave del producto o servicio del catálogo del SAT es requerida");
            org.springframework.util.Assert.hasText(det.getUnidadSat(), "La clave de la unidad de medida del catálogo del SAT es requerida");
            if ("CFDI 4.0".equals(ingreso.getModalidad())) {
                org.springframework.util.Assert.hasText(det.getObjetoImpuesto(), "El obejto de impuesto es requerido para CFDI 4.0");
            }
            if (det.getInmuebleId() > 0) {
                org.springframework.util.Assert.notNull(empresaContext.inmuebleDao().findProperty(det.getInmuebleId()),
                        "El inmueble no existe con el id proporcionado");
            }
            if (det.getIeduDto() != null) {
                IeduDto obj = det.getIeduDto();
                org.springframework.util.Assert.hasText(obj.getAlumno(), "El nombre del alumno es inválido");
                org.springframework.util.Assert.isTrue(StringUtils.length(obj.getCurp()) == 18, "El CURP no es de 18 dígitos");
                org.springframework.util.Assert.hasText(obj.getNivelEducativo(), "El nivel educativo del alumno es inválido");
                org.springframework.util.Assert.hasText(obj.getRvoe(), "La clave RVOE es inválida");
            }
            if (det.getTerceroId() > 0) {
                PersonaDto tercero = empresaContext.personaDao().findOne(Filters.on().id(det.getTerceroId()).get());
                org.springframework.util.Assert.notNull(tercero, "El tercero no existe con el id especificado");
                org.springframework.util.Assert.isTrue(StringUtils.isNotBlank(det.getTerceroRegimenFiscal()),
                        "El régimen fiscal del tercero es requerido");
                DomicilioFiscalDto terceroDom = empresaContext.personaDao().findDomicilio(Filters.on().id(det.getTerceroDomicilioId()).get());
                org.springframework.util.Assert.notNull(terceroDom, "El domicilio del tercero no existe con el id especificado");
            }
        }

        // The sales agent is validated only when it changes to a positive id; changing it to 0
        // clears it without a lookup.
        if (original.getAgenteVentasId() != ingreso.getAgenteVentasId() && ingreso.getAgenteVentasId() > 0) {
            AgenteVentasDto agenteVentas = empresaContext.agenteVentasDao().findOne(FilterBuilders.byId(ingreso.getAgenteVentasId()));
            org.springframework.util.Assert.notNull(agenteVentas, "El agente de ventas no existe con el id proporcionado");
        }

        // Existing relations keyed by id; those resubmitted are removed from this map and the rest
        // are deleted at the end.
        Map<Integer, CfdiRelacionadoDto> actuales = new HashMap<>();
        for (CfdiRelacionadoDto serie : findRelated(ingreso.getId())) {
            actuales.put(serie.getId(), serie);
        }

        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        org.springframework.util.Assert.isTrue(extra.has("rf"), "El régimen fiscal no ha sido proporcionado");
        if ("CFDI 4.0".equals(ingreso.getModalidad())) {
            // Under CFDI 4.0 the submitted domicile id must be positive; its existence is checked
            // only if it differs from the stored one.
            org.springframework.util.Assert.isTrue(ingreso.getDomicilioId() > 0, "El domicilio del cliente es requerido para el CFDI 4.0");
            org.springframework.util.Assert.hasText(ingreso.getExportacion(), "La exportación es requerida para el CFDI 4.0");
            org.springframework.util.Assert.isTrue(extra.has("rf_rec"), "El régimen fiscal del cliente es requerido para el CFDI 4.0");
        }

        // The update collects only changed columns and runs only if at least one was added, so an
        // edit with no changes issues no header update.
        Query query = Query.update(getConnectionProvider().getEmpresaId(), "ingreso");

        if (original.getPersonaId() != persona.getId()) {
            query.addValue("persona_id", persona.getId());
        }

        if (original.getSucursalId() != ingreso.getSucursalId()) {
            SucursalDto sucursal = null;
            if (ingreso.getSucursalId() > 0) {
                sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getSucursalId())));
                org.springframework.util.Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
            }
            query.addValue("sucursal_id", sucursal != null ? sucursal.getId() : null);
        }

        if (original.getDomicilioId() != ingreso.getDomicilioId()) {
            DomicilioFiscalDto domicilio = null;
            if (ingreso.getDomicilioId() > 0) {
                domicilio = empresaContext.personaDao().findDomicilio(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getDomicilioId())));
                org.springframework.util.Assert.notNull(domicilio, "El domicilio no existe con el id especificado");
            }
            query.addValue("domicilio_id", domicilio != null ? domicilio.getId() : null);
        }

        if (original.getAgenteVentasId() != ingreso.getAgenteVentasId()) {
            query.addValue("agenteventas_id", ingreso.getAgenteVentasId() > 0 ? ingreso.getAgenteVentasId() : null);
        }

        if (Helper.isDiff(original.getUso(), ingreso.getUso())) {
            query.addValue("uso", ingreso.getUso());
        }

        // The stored folio must be numeric; Integer.parseInt throws NumberFormatException
        // otherwise.
        int mAnterior = Integer.parseInt(original.getFolio());
        // A serie change is allowed only when this invoice holds the last folio of the newest
        // range (highest folioInicial) for its old serie. The projection yields id, folioInicial
        // and ultimoFolioUsado in that order. For example, range 7 with last used 25 accepts the
        // change for folio 25 only.
        if (Helper.isDiff(original.getSerie(), ingreso.getSerie())) {
            Integer[] bus = queryOne(Query.select(getConnectionProvider().getEmpresaId(), "folioscfdi")
                    .setProjection(Projections.createList().add(Projections.property("id")).add(Projections.property("folioInicial"))
                            .add(Projections.property("ultimoFolioUsado")))
                    .add(Restrictions.eq("categoria", "Global".equals(ingreso.getCategoria()) ? "Factura" : original.getCategoria()))
                    .add(Restrictions.eq("serie", original.getSerie())).sortDesc("folioInicial").setPageSize(1), new FolioRowMapper2(this));

            int cfdi_id = bus[0];
            int mInicial = bus[1];
            int mAlterno = bus[2];

            // Both the invoice's range id and its folio must match the newest range; otherwise the
            // old range could not be rolled back without leaving a gap.
            org.springframework.util.Assert.isTrue(ingreso.getFoliosCfdiId() == cfdi_id && mAnterior == mAlterno,
                    "Al modificar la serie, solo se puede realizar del último folio utilizado de la serie");

            List<String> cats = new ArrayList<>();
            cats.add(ingreso.getCategoria());

            FoliosCfdiDto fol;
            if ("Global".equals(ingreso.getCategoria())) {
                cats.add("Factura");
                fol = empresaContext.foliosCfdiDao().findFolioByKeys("Factura", ingreso.getSerie());
            } else {
                fol = empresaContext.foliosCfdiDao().findFolioByKeys(ingreso.getCategoria(), ingreso.getSerie());
            }

            org.springframework.util.Assert.notNull(fol,
                    "No existen folios disponibles para la serie indicada (" + "'" + ingreso.getSerie() + "'), agregue un nuevo rango");

            // The new serie's folio follows the same rule as in saveWithDetails: folioInicial when
            // the range is unused, otherwise last used plus one.
            String folio = "";
            if (fol.getUltimoFolioUsado() == 0) {
                folio = Integer.toString(fol.getFolioInicial());
            } else {
                folio = Integer.toString(fol.getUltimoFolioUsado() + 1);
            }

            if (queryInt(Query.select(getConnectionProvider().getEmpresaId(), "ingreso").setProjection(Projections.count("*"))
                    .add(Restrictions.in("categoria", cats)).add(Restrictions.eq("serie", ingreso.getSerie())).add(Restrictions.eq("folio",
                    folio)).add(Restrictions.eq("importado", Boolean.FALSE))) > 0) {
                org.springframework.util.Assert
                        .isTrue(false, "Ya existe el comprobante de categoria '" + ingreso.getCategoria() + "'" + " para " +
                                "la " +
                                "serie: " + "'" + ingreso.getSerie() + "' y el folio: " + folio + ", actualize el número de folio");
            }

            query.addValue("serie", ingreso.getSerie());
            query.addValue("folio", folio);
            query.addValue("folioscfdi_id", fol.getId());

            // The old range steps back by one, or to 0 (unused) when the invoice held its initial
            // folio; for example inicial 1 and folio 25 gives 24, folio 1 gives 0. The new range
            // then advances to the folio just assigned.
            empresaContext.foliosCfdiDao().setFolioRange(cfdi_id, mInicial == mAnterior ? 0 : mAnterior - 1);
            empresaContext.foliosCfdiDao().setFolioRange(fol.getId(), Integer.parseInt(folio));
        }

        if (Helper.isDiff(original.getFechaExpedicion(), ingreso.getFechaExpedicion())) {
            query.addValue("fechaExpedicion", ingreso.getFechaExpedicion());
        }
        if (Helper.isDiff(original.getFormaPago(), ingreso.getFormaPago())) {
            query.addValue("formaPago", ingreso.getFormaPago());
        }
        if (Helper.isDiff(original.getCondicionesPago(), ingreso.getCondicionesPago())) {
            query.addValue("condicionesPago", ingreso.getCondicionesPago());
        }
        if (Helper.isDiff(original.getTipoComprobante(), ingreso.getTipoComprobante())) {
            query.addValue("tipoComprobante", ingreso.getTipoComprobante());
        }
        if (Helper.isDiff(original.getExportacion(), ingreso.getExportacion())) {
            query.addValue("exportacion", ingreso.getExportacion());
        }
        if (Helper.isDiff(original.getMetodoPago(), ingreso.getMetodoPago())) {
            query.addValue("metodoPago", ingreso.getMetodoPago());
        }
        if (Helper.isDiff(original.getCuentaPago(), ingreso.getCuentaPago())) {
            query.addValue("cuentaPago", ingreso.getCuentaPago());
        }
        if (Helper.isDiff(original.getLugarExpedicion(), ingreso.getLugarExpedicion())) {
            query.addValue("lugarExpedicion", ingreso.getLugarExpedicion());
        }
        if (Helper.isDiff(original.getDescuento(), ingreso.getDescuento())) {
            query.addValue("descuento", ingreso.getDescuento());
        }
        if (Helper.isDiff(original.getMotivoDescuento(), ingreso.getMotivoDescuento())) {
            query.addValue("motivoDescuento", ingreso.getMotivoDescuento());
        }
        if (Helper.isDiff(original.getMoneda(), ingreso.getMoneda())) {
            query.addValue("moneda", ingreso.getMoneda());
        }
        if (Helper.isDiff(original.getTipoCambio(), ingreso.getTipoCambio())) {
            query.addValue("tipoCambio", ingreso.getTipoCambio());
        }
        if (Helper.isDiff(original.getSubtotal(), ingreso.getSubtotal())) {
            query.addValue("subtotal", ingreso.getSubtotal());
        }
        if (Helper.isDiff(original.getTotal(), ingreso.getTotal())) {
            query.addValue("total", ingreso.getTotal());
        }
        if (Helper.isDiff(original.getTotalLetra(), ingreso.getTotalLetra())) {
            query.addValue("totalLetra", ingreso.getTotalLetra());
        }
        if (Helper.isDiff(original.getConfirmacion(), ingreso.getConfirmacion())) {
            query.addValue("confirmacion", ingreso.getConfirmacion());
        }
        // Tax and extra payloads are compared with isDiffJson rather than isDiff, so they are
        // compared as JSON instead of as plain values.
        if (Helper.isDiffJson(original.getImpuestos(), ingreso.getImpuestos())) {
            query.addCastValue("impuestos", "jsonb", ingreso.getImpuestos());
        }
        if (Helper.isDiffJson(original.getExtra(), ingreso.getExtra())) {
            query.addCastValue("extra", "jsonb", ingreso.getExtra() != null ? ingreso.getExtra().toString() : null);
        }

        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", ingreso.getId()));
            executeUpdate2(query);
        }

        // A submitted item whose id matches a stored item gets a column-by-column update; any
        // other item, such as one with id 0, falls through to an insert.
        for (PartidaIngresoDto det : detalles) {
            PartidaIngresoDto obj = dets.remove(det.getId());
            if (obj != null) {
                // An item's IEDU data is passed to ieduDao.update whenever it is present, whether
                // or not its other fields changed.
                if (det.getIeduDto() != null) {
                    empresaContext.ieduDao().update(det.getIeduDto());
                }

                query = Query.update(getConnectionProvider().getEmpresaId(), "partidaingreso");

                if (Helper.isDiff(obj.getCodigoSat(), det.getCodigoSat())) {
                    query.addValue("codigosat", det.getCodigoSat());
                }
                if (Helper.isDiff(obj.getUnidadSat(), det.getUnidadSat())) {
                    query.addValue("unidadsat", det.getUnidadSat());
                }
                if (NumericUtils.ne(obj.getCantidad(), det.getCantidad())) {
                    query.addValue("cantidad", det.getCantidad());
                }
                if (Helper.isDiff(obj.getCodigo(), det.getCodigo())) {
                    query.addValue("codigo", det.getCodigo());
                }
                if (Helper.isDiff(obj.getUnidad(), det.getUnidad())) {
                    query.addValue("unidad", det.getUnidad());
                }
                if (Helper.isDiff(obj.getDescripcion(), det.getDescripcion())) {
                    query.addValue("descripcion", det.getDescripcion());
                }
                if (Helper.isDiff(obj.getComentarios(), det.getComentarios())) {
                    query.addValue("comentarios", det.getComentarios());
                }
                if (Helper.isDiff(obj.getCostoUnitario(), det.getCostoUnitario())) {
                    query.addValue("costoUnitario", det.getCostoUnitario());
                }
                if (Helper.isDiff(obj.getImporte(), det.getImporte())) {
                    query.addValue("importe", det.getImporte());
                }
                if (Helper.isDiff(obj.getDescuento(), det.getDescuento())) {
                    query.addValue("descuento", det.getDescuento());
                }
                if (Helper.isDiff(obj.getObjetoImpuesto(), det.getObjetoImpuesto())) {
                    query.addValue("objetoimpuesto", det.getObjetoImpuesto());
                }
                if (Helper.isDiff(obj.getImpuestos(), det.getImpuestos())) {
                    query.addCastValue("impuestos", "jsonb", det.getImpuestos());
                }
                if (obj.getInmuebleId() != det.getInmuebleId()) {
                    query.addValue("inmueble_id", det.getInmuebleId() > 0 ? det.getInmuebleId() : null);
                }
                if (obj.getTerceroId() != det.getTerceroId()) {
                    query.addValue("tercero_id", det.getTerceroId() > 0 ? det.getTerceroId() : null);
                }
                if (Helper.isDiff(obj.getTerceroRegimenFiscal(), det.getTerceroRegimenFiscal())) {
                    query.addValue("terceroregimenfiscal", StringUtils.trimToNull(det.getTerceroRegimenFiscal()));
                }
                if (obj.getTerceroDomicilioId() != det.getTerceroDomicilioId()) {
                    query.addValue("tercerodomicilio_id", det.getTerceroDomicilioId() > 0 ? det.getTerceroDomicilioId() : null);
                }

                if (query.getValues().size() > 0) {
                    query.add(Restrictions.eq("id", det.getId()));
                    executeUpdate2(query);
                }
                continue;
            }

            // New items get a fresh IEDU record when needed and an id from ingreso_sequence, like
            // the inserts in saveWithDetails.
            int ieduId = 0;
            if (det.getIeduDto() != null) {
                ieduId = empresaContext.ieduDao().create(det.getIeduDto());
            }
            int detid = queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

            executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "partidaingreso")
                    .addValue("id", detid)
                    .addValue("codigosat", det.getCodigoSat())
                    .addValue("unidadsat", det.getUnidadSat())
                    .addValue("cantidad", det.getCantidad())
                    .addValue("codigo", det.getCodigo())
                    .addValue("unidad", det.getUnidad())
                    .addValue("descripcion", det.getDescripcion())
                    .addValue("comentarios", det.getComentarios())
                    .addValue("costoUnitario", det.getCostoUnitario())
                    .addValue("importe", det.getImporte())
                    .addValue("descuento", det.getDescuento())
                    .addValue("objetoimpuesto", det.getObjetoImpuesto())
                    .addCastValue("impuestos", "jsonb", det.getImpuestos())
                    .addValue("ingreso_id", ingreso.getId())
                    .addValue("inmueble_id", det.getInmuebleId() > 0 ? det.getInmuebleId() : null)
                    .addValue("iedu_id", ieduId > 0 ? ieduId : null)
                    .addValue("tercero_id", det.getTerceroId() > 0 ? det.getTerceroId() : null)
                    .addValue("terceroregimenfiscal", det.getTerceroId() > 0 ? det.getTerceroRegimenFiscal() : null)
                    .addValue("tercerodomicilio_id", det.getTerceroId() > 0 ? det.getTerceroDomicilioId() : null)
                    .addValue("movimiento_id", null)
                    .addValue("virtual_id", null));
        }

        // Items no longer submitted are deleted along with their IEDU records.
        for (PartidaIngresoDto obj : dets.values()) {
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "partidaingreso").add(Restrictions.eq("id", obj.getId())));
            if (obj.getIeduId() > 0) {
                empresaContext.ieduDao().delete(obj.getIeduId());
            }
        }

        if (relaciones != null && relaciones.size() > 0) {
            for (CfdiRelacionadoDto r : relaciones) {
                // A relation already stored is left as it is; its type and group are not
                // rewritten. Only relations without a stored match are inserted.
                CfdiRelacionadoDto anterior = actuales.remove(r.getId());
                if (anterior == null) {
                    int cfd_id =
                            queryInt(com.belnovio.querier.Query.fromSequence(getConnectionProvider().getEmpresaId(), "ingreso_sequence"));

                    executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso")
                            .addValue("id", cfd_id)
                            .addValue("tiporelacion", r.getTipoRelacion())
                            .addValue("grupo", r.getGrupo())
                            .addValue("origen_id", original.getId())
                            .addValue("destino_id", r.getDestinoId())
                            .addValue("destinouuid", r.getDestinoUuid()));
                }
            }
        }

        // Stored relations missing from the submitted list are deleted.
        for (CfdiRelacionadoDto r : actuales.values()) {
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso").add(Restrictions.eq("id", r.getId())));
        }

        empresaContext.impuestoDao().saveConfigKeys("__5003__", ingreso.getImpuestos());
    }

    @Override
    public void setUuid(int id, String uuid) {
        IngresoDto ingreso = getOneById(id);
        org.springframework.util.Assert.notNull(ingreso, "El ingreso no existe con el id proprocionado");

        Query query = Query.update(getConnectionProvider().getEmpresaId(), "ingreso");
        if (Helper.isDiff(ingreso.getFolio(), uuid)) {
            query.addValue("folio", uuid).add(Restrictions.eq("id", id));
            executeUpdate2(query);
        }
    }

    @Override
    public void deleteIncome(int id) {
        IngresoDto ingreso = getOneById(id);

        int cuentaId =
                queryInt(Query.select(getConnectionProvider().getEmpresaId(), "movimientopagoingreso as e").setProjection(Projections.count("e" +
                        ".*")).add(Restrictions.eq("e.ingreso_id", ingreso.getId())));

        // An invoice referenced by any payment movement cannot be deleted.
        org.springframework.util.Assert.isTrue(cuentaId == 0, "El comprobante forma parte de un CFDI de pago");

        CuentaPorCobrarDto cuentaPorCobrarDto =
                empresaContext.cuentaPorCobrarDao().findOne(FilterBuilders.eq("e.ingreso_id", id));
        // A receivable with any collection blocks deletion; otherwise the charge is cancelled
        // before the rows are removed.
        if (cuentaPorCobrarDto != null) {
            org.springframework.util.Assert.isTrue(empresaContext.cobroRealizadoDao().countCollections(FilterBuilders.eq("e.cuenta_id", cuentaPorCobrarDto.getId())) == 0,
                    "El CFDI fue enviado a cuentas por cobrar que ya posee movimientos de cobro, debe eliminarlos primero");
            empresaContext.cuentaPorCobrarDao().cancelCharge(cuentaPorCobrarDto.getId());
        }

        if (!ingreso.isImportado()) {
            // A non-imported invoice may only be deleted before stamping, while xml_id is still 0.
            org.springframework.util.Assert.isTrue(ingreso.getXmlId() == 0, "El comprobante ya fue timbrado");

            Integer[] bus = queryOne(Query.select(getConnectionProvider().getEmpresaId(), "folioscfdi")
                    .setProjection(Projections.createList().add(Projections.property("id")).add(Projections.property("folioInicial"))
                            .add(Projections.property("ultimoFolioUsado")))
                    .add(Restrictions.eq("categoria", ingreso.getCategoria())).add(Restrictions.eq("serie", ingreso.getSerie())).sortDesc(
                    "folioInicial").setPageSize(1), new FolioRowMapper(this));
            if (bus != null) {
                int cfdi_id = bus[0];
                int mInicial = bus[1];
                int mAlterno = bus[2];
                int mAnterior = Integer.parseInt(ingreso.getFolio());
                // The range rolls back only when this invoice holds the last folio of the newest
                // range, using the same arithmetic as updateWithDetails: folio 25 gives 24, and
                // the initial folio gives 0. Any other folio leaves the range untouched.
                if (ingreso.getFoliosCfdiId() == cfdi_id && mAnterior == mAlterno) {
                    empresaContext.foliosCfdiDao().setFolioRange(ingreso.getFoliosCfdiId(), mInicial == mAnterior ? 0 : mAnterior - 1);
                }
            }

            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "venta").addValue("ingreso_id", null)
                    .add(Restrictions.eq("ingreso_id", id)));
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ordenservicio").addValue("ingreso_id", null)
                    .add(Restrictions.eq("ingreso_id", id)));
        }

        // Items are read before they are deleted so their IEDU ids and inventory movement ids are
        // still available afterwards.
        List<PartidaIngresoDto> items = findPage(FilterBuilders.eq("e.ingreso_id", id), null, -1, -1);
        List<Integer> movIds = new ArrayList<>();
        List<Integer> ieduIds = new ArrayList<>();
        for (PartidaIngresoDto it : items) {
            movIds.add(it.getId());
            if (it.getIeduId() > 0) {
                ieduIds.add(it.getIeduId());
            }
        }

        executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso").add(Restrictions.in("origen_id",
                ingreso.getId())));

        // Payroll and payment records that point at this invoice are detached or cancelled rather
        // than deleted.
        if ("Nómina".equals(ingreso.getCategoria())) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cfdinomina").addValue("ingreso_id", null)
                    .add(Restrictions.in("ingreso_id", ingreso.getId())));
        }

        if ("Pago".equals(ingreso.getCategoria())) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cobrorealizado").addValue("emitido_id", null)
                    .add(Restrictions.in("emitido_id", ingreso.getId())));

            empresaContext.pagoIngresoDao().cancelPayment(ingreso.getId());
        }

        executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "partidaingreso").add(Restrictions.eq("ingreso_id", id)));

        // Stock outflows recorded at stamping are reversed, but only when the document type is
        // ingreso.
        items.stream().filter(it -> it.getMovimientoId() > 0 || it.getVirtualId() > 0).forEach(it -> {
            if ("ingreso".equals(ingreso.getTipoComprobante())) {
                empresaContext.productoMovimientoDao().deleteOutgoingMovement(it.getMovimientoId(), it.getVirtualId());
            }
        });

        // For UUIDs starting with "AAAAAAAA" or "FFFFFFFFF", the rows in cfdicanceladonomina for
        // this invoice are also deleted.
        if (ingreso.getUuid() != null && (ingreso.getUuid().startsWith("AAAAAAAA") || ingreso.getUuid().startsWith("FFFFFFFFF"))) {
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdicanceladonomina").add(Restrictions.eq("ingreso_id",
                    ingreso.getId())));
        }

        // IEDU rows are deleted only after the item rows that referenced them.
        if (ieduIds.size() > 0) {
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "iedu").add(Restrictions.in("id", ieduIds)));
        }

        if ("Carta Porte".equals(ingreso.getCategoria())) {
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cartaporte").add(Restrictions.eq("id", ingreso.getId())));
        }

        executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso").add(Restrictions.eq("origen_id",
                ingreso.getId())));

        executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "ingreso").add(Restrictions.eq("id", id)));

        // The payroll row is deleted after its perceptions, absences, deductions, overtime and
        // metadata. A compensation with no calculation id is deleted, otherwise it is only
        // detached from the payroll.
        if (ingreso.getNominaId() > 0) {
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "percepcion").add(Restrictions.eq("nomina_id",
                    ingreso.getNominaId())));
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "incapacidad").add(Restrictions.eq("nomina_id",
                    ingreso.getNominaId())));
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "deduccion").add(Restrictions.eq("nomina_id",
                    ingreso.getNominaId())));
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "horaextra").add(Restrictions.eq("nomina_id",
                    ingreso.getNominaId())));
            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "metadatonomina").add(Restrictions.eq("nomina_id",
                    ingreso.getNominaId())));

            CompensacionNominaDto compensacion = empresaContext.nominaDao().findCompensation(ingreso.getNominaId());
            if (compensacion != null) {
                if (compensacion.getCalculoId() == 0) {
                    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "compensacionnomina").add(Restrictions.eq("id",
                            compensacion.getId())));
                } else {
                    executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "compensacionnomina").addValue("nomina_id", null)
                            .add(Restrictions.eq("id", compensacion.getId())));
                }
            }

            executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "nomina").add(Restrictions.eq("id", ingreso.getNominaId())));
        }

        if (ingreso.getXmlId() > 0) {
            empresaContext.archivoDao().deleteFile(ingreso.getXmlId());
        }

        // Rebuilds the "__5003__" key from the taxes of every invoice issued from 2017-07-01
        // onward, not just the deleted one. Each key goes into "r" when isRetencionType accepts
        // its "t" value and into "t" otherwise. For example {"k1":{"t":X}}, with X a retention
        // type, yields {"r":["k1"]}.
        if ("ingreso".equals(ingreso.getTipoComprobante())) {
            List<String> res = queryStrings(Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e").setProjection(Projections
                    .property("e" +
                    ".impuestos")).add(Restrictions.ge("e.fechaexpedicion", java.time.LocalDate.of(2017, Month.JULY, 1))).add(Restrictions
                    .isNotNull("e" +
                    ".impuestos")));

            Set<String> ts = new HashSet<>();
            Set<String> rs = new HashSet<>();

            for (String n : res) {
                JSONObject js = new JSONObject(n);
                for (String k : js.keySet()) {
                    JSONObject imp = js.getJSONObject(k);
                    if (CfdiReportUtils.isRetencionType(imp.getString("t"))) {
                        rs.add(k);
                    } else {
                        ts.add(k);
                    }
                }
            }

            JSONObject cfg = empresaContext.configuracionDao().getJsonObject("__5003__");
            JSONObject nuevo = new JSONObject();

            // Empty groups are left out of the result, and the configuration is written only when
            // it differs from what is stored.
            if (ts.size() > 0) {
                JSONArray arr = new JSONArray();
                for (String t : ts) {
                    arr.put(t);
                }
                nuevo.put("t", arr);
            }
            if (rs.size() > 0) {
                JSONArray arr = new JSONArray();
                for (String t : rs) {
                    arr.put(t);
                }
                nuevo.put("r", arr);
            }

            if (Helper.isDiff(cfg, nuevo)) {
                empresaContext.configuracionDao().setJsonObject("__5003__", nuevo);
            }
        }
    }

    @Override
    public String getStatusText(int cuentaId, int id) {
        IngresoDto contenido = getOneById(id);
        Document xml = CfdiXml.newDocument();

        Pair<TaxBaseNode, Map<String, Object>> todos = buildReport(contenido);

        TaxBaseNode node = todos.getLeft();
        node.writeXml(xml);

        if (cuentaId > 0) {
            StringBuilder sujeto = new StringBuilder();
            sujeto.append("Debug Ingreso, ");
            sujeto.append(contenido.getPersonaNombre());
            sujeto.append(": ");
            sujeto.append(StringUtils.trimToEmpty(contenido.getSerie()));
            sujeto.append(StringUtils.trimToEmpty(contenido.getFolio()));

            StringBuilder html = new StringBuilder();
            html.append("<html><body>");
            html.append("<h3>XML para Depuración</h3>");
            html.append("<pre>");
            html.append(StringEscapeUtils.escapeXml10(xml.toString()));
            html.append("</pre>");
            html.append("</body></html>");

            globalContext.mailService().sendReport(cuentaId, "soporte@correo.example", sujeto.toString(), html.toString());

            return null;
        }

        return xml.toString();
    }

    @Override
    public Pair<TaxBaseNode, Map<String, Object>> buildReport(IngresoDto ingreso) {
        org.springframework.util.Assert.isTrue("Pendiente".equals(ingreso.getStatus()), "El ingreso ya fué timbrado");
        org.springframework.util.Assert.isTrue("CFDI 4.0".equals(ingreso.getModalidad()), "Solo " + "se soporta timbrado de CFDI 4.0");

        SucursalDto sucursal = null;
        if (ingreso.getSucursalId() > 0) {
            sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getSucursalId())));
        }

        DomicilioFiscalDto domicilio = null;
        if (ingreso.getDomicilioId() > 0) {
            domicilio = empresaContext.personaDao().findDomicilio(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getDomicilioId())));
        }

        IngresoDto origen = null;
        if (ingreso.getOrigenId() > 0) {
            origen = getOne(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getOrigenId())));
        }

        DonatariaDto donataria = null;
        if (ingreso.getDonatariaId() > 0) {
            donataria = empresaContext.donatariaDao().findDonee(ingreso.getDonatariaId());
        }

        NominaDto nomina = null;
        if (ingreso.getNominaId() > 0) {
            nomina = empresaContext.nominaDao().getOneById(ingreso.getNominaId());
        }

        List<PagoIngresoDto> pagos = null;
        // For payment invoices, payments are loaded in id order and their movements attached by
        // pagoingreso id. The movement query is limited to these payment ids, so every lookup in
        // the map finds its payment.
        if ("Pago".equals(ingreso.getCategoria())) {
            pagos = empresaContext.pagoIngresoDao().findPage(FilterBuilders.eq("e.ingreso_id", ingreso.getId()),
                    CollectionUtils.toList(Order.asc("e.id")), -1, -1);
            Map<Integer, PagoIngresoDto> hash = new HashMap<>();
            List<Integer> ids = new ArrayList<>();

            for (PagoIngresoDto pag : pagos) {
                pag.setMovs(new ArrayList<>());
                hash.put(pag.getId(), pag);
                ids.add(pag.getId());
            }

            for (MovimientoPagoIngresoDto mov : empresaContext.pagoIngresoDao().searchPaymentMovements(FilterBuilders.eq("e.pagoingreso_id", ids),
                    CollectionUtils.toList(Order.asc("e.id")), -1, -1)) {
                hash.get(mov.getPagoIngresoId()).getMovs().add(mov);
            }
        }

        // The current emitter certificate is required. Its certificate bytes are encoded without
        // whitespace, and its key is decrypted with the stored password, so the mapper can sign.
        CertificadoEmisorDto certificado = empresaContext.certificadoEmisorDao().findVigente();
        org.springframework.util.Assert.notNull(certificado, "No existen CSD Vigentes");
        byte[] cer = empresaContext.archivoDao().getArchivoData(certificado.getArchivoCerId());
        byte[] key = empresaContext.archivoDao().getArchivoData(certificado.getArchivoKeyId());

        String certificatePem = CertificateUtils.removeWhitespace(CertificateUtils.encodeCertificate(CertificateUtils.readCertificate(cer)));
        PrivateKey pkey = CertificateUtils.decryptPrivateKey(key, certificado.getClave());

        // The invoice currency must exist in the global currency catalog, which is also passed to
        // the mapper under "monMap".
        Map<?, ?> monedas = globalContext.globalMonedaDao().findAllAsMap();
        org.springframework.util.Assert.isTrue(monedas.containsKey(ingreso.getMoneda()),
                "La moneda del CFDI no está registrada en el catálogo de monedas");

        Map<String, Object> todos = new HashMap<>();
        todos.put("monMap", monedas);
        todos.put("eCxt", empresaContext);
        todos.put("gCxt", globalContext);

        PropertyStore cfg = empresaContext.configuracionDao();
        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());

        todos.put("dto", ingreso);
        todos.put("persona", empresaContext.personaDao().findOne(FilterBuilders.byId(ingreso.getPersonaId())));
        todos.put("partidas", findPartidas(ingreso.getId()));
        todos.put("impuestos", TaxUtils.parseTaxListJson(ingreso.getImpuestos()));
        todos.put("relaciones", findRelated(ingreso.getId()));
        // Emitter identity and address come from configuration keys "__003__" to "__016__", stored
        // under the key names the mapper reads.
        todos.put("nombre", cfg.getString("__003__"));
        todos.put("rfc", cfg.getString("__004__"));
        todos.put("curp", cfg.getString("__005__"));
        todos.put("calle", cfg.getString("__007__"));
        todos.put("exterior", cfg.getString("__008__"));
        todos.put("interior", cfg.getString("__009__"));
        todos.put("colonia", cfg.getString("__010__"));
        todos.put("localidad", cfg.getString("__011__"));
        todos.put("referencia", cfg.getString("__012__"));
        todos.put("municipio", cfg.getString("__013__"));
        todos.put("estado", cfg.getString("__014__"));
        todos.put("pais", cfg.getString("__015__"));
        todos.put("codigoPostal", cfg.getString("__016__"));
        todos.put("sucursal", sucursal);
        todos.put("domicilioReceptor", domicilio);
        todos.put("origen", origen);
        todos.put("donat", donataria);
        todos.put("nomina", nomina);
        todos.put("pagos", pagos);
        todos.put("extra", extra);
        todos.put("certSerie", certificado.getSerie());
        todos.put("certBase64", certificatePem);
        todos.put("pkey", pkey);

        // Sets a static base directory for XSLT files in CfdiXml; the setting is shared by every
        // caller in the process.
        CfdiXml.setBaseDir("data/global/xslt/");

        TaxBaseNode node = CfdiMapper.buildCfdi(todos);
        return Pair.of(node, todos);
    }

    @Override
    public CrearXmlCfdi loadXmlDto(int id) {
        IngresoDto ingreso = getOneById(id);

        org.springframework.util.Assert.isTrue("Pendiente".equals(ingreso.getStatus()), "El CFDI ya fue timbrado");
        org.springframework.util.Assert.isTrue(!ingreso.isImportado(), "No puede timbrar un CFDI que fue importado");
        org.springframework.util.Assert.isTrue("CFDI 4.0".equals(ingreso.getModalidad()), "Solo se soporta timbrado de CFDI 4.0");

        SucursalDto sucursal = null;
        if (ingreso.getSucursalId() > 0) {
            sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getSucursalId())));
        }

        DomicilioFiscalDto domicilio = null;
        if (ingreso.getDomicilioId() > 0) {
            domicilio = empresaContext.personaDao().findDomicilio(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getDomicilioId())));
        }

        IngresoDto origen = null;
        if (ingreso.getOrigenId() > 0) {
            origen = getOne(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getOrigenId())));
        }

        DonatariaDto donataria = null;
        if (ingreso.getDonatariaId() > 0) {
            donataria = empresaContext.donatariaDao().findDonee(ingreso.getDonatariaId());
        }

        NominaDto nomina = null;
        if (ingreso.getNominaId() > 0) {
            nomina = empresaContext.nominaDao().getOneById(ingreso.getNominaId());
        }

        List<PagoIngresoDto> pagos = null;
        if ("Pago".equals(ingreso.getCategoria())) {
            pagos = empresaContext.pagoIngresoDao().findPage(FilterBuilders.eq("e.ingreso_id", ingreso.getId()),
                    CollectionUtils.toList(Order.asc("e.id")), -1, -1);
            Map<Integer, PagoIngresoDto> hash = new HashMap<>();
            List<Integer> ids = new ArrayList<>();

            for (PagoIngresoDto pag : pagos) {
                pag.setMovs(new ArrayList<>());
                hash.put(pag.getId(), pag);
                ids.add(pag.getId());
            }

            for (MovimientoPagoIngresoDto mov : empresaContext.pagoIngresoDao().searchPaymentMovements(FilterBuilders.eq("e.pagoingreso_id", ids),
                    CollectionUtils.toList(Order.asc("e.id")), -1, -1)) {
                hash.get(mov.getPagoIngresoId()).getMovs().add(mov);
            }
        }

        Map<?, ?> monedas = globalContext.globalMonedaDao().findAllAsMap();
        org.springframework.util.Assert.isTrue(monedas.containsKey(ingreso.getMoneda()),
                "La moneda del CFDI no está registrada en el catálogo de monedas");

        Map<String, Object> todos = new HashMap<>();

        todos.put("monMap", monedas);
        todos.put("eCxt", empresaContext);
        todos.put("gCxt", globalContext);

        PropertyStore cfg = empresaContext.configuracionDao();
        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        List<PartidaIngresoDto> detalles = findPartidas(id);

        todos.put("dto", ingreso);
        todos.put("persona", empresaContext.personaDao().findOne(FilterBuilders.byId(ingreso.getPersonaId())));
        todos.put("partidas", detalles);
        todos.put("impuestos", TaxUtils.parseTaxListJson(ingreso.getImpuestos()));
        todos.put("relaciones", findRelated(id));
        todos.put("nombre", cfg.getString("__003__"));
        todos.put("rfc", cfg.getString("__004__"));
        todos.put("curp", cfg.getString("__005__"));
        todos.put("calle", cfg.getString("__007__"));
        todos.put("exterior", cfg.getString("__008__"));
        todos.put("interior", cfg.getString("__009__"));
        todos.put("colonia", cfg.getString("__010__"));
        todos.put("localidad", cfg.getString("__011__"));
        todos.put("referencia", cfg.getString("__012__"));
        todos.put("municipio", cfg.getString("__013__"));
        todos.put("estado", cfg.getString("__014__"));
        todos.put("pais", cfg.getString("__015__"));
        todos.put("codigoPostal", cfg.getString("__016__"));
        todos.put("sucursal", sucursal);
        todos.put("domicilioReceptor", domicilio);
        todos.put("origen", origen);
        todos.put("donat", donataria);
        todos.put("nomina", nomina);
        todos.put("pagos", pagos);
        todos.put("extra", extra);

        // For payroll invoices of salaried regimes, perception and deduction descriptions for the
        // annual bonus, scholarship and absence concepts are reset in the database to the catalog
        // text whenever they differ.
        if ("Nómina".equals(ingreso.getCategoria())) {
            EmpleadoNominaDto empleado = empresaContext.empleadoNominaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.persona_id",
                    ingreso.getPersonaId())));
            if (PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal())) {
                // Sincroniza las descripciones de percepciones y deducciones con las del catálogo
                List<PercepcionDto> percepciones = empresaContext.nominaDao().findPerceptions(nomina.getId());
                List<DeduccionDto> deducciones = empresaContext.nominaDao().findDeductions(nomina.getId());

                for (PercepcionDto p : percepciones) {
                    if (PerceptionTypeCatalog.annualBonus.getName().equals(p.getSatClave()) && !PerceptionTypeCatalog.annualBonus
                            .getDescription()
                            .equals(p.getDescripcion())) {
                        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "percepcion")
                                .addValue("descripcion", PerceptionTypeCatalog.annualBonus.getDescription())
                                .add(Restrictions.eq("id", p.getId())));
                    } else if (PerceptionTypeCatalog.scholarships.getName().equals(p.getSatClave()) && !PerceptionTypeCatalog.scholarships
                            .getDescription()
                            .equals(p.getDescripcion())) {
                        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "percepcion")
                                .addValue("descripcion", PerceptionTypeCatalog.scholarships.getDescription())
                                .add(Restrictions.eq("id", p.getId())));
                    }
                }
                for (DeduccionDto d : deducciones) {
                    if (PayrollConceptCatalog.ABSENCE.getName().equals(d.getSatClave()) && !PayrollConceptCatalog.ABSENCE
                            .getDescription()
                            .equals(d.getDescripcion())) {
                        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "deduccion")
                                .addValue("descripcion", PayrollConceptCatalog.ABSENCE.getDescription())
                                .add(Restrictions.eq("id", d.getId())));
                    }
                }
            }
        }

        // Stock is taken out only for a Factura of type ingreso whose extra has neither "pdv" nor
        // "ord_ser", and only when configuration "__711__" is true.
        boolean inventario = false;
        boolean pdv = extra.has("pdv");
        boolean ord_ser = extra.has("ord_ser");

        if ("ingreso".equals(ingreso.getTipoComprobante()) && !pdv && !ord_ser && "Factura".equals(ingreso.getCategoria())) {
            inventario = cfg.getBoolean("__711__");
        }

        Map<String, ProductoDto> productos = new HashMap<>();

        int almacenId = 0;
        if (inventario) {
            // The warehouse is key "0" of configuration "__707__" and must be positive. Items must
            // not already have movements from an earlier attempt, and each product code is looked
            // up only once.
            almacenId = empresaContext.configuracionDao().getJsonObject("__707__").optInt("0", 0);
            org.springframework.util.Assert.isTrue(almacenId > 0,
                    "No existe almacén predeterminado de donde se toman los productos " + "para la salida de inventario");
            for (PartidaIngresoDto det : detalles) {
                org.springframework.util.Assert.isTrue(det.getMovimientoId() == 0,
                        "El CFDI generó movimientos de inventario antes del timbrado, debe eliminarlo y volverlo a hacer");
                org.springframework.util.Assert.isTrue(det.getVirtualId() == 0,
                        "El CFDI generó product por entregar de inventario antes del timbrado, debe eliminarlo y volverlo a hacer");
                if (StringUtils.trimToNull(det.getCodigo()) != null && !productos.containsKey(det.getCodigo())) {
                    ProductoDto producto = empresaContext.productoDao().findOne(FilterBuilders.eq("e.codigo", det.getCodigo()));
                    org.springframework.util.Assert.notNull(producto, "El producto no existe en el catálogo de productos " +
                            "y servicios con el código: " + det.getCodigo());
                    // Only inventoried products of type "Producto" or "Kit/Receta" are kept, so
                    // service lines get no stock movement.
                    if (producto.isInventario() && ("Producto".equals(producto.getTipo()) || "Kit/Receta".equals(producto.getTipo()))) {
                        productos.put(det.getCodigo(), producto);
                    }
                }
            }
        }

        // Movements are applied in a second pass, after every item passed the checks, so a missing
        // product stops the method before any stock is changed. applyMovement returns the movement
        // id and the virtual id, and each positive one is stored on the item.
        if (inventario) {
            for (PartidaIngresoDto det : detalles) {
                if (productos.containsKey(det.getCodigo())) {
                    ProductoDto producto = productos.get(det.getCodigo());

                    ProductoMovimientoDto mov = new ProductoMovimientoDto();
                    mov.setAlmacenId(almacenId);
                    mov.setProductoId(producto.getId());
                    mov.setVentaCajaId(0);
                    mov.setCosto(det.getCostoUnitario());
                    mov.setCantidad(det.getCantidad());
                    mov.setObservaciones(
                            "CFDI de " + ingreso.getTipoComprobante() + ": " + CfdiReportUtils.buildDocumentLabel(ingreso.getSerie(),
                                    ingreso.getFolio(),
                                    (String) null));

                    int[] ids = empresaContext.productoMovimientoDao().applyMovement(mov, null, true, true);

                    Query query = Query.update(getConnectionProvider().getEmpresaId(), "partidaingreso");
                    if (ids[0] > 0) {
                        query.addValue("movimiento_id", ids[0]);
                    }
                    if (ids[1] > 0) {
                        query.addValue("virtual_id", ids[1]);
                    }

                    if (query.getValues().size() > 0) {
                        executeUpdate2(query.add(Restrictions.eq("id", det.getId())));
                    }
                }
            }
        }

        // Configuration "__830__" selects the fake stamper. With it on, the stamped row is also
        // marked importado and is left out of the global registry.
        boolean test = cfg.getBoolean("__830__");

        CertificadoEmisorDto certificado = empresaContext.certificadoEmisorDao().findVigente();
        org.springframework.util.Assert.notNull(certificado, "No existen CSD Vigentes");
        byte[] cer = empresaContext.archivoDao().getArchivoData(certificado.getArchivoCerId());
        byte[] key = empresaContext.archivoDao().getArchivoData(certificado.getArchivoKeyId());

        String cerData = CertificateUtils.removeWhitespace(CertificateUtils.encodeCertificate(CertificateUtils.readCertificate(cer)));
        PrivateKey pky = CertificateUtils.decryptPrivateKey(key, certificado.getClave());

        todos.put("certSerie", certificado.getSerie());
        todos.put("certBase64", cerData);
        todos.put("pkey", pky);

        // A carta porte id is "CCC" followed by an upper-case random UUID with its first three
        // characters dropped, so it keeps the 36-character UUID length. For example "1a2b3c4d-…"
        // becomes "CCCB3C4D-…". It is put into the extra object the mapper receives.
        if (extra.has("cartaPorte30")) {
            String id_ccp = "CCC" + StringUtils.substring(UUID.randomUUID().toString().toUpperCase(), 3);
            extra.getJSONObject("cartaPorte30").put("id_ccp", id_ccp);
        } else if (extra.has("cartaPorte31")) {
            String id_ccp = "CCC" + StringUtils.substring(UUID.randomUUID().toString().toUpperCase(), 3);
            extra.getJSONObject("cartaPorte31").put("id_ccp", id_ccp);
        }

        Comprobante comprobante = CfdiMapper.buildCfdi(todos);
        VersionedComplement complement;

        if (!test) {
            complement = timbrador.stampCfdi(getConnectionProvider().getEmpresaId(), comprobante);
        } else {
            Map<String, Object> values = new HashMap<>();
            values.put("pkey", pky);
            complement = globalContext.fakeCfdiTimbradorCancelador().stamp(comprobante, values);
        }

        // The stamp returned by the service is attached to the complement before serialization, so
        // the saved XML includes it.
        comprobante.getComplemento().setTimbre(complement);

        byte[] xml = CfdiXml.toBytes(comprobante);

        // The UUID is upper-cased, matching the form createFromBilling stores and the form the
        // existsByUuid lookups compare against.
        ingreso.setUuid(StringUtils.upperCase(comprobante.getComplemento().getTimbre().getUuid()));
        String name = ReportCache.xmlFileName(ingreso.getUuid());
        int xmlId = 0;

        // Once the stamp exists, the XML is saved and the row switched to Vigente with its uuid,
        // file id and certificate number. Any failure here is rethrown unchecked.
        try {
            xmlId = empresaContext.archivoDao().saveFile(name, xml);

            Query query = Query.update(getConnectionProvider().getEmpresaId(), "ingreso")
                    .addValue("status", "Vigente")
                    .addValue("xml_id", xmlId)
                    .addValue("certificadoemisor", comprobante.getNoCertificado())
                    .addValue("uuid", ingreso.getUuid())
                    .add(Restrictions.eq("id", id));

            if (test) {
                query.addValue("importado", Boolean.TRUE);
            }

            executeUpdate2(query);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (!test) {

            // Real stamps are registered in the global generated-CFDI table with notificado set to
            // now and trs false; saveXml registers with trs true.
            CfdiGeneradoDto cfdi = new CfdiGeneradoDto();
            cfdi.setUuid(ingreso.getUuid());
            cfdi.setEmpresaId(getConnectionProvider().getEmpresaId());
            cfdi.setRfcEmisor(StringUtils.trimToEmpty(comprobante.getEmisor().getRfc()));
            cfdi.setNombreEmisor(StringUtils.trimToEmpty(comprobante.getEmisor().getNombre()));
            cfdi.setRfcReceptor(StringUtils.trimToEmpty(comprobante.getReceptor().getRfc()));
            cfdi.setNombreReceptor(StringUtils.trimToEmpty(comprobante.getReceptor().getNombre()));
            cfdi.setFechaEmision(FormatUtils.parse(FormatUtils.TimestampSatFormat, comprobante.getFecha()));
            cfdi.setFechaCertificacion(FormatUtils.parse(FormatUtils.TimestampSatFormat,
                    comprobante.getComplemento().getTimbre().getFechaTimbrado()));
            cfdi.setTotal(ingreso.getTotal());
            cfdi.setEfecto(ingreso.getTipoComprobante());
            cfdi.setStatus("Vigente");
            cfdi.setNotificado(new Date());
            cfdi.setNomina("Nómina".equals(ingreso.getCategoria()));
            cfdi.setTrs(false);

            globalContext.globalCfdiGeneradoDao().save(cfdi);
        }

        // A receivable is opened for a deferred-payment ingreso with a positive total when none
        // exists yet. If that fails, the stamp is kept and the error text is returned in place of
        // tipoDocumento.
        if (!"CFDI".equals(ingreso.getModalidad()) && "ingreso".equals(ingreso.getTipoComprobante()) && ingreso.getMetodoPago()
                .startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName()) && NumericUtils.gtZero(ingreso.getTotal()) && empresaContext
                .cuentaPorCobrarDao()
                .countCuentasPorCobrar(FilterBuilders.eq("e.ingreso_id", ingreso.getId())) == 0) {
            try {
                empresaContext.cuentaPorCobrarDao().insertCharge(ingreso.getId(), ingreso.getFechaExpedicion(),
                        "CFDI " + CfdiReportUtils.ingresoLabel(ingreso), null);

                // The row is reloaded after insertCharge so the returned statusBanco and
                // tipoDocumento match what is stored.
                IngresoDto actualiza = getOne(FilterBuilders.byId(ingreso.getId()));
                ingreso.setStatusBanco(actualiza.getStatusBanco());
                ingreso.setTipoDocumento(actualiza.getTipoDocumento());
            } catch (Exception e) {
                e.printStackTrace();
                ingreso.setStatusBanco(null);
                ingreso.setTipoDocumento(CatalogConstants.errorMessage(e));
            }
        }

        return new CrearXmlCfdi(xmlId, ingreso.getUuid(), ingreso.getSerie(), ingreso.getFolio(), ingreso.getStatusBanco(),
                ingreso.getTipoDocumento());
    }

    @Override
    public CrearXmlCfdi saveXml(int id, byte[] xml) {
        IngresoDto ingreso = getOneById(id);

        org.springframework.util.Assert.isTrue("Pendiente".equals(ingreso.getStatus()), "El CFDI ya fue timbrado");
        org.springframework.util.Assert.isTrue(!ingreso.isImportado(), "No puede timbrar un CFDI que fue importado");

        File fil = null;
        try {
            // The bytes go through a temporary file because CfdiXml.readCfdi is called with a File
            // here.
            fil = File.createTempFile("cfdi", ".xml");
            FileUtils.writeByteArrayToFile(fil, xml);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        NodeAccessors nod = CfdiXml.readCfdi(fil);

        // The RFC is compared exactly, case included, while serie values are trimmed and nulls
        // treated as empty before comparing.
        org.springframework.util.Assert.isTrue(ingreso.getPersonaRfc().equals(nod.getReceptor().getRfc()), "El receptor del archivo XML no es el mismo" +
                " del sistema");
        org.springframework.util.Assert.isTrue(
                StringUtils.trimToEmpty(ingreso.getSerie()).equals(StringUtils.trimToEmpty(nod.getSerie())),
                "La serie del archivo XML no es el mismo del sistema");
        org.springframework.util.Assert.isTrue(ingreso.getFolio().equals(nod.getFolio()),
                "El folio del archivo XML no es el mismo del sistema");

        org.springframework.util.Assert.notNull(nod.getComplemento(), "El archivo XML no tiene información del complemento");
        org.springframework.util.Assert.notNull(nod.getComplemento().getTimbre(), "El archivo XML no tiene información del timbrado");

        // The UUID is upper-cased in the parsed node, so the stored uuid and the registry use the
        // same form.
        nod.getComplemento().getTimbre()
                .setUuid(StringUtils.upperCase(nod.getComplemento().getTimbre().getUuid()));
        ingreso.setUuid(nod.getComplemento().getTimbre().getUuid());

        String name = ReportCache.xmlFileName(ingreso.getUuid());
        int xml_id = 0;

        try {
            xml_id = empresaContext.archivoDao().saveFile(name, xml);

            Query query =
                    Query.update(getConnectionProvider().getEmpresaId(), "ingreso").addValue("status", "Vigente").addValue("xml_id", xml_id)
                    .addValue("certificadoemisor", nod.getNoCertificado())
                    .addValue("uuid", nod.getComplemento().getTimbre().getUuid())
                    .add(Restrictions.eq("id", id));

            executeUpdate2(query);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        CfdiGeneradoDto cfdi = new CfdiGeneradoDto();
        cfdi.setUuid(nod.getComplemento().getTimbre().getUuid());
        cfdi.setEmpresaId(getConnectionProvider().getEmpresaId());
        cfdi.setRfcEmisor(StringUtils.trimToEmpty(nod.getEmisor().getRfc()));
        cfdi.setNombreEmisor(StringUtils.trimToEmpty(nod.getEmisor().getNombre()));
        cfdi.setRfcReceptor(StringUtils.trimToEmpty(nod.getReceptor().getRfc()));
        cfdi.setNombreReceptor(StringUtils.trimToEmpty(nod.getReceptor().getNombre()));
        cfdi.setFechaEmision(FormatUtils.parse(FormatUtils.TimestampSatFormat, nod.getFecha()));
        cfdi.setFechaCertificacion(FormatUtils.parse(FormatUtils.TimestampSatFormat,
                nod.getComplemento().getTimbre().getFechaTimbrado()));
        cfdi.setTotal(ingreso.getTotal());
        cfdi.setEfecto(ingreso.getTipoComprobante());
        cfdi.setStatus("Vigente");
        cfdi.setNotificado(null);
        cfdi.setTrs(true);

        globalContext.globalCfdiGeneradoDao().save(cfdi);

        return new CrearXmlCfdi(xml_id, ingreso.getUuid(), ingreso.getSerie(), ingreso.getFolio(), ingreso.getStatusBanco(),
                ingreso.getTipoDocumento());
    }

    @Override
    public byte[] findXml(int id) {
        IngresoDto ingreso = getOneById(id);
        org.springframework.util.Assert.isTrue(ingreso.getXmlId() > 0, "El xml del comprobante de ingreso debe ser creado primero");

        Map<String, Object> values = new HashMap<>();
        values.put("dto", ingreso);

        return reportContext.fopReportService().createPdf(IncomeExpenseReport.class, values);
    }

    @Override
    public byte[] findPdf(int id) {
        IngresoDto ingreso = getOneById(id);
        org.springframework.util.Assert.isTrue(ingreso.getXmlId() == 0, "El comprobante ya fue timbrado, no se puede previsualzar");
        org.springframework.util.Assert.isTrue(!ingreso.isImportado(), "No puede generar previsualizaciones de CFDI's importados");

        Map<String, Object> values = new HashMap<>();
        values.put("dto", ingreso);

        return reportContext.fopReportService().createPdf(IncomeReport.class, values);
    }

    @Override
    public byte[] findAcuse(int id) {
        IngresoDto ingreso = getOneById(id);

        org.springframework.util.Assert.notNull(ingreso, "El comprobante emitido no existe con el id proporcionado");
        org.springframework.util.Assert.isTrue(ingreso.getCancelacionId() > 0, "El comprobante emitido no tiene acuse de cancelacion");

        if (StringUtils.equalsIgnoreCase(empresaContext.archivoDao().getArchivoXml(ingreso.getCancelacionId()), "pdf")) {
            return empresaContext.archivoDao().getArchivoData(ingreso.getCancelacionId());
        }

        Map<String, Object> values = new HashMap<>();
        values.put("dto", ingreso);

        return reportContext.jasperReportService().createPdf(CancellationReceiptReport.class, values);
    }

    @Override
    public void setStamp(int cuentaCorreo, int id, String correo, String sujeto, String mensaje) {
        org.springframework.util.Assert.isTrue(cuentaCorreo > 0, "El id de la cuenta de correo para la notificación es invalido");

        IngresoDto ingreso = getOneById(id);

        org.springframework.util.Assert.notNull(ingreso, "El CFDI emitido no existe con el id: " + id);
        org.springframework.util.Assert.isTrue(ingreso.getXmlId() > 0, "El comprobante no ha sido timbrado");
        org.springframework.util.Assert.hasText(correo, "El correo para la notificación " + " no ha sido proporcionado");

        byte[] xml = empresaContext.archivoDao().getArchivoData(ingreso.getXmlId());
        String nombreXml = ReportCache.xmlFileName(ingreso.getUuid());
        byte[] pdf = findXml(id);
        String nombrePdf = ReportCache.pdfFileName(ingreso.getUuid());

        String asunto = sujeto;
        String cuerpo = mensaje;

        if (asunto == null) {
            Map datos = CfdiReportUtils.ingresoParams(ingreso, false);
            String mailAssuntTemplate = empresaContext.configuracionDao().getString("__061__");
            String mailBodyTemplate = empresaContext.configuracionDao().getString("__278__");

            asunto = FormUtils.replacePlaceholders(mailAssuntTemplate, datos);
            cuerpo = FormUtils.replacePlaceholders(mailBodyTemplate, datos);
        }

        globalContext.mailService().sendReport(cuentaCorreo, correo, asunto, cuerpo, new UploadedFile(nombreXml, xml),
                new UploadedFile(nombrePdf, pdf));

        // The first address used is stored through setCancelReason, which writes the enviado
        // column; later sends keep it.
        if (ingreso.getEnviado() == null) {
            setCancelReason(ingreso.getId(), correo);
        }

        PersonaDto persona = empresaContext.personaDao().findOne(FilterBuilders.byId(ingreso.getPersonaId()));
        // For non-payment invoices the address fills the domicile's general email, or the client's
        // sales email when there is no domicile. Payment invoices use the payment email fields
        // instead. An existing value is never replaced.
        if (!"pago".equals(ingreso.getTipoComprobante())) {
            if (ingreso.getDomicilioId() > 0) {
                DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(FilterBuilders.byId(ingreso.getDomicilioId()));
                if (StringUtils.trimToNull(domicilio.getCorreoElectronico()) == null) {
                    executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "domicilio")
                            .addValue("correoelectronico", correo)
                            .add(Restrictions.eq("id", domicilio.getId())));
                }
            } else if (StringUtils.trimToNull(persona.getClienteCorreoVentas()) == null) {
                executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "persona")
                        .addValue("clientecorreoventas", correo)
                        .add(Restrictions.eq("id", persona.getId())));
            }
        } else {
            if (ingreso.getDomicilioId() > 0) {
                DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(FilterBuilders.byId(ingreso.getDomicilioId()));
                if (StringUtils.trimToNull(domicilio.getCorreoPagos()) == null) {
                    executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "domicilio")
                            .addValue("correopagos", correo)
                            .add(Restrictions.eq("id", domicilio.getId())));
                }
            } else if (StringUtils.trimToNull(persona.getClienteCorreoPagos()) == null) {
                executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "persona")
                        .addValue("clientecorreopagos", correo)
                        .add(Restrictions.eq("id", persona.getId())));
            }
        }
    }

    @Override
    public void setCancelReason(int id, String correo) {
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ingreso").addValue("enviado", correo)
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public void setTotal(int id, BigDecimal cambio) {
        IngresoDto ingreso = getOneById(id);

        org.springframework.util.Assert.notNull(ingreso, "El CFDI emitido no existe con el id proporcionado");
        org.springframework.util.Assert.isTrue("ingreso".equals(ingreso.getTipoComprobante()) ||
                "egreso".equals(ingreso.getTipoComprobante()) || "traslado".equals(ingreso.getTipoComprobante()),
                "El CFDI debe ser de tipo ingreso, egreso o traslado");

        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());

        // The first conversion requires a currency that is not pesos. A repeat with the same rate
        // as the stored tipoCambio returns without changes.
        if (cambio != null) {
            if (extra == null || !extra.has("div_ori")) {
                String moneda = StringUtils.trimToNull(ingreso.getMoneda());

                org.springframework.util.Assert.notNull(moneda, "El CFDI no indica moneda, por lo que se entiende que es en pesos mexicanos");
                org.springframework.util.Assert.isTrue(!CfdiReportUtils.isPesoAmount(moneda, ingreso.getTipoCambio()),
                        "El CFDI está indicado en pesos mexicanos");
            }

            if (!Helper.isDiff(cambio, ingreso.getTipoCambio())) {
                return;
            }
        } else {
            // A restore is only possible after a conversion has stored "div_ori".
            org.springframework.util.Assert.isTrue(extra != null && extra.has("div_ori"), "El CFDI no ha sido convertido previamente");
        }

        List<CfdiImpuestoDto> impuestosNodo = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
        List<PartidaIngresoDto> partidas = findPage(CollectionUtils.toList(FilterFactory.eq("e.ingreso_id", id)), null, -1, -1);

        if (cambio != null) {
            JSONObject divOri = extra != null && extra.has("div_ori") ? extra.getJSONObject("div_ori") : null;
            // The originals are captured only on the first conversion, under keys "mo", "tc",
            // "su", "de", "to", each tax's unique name, and "<itemId>_cu" / "<itemId>_im" per
            // item. For example, item 42 stores "42_cu" and "42_im".
            if (divOri == null) {
                divOri = new JSONObject();
                divOri.put("mo", ingreso.getMoneda());
                divOri.put("tc", ingreso.getTipoCambio());
                divOri.put("tcu", NumericUtils.ZERO);

                divOri.put("su", ingreso.getSubtotal());

                if (ingreso.getDescuento() != null) {
                    divOri.put("de", ingreso.getDescuento());
                }

                divOri.put("to", ingreso.getTotal());

                for (CfdiImpuestoDto it : impuestosNodo) {
                    divOri.put(it.getNombreUnico(), it.getValor());
                }

                for (PartidaIngresoDto it : partidas) {
                    divOri.put(Integer.toString(it.getId()) + "_" + "cu", it.getCostoUnitario());
                    divOri.put(Integer.toString(it.getId()) + "_" + "im", it.getImporte());
                }
            }

            // Every amount is recomputed from the stored originals. For example, subtotal 100 and
            // total 116 at rate 17 become 1700 and 1972; converting again at 18 gives 1800 and
            // 2088, not 1700×18.
            divOri.put("tcu", cambio);

            for (CfdiImpuestoDto it : impuestosNodo) {
                BigDecimal value = divOri.getBigDecimal(it.getNombreUnico());
                it.setValor(NumericUtils.bgMuliply(value, cambio));
            }

            Query query =
                    Query.update(getConnectionProvider().getEmpresaId(), "ingreso").add(Restrictions.eq("id", ingreso.getId()));

            // A converted invoice is stored as MXN with no exchange rate; the applied rate is kept
            // in "tcu".
            if (Helper.isDiff(ingreso.getMoneda(), "MXN")) {
                query.addValue("moneda", "MXN");
            }
            if (ingreso.getTipoCambio() != null) {
                query.addValue("tipocambio", null);
            }

            query.addValue("subtotal", NumericUtils.bgMuliply(divOri.getBigDecimal("su"), cambio))
                    .addValue("total", NumericUtils.bgMuliply(divOri.getBigDecimal("to"), cambio))
                    .addCastValue("impuestos", "jsonb", TaxUtils.taxListToJson(impuestosNodo));
            if (ingreso.getDescuento() != null) {
                query.addValue("descuento", NumericUtils.bgMuliply(divOri.getBigDecimal("de"), cambio));
            }

            extra.put("div_ori", divOri);
            query.addCastValue("extra", "jsonb", extra.toString());

            executeUpdate2(query);

            for (PartidaIngresoDto it : partidas) {
                BigDecimal costoUnitario = divOri.getBigDecimal(Integer.toString(it.getId()) + "_" + "cu");
                BigDecimal importe = divOri.getBigDecimal(Integer.toString(it.getId()) + "_" + "im");

                executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "partidaingreso")
                        .addValue("costounitario", NumericUtils.bgMuliply(costoUnitario, cambio))
                        .addValue("importe", NumericUtils.bgMuliply(importe, cambio))
                        .add(Restrictions.eq("id", it.getId())));
            }
        } else {
            // The restore writes back the original currency, rate, totals, discount and taxes,
            // along with each item's unit cost and amount.
            JSONObject divOri = extra.getJSONObject("div_ori");

            for (CfdiImpuestoDto it : impuestosNodo) {
                BigDecimal value = divOri.getBigDecimal(it.getNombreUnico());
                it.setValor(value);
            }

            Query query = Query.update(getConnectionProvider().getEmpresaId(), "ingreso")
                    .addValue("moneda", divOri.getString("mo"))
                    .addValue("tipocambio", divOri.getBigDecimal("tc"))
                    .addValue("subtotal", divOri.getBigDecimal("su"))
                    .addValue("total", divOri.getBigDecimal("to"))
                    .addCastValue("impuestos", "jsonb", TaxUtils.taxListToJson(impuestosNodo))
                    .add(Restrictions.eq("id", ingreso.getId()));

            if (divOri.has("de")) {
                query.addValue("descuento", divOri.getBigDecimal("de"));
            }

            // "div_ori" is removed, and extra is stored as null when nothing else is left in it.
            extra.remove("div_ori");
            query.addCastValue("extra", "jsonb", extra.length() > 0 ? extra.toString() : null);

            executeUpdate2(query);

            for (PartidaIngresoDto it : partidas) {
                BigDecimal costoUnitario = divOri.getBigDecimal(Integer.toString(it.getId()) + "_" + "cu");
                BigDecimal importe = divOri.getBigDecimal(Integer.toString(it.getId()) + "_" + "im");

                executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "partidaingreso")
                        .addValue("costounitario", costoUnitario)
                        .addValue("importe", importe)
                        .add(Restrictions.eq("id", it.getId())));
            }
        }
    }

    @Override
    public void setFlags(int id, String motivo, String relacionadoUuid, boolean inventario) {
        org.springframework.util.Assert.isTrue(id > 0, "El id del comprobante es inválido");
        org.springframework.util.Assert.hasText(motivo, "El motivo es inválido");
        org.springframework.util.Assert.notNull(CancelReasonCatalog.catalog.find(motivo), "El motivo no está permitido");

        IngresoDto ingreso = getOneById(id);

        if ("En Proceso".equals(ingreso.getStatus())) {
            throw new SatGeneralError("El comprobante ya tiene una solicitud de cancelación en proceso");
        }

        if ("Cancelado".equals(ingreso.getStatus())) {
            throw new SatGeneralError("El comprobante ya está cancelado");
        }

        CuentaPorCobrarDto cuentaCxCDTO = null;
        // Banking checks apply when statusBanco is set and the type is not pago. For CxC: an
        // ingreso needs no collections and no debit charges, an egreso no credit charges. For
        // Cobro, Pago and CxP: no collection, payment or payable may exist. Any other document
        // type is refused.
        if (StringUtils.trimToNull(ingreso.getStatusBanco()) != null && !"pago".equals(ingreso.getTipoComprobante())) {
            if ("CxC".equals(ingreso.getTipoDocumento())) {
                cuentaCxCDTO = empresaContext.cuentaPorCobrarDao().findOne(FilterBuilders.eq("e.ingreso_id", ingreso.getId()));
                if (!"egreso".equals(ingreso.getTipoComprobante())) {
                    org.springframework.util.Assert.isTrue(
                            empresaContext.cobroRealizadoDao().countCollections(FilterBuilders.eq("e.cuenta_id", cuentaCxCDTO.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar ya posee cobros");
                    org.springframework.util.Assert.isTrue(
                            empresaContext.cuentaPorCobrarDao().countCharges(FilterBuilders.eq("e.cuentadebito_id", cuentaCxCDTO.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
                } else {
                    org.springframework.util.Assert.isTrue(
                            empresaContext.cuentaPorCobrarDao().countCharges(FilterBuilders.eq("e.cuentacredito_id", cuentaCxCDTO.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar fué descontada de otra cuenta por cobrar, quítela primero");
                }
            } else if ("Cobro".equals(ingreso.getTipoDocumento())) {
                org.springframework.util.Assert.isTrue(
                        empresaContext.cobroRealizadoDao().count(FilterBuilders.eq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué cobrado");
            } else if ("Pago".equals(ingreso.getTipoDocumento())) {
                org.springframework.util.Assert.isTrue(
                        empresaContext.pagoRealizadoDao().count(FilterBuilders.eq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué aplicado en devolución");
            } else if ("CxP".equals(ingreso.getTipoDocumento())) {
                org.springframework.util.Assert.isTrue(
                        empresaContext.cuentaPorPagarDao().count(FilterBuilders.eq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI de nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
                org.springframework.util.Assert.isTrue(!empresaContext.cuentaPorPagarDao().isPayablePaid(ingreso.getId()),
                        "No se puede cancelar el CFDI de nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
            } else {
                org.springframework.util.Assert
                        .isTrue(false, "El tipo de documento del cfdi emitido no es reconocido para bancos: " + ingreso.getTipoDocumento());
            }
        }

        // A closed accounting month for the expedition date blocks the request.
        if (empresaContext.statusEjercicioDao().isMesCerrado(ingreso.getFechaExpedicion())) {
            org.springframework.util.Assert.isTrue(false,
                    "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(ingreso.getFechaExpedicion()));
        }

        CancelacionExtra extra = new CancelacionExtra();
        extra.setMotivo(motivo);
        extra.setUuidSustitucion(StringUtils.trimToEmpty(relacionadoUuid));

        JSONObject json = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        json.put("cancelacion", VentaJsonUtils.toJsonObject(globalContext.jacksonObjectMapper(), extra));

        // The status stays "En Proceso" unless the fake canceller runs for a UUID starting with
        // "AAAAAAAA", which cancels at once. A real cancellation stores the returned receipt and
        // waits for a later setDate call to move it to Cancelado.
        int acuse = 0;
        String status = "En Proceso";
        if (ingreso.getXmlId() > 0 && "Vigente".equals(ingreso.getStatus()) && !"CFD".equals(ingreso.getModalidad())) {
            boolean test = ingreso.getUuid().startsWith("AAAAAAAA");
            CertificadoEmisorDto certificado = empresaContext.certificadoEmisorDao().findVigente();
            org.springframework.util.Assert.notNull(certificado, "No existen CSD Vigentes");

            byte[] xml = empresaContext.archivoDao().getArchivoData(ingreso.getXmlId());
            String cer = CertificateUtils.encodeBase64(empresaContext.archivoDao().getArchivoData(certificado.getArchivoCerId()));
            String key = CertificateUtils.encodeBase64(empresaContext.archivoDao().getArchivoData(certificado.getArchivoKeyId()));
            NodeAccessors nod = CfdiXml.readCfdi(xml);

            if (!test) {
                byte[] acuseData =
                        CertificateUtils.decodeBase64(timbrador.cancelCfdi(nod, extra.getMotivo(), extra.getUuidSustitucion(), cer, key,
                                certificado.getClave()));
                acuse = empresaContext.archivoDao().saveFile(ReportCache.acuseCancelacionXmlName(ingreso.getUuid()), acuseData);
            } else {
                globalContext.fakeCfdiTimbradorCancelador().cancel(nod, extra.getMotivo(), extra.getUuidSustitucion(), null);
                status = "Cancelado";
            }
        }

        Query query = Query.update(getConnectionProvider().getEmpresaId(), "ingreso")
                .addValue("status", status)
                .addCastValue("extra", "jsonb", json.toString())
                .add(Restrictions.eq("id", id));

        if ("Cancelado".equals(status)) {
            query.addValue("fechaCancelacion", new Date());
        }

        if (acuse > 0) {
            query.addValue("cancelacion_id", acuse);
        }

        // The banking status becomes "Cancelada" only with an immediate cancellation of an invoice
        // that has a receivable.
        if ("Cancelado".equals(status) && cuentaCxCDTO != null) {
            query.addValue("statusbanco", "Cancelada");
        }

        executeUpdate2(query);

        // Reversal runs only for immediate cancellations; a request left "En Proceso" is reversed
        // later when setDate moves it to Cancelado.
        if ("Cancelado".equals(status)) {
            cancelBankingEffects(ingreso, cuentaCxCDTO, new Date(), inventario);
        }

        int empresaId = getConnectionProvider().getEmpresaId();
        String module = "CFDI";
        String operation = "Cancelar";
        String document = CfdiReportUtils.ingresoLabel(ingreso);
        StringBuilder bld = new StringBuilder();
        bld.append("Solicitud de Cancelación: ");
        bld.append(FormatUtils.SimpleDateFormat.format(new Date()));

        bld.append(", Status: " + status);

        // Every request is logged under module "CFDI", operation "Cancelar", with the document
        // label prefixed "EM/".
        globalContext.globalAuditoriaDao().saveLogAt(empresaId, module, operation, "EM/" + document, LocalDateTime.now(), bld.toString());
    }

    /**
     * Undoes the links of a cancelled invoice: it marks the receivable cancelled, detaches payment
     * links for payment invoices, and detaches sales and service orders. When asked, it also
     * clears and reverses the items' stock movements.
     */
    private void cancelBankingEffects(IngresoDto ingreso, CuentaPorCobrarDto cuentaCxCDTO, Date fechaCancelacion, boolean inventario) {
        List<PartidaIngresoDto> movs = findPage(FilterBuilders.eq("e.ingreso_id", ingreso.getId()), null, -1, -1);

        if (cuentaCxCDTO != null) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cuentaporcobrar")
                    .addValue("status", "Cancelada")
                    .add(Restrictions.eq("id", cuentaCxCDTO.getId())));
        }

        if ("pago".equals(ingreso.getTipoComprobante())) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "pagoingreso").addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("ingreso_id", ingreso.getId())));

            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cobrorealizado").addValue("emitido_id", null)
                    .add(Restrictions.eq("emitido_id", ingreso.getId())));
        }

        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "venta").addValue("ingreso_id", null)
                .add(Restrictions.eq("ingreso_id", ingreso.getId())));
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ordenservicio").addValue("ingreso_id", null)
                .add(Restrictions.eq("ingreso_id", ingreso.getId())));

        if (inventario) {
            for (PartidaIngresoDto det : movs) {
                if (det.getMovimientoId() > 0 || det.getVirtualId() > 0) {
                    executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "partidaingreso")
                            .addValue("movimiento_id", null)
                            .addValue("virtual_id", null)
                            .add(Restrictions.eq("id", det.getId())));

                    // An ingreso's outflow is deleted, while any other type cancels its movement.
                    // The item's movement columns are cleared first, whatever the type.
                    if ("ingreso".equals(ingreso.getTipoComprobante())) {
                        empresaContext.productoMovimientoDao().deleteOutgoingMovement(det.getMovimientoId(), det.getVirtualId());
                    } else {
                        empresaContext.productoMovimientoDao().cancelMovement(det.getMovimientoId());
                    }
                }
            }
        }
    }

    @Override
    public int downloadAcuse(int id) {
        org.springframework.util.Assert.isTrue(id > 0, "El id del comprobante es inválido");

        IngresoDto ingreso = getOneById(id);
        org.springframework.util.Assert.isTrue(ingreso.getXmlId() > 0, "El comprobante emitido no ha sido timbrado");
        org.springframework.util.Assert.isTrue(ingreso.getCancelacionId() == 0, "El comprobante emitido ya tiene el acuse de cancelación");

        String base64 = globalContext.cofacWebService().getCancellationAcuse(ingreso.getUuid());
        if (base64 == null) {
            return 0;
        }

        byte[] acuseData = Base64.getDecoder().decode(base64);
        int acuseId = empresaContext.archivoDao().saveFile(ReportCache.acuseCancelacionXmlName(ingreso.getUuid()), acuseData);

        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ingreso").addValue("cancelacion_id", acuseId)
                .add(Restrictions.eq("id", ingreso.getId())));

        return acuseId;
    }

    @Override
    public int saveAcuse(int id, byte[] pdf) {
        org.springframework.util.Assert.isTrue(id > 0, "El id del comprobante es inválido");
        org.springframework.util.Assert.isTrue(pdf != null && pdf.length > 0, "El archivo es inválido");

        IngresoDto ingreso = getOneById(id);
        org.springframework.util.Assert.isTrue(ingreso.getXmlId() > 0, "El comprobante emitido no ha sido timbrado");
        org.springframework.util.Assert.isTrue(ingreso.getCancelacionId() == 0, "El comprobante emitido ya tiene el acuse de cancelación");

        int acuseId = empresaContext.archivoDao().saveFile(ReportCache.acuseCancelacionPdfName(ingreso.getUuid()), pdf);
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ingreso").addValue("cancelacion_id", acuseId)
                .add(Restrictions.eq("id", ingreso.getId())));

        return acuseId;
    }

    @Override
    public String formatStamp(int cuentaCorreo, int id, String correo, String sujeto, String mensaje) {
        org.springframework.util.Assert.isTrue(cuentaCorreo > 0, "El id de la cuenta de correo para la notificación es invalido");

        IngresoDto ingreso = getOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));

        org.springframework.util.Assert.notNull(ingreso, "El CFDI emitido no existe con el id: " + id);
        org.springframework.util.Assert.isTrue(ingreso.getCancelacionId() > 0, "El comprobante no posee el acuse de cancelacion");

        String to = correo;
        if (to == null) {
            DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(CollectionUtils.toList(FilterFactory.eq("e.id",
                    ingreso.getDomicilioId())));
            org.springframework.util.Assert.hasText(domicilio.getCorreoElectronico(),
                    "El cliente o empleado no tiene configurado un correo electrónico para el envio");
            to = domicilio.getCorreoElectronico();
        }

        String asunto = sujeto;
        String cuerpo = mensaje;

        if (asunto == null) {
            Map datos = CfdiReportUtils.ingresoParams(ingreso, true);
            String mailAssuntTemplate = empresaContext.configuracionDao().getString("__063__");
            String mailBodyTemplate = empresaContext.configuracionDao().getString("__380__");

            asunto = FormUtils.replacePlaceholders(mailAssuntTemplate, datos);
            cuerpo = FormUtils.replacePlaceholders(mailBodyTemplate, datos);
        }

        byte[] pdf = findAcuse(id);
        String nombrePdf = ReportCache.acuseCancelacionPdfName(ingreso.getUuid());

        globalContext.mailService().sendReport(cuentaCorreo, to, asunto, cuerpo, new UploadedFile(nombrePdf, pdf));

        if (ingreso.getEnviadoCancelacion() == null) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ingreso").addValue("enviadocancelacion", to)
                    .add(Restrictions.eq("id", id)));
        }

        return to;
    }

    @Override
    public void setDate(int id, String status, Date fechaCancelacion) {
        org.springframework.util.Assert.isTrue(id > 0, "El id del ingreso es inválido");
        org.springframework.util.Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status) || "Cancelado".equals(status) ||
                        "Invalido".equals(status),
                "El status debe ser vigente, en proceso, cancelado o inválido");

        IngresoDto ingreso = getOneById(id);

        org.springframework.util.Assert.notNull(ingreso, "El CFDI emitido no existe con el id proporcionado");
        org.springframework.util.Assert
                .isTrue(ingreso.getXmlId() > 0, "El CFDI no ha sido timbrado, no se puede actualizar su status utilizando " + "éste mecanismo");

        // An unchanged status is a no-op, even if a different cancellation date is passed.
        if (ingreso.getStatus().equals(status)) {
            return;
        }

        // Allowed moves: Vigente to En Proceso, Cancelado or Invalido; En Proceso to Vigente or
        // Cancelado; Cancelado to Vigente or En Proceso; Invalido to any of the other three.
        if ("Vigente".equals(ingreso.getStatus())) {
            org.springframework.util.Assert.isTrue("En Proceso".equals(status) || "Cancelado".equals(status) || "Invalido".equals(status),
                    "El nuevo status debe ser en proceso, " + "cancelado o inválido cuando el actual es vigente");
        } else if ("En Proceso".equals(ingreso.getStatus())) {
            org.springframework.util.Assert.isTrue("Vigente".equals(status) || "Cancelado".equals(status),
                    "El nuevo status debe ser vigente o cancelado cuando el actual es en proceso");
        } else if ("Cancelado".equals(ingreso.getStatus())) {
            org.springframework.util.Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status),
                    "El nuevo status debe ser vigente o en proceso cuando el actual es cancelado");
        } else if ("Invalido".equals(ingreso.getStatus())) {
            org.springframework.util.Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status) || "Cancelado".equals(status),
                    "El nuevo status debe ser vigente, en proceso o cancelado cuando el actual es inválido");
        }

        // Cancelling with no stored date and none given uses the current time; returning to
        // Vigente always clears the date.
        if ("Cancelado".equals(status) && ingreso.getFechaCancelacion() == null && fechaCancelacion == null) {
            fechaCancelacion = new Date();
        }

        if ("Vigente".equals(status)) {
            fechaCancelacion = null;
        }

        CuentaPorCobrarDto cuentaCxCDTO = null;
        // The same banking checks as setFlags run only when an active (Vigente or En Proceso)
        // invoice with a banking status is cancelled and its category is not Pago.
        if (StringUtils.trimToNull(ingreso.getStatusBanco()) != null && ("Vigente".equals(ingreso.getStatus()) || "En Proceso".equals(ingreso
                .getStatus())) && "Cancelado".equals(status) && !"Pago".equals(ingreso.getCategoria())) {
            if ("CxC".equals(ingreso.getTipoDocumento())) {
                cuentaCxCDTO = empresaContext.cuentaPorCobrarDao().findOne(FilterBuilders.eq("e.ingreso_id", ingreso.getId()));
                if (!"egreso".equals(ingreso.getTipoComprobante())) {
                    org.springframework.util.Assert.isTrue(
                            empresaContext.cobroRealizadoDao().countCollections(FilterBuilders.eq("e.cuenta_id", cuentaCxCDTO.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar ya posee cobros");
                    org.springframework.util.Assert.isTrue(
                            empresaContext.cuentaPorCobrarDao().countCharges(FilterBuilders.eq("e.cuentadebito_id", cuentaCxCDTO.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
                } else {
                    org.springframework.util.Assert.isTrue(
                            empresaContext.cuentaPorCobrarDao().countCharges(FilterBuilders.eq("e.cuentacredito_id", cuentaCxCDTO.getId())) == 0,
                            "No se puede cancelar el CFDI por que la cuenta por cobrar fué descontada de otra cuenta por cobrar, quítela primero");
                }
            } else if ("Cobro".equals(ingreso.getTipoDocumento())) {
                org.springframework.util.Assert.isTrue(
                        empresaContext.cobroRealizadoDao().count(FilterBuilders.eq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué cobrado");
            } else if ("Pago".equals(ingreso.getTipoDocumento())) {
                org.springframework.util.Assert.isTrue(
                        empresaContext.pagoRealizadoDao().count(FilterBuilders.eq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI por que ya fué aplicado en devolución");
            } else if ("CxP".equals(ingreso.getTipoDocumento())) {
                org.springframework.util.Assert.isTrue(
                        empresaContext.cuentaPorPagarDao().count(FilterBuilders.eq("e.ingreso_id", ingreso.getId())) == 0,
                        "No se puede cancelar el CFDI asociado a la nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
                org.springframework.util.Assert.isTrue(!empresaContext.cuentaPorPagarDao().isPayablePaid(ingreso.getId()),
                        "No se puede cancelar el CFDI asociado a la nómina por que ya fué enviado a Cuentas por Pagar, elimínela primero");
            } else {
                org.springframework
                        .util.Assert.isTrue(false, "El tipo de documento del cfdi emitido no es reconocido para bancos: " + ingreso
                        .getTipoDocumento());
            }
        }

        StringBuilder bld = new StringBuilder();
        Query query = Query.update(getConnectionProvider().getEmpresaId(), "ingreso");

        if (Helper.isDiff(ingreso.getStatus(), status)) {
            query.addValue("status", status);

            bld.append("Status [");
            bld.append(StringUtils.trimToEmpty(ingreso.getStatus()));
            bld.append("->");
            bld.append(status);
            bld.append("]");
        }

        if (Helper.isDiff(ingreso.getFechaCancelacion(), fechaCancelacion)) {
            query.addValue("fechaCancelacion", fechaCancelacion);

            if (bld.length() > 0) {
                bld.append(", ");
            }

            bld.append("Fecha Cancelación [");
            bld.append(ingreso.getFechaCancelacion() != null ? FormatUtils.SimpleDateFormat.format(ingreso.getFechaCancelacion()) : "");
            bld.append("->");
            bld.append(fechaCancelacion != null ? FormatUtils.SimpleDateFormat.format(fechaCancelacion) : "");
            bld.append("]");
        }

        // With a receivable in hand, its status and the invoice's statusbanco become "Cancelada"
        // when cancelling, or "Por Descontar" / "Por Cobrar" (egreso / other) otherwise, each
        // written only if different.
        if (cuentaCxCDTO != null) {
            String nuevoStatus = "Cancelada";
            if (!"Cancelado".equals(status)) {
                nuevoStatus = "egreso".equals(ingreso.getTipoComprobante()) ? "Por Descontar" : "Por Cobrar";
            }
            if (Helper.isDiff(cuentaCxCDTO.getStatus(), nuevoStatus)) {
                executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cuentaporcobrar").addValue("status", nuevoStatus)
                        .add(Restrictions.eq("id", cuentaCxCDTO.getId())));
            }
            if (Helper.isDiff(ingreso.getStatusBanco(), nuevoStatus)) {
                query.addValue("statusbanco", nuevoStatus);
            }
        }

        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", id));
            executeUpdate2(query);
        }

        if ("Cancelado".equals(status) && "Pago".equals(ingreso.getCategoria())) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "pagoingreso").addValue("cobrorealizado_id", null)
                    .add(Restrictions.eq("ingreso_id", ingreso.getId())));
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cobrorealizado").addValue("emitido_id", null)
                    .add(Restrictions.eq("emitido_id", ingreso.getId())));
        }

        // Banking reversal runs only on the move from an active status to Cancelado, and stock
        // movements are left untouched here (inventario false).
        if (("Vigente".equals(ingreso.getStatus()) || "En Proceso".equals(ingreso.getStatus())) && "Cancelado".equals(status)) {
            cancelBankingEffects(ingreso, cuentaCxCDTO, fechaCancelacion, false);
        }

        // Only real changes are logged. The document label is serie plus folio, or the UUID when
        // both are empty; a non-null cancellation date also triggers a tax recalculation from that
        // date.
        if (bld.length() > 0) {
            int empresaId = getConnectionProvider().getEmpresaId();
            String module = "CFDI";
            String operation = "Cambio";
            String document = StringUtils.trimToEmpty(ingreso.getSerie()) + StringUtils.trimToEmpty(ingreso.getFolio());
            if (document.length() == 0) {
                document = ingreso.getUuid();
            }

            globalContext.globalAuditoriaDao().saveLogAt(empresaId, module, operation, "EM/" + document, LocalDateTime.now(), bld.toString());

            if (fechaCancelacion != null) {
                empresaContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(fechaCancelacion), true);
            }
        }
    }

    @Override
    public void setFlag(int id, boolean ignorar) {
        org.springframework.util.Assert.isTrue(id > 0, "El id es cero");

        IngresoDto ingreso = getOneById(id);
        org.springframework.util.Assert.notNull(ingreso, "El ingreso no existe con el id proporcionado");
        org.springframework.util.Assert.isTrue("Vigente".equals(ingreso.getStatus()) || "Cancelado".equals(ingreso.getStatus()),
                "El status del CFDI debe ser vigente o cancelado");
        org.springframework.util.Assert.isNull(ingreso.getContabilidad(), "El ingreso ya fue contabilizado");

        if (ingreso.isIgnorar() != ignorar) {
            executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ingreso").addValue("ignorar", ignorar)
                    .add(Restrictions.eq("id", ingreso.getId())));
        }
    }

    @Override
    public void setJson(int id, JSONObject addenda) {
        org.springframework.util.Assert.isTrue(id > 0, "El id es cero");

        IngresoDto ingreso = getOneById(id);
        org.springframework.util.Assert.notNull(ingreso, "El ingreso no existe con el id proporcionado");
        org.springframework.util.Assert.isTrue(ingreso.getXmlId() > 0, "Solo se puede integrar addenda a CFDI's timbrados");

        JSONObject json = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        boolean existente = json.has("addenda");

        // Returns early when there is nothing to remove, or when the new addenda equals the stored
        // one.
        if ((!existente && addenda == null) || (existente && addenda != null && !Helper.isDiff(json.getJSONObject("addenda"), addenda))) {
            return;
        }

        json.remove("addenda");
        if (addenda != null) {
            json.put("addenda", addenda);
        }
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "ingreso").addCastValue("extra", "jsonb", json.toString())
                .add(Restrictions.eq("id", ingreso.getId())));

        ArchivoDto xml = empresaContext.archivoDao().getArchivo(ingreso.getXmlId());
        Document dom;

        try {
            try (InputStream is = new ByteArrayInputStream(xml.getContenido())) {
                dom = Jsoup.parse(is, "UTF-8", "", Parser.xmlParser());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // In jsoup selectors "|" separates the namespace prefix, so this finds a cfdi:Addenda
        // directly under cfdi:Comprobante; any existing one is removed before the new one is
        // added.
        Element node = dom.select("cfdi|Comprobante > cfdi|Addenda").first();
        if (node != null) {
            node.remove();
        }

        if (addenda != null) {
            Element nuevo = dom.selectFirst("cfdi|Comprobante").appendElement("cfdi:Addenda");
            // The addenda JSON has its element list under "v" then "eles", and each entry is
            // turned into an XML element by appendNode.
            JSONArray eles = addenda.getJSONObject("v").getJSONArray("eles");
            for (int i = 0; i < eles.length(); i++) {
                appendNode(nuevo, eles.getJSONObject(i));
            }
        }

        byte[] cfd = dom.toString().getBytes(StandardCharsets.UTF_8);
        empresaContext.archivoDao().saveFileForId(ingreso.getXmlId(), cfd);
    }

    /**
     * Builds one element and its subtree from JSON: "n" is the name with optional prefix "p", "v"
     * is the text when "cv" is true, "atrs" holds attributes and "eles" holds children. For
     * example {"p":"x","n":"Item","cv":true,"v":"5","atrs":[{"n":"id","v":"1"}]} gives <x:Item
     * id="1">5</x:Item>.
     */
    private void appendNode(Element padre, JSONObject addenda) {
        Element nuevo = padre.appendElement(nodeName(addenda));

        if (addenda.getBoolean("cv")) {
            nuevo.text(addenda.getString("v"));
        }
        if (addenda.has("atrs")) {
            JSONArray atributos = addenda.getJSONArray("atrs");
            for (int i = 0; i < atributos.length(); i++) {
                JSONObject atributo = atributos.getJSONObject(i);
                nuevo.attr(nodeName(atributo), atributo.getString("v"));
            }
        }
        if (addenda.has("eles")) {
            JSONArray eles = addenda.getJSONArray("eles");
            for (int i = 0; i < eles.length(); i++) {
                appendNode(nuevo, eles.getJSONObject(i));
            }
        }
    }

    /**
     * Returns "prefix:name" when "p" is present, otherwise just "name"; both elements and
     * attributes use it.
     */
    private String nodeName(JSONObject addenda) {
        StringBuilder bld = new StringBuilder();
        if (addenda.has("p")) {
            bld.append(addenda.getString("p"));
            bld.append(":");
        }
        bld.append(addenda.getString("n"));

        return bld.toString();
    }

    @Override
    public List<PartidaIngresoDto> findPartidas(int ingresoId) {
        return findPage(FilterBuilders.eq("e.ingreso_id", ingresoId), CollectionUtils.toList(Order.asc("e.id")), -1, -1);
    }

    @Override
    public List<PartidaIngresoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getEmpresaId(), "partidaingreso as e").setProjection(Projections.createList()
                .add(Projections.property("e.id")).add(Projections.property("e.ingreso_id", "ingresoId")).add(Projections.property("e" +
                        ".codigosat")).add(Projections.property("e.unidadsat")).add(Projections.property("e.cantidad")).add(Projections
                .property("e" +
                        ".codigo")).add(Projections.property("e.unidad")).add(Projections.property("e.descripcion")).add(Projections
                .property("e" +
                        ".comentarios")).add(Projections.property("e.costoUnitario")).add(Projections.property("e.descuento")).add(Projections
                .property("e.importe")).add(Projections.property("e.objetoimpuesto")).add(Projections.property("e.impuestos")).add(Projections
                .property("e.iedu_id", "ieduId")).add(Projections.property("e.tercero_id", "terceroId")).add(Projections.property("e" +
                        ".terceroregimenfiscal", "terceroRegimenFiscal")).add(Projections.property("e.tercerodomicilio_id",
                "terceroDomicilioId")).add(Projections.property("inmu.id", "inmuebleId")).add(Projections.property("inmu.predial",
                "inmueblePredial")).add(Projections.property("e.movimiento_id", "movimientoId")).add(Projections.property("e.virtual_id",
                "virtualId"))).leftJoin("inmueble as inmu", "inmu.id", "e.inmueble_id").setPageSize(pageSize).setPageNumber(pageNumber);

        applyFilters(query, filters);
        applyOrders(query, orders);

        return queryList(query, new PartidaIngresoRowMapper());
    }

    @Override
    public int countByFilters(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getEmpresaId(), "partidaingreso as e").setProjection(Projections.count("e" +
                        ".*"))
                .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id").leftJoin("persona as p", "p.id", "ing" +
                ".persona_id")
                .leftJoin("persona as ter", "ter.id", "e.tercero_id").leftJoin("inmueble as inmu", "inmu.id", "e.inmueble_id");

        applyFilters(query, filters);

        return queryInt(query);
    }

    @Override
    public List<PartidaIngresoDto> findPageAlt(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getEmpresaId(), "partidaingreso as e").setProjection(Projections.createList()
                .add(Projections.property("e.id")).add(Projections.property("e.ingreso_id", "ingresoId")).add(Projections.property("e" +
                        ".codigosat")).add(Projections.property("e.unidadsat")).add(Projections.property("e.cantidad")).add(Projections
                .property("e" +
                        ".codigo")).add(Projections.property("e.unidad")).add(Projections.property("e.descripcion")).add(Projections
                .property("e" +
                        ".comentarios")).add(Projections.property("e.costoUnitario")).add(Projections.property("e.descuento")).add(Projections
                .property("e.importe")).add(Projections.property("e.objetoimpuesto")).add(Projections.property("e.impuestos")).add(Projections
                .property("e.iedu_id", "ieduId")).add(Projections.property("e.tercero_id", "terceroId")).add(Projections.property("ter" +
                        ".nombre",
                "terceroNombre")).add(Projections.property("ter.rfc", "terceroRfc")).add(Projections.property("e" +
                        ".terceroregimenfiscal", "terceroRegimenFiscal")).add(Projections.property("e.tercerodomicilio_id",
                "terceroDomicilioId")).add(Projections.property("inmu.id", "inmuebleId")).add(Projections.property("inmu.predial",
                "inmueblePredial")).add(Projections.property("e.movimiento_id", "movimientoId")).add(Projections.property("e.virtual_id",
                "virtualId")).add(Projections.property("ing.status")).add(Projections.property("ing.fechaExpedicion")).add(Projections
                .property("ing" +
                        ".tipocomprobante")).add(Projections.property("ing.formapago")).add(Projections.property("ing.metodopago")).add(Projections
                .property("ing.serie")).add(Projections.property("ing.folio")).add(Projections.property("ing.uuid")).add(Projections
                .property("ing" +
                        ".subtotal")).add(Projections.property("ing.total")).add(Projections.property("p.id", "personaId")).add(Projections
                .property("p.nombre", "personaNombre")).add(Projections.property("p.rfc", "personaRfc"))).leftJoin("ingreso as ing", "ing" +
                        ".id",
                "e.ingreso_id").leftJoin("persona as p", "p.id", "ing.persona_id").leftJoin("persona as ter", "ter.id", "e.tercero_id")
                .leftJoin("inmueble as inmu", "inmu.id", "e.inmueble_id").setPageSize(pageSize).setPageNumber(pageNumber);

        applyFilters(query, filters);
        applyOrders(query, orders);

        return queryList(query, new PartidaIngresoTerceroRowMapper());
    }

    @Override
    public List<CfdiRelacionadoDto> findRelated(int ingresoId) {
        return findRelatedByFilters(CollectionUtils.toList(FilterFactory.eq("e.origen_id", ingresoId)), false);
    }

    @Override
    public List<CfdiRelacionadoDto> findRelatedByFilters(List<Filter> filters, boolean fullData) {
        Query query = Query.select(getConnectionProvider().getEmpresaId(), "cfdirelacionadoingreso as e").setProjection(Projections
                .createList().add(Projections.property("e.id")).add(Projections.property("e.tiporelacion")).add(Projections.property("e" +
                        ".grupo")).add(Projections.property("e.origen_id", "origenId")).add(Projections.property("des.id", "destinoId"))
                .add(Projections.property("des.fechaexpedicion", "destinoFechaExpedicion")).add(Projections.sql("des.serie || des.folio",
                        "destinoSerieFolio")).add(Projections.property("des.status", "destinoStatus")).add(Projections.sql("upper(e" +
                        ".destinouuid)",
                "destinouuid"))).leftJoin("ingreso as des", "des.id", "e.destino_id").sortAsc("e.id");

        if (fullData) {
            query.leftJoin("ingreso as ori", "ori.id", "e.origen_id");
        }

        applyFilters(query, filters);

        return queryList(query, new CfdiRelacionadoRowMapper());
    }

    @Override
    public List<String> findUuidList(String categoria) {
        Query query = Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e").setProjection(Projections.distinct("e.serie"))
                .add(Restrictions.isNotNull("e.serie")).sortAsc("e.serie");

        if (categoria != null) {
            query.add(Restrictions.eq("e.categoria", categoria));
        }

        List<String> series = queryStrings(query);
        if (!series.contains("")) {
            series.add("");
        }

        return series;
    }

    @Override
    public List<String> findUuidListAlt(String categoria) {
        Query query =
                Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e").setProjection(Projections.distinct("e.condicionespago"))
                .add(Restrictions.isNotNull("e.condicionespago")).sortAsc("e.condicionespago");

        if (categoria != null) {
            query.add(Restrictions.eq("e.categoria", categoria));
        }

        return queryList(query, new StringRowMapper());
    }

    @Override
    public List<CfdiStatusDto> findStatusBetween(Date inicial, Date punto) {
        return queryList(Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e").setProjection(Projections.createList()
                .add(Projections.property("e.id")).add(Projections.property("p.rfc")).add(Projections.property("e.status")).add(Projections
                .property("e" +
                        ".uuid")).add(Projections.property("e.total")).add(Projections.property("e.xml_id", "xmlId"))).add(Restrictions
                .bw("e.fechaexpedicion", inicial, punto)).add(Restrictions.in("e.status", new Object[] {"Vigente", "Cancelado"})).add(Restrictions
                .in("e.modalidad", new Object[] {"CFDI", "CFDI 3.3", "CFDI 4.0"})).leftJoin("persona as p", "p.id", "e.persona_id"),
                new CfdiStatusRowMapper());
    }

    @Override
    public List<CfdiStatusDto> findStatusByUuids(List<String> from) {
        return queryList(Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e").setProjection(Projections.createList()
                .add(Projections.property("e.id")).add(Projections.property("p.rfc")).add(Projections.property("e.status")).add(Projections
                .property("e" +
                        ".uuid")).add(Projections.property("e.total")).add(Projections.property("e.xml_id", "xmlId"))).add(Restrictions
                .in("e.uuid", from)).add(Restrictions.in("e.status", new Object[] {"Vigente", "Cancelado"})).add(Restrictions.in("e" +
                        ".modalidad",
                new Object[] {"CFDI", "CFDI 3.3", "CFDI 4.0"})).leftJoin("persona as p", "p.id", "e.persona_id"), new CfdiStatusRowMapper());
    }

    @Override
    public boolean existsByIds(List<Integer> from) {
        return queryInt(Query.select(getConnectionProvider().getEmpresaId(), "partidaingreso as e").setProjection(Projections.count("e.*"))
                .add(Restrictions.anyEq("e.ingreso_id", from)).add(Restrictions.or(Restrictions.isNotNull("e.movimiento_id"),
                Restrictions.isNotNull("e.virtual_id")))) > 0;
    }

    @Override
    public List<Integer> findByIds(List<Integer> from) {
        return queryIntegers(Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e").setProjection(Projections.property("e" +
                        ".nomina_id"))
                .add(Restrictions.anyEq("e.id", from)));
    }
}
