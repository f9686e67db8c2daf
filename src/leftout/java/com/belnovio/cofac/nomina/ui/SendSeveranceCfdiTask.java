/*
 * Background job that emails the income CFDI of each settlement in a list and logs per-item
 * progress and a final summary to a TextDialog. For each item it finds a recipient address and
 * sends through the CFDI service with the given type. If the item has no stored sent-to address,
 * it records the one just used. A failing item is logged and counted, and the loop continues.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SendSeveranceCfdiTask implements Runnable {
    final SeveranceView owner;
	final List items;
	final TextDialog logger;
	final int type;
	
	SendSeveranceCfdiTask(SeveranceView owner, List items, TextDialog logger, int type) {
		this.owner = owner;
		this.items = items;
		this.logger = logger;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		// total is fixed before the loop. With an empty list nothing is sent, and the summary
		// reports zero for all three counts.
		final int total = items.size();
		int success = 0, errors = 0;
		String sessionId = null;
		try {
			for (int i = 0; i < items.size(); i++) {
				final CalculoFiniquitoDto object = (CalculoFiniquitoDto) items.get(i);
				try {
					logger.appendText(Integer.toString(i+1)+" de "+Integer.toString(total)+". Ejecutando para: "+object.getEmpleadoNumero()+" - "+object.getPersonaNombre());
					final PersonaDto dto=owner.getService().findPersona(FilterBuilder.filterById(object.getPersonaId()));
					// Trimming turns blank addresses into null. So a whitespace-only client sales
					// address falls through to the employee record whose predeterminado flag is
					// true.
					String address = StringUtils.trimToNull(dto.getClienteCorreoVentas());
					if(address==null){
						address = StringUtils.trimToNull(owner.getService().findEmpleado(Arrays.<Filter>asList(FilterFactory.eq("e.persona_id", object.getPersonaId()), FilterFactory.eq("e.predeterminado", Boolean.TRUE))).getCorreoElectronico());
					}
					if(address==null) {
						throw new RuntimeException("El empleado: "+dto.getNombre()+" no posee correo electr\u00f3nico");
					}
					logger.appendText("Enviando el CFDI de n\u00f3mina a la direcci\u00f3n: "+address);
					owner.getCfdiService().sendIngresoCfdi(type, object.getIngresoId(), address, null, null);
					// An already stored sent-to address is kept. Only a blank one is replaced by
					// the address just used.
					if(StringUtils.trimToNull(object.getIngresoEnviado())==null) {
						logger.appendText("Actualizando direcci\u00f3n de envio en el comprobante...");
						object.setIngresoEnviado(address);
					}
					success=success+1;
				} catch (Exception ex) {
					// Any Exception for this item, including the missing-address one, is counted
					// as an error, and the loop moves to the next item.
					logger.appendText("ERROR. "+MonthNames.describe(ex));
					errors=errors+1;
				} finally{
					logger.appendText("TERMINADO");
					logger.appendText("-------------------------------------------------------------------------------");
				}
			}
		} finally {
			try{
				if(sessionId!=null) {
					logger.appendText("Deconectando del SAT...");
					owner.getCfdiService().disconnect(sessionId);
				}
			}finally{
				logger.appendText("Total de comprobantes enviados: "+total);
				logger.appendText("Exitosamente: "+success);
				logger.appendText("Err\u00f3neas: "+errors);
				logger.clearArea();
			}
		}
	}
	
}
