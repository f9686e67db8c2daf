/*
 * Background job that cancels one settlement's CFDI through the CFDI service and writes progress
 * to a TextDialog. A SAT session is opened only for type 1 when the settlement already has a
 * stamped XML, and it is released afterwards. On success, a RemovePojoTask is queued on the Swing
 * thread.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;

class CancelSeveranceTask implements Runnable {
    final SettlementCalcView owner;
	final TextDialog logger;
	final CalculoFiniquitoDto dto;
	final int type;
	final String motivo;

	CancelSeveranceTask(SettlementCalcView owner, TextDialog logger, CalculoFiniquitoDto dto, int type, String motivo) {
		this.owner = owner;
		this.logger = logger;
		this.dto = dto;
		this.type = type;
		this.motivo = motivo;
	}

	@Override
	public void run() {
		// Waits half a second before starting. An interrupt only prints its stack trace, and the
		// cancellation still goes on.
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		logger.appendText("Comenzando la cancelaci\u00f3n de la baja");
		logger.appendText("-------------------------------------------------------------------------------");
		String connectionId = null;
		boolean cancelled = false;
		try {
			// An XML id of zero or less, or any type other than 1, leaves connectionId null, so
			// cancelFiniquito is sent without a session.
			if(dto.getIngresoXmlId()>0 && this.type==1){
				logger.appendText("Conectando al SAT...");
				connectionId = CfdiSatHelper.resolveSessionIdForCfdi(owner.getCfdiService(), logger, dto.getIngresoModalidad());
			}
			logger.appendText("Serie/Folio: "+CurrencyUtils.format(dto.getIngresoSerie(), dto.getIngresoFolio(), dto.getIngresoUuid()));
			this.owner.getCfdiService().cancelFiniquito(dto.getId(), connectionId, motivo);
			cancelled = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.appendText("ERROR: "+MonthNames.describe(ex));
			// Returning here still runs the finally blocks. The session is closed even after a
			// failure, but the row removal is queued only when the cancellation succeeded.
			return;
		} finally {
			// The nested finally blocks keep each cleanup step independent. The disconnect still
			// runs if logging or queueing throws, and clearArea still runs if disconnect fails.
			try {
				logger.appendText("Proceso de cancelaci\u00f3n terminado");
				if (cancelled) {
					SwingInvoker.invokeLater(new RemovePojoTask(this));
				}
			} finally{
				try{
					if(connectionId != null) {
						logger.appendText("Deconectando...");
						this.owner.getCfdiService().disconnect(connectionId);
					}
				} finally{
					logger.clearArea();
				}
			}
		}
	}
}
