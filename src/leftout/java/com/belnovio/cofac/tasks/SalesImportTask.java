/*
 * Imports point-of-sale sales for every company that has automatic import configured, but only
 * when the license enables the sales module. Each company is handled inside its own isolated
 * tenant call. Its settings are read, its JSON connection map is turned into connection objects,
 * and each connection is asked to register sales from the configured start date. Progress and
 * failures are written as audit records, and failures are also mailed when both a sending account
 * and a company recipient exist. An error in one connection or company is caught, so the loop
 * moves on.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class SalesImportTask extends Task {
	Logger logger = Logger.getLogger(SalesImportTask.class);
	@Autowired
	private UpdaterBase settings;
	@Autowired
	private AppContext tenantContext;
	@Autowired
	private DataService dataService;
	@Autowired
	private CrudFacade salesService;
	@Autowired
	private ConfigService auditService; 
	
	@Override
	public boolean canBeStopped() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(TaskExecutionContext arg0) {
		if(settings.getLicense().isVentasEnabled() == false) {
			return;
		}
		List<EmpresaDto> empresas = auditService.getEmpresas();
		EmpresaDto empresa;
		Date hoy = new Date();
		
		// The account is looked up once, before switching to any company, and shared by all of
		// them. With no SMTP or Google OAuth2 account the value is null and no error mail is sent.
		List<CuentaCorreoDto> cuentas = auditService.findCuentasCorreo(FilterBuilder.filterIn("e.tipo", Arrays.asList("Envio (SMTP)", "Google OAuth2")), null, -1, -1);
		CuentaCorreoDto cuentaCorreo = cuentas.size() > 0 ? cuentas.get(0) : null;
		
		for(int i=0;i<empresas.size();i++) {
			empresa = empresas.get(i);
			// The recipient is reset for each company and set only after the connections are
			// parsed, so errors raised earlier are audited but never mailed.
			String correo = null;
			try {
				this.tenantContext.startIsolatedCall(empresa.getId());
				String habilitado = StringUtils.trimToNull(this.dataService.getValue("__750__"));
				if(habilitado == null || "No habilitado".equals(habilitado)) {
					//empresa no habilitada, siguiente
					continue;
				}
				Date desde = this.dataService.getDate("__752__");
				if(desde == null) {
					//empresa no cofigurada para importacion, siguiente
					continue;
				}
				JSONObject json = this.dataService.getJsonObject("__751__");
				List<VentaConexionSupport> conexiones = new ArrayList<>();
				JSONObject temp1;
				VentaConexionSupport temp2;
				String key;
				// Each key is parsed as an integer connection id. A non-numeric key or a missing
				// field throws, and the outer catch records it as a company error with no
				// connection imported.
				for(Iterator<String> iter = json.keySet().iterator();iter.hasNext();) {
					key = iter.next();
					temp1 = json.getJSONObject(key);
					conexiones.add(temp2 = new VentaConexionSupport());
					temp2.setId(Integer.parseInt(key));
					temp2.setTienda(temp1.getString("tienda"));
					temp2.setServidor(temp1.getString("servidor"));
					temp2.setInstancia(temp1.getString("instancia"));
					temp2.setPuerto(temp1.getInt("puerto"));
					temp2.setBase(temp1.getString("base"));
					temp2.setUsuario(temp1.getString("usuari"));
					temp2.setClave(temp1.getString("clave"));
				}
				if(conexiones.size() == 0) {
					//empresa no cofigurada para importacion, siguiente
					continue;
				}
				
				//empresa con configuración de importación automática
				correo = StringUtils.trimToNull(this.dataService.getValue("__757__"));
				// When DateUtils.gte(desde, hoy) holds, the company stops with an error before the
				// start is audited or any import runs.
				if(DateUtils.gte(desde, hoy)) {
					throw new Exception("La fecha de inicio [" + FormatUtils.FullDateTimeFormat.format(desde) + "] es posterior a hoy[" + FormatUtils.FullDateTimeFormat.format(hoy) + "]");
				}
				
				
				this.auditService.record(createAuditRecord(empresa, "PDV", "Importación", "Info", hoy, "Proceso de importación automático de ventas iniciado"));
				for(VentaConexionSupport conn : conexiones) {
					try {
						int totalImportado;
						// Only a positive count is audited, so a zero result leaves no record for
						// that store.
						if((totalImportado = this.salesService.registerFechaById(conn.getId(), desde)) > 0) {
							this.auditService.record(createAuditRecord(empresa, "PDV", "Importación", "Info", hoy, "Importación automática de " + totalImportado + " ventas para la sucursal " + conn.getTienda()));
						}
					}catch(Exception errImp) {
						this.auditService.record(createAuditRecord(empresa, "PDV", "Importación", "Error", hoy, conn.getTienda() + ": " +  MonthNames.getErrorMessage(errImp)));
						this.notifyImportError(empresa, conn, MonthNames.getErrorMessage(errImp), cuentaCorreo, correo);
					}
				}
			}catch(Exception errEmpresa) {
				this.auditService.record(createAuditRecord(empresa, "PDV", "Importación", "Error", hoy, MonthNames.getErrorMessage(errEmpresa)));
				this.notifyImportError(empresa, null, MonthNames.getErrorMessage(errEmpresa), cuentaCorreo, correo);
			}finally {
				// This also runs on each continue above, so skipped companies still end their
				// isolated call.
				this.tenantContext.endIsolatedCall();
			}
		}
	}

	/**
	 * Every record from one run carries the date the caller passes, which is the run start rather
	 * than the moment of the event.
	 */
	private AuditoriaDto createAuditRecord(EmpresaDto empres, String modulo, String accion, String documento, Date fecha, String texto) {
		AuditoriaDto info = new AuditoriaDto();
		info.setEmpresaId(empres.getId());
		info.setModulo(modulo);
		info.setAccion(accion);
		info.setDocumento(documento);
		info.setFecha(fecha);
		info.setTexto(texto);
		return info;
	}

	/**
	 * Builds a plain-text body with the platform line separator and adds the store line only when
	 * a connection is given. Without an account or recipient, nothing is built or sent.
	 */
	private void notifyImportError(EmpresaDto empresa, VentaConexionSupport conexion, String message, CuentaCorreoDto cuenta, String destinatario) {
		if(cuenta == null || destinatario == null) {
			return;
		}
		StringBuilder txt = new StringBuilder();
		txt.append("Ocurrió el siguiente error durante el proceso de importación de ventas:");
		txt.append(System.getProperty("line.separator"));
		txt.append(System.getProperty("line.separator"));
		
		txt.append("Empresa: " + empresa.getAlias());
		if(conexion != null) {
			txt.append(System.getProperty("line.separator"));
			txt.append("Tienda: " + conexion.getTienda());
		}
		txt.append(System.getProperty("line.separator"));
		txt.append("Mensaje: " + message);
		txt.append(System.getProperty("line.separator"));
		txt.append(System.getProperty("line.separator"));
		txt.append("Correo generado automática el día: " + FormatUtils.FullDateTimeFormat.format(new Date()));
		try {
			this.auditService.sendMail(cuenta.getId(), destinatario, "CoFac - Error al Importar Ventas", txt.toString(), null);
		}catch(Exception ignored) {
			ignored.printStackTrace();
		}
	}
}
