/*
 * Emails each stamped payroll receipt in a list to its employee and reports progress into a
 * text-area log dialog. For each record it finds an address, passes it to the stamping service and
 * counts the outcome. Ordinary failures are logged and the loop moves on, while a CofacException
 * ends the whole run. The summary and the dialog's close button are reached through the finally
 * block whatever happens.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SendNominaTask
	implements Runnable
{
	final List nominaDtos;
	final TextAreaDialog logger;
	final int companyId;
	final PayrollCfdiDialog dialog;
	
	SendNominaTask(PayrollCfdiDialog dialog, List nominaDtos, TextAreaDialog logger, int companyId)
	{
		this.dialog = dialog;
		this.nominaDtos = nominaDtos;
		this.logger = logger;
		this.companyId = companyId;
	}


	@SuppressWarnings("unchecked")
	public void run()
	{
		// Pauses half a second before logging starts; an interrupt is only printed and the run
		// continues.
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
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
					PersonaDto persona = dialog.queryService.findPersona(FilterBuilders.byId(dto.getPersonaId()));
					String email = StringUtils.trimToNull(persona.getClienteCorreoVentas());
					// The person's sales email comes first; a blank value falls back to the
					// default fiscal address registered for the same person.
					if (email == null)
					{ //Buscar en trabajadores si tiene correo registrado
						email = StringUtils.trimToNull(dialog.queryService.findDomicilioFiscal(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.persona_id", dto.getPersonaId()), FilterFactory.eq("e.predeterminado", Boolean.TRUE)})).getCorreoElectronico());
					}
					// With no address from either source the record fails here and, through the
					// generic catch, counts as an error; three records with the second lacking an
					// email end with 2 successes and 1 error.
					if (email == null)
						throw new RuntimeException("El empleado: " + persona.getNombre() + " no posee correo electrónico");
					logger.onMessage("Enviando el CFDI de nómina a la dirección: " + email);
					dialog.stampingService.updateIngresoSeries(companyId, dto.getIngresoId(), email, null, null);
					// An address already recorded as sent is kept; only a blank one is filled in.
					if (StringUtils.trimToNull(dto.getIngresoEnviado()) == null)
						dto.setIngresoEnviado(email);
					operationSuccessCount++;
				}
				catch (CofacException ex)
				{
					// Rethrown so it escapes the loop and stops the remaining records; the outer
					// catch logs it.
					throw ex;
				}
				catch (Exception error)
				{
					logger.onMessage("ERROR. " + CatalogConstants.errorMessage(error));
					operationErrorCount++;
				}
				finally
				{
					logger.onMessage("TERMINADO");
					logger.onMessage("-------------------------------------------------------------------------------");
				}
			}
		}
		catch (CofacException ex)
		{
			logger.onMessage(CatalogConstants.errorMessage(ex));
		}
		finally
		{
			logger.onMessage("Total de comprobantes enviados: " + Integer.toString(total));
			logger.onMessage("Exitosamente: " + Integer.toString(operationSuccessCount));
			logger.onMessage("Erróneas: " + Integer.toString(operationErrorCount));
			logger.enableClose();
		}
	}
}
