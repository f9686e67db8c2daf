/*
 * Background job that imports local withholding XML files one at a time. Each file is parsed,
 * checked against the company RFC, refused if its UUID is already known, stored as a blob and then
 * recorded through the panel's record service. Progress goes to the shared dialog, and failed
 * files are collected as error rows. At the end the progress is hidden, a reset is queued on the
 * event thread, and either an error-table dialog or a success notice is queued. A CofacException
 * stops the whole loop.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class FileImportTask implements Runnable {
	final RetencionPagoEmitidasPanel    owner;
	final List                           files;
	final ProgressDialog progress;
	
	FileImportTask(RetencionPagoEmitidasPanel panel, ProgressDialog dialog, List fileList) {
		owner=panel;
		progress=dialog;
		files=fileList;
	}

	@Override
	public void run() {
		try {
			// Half-second pause before work starts; an interrupt is only printed and the import
			// continues.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		List errores=new ArrayList();
		boolean salir=false;
		try {
			// The company RFC is read once, under the key shown, and every file's issuer is
			// compared against it.
			String rfc=owner.getQueryService().nombrePorClave("__004__");
			progress.setProgressIndeterminate(false);
			// Progress runs from 1 to the file count. With three files, the second pass shows
			// "Cargando CFDI 2/3" and the bar value 2.
			progress.setProgressMaximum(files.size());
			progress.setSubtitle("Cargando Retenciones 0/"+files.size());
			for(int i=0; i<files.size(); i++) {
				File file=(File)files.get(i);
				FacturacionRetencionPagoEmitidoDto pojo=null;
				try {
					progress.setSubtitle("Cargando CFDI "+(i+1)+"/"+files.size());
					progress.setProgressValue(i + 1);
					pojo=SatInvoiceSupport.toEmittedRetentionDto(CfdiXml.readRetenciones(file), owner.getObjectMapper());
					// A differing issuer RFC raises an ordinary exception, which the per-file
					// catch below turns into an error row for that file.
					if(!StringUtils.equals(rfc, pojo.getEmisor().getRfc())) {
						throw new RuntimeException("Su RFC '"+rfc+"' no coincide con el RFC del emisor en el comprobante: "+pojo.getEmisor().getRfc());
					}
					
					int xmlBlobId=0;
					try {
						// A known UUID raises SatGeneralError, which the per-file catch swallows,
						// so the duplicate is skipped without producing an error row.
						if (owner.getQueryService().validarClaveEgreso(pojo.getUuid())) {
							throw new SatGeneralError("El CFDI de Retenciones con UUID '"+pojo.getUuid()+"' ya fue importado");
						}
						//Cargar como un archivo anexo los datos
						String uuid=ReportCache.xmlFileName(pojo.getUuid());
						byte[] data=FileUtils.readFileToByteArray(file);
						// xmlBlobId stays 0 until this save returns, which is how the catch below
						// knows whether there is a stored blob to hand to cancelCotizacionLegacy.
						xmlBlobId=owner.getRecordService().saveArchivoConfiguracion(uuid, data);
						pojo.setXmlId(xmlBlobId);
						owner.getRecordService().timbrarRetencionEmitida(pojo);
					}
					catch(SatGeneralError pse) {
						// Rethrown ahead of the generic catch so a duplicate never triggers the
						// blob cleanup.
						throw pse;
					}
					catch(Exception e) {
						e.printStackTrace();
						if(xmlBlobId>0) {
							//Eliminar el registro si fue insertado
							try {
								owner.getRecordService().cancelCotizacionLegacy(xmlBlobId);
							}
							catch(Exception e1) {
								e1.printStackTrace();
							}
						}
						// Rethrown after the cleanup so the per-file catches decide between
						// aborting on CofacException and recording an error row.
						throw e;
					}
				}
				catch(CofacException ux) {
					// Letting CofacException escape leaves the remaining files unprocessed, and
					// the outer catch sets salir so no success notice follows.
					throw ux;
				}
				catch(SatGeneralError pse) {
					//UUID ya importado, se ignora
				}				
				catch(Exception e) {
					e.printStackTrace();
					// The error row always carries the file name and error text. If parsing
					// produced pojo, the receiver, version, type and folio are copied as well.
					RetencionPagoEmitidoDto doc =new RetencionPagoEmitidoDto();
					doc.setComplemento(file.getName());
					if(pojo!=null) {
						doc.setVersion(pojo.getVersion());
						doc.setReceptorNombre(pojo.getReceptor().getNombre());
						doc.setReceptorRfc(pojo.getReceptor().getRfc());
						doc.setTipo(pojo.getTipo());
						doc.setFolio(pojo.getFolio());
					}
					doc.setStatus(CatalogConstants.describe(e));
					errores.add(doc);
				}
			}
		}
		catch(CofacException ux) {
			salir=true;
		}
		catch(Exception e) {
			// Any other failure outside the per-file handling is rethrown unchecked after the
			// finally block. In that case neither the error dialog nor the success notice is
			// queued.
			throw new RuntimeException(e);
		}
		finally {
			// Runs on every exit path, so the progress dialog closes and ResetRunnable is queued
			// even when the import aborts.
			progress.hideProgress();
			SwingInvoker.invokeLater(new ResetRunnable(this));
		}
		// When any error row was collected, only the error dialog is queued, even if salir is
		// false. The dialog is built on this thread and passed to ListNotifierTask for the event
		// thread.
		if(errores.size()>0) {
			PojoTable table=errorTable();
			table.setSortingType(PojoTable.SORTING_ENABLED);
    		table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
    		table.getPreferredScrollableViewportSize().setSize(100,50);
    		SingleTableDialog dialog=new SingleTableDialog(owner.getWindow(), table);
    		dialog.setTitle("Errores");
    		dialog.setFormTitle("Errores en la Importación");
    		dialog.setFormDescription("Listado de Retenciones que no se importaron debido a errores");
    		dialog.buildLayout();
    		dialog.setSize(700,500);
    		SwingInvoker.invokeLater(new ListNotifierTask(this, dialog, errores));
		}
		else if(!salir) {
			//Si todo salió bien notificar
			SwingInvoker.invokeLater(new ImportDoneNotifier(this));
		}
	}

	/**
	 * The error list's table: one row per refused file, by the receiver its withholding names.
	 */
	static PojoTable errorTable() {
		return new PojoTable(RetencionPagoEmitidoDto.class,new PojoColumn[] {
    			new DefaultPojoColumn("complemento","Archivo","Nombre del archivo"),
    			new DefaultPojoColumn("version","Version"),
    			new DefaultPojoColumn("receptorNombre","Receptor","Nombre del Receptor"),
    			new DefaultPojoColumn("receptorRfc","RFC","RFC del Receptor"),
    			new DefaultPojoColumn("tipo","Clave","Clave de Retención"),
    			new DefaultPojoColumn("folio","Folio"),    		
    			new DefaultPojoColumn("status","Error")
			},false,true);
	}
}
