/*
 * Background job that replaces the whole chart of accounts with the accounts read from a
 * spreadsheet file, reporting progress to a ProgressDialog. It reads and validates everything
 * first, then clears the stored catalog, saves each account in file order and finally reloads the
 * owning panel. The progress dialog is hidden whether run ends normally or by exception, and any
 * exception still propagates out of run.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CuentaContableExcel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class CuentasImportTask implements Runnable {
	final ProgressDialog view;
	final File file;
	final AccountCatalogPanel owner;

	CuentasImportTask(AccountCatalogPanel owner, final ProgressDialog view, final File file) {
		this.owner = owner;
		this.view = view;
		this.file = file;
	}

	@Override
	public void run() {
		try {
			// Short pause before work starts; an interruption is ignored and the import goes on.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			// Ignore
		}
		try {
			this.view.setSubtitle("Leyendo información del archivo...");
			List<CuentaContableTreeDto> cuentas = CuentaContableExcel.readCuentas(this.file);
			if (cuentas.size() == 0) {
				throw new RuntimeException("No se encontraron cuentas para importar");
			}
			String formatArchivo = CuentaContableExcel.toAccountPattern(cuentas.get(0).getCuenta());
			// Turns every 0 in the pattern into a placeholder, e.g. 0000-00 becomes ####-##,
			// before it is compared with the stored format.
			formatArchivo = StringUtils.replaceChars(formatArchivo, '0', '#');
			String formatActual = StringUtils.trimToEmpty(owner.getQueryService().nombrePorClave("__030__"));
			for (CuentaContableTreeDto cuenta : cuentas) {
				// All grouping codes are checked against the SAT code map before anything is
				// deleted, so an unknown code aborts the import with the current catalog intact.
				if (cuenta.getCodigoAgrupador() != null && owner.getSatCodes().get(cuenta.getCodigoAgrupador()) == null) {
					throw new RuntimeException("Código agrupador no encontrado: " + cuenta.getCodigoAgrupador());
				}
			}
			// Eliminar catalogo actual; si el formato es diferente, actualizarlo
			owner.getRecordService().clearCuentasContables();
			if (!formatActual.equals(formatArchivo)) {
				owner.getRecordService().findCuentaContableByCodigo(formatArchivo);
			}
			this.view.setSubtitle("Cargando cuentas 0/" + cuentas.size());
			this.view.setProgressIndeterminate(false);
			this.view.setProgressMaximum(cuentas.size());
			// Maps each saved account code to the id returned by the service; its size also drives
			// the 1-based progress counter.
			Map<String, Integer> map = new HashMap<>();
			for (CuentaContableTreeDto cuenta : cuentas) {
				this.view.setSubtitle("Cargando cuentas " + (map.size() + 1) + "/" + cuentas.size());
				this.view.setProgressValue(map.size() + 1);
				CuentaContableDto nueva = new CuentaContableDto();
				nueva.setId(0);
				nueva.setCuenta(cuenta.getCuenta());
				nueva.setNombre(cuenta.getNombre());
				nueva.setRegistro(cuenta.getRegistro());
				nueva.setInactiva(cuenta.isInactiva());
				nueva.setNaturaleza(cuenta.getNaturaleza());
				nueva.setTipo(cuenta.getTipo());
				nueva.setMayor(cuenta.isMayor());
				// A parent account must appear earlier in the list: a parent code not yet saved
				// gives null from the map and intValue throws, leaving a partially loaded catalog.
				// A top-level account gets parent id 0.
				nueva.setSubcuentaDeId(cuenta.getSubcuentaDeCuenta() == null ? 0 : map.get(cuenta.getSubcuentaDeCuenta()).intValue());
				nueva.setCodigoAgrupador(cuenta.getCodigoAgrupador() == null ? "" : cuenta.getCodigoAgrupador());
				// A non-null grouping code exists in owner.getSatCodes(), as checked before the
				// delete.
				nueva.setCodigoAgrupadorNombre(cuenta.getCodigoAgrupador() == null ? "" : owner.getSatCodes().get(cuenta.getCodigoAgrupador()).getNombre());
				nueva.setNivel(cuenta.getNivel());
				// Guardar cuenta ++ obtener id para subcuentas
				int Id = owner.getRecordService().saveCuentaContable(nueva);
				map.put(nueva.getCuenta(), Id);
				this.view.setSubtitle("Cargando cuentas " + (map.size() + 1) + "/" + cuentas.size());
			}
			// Reload runs only after every account was saved without an exception.
			this.owner.reloadData();
		} finally {
			this.view.hideProgress();
		}
	}
}
