/*
 * Background job that stamps the income CFDI of each settlement in a list and logs progress and
 * OK/ERROR counts to a TextDialog. For each item it first creates and links an income receipt if
 * none exists. It then stamps the receipt when no XML is recorded, falling back to an XML file
 * from a CalculoTask when the service raises SatGeneralError. After a stamp it stores the returned
 * identifiers, queues an UpdatePojoTask on the Swing thread, and cancels a replaced receipt that
 * is still Vigente.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

class StampSeveranceTask implements Runnable {
    final SeveranceView owner;
	final List items;
	final TextDialog logger;
	final Map extras;
	final boolean cfdi40;
	final int version;
	
	StampSeveranceTask(SeveranceView owner, List items, TextDialog logger, Map extras, boolean cfdi40, int version) {
		this.owner = owner;
		this.items = items;
		this.logger = logger;
		this.extras = extras;
		this.cfdi40 = cfdi40;
		this.version = version;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		final int total = this.items.size();
		this.logger.appendText("Comenzado timbrado");
		this.logger.appendText("-------------------------------------------------------------------------------");
		int success = 0, errors = 0;
		// Sessions live across the whole loop. Each is opened the first time an item of that
		// modality needs one and is reused by every later item, then disconnected in the finally
		// block.
		String sessionId32 = null, sessionId40 = null;
		try {
			for (int i = 0; i < this.items.size(); i++) {
				final CalculoFiniquitoDto object = (CalculoFiniquitoDto) items.get(i);
				try{
					this.logger.appendText(Integer.toString(i+1)+" de "+Integer.toString(total)+". Ejecutando para: "+object.getEmpleadoNumero()+" - "+object.getPersonaNombre());
					// 1st. create and link missing invoice
					CfdiCanceladoNominaDto active = null;
					// An ingresoId of zero means no receipt is linked yet. createIncomeCfdi may
					// return null, in which case saveIngreso gets 0 instead of a replaced receipt
					// id.
					if(object.getIngresoId()==0){
						this.logger.appendText("Creando comprobante de ingreso en el sistema...");
						active=AnioConfig.createIncomeCfdi(this.owner.getStampService(), this.extras, object.getEmpleadoId(), this.logger);
						object.setIngresoId(owner.getCfdiService().saveIngreso(object.getId(),active!=null?active.getIngresoId():0, this.cfdi40));
						// The modality is recorded here so that the session choice below follows
						// the format just created.
						object.setIngresoModalidad(cfdi40?"CFDI 4.0":"CFDI 3.3");
					}

					// 2nd. Stamp the invoice
					if(object.getIngresoXmlId()==0){
						String connectionId = null;
						// Any version other than 1 leaves connectionId null, so stampIngreso and
						// any later cancelIngreso run without a session.
						if(this.version==1) {
							// Only an exact CFDI 3.3 modality uses the 3.3 session. Every other
							// value, including null, takes the 4.0 session.
							if("CFDI 3.3".equals(object.getIngresoModalidad())){
								if(sessionId32==null) {
									this.logger.appendText("Conectando v3.3...");
									sessionId32 = CfdiSatHelper.resolveSessionId(this.owner.getCfdiService(), this.logger, "CFDI 3.3");
								}
								connectionId = sessionId32;
							}else{
								if(sessionId40==null) {
									this.logger.appendText("Conectando v4.0...");
									sessionId40 = CfdiSatHelper.resolveSessionId(this.owner.getCfdiService(), this.logger, "CFDI 4.0");
								}
								connectionId = sessionId40;
							}
						}
						this.logger.appendText("Timbrando indemnizaci\u00f3n ...");
						Object[] result = null;
						try {
							result = owner.getCfdiService().stampIngreso(object.getIngresoId(), connectionId);
						} catch (SatGeneralError ex) {
							CalculoTask stampTask = new CalculoTask(this.owner.getStampService());
							// invokeAndWait blocks this worker until CloseTask has run on the
							// Swing thread. So the task's cancelled flag and file are read only
							// after it finishes.
							SwingInvoker.invokeAndWait(new CloseTask(this, stampTask));
							if(!stampTask.isCancelled()) {
								File xmlFile = stampTask.getFile();
								try {
									result = owner.getCfdiService().stampIngresoFromFile(object.getIngresoId(), FileUtils.readFileToByteArray(xmlFile));
								} catch (IOException ioEx) {
									ioEx.printStackTrace();
									// Wrapping the IOException makes it an ordinary error, not an
									// SatGeneralError, which would count as success.
									throw new RuntimeException(ioEx);
								}
							}
						}
		            	// result stays null when the CalculoTask was cancelled, or if a stamping
		            	// call itself returns null.
		            	if(result!=null){
	                    	// The result array is read by position: 0 is the XML id, 1 the UUID, 2
	                    	// the serie and 3 the folio.
	                    	final Integer ingresoXmlId= (Integer)result[0];
	                    	final String uuid = result[1].toString();
	                    	final String serie = result[2].toString();
	                    	final String folio = result[3].toString();
	                    	this.logger.appendText("Recibo timbrado exitosamente con el folio fiscal: "+uuid);
	                    	object.setIngresoXmlId(ingresoXmlId);
	                    	object.setIngresoSerie(serie);
	                    	object.setIngresoFolio(folio);
	                    	object.setIngresoUuid(uuid);
	                    	SwingInvoker.invokeLater(new UpdatePojoTask(this, object));

	                    	// active is non-null only for items whose receipt was created in this
	                    	// pass. A cancel failure is only logged, and the item still counts as
	                    	// OK.
	                    	if(active!=null && "Vigente".equals(active.getIngresoStatus())){
	                    		this.logger.appendText("Cancelando el CFDI sustituido: "+active.getIngresoUuid());
	                    		try{
	                    			this.owner.getCfdiService().cancelIngreso(active.getIngresoId(), active.getMotivo(), uuid, false, connectionId);
	                    		} catch (Exception ex) {
	                    			this.logger.appendText("Error al cancelar: "+MonthNames.describe(ex));
	                    			this.logger.appendText("Intente cancelarlo desde la pantalla de comprobantes emitidos");
	    						}
	                    	}
		            	} else {
		            		this.logger.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
		            		// counted neither as OK nor as ERROR
		            		continue;
		            	}
					} else{
						this.logger.appendText("El CFDI ya fue timbrado");
					}
					success=success+1;
				} catch (SatGeneralError ex) {
					// A SatGeneralError thrown outside the inner stamping catch, such as from
					// stampIngresoFromFile, is logged and counted as OK, not as an error.
					logger.appendText(MonthNames.describe(ex));
					success=success+1;
				} catch (Exception ex) {
					ex.printStackTrace();
					this.logger.appendText("ERROR: "+MonthNames.describe(ex));
					errors=errors+1;
				} finally{
					this.logger.appendText("-------------------------------");
				}
			}
		}finally {
			try{
				if(sessionId32!=null) {
					this.logger.appendText("Deconectando v3.3...");
					owner.getCfdiService().disconnect(sessionId32);
				}
				if(sessionId40!=null) {
					this.logger.appendText("Deconectando v4.0...");
					owner.getCfdiService().disconnect(sessionId40);
				}
			}finally{
				this.logger.appendText("-------------------------------------------------------------------------------");
				this.logger.appendText("Proceso de timbrado terminado");
				// OK and ERROR need not add up to the total. Take three items: one is stamped, one
				// hits an IOException reading the file, and one has its CalculoTask cancelled. The
				// summary then shows OK 1 and ERROR 1.
				this.logger.appendText("OK: "+success);
				this.logger.appendText("ERROR: "+errors);
				this.logger.clearArea();
			}
		}
		
	}
}
