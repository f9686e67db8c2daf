/*
 * Imports CFDI from the SAT portal for each company over a look-back window of days. Issued CFDI
 * not yet stored locally become incomes, received ones become expenses, and known ones whose SAT
 * status differs are updated. The window and download type are read once and checked before any
 * company is touched. For each company the task enters an isolated tenant call, turns the stored
 * certificate and key into temporary files, and indexes the local CFDI by UUID. It then opens one
 * SAT connection and runs the issued pass before the received pass. The finally block ends the
 * tenant call, closes the connection and deletes the temporary files, and any error is logged as
 * an Error row.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.DateRange;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RegistroImportacionDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.sat.catalog.CfdiFilterType;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SatSyncTask extends Task {
    @Autowired
    private AppContext tenantContext;
    @Autowired
    private ConfigService configService;
    @Autowired
    private DataService cfdiService;
    @Autowired
    private CrudFacade invoiceStore;

    public SatSyncTask() {
        super();
    }

    public boolean canBeStopped() {
        return true;
    }

    public void execute(TaskExecutionContext tec) {
        // Recuperar la configuración
        int i = configService.getInt("__1106__");
        // Zero stops the whole run with an exception before any company is processed. The value is
        // the number of days to look back.
        if (i == 0)
            throw new RuntimeException("El número de dias hacia atrás no está definido");
        String tipoDescarga = StringUtils.trimToNull(configService.getString("__1107__"));
        if (tipoDescarga == null)
            throw new RuntimeException("El tipo de descarga no está definido");
        // Definir el rango de descarga
        Date end = new Date();
        Calendar c = DateUtils.getCalendar();
        c.setTime(end);
        c.add(Calendar.DAY_OF_YEAR, -i);
        // The issued pass queries from begin to end, which runs from i days back at the current
        // time of day up to now.
        Date begin = c.getTime();
        List<DateRange> rangos = new ArrayList<>();
        // From here c is rounded down to midnight of the begin day, so the received pass gets one
        // range per calendar day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Builds i+1 ranges, each from midnight to 23:59:59.999 of one day. With i = 2 the ranges
        // cover two days ago, yesterday and today, so the last range runs past now.
        for (int a = 0; a <= i; a++) {
            Date b = c.getTime();
            c.add(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.MILLISECOND, -1);
            Date e = c.getTime();
            rangos.add(new DateRange(b, e, true));
            // Adding back the millisecond moves c to the next midnight, where the following range
            // starts.
            c.add(Calendar.MILLISECOND, 1);
        }
        boolean emitidos = "Emitidos".equals(tipoDescarga) || "TODO".equals(tipoDescarga);
        boolean recibidos = "Recibidos".equals(tipoDescarga) || "TODO".equals(tipoDescarga);
        // Recuperar la lista de empresas
        for (EmpresaDto empresa : configService.getEmpresas()) {
            SatPasswordConnection satConn = null;
            File fileCer = null;
            File fileKey = null;
            try {
                tenantContext.startIsolatedCall(empresa.getId());
                // Recuperamos los datos de la empresa
                String empresaRfc = StringUtils.trimToNull(cfdiService.getString("__004__"));
                // Companies without an RFC are skipped, and the finally block still ends their
                // tenant call.
                if (empresaRfc == null)
                    continue;
                String cfdiEstado = cfdiService.getString("__045__");
                String csdArchivoCer = null;
                String csdArchivoKey = null;
                String csdPassword = null;
                // Credentials are read only in the "Con Fiel" state. Any other state leaves them
                // null, and the company is skipped below.
                if ("Con Fiel".equals(cfdiEstado)) {
                    csdArchivoCer = StringUtils.trimToNull(cfdiService.getString("__041__"));
                    csdArchivoKey = StringUtils.trimToNull(cfdiService.getString("__043__"));
                    csdPassword = StringUtils.trimToNull(cfdiService.getString("__044__"));
                }
                if (csdArchivoCer == null || csdArchivoKey == null || csdPassword == null)
                    continue;
                String password = csdPassword;
                // base64ToTempFile turns the stored certificate and key into temporary files,
                // which the finally block deletes.
                if (csdArchivoCer != null)
                    fileCer = CofacUtils.base64ToTempFile(csdArchivoCer, "cer");
                if (csdArchivoKey != null)
                    fileKey = CofacUtils.base64ToTempFile(csdArchivoKey, "key");
                Map<String, CfdiStatusDto> dictEmitidos = null;
                Map<String, CfdiStatusDto> dictRecibidos = null;
                Map<String, PersonaDto> dictProveedores = null;
                if (emitidos) {
                    // Local issued CFDI from the same window, keyed by UUID, decide whether a SAT
                    // item is new or an update.
                    dictEmitidos = new HashMap<String, CfdiStatusDto>();
                    for (CfdiStatusDto cfdiItem : cfdiService.listIssuedStatus(begin, end)) {
                        dictEmitidos.put(cfdiItem.getUuid(), cfdiItem);
                    }
                }
                if (recibidos) {
                    // Local received CFDI over begin..end are keyed by UUID to sort the SAT items
                    // of this pass.
                    dictRecibidos = new HashMap<String, CfdiStatusDto>();
                    dictProveedores = new HashMap<String, PersonaDto>();
                    // Obtenemos los CFDI locales
                    for (CfdiStatusDto cfdiItem : this.cfdiService.listReceivedStatus(begin, end)) {
                        dictRecibidos.put(cfdiItem.getUuid(), cfdiItem);
                    }
                    // Obtenemos los proveedores
                    for (Iterator it = this.cfdiService.queryPersonas(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.proveedor", Boolean.TRUE)}), null, -1, -1).iterator(); it.hasNext();) {
                        PersonaDto proveedor = (PersonaDto) it.next();
                        dictProveedores.put(proveedor.getRfc(), proveedor);
                    }
                }
                // Conectarse al SAT
                satConn = new SatPasswordConnection(empresaRfc);
                // One connection per company, given the temporary files and the password before
                // either pass selects its side.
                satConn.setCredentials(fileCer, fileKey, password);
                if (emitidos) {
                    satConn.selectIssued();
                    List<CfdiRecord> satItems = satConn.listCfdi(begin, end, null, CfdiFilterType.ALL.getName());
                    List<CfdiRecord> newItems = new ArrayList<>();
                    List<CfdiRecord> updItems = new ArrayList<>();
                    // Drains the SAT list from the front, splitting it into items with an unknown
                    // UUID and items already stored. The returned list ends up empty.
                    while (satItems.size() > 0) {
                        CfdiRecord item = satItems.remove(0);
                        if (dictEmitidos.containsKey(item.getUuid()))
                            updItems.add(item);
                        else
                            newItems.add(item);
                    }
                    for (int a = 0; a < newItems.size(); a++) {
                        CfdiRecord satItem = newItems.get(a);
                        byte[] xmlBytes = satConn.downloadXml(satItem);
                        // A null download skips the item without any log entry.
                        if (xmlBytes != null) {
                            // Leer el XML
                            FacturacionIngresoDto facturaIngreso = null;
                            try {
                                facturaIngreso = CfdiSatHelper.toIncomeDto(CfdiXml.readCfdi(xmlBytes));
                            } catch (Exception ex) {
                                // XML that cannot be read or converted is skipped silently and
                                // never stored.
                                continue;
                            }
                            // Validar la cancelación
                            if (StringUtils.trimToNull(satItem.getCancelDate()) != null) {
                                // A cancel date is parsed, with the SAT timestamp format, only
                                // when it is non-blank.
                                Date cdate = FormatUtils.parse(FormatUtils.TimestampSatFormat, satItem.getCancelDate());
                                facturaIngreso.setFechaCancelacion(cdate);
                            }
                            // Grabar el XML como adjunto
                            String nomArchivo = satItem.getUuid() + ".xml";
                            // The XML is stored first under the key UUID.xml, so its id can be
                            // attached to the income before the income is saved.
                            int xmlId = invoiceStore.updateBytesByKey(nomArchivo, xmlBytes);
                            facturaIngreso.setXmlId(xmlId);
                            try {
                                invoiceStore.facturarIngreso(facturaIngreso);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                try {
                                    // When saving the income fails, the stored attachment id is
                                    // passed to printRecordById. A failure of either call is only
                                    // printed, and the loop moves on.
                                    invoiceStore.printRecordById(xmlId);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                    // Actualizar
                    if (updItems.size() > 0) {
                        for (int a = 0; a < updItems.size(); a++) {
                            CfdiRecord satItem = updItems.get(a);
                            CfdiStatusDto cfdiItem = dictEmitidos.get(satItem.getUuid());
                            // Compares the local and SAT status as plain strings. A null local
                            // status throws and ends this company's run through the outer catch.
                            if (!cfdiItem.getStatus().equals(satItem.getStatus())) {
                                Date cdate = null;
                                if (StringUtils.trimToNull(satItem.getCancelDate()) != null)
                                    cdate = FormatUtils.parse(FormatUtils.TimestampSatFormat, satItem.getCancelDate());
                                try {
                                    // Errors from this update are swallowed, so one bad record
                                    // does not stop the others.
                                    invoiceStore.updateIngresoFecha(cfdiItem.getId(), satItem.getStatus(), cdate);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                if (recibidos) {
                    satConn.selectReceived();
                    // Received CFDI are queried per day range instead of one begin..end span.
                    List<CfdiRecord> satItems = satConn.listCfdiByRanges(rangos, null, CfdiFilterType.ALL.getName());
                    List<CfdiRecord> newItems = new ArrayList<>();
                    List<CfdiRecord> updItems = new ArrayList<>();
                    while (satItems.size() > 0) {
                        CfdiRecord satItem = satItems.remove(0);
                        if (dictRecibidos.containsKey(satItem.getUuid()))
                            updItems.add(satItem);
                        else
                            newItems.add(satItem);
                    }
                    for (int a = 0; a < newItems.size(); a++) {
                        CfdiRecord satItem = newItems.get(a);
                        byte[] xmlBytes = satConn.downloadXml(satItem);
                        if (xmlBytes != null) {
                            // Leer el XML
                            FacturacionEgresoDto facturaEgreso = null;
                            try {
                                facturaEgreso = CfdiSatHelper.toExpenseDto(CfdiXml.readCfdi(xmlBytes));
                            } catch (Exception ex) {
                                continue;
                            }
                            // Unlike an income, an expense takes its status straight from the SAT
                            // record.
                            facturaEgreso.setStatus(satItem.getStatus());
                            // Validar la cancelación
                            if (StringUtils.trimToNull(satItem.getCancelDate()) != null) {
                                Date cdate = FormatUtils.parse(FormatUtils.TimestampSatFormat, satItem.getCancelDate());
                                facturaEgreso.setFechaCancelacion(cdate);
                            }
                            // Grabar el XML como adjunto
                            String nomArchivo = satItem.getUuid() + ".xml";
                            int xmlId = invoiceStore.updateBytesByKey(nomArchivo, xmlBytes);
                            facturaEgreso.setXmlId(xmlId);
                            try {
                                invoiceStore.facturarEgreso(facturaEgreso);
                                // A successful import writes an Info row naming the issuer. A
                                // blank or missing issuer name is logged as an empty string.
                                RegistroImportacionDto logItem = new RegistroImportacionDto();
                                logItem.setEmpresaId(empresa.getId());
                                logItem.setOrigen("SAT");
                                logItem.setNivel("Info");
                                logItem.setFecha(new Date());
                                logItem.setProveedorNombre(StringUtils.trimToEmpty(facturaEgreso.getEmisor().getNombre()));
                                logItem.setProveedorRfc(facturaEgreso.getEmisor().getRfc());
                                logItem.setMensaje("El CFDI '" + facturaEgreso.getUuid() + "' fue importado con éxito");
                                logImport(logItem);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                try {
                                    invoiceStore.printRecordById(xmlId);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                    // Actualizar
                    if (updItems.size() > 0) {
                        for (int a = 0; a < updItems.size(); a++) {
                            CfdiRecord satItem = updItems.get(a);
                            CfdiStatusDto cfdiItem = dictRecibidos.get(satItem.getUuid());
                            if (!cfdiItem.getStatus().equals(satItem.getStatus())) {
                                Date cdate = null;
                                if (StringUtils.trimToNull(satItem.getCancelDate()) != null)
                                    cdate = FormatUtils.parse(FormatUtils.TimestampSatFormat, satItem.getCancelDate());
                                // A status change on a known received CFDI goes to
                                // deleteEgresoByFecha with the new status and the cancel date.
                                // Unlike the issued side, an error here is not caught locally and
                                // ends this company's run.
                                invoiceStore.deleteEgresoByFecha(cfdiItem.getId(), satItem.getStatus(), cdate);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // An error ends only this company. It is printed and logged as an Error row with
                // empty supplier fields and the error text.
                ex.printStackTrace();
                RegistroImportacionDto logItem = new RegistroImportacionDto();
                logItem.setEmpresaId(empresa.getId());
                logItem.setOrigen("SAT");
                logItem.setNivel("Error");
                logItem.setFecha(new Date());
                logItem.setProveedorNombre("");
                logItem.setProveedorRfc("");
                logItem.setMensaje(MonthNames.errorToString(ex));
                logImport(logItem);
            } finally {
                // Runs for every company that entered the try, including those skipped by
                // continue.
                tenantContext.endIsolatedCall();
                if (satConn != null) {
                    satConn.close();
                }
                if (fileCer != null)
                    fileCer.delete();
                if (fileKey != null)
                    fileKey.delete();
            }
        }
    }

    /**
     * A failure while saving the log entry does not stop the sync; the exception is only printed.
     */
    private void logImport(RegistroImportacionDto logItem) {
        try {
            configService.saveRegistroImportacion(logItem);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
