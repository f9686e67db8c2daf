/*
 * Background job that stamps each IngresoDto in a batch through the CobroPanel's service and
 * reports every step to a TextDialog. Items whose xmlId is zero are stamped. When mVersion is 1,
 * service sessions are opened lazily per CFDI modality and reused for the rest of the batch. If
 * stamping throws SatGeneralError, the item is looked up and imported from the SAT site, or from a
 * file the user picks. Results update rows on the Swing thread, per-item failures are logged
 * without stopping the batch, and the finally block closes whatever was opened.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

///////////////////////////////////////////////////////////////////////////////
class StampingTask implements Runnable
{
    final TextDialog mLog;
    /**
     * Expected to hold IngresoDto elements. The cast happens outside the per-item try, so any
     * other element ends the whole batch through the outer catch.
     */
    final List mDtos;
    /**
     * Only the value 1 opens service sessions; any other value stamps with a null session id.
     */
    final int mVersion;
    final Map mParams;
    final CobroPanel mContext;

    ///////////////////////////////////////////////////////////////////////////
    StampingTask(CobroPanel context, TextDialog log, List dtos, int version, Map params)
    {
        mContext = context;
        mLog = log;
        mDtos = dtos;
        mVersion = version;
        mParams = params;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void run()
    {
        try
        {
            // Waits half a second before starting; an interruption is only printed, and the batch
            // still runs.
            Thread.sleep(500L);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
        // Each session id is opened at most once per run, on first need, and closed in finally.
        String mSessionId_33 = null;
        String mSessionId_40 = null;
        // Opened only after a stamp call throws SatGeneralError, then shared by every later item in
        // the batch.
        SatPasswordConnection connection = null;

        try
        {
            mLog.appendText("Comenzando timbrado de " + mDtos.size() + " comprobantes");
            mLog.appendText("-------------------------------------------------------------------------------");
            for (Iterator iterator = mDtos.iterator(); iterator.hasNext();)
            {
                IngresoDto dto = (IngresoDto) iterator.next();
                try
                {
                    mLog.appendText("Timbrando comprobante para: " + dto.getPersonaNombre() + "...");
                    // A nonzero xmlId means the item already has a stamped XML, so the else branch
                    // only logs it.
                    if (dto.getXmlId() == 0)
                    {
                        Object[] info;
                        String sessionId = null;
                        if (mVersion == 1)
                        {
                            // Only the exact string "CFDI 3.3" uses the 3.3 session; any other
                            // modality, including null, uses the 4.0 session.
                            if ("CFDI 3.3".equals(dto.getModalidad()))
                            {
                                if (mSessionId_33 == null)
                                {
                                    mLog.appendText("Conectando v3.3...");
                                    mSessionId_33 = CfdiSatHelper.resolveSessionId(mContext.getService(), mLog,
                                                                                               "CFDI 3.3");
                                }
                                sessionId = mSessionId_33;
                            } else
                            {
                                if (mSessionId_40 == null)
                                {
                                    mLog.appendText("Conectando v4.0...");
                                    mSessionId_40 = CfdiSatHelper.resolveSessionId(mContext.getService(), mLog,
                                                                                               "CFDI 4.0");
                                }
                                sessionId = mSessionId_40;
                            }
                        }
                        mLog.appendText("Folio: " + CurrencyUtils.formatFolio(dto));
                        info = null;
                        try
                        {
                            // info is a two-element result, with a numeric XML id at index 0 and
                            // the UUID at index 1, both read below.
                            info = mContext.getService().stamp(dto.getId(), sessionId);
                        }
                        catch (SatGeneralError ex)
                        {
                            // Every SatGeneralError from stamp is taken to mean the CFDI already
                            // exists at the SAT, so the code looks it up instead of failing.
                            mLog.appendText("El comprobante ya fué timbrado, buscando para su descarga...");
                            if (connection == null)
                            {
                                String satPassword = StringUtils.trimToNull(mContext.getConfig().getValue(
                                        "__004__"));
                                // The connection's mode is taken from the item that failed first,
                                // and the connection is then reused for every later failing item,
                                // whatever its modality. A blank configured password becomes null.
                                connection = CfdiSatHelper.createConnection(mContext.getConfig(), mLog, satPassword, "CFDI 4.0".equals(
                                        dto.getModalidad()));
                                connection.login();
                            }
                            // The record is matched by the item's receiver RFC, issue date and
                            // total.
                            CfdiRecord record = connection.findRecord(dto.getPersonaRfc(),
                                                                    dto.getFechaExpedicion(), dto.getTotal());
                            if (record != null)
                            {
                                // The thrown exception is caught by the per-item handler, which
                                // logs it and moves on to the next item.
                                if (mContext.getConfig().isUuidRegistered(record.getUuid()))
                                {
                                    throw new RuntimeException("El CFDI con UUID " + record.getUuid()
                                                                        + " fue agregado de manera independiente, por favor elimine este CFDI");
                                }
                                mLog.appendText("Comprobante encontrado, descargando e importando...");
                                byte[] data = connection.download(record);
                                info = mContext.getService().importCfdi(dto.getId(), data);
                            } else
                            {
                                mLog.appendText("No se encontró el comprobante en la página del SAT, descarguelo manualmente y selecciónelo");
                                CalculoTask task = new CalculoTask(mContext.getParentWindow());
                                // The file chooser runs on the Swing thread, and this worker
                                // blocks until it closes; a cancelled selection leaves info null.
                                SwingInvoker.invokeAndWait(new ManualSelectionRunnable(this, task));
                                if (!task.isCancelled())
                                {
                                    byte[] data = FileUtils.readFileToByteArray(task.getSelectedFile());
                                    info = mContext.getService().importCfdi(dto.getId(), data);
                                }
                            }
                        }
                        if (info != null)
                        {
                            int xmlId = ((Number) info[0]).intValue();
                            String uuid = info[1].toString();
                            // CobroTimbradoUpdater applies xmlId and uuid to the row on the Swing
                            // thread, and this thread waits for it before logging success.
                            SwingInvoker.invokeAndWait(new CobroTimbradoUpdater(this, dto, xmlId, uuid));
                            mLog.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
                        } else
                        {
                            mLog.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
                            // continue skips the separator line that is logged after a handled
                            // item.
                            continue;
                        }
                    } else
                    {
                        // trimToEmpty turns a null serie or folio into an empty string; for
                        // example, serie "A" and folio " 12" are logged as "A12".
                        mLog.appendText("Folio: " + StringUtils.trimToEmpty(dto.getSerie())
                                                            + StringUtils.trimToEmpty(dto.getFolio()));
                        mLog.appendText("El comprobante ya fue timbrado");
                    }
                    mLog.appendText("---------------------------------------------------------------");
                }
                catch (Exception e)
                {
                    // Any exception for one item is logged here, and the loop continues with the
                    // next item.
                    e.printStackTrace();
                    mLog.appendText("ERROR: " + MonthNames.errorMessage(e));
                    mLog.appendText("---------------------------------------------------------------");
                }
            }

        }
        catch (Exception e)
        {
            // Reached only for errors outside the per-item try, such as reading the list size or a
            // failed cast, and these end the batch.
            e.printStackTrace();
            mLog.appendText("ERROR: " + MonthNames.errorMessage(e));
            mLog.appendText("---------------------------------------------------------------");
        }
        finally
        {
            if (mSessionId_33 != null)
            {
                // Each cleanup step has its own try, so a failure while closing one session does
                // not stop the others or the final log lines.
                try
                {
                    mLog.appendText("Deconectando v3.3...");
                    mContext.getService().closeSession(mSessionId_33);
                }
                catch (Exception ignored)
                {

                }
            }
            if (mSessionId_40 != null)
            {
                try
                {
                    mLog.appendText("Deconectando v4.0...");
                    mContext.getService().closeSession(mSessionId_40);
                }
                catch (Exception ignored)
                {

                }
            }
            if (connection != null)
            {
                try
                {
                    connection.logout();
                }
                catch (Exception ignored)
                {

                }
            }
            mLog.appendText("Timbrado terminado");
            mLog.clearArea();
        }

    }
}
