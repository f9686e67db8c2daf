/*
 * Background job that stamps each calculation DTO in turn through the panel's CFDI service in two
 * steps: creating the income record when the DTO has none, then generating the stamped XML when it
 * has no XML id yet. Each DTO runs in its own try, so an exception for one does not stop the rest.
 * The log ends with OK and ERROR totals before enableClose().
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.List;
import java.util.Map;

class TimbrarTask implements Runnable {
    final List dtos;
    final TextAreaDialog log;
    final Map parametros;
    final IndemnizacionView panel;

    TimbrarTask(IndemnizacionView panel, List dtos, TextAreaDialog log, Map parametros) {
        this.panel = panel;
        this.dtos = dtos;
        this.log = log;
        this.parametros = parametros;
    }

    @Override
    public void run() {

        try {
            Thread.sleep(500l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int total = dtos.size();

        log.onMessage("Comenzado timbrado");
        log.onMessage("-------------------------------------------------------------------------------");
        int rows = 0;
        int errors = 0;

        try {
            for(int i = 0; i < dtos.size(); i++) {
                CalculoFiniquitoDto dto = (CalculoFiniquitoDto)dtos.get(i);

                try {
                    log.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". " + "Ejecutando para: " + dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());

                    // An ingresoId of 0 means no income record exists yet; this step must come
                    // first because generarXmlCfdi below reads the id set here.
                    if(dto.getIngresoId() == 0) {

                        // primero hay que generar el ingreso
                        log.onMessage("Creando comprobante de ingreso en el sistema...");

                        // A previously cancelled CFDI for the employee may be returned here; when
                        // none is, 0 is passed to setFiniquitoEstatus.
                        CfdiCanceladoNominaDto cancelado = PayrollReport.selectCancelledCfdi(this.panel.getWindow(), parametros, dto.getEmpleadoId(), log);

                        // ahora lo mando llamar
                        int cfdiId = this.panel.getCfdiService().setFiniquitoEstatus(dto.getId(), cancelado != null ? cancelado.getIngresoId() : 0);

                        // The DTO is updated in place, so if stamping then fails, a retry with the
                        // same DTO skips creating the record again.
                        dto.setIngresoId(cfdiId);
                        dto.setIngresoModalidad("CFDI 4.0");
                    }

                    // A non-zero XML id is treated as already stamped: no new XML is requested,
                    // and the DTO still counts toward OK.
                    if(dto.getIngresoXmlId() == 0) {
                        log.onMessage("Timbrando indemnización ...");

                        CrearXmlCfdi crearXmlCfdi = this.panel.getCfdiService().generarXmlCfdi(dto.getIngresoId());

                        log.onMessage("Recibo timbrado exitosamente con el folio fiscal: " + crearXmlCfdi.getUuid());

                        dto.setIngresoXmlId(crearXmlCfdi.getXmlId());
                        dto.setIngresoSerie(crearXmlCfdi.getSerie());
                        dto.setIngresoFolio(crearXmlCfdi.getFolio());
                        dto.setIngresoUuid(crearXmlCfdi.getUuid());

                        // tengo que actualizar el pojo ya que se le asigno un id
                        SwingInvoker.invokeLater(new UpdatePojoTask(this, dto));
                    } else {
                        log.onMessage("El CFDI ya fue timbrado");
                    }
                    rows++;
                } catch (SatGeneralError e) {
                    log.onMessage(CatalogConstants.errorMessage(e));
                    rows++;
                } catch (Exception e) {
                    e.printStackTrace();
                    log.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
                    errors++;
                } finally {
                    log.onMessage("-------------------------------");
                }
            }
        } finally {
            log.onMessage("-------------------------------------------------------------------------------");
            log.onMessage("Proceso de timbrado terminado");
            log.onMessage("OK: " + rows);
            log.onMessage("ERROR: " + errors);
            log.enableClose();
        }
    }
}
