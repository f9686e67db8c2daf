/*
 * Scheduled job that imports point-of-sale sales for each active empresa when the license enables
 * PDV. For each empresa it switches into that empresa's isolated context and reads its auto-import
 * setting, start date and stored sales connections. It then asks the data service to import each
 * connection from the start date. The start, per-store counts and errors go to the audit log, and
 * errors are also emailed when a mail account and recipient exist. Empresas without auto-import, a
 * start date or any connection are skipped with no audit entry.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class SalesImportTask extends Task {

	Logger log = Logger.getLogger(SalesImportTask.class);

	@Autowired
	private UpdateBase settingsService;

	@Autowired
	private AppContext tenantContext;

	@Autowired
	private CatalogoDao configStore;

	@Autowired
	private RecordService dataService;

	@Autowired
	private DataAccess notificationService;

	public boolean canBeStopped() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(TaskExecutionContext context) {

		// The license check gates the whole run; with PDV off, no empresa or setting is read.
		boolean importaVentas = this.settingsService.getLicense().isPdv();

		if (!importaVentas)
			return;

		List<EmpresaDto> empresas = this.notificationService.listEmpresasActivas();
		Date hoy = new Date();

		// Only the first account of the SMTP or OAuth2 types is used; with none, error emails are
		// never sent for any empresa.
		List<CuentaCorreoDto> cuentas = this.notificationService.findCuentasCorreo(FilterBuilders.eq("e.tipo", CollectionUtils.toList(new String[] { "Envio (SMTP)", "Google OAuth2" })), null, -1, -1);
		CuentaCorreoDto cuentaCorreo = cuentas.size() > 0 ? cuentas.get(0) : null;

		for (EmpresaDto empresa : empresas) {

			// Declared outside the try so the outer catch can use it. A failure before the
			// recipient is read leaves it null, so that error is audited but not emailed.
			String correo = null;

			try {
				this.tenantContext.startIsolatedCall(empresa.getId());

				String importarAutamaticamente = StringUtils.trimToNull(this.configStore.nombrePorClave("__750__"));
				if (importarAutamaticamente == null || "No habilitado".equals(importarAutamaticamente))
					continue;

				Date importarDesde = this.configStore.fechaPorClave("__752__");
				if (importarDesde == null)
					continue;

				JSONObject ventaConexion = this.configStore.jsonObjetoPorClave("__751__");
				List<VentaConexionSupport> conexiones = new ArrayList<>();
				// Each JSON key is a connection id and must parse as an integer. A non-numeric key
				// or a missing field throws and sends the whole empresa to the outer catch. The
				// field names, including "usuari", must match the stored JSON.
				Set<String> keys = ventaConexion.keySet();
				for (String key : keys) {
					JSONObject json = ventaConexion.getJSONObject(key);
					VentaConexionSupport support = new VentaConexionSupport();
					support.setId(Integer.parseInt(key));
					support.setTienda(json.getString("tienda"));
					support.setServidor(json.getString("servidor"));
					support.setInstancia(json.getString("instancia"));
					support.setPuerto(json.getInt("puerto"));
					support.setBase(json.getString("base"));
					support.setUsuario(json.getString("usuari"));
					support.setClave(json.getString("clave"));
					conexiones.add(support);
				}

				if (conexiones.size() == 0)
					continue;

				correo = StringUtils.trimToNull(this.configStore.nombrePorClave("__757__"));

				// The start date must be strictly before now. A start of today 10:00 with hoy at
				// 09:00 fails the empresa.
				if (DateUtils.gte(importarDesde, hoy))
					throw new Exception("La fecha de inicio [" + FormatUtils.FullDateTimeFormat.format(importarDesde) + "] es posterior a hoy[" + FormatUtils.FullDateTimeFormat.format(hoy) + "]");

				// Every audit entry in this run carries the same hoy timestamp, not the time of
				// each event.
				this.notificationService.saveAuditoria(buildAuditLog(empresa, "PDV", "Importación", "Info", hoy, "Proceso de importación automático de ventas iniciado"));

				for (VentaConexionSupport support : conexiones) {
					// Each connection has its own try, so one failing store does not stop the
					// rest. A count of zero writes no entry.
					try {
						int nuevas = dataService.setFechaVenta(support.getId(), importarDesde);
						if (nuevas > 0)
							this.notificationService.saveAuditoria(buildAuditLog(empresa, "PDV", "Importación", "Info", hoy, "Importación automática de " + nuevas + " ventas para la sucursal " + support.getTienda()));
					}
					catch (Exception ex) {
						this.notificationService.saveAuditoria(buildAuditLog(empresa, "PDV", "Importación", "Error", hoy, support.getTienda() + ": " + CatalogConstants.errorMessage(ex)));
						sendImportErrorEmail(empresa, support, CatalogConstants.errorMessage(ex), cuentaCorreo, correo);
					}
				}
			}
			catch (Exception ex) {
				// Errors caught here have no connection, so the email leaves out the Tienda line.
				this.notificationService.saveAuditoria(buildAuditLog(empresa, "PDV", "Importación", "Error", hoy, CatalogConstants.errorMessage(ex)));
				sendImportErrorEmail(empresa, null, CatalogConstants.errorMessage(ex), cuentaCorreo, correo);
			}
			finally {
				// Runs on every exit, including the continue skips above, so the next empresa
				// starts without the previous context.
				tenantContext.endIsolatedCall();
			}
		}
	}

	private AuditoriaDto buildAuditLog(EmpresaDto empresa, String modulo, String accion, String documento, Date fecha, String texto) {
		AuditoriaDto dto = new AuditoriaDto();
		dto.setEmpresaId(empresa.getId());
		dto.setModulo(modulo);
		dto.setAccion(accion);
		dto.setDocumento(documento);
		dto.setFecha(fecha);
		dto.setTexto(texto);
		return dto;
	}

	/**
	 * Returns silently without an account or recipient. A failure while sending is only printed
	 * and never reaches the audit log.
	 */
	private void sendImportErrorEmail(EmpresaDto empresa, VentaConexionSupport conexion, String mensaje, CuentaCorreoDto cuentaCorreo, String correo) {

		if (cuentaCorreo == null || correo == null)
			return;

		StringBuilder builder = new StringBuilder();
		builder.append("Ocurrió el siguiente error durante el proceso de importación de ventas:");
		// The system line separator is used, so the body's line endings follow the server's
		// platform.
		builder.append(System.getProperty("line.separator"));
		builder.append(System.getProperty("line.separator"));
		builder.append("Empresa: " + empresa.getAlias());

		if (conexion != null) {
			builder.append(System.getProperty("line.separator"));
			builder.append("Tienda: " + conexion.getTienda());
		}

		builder.append(System.getProperty("line.separator"));
		builder.append("Mensaje: " + mensaje);

		builder.append(System.getProperty("line.separator"));
		builder.append(System.getProperty("line.separator"));
		builder.append("Correo generado automática el día: " + FormatUtils.FullDateTimeFormat.format(new Date()));

		try {
			this.notificationService.saveRecordWithList(cuentaCorreo.getId(), correo, "CoFac - Error al Importar Ventas", builder.toString(), null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
