/*
 * Runs a bulk export of stored CFDI XML for each company in the owner's selectedEmpresas and
 * reports progress through the owner's label helpers. For each company it selects that company in
 * the shared context, settles the file name formats, lists issued and/or received records dated
 * between startDate and endDate that have an XML, and writes each one into outputDir through
 * CurrencyUtils. It then releases the context. A failure ends work only for the current company:
 * its status label shows the message and the loop moves on. The owner's elapsed timer is started
 * before the loop and stopped after it.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

class ImportWorker implements Runnable {
    /**
     * Keyed by company id; each value is that company's status JLabel, cast on lookup.
     */
    final Map labelsByCompany;
    final Color activeColor;
    final String nameFormat;
    /**
     * Both formats are used unchanged unless the company turns on its own formats, in which case
     * each is replaced for that company only.
     */
    final String nameFormatFallback;
    final boolean includeIssued;
    /**
     * Keyed by company id; each StatusLabels gets the record count in primaryLabel and the running
     * position in secondaryLabel. Read only when includeIssued is true.
     */
    final Map issuedCounters;
    /**
     * Both bounds feed the same between filter on fechaExpedicion for issued and received queries.
     */
    final Date startDate;
    final Date endDate;
    final boolean includeReceived;
    /**
     * Same layout as issuedCounters, for received records; read only when includeReceived is true.
     */
    final Map receivedCounters;
    final File outputDir;
    final Color doneColor;
    final CfdiMassExport owner;
    ImportWorker(CfdiMassExport owner, Map labelsByCompany, Color activeColor, String nameFormat,
                 String nameFormatFallback, boolean includeIssued, Map issuedCounters, Date startDate, Date endDate,
                 boolean includeReceived, Map receivedCounters, File outputDir, Color doneColor) {
        this.owner = owner;
        this.labelsByCompany = labelsByCompany;
        this.activeColor = activeColor;
        this.nameFormat = nameFormat;
        this.nameFormatFallback = nameFormatFallback;
        this.includeIssued = includeIssued;
        this.issuedCounters = issuedCounters;
        this.startDate = startDate;
        this.endDate = endDate;
        this.includeReceived = includeReceived;
        this.receivedCounters = receivedCounters;
        this.outputDir = outputDir;
        this.doneColor = doneColor;
    }

    @Override
    public void run() {
        try {
            // Pauses half a second before any other work; an interruption here is only printed and
            // the export still goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Timing restarts after the pause, so the elapsed label counts from the start of real
        // work.
        owner.startTime = System.currentTimeMillis();

        owner.setLabelText(owner.elapsedLabel, "00:00.0");
        owner.elapsedTimer.start();

        for (EmpresaDto empresa : owner.selectedEmpresas) {
            JLabel statusLabel = (JLabel) labelsByCompany.get(empresa.getId());
            owner.setLabelColor(statusLabel, activeColor);

            // A null value marks success for this company; the finally block picks the label color
            // and text from it.
            String errorMessage = null;
            try {
                // The company is selected before any setting or query below is read, and finally
                // releases it whether or not this block succeeds.
                owner.getEmpresaContext().selectEmpresa(empresa.getId());
                String fileNameFormat = nameFormat;
                String fileNameFormatFallback = nameFormatFallback;
                if (owner.getEmpresaService().getBooleanSetting("__065__")) { // Определен ли формат для компании
                    // With overrides on, the primary format may end up as an empty string, while
                    // the fallback must not be null.
                    fileNameFormat = StringUtils.trimToEmpty(owner.getEmpresaService().getSetting("__066__"));
                    fileNameFormatFallback = StringUtils.trimToNull(owner.getEmpresaService().getSetting("__067__"));

                    // El Fallback es obligatorio
                    if (fileNameFormatFallback == null) {
                        throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
                    }
                }

                owner.setLabelText(statusLabel, "Consultando información actual en el sistema ...");
                // A list stays null when its direction is excluded; the export blocks below test
                // the same flag, so a null list is never read.
                List incomeInfoList = null;
                if (includeIssued) {
                    StatusLabels labels = (StatusLabels) issuedCounters.get(empresa.getId());
                    // Only records with fechaExpedicion in range and a non-null xml_id are
                    // returned, oldest first.
                    incomeInfoList = owner.getEmpresaService().findIngresos(FilterFactory.toList(new Filter[]{
                            FilterFactory.between("e.fechaExpedicion", startDate, endDate),
                            FilterFactory.notNull("e.xml_id")}),
                                                                         Order.toList(new Order[]{Order.asc("e.fechaExpedicion")}), -1, -1);
                    owner.setLabelText(labels.primaryLabel, Integer.toString(incomeInfoList.size()));
                }
                List receivedInfoList = null;
                if (includeReceived) {
                    StatusLabels labels = (StatusLabels) receivedCounters.get(empresa.getId());
                    receivedInfoList = owner.getEmpresaService().findEgresos(FilterFactory.toList(new Filter[]{
                            FilterFactory.between("e.fechaExpedicion", startDate, endDate),
                            FilterFactory.notNull("e.xml_id")}),
                                                                        Order.toList(new Order[]{Order.asc("e.fechaExpedicion")}), -1, -1);
                    owner.setLabelText(labels.primaryLabel, Integer.toString(receivedInfoList.size()));
                }

                if (includeIssued) {
                    StatusLabels labels = (StatusLabels) issuedCounters.get(empresa.getId());
                    owner.setLabelText(statusLabel, "Procesando ...");
                    // For 3 records the secondary label shows 0/3, then 1/3, 2/3 and 3/3, each set
                    // just before that record's export, so 3/3 appears before the last file is
                    // written.
                    String suffix2 = "/" + Integer.toString(incomeInfoList.size());
                    owner.setLabelText(labels.secondaryLabel, "0" + suffix2);
                    for (int index = 0; index < incomeInfoList.size(); index++) {
                        IngresoDto incomeInfo = (IngresoDto) incomeInfoList.get(index);
                        owner.setLabelText(labels.secondaryLabel, Integer.toString(index + 1) + suffix2);
                        CurrencyUtils.exportIngresoXml(empresa, incomeInfo, owner.getEmpresaContext(), owner.getEmpresaService(), outputDir, fileNameFormat, fileNameFormatFallback, false);
                    }
                }
                if (includeReceived) {
                    StatusLabels labels = (StatusLabels) receivedCounters.get(empresa.getId());
                    owner.setLabelText(statusLabel, "Procesando ...");
                    String suffix2 = "/" + Integer.toString(receivedInfoList.size());
                    owner.setLabelText(labels.secondaryLabel, "0" + suffix2);
                    for (int index = 0; index < receivedInfoList.size(); index++) {
                        EgresoDto receivedInfo = (EgresoDto) receivedInfoList.get(index);
                        owner.setLabelText(labels.secondaryLabel, Integer.toString(index + 1) + suffix2);
                        CurrencyUtils.exportEgresoXml(empresa, receivedInfo, owner.getEmpresaContext(), owner.getEmpresaService(), outputDir, fileNameFormat, fileNameFormatFallback, false);
                    }
                }
            } catch (Exception e) {
                // Any exception ends this company, including the missing-fallback check;
                // MonthNames.toMessage turns it into the text shown in the status label.
                e.printStackTrace();
                errorMessage = MonthNames.toMessage(e);
            } finally {
                owner.getEmpresaContext().release();
                // On failure the label keeps activeColor and shows the message instead of
                // Terminado.
                if (errorMessage == null) {
                    owner.setLabelColor(statusLabel, doneColor);
                    owner.setLabelText(statusLabel, "Terminado");
                } else {
                    owner.setLabelText(statusLabel, errorMessage);
                }
                // Cleared at the end of every company, not only the last one, while holding the
                // elapsedTimer monitor.
                synchronized (owner.elapsedTimer) {
                    owner.running = false;
                }
            }
        }
        // Reached only after every company has been tried, because each company's exceptions are
        // caught inside the loop.
        owner.elapsedTimer.stop();
    }
}
