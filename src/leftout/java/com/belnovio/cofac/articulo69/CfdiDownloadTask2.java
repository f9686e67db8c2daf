/*
 * Synchronizes CFDIs from the SAT into the system for each listed company in turn, showing
 * progress on the owning ProgressDialog's labels. For each company it opens a session, loads the
 * statuses already stored and connects. It then walks each period of the enabled directions,
 * downloading and storing new CFDIs with their XML and writing changed statuses for known ones.
 * Per-item problems accumulate in the owner's issuedErrors and receivedErrors, which are reset at
 * the start and summarized at the end. owner.checkCancelled() is polled throughout, and the
 * CancelledException it raises passes every error handler and ends the run.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cfdi.core.SatServiceException;
import com.belnovio.cfdi.sat.download.CfdiMetadata;
import com.belnovio.cfdi.sat.download.SatConnection;
import com.belnovio.cfdi.sat.model.CfdiData;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.util.DownloadPeriod;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.global.support.EmpresaDescargaMasivaDtoSupport;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.support.ErrorMessages;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.util.exceptions.CancelledException;
import com.belnovio.cofac.util.exceptions.DuplicateUuidException;

import java.awt.Color;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

class CfdiDownloadTask2 implements Runnable {
    /**
     * EmpresaDescargaMasivaDtoSupport entries, processed in list order; each company's id is the
     * key into labelsById, issuedRowsById and receivedRowsById.
     */
    final List companies;

    /**
     * Company id to the JLabel that shows that company's current step, its final state or its
     * error message.
     */
    final Map labelsById;

    /**
     * Color given to a company's status label while it is processed; a company that ends with an
     * error message keeps this color.
     */
    final Color runningColor;

    /**
     * When false, the issued phase and its stored-status lookup are skipped for every company.
     */
    final boolean downloadIssued;

    /**
     * Company id to the LabelHolder whose labels show issued counters; it is read for every
     * company whenever issued CFDIs are requested.
     */
    final Map issuedRowsById;

    /**
     * ScheduleEntry periods; the first entry's startDate and the last entry's endDate also bound
     * the stored-status lookups for both directions, so an empty list makes every company fail
     * with an index error recorded as its message.
     */
    final List issuedPeriods;

    /**
     * When false, the received phase, its stored-status lookup and the supplier lookup are
     * skipped.
     */
    final boolean downloadReceived;

    final Map receivedRowsById;

    /**
     * Passed unchanged to CfdiSatHelper.createConnection.
     */
    final boolean useTestMode;

    /**
     * Periods used instead of issuedPeriods for a direction whose company setting is "Diaria".
     */
    final List dailyPeriods;

    /**
     * Color given to a status label when its company finishes without an error message.
     */
    final Color doneColor;

    final ProgressDialog owner;

    CfdiDownloadTask2(ProgressDialog owner, List companies, Map labelsById, Color runningColor, boolean downloadIssued, Map issuedRowsById, List issuedPeriods, boolean downloadReceived, Map receivedRowsById, boolean useTestMode, List dailyPeriods, Color doneColor) {
        this.owner = owner;
        this.companies = companies;
        this.labelsById = labelsById;
        this.runningColor = runningColor;
        this.downloadIssued = downloadIssued;
        this.issuedRowsById = issuedRowsById;
        this.issuedPeriods = issuedPeriods;
        this.downloadReceived = downloadReceived;
        this.receivedRowsById = receivedRowsById;
        this.useTestMode = useTestMode;
        this.dailyPeriods = dailyPeriods;
        this.doneColor = doneColor;
    }

    @Override
    public void run() {
        // Half-second pause before any work; an interruption is only printed and the run
        // continues.
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            // Fresh lists on every run, filled by both phases of all companies; the final finally
            // block reads their sizes to decide how errors are reported.
            this.owner.issuedErrors = new ArrayList();
            this.owner.receivedErrors = new ArrayList();
            Iterator companyIterator = this.companies.iterator();

            while (companyIterator.hasNext()) {
                EmpresaDescargaMasivaDtoSupport company = (EmpresaDescargaMasivaDtoSupport) companyIterator.next();
                // Checked before each company, so a cancellation takes effect between companies
                // before another session is opened.
                this.owner.checkCancelled();
                // Stays null until the connection is created, which tells the finally block
                // whether there is anything to disconnect.
                SatConnection connection = null;
                JLabel statusLabel = (JLabel) this.labelsById.get(company.getId());
                this.owner.setLabelColor(statusLabel, this.runningColor);
                // Set only by the per-company catch; null means the company finished and its label
                // turns doneColor.
                String errorMessage = null;

                try {
                    // Opened before this company's dataService and storeService calls; the
                    // innermost finally closes it whatever the outcome.
                    this.owner.companySession().open(company.getId());
                    this.owner.setLabelText(statusLabel, "Consultando informaci\u00f3n actual en el sistema ...");
                    // Left null when issued CFDIs are not requested; only the issued phase reads
                    // it.
                    Map issuedStatusByUuid = null;
                    if (this.downloadIssued) {
                        // UUID to the stored CfdiStatusDto, later used to split SAT results into
                        // new and known CFDIs; a repeated UUID keeps the last status in the list.
                        issuedStatusByUuid = new HashMap();
                        LabelHolder counters = (LabelHolder) this.issuedRowsById.get(company.getId());
                        // The lookup range runs from the first period's start to the last period's
                        // end, and the number of stored CFDIs found goes to existingLabel.
                        List statuses = this.owner.dataService().findIssuedStatuses(((ScheduleEntry) this.issuedPeriods.get(0)).startDate, ((ScheduleEntry) this.issuedPeriods.get(this.issuedPeriods.size() - 1)).endDate);
                        this.owner.setLabelText(counters.existingLabel, Integer.toString(statuses.size()));
                        Iterator statusIterator = statuses.iterator();

                        while (statusIterator.hasNext()) {
                            CfdiStatusDto status = (CfdiStatusDto) statusIterator.next();
                            issuedStatusByUuid.put(status.getUuid(), status);
                        }
                    }

                    Map receivedStatusByUuid = null;
                    if (this.downloadReceived) {
                        receivedStatusByUuid = new HashMap();
                        // Suppliers keyed by RFC; when two suppliers share an RFC, the later one
                        // in the result replaces the earlier.
                        Map suppliersByRfc = new HashMap();
                        LabelHolder counters = (LabelHolder) this.receivedRowsById.get(company.getId());
                        List statuses = this.owner.dataService().findReceivedStatuses(((ScheduleEntry) this.issuedPeriods.get(0)).startDate, ((ScheduleEntry) this.issuedPeriods.get(this.issuedPeriods.size() - 1)).endDate);
                        this.owner.setLabelText(counters.existingLabel, Integer.toString(statuses.size()));
                        Iterator statusIterator = statuses.iterator();

                        while (statusIterator.hasNext()) {
                            CfdiStatusDto status = (CfdiStatusDto) statusIterator.next();
                            receivedStatusByUuid.put(status.getUuid(), status);
                        }

                        Iterator supplierIterator = this.owner.dataService().findPersonas(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.proveedor", Boolean.TRUE)}), (List) null, -1, -1).iterator();

                        while (supplierIterator.hasNext()) {
                            PersonaDto supplier = (PersonaDto) supplierIterator.next();
                            suppliersByRfc.put(supplier.getRfc(), supplier);
                        }
                    }

                    // The taxpayer RFC comes from a stored parameter, and a blank value counts as
                    // missing: Assert.notNull then throws IllegalArgumentException, which the
                    // per-company handler turns into that company's error message.
                    String rfc = StringUtils.trimToNull(this.owner.dataService().getParameter("__004__"));
                    Assert.notNull(rfc, "No tiene configurado el RFC");
                    this.owner.checkCancelled();
                    this.owner.setLabelText(statusLabel, "Conectando al SAT ...");
                    // Created only after the stored data is loaded; the one connection serves both
                    // the issued and the received phases and is disconnected in the finally.
                    connection = CfdiSatHelper.createConnection(this.owner.dataService(), this.owner.settingsService(), rfc, this.useTestMode);
                    if (this.downloadIssued) {
                        this.owner.checkCancelled();
                        LabelHolder counters = (LabelHolder) this.issuedRowsById.get(company.getId());
                        // Optional RFC filter and CFDI type come from the owner's issued controls;
                        // a blank field becomes null.
                        String rfcFilter = StringUtils.trimToNull(this.owner.issuedRfcField.getText());
                        String typeName = ((NamedDescription) this.owner.issuedTypeCombo.getSelectedItem()).getName();
                        this.owner.setLabelText(statusLabel, "Realizando consulta de CFDI's emitidos ...");
                        connection.openIssuedQuery();
                        // A company whose emission setting is "Diaria" is queried over
                        // dailyPeriods; any other value uses issuedPeriods.
                        List periods = "Diaria".equals(company.getEmision()) ? this.dailyPeriods : this.issuedPeriods;
                        // These counters accumulate over all periods of this company, so labels
                        // fed from them show running totals: 4 known and 2 new in the first
                        // period, then 1 and 3 in the second, show found 6 and then 10.
                        int knownCount = 0;
                        int newCount = 0;
                        int savedCount = 0;
                        int failedCount = 0;
                        int updatedCount = 0;
                        Iterator periodIterator = periods.iterator();

                        while (periodIterator.hasNext()) {
                            ScheduleEntry period = (ScheduleEntry) periodIterator.next();
                            // Checked once per period, so a cancellation stops before the next SAT
                            // query.
                            this.owner.checkCancelled();
                            List pending = new ArrayList();
                            List known = new ArrayList();
                            // Priority 0 shows just the period label; otherwise the priority is
                            // appended after a slash through TwoDigitsFormat.
                            if (period.priority == 0) {
                                this.owner.setLabelText(statusLabel, "Consultando Emitidos " + period.label);
                            } else {
                                this.owner.setLabelText(statusLabel, "Consultando Emitidos " + period.label + "/" + FormatUtils.TwoDigitsFormat.format(period.priority));
                            }

                            // SAT metadata for this period, narrowed by the optional RFC and type;
                            // the loop below empties this list.
                            List found = connection.queryIssued(period.startDate, period.endDate, rfcFilter, typeName);

                            // CFDIs already in the system only get their status refreshed
                            while (found.size() > 0) {
                                // Draining from the front keeps SAT order in both lists and needs
                                // a modifiable list; a UUID already in issuedStatusByUuid goes to
                                // known.
                                CfdiMetadata metadata = (CfdiMetadata) found.remove(0);
                                if (issuedStatusByUuid.containsKey(metadata.getUuid())) {
                                    known.add(metadata);
                                } else {
                                    pending.add(metadata);
                                }
                            }

                            knownCount += known.size();
                            newCount += pending.size();
                            // foundLabel shows the running total over periods, while newLabel
                            // shows only this period's new count.
                            this.owner.setLabelText(counters.foundLabel, Integer.toString(knownCount + newCount));
                            String pendingText = Integer.toString(pending.size());
                            this.owner.setLabelText(counters.newLabel, pendingText);
                            if (pending.size() > 0) {
                                this.owner.checkCancelled();
                                this.owner.setLabelText(statusLabel, "Descargando CFDI's emitidos ...");
                                // Progress reads done/total: with 3 new CFDIs it starts at 0/3 and
                                // moves to 1/3, 2/3 and 3/3 as each one starts.
                                String totalSuffix = "/" + pendingText;
                                this.owner.setLabelText(counters.progressLabel, "0" + totalSuffix);

                                for (int i = 0; i < pending.size(); ++i) {
                                    this.owner.setLabelText(counters.progressLabel, Integer.toString(i + 1) + totalSuffix);
                                    CfdiMetadata metadata = (CfdiMetadata) pending.get(i);
                                    // A CFDI without an XML source is reported as cancelled with
                                    // no XML and is skipped without raising failedCount.
                                    if (metadata.getXmlSource() == null) {
                                        this.owner.issuedErrors.add(company.getAlias() + " [" + metadata.getLabel() + "]" + metadata.getUuid() + ": El CFDI est\u00e1 cancelado y el XML no est\u00e1 disponible");
                                    } else {
                                        // The XML is downloaded before the cancellation and error
                                        // checks below, so a cancellation during the list still
                                        // lets the current download finish.
                                        byte[] xml = connection.downloadXml(metadata);

                                        FacturacionIngresoDto ingreso;
                                        try {
                                            this.owner.checkCancelled();
                                            // Any failure in this block records the item and skips
                                            // it, without storing anything or raising failedCount;
                                            // only cancellation escapes.
                                            if (metadata.getError() != null) {
                                                throw new RuntimeException(metadata.getError());
                                            }

                                            // Parsing, conversion and applying the cancellation
                                            // data all come before the RFC check, so malformed XML
                                            // is reported by its parse error.
                                            CfdiData cfdiData = CfdiXml.readCfdi(xml);
                                            ingreso = CfdiSatHelper.toIncomeDto(cfdiData);
                                            CfdiSatHelper.applyCancellationToIncome(ingreso, metadata, this.owner.lookupCache());
                                            // An issued CFDI must name the taxpayer as emisor; a
                                            // mismatch is reported with both RFCs.
                                            if (!rfc.equals(cfdiData.getEmisor().getRfc())) {
                                                throw new RuntimeException("El RFC [" + cfdiData.getEmisor().getRfc() + "] del emisor es diferente al RFC [" + rfc + "] del contribuyente");
                                            }
                                        } catch (CancelledException e) {
                                            throw e;
                                        } catch (Exception e) {
                                            this.owner.issuedErrors.add(company.getAlias() + " [" + metadata.getLabel() + "]" + metadata.getUuid() + ": " + ErrorMessages.describe(e));
                                            continue;
                                        }

                                        // The XML is stored first, named by UUID, so its id can be
                                        // set on the DTO before the save.
                                        String xmlName = metadata.getUuid() + ".xml";
                                        int xmlId = this.owner.storeService().saveXml(xmlName, xml);
                                        ingreso.setXmlId(xmlId);

                                        try {
                                            // On a UUID conflict the conflicting CFDI is downloaded and stored, then the save is retried
                                            while (true) {
                                                try {
                                                    this.owner.storeService().saveIngreso(ingreso);
                                                    ++savedCount;
                                                    break;
                                                } catch (DuplicateUuidException duplicateError) {
                                                    // The conflicting UUID is looked up among issued
                                                    // CFDIs; anything other than exactly one match
                                                    // rethrows the original conflict, which the outer
                                                    // handler records as a failure.
                                                    List duplicates = connection.findIssuedByUuids(Arrays.asList(duplicateError.getUuid()));
                                                    if (duplicates.size() != 1) {
                                                        throw duplicateError;
                                                    }

                                                    // The conflicting CFDI goes through the same steps
                                                    // as a new one: download, error check, conversion,
                                                    // cancellation data and XML storage.
                                                    CfdiMetadata duplicate = (CfdiMetadata) duplicates.get(0);
                                                    byte[] duplicateXml = connection.downloadXml(duplicate);
                                                    if (duplicate.getError() != null) {
                                                        throw new RuntimeException(duplicate.getError());
                                                    }

                                                    FacturacionIngresoDto duplicateIngreso = CfdiSatHelper.toIncomeDto(CfdiXml.readCfdi(duplicateXml));
                                                    CfdiSatHelper.applyCancellationToIncome(duplicateIngreso, duplicate, this.owner.lookupCache());
                                                    String duplicateXmlName = duplicate.getUuid() + ".xml";
                                                    int duplicateXmlId = this.owner.storeService().saveXml(duplicateXmlName, duplicateXml);
                                                    duplicateIngreso.setXmlId(duplicateXmlId);

                                                    // If storing the conflicting CFDI fails, its XML is
                                                    // deleted and the original conflict is rethrown; if
                                                    // it succeeds, the loop retries saving this ingreso.
                                                    try {
                                                        this.owner.storeService().saveIngreso(duplicateIngreso);
                                                    } catch (Exception saveError) {
                                                        try {
                                                            this.owner.storeService().deleteXml(duplicateXmlId);
                                                        } catch (Exception deleteError) {
                                                            deleteError.printStackTrace();
                                                        }

                                                        throw duplicateError;
                                                    }
                                                }
                                            }
                                        } catch (SatServiceException e) {
                                            // SAT service failures are not counted per item; they
                                            // are passed up to the per-company handler, which ends
                                            // this company's processing.
                                            throw e;
                                        } catch (Exception e) {
                                            // Any other failure, including an unresolved conflict,
                                            // raises failedCount and deletes the XML stored for
                                            // this item.
                                            e.printStackTrace();
                                            this.owner.issuedErrors.add(company.getAlias() + " [" + metadata.getLabel() + "]" + metadata.getUuid() + ": " + ErrorMessages.describe(e));
                                            ++failedCount;

                                            try {
                                                this.owner.storeService().deleteXml(xmlId);
                                            } catch (Exception deleteError) {
                                                deleteError.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                // Both labels show running totals for the company and are written
                                // once per period, after its downloads.
                                this.owner.setLabelText(counters.downloadedLabel, Integer.toString(savedCount));
                                this.owner.setLabelText(counters.errorLabel, Integer.toString(failedCount));
                            } else {
                                // A period with no new CFDIs shows 0/0.
                                this.owner.setLabelText(counters.progressLabel, "0/0");
                            }

                            if (known.size() > 0) {
                                this.owner.setLabelText(statusLabel, "Actualizando CFDI's emitidos que lo requiren ...");

                                for (int i = 0; i < known.size(); ++i) {
                                    CfdiMetadata metadata = (CfdiMetadata) known.get(i);
                                    CfdiStatusDto status = (CfdiStatusDto) issuedStatusByUuid.get(metadata.getUuid());
                                    // Only a status that differs from the stored one is written;
                                    // equal statuses are left alone and not counted.
                                    if (!status.getStatus().equals(metadata.getStatus())) {
                                        Date statusDate = null;
                                        // A blank SAT status timestamp gives a null date instead
                                        // of a parse attempt.
                                        if (StringUtils.trimToNull(metadata.getStatusTimestamp()) != null) {
                                            statusDate = FormatUtils.parse(FormatUtils.TimestampSatFormat, metadata.getStatusTimestamp());
                                        }

                                        try {
                                            this.owner.storeService().updateIngresoStatus(status.getId(), metadata.getStatus(), statusDate);
                                            ++updatedCount;
                                        } catch (Exception e) {
                                            this.owner.issuedErrors.add(company.getAlias() + " [" + metadata.getLabel() + "]" + metadata.getUuid() + ": " + ErrorMessages.describe(e));
                                        }
                                    }
                                }

                                this.owner.setLabelText(counters.updatedLabel, Integer.toString(updatedCount));
                            }
                        }
                    }

                    if (this.downloadReceived) {
                        this.owner.checkCancelled();
                        LabelHolder counters = (LabelHolder) this.receivedRowsById.get(company.getId());
                        String rfcFilter = StringUtils.trimToNull(this.owner.receivedRfcField.getText());
                        String typeName = ((NamedDescription) this.owner.receivedTypeCombo.getSelectedItem()).getName();
                        this.owner.setLabelText(statusLabel, "Realizando consulta de CFDI's recibidos ...");
                        connection.openReceivedQuery();
                        // The same daily switch as for issued CFDIs, driven by the company's
                        // reception setting, with issuedPeriods as the fallback.
                        List periods = "Diaria".equals(company.getRecepcion()) ? this.dailyPeriods : this.issuedPeriods;
                        int knownCount = 0;
                        int newCount = 0;
                        int savedCount = 0;
                        int failedCount = 0;
                        int updatedCount = 0;
                        Iterator periodIterator = periods.iterator();

                        while (periodIterator.hasNext()) {
                            ScheduleEntry period = (ScheduleEntry) periodIterator.next();
                            this.owner.checkCancelled();
                            List pending = new ArrayList();
                            List known = new ArrayList();
                            String periodText;
                            if (period.priority == 0) {
                                periodText = period.label;
                            } else {
                                periodText = period.label + "/" + FormatUtils.TwoDigitsFormat.format(period.priority);
                            }

                            this.owner.setLabelText(statusLabel, "Consultando Recibidos " + periodText);
                            // A single DownloadPeriod is sent, flagged as daily when the reception
                            // setting is "Diaria".
                            List found = connection.queryReceived(Arrays.asList(new DownloadPeriod(period.startDate, period.endDate, "Diaria".equals(company.getRecepcion()))), rfcFilter, typeName);
                            // A result of 500 or more suggests the query was truncated
                            if (found.size() >= 500) {
                                // The results are still processed; only a warning that suggests
                                // daily mode is added.
                                this.owner.receivedErrors.add(company.getAlias() + " Para la b\u00fasqueda '" + periodText + "' se obtuvieron 500 o m\u00e1s CFDI's exactamente, cambie la configuraci\u00f3n a descarga Diaria");
                            }

                            while (found.size() > 0) {
                                CfdiMetadata metadata = (CfdiMetadata) found.remove(0);
                                if (receivedStatusByUuid.containsKey(metadata.getUuid())) {
                                    known.add(metadata);
                                } else {
                                    pending.add(metadata);
                                }
                            }

                            knownCount += known.size();
                            newCount += pending.size();
                            this.owner.setLabelText(counters.foundLabel, Integer.toString(knownCount + newCount));
                            String pendingText = Integer.toString(pending.size());
                            this.owner.setLabelText(counters.newLabel, pendingText);
                            if (pending.size() > 0) {
                                this.owner.checkCancelled();
                                this.owner.setLabelText(statusLabel, "Descargando CFDI's recibidos...");
                                String totalSuffix = "/" + pendingText;
                                this.owner.setLabelText(counters.progressLabel, "0" + totalSuffix);

                                for (int i = 0; i < pending.size(); ++i) {
                                    this.owner.setLabelText(counters.progressLabel, Integer.toString(i + 1) + totalSuffix);
                                    CfdiMetadata metadata = (CfdiMetadata) pending.get(i);
                                    if (metadata.getXmlSource() == null) {
                                        this.owner.receivedErrors.add(company.getAlias() + " [" + metadata.getLabel() + "]" + metadata.getUuid() + ": El CFDI est\u00e1 cancelado y el XML no est\u00e1 disponible");
                                    } else {
                                        byte[] xml = connection.downloadXml(metadata);

                                        FacturacionEgresoDto egreso;
                                        try {
                                            this.owner.checkCancelled();
                                            if (metadata.getError() != null) {
                                                throw new RuntimeException(metadata.getError());
                                            }

                                            CfdiData cfdiData = CfdiXml.readCfdi(xml);
                                            egreso = CfdiSatHelper.toExpenseDto(cfdiData);
                                            CfdiSatHelper.applyCancellationToExpense(egreso, metadata, this.owner.lookupCache());
                                            // A received CFDI must name the taxpayer as receptor;
                                            // a mismatch is reported with both RFCs.
                                            if (!rfc.equals(cfdiData.getReceptor().getRfc())) {
                                                throw new RuntimeException("El RFC [" + cfdiData.getReceptor().getRfc() + "] del receptor es diferente al RFC [" + rfc + "] del contribuyente");
                                            }
                                        } catch (CancelledException e) {
                                            throw e;
                                        } catch (SatServiceException e) {
                                            throw e;
                                        } catch (Exception e) {
                                            this.owner.receivedErrors.add(company.getAlias() + " [" + metadata.getLabel() + "]" + metadata.getUuid() + ": " + ErrorMessages.describe(e));
                                            continue;
                                        }

                                        String xmlName = metadata.getUuid() + ".xml";
                                        int xmlId = this.owner.storeService().saveXml(xmlName, xml);
                                        egreso.setXmlId(xmlId);

                                        try {
                                            // On a UUID conflict the conflicting CFDI is downloaded and stored, then the save is retried
                                            while (true) {
                                                try {
                                                    this.owner.storeService().saveEgreso(egreso);
                                                    ++savedCount;
                                                    break;
                                                } catch (DuplicateUuidException duplicateError) {
                                                    // Conflicts are resolved against received CFDIs;
                                                    // otherwise the steps match the issued phase.
                                                    List duplicates = connection.findReceivedByUuids(Arrays.asList(duplicateError.getUuid()));
                                                    if (duplicates.size() != 1) {
                                                        throw duplicateError;
                                                    }

                                                    CfdiMetadata duplicate = (CfdiMetadata) duplicates.get(0);
                                                    byte[] duplicateXml = connection.downloadXml(duplicate);
                                                    if (duplicate.getError() != null) {
                                                        throw new RuntimeException(duplicate.getError());
                                                    }

                                                    FacturacionEgresoDto duplicateEgreso = CfdiSatHelper.toExpenseDto(CfdiXml.readCfdi(duplicateXml));
                                                    CfdiSatHelper.applyCancellationToExpense(duplicateEgreso, duplicate, this.owner.lookupCache());
                                                    String duplicateXmlName = duplicate.getUuid() + ".xml";
                                                    int duplicateXmlId = this.owner.storeService().saveXml(duplicateXmlName, duplicateXml);
                                                    duplicateEgreso.setXmlId(duplicateXmlId);

                                                    try {
                                                        this.owner.storeService().saveEgreso(duplicateEgreso);
                                                    } catch (Exception saveError) {
                                                        try {
                                                            this.owner.storeService().deleteXml(duplicateXmlId);
                                                        } catch (Exception deleteError) {
                                                            deleteError.printStackTrace();
                                                        }

                                                        throw duplicateError;
                                                    }
                                                }
                                            }
                                        } catch (SatServiceException e) {
                                            throw e;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            this.owner.receivedErrors.add(company.getAlias() + " [" + metadata.getLabel() + "]" + metadata.getUuid() + ": " + ErrorMessages.describe(e));
                                            ++failedCount;

                                            try {
                                                this.owner.storeService().deleteXml(xmlId);
                                            } catch (Exception deleteError) {
                                                deleteError.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                this.owner.setLabelText(counters.downloadedLabel, Integer.toString(savedCount));
                                this.owner.setLabelText(counters.errorLabel, Integer.toString(failedCount));
                            } else {
                                this.owner.setLabelText(counters.progressLabel, "0/0");
                            }

                            if (known.size() > 0) {
                                this.owner.setLabelText(statusLabel, "Actualizando CFDI's recibidos que lo requiren ...");

                                for (int i = 0; i < known.size(); ++i) {
                                    CfdiMetadata metadata = (CfdiMetadata) known.get(i);
                                    CfdiStatusDto status = (CfdiStatusDto) receivedStatusByUuid.get(metadata.getUuid());
                                    if (!status.getStatus().equals(metadata.getStatus())) {
                                        Date statusDate = null;
                                        if (StringUtils.trimToNull(metadata.getStatusTimestamp()) != null) {
                                            statusDate = FormatUtils.parse(FormatUtils.TimestampSatFormat, metadata.getStatusTimestamp());
                                        }

                                        // No per-CFDI catch surrounds this update, so a failure
                                        // ends this company's processing with that error as its
                                        // message.
                                        this.owner.storeService().updateEgresoStatus(status.getId(), metadata.getStatus(), statusDate);
                                        ++updatedCount;
                                    }
                                }

                                this.owner.setLabelText(counters.updatedLabel, Integer.toString(updatedCount));
                            }
                        }
                    }
                } catch (CancelledException e) {
                    // Cancellation is rethrown to stop the whole run; the finally below still
                    // disconnects and closes the session.
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure ends only this company: its description replaces the
                    // status text and the loop moves on to the next company.
                    errorMessage = ErrorMessages.describe(e);
                } finally {
                    try {
                        // Disconnects only when a connection was created, so a failure before
                        // connecting skips this step.
                        if (connection != null) {
                            this.owner.setLabelText(statusLabel, "Desconectando del SAT ...");
                            connection.disconnect();
                        }

                        // A company that ended with an error keeps runningColor and shows the
                        // message instead of the finished text.
                        if (errorMessage == null) {
                            this.owner.setLabelColor(statusLabel, this.doneColor);
                            this.owner.setLabelText(statusLabel, "Terminado");
                        } else {
                            this.owner.setLabelText(statusLabel, errorMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closed in its own finally, so a failing disconnect or label update
                        // cannot leave the session open.
                        this.owner.companySession().close();
                    }
                }
            }
        } catch (CancelledException e) {
            // Cancellation ends the run quietly; the finally still stops the busy indicator and
            // reports the errors collected so far.
            return;
        } finally {
            this.owner.busyIndicator.stop();
            // With no errors the label only gets the default cursor; otherwise it shows the
            // combined count, and 2 issued plus 3 received errors give "5 Errores" because the
            // sizes are added before the text is appended.
            if (this.owner.issuedErrors.size() <= 0 && this.owner.receivedErrors.size() <= 0) {
                this.owner.errorsLabel.setCursor(Cursor.getDefaultCursor());
            } else {
                this.owner.setLabelText(this.owner.errorsLabel, this.owner.issuedErrors.size() + this.owner.receivedErrors.size() + " Errores");
                this.owner.setLabelColor(this.owner.errorsLabel, Color.red);
                // Predefined cursor 12 is Cursor.HAND_CURSOR.
                this.owner.errorsLabel.setCursor(Cursor.getPredefinedCursor(12));
                // Each of these runnables receives this task and is handed to SwingInvoker.
                SwingInvoker.invoke(new ErrorsReportRunnable(this));
            }

            SwingInvoker.invoke(new ImportStartedRunnable(this));
            // DialogCloser is scheduled only when the owner has a wait dialog.
            if (this.owner.waitDialog != null) {
                SwingInvoker.invoke(new DialogCloser(this));
            }

        }
    }
}
