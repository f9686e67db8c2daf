/*
 * Runs two passes over every company each time it fires, either from the scheduler or on any
 * AppEvent. The first pass collects pending SAT cancellation requests and publishes them together
 * as one ServerEvent. The second checks the SAT status of incomes still marked "En Proceso" and
 * records the ones found valid or cancelled. A license check gates each run, and the running flag
 * stops overlapping runs from doing the work twice. Each company runs inside its own isolated
 * tenant call, and a failure becomes an audit row instead of stopping the loop.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.sat.api.status.SatCfdiValidador;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.connection.events.AppEvent;
import com.belnovio.cofac.connection.events.ServerEvent;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.update.UpdaterBase;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;

public class CancellationTask extends Task implements ApplicationContextAware, ApplicationListener<AppEvent> {
    @Autowired
    private UpdaterBase configService;
    @Autowired
    private AppContext tenantContext;
    @Autowired
    private DataService cfdiService;
    @Autowired
    private CrudFacade invoiceStore;
    @Autowired
    private ConfigService companyService;
    @Autowired
    private SatCfdiValidador statusMatcher;
    ApplicationContext appContext;
    /**
     * Read and written only inside synchronized(this). A run that finds it true returns at once
     * instead of waiting.
     */
    private boolean running;

    public CancellationTask() {
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        appContext = applicationContext;
    }

    /**
     * Ignores the event's content and passes a null context, which execute never reads.
     */
    public void handleEvent(AppEvent event) {
        execute(null);
    }

    public boolean canBeStopped() {
        return true;
    }

    public void execute(TaskExecutionContext tec) {
        // Checked before the guard, so an unlicensed run never sets the flag.
        if (!this.configService.getLicense().isValid())
            return;
        synchronized (this) {
            if (running)
                return;
            running = true;
        }
        try {
            List<EmpresaDto> empresas = this.companyService.getEmpresas();
            // Each pass has its own try, so an error escaping the first pass still lets the second
            // one run.
            try {
                fetchCancellationRequests(empresas);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                syncCfdiStatus(empresas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Clearing the flag in finally keeps a thrown error from blocking all later runs.
            synchronized (this) {
                running = false;
            }
        }
    }

    /**
     * Collects requests from all companies and publishes a single event, even when the list is
     * empty.
     */
    private void fetchCancellationRequests(List<EmpresaDto> empresas) {
        Date ts = new Date();
        String sessionId;
        List<SolicitudCancelacionDto> allRequests = new ArrayList<>();
        for (EmpresaDto empresa : empresas) {
            try {
                // A continue inside this try still reaches the finally, so each isolated call that
                // was started is also ended.
                tenantContext.startIsolatedCall(empresa.getId());
                // A company is skipped unless the boolean setting is on and the state setting
                // equals "Con Fiel".
                boolean conectarSat = cfdiService.getBoolean("__046__");
                if (!conectarSat) continue;
                String cfdiEstado = cfdiService.getString("__045__");
                if (!"Con Fiel".equals(cfdiEstado))
                    continue;
                sessionId = CfdiSatHelper.resolveSessionIdForCfdi(invoiceStore, null, "CFDI 4.0");
                try {
                    List<SolicitudCancelacionDto> res = cfdiService.listSolicitudesCancelacion(sessionId);
                    if (res.size() > 0) {
                        for (SolicitudCancelacionDto sol : res) {
                            // Each request is tagged with its company's alias and RFC, because the
                            // published list mixes companies.
                            sol.setEmpresa(empresa.getAlias());
                            sol.setEmpresaRfc(empresa.getRfc());
                        }
                        allRequests.addAll(res);
                    }
                } finally {
                    // Releases the session resolved above whether listing succeeds or fails.
                    invoiceStore.cancelPortalSatByRfc(sessionId);
                }
            } catch (Exception e) {
                // An error skips only this company. The audit row carries the error text and the
                // time the pass started.
                companyService.saveAuditoria(BuildAudit(empresa, "Facturación", "SolicitudesCancelación", "Error", ts, MonthNames.errorToString(e)));
            } finally {
                tenantContext.endIsolatedCall();
            }
        }
        appContext.publishEvent(new ServerEvent(allRequests));
    }

    private void syncCfdiStatus(List<EmpresaDto> empresas) {
        // One map is reused for every income and cleared first, so no key from a previous income
        // reaches the next status query.
        Map<String, Object> objValue = new HashMap<>();
        // Taken once per pass, so every income cancelled in this run gets the same cancellation
        // date.
        Date ts = new Date();
        for (EmpresaDto empresa : empresas) {
            try {
                tenantContext.startIsolatedCall(empresa.getId());
                // Only incomes whose status is "En Proceso" are checked.
                List<IngresoDto> ingresos = cfdiService.queryIngresos(FilterBuilder.filterEq("e.status", "En Proceso"), null, -1, -1);
                if (ingresos.size() == 0) continue;
                String rfcEmisor = cfdiService.getString("__004__");
                for (IngresoDto ingreso : ingresos) {
                    objValue.clear();
                    objValue.put("rfcEmisor", rfcEmisor);
                    objValue.put("rfcReceptor", ingreso.getPersonaRfc());
                    objValue.put("total", ingreso.getTotal());
                    objValue.put("uuid", ingreso.getUuid());
                    String retval = statusMatcher.matchStatus(objValue);
                    // Only "Vigente" and "Cancelado" lead to an update, and any other answer
                    // leaves the income as is. A null answer throws, which ends this company's
                    // pass through the catch below.
                    switch (retval) {
                        case "Vigente":
                            if (!"Vigente".equals(ingreso.getStatus()))
                                invoiceStore.updateIngresoFecha(ingreso.getId(), "Vigente", null);
                            break;
                        case "Cancelado":
                            if (!"Cancelado".equals(ingreso.getStatus()))
                                invoiceStore.updateIngresoFecha(ingreso.getId(), "Cancelado", ts);
                            break;
                    }
                }
            } catch (Exception e) {
                companyService.saveAuditoria(BuildAudit(empresa, "Facturación", "ActualizaciónCancelación", "Error", ts, MonthNames.errorToString(e)));
            } finally {
                tenantContext.endIsolatedCall();
            }
        }
    }

    /**
     * Fills an audit row for company t from the given module, action, document, date and text.
     */
    private AuditoriaDto BuildAudit(EmpresaDto t, String módulo, String acción, String documento, Date fecha, String texto) {
        AuditoriaDto result = new AuditoriaDto();
        result.setEmpresaId(t.getId());
        result.setModulo(módulo);
        result.setAccion(acción);
        result.setDocumento(documento);
        result.setFecha(fecha);
        result.setTexto(texto);
        return result;
    }

    @Override
    public void onApplicationEvent(AppEvent event) {
        this.handleEvent(event);
    }
}
