/*
 * A scheduled cron4j job that exports the XML-backed income and expense invoices of every active
 * company for a date window. It reads the window length, the target directory and the name formats
 * from the global settings. It then loops over the companies and binds each one to the running
 * thread through AppContext, so the repository calls run for that company. For each company it may
 * swap in overriding formats, queries both kinds of invoice oldest first and hands each invoice to
 * CfdiReportUtils. A failure stops only the company in progress, and the binding is cleared in
 * finally before the next one.
 */
package com.belnovio.cofac.services.tasks;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exports every active company's income and expense invoices that have an XML and fall in the date
 * window into the configured directory.
 */
public class ExportacionComprobantesTask extends Task {
    /**
     * Binds each company to the running thread and is passed on to the export helpers.
     */
    @Autowired
    private AppContext tenantContext;
    /**
     * Global settings: the window length, the directory, the formats and the list of active
     * companies.
     */
    @Autowired
    private DataAccess settings;
    /**
     * Queried only while a company is bound through tenantContext.
     */
    @Autowired
    private CatalogoDao repository;

    /**
     * Tells the cron4j scheduler that a stop request may be sent to this task.
     */
    @Override
    public boolean canBeStopped() {
        return true;
    }

    @Override
    public void execute(TaskExecutionContext context) {
        // Days to go back. Zero or less keeps only today.
        int extraer = this.settings.countByName("__1115__");
        String directorio = this.settings.findNameToken("__1111__");
        // A null directorio would make this constructor throw NullPointerException before the
        // check below is reached.
        File directorio2 = new File(directorio);

        // An unusable directory aborts the whole run before any company is touched.
        if (!directorio2.exists() || !directorio2.canWrite()) {
            throw new RuntimeException("El directorio no existe o no tiene permisos de escritura");
        }

        // trimToEmpty turns a missing or blank value into an empty string, which is passed on as
        // it is.
        String formato = StringUtils.trimToEmpty(this.settings.findNameToken("__1112__"));
        // The name format is required, while the other format may be blank.
        String formato2 = StringUtils.trimToNull(this.settings.findNameToken("__1113__"));

        if (formato2 == null) {
            throw new RuntimeException("El formato para el nombre no ha sido definido");
        }

        // date is taken once, so every company uses the same upper bound however long the run
        // takes.
        Date date = new Date(), inicio = date;
        Calendar calendar = DateUtils.getCalendar();
        // With extraer 7 and a run at 10:30, inicio becomes midnight seven days ago, because calendar
        // starts from midnight today.
        inicio = DateUtils.trimDate(date);
        calendar.setTime(inicio);

        // Export window: from the start of today, or the configured number of days back
        if (extraer > 0) {
            calendar.add(Calendar.DAY_OF_YEAR, -extraer);
            inicio = calendar.getTime();
        }

        // The list of companies is read once, before the loop binds any company.
        List<EmpresaDto> empresas = this.settings.listEmpresasActivas();

        for (EmpresaDto empresa : empresas) {
            try {
                // Binds the company to this thread as an AppContext isolated call, so the
                // repository queries below run for it. A second bind on the thread without a clear
                // throws, which is why finally clears it.
                this.tenantContext.selectEmpresa(empresa.getId());
                // These are per-company copies, so an override never leaks into the next company.
                String basura = formato, basura2 = formato2;

                // The company may override the global name formats
                if (repository.existePorClave("__065__")) {
                    basura = StringUtils.trimToEmpty(this.repository.nombrePorClave("__066__"));
                    basura2 = StringUtils.trimToNull(this.repository.nombrePorClave("__067__"));

                    // A blank overriding name format fails only this company through the catch
                    // below.
                    if (basura2 == null) {
                        throw new RuntimeException("La empresa sobreescribe los formatos globales, " +
                                "pero el formato del nombre de archivo es inválido");
                    }
                }

                // Rows are exported oldest first, and only those with an XML attached.
                List<IngresoDto> ingresos = this.repository
                        .findIngresos(
                                CollectionUtils.toList(new Filter[]{
                                        FilterFactory.bw("e.fechaExpedicion", inicio, date),
                                        FilterFactory.notNull("e.xml_id")
                                }),
                                CollectionUtils.toList(new Order[]{Order.asc("e.fechaExpedicion")}),
                                -1,
                                -1
                        );

                // The same filters and order as the income query, here for expense invoices.
                List<EgresoDto> egresos = this.repository
                        .findEgresos(
                                CollectionUtils.toList(new Filter[]{
                                        FilterFactory.bw("e.fechaExpedicion", inicio, date),
                                        FilterFactory.notNull("e.xml_id")
                                }),
                                CollectionUtils.toList(new Order[]{Order.asc("e.fechaExpedicion")}),
                                -1,
                                -1
                        );

                // Each invoice goes to CfdiReportUtils with the company's own formats. An
                // exception in one export skips the rest of that company, expenses included,
                // because the loops sit inside the try.
                for (int x = 0; x < ingresos.size(); x++) {
                    CfdiReportUtils
                            .exportIngreso(empresa, ingresos.get(x),
                                    this.tenantContext, this.repository,
                                    directorio2,
                                    basura, basura2, false);
                }

                // Runs only after every income of the company was exported without an error.
                for (int x = 0; x < egresos.size(); x++) {
                    CfdiReportUtils
                            .exportEgreso(empresa, egresos.get(x),
                                    this.tenantContext, this.repository,
                                    directorio2,
                                    basura, basura2, false);
                }
            } catch (Exception ex) {
                // A failing company is only printed. Files already exported for it stay in place.
                ex.printStackTrace();
            } finally {
                // Always unbinds, also after a failure, so the next selectEmpresa on this thread
                // finds no call open.
                this.tenantContext.clearEmpresa();
            }
        }
    }
}
