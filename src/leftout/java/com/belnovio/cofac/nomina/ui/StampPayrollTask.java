/*
 * Runs the stamping of payroll receipts in cfdiList, reporting each step to the TextDialog log.
 * For each entry it creates the income voucher if missing, possibly as a replacement for a
 * cancelled one, then stamps it using per-version sessions opened lazily. When stamping raises a
 * SatGeneralError, it instead finds the already stamped document on the SAT portal or lets the
 * user pick the XML, and imports it. After the loop, the finally blocks log out of the portal,
 * disconnect the sessions and report OK and ERROR totals. They then recompute each calculation's
 * stamped percentage.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.NumericUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;

class StampPayrollTask implements Runnable {
  final TextDialog log;
  final List<CfdiNominaDto> cfdiList;
  /**
   * Keyed by calculation id; the value is the map given to AnioConfig.findReplacedCfdi when a
   * voucher is created.
   */
  final Map ingresoIdByCalculo;
  final boolean useCfdi40;
  /**
   * Sessions are opened only when this equals 1; for any other value stamp() and cancel() receive
   * a null session id.
   */
  final int cfdiVersion;
  /**
   * Each calculation here must have at least one entry in cfdiList, because its counter is read
   * from timbradosCurrent1 without a null check.
   */
  final List calculos;
  final PayrollCalculationPanel parent;

  StampPayrollTask(PayrollCalculationPanel parent, TextDialog log, List<CfdiNominaDto> cfdiList,
      Map ingresoIdByCalculo, boolean useCfdi40, int cfdiVersion, List calculos) {
    this.parent = parent;
    this.log = log;
    this.cfdiList = cfdiList;
    this.ingresoIdByCalculo = ingresoIdByCalculo;
    this.useCfdi40 = useCfdi40;
    this.cfdiVersion = cfdiVersion;
    this.calculos = calculos;
  }

  @Override
  public void run() {
    try {
      // An interruption is only printed; the task continues.
      Thread.sleep(500);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    log.appendText("Comenzado timbrado para el cálculo de nómina");
    log.appendText("-------------------------------------------------------------------------------");
    int total = cfdiList.size();
    // Also counts receipts that were already stamped and entries that ended in a SatGeneralError.
    int ok = 0; // contador para el total de OK
    int errores = 0; // contador para el total de errores
    // sessionId1 serves CFDI 3.3 and sessionId2 serves CFDI 4.0; each is opened on first need,
    // reused, and closed in the finally block.
    String sessionId1 = null;
    String sessionId2 = null;
    // Portal connection, created and logged in only on the first stamping fallback.
    SatPasswordConnection connection = null;
    // Saber cuántos registros se han timbrado de cada cálculo para calcular
    // su porcentaje de timbrado
    Map timbradosCurrent1 =
        (Map) cfdiList.stream().map(dto -> dto.getCalculoId()).distinct().collect(Collectors.toMap(
            integer -> integer,
            integer -> new MutableInt(0)));
    // Seeds each counter with receipts that already have an XML, so the final percentage includes
    // earlier runs; a calculation with 3 receipts, one stamped before, starts at 1.
    cfdiList.stream().forEach(dto -> {
      if (dto.getIngresoXmlId() > 0) {
        MutableInt current = (MutableInt) timbradosCurrent1.get(dto.getCalculoId());
        current.add(1);
      }
    });
    try {
      for (int i = 0; i < cfdiList.size(); i++) {
        CfdiNominaDto cfdi = (CfdiNominaDto) cfdiList.get(i);
        try {
          log.appendText(Integer.toString(i + 1) + " de " + Integer.toString(total)
              + ". Ejecutando para: " + cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
          CfdiCanceladoNominaDto reemplazado = null;
          // An ingreso id of 0 means no income voucher exists yet.
          if (cfdi.getIngresoId() == 0) {
            log.appendText("Creando comprobante de ingreso en el sistema...");
            // Crearlo
            Map map = (Map) ingresoIdByCalculo.get(cfdi.getCalculoId());
            // Revisar si hay un CFDI cancelado
            reemplazado = AnioConfig.findReplacedCfdi(parent.getConfigService(), map,
                cfdi.getEmpleadoId(), log);
            int ingresoId = parent.getNominaService().createIngreso(cfdi.getId(),
                reemplazado != null ? reemplazado.getIngresoId() : 0, useCfdi40);
            cfdi.setIngresoId(ingresoId);
            // Sets the modality locally so the session choice below matches the voucher just
            // created.
            cfdi.setIngresoModalidad(useCfdi40 ? "CFDI 4.0" : "CFDI 3.3");
          }
          if (cfdi.getIngresoXmlId() == 0) {
            String sessionId = null;
            if (cfdiVersion == 1) {
              // Any modality other than "CFDI 3.3" uses the 4.0 session.
              if ("CFDI 3.3".equals(cfdi.getIngresoModalidad())) {
                if (sessionId1 == null) {
                  log.appendText("Conectando v3.3...");
                  sessionId1 = CfdiSatHelper.resolveSessionId(parent.getNominaService(), log, "CFDI 3.3");
                }
                sessionId = sessionId1;
              } else {
                if (sessionId2 == null) {
                  log.appendText("Conectando v4.0...");
                  sessionId2 = CfdiSatHelper.resolveSessionId(parent.getNominaService(), log, "CFDI 4.0");
                }
                sessionId = sessionId2;
              }
            }
            log.appendText("Timbrando recibo de nómina...");
            Object[] resultados = null;
            try {
              // Intentar timbrar normal
              resultados = parent.getNominaService().stamp(cfdi.getIngresoId(), sessionId);
            } catch (SatGeneralError th) {
              log.appendText("El comprobante ya había sido timbrado, buscando para su descarga...");
              // Buscarlo en el SAT para obtener el UUID
              IngresoDto ingreso = parent.getIngresoService()
                  .findIngreso(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id",
                      cfdi.getIngresoId())}));
              if (connection == null) {
                String passwordSat = StringUtils.trimToNull(parent.getIngresoService().getConfigValue("__004__"));
                connection = CfdiSatHelper.createConnection(parent.getIngresoService(), log, passwordSat,
                    useCfdi40);
                // Logged in once and reused for every later fallback in this run.
                connection.login();
              }
              // The document is located by the recipient RFC, issue date and total of the stored
              // voucher.
              CfdiRecord cfdiRecord =
                  connection.find(ingreso.getPersonaRfc(), ingreso.getFechaExpedicion(),
                      ingreso.getTotal());
              if (cfdiRecord != null) {
                // Revisar si el CFDI se puede cargar, que no esté cargado ya
                if (parent.getIngresoService().existsUuid(cfdiRecord.getUuid())) {
                  // Ya se cargó en la empresa, intervenir manualmente
                  throw new RuntimeException("El CFDI con UUID " + cfdiRecord.getUuid()
                      + " fue agregado de manera independiente, por favor elimínelo y timbre de nuevo la nómina");
                }
                log.appendText("Comprobante encontrado, descargando e importando...");
                byte[] buff = connection.download(cfdiRecord);
                // El recibo ya fue timbrado
                resultados = parent.getNominaService().importStampedXml(cfdi.getIngresoId(), buff);
              } else {
                log.appendText("No se encontró el comprobante en la página del SAT, seleccionolo manualmente");
                // El recibo no se encuentra en la página del SAT
                // Seleccionar el XML manualmente
                CalculoTask task = new CalculoTask(log);
                SwingInvoker.invoke(new DispatchRunnable(this, task));
                // If the user cancels, resultados stays null and the entry is skipped below.
                if (!task.isCancelled()) {
                  // Cargarlo manualmente
                  File file = task.getFile();
                  try {
                    byte[] buff = FileUtils.readFileToByteArray(file);
                    resultados = parent.getNominaService().importStampedXml(cfdi.getIngresoId(), buff);
                  } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                  }
                }
              }
            }
            // A skipped entry bypasses ok++ and counts as neither OK nor ERROR: 10 receipts with
            // one skip report totals summing to 9.
            if (resultados == null) {
              log.appendText(
                  "El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
              continue;
            }
            // Index 1 of the stamp or import result is logged and used as the new fiscal folio.
            String uuid = resultados[1].toString();
            log.appendText("Recibo timbrado exitosamente con el folio fiscal: " + uuid);
            // Incrementar el contador de timbrados de ese cálculo
            MutableInt timbrados = (MutableInt) timbradosCurrent1.get(cfdi.getCalculoId());
            timbrados.add(1);
            // Si es una sustitución, entonces cancelar
            if (reemplazado != null) {
              // Mandar a cancelar
              if ("Vigente".equals(reemplazado.getIngresoStatus())) {
                log.appendText("Cancelando el CFDI sustituido: " + reemplazado.getIngresoUuid());
                try {
                  // The new UUID is passed as the substitute, with the session chosen above, which
                  // may be null.
                  parent.getNominaService().cancel(reemplazado.getIngresoId(), reemplazado.getMotivo(),
                      uuid, false, sessionId);
                } catch (Exception e) {
                  log.appendText("Error al cancelar: " + MonthNames.describe(e));
                  log.appendText("Intente cancelarlo desde la pantalla de comprobantes emitidos");
                }
              }
            }
          } else {
            log.appendText("El CFDI ya fue timbrado");
          }
          ok++;
        } catch (SatGeneralError e1) {
          log.appendText(MonthNames.describe(e1));
          ok++;
        } catch (Exception e2) {
          e2.printStackTrace();
          log.appendText("ERROR: " + MonthNames.describe(e2));
          errores++;
        } finally {
          log.appendText("-------------------------------");
        }
      }
    } finally {
      // Ya se terminó el proceso, desconectarse
      try {
        // If logout throws, the disconnects are skipped, but the inner finally block still reports
        // totals and updates calculations.
        if (connection != null)
          connection.logout();
        if (sessionId1 != null) {
          log.appendText("Deconectando v3.3...");
          parent.getNominaService().disconnect(sessionId1);
        }
        if (sessionId2 != null) {
          log.appendText("Deconectando v4.0...");
          parent.getNominaService().disconnect(sessionId2);
        }
      } finally {
        // Marcar que ya terminó
        log.appendText(
            "-------------------------------------------------------------------------------");
        log.appendText("Proceso de timbrado terminado");
        log.appendText("OK: " + ok);
        log.appendText("ERROR: " + errores);
        log.clearArea();
        // Actualizar el estado de timbrado en el bean y el UI
        for (CalculoNominaDto calculo : (List<CalculoNominaDto>) calculos) {
          MutableInt current = (MutableInt) timbradosCurrent1.get(calculo.getId());
          // The current count is set against the calculation's employee count: 1 stamped before
          // plus 2 now, for 4 employees, gives v1 = 3 and v2 = 4.
          BigDecimal v1 = NumericUtils.newBg(current.intValue());
          BigDecimal v2 = NumericUtils.newBg(calculo.getEmpleados());
          BigDecimal porc = NumericUtils.bgPercentOf(v1, v2);
          calculo.setTimbrado(porc);
          // Each calculation's row refresh is handed to SwingInvoker as its own task.
          SwingInvoker.invoke(new UpdateCalculoRowTask(this, calculo));
        }
      }
    }
  }
}
