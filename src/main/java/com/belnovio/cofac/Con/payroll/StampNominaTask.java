/*
 * Stamps a list of payroll receipts and logs each step to a text-area dialog. Each record goes
 * through two steps that are skipped when already done: creating its income receipt when its
 * ingreso id is zero, then stamping the XML when its XML id is zero, so rerunning the task only
 * finishes incomplete records. After stamping, a PojoUpdateTask for the record is handed to
 * SwingInvoker. One record's failure is logged and counted, but a CofacException stops the run,
 * and the summary and enableClose always follow.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.List;
import java.util.Map;

class StampNominaTask
	implements Runnable
{
	final TextAreaDialog logger;
	final List nominaDtos;
	final Map context;
	final PayrollCfdiDialog dialog;

	StampNominaTask(PayrollCfdiDialog dialog, TextAreaDialog logger, List nominaDtos, Map context)
	{
		this.dialog = dialog;
		this.logger = logger;
		this.nominaDtos = nominaDtos;
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		logger.onMessage("Comenzado timbrado para el cálculo de nómina");

		logger.onMessage("-------------------------------------------------------------------------------");

		int total = nominaDtos.size();
		int operationSuccessCount = 0;
		int operationErrorCount = 0;
		try
		{
			for (int i = 0; i < nominaDtos.size(); i++)
			{
				CfdiNominaDto dto = (CfdiNominaDto)nominaDtos.get(i);
				try
				{
					logger.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Ejecutando para: " + dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());
					/* Antes del cálculo hay que saber si hubo un cálculo cancelado con anterioridad */
					if (dto.getIngresoId() == 0)
					{
						logger.onMessage("Creando comprobante de ingreso en el sistema...");

						CfdiCanceladoNominaDto canceledDto = PayrollReport.selectCancelledCfdi(dialog, context, dto.getEmpleadoId(), logger);
						int canceledIngresoId = canceledDto != null ? canceledDto.getIngresoId() : 0;
						dto.setIngresoId(dialog.stampingService.countNominaCfdis(dto.getId(), canceledIngresoId));
						dto.setIngresoModalidad("CFDI 4.0");
					}
					// Also reached right after creation above, because a newly created receipt has
					// no XML id yet.
					if (dto.getIngresoXmlId() == 0)
					{
						logger.onMessage("Timbrando recibo de nómina...");
						CrearXmlCfdi cfdi = dialog.stampingService.generarXmlCfdi(dto.getIngresoId());
						dto.setIngresoXmlId(cfdi.getXmlId());
						dto.setIngresoUuid(cfdi.getUuid());

						logger.onMessage("Recibo timbrado exitosamente con el folio fiscal: " + cfdi.getUuid());


						// The PojoUpdateTask built here receives the dto after its XML id and UUID
						// have been set.
						SwingInvoker.invoke(new PojoUpdateTask(this, dto));
					}
					else
						logger.onMessage("El CFDI ya fue timbrado");

					operationSuccessCount++;
				}
				catch (SatGeneralError error)
				{
					error.printStackTrace();
					logger.onMessage(CatalogConstants.errorMessage(error));
					operationSuccessCount++;
				}
				catch (CofacException ex)
				{
					// Rethrown past the generic catch so that the outer handler logs it and the
					// remaining records are skipped.
					throw ex;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					logger.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
					operationErrorCount++;
				}
				finally
				{
					logger.onMessage("-------------------------------");
				}

			}
		}
		catch (CofacException ex)
		{
			logger.onMessage(CatalogConstants.errorMessage(ex));
		}
		finally
		{
			logger.onMessage("-------------------------------------------------------------------------------");
			logger.onMessage("Proceso de timbrado terminado");
			logger.onMessage("OK: " + Integer.toString(operationSuccessCount));
			logger.onMessage("ERROR: " + Integer.toString(operationErrorCount));

			logger.enableClose();
		}
	}
}
