/*
 * Stores, reads and changes received CFDI expense documents (egreso rows) and their child rows:
 * line items (partidaegreso), related-document links (cfdirelacionadoegreso), payments
 * (pagoegreso) and payment movements (movimientopagoegreso). createFromBilling normalises incoming
 * billing data, makes sure the issuer exists as a supplier, hands the header, items and links to
 * saveWithDetails, and then writes payments against the returned id; every row this class inserts
 * takes its id from egreso_sequence. Status changes go through setDate, which updateByIds also
 * calls after answering cancellation requests, and which keeps the linked payable status, the
 * audit log and the tax recalculation in step. saveWithDetails and deleteEgreso both touch the
 * __5004__ configuration entry that lists tax keys. The find and count methods share the table
 * aliases e, egr, p and des, so callers' filters can name columns of joined tables.
 */
package com.belnovio.cofac.dao;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.config.EgresoDao;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.facade.reports.IncomeExpenseReport;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.cofac.mapping.clientes.CfdiStatusRowMapper;
import com.belnovio.cofac.dao.mapping.empresa.CfdiRelacionadoRowMapper;
import com.belnovio.cofac.mapping.empresa.EgresoRowMapper;
import com.belnovio.cofac.mapping.empresa.PartidaEgresoBaseRowMapper;
import com.belnovio.cofac.mapping.empresa.PartidaEgresoRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.cofac.util.exception.CodedException;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class EgresoDaoImpl extends BaseQueryDao implements EgresoDao {

    /**
     * Supplies the company-scoped DAOs (persona, cuenta por pagar, archivo, configuración,
     * impuestos, certificates, bank and payment DAOs) that this class delegates to.
     */
    @Autowired
    private EmpresaDataContext empresaContext;
    /**
     * Used only for the audit log written in setDate and for the web service that answers
     * cancellation requests in updateByIds.
     */
    @Autowired
    private GlobalDataContext globalContext;
    /**
     * Used only by loadXml, to render the PDF.
     */
    @Autowired
    private ReportContext reportContext;

    /**
     * Counts egreso rows whose supplier RFC (through the persona join) and folio match, and
     * compares serie only when it is non-blank, so a blank serie matches that folio under any
     * serie. saveWithDetails uses this as the duplicate check for the CFD modality. For example, a
     * call with RFC X, a blank serie and folio 15 reports a duplicate if X already has a row with
     * serie A and folio 15.
     */
    @Override
    public boolean existsByFields(String rfc, String serie, String folio) {
        Query query = Query.select(getConnectionProvider().getId(), "egreso as e")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("p.rfc", rfc))
            .add(Restrictions.eq("e.folio", folio))
            .leftJoin("persona as p", "p.id", "e.persona_id");
        if (StringUtils.isNotBlank(serie)) {
            query.add(Restrictions.eq("e.serie", serie));
        }
        return queryInt(query) > 0;
    }

    /**
     * An exact match on the uuid column; the inserting methods uppercase the UUID first, so the
     * stored value and the checked value use the same form. A null or blank uuid fails Spring's
     * Assert with IllegalArgumentException instead of returning false, and this also applies to
     * the movement UUIDs that createFromBilling checks.
     */
    @Override
    public boolean existsByUuid(String uuid) {
        Assert.hasText(uuid,"El UUID es inválido");
        Query query = Query.select(getConnectionProvider().getId(), "egreso as e")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("e.uuid", uuid));
        return queryInt(query) > 0;
    }

    /**
     * Inserts one egreso with its items and, for CFDI 3.3 and 4.0, its relations and payable
     * charge, then returns the same dto with its new id set. The supplier must already exist under
     * egreso.getPersonaId(); its RFC feeds the CFD duplicate check and its name the error text.
     * All validation runs before the first insert, so a duplicate or a missing SAT key leaves the
     * tables untouched.
     */
    @Override
    public EgresoDto saveWithDetails(EgresoDto egreso, List<PartidaEgresoDto> details, List<CfdiRelacionadoDto> relacionados) {
        PersonaDto persona = empresaContext.personaDao().findFirst(FilterBuilders.byId(egreso.getPersonaId()));
        Assert.notNull(persona,"El proveedor no existe con el id proporcionado");
        // CFD documents are identified by supplier RFC, serie and folio; every other modality is
        // identified by UUID. For example, serie 'A' and folio '120' give the message folio
        // 'A120', and a blank serie gives '120'.
        if ("CFD".equals(egreso.getModalidad())) {
            if (this.existsByFields(persona.getRfc(), egreso.getSerie(), egreso.getFolio())) {
                throw new SatGeneralError("El comprobante de tipo " + egreso.getModalidad() + " con folio '"
                    + (StringUtils.isNotBlank(egreso.getSerie()) ? egreso.getSerie() : "") + egreso.getFolio()
                    + "' del contribuyente '" + persona.getNombre() + "' ya fue cargada");
            }
        } else {
            // Uppercasing here makes the duplicate check and the stored uuid use the same form, so
            // a lower-case copy and an upper-case copy of one UUID count as the same document.
            egreso.setUuid(StringUtils.upperCase(egreso.getUuid()));
            if (this.existsByUuid(egreso.getUuid())) {
                throw new SatGeneralError("El comprobante de tipo CFDI con el UUID '" + egreso.getUuid()
                    + "' del contribuyente '" + persona.getNombre() + "' ya fue cargada");
            }
        }
        //Verificar el uso y las claves SAT de las partidas en CFDI 3.3 y 4.0
        if ("CFDI 3.3".equals(egreso.getModalidad()) || "CFDI 4.0".equals(egreso.getModalidad())) {
            Assert.hasText(egreso.getUso(),"El uso es requerido");
            for (PartidaEgresoDto detail : details) {
                Assert.hasText(detail.getCodigoSat(), "La clave del código o producto del SAT es inválida");
                Assert.hasText(detail.getUnidadSat(), "La clave de la unidad del SAT es inválida");
            }
        }
        // The header id is taken before the insert because the partida and relation rows below
        // reference it. The same sequence also numbers those child rows.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getId(), "egreso_sequence"));
        // The contabilidad, statusbanco, tipodocumento and fechacompletado columns start null and
        // ignorar starts false; setDate and setFlag change statusbanco and ignorar later. An
        // egresoOriginal or xml id of zero or less is stored as null, so the 0 that
        // createFromBilling sets becomes no reference. impuestos and extra are cast to jsonb, and
        // a blank extra is stored as null.
        executeUpdate2(Query.insert(getConnectionProvider().getId(), "egreso")
            .addValue("id", id)
            .addValue("modalidad", egreso.getModalidad())
            .addValue("persona_id", persona.getId())
            .addValue("uso", StringUtils.trimToNull(egreso.getUso()))
            .addValue("status", egreso.getStatus())
            .addValue("fechaExpedicion", egreso.getFechaExpedicion())
            .addValue("numeroAprobacion", egreso.getNumeroAprobacion())
            .addValue("serie", egreso.getSerie())
            .addValue("folio", egreso.getFolio())
            .addValue("formaPago", egreso.getFormaPago())
            .addValue("condicionesPago", egreso.getCondicionesPago())
            .addValue("tipoComprobante", egreso.getTipoComprobante())
            .addValue("exportacion", egreso.getExportacion())
            .addValue("metodoPago", egreso.getMetodoPago())
            .addValue("cuentaPago", egreso.getCuentaPago())
            .addValue("lugarExpedicion", egreso.getLugarExpedicion())
            .addValue("descuento", egreso.getDescuento())
            .addValue("motivoDescuento", egreso.getMotivoDescuento())
            .addValue("moneda", egreso.getMoneda())
            .addValue("tipoCambio", egreso.getTipoCambio())
            .addValue("subtotal", egreso.getSubtotal())
            .addValue("total", egreso.getTotal())
            .addCastValue("impuestos", "jsonb", egreso.getImpuestos())
            .addValue("egresoOriginal_id", egreso.getEgresoOriginalId() > 0 ? egreso.getEgresoOriginalId() : null)
            .addValue("xml_id", egreso.getXmlId() > 0 ? egreso.getXmlId() : null)
            .addValue("uuid", egreso.getUuid())
            .addValue("ignorar", Boolean.FALSE)
            .addValue("fechaCancelacion", egreso.getFechaCancelacion())
            .addValue("contabilidad", null)
            .addValue("statusbanco", null)
            .addValue("tipodocumento", null)
            .addValue("fechacompletado", null)
            .addCastValue("extra", "jsonb", StringUtils.trimToNull(egreso.getExtra())));

        // Each item gets its own sequence id and points back to the header through egreso_id, and
        // movimiento_id starts null. Items are inserted in list order, one statement each.
        for (PartidaEgresoDto detail : details) {
            int detailId = queryInt(Query.fromSequence(getConnectionProvider().getId(), "egreso_sequence"));
            executeUpdate2(Query.insert(getConnectionProvider().getId(), "partidaegreso")
                .addValue("id", detailId)
                .addValue("codigosat", detail.getCodigoSat())
                .addValue("unidadsat", detail.getUnidadSat())
                .addValue("codigo", detail.getCodigo())
                .addValue("cantidad", detail.getCantidad())
                .addValue("unidad", detail.getUnidad())
                .addValue("descripcion", detail.getDescripcion())
                .addValue("costoUnitario", detail.getCostoUnitario())
                .addValue("importe", detail.getImporte())
                .addValue("descuento", detail.getDescuento())
                .addValue("objetoimpuesto", detail.getObjetoImpuesto())
                .addCastValue("impuestos", "jsonb", detail.getImpuestos())
                .addValue("inmueblepredial", detail.getInmueblePredial())
                .addValue("movimiento_id", null)
                .addValue("egreso_id", id)
            );
        }

        // Relations and payables apply only to the CFDI 3.3 and 4.0 modalities. For CFD and the
        // other modalities, the items are the last rows written before the tax keys are saved.
        if ("CFDI 3.3".equals(egreso.getModalidad()) || "CFDI 4.0".equals(egreso.getModalidad())) {
            // Back-fills links from documents loaded earlier: every relation row whose destinouuid
            // equals this new UUID gets its destino_id set to the new id. Together with the null
            // destino_id written below when a target is missing, this lets related documents be
            // loaded in either order.
            List<CfdiRelacionadoDto> relatedQuery = this.findRelatedByFilters(CollectionUtils.toList(FilterFactory.eq("e.destinouuid", egreso.getUuid())));
            for (CfdiRelacionadoDto cfdiRelacionado : relatedQuery) {
                executeUpdate2(Query.update(getConnectionProvider().getId(), "cfdirelacionadoegreso")
                    .addValue("destino_id", id)
                    .add(Restrictions.eq("id", cfdiRelacionado.getId())));
            }
            // For each declared relation, looks up the target by UUID. If the target isn't loaded
            // yet, destino_id stays null and only destinouuid is kept, and the back-fill above
            // links it when the target arrives. A null or empty list inserts nothing.
            if (relacionados != null && relacionados.size() > 0) {
                for (CfdiRelacionadoDto cfdiRelacionado : relacionados) {
                    EgresoDto egr = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.uuid", cfdiRelacionado.getDestinoUuid())));
                    int relatedId = queryInt(Query.fromSequence(getConnectionProvider().getId(), "egreso_sequence"));
                    executeUpdate2(Query.insert(getConnectionProvider().getId(), "cfdirelacionadoegreso")
                        .addValue("id", relatedId)
                        .addValue("tiporelacion", cfdiRelacionado.getTipoRelacion())
                        .addValue("grupo", cfdiRelacionado.getGrupo())
                        .addValue("origen_id", id)
                        .addValue("destino_id", egr != null ? egr.getId() : null)
                        .addValue("destinouuid", cfdiRelacionado.getDestinoUuid())
                    );
                }
            }
            // A payable charge is created only for an ingreso or egreso document whose metodoPago
            // starts with the deferred-payment name from PaymentCatalog, whose total is greater
            // than zero and whose status is Vigente. The charge is labelled 'CFDI ' followed by
            // CfdiReportUtils.egresoLabel. For example, a Vigente ingreso with a total of 0, or
            // any pago document, gets no charge.
            if (("ingreso".equals(egreso.getTipoComprobante()) || "egreso".equals(egreso.getTipoComprobante())) && egreso.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
                if (NumericUtils.gtZero(egreso.getTotal()) && "Vigente".equals(egreso.getStatus())) {
                    empresaContext.cuentaPorPagarDao().insertPayableCharge(id, egreso.getFechaExpedicion(), "CFDI " + CfdiReportUtils.egresoLabel(egreso), null);
                }
            }
        }

        // Passes the document's tax JSON to impuestoDao under the __5004__ key, the same
        // configuration entry that deleteEgreso rebuilds. This runs for every modality.
        empresaContext.impuestoDao().saveConfigKeys("__5004__", egreso.getImpuestos());
        // The id is set on the caller's dto only at the end. createFromBilling reads it from the
        // returned object for pagoegreso.egreso_id.
        egreso.setId(id);
        return egreso;
    }

    /**
     * Loads a billing document: checks its UUID and the related UUID of every payment movement,
     * makes sure the issuer exists as a supplier, trims the items, copies the header into an
     * EgresoDto for saveWithDetails, and then writes the payments and their movements against the
     * new id. The argument is changed in place: uuid, personaId, status, emisor fields and item
     * text.
     */
    @Override
    public EgresoDto createFromBilling(FacturacionEgresoDto egreso) {
        egreso.setUuid(StringUtils.upperCase(egreso.getUuid()));
        if (this.existsByUuid(egreso.getUuid())) {
            throw new SatGeneralError("El comprobante con el UUID '" + egreso.getUuid()
                + "' del contribuyente '" + egreso.getEmisor().getNombre() + "' ya fue cargada");
        }
        // The egresoUuid of every movement must already be loaded. This check runs before any
        // write, so a payment that references an unknown CFDI aborts the whole load with a
        // CodedException carrying that UUID. The later lookup of each related egreso relies on
        // this check having passed.
        if (egreso.getPagos() != null) {
            for (PagoEgresoDto pag : egreso.getPagos()) {
                if (pag.getMovs() != null) {
                    for (MovimientoPagoEgresoDto mov : pag.getMovs()) {
                        if (!existsByUuid(mov.getEgresoUuid())) {
                            throw new CodedException("El CFDI asociado al pago no existe: " + mov.getEgresoUuid(), mov.getEgresoUuid());
                        }
                    }
                }
            }
        }
        // The supplier is looked up by RFC. A new supplier gets an empty CURP and empty numbers,
        // and is flagged as supplier but not as client. It is typed Extranjero with professional
        // services when the RFC equals the literal tested in isForeign, and Nacional with Otros
        // otherwise.
        PersonaDto persona = empresaContext.personaDao().findFirst(FilterBuilders.eq("e.rfc", egreso.getEmisor().getRfc()));
        boolean isForeign = "XEXX010101000".equals(egreso.getEmisor().getRfc());
        if (persona == null) {
            egreso.getEmisor().setCurp("");
            egreso.getEmisor().setCliente(false);
            egreso.getEmisor().setNumeroCliente("");
            egreso.getEmisor().setProveedor(true);
            egreso.getEmisor().setNumeroProveedor("");
            egreso.getEmisor().setTipoProveedor(isForeign ? "Extranjero" : "Nacional");
            egreso.getEmisor().setTipoServicio(isForeign ? "Prestación de Servicios Profesionales" : "Otros");
            // When the issuer address is present, it is made the default and becomes the only
            // address; otherwise the persona is inserted with a null address list. The local
            // PersonaDto keeps only the id and name, which is all the rest of this method reads.
            List<DomicilioFiscalDto> addresses = null;
            if (egreso.getDomicilioEmisor() != null) {
                egreso.getDomicilioEmisor().setPredeterminado(true);
                addresses = CollectionUtils.toList(egreso.getDomicilioEmisor());
            }
            int id = empresaContext.personaDao().insert(egreso.getEmisor(), addresses);
            persona = new PersonaDto();
            persona.setId(id);
            persona.setNombre(egreso.getEmisor().getNombre());
        } else if (!persona.isProveedor()) {
            persona.setProveedor(true);
            persona.setTipoProveedor(isForeign ? "Extranjero" : "Nacional");
            persona.setTipoServicio(isForeign ? "Prestación de Servicios Profesionales" : "Otros");
            empresaContext.personaDao().update(persona, null);
        }
        egreso.setPersonaId(persona.getId());
        // Item unidad and descripcion are trimmed, with null becoming empty, and then cut to 64
        // and 255 characters. For example, a 300-character description keeps its first 255
        // characters.
        for (PartidaEgresoDto detail : egreso.getPartidas()) {
            detail.setUnidad(StringUtils.trimToEmpty(detail.getUnidad()));
            detail.setDescripcion(StringUtils.trimToEmpty(detail.getDescripcion()));
            if (detail.getUnidad().length() > 64) {
                detail.setUnidad(StringUtils.substring(detail.getUnidad(), 0, 64));
            }
            if (detail.getDescripcion().length() > 255) {
                detail.setDescripcion(StringUtils.substring(detail.getDescripcion(), 0, 255));
            }
        }
        // A UUID that starts with this prefix forces status Vigente, whatever status arrived.
        if (egreso.getUuid().startsWith("AAAAAAAA")) {
            egreso.setStatus("Vigente");
        }
        // Only header fields are copied. Setting egresoOriginalId to 0 makes saveWithDetails store
        // null for that reference. formaPago and metodoPago are trimmed to empty strings, so the
        // startsWith test in saveWithDetails receives a non-null metodoPago.
        EgresoDto dto = new EgresoDto();
        dto.setModalidad(egreso.getModalidad());
        dto.setPersonaId(egreso.getPersonaId());
        dto.setUso(egreso.getUso());
        dto.setStatus(egreso.getStatus());
        dto.setFechaExpedicion(egreso.getFechaExpedicion());
        dto.setFechaCancelacion(egreso.getFechaCancelacion());
        dto.setNumeroAprobacion(egreso.getNumeroAprobacion());
        dto.setSerie(egreso.getSerie());
        dto.setFolio(egreso.getFolio());
        dto.setFormaPago(StringUtils.trimToEmpty(egreso.getFormaPago()));
        dto.setCondicionesPago(egreso.getCondicionesPago());
        dto.setTipoComprobante(egreso.getTipoComprobante());
        dto.setExportacion(egreso.getExportacion());
        dto.setMetodoPago(StringUtils.trimToEmpty(egreso.getMetodoPago()));
        dto.setCuentaPago(egreso.getCuentaPago());
        dto.setLugarExpedicion(egreso.getLugarExpedicion());
        dto.setDescuento(egreso.getDescuento());
        dto.setMotivoDescuento(egreso.getMotivoDescuento());
        dto.setMoneda(egreso.getMoneda());
        dto.setTipoCambio(egreso.getTipoCambio());
        dto.setSubtotal(egreso.getSubtotal());
        dto.setTotal(egreso.getTotal());
        dto.setImpuestos(egreso.getImpuestos());
        dto.setEgresoOriginalId(0);
        dto.setXmlId(egreso.getXmlId());
        dto.setUuid(egreso.getUuid());
        dto.setContabilidad(null);
        dto.setStatusBanco(null);
        dto.setTipoDocumento(null);
        dto.setExtra(egreso.getExtra());
        // Runs the duplicate, supplier and SAT-key checks again, then inserts the header, items
        // and relations. dto now carries the new egreso id that every payment row uses.
        dto = this.saveWithDetails(dto, egreso.getPartidas(), egreso.getRelaciones());
        if (egreso.getPagos() != null) {
            for (PagoEgresoDto pag : egreso.getPagos()) {
                // Bank accounts are created only for non-blank account numbers: the issuer account
                // with owner id 0, and the receiver account with the supplier's id. An id of 0,
                // meaning no account, is stored as null in cuentaemisor_id or cuentareceptor_id.
                int accountFromId = 0;
                int accountToId = 0;
                if (StringUtils.isNotBlank(pag.getCuentaEmisorCuenta())) {
                    accountFromId = empresaContext.cuentaBancariaDao().insertAccount(0, pag.getCuentaEmisorCuenta(), pag.getCuentaEmisorBancoRfc(), pag.getCuentaEmisorBancoNombre(), pag.getMoneda());
                }
                if (StringUtils.isNotBlank(pag.getCuentaReceptorCuenta())) {
                    accountToId = empresaContext.cuentaBancariaDao().insertAccount(persona.getId(), pag.getCuentaReceptorCuenta(), pag.getCuentaReceptorBancoRfc(), pag.getCuentaReceptorBancoNombre(), pag.getMoneda());
                }
                // Each payment takes its sequence id before the insert, so its movements can
                // reference it through pagoegreso_id. impuestos is written here without the jsonb
                // cast used for the egreso and partida rows.
                int pagId = queryInt(Query.fromSequence(getConnectionProvider().getId(), "egreso_sequence"));
                executeUpdate2(Query.insert(getConnectionProvider().getId(), "pagoegreso")
                    .addValue("id", pagId)
                    .addValue("egreso_id", dto.getId())
                    .addValue("fechapago", pag.getFechaPago())
                    .addValue("formapago", pag.getFormaPago())
                    .addValue("moneda", pag.getMoneda())
                    .addValue("tipocambio", pag.getTipoCambio())
                    .addValue("monto", pag.getMonto())
                    .addValue("numerooperacion", StringUtils.trimToNull(pag.getNumeroOperacion()))
                    .addValue("cuentaemisor_id", accountFromId > 0 ? accountFromId : null)
                    .addValue("cuentareceptor_id", accountToId > 0 ? accountToId : null)
                    .addValue("tipocadena", pag.getTipoCadena())
                    .addValue("certificadopago", pag.getCertificadoPago())
                    .addValue("cadenapago", pag.getCadenaPago())
                    .addValue("sellopago", pag.getSelloPago())
                    .addValue("impuestos", pag.getImpuestos()));
                if (pag.getMovs() != null) {
                    for (MovimientoPagoEgresoDto mov : pag.getMovs()) {
                        // Each movement points to the already loaded egreso found by its UUID. The
                        // existence check at the start of this method is what lets relacionado be
                        // read here without a null test.
                        EgresoDto relacionado = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.uuid", mov.getEgresoUuid())));
                        int movId = queryInt(Query.fromSequence(getConnectionProvider().getId(), "egreso_sequence"));
                        executeUpdate2(Query.insert(getConnectionProvider().getId(), "movimientopagoegreso")
                            .addValue("id", movId)
                            .addValue("pagoegreso_id", pagId)
                            .addValue("egreso_id", relacionado.getId())
                            .addValue("tipocambio", mov.getTipoCambio())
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
        // Returns the dto built in this method, not the billing argument.
        return dto;
    }

    /**
     * Deletes one egreso, its dependent rows and its stored XML file. It refuses, with an
     * IllegalArgumentException from Assert, when any payment movement references this egreso, so
     * the payment that covers it must be deleted first. For a pago document, its own payments and
     * their movements go first. Then come the relations where it is the origin, its items, the
     * egreso row itself and finally the file, so the rows that reference the egreso id are removed
     * before it.
     */
    @Override
    public void deleteEgreso(int egresoId) {
        EgresoDto egreso = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.id", egresoId)));
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getId(), "movimientopagoegreso as e")
            .setProjection(Projections.count("e.*"))
            .add(Restrictions.eq("e.egreso_id", egreso.getId()))
        ) == 0, "El comprobante forma parte de un CFDI de pago");
        // For each payment, the movements are deleted before the pagoegreso row, because
        // movimientopagoegreso points at it through pagoegreso_id.
        if ("pago".equals(egreso.getTipoComprobante())) {
            List<PagoEgresoDto> pagos = empresaContext.pagoEgresoDao().findPagos(CollectionUtils.toList(FilterFactory.eq("e.egreso_id", egreso.getId())), null, -1, -1);
            for (PagoEgresoDto pag : pagos) {
                executeUpdate2(Query.delete(getConnectionProvider().getId(), "movimientopagoegreso")
                    .add(Restrictions.eq("pagoegreso_id", pag.getId())));
                executeUpdate2(Query.delete(getConnectionProvider().getId(), "pagoegreso")
                    .add(Restrictions.eq("id", pag.getId())));
            }
        }
        executeUpdate2(Query.delete(getConnectionProvider().getId(), "cfdirelacionadoegreso").add(Restrictions.eq("origen_id", egreso.getId())));
        executeUpdate2(Query.delete(getConnectionProvider().getId(), "partidaegreso").add(Restrictions.eq("egreso_id", egreso.getId())));
        executeUpdate2(Query.delete(getConnectionProvider().getId(), "egreso").add(Restrictions.eq("id", egreso.getId())));
        if (egreso.getXmlId() > 0) {
            empresaContext.archivoDao().deleteFile(egreso.getXmlId());
        }
        //Recalcular los impuestos trasladados y retenidos registrados en la configuración
        if ("ingreso".equals(egreso.getTipoComprobante())) {
            // Rebuilds the __5004__ entry from scratch. It reads the impuestos JSON of every
            // egreso issued on or after a fixed cutoff; the deleted row is already gone, so its
            // taxes no longer count. Each top-level key goes into retenciones when
            // CfdiReportUtils.isRetencionType accepts its 't' value, and into traslados otherwise.
            // For example, rows {K1} and {K2, K1}, with K1 a retention type, give r=[K1] and
            // t=[K2]; a key seen twice is kept once.
            List<String> impuestos = queryStrings(Query.select(getConnectionProvider().getId(), "egreso as e")
                .setProjection(Projections.property("e.impuestos"))
                .add(Restrictions.ge("e.fechaexpedicion", LocalDate.of(2017, Month.JULY, 1)))
                .add(Restrictions.isNotNull("e.impuestos")));
            Set<String> traslados = new HashSet<>();
            Set<String> retenciones = new HashSet<>();
            for (String imp : impuestos) {
                JSONObject root = new JSONObject(imp);
                for (String key : root.keySet()) {
                    if (CfdiReportUtils.isRetencionType(root.getJSONObject(key).getString("t"))) {
                        retenciones.add(key);
                    } else {
                        traslados.add(key);
                    }
                }
            }
            // An empty set leaves its array out, so with no taxes at all configuracion2 is an
            // empty object. The entry is written only when Helper.isDiff reports a difference from
            // the stored one.
            JSONObject configuracion = empresaContext.configuracionDao().getJsonObject("__5004__");
            JSONObject configuracion2 = new JSONObject();
            if (traslados.size() > 0) {
                JSONArray traslados2 = new JSONArray();
                for (String imp : traslados) {
                    traslados2.put(imp);
                }
                configuracion2.put("t", traslados2);
            }
            if (retenciones.size() > 0) {
                JSONArray retenciones2 = new JSONArray();
                for (String imp : retenciones) {
                    retenciones2.put(imp);
                }
                configuracion2.put("r", retenciones2);
            }
            if (Helper.isDiff(configuracion, configuracion2)) {
                empresaContext.configuracionDao().setJsonObject("__5004__", configuracion2);
            }
        }
    }

    /**
     * Builds its result as a PDF: the egreso found by id is placed under the key 'dto' and
     * rendered from IncomeExpenseReport by the FOP report service. The stored XML file is not read
     * here.
     */
    @Override
    public byte[] loadXml(int egresoId) {
        EgresoDto egreso = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.id", egresoId)));
        Map<String, Object> helper = new HashMap<String, Object>();
        helper.put("dto", egreso);
        return reportContext.fopReportService().createPdf(IncomeExpenseReport.class, helper);
    }

    /**
     * Records the cancellation acknowledgement file of an egreso by writing archivoId into
     * cancelacion_id, without changing status. This is allowed once, and only for a stamped egreso
     * (xml id above zero) that already has a fechaCancelacion. For example, an egreso with a
     * cancellation date and cancelacion_id 0 accepts the file, and a second call fails on the last
     * assertion.
     */
    @Override
    public void setStatus(int egresoId, int archivoId) {
        Assert.isTrue(egresoId > 0, "El id del comprobante es inválido");
        Assert.isTrue(archivoId > 0, "El id del archivo es inválido");
        EgresoDto egreso = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.id", egresoId)));
        Assert.isTrue(egreso.getXmlId() > 0, "El comprobante recibido no ha sido timbrado");
        Assert.notNull(egreso.getFechaCancelacion(), "El comprobante recibido no ha sido cancelado");
        Assert.isTrue(egreso.getCancelacionId() == 0, "El comprobante recibido ya tiene el acuse de cancelación");
        executeUpdate2(Query.update(getConnectionProvider().getId(), "egreso")
            .addValue("cancelacion_id", archivoId)
            .add(Restrictions.eq("id", egreso.getId())));
    }

    /**
     * Moves an egreso to a new status and keeps dependent data consistent. It validates the
     * transition, derives the cancellation date, blocks cancellation when bank records depend on
     * the document, syncs the linked cuenta por pagar, and writes only the changed columns. It
     * also clears payment links for cancelled pago documents, and logs and recalculates taxes when
     * the audit text isn't empty. A call with the current status returns at once, even when
     * cancelacionFecha differs.
     */
    @Override
    public void setDate(int egresoId, String status, Date cancelacionFecha) {
        Assert.isTrue(egresoId > 0, "El id del egreso es inválido");
        Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status) || "Cancelado".equals(status) || "Invalido".equals(status), "El status debe ser vigente, cancelado o inválido");
        EgresoDto egreso = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.id", egresoId)));
        Assert.notNull(egreso, "El egreso no existe con el id proporcionado");
        if (egreso.getStatus().equals(status)) {
            return;
        }
        //Verificar los cambios permitidos de status_cfdi
        if ("Vigente".equals(egreso.getStatus())) {
            // Allowed moves are Vigente to En Proceso, Cancelado or Invalido; En Proceso to
            // Vigente or Cancelado; and Cancelado to Vigente or En Proceso. A current status of
            // Invalido has no branch here, so any of the four accepted targets may follow it.
            Assert.isTrue("En Proceso".equals(status) || "Cancelado".equals(status) || "Invalido".equals(status), "El nuevo status debe ser en proceso, cancelado o inválido cuando el actual es vigente: " + egreso.getUuid());
        } else if ("En Proceso".equals(egreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "Cancelado".equals(status), "El nuevo status debe ser vigente o cancelado cuando el actual es en proceso: " + egreso.getUuid());
        } else if ("Cancelado".equals(egreso.getStatus())) {
            Assert.isTrue("Vigente".equals(status) || "En Proceso".equals(status), "El nuevo status debe ser vigente o en proceso cuando el actual es cancelado: " + egreso.getUuid());
        }
        // Cancelling without a date stamps the current time only when the egreso has no stored
        // date. Moving to Vigente always clears the date, whatever was passed. For example,
        // Vigente to Cancelado with a null date and no stored date writes now, and Cancelado to
        // Vigente writes null.
        if ("Cancelado".equals(status) && egreso.getFechaCancelacion() == null && cancelacionFecha == null) {
            cancelacionFecha = new Date();
        }
        if ("Vigente".equals(status)) {
            cancelacionFecha = null;
        }
        // The linked cuenta por pagar is loaded only for CxP documents. For any other
        // tipoDocumento, no payable status is synced below.
        CuentaPorPagarDto cuentaPorPagar = null;
        if ("CxP".equals(egreso.getTipoDocumento())) {
            cuentaPorPagar = empresaContext.cuentaPorPagarDao().findPayable(FilterBuilders.eq("e.egreso_id", egreso.getId()));
        }
        // Bank checks run only when the egreso has a bank status and moves from Vigente or En
        // Proceso to Cancelado. For CxP, a non-egreso document is blocked once its payable has
        // payments or serves as cuentadebito of another payable, and an egreso document is blocked
        // once its payable serves as cuentacredito. Pago and Cobro documents are blocked by
        // recorded payments or collections. Any other tipoDocumento, including CxP without a found
        // payable, always fails.
        if (StringUtils.trimToNull(egreso.getStatusBanco()) != null && ("Vigente".equals(egreso.getStatus()) || "En Proceso".equals(egreso.getStatus())) && "Cancelado".equals(status)) {
            if ("CxP".equals(egreso.getTipoDocumento()) && cuentaPorPagar != null) {
                if (!"egreso".equals(egreso.getTipoComprobante())) {
                    Assert.isTrue(empresaContext.pagoRealizadoDao().count(FilterBuilders.eq("e.cuenta_id", cuentaPorPagar.getId())) == 0,
                        "No se puede cancelar el CFDI por que la cuenta por pagar ya posee pagos: " + egreso.getUuid());
                    Assert.isTrue(empresaContext.cuentaPorPagarDao().count(FilterBuilders.eq("e.cuentadebito_id", cuentaPorPagar.getId())) == 0,
                        "No se puede cancelar el CFDI por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero: " + egreso.getUuid());
                } else {
                    Assert.isTrue(empresaContext.cuentaPorPagarDao().count(FilterBuilders.eq("e.cuentacredito_id", cuentaPorPagar.getId())) == 0,
                        "No se puede cancelar el CFDI por que la cuenta por cobrar fué descontada de otra cuenta por cobrar, quítela primero: " + egreso.getUuid());
                }
            } else if ("Pago".equals(egreso.getTipoDocumento())) {
                Assert.isTrue(empresaContext.pagoRealizadoDao().countPayments(FilterBuilders.eq("e.egreso_id", egreso.getId())) == 0,
                    "No se puede cancelar el CFDI por que ya fué pagado");
            } else if ("Cobro".equals(egreso.getTipoDocumento())) {
                Assert.isTrue(empresaContext.cobroRealizadoDao().countCollections(FilterBuilders.eq("e.egreso_id", egreso.getId())) == 0,
                    "No se puede cancelar el CFDI por que ya fué aplicado en devolución: " + egreso.getUuid());
            } else {
                Assert.isTrue(false, "El tipo de documento del cfdi (" + egreso.getUuid() + ") recibido no es reconocido para bancos: " + egreso.getTipoDocumento() + " con status: " + egreso.getStatusBanco());
            }
        }
        // bitacora collects a readable list of changes, for example 'Status [Vigente->Cancelado],
        // Fecha Cancelación [->d]', where d is the new date formatted by
        // FormatUtils.SimpleDateFormat. The update query collects only the columns whose value
        // changes.
        StringBuilder bitacora = new StringBuilder();
        Query query = Query.update(getConnectionProvider().getId(), "egreso");
        if (Helper.isDiff(egreso.getStatus(), status)) {
            query.addValue("status", status);
            bitacora.append("Status [");
            bitacora.append(StringUtils.trimToEmpty(egreso.getStatus()));
            bitacora.append("->");
            bitacora.append(status);
            bitacora.append("]");
        }
        if (Helper.isDiff(egreso.getFechaCancelacion(), cancelacionFecha)) {
            query.addValue("fechaCancelacion", cancelacionFecha);
            if (bitacora.length() > 0) {
                bitacora.append(", ");
            }
            bitacora.append("Fecha Cancelación [");
            bitacora.append(egreso.getFechaCancelacion() != null ? FormatUtils.SimpleDateFormat.format(egreso.getFechaCancelacion()) : "");
            bitacora.append("->");
            bitacora.append(cancelacionFecha != null ? FormatUtils.SimpleDateFormat.format(cancelacionFecha) : "");
            bitacora.append("]");
        }
        // The payable status follows the document: Cancelada when cancelling, and otherwise Por
        // Descontar for egreso documents and Por Pagar for the rest. The payable row is updated at
        // once when it differs, and the same text is copied into the egreso's statusbanco. For
        // example, Cancelado to Vigente on a CxP ingreso sets both to Por Pagar.
        if (cuentaPorPagar != null) {
            String newCuentaStatus = "Cancelada";
            if (!"Cancelado".equals(status)) {
                newCuentaStatus = "egreso".equals(egreso.getTipoComprobante()) ? "Por Descontar" : "Por Pagar";
            }
            if (Helper.isDiff(cuentaPorPagar.getStatus(), newCuentaStatus)) {
                executeUpdate2(Query.update(getConnectionProvider().getId(), "cuentaporpagar")
                    .addValue("status", newCuentaStatus)
                    .add(Restrictions.eq("id", cuentaPorPagar.getId())));
            }
            if (Helper.isDiff(egreso.getStatusBanco(), newCuentaStatus)) {
                query.addValue("statusbanco", newCuentaStatus);
            }
        }
        // The id restriction is added only when some value changed, so an update with nothing to
        // set is never issued. A change limited to statusbanco updates the row without producing
        // an audit entry.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", egresoId));
            executeUpdate2(query);
        }
        // Cancelling a pago document detaches it from bank payments on both sides. Its pagoegreso
        // rows lose pagorealizado_id, and the pagorealizado rows that pointed to it through
        // recibido_id lose that link.
        if ("Cancelado".equals(status) && "pago".equals(egreso.getTipoComprobante())) {
            executeUpdate2(Query.update(getConnectionProvider().getId(), "pagoegreso")
                .addValue("pagorealizado_id", null)
                .add(Restrictions.eq("egreso_id", egreso.getId())));
            executeUpdate2(Query.update(getConnectionProvider().getId(), "pagorealizado")
                .addValue("recibido_id", null)
                .add(Restrictions.eq("recibido_id", egreso.getId())));
        }
        // The audit entry uses serie plus folio as its reference, or the UUID when both are blank,
        // prefixed with RE/, and passes the connection provider id as the user id argument. Taxes
        // are recalculated from the cancellation date only when one is set, so a move to Vigente
        // doesn't trigger a recalculation here.
        if (bitacora.length() > 0) {
            int userId = getConnectionProvider().getId();
            String modulo = "CFDI";
            String movimiento = "Cambio";
            String referencia = StringUtils.trimToEmpty(egreso.getSerie()) + StringUtils.trimToEmpty(egreso.getFolio());
            if (referencia.length() == 0) {
                referencia = egreso.getUuid();
            }
            globalContext.globalAuditoriaDao().saveLog(userId, modulo, movimiento, "RE/" + referencia, cancelacionFecha, bitacora.toString());
            if (cancelacionFecha != null) {
                empresaContext.calculoImpuestosDao().recalculate(LocalDateUtils.toLocalDateTime(cancelacionFecha), true);
            }
        }
    }

    /**
     * Answers pending cancellation requests for the given UUIDs and records the outcome. Every
     * UUID must already be loaded; a UUID stored twice makes Collectors.toMap throw
     * IllegalStateException. The signing material comes from the current emitter certificate when
     * there is one, and otherwise from configuration values after the stored certificate passes
     * the validity check. With neither, the call fails before any request is answered.
     */
    @Override
    public void updateByIds(List<String> uuids, String estado) {
        Assert.notEmpty(uuids, "El listado de UUIDs es inválido");
        Assert.hasText(estado, "La respuesta es inválida");
        List<EgresoDto> egresos = this.findEgresos(Filters.on().in("uuid", uuids).get(), null, -1, -1);
        Map<String, EgresoDto> uuidMap = egresos.stream().collect(Collectors.toMap(EgresoDto::getUuid, Function.identity()));
        for (String uuid: uuids) {
            Assert.isTrue(uuidMap.containsKey(uuid),String.format("El UUID '%s' no ha sido cargado", uuid));
        }
        String cer = null;
        String key = null;
        String pas = null;
        CertificadoEmisorDto certificado = empresaContext.certificadoEmisorDao().findVigente();
        if (certificado != null) {
            cer = CertificateUtils.encodeBase64(this.empresaContext.archivoDao().getArchivoData(certificado.getArchivoCerId()));
            key = CertificateUtils.encodeBase64(this.empresaContext.archivoDao().getArchivoData(certificado.getArchivoKeyId()));
            pas = certificado.getClave();
        }
        // In the fallback, __041__ supplies the certificate text, and __043__ and __044__ supply
        // the key and the password. This path is used only when CertificateUtils finds that
        // certificate valid; otherwise the call fails with the expired message.
        if (cer == null) {
            cer = StringUtils.trimToNull(empresaContext.configuracionDao().getString("__041__"));
            if (cer != null) {
                Assert.isTrue(CertificateUtils.isValid(CertificateUtils.parseCertificate(cer)), "No se tiene un CSD Vigente y su FIEL ha expirado");
                key = StringUtils.trimToNull(empresaContext.configuracionDao().getString("__043__"));
                pas = StringUtils.trimToNull(empresaContext.configuracionDao().getString("__044__"));
            } else {
                Assert.isTrue(false, "No tiene un CSD Vigente y no ha capturado su FIEL");
            }
        }
        // Any estado other than ConstantsHolder.CONFIRM_LABEL maps to Vigente.
        String estadoCfdi = ConstantsHolder.CONFIRM_LABEL.equals(estado) ? "Cancelado" : "Vigente";
        // The stored XML of each egreso is read and answered through the web service. If reading
        // or answering throws, that egreso is skipped with its status unchanged, and the rest
        // continue. After a successful answer, setDate applies Cancelado with the stored
        // cancellation date (setDate stamps now when none is stored), or Vigente with a null date.
        // An exception from setDate is not caught and ends the loop.
        AppService service = globalContext.cofacWebService();
        for (EgresoDto egreso : egresos) {
            try {
                NodeAccessors cfdi = CfdiXml.readCfdi(this.empresaContext.archivoDao().getArchivoData(egreso.getXmlId()));
                service.respondCfdi(cfdi, estado, cer, key, pas);
            } catch (Exception ex) {
                continue;
            }
            this.setDate(egreso.getId(), estadoCfdi, "Vigente".equals(estadoCfdi) ? null : egreso.getFechaCancelacion());
        }
    }

    /**
     * Sets the ignorar flag for a Vigente or Cancelado egreso that has no contabilidad value yet.
     * The row is written only when the flag actually changes, so repeating a call writes nothing.
     */
    @Override
    public void setFlag(int egresoId, boolean ignorar) {
        Assert.isTrue(egresoId > 0, "El id es cero");
        EgresoDto egreso = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.id", egresoId)));
        Assert.notNull(egreso, "El egreso no existe con el id proporcionado");
        Assert.isTrue("Vigente".equals(egreso.getStatus()) || "Cancelado".equals(egreso.getStatus()), "El status del CFDI debe ser vigente o cancelado");
        Assert.isNull(egreso.getContabilidad(), "El egreso ya fue contabilizado");
        if (egreso.isIgnorar() != ignorar) {
            executeUpdate2(Query.update(getConnectionProvider().getId(), "egreso")
                .addValue("ignorar", ignorar)
                .add(Restrictions.eq("id", egreso.getId()))
            );
        }
    }

    /**
     * Converts a foreign-currency ingreso, egreso or traslado document to pesos at the given rate,
     * or undoes the conversion when the rate is null. The first conversion saves the original
     * moneda, rate, subtotal, discount, total, each tax value, and each item's unit cost and
     * amount in extra.div_ori. Every later conversion multiplies those saved originals rather than
     * the current values, so rates never compound.
     */
    @Override
    public void setTotal(int egresoId, BigDecimal tipoCambio) {
        EgresoDto egreso = this.findEgreso(CollectionUtils.toList(FilterFactory.eq("e.id", egresoId)));
        Assert.notNull(egreso, "El CFDI emitido no existe con el id proporcionado");
        Assert.isTrue("ingreso".equals(egreso.getTipoComprobante()) || "egreso".equals(egreso.getTipoComprobante()) || "traslado".equals(egreso.getTipoComprobante()), "El CFDI debe ser de tipo ingreso, egreso o traslado");
        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(egreso.getExtra());
        // Before a first conversion, the document must name a currency and must not be a peso
        // amount according to CfdiReportUtils.isPesoAmount. Once div_ori exists these checks are
        // skipped, because the row is already stored as MXN. Passing the rate already stored
        // returns without writing.
        if (tipoCambio != null) {
            if (extra == null || !extra.has("div_ori")) {
                Assert.notNull(StringUtils.trimToNull(egreso.getMoneda()), "El CFDI no indica moneda, por lo que se entiende que es en pesos mexicanos");
                Assert.isTrue(!CfdiReportUtils.isPesoAmount(egreso.getMoneda(), egreso.getTipoCambio()), "El CFDI está indicado en pesos mexicanos");
            }
            if (!Helper.isDiff(tipoCambio, egreso.getTipoCambio())) {
                return;
            }
        } else {
            // Undoing requires a previous conversion, that is, a div_ori entry in extra.
            Assert.isTrue(extra != null && extra.has("div_ori"), "El CFDI no ha sido convertido previamente");
        }
        List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
        List<PartidaEgresoDto> conceptos = this.findDetailsPage(CollectionUtils.toList(FilterFactory.eq("e.egreso_id", egresoId)), null, -1, -1);
        if (tipoCambio != null) {
            // The saved keys are mo, tc, tcu, su, de (only when a discount exists), to, one key
            // per tax from getNombreUnico, and '<itemId>_cu' and '<itemId>_im' for each item; tcu
            // is overwritten with each new rate. For example, originals su 100 and to 116 at rate
            // 20 give subtotal 2000 and total 2320, and a later call at 18 gives 1800 and 2088
            // from the same 100 and 116.
            JSONObject merge = extra != null && extra.has("div_ori") ? extra.getJSONObject("div_ori") : null;
            if (merge == null) {
                merge = new JSONObject();
                merge.put("mo", egreso.getMoneda());
                merge.put("tc", egreso.getTipoCambio());
                merge.put("tcu", NumericUtils.ZERO);

                merge.put("su", egreso.getSubtotal());
                if (egreso.getDescuento() != null) {
                    merge.put("de", egreso.getDescuento());
                }
                merge.put("to", egreso.getTotal());
                for (CfdiImpuestoDto impuesto : impuestos) {
                    merge.put(impuesto.getNombreUnico(), impuesto.getValor());
                }
                for (PartidaEgresoDto concepto: conceptos) {
                    merge.put(Integer.toString(concepto.getId()) + "_" + "cu", concepto.getCostoUnitario());
                    merge.put(Integer.toString(concepto.getId()) + "_" + "im", concepto.getImporte());
                }
            }
            merge.put("tcu", tipoCambio);
            for (CfdiImpuestoDto impuesto : impuestos) {
                impuesto.setValor(NumericUtils.bgMuliply(merge.getBigDecimal(impuesto.getNombreUnico()), tipoCambio));
            }
            Query query = Query.update(getConnectionProvider().getId(), "egreso")
                .add(Restrictions.eq("id", egreso.getId()));
            // The converted row is stored as MXN with a null tipocambio; each of these two columns
            // is added to the update only when its value changes.
            if (Helper.isDiff(egreso.getMoneda(), "MXN")) {
                query.addValue("moneda", "MXN");
            }
            if (egreso.getTipoCambio() != null) {
                query.addValue("tipocambio", null);
            }
            query.addValue("subtotal", NumericUtils.bgMuliply(merge.getBigDecimal("su"), tipoCambio))
                .addValue("total", NumericUtils.bgMuliply(merge.getBigDecimal("to"), tipoCambio))
                .addCastValue("impuestos", "jsonb", TaxUtils.taxListToJson(impuestos));
            if (egreso.getDescuento() != null) {
                query.addValue("descuento", NumericUtils.bgMuliply(merge.getBigDecimal("de"), tipoCambio));
            }
            if (extra == null) {
                extra = new JSONObject();
            }
            extra.put("div_ori", merge);
            query.addCastValue("extra","jsonb", extra.toString());
            executeUpdate2(query);
            // Items are updated one by one from their saved values. Every current item of the
            // document needs its '_cu' and '_im' keys in div_ori, because org.json's getBigDecimal
            // throws JSONException when a key is missing.
            for (PartidaEgresoDto concepto : conceptos) {
                BigDecimal costoUnitarioAnterior = merge.getBigDecimal(Integer.toString(concepto.getId()) + "_" + "cu");
                BigDecimal importeAnterior = merge.getBigDecimal(Integer.toString(concepto.getId()) + "_" + "im");
                executeUpdate2(Query.update(getConnectionProvider().getId(), "partidaegreso")
                    .addValue("costounitario", NumericUtils.bgMuliply(costoUnitarioAnterior, tipoCambio))
                    .addValue("importe", NumericUtils.bgMuliply(importeAnterior, tipoCambio))
                    .add(Restrictions.eq("id", concepto.getId())));
            }
        } else {
            // Restores every saved value: moneda, rate, subtotal, total and taxes, plus the
            // discount only when 'de' was saved, and then the item costs and amounts. div_ori is
            // removed, and extra is written as null when nothing else remains in it.
            JSONObject merge = extra.getJSONObject("div_ori");
            for (CfdiImpuestoDto impuesto : impuestos) {
                impuesto.setValor(merge.getBigDecimal(impuesto.getNombreUnico()));
            }
            Query query = Query.update(getConnectionProvider().getId(), "egreso")
                .addValue("moneda", merge.getString("mo"))
                .addValue("tipocambio", merge.getBigDecimal("tc"))
                .addValue("subtotal", merge.getBigDecimal("su"))
                .addValue("total", merge.getBigDecimal("to"))
                .addCastValue("impuestos", "jsonb", TaxUtils.taxListToJson(impuestos))
                .add(Restrictions.eq("id", egreso.getId()));
            if (merge.has("de")) {
                query.addValue("descuento", merge.getBigDecimal("de"));
            }
            extra.remove("div_ori");
            query.addCastValue("extra", "jsonb", extra.length() > 0 ? extra.toString() : null);
            executeUpdate2(query);
            for (PartidaEgresoDto concepto : conceptos) {
                BigDecimal costoUnitarioAnterior = merge.getBigDecimal(Integer.toString(concepto.getId()) + "_" + "cu");
                BigDecimal importeAnterior = merge.getBigDecimal(Integer.toString(concepto.getId()) + "_" + "im");
                executeUpdate2(Query.update(getConnectionProvider().getId(), "partidaegreso")
                    .addValue("costounitario", costoUnitarioAnterior)
                    .addValue("importe", importeAnterior)
                    .add(Restrictions.eq("id", concepto.getId())));
            }

        }
    }

    /**
     * Counts egreso rows with the persona join in place, so filters can use p columns such as
     * p.rfc in the same way as findEgresos.
     */
    @Override
    public int countEgresos(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getId(), "egreso as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("persona as p", "p.id", "e.persona_id");
        this.applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * The main egreso reader. It selects the header columns plus the supplier id, name and RFC
     * through a left join, and reads rfreceptor from extra with PostgreSQL's ->> text operator on
     * the key rf_rec. The second argument of Projections.property renames a column for
     * EgresoRowMapper. Every call in this class passes -1 for pageSize and pageNumber.
     */
    @Override
    public List<EgresoDto> findEgresos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getId(), "egreso as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.modalidad"))
                    .add(Projections.property("e.uso"))
                    .add(Projections.property("e.status"))
                    .add(Projections.property("e.fechaExpedicion"))
                    .add(Projections.property("e.numeroAprobacion"))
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
                    .add(Projections.property("e.impuestos"))
                    .add(Projections.property("e.egresoOriginal_id", "egresoOriginalId"))
                    .add(Projections.property("e.xml_id", "xmlId"))
                    .add(Projections.property("e.ignorar"))
                    .add(Projections.property("e.cancelacion_id", "cancelacionId"))
                    .add(Projections.property("e.uuid"))
                    .add(Projections.property("e.fechacancelacion", "fechaCancelacion"))
                    .add(Projections.property("p.id", "personaId"))
                    .add(Projections.property("p.nombre", "personaNombre"))
                    .add(Projections.property("p.rfc", "personaRfc"))
                    .add(Projections.property("e.contabilidad"))
                    .add(Projections.property("e.statusbanco"))
                    .add(Projections.property("e.tipodocumento"))
                    .add(Projections.property("e.extra"))
                    .add(Projections.sql("e.extra->>'rf_rec'", "rfreceptor"))
            )
            .leftJoin("persona as p", "p.id", "e.persona_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return queryList(query, new EgresoRowMapper());
    }

    /**
     * Reduces the findEgresos result through singleOrNull. Callers here pass an id or UUID filter,
     * and setDate, setFlag and setTotal assert the result isn't null before using it. The method
     * also backs findFirst.
     */
    public EgresoDto findEgreso(List<Filter> filters) {
        return singleOrNull(findEgresos(filters, null, -1, -1));
    }

    /**
     * The items of one egreso, with no ordering, read through findDetailsPage.
     */
    @Override
    public List<PartidaEgresoDto> findDetails(int egresoId) {
        return findDetailsPage(FilterBuilders.eq("e.egreso_id", egresoId), null, -1, -1);
    }

    /**
     * The egr join is there so that filters can reference egreso columns. Its columns aren't
     * selected, and PartidaEgresoBaseRowMapper maps only item fields. setTotal loads items through
     * this method with an e.egreso_id filter.
     */
    @Override
    public List<PartidaEgresoDto> findDetailsPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getId(), "partidaegreso as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.egreso_id", "egresoId"))
                    .add(Projections.property("e.codigosat"))
                    .add(Projections.property("e.unidadsat"))
                    .add(Projections.property("e.codigo"))
                    .add(Projections.property("e.cantidad"))
                    .add(Projections.property("e.unidad"))
                    .add(Projections.property("e.descripcion"))
                    .add(Projections.property("e.costoUnitario"))
                    .add(Projections.property("e.importe"))
                    .add(Projections.property("e.descuento"))
                    .add(Projections.property("e.objetoimpuesto"))
                    .add(Projections.property("e.impuestos"))
                    .add(Projections.property("e.inmueblepredial"))
                    .add(Projections.property("e.movimiento_id", "movimientoId"))
            )
            .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return queryList(query, new PartidaEgresoBaseRowMapper());
    }

    /**
     * Counts items with the same egr and p joins as findPageAlt, so one filter list can drive both
     * the count and the listing.
     */
    @Override
    public int countByFilters(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getId(), "partidaegreso as e")
            .setProjection(Projections.count("e.*"))
            .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
            .leftJoin("persona as p", "p.id", "egr.persona_id");
        this.applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Items together with their document header (status, date, type, payment fields, serie, folio,
     * uuid, subtotal, total) and their supplier, mapped by PartidaEgresoRowMapper.
     */
    @Override
    public List<PartidaEgresoDto> findPageAlt(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getId(), "partidaegreso as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.egreso_id", "egresoId"))
                    .add(Projections.property("e.codigosat"))
                    .add(Projections.property("e.unidadsat"))
                    .add(Projections.property("e.codigo"))
                    .add(Projections.property("e.cantidad"))
                    .add(Projections.property("e.unidad"))
                    .add(Projections.property("e.descripcion"))
                    .add(Projections.property("e.costoUnitario"))
                    .add(Projections.property("e.importe"))
                    .add(Projections.property("e.descuento"))
                    .add(Projections.property("e.objetoimpuesto"))
                    .add(Projections.property("e.impuestos"))
                    .add(Projections.property("e.inmueblePredial"))
                    .add(Projections.property("e.movimiento_id", "movimientoId"))
                    .add(Projections.property("egr.status"))
                    .add(Projections.property("egr.fechaExpedicion"))
                    .add(Projections.property("egr.tipoComprobante"))
                    .add(Projections.property("egr.formaPago"))
                    .add(Projections.property("egr.metodoPago"))
                    .add(Projections.property("egr.serie"))
                    .add(Projections.property("egr.folio"))
                    .add(Projections.property("egr.uuid"))
                    .add(Projections.property("egr.subtotal"))
                    .add(Projections.property("egr.total"))
                    .add(Projections.property("p.id", "personaId"))
                    .add(Projections.property("p.nombre", "personaNombre"))
                    .add(Projections.property("p.rfc", "personaRfc"))
            )
            .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
            .leftJoin("persona as p", "p.id", "egr.persona_id");
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return queryList(query, new PartidaEgresoRowMapper());
    }

    /**
     * The relations in which the given egreso is the origin.
     */
    @Override
    public List<CfdiRelacionadoDto> findRelated(int egresoId) {
        return findRelatedByFilters(CollectionUtils.toList(FilterFactory.eq("e.origen_id", egresoId)));
    }

    /**
     * Relation rows with the destination egreso left-joined as des. While destino_id is still
     * null, the des columns come back null and only destinouuid identifies the target.
     * destinoSerieFolio joins serie and folio in SQL, and PostgreSQL's || yields null when either
     * part is null. Rows are sorted by relation id.
     */
    @Override
    public List<CfdiRelacionadoDto> findRelatedByFilters(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getId(), "cfdirelacionadoegreso as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.tiporelacion"))
                    .add(Projections.property("e.grupo"))
                    .add(Projections.property("e.origen_id", "origenId"))
                    .add(Projections.property("des.id", "destinoId"))
                    .add(Projections.property("des.fechaexpedicion", "destinoFechaExpedicion"))
                    .add(Projections.sql("des.serie || des.folio", "destinoSerieFolio"))
                    .add(Projections.property("des.status", "destinoStatus"))
                    .add(Projections.property("e.destinouuid"))
            )
            .leftJoin("egreso as des", "des.id", "e.destino_id")
            .sortAsc("e.id");
        this.applyFilters(query, filters);
        return queryList(query, new CfdiRelacionadoRowMapper());
    }

    /**
     * Returns the distinct formaPago values used by this supplier's egresos, sorted ascending.
     * Unlike the lookups below, it doesn't exclude a null value.
     */
    @Override
    public List<String> findUuids(int personaId) {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso")
            .setProjection(Projections.distinct("formaPago"))
            .add(Restrictions.eq("persona_id", personaId))
            .sortAsc("formaPago"), new StringRowMapper());
    }

    /**
     * The distinct non-null condicionesPago values of the supplier's egresos, sorted ascending.
     */
    @Override
    public List<String> findSerials(int personaId) {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso")
            .setProjection(Projections.distinct("condicionesPago"))
            .add(Restrictions.eq("persona_id", personaId))
            .add(Restrictions.isNotNull("condicionesPago"))
            .sortAsc("condicionesPago"), new StringRowMapper());
    }

    /**
     * The distinct non-null tipoComprobante values of the supplier's egresos, sorted ascending.
     */
    @Override
    public List<String> findFolios(int personaId) {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso")
            .setProjection(Projections.distinct("tipoComprobante"))
            .add(Restrictions.eq("persona_id", personaId))
            .add(Restrictions.isNotNull("tipoComprobante"))
            .sortAsc("tipoComprobante"), new StringRowMapper());
    }

    /**
     * The distinct non-null metodoPago values, sorted ascending. A personaId of zero or less lists
     * them across all suppliers instead of filtering by one.
     */
    @Override
    public List<String> findNotes(int personaId) {
        Query query = Query.select(getConnectionProvider().getId(), "egreso")
            .setProjection(Projections.distinct("metodoPago"))
            .add(Restrictions.isNotNull("metodoPago"))
            .sortAsc("metodoPago");
        if (personaId > 0) {
            query.add(Restrictions.eq("persona_id", personaId));
        }
        return queryList(query, new StringRowMapper());
    }

    /**
     * The distinct non-null cuentaPago values of the supplier's egresos, sorted ascending.
     */
    @Override
    public List<String> findCodes(int personaId) {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso")
            .setProjection(Projections.distinct("cuentaPago"))
            .add(Restrictions.eq("persona_id", personaId))
            .add(Restrictions.isNotNull("cuentaPago"))
            .sortAsc("cuentaPago"), new StringRowMapper());
    }

    /**
     * The distinct non-null moneda values across all egresos, sorted ascending; findNames returns
     * the same list for a single supplier.
     */
    @Override
    public List<String> listAll() {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso")
            .setProjection(Projections.distinct("moneda"))
            .add(Restrictions.isNotNull("moneda"))
            .sortAsc("moneda"), new StringRowMapper());
    }

    /**
     * The per-supplier form of listAll: distinct non-null moneda values for one persona.
     */
    @Override
    public List<String> findNames(int personaId) {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso")
            .setProjection(Projections.distinct("moneda"))
            .add(Restrictions.eq("persona_id", personaId))
            .add(Restrictions.isNotNull("moneda"))
            .sortAsc("moneda"), new StringRowMapper());
    }

    /**
     * Returns the id, supplier RFC, status, UUID, total and xml id of the CFDI, CFDI 3.3 and CFDI
     * 4.0 documents whose issue date falls in the range of Restrictions.bw. The modalidad filter
     * leaves out CFD documents.
     */
    @Override
    public List<CfdiStatusDto> findStatusBetween(Date fechaInicial, Date fechaFinal) {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("p.rfc"))
                .add(Projections.property("e.status"))
                .add(Projections.property("e.uuid"))
                .add(Projections.property("e.total"))
                .add(Projections.property("e.xml_id", "xmlId"))
            )
            .add(Restrictions.bw("e.fechaexpedicion", fechaInicial, fechaFinal))
            .add(Restrictions.in("e.modalidad", new Object[]{"CFDI", "CFDI 3.3", "CFDI 4.0"}))
            .leftJoin("persona as p", "p.id", "e.persona_id"), new CfdiStatusRowMapper());
    }

    /**
     * Returns the same columns for the listed UUIDs, limited to the same three CFDI modalities, so
     * a CFD row with a matching uuid is left out.
     */
    @Override
    public List<CfdiStatusDto> findStatusByUuids(List<String> uuids) {
        return queryList(Query.select(getConnectionProvider().getId(), "egreso as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("p.rfc"))
                .add(Projections.property("e.status"))
                .add(Projections.property("e.uuid"))
                .add(Projections.property("e.total"))
                .add(Projections.property("e.xml_id", "xmlId"))
            )
            .add(Restrictions.in("e.uuid", uuids))
            .add(Restrictions.in("e.modalidad", new Object[]{"CFDI", "CFDI 3.3", "CFDI 4.0"}))
            .leftJoin("persona as p", "p.id", "e.persona_id"), new CfdiStatusRowMapper());
    }

    /**
     * Takes a raw List of filters and delegates to findEgreso, returning whatever findEgreso
     * returns.
     */
    public Object findFirst(List list) {
        return findEgreso(list);
    }

}
