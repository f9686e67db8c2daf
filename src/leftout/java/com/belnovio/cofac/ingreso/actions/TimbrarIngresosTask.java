/*
 * Background job that stamps a list of income CFDIs one by one and writes its progress to a
 * TextDialog. CFDIs with no XML id are stamped through the facturación service. A SatGeneralError
 * starts recovery: the CFDI is found on the SAT portal, or the user picks an XML file, and the
 * result is imported. Sessions for each CFDI version and the portal connection open on first need,
 * are reused across the list and close in the finally block. Results are written into the DTO and
 * queued to the table through UpdateIngresoTask.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class TimbrarIngresosTask implements Runnable {

	final IngresoFacturasPanel parent;
	final TextDialog connector;
	final List dtos;
	final Map categoryTypes;
	
	TimbrarIngresosTask(IngresoFacturasPanel parent, TextDialog connector, List dtos, Map categoryTypes) {
		this.parent = parent;
		this.connector = connector;
		this.dtos = dtos;
		this.categoryTypes = categoryTypes;
	}
	
	@Override
	public void run() {
		try {
			// Short pause before logging starts; an interruption is only printed and the run
			// continues.
			Thread.sleep(500);
		} catch(InterruptedException e1) {
			e1.printStackTrace();
		}
		// Each session opens on first need and is shared by every later CFDI of the same version,
		// so ten 4.0 invoices connect once; each non-null session is released in finally.
		String sessionV33 = null;
		String sessionV40 = null;
		SatPasswordConnection sat = null;
		IngresoDto dto;
		try {
			this.connector.appendText("Comenzando timbrado de " + this.dtos.size() + " comprobantes");
			this.connector.appendText("-------------------------------------------------------------------------------");
			Iterator it = this.dtos.iterator();
			while(it.hasNext()) {
				dto = (IngresoDto)it.next();
				try {
					this.connector.appendText("Timbrando comprobante para: " + dto.getPersonaNombre() + "...");
					// A zero xmlId marks a CFDI still to be stamped; any other value is reported
					// as already stamped and skipped.
					if(dto.getXmlId() == 0) {
						Integer type = (Integer)this.categoryTypes.get(dto.getCategoria());
						Object[] arr;
						String connection = null;
						// Only category type 1 gets a session, so for other types stamp receives a
						// null connection. An exact "CFDI 3.3" modalidad uses the v3.3 session;
						// any other value uses v4.0.
						if(type == 1) {
							if("CFDI 3.3".equals(dto.getModalidad())) {
								if(sessionV33 == null) {
									this.connector.appendText("Conectando v3.3...");
									sessionV33 = CfdiSatHelper.resolveSessionId(this.parent.getFacturacionService(), this.connector, "CFDI 3.3");
								}
								connection = sessionV33;
							} else {
								if(sessionV40 == null) {
									this.connector.appendText("Conectando v4.0...");
									sessionV40 = CfdiSatHelper.resolveSessionId(this.parent.getFacturacionService(), this.connector, "CFDI 4.0");
								}
								connection = sessionV40;
							}
						}
						this.connector.appendText("Folio: " + CurrencyUtils.formatFolio(dto));
						try {
							// A SatGeneralError here is treated as "already stamped", and the CFDI
							// is recovered from the SAT portal instead.
							arr = this.parent.getFacturacionService().stamp(dto.getId(), connection);
						} catch(SatGeneralError x) {
							// already stamped: look it up on the SAT portal and import it
							this.connector.appendText("El comprobante ya fué timbrado, buscando para su descarga...");
							if(sat == null) {
								String password = StringUtils.trimToNull(this.parent.getRepository().getValue("__004__"));
								// The 4.0 flag comes from the first CFDI that needs recovery, and
								// later recoveries reuse this connection whatever their own
								// modalidad.
								sat = CfdiSatHelper.createConnection(this.parent.getRepository(), this.connector, password, "CFDI 4.0".equals(dto.getModalidad()));
								sat.login();
							}
							// The portal record is matched on the receiver RFC, the issue date and
							// the total.
							CfdiRecord record = sat.findRecord(dto.getPersonaRfc(), dto.getFechaExpedicion(), dto.getTotal());
							if(record != null) {
								// A UUID that already exists aborts only this CFDI: the exception
								// reaches the per-item catch, which logs it and moves to the next
								// one.
								if(this.parent.getRepository().existsUuid(record.getUuid())) throw new RuntimeException("El CFDI con UUID " + record.getUuid() + " fue agregado de manera independiente, por favor elimine este CFDI");
								this.connector.appendText("Comprobante encontrado, descargando e importando...");
								byte[] contenido = sat.download(record);
								arr = this.parent.getFacturacionService().importXml(dto.getId(), contenido);
							} else {
								this.connector.appendText("No se encontró el comprobante en la página del SAT, seleccionolo manualmente");
								CalculoTask task = new CalculoTask(this.parent.getWindow());
								// The manual file choice runs on the event thread and is awaited. A
								// cancelled task leaves arr null.
								SwingUtilities.invokeAndWait(new SelectCalculoTask(this, task));
								if(!task.isCancelled()) {
									byte[] contenido = FileUtils.readFileToByteArray(task.getSelectedFile());
									arr = this.parent.getFacturacionService().importXml(dto.getId(), contenido);
								} else {
									arr = null;
								}
							}
						}
						// The result array is read by position: index 0 is the numeric xmlId, 1
						// the UUID, 4 the bank status and 5 the document type. The DTO is updated
						// before the table refresh is queued.
						if(arr != null) {
							int xmlId = ((Number)arr[0]).intValue();
							String uuid = arr[1].toString();
							String statusBanco = (String)arr[4];
							String tipoDocumento = (String)arr[5];
							dto.setStatus("Vigente");
							dto.setXmlId(xmlId);
							dto.setUuid(uuid);
							dto.setStatusBanco(statusBanco);
							dto.setTipoDocumento(tipoDocumento);
							SwingInvoker.invokeLater(new UpdateIngresoTask(this, dto));
							this.connector.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
						} else {
							this.connector.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
							// The continue also skips the separator line written after a normal
							// item.
							continue;
						}
					} else {
						this.connector.appendText("Folio: " + StringUtils.trimToEmpty(dto.getSerie()) + StringUtils.trimToEmpty(dto.getFolio()));
						this.connector.appendText("El comprobante ya fue timbrado");
					}
					this.connector.appendText("---------------------------------------------------------------");
				} catch(Exception e) {
					e.printStackTrace();
					this.connector.appendText("ERROR: " + MonthNames.toMessage(e));
					this.connector.appendText("---------------------------------------------------------------");
				}
			}
		} catch(Exception e) {
			// Reached only for failures outside a single item, such as the opening log calls or
			// the iteration itself.
			e.printStackTrace();
			this.connector.appendText("ERROR: " + MonthNames.toMessage(e));
			this.connector.appendText("---------------------------------------------------------------");
		} finally {
			// Disconnect errors are swallowed so that one failed close does not leave the other
			// session or the portal connection open.
			if(sessionV33 != null) {
				try {
					this.connector.appendText("Deconectando v3.3...");
					this.parent.getFacturacionService().disconnect(sessionV33);
				} catch(Exception e) {
				}
			}
			if(sessionV40 != null) {
				try {
					this.connector.appendText("Deconectando v4.0...");
					this.parent.getFacturacionService().disconnect(sessionV40);
				} catch(Exception e) {
				}
			}
			if(sat != null) try { sat.close(); } catch(Exception e) {}
			this.connector.appendText("Timbrado terminado");
			// The dialog is cleared last on every path, success or error.
			this.connector.clearArea();
		}
	}

}
