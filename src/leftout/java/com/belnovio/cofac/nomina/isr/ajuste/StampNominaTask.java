/*
 * Stamps each payroll receipt in a list on a background thread and logs progress to a text dialog.
 * A receipt with no linked income voucher first gets one created, and a receipt whose XML id is
 * already set is skipped. If stamping throws SatGeneralError, the voucher is treated as already
 * stamped and its XML is recovered from the SAT site or from a file the user picks. After a
 * successful stamp the table row is updated on the Swing thread and any CFDI being replaced is
 * cancelled. Sessions and the SAT connection open lazily, are shared across receipts and are
 * closed in finally blocks.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.util.errors.CancelledException;
import com.belnovio.common.querier.FilterFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class StampNominaTask implements Runnable {
  final PayrollCfdiDialog panel;
  final TextDialog logger;
  final List dtos;
  final Map params;
  /**
   * Sets the modality recorded on newly created vouchers, and is also passed to assignIngresoId
   * and createConnection.
   */
  final boolean useCfdi40;
  /**
   * Only mode 1 resolves stamping sessions; any other value sends a null session to stampIngreso
   * and cancelCfdi.
   */
  final int mode;
  StampNominaTask(final PayrollCfdiDialog p, final TextDialog con, final List data, final Map map, final boolean v40, final int m) {
    panel = p;
    logger = con;
    dtos = data;
    params = map;
    useCfdi40 = v40;
    mode = m;
  }

  @Override
  public void run() {
    // Breve pausa antes de comenzar el proceso
    try {
      Thread.sleep(500);
    } catch (final InterruptedException e1) {
      e1.printStackTrace();
    }

    logger.appendText("Comenzado timbrado para el c\u00e1lculo de n\u00f3mina");
    logger.appendText("-------------------------------------------------------------------------------");

    final int total = dtos.size();

    int ok = 0;
    int err = 0;

    String idSessionV33 = null;
    String idSessionV40 = null;
    // Opened only on the first receipt whose stamping throws SatGeneralError, then reused for the
    // remaining receipts.
    SatPasswordConnection satConn = null;
    try {
      for (int i = 0; i < dtos.size(); i++) {
        final CfdiNominaDto dto = (CfdiNominaDto) dtos.get(i);

        try {
          logger.appendText(
              Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Ejecutando para: " + dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());

          CfdiCanceladoNominaDto cancelado = null;

          // An ingresoId of 0 means no voucher is linked. createIngreso may return a replaced-CFDI
          // record; its ingresoId, or 0 when it is null, goes to assignIngresoId. The returned id
          // and modality are written back so the rest of this iteration uses them.
          if (dto.getIngresoId() == 0) {
            logger.appendText("Creando comprobante de ingreso en el sistema...");

            cancelado = AnioConfig.createIngreso(panel, params, dto.getEmpleadoId(), logger);

            dto.setIngresoId(
                panel.timbradoService.assignIngresoId(dto.getId(), cancelado != null ? cancelado.getIngresoId() : 0, useCfdi40));

            dto.setIngresoModalidad(useCfdi40 ? "CFDI 4.0" : "CFDI 3.3");
          }

          // A nonzero XML id means the receipt is already stamped; no service call is made, and
          // the receipt still reaches ++ok.
          if (dto.getIngresoXmlId() != 0) {
            logger.appendText("El CFDI ya fue timbrado");
          } else {

            String idSession = null;
            if (mode == 1) {
              // As in cancellation, any modality other than exactly "CFDI 3.3" selects the 4.0
              // session.
              if ("CFDI 3.3".equals(dto.getIngresoModalidad())) {
                if (idSessionV33 == null) {
                  logger.appendText("Conectando v3.3...");
                  idSessionV33 = CfdiSatHelper.resolveSessionId(panel.timbradoService, logger, "CFDI 3.3");
                }
                idSession = idSessionV33;
              } else {
                if (idSessionV40 == null) {
                  logger.appendText("Conectando v4.0...");
                  idSessionV40 = CfdiSatHelper.resolveSessionId(panel.timbradoService, logger, "CFDI 4.0");
                }
                idSession = idSessionV40;
              }
            }
            logger.appendText("Timbrando recibo de n\u00f3mina...");
            Object[] oa = null;
            try {
              oa = panel.timbradoService.stampIngreso(dto.getIngresoId(), idSession);
            } catch (final SatGeneralError e) {
              logger.appendText("El comprobante ya hab\u00eda sido timbrado, buscando para su descarga...");

              final IngresoDto cfdi = panel.nominaService.findIngreso(FilterFactory.toList(FilterFactory.eq("e.id", dto.getIngresoId())));

              if (satConn == null) {
                // The configuration value is trimmed, and a blank value becomes null before it is
                // passed as the password.
                final String passwd = StringUtils.trimToNull(panel.nominaService.getConfigValue("__004__"));
                satConn = CfdiSatHelper.createConnection(panel.nominaService, logger, passwd, useCfdi40);
                satConn.connect();
              }

              final CfdiRecord cfdiRecord = satConn.findCfdi(cfdi.getPersonaRfc(), cfdi.getFechaExpedicion(), cfdi.getTotal());
              if (cfdiRecord != null) {
                // A UUID already stored as an independent record aborts this receipt with a
                // RuntimeException, which the generic catch counts as an error.
                if (panel.nominaService.existsIndependent(cfdiRecord.getUuid())) {
                  throw new RuntimeException("El CFDI con UUID " + cfdiRecord.getUuid()
                      + " fue agregado de manera independiente, por favor elim\u00ednelo y timbre de nuevo la n\u00f3mina");
                }

                logger.appendText("Comprobante encontrado, descargando e importando...");
                final byte[] bytes = satConn.downloadXml(cfdiRecord);
                oa = panel.timbradoService.importXml(dto.getIngresoId(), bytes);
              } else {
                logger.appendText("No se encontr\u00f3 el comprobante en la p\u00e1gina del SAT, seleccionolo manualmente");
                final CalculoTask task = new CalculoTask(panel);
                // The file choice is posted to the event thread through ManualSelectTask; this
                // thread then reads the task's cancelled flag and chosen file. If the task is
                // cancelled, oa stays null.
                SwingInvoker.invokeLater(new ManualSelectTask(this, task));

                if (!task.isCancelled()) {
                  final File file = task.getFile();
                  try {
                    final byte[] bytes = FileUtils.readFileToByteArray(file);
                    oa = panel.timbradoService.importXml(dto.getIngresoId(), bytes);
                  } catch (final IOException e1) {
                    e1.printStackTrace();
                    // Wrapping the I/O failure unchecked lets the generic catch log it and count
                    // the receipt as an error.
                    throw new RuntimeException(e1);
                  }
                }

              }
            }

            // A null oa, for example after a cancelled manual pick, skips ++ok through continue,
            // so the receipt appears in neither total; the finally block still logs the separator.
            if (oa == null) {
              logger.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
              // No se cuenta como exitoso ni como error
              continue;
            } else {
              // oa[0] holds the new XML id as a Number and oa[1] the UUID. Both are stored on the
              // dto before UpdateDtoTask is posted, so the table receives the stamped values.
              final int timbradoId = ((Number) oa[0]).intValue();
              final String uuid = oa[1].toString();

              logger.appendText("Recibo timbrado exitosamente con el folio fiscal: " + uuid);
              dto.setIngresoXmlId(timbradoId);
              dto.setIngresoUuid(uuid);

              // Actualizar el registro
              SwingInvoker.invokeLater(new UpdateDtoTask(this, dto));

              // Si existe cancelado, cancelarlo despues del exito del timbrado
              if (cancelado != null && "Vigente".equals(cancelado.getIngresoStatus())) {
                logger.appendText("Cancelando el CFDI sustituido: " + cancelado.getIngresoUuid());
                try {
                  // The replaced CFDI is cancelled with the new UUID and the same session. A
                  // failure is only logged, and the receipt still counts as ok.
                  panel.timbradoService.cancelCfdi(cancelado.getIngresoId(), cancelado.getMotivo(), uuid, false, idSession);
                } catch (final Exception e) {
                  logger.appendText("Error al cancelar: " + MonthNames.describeError(e));
                  logger.appendText("Intente cancelarlo desde la pantalla de comprobantes emitidos");
                }
              }
            }
          }

          ++ok;
        } catch (final SatGeneralError e) {
          e.printStackTrace();
          logger.appendText(MonthNames.describeError(e));
          ++ok;
        } catch (final CancelledException e) {
          // Rethrown past the per-receipt handlers so that it ends the whole loop; the outer catch
          // logs it and the finally blocks still close every connection.
          throw e;
        } catch (final Exception e) {
          e.printStackTrace();
          logger.appendText("ERROR: " + MonthNames.describeError(e));
          ++err;
        } finally {
          logger.appendText("-------------------------------");
        }
      }
    } catch (final CancelledException e) {
      logger.appendText(MonthNames.describeError(e));
    } finally {
      // Desconectar la sesion
      try {
        // The SAT connection is closed before the stamping sessions are disconnected, 3.3 before
        // 4.0.
        if (satConn != null) {
          satConn.close();
        }

        if (idSessionV33 != null) {
          logger.appendText("Deconectando v3.3...");
          panel.timbradoService.disconnect(idSessionV33);
        }

        if (idSessionV40 != null) {
          logger.appendText("Deconectando v4.0...");
          panel.timbradoService.disconnect(idSessionV40);
        }
      } finally {
        logger.appendText("-------------------------------------------------------------------------------");
        logger.appendText("Proceso de timbrado terminado");
        logger.appendText("OK: " + ok);
        logger.appendText("ERROR: " + err);

        logger.clearArea();
      }

    }
  }
}
