/*
 * Synchronizes cancellation data with the tax authority for every active company, on the cron
 * schedule and whenever an AuthEvent arrives. execute checks the license and a shared running flag
 * so only one pass runs at a time, then loads active companies once for both phases.
 * syncCancellations gathers pending cancellation requests from companies configured for them and
 * publishes them together in one AuthResultEvent. syncIngresoStatus re-queries each local ingreso
 * marked En Proceso and stores Vigente or Cancelado. Both phases select each company in the tenant
 * context and clear it afterward, and they record per-company failures as audit rows.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.sat.CfdiStatusQuery;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.event.AuthEvent;
import com.belnovio.cofac.event.AuthResultEvent;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;

public class CancellationSyncTask extends Task implements ApplicationContextAware, ApplicationListener<AuthEvent> {

    @Autowired
    private UpdateBase licenseService;
    @Autowired
    private AppContext tenantContext;
    @Autowired
    private CatalogoDao comprobanteRepository;
    @Autowired
    private RecordService ingresoService;
    @Autowired
    private DataAccess auditoriaService;
    @Autowired
    private CfdiStatusQuery cfdiParser;

    /**
     * Set by Spring through setApplicationContext and used only to publish the AuthResultEvent at
     * the end of syncCancellations.
     */
    ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Runs a full sync on the caller's thread; execute never reads its parameter, so null is
     * passed.
     */
    public void onSyncEvent(AuthEvent authEvent) {
        execute(null);
    }

    @Override
    public boolean canBeStopped() {
        return true;
    }

    /**
     * Read and written only inside synchronized (this), so a scheduled run and an event-triggered
     * run cannot overlap.
     */
    private boolean running;

    @Override
    public void execute(TaskExecutionContext context) {
        // The license check comes before the flag is claimed, so an expired license returns
        // without touching running.
        if (!this.licenseService.getLicense().estaVigente()) return;

        // Check-and-set under one lock: a second caller that arrives during a pass returns at
        // once.
        synchronized (this) {
            if (running)
                return;
            else
                running = true;
        }

        List<EmpresaDto> lista;
        // If the company list cannot be loaded, the flag is cleared before rethrowing; otherwise
        // every later run would return immediately.
        try {
            lista = auditoriaService.listEmpresasActivas();
        } catch (RuntimeException ex) {
            synchronized (this) {
                running = false;
            }
            throw ex;
        }

        // Each phase catches and prints its own exceptions, so a failure in the first still lets
        // the second run and the flag be cleared.
        try {
            syncCancellations(lista);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            syncIngresoStatus(lista);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        synchronized (this) {
            running = false;
        }
    }

    /**
     * Builds one combined list across companies: each qualifying company's requests are sorted by
     * issue date and appended in company order. A failing company is audited and skipped.
     */
    private void syncCancellations(List<EmpresaDto> lista) {
        // One timestamp shared by every audit row written in this pass.
        Date date = new Date();
        List<SolicitudCancelacionDto> newList = new ArrayList<>();

        for (EmpresaDto dto : lista) {
            try {
                tenantContext.selectEmpresa(dto.getId());

                // The continue statements still pass through the finally block, so the tenant
                // selection is cleared for skipped companies too.
                if (!comprobanteRepository.existePorClave("__046__"))
                    continue;

                var fieOrCsd = comprobanteRepository.nombrePorClave("__045__");

                if (!"Con Fiel".equals(fieOrCsd)) continue;

                var satService = SatInvoiceSupport.openCancellationRequestConnection(comprobanteRepository, null,
                        dto.getRfc());

                try {
                    var scraped = satService.listSolicitudes();

                    if (scraped.size() > 0) {
                        var satList = scraped.stream().map(ScrapedInvoice::getUuid).collect(Collectors.toList());
                        // Local egresos matching the scraped UUIDs, keyed by UUID;
                        // Collectors.toMap throws on a duplicate UUID, which lands in the audit
                        // catch and drops this company's requests.
                        var localMap =
                            comprobanteRepository.findEgresos(FilterBuilders.eq("e.uuid", satList), null, -1, -1).stream()
                                .collect(Collectors.toMap(EgresoDto::getUuid, dto1 -> dto1));

                        newList.addAll(scraped.stream()
                            .map(ux -> {
                                var fromMap = localMap.get(ux.getUuid());
                                var sol = new SolicitudCancelacionDto();

                                // A request with no local egreso gets id 0 and a null serie/folio
                                // label.
                                sol.setId(fromMap != null ? fromMap.getId() : 0);
                                sol.setSerieFolio(fromMap != null ? CfdiReportUtils.egresoLabel(fromMap) : null);
                                sol.setUuid(ux.getUuid());
                                sol.setProveedorRfc(ux.getIssueDate());
                                sol.setProveedor(ux.getReceiverRfc());

                                sol.setFechaExpedicion(
                                    FormatUtils.parse(FormatUtils.TimestampSatFormat, ux.getReceiverName()));
                                sol.setFechaSolicitud(
                                    FormatUtils.parse(FormatUtils.TimestampSatFormat, ux.getCancellationTimestamp()));

                                // The amount text has every dollar sign and comma stripped before
                                // parsing, so "$1,234.50" becomes "1234.50".
                                sol.setTotal(NumericUtils.newBg(
                                    org.apache.commons.lang3.StringUtils.remove(
                                        org.apache.commons.lang3.StringUtils.remove(ux.getCancelDate(), '$'), ",")));

                                sol.setStatus("En Proceso");
                                sol.setMotivoCancelacion(ux.getSubstitutionFolio());
                                sol.setUuidSustitucion(ux.getCancelAck());
                                sol.setEmpresa(dto.getAlias());
                                sol.setEmpresaRfc(dto.getRfc());

                                return sol;
                            })
                            .sorted((m, n) -> m.getFechaExpedicion().compareTo(n.getFechaExpedicion()))
                            .collect(Collectors.toList()));
                    }
                } finally {
                    // The connection is closed even when listing or mapping fails.
                    satService.close();
                }
            } catch (Exception ex) {
                // Audit row with document "Error" and the exception message; the loop then moves
                // on to the next company.
                auditoriaService.saveAuditoria(buildAuditoria(dto, "Facturación", "SolicitudesCancelación", "Error", date,
                        CatalogConstants.errorMessage(ex)));
            } finally {
                // Always clears the selected company so the next iteration or later code does not
                // run under it.
                tenantContext.clearEmpresa();
            }
        }

        // Published once per pass, even when the list is empty.
        context.publishEvent(new AuthResultEvent(newList));
    }

    /**
     * For each company, reads each En Proceso ingreso's stored XML and asks the status service for
     * its state. Vigente is written with a null date and Cancelado with this pass's date. Any
     * other state leaves the record untouched. An exception stops that company's remaining
     * ingresos and is audited.
     */
    private void syncIngresoStatus(List<EmpresaDto> lista) {
        Date date = new Date();

        for (EmpresaDto dto : lista) {
            try {
                tenantContext.selectEmpresa(dto.getId());

                List<IngresoDto> lista2 = comprobanteRepository.findIngresos(FilterBuilders.eq("e.status", "En Proceso"),
                        null, -1, -1);

                if (lista2.size() == 0) continue;

                for (var localIngreso : lista2) {
                    var vArchivo = comprobanteRepository.getArchivo(localIngreso.getXmlId());
                    var builder = CfdiXml.readCfdi(vArchivo.getContenido());
                    var response = cfdiParser.queryStatus(builder);

                    // A switch on a String throws NullPointerException for a null state, which is
                    // caught and audited for the company.
                    switch (response.getEstado()) {
                        case "Vigente":
                            // Writes only when the stored status differs from the queried one,
                            // avoiding redundant updates.
                            if (!"Vigente".equals(localIngreso.getStatus())) {
                                ingresoService.setIngresoFecha(localIngreso.getId(), "Vigente", (Date) null);
                            }
                            break;

                        case "Cancelado":
                            if (!"Cancelado".equals(localIngreso.getStatus())) {
                                ingresoService.setIngresoFecha(localIngreso.getId(), "Cancelado", date);
                            }

                            break;
                    }
                }


            } catch (Exception ex) {
                auditoriaService.saveAuditoria(buildAuditoria(dto, "Facturación", "ActualizaciónCancelación", "Error", date,
                        CatalogConstants.errorMessage(ex)));
            } finally {
                tenantContext.clearEmpresa();
            }
        }
    }

    /**
     * Assembles an audit record tied to the company's id from the given module, action, document
     * label, date and text.
     */
    private AuditoriaDto buildAuditoria(EmpresaDto empresa, String modulo, String accion, String documento,
                                        Date fecha, String texto) {
        AuditoriaDto auditoria = new AuditoriaDto();

        auditoria.setEmpresaId(empresa.getId());
        auditoria.setModulo(modulo);
        auditoria.setAccion(accion);
        auditoria.setDocumento(documento);
        auditoria.setFecha(fecha);
        auditoria.setTexto(texto);

        return auditoria;
    }

    /**
     * Spring delivers each AuthEvent here, which starts a full sync through onSyncEvent.
     */
    @Override
    public void onApplicationEvent(AuthEvent event) {
        onSyncEvent(event);
    }
}
