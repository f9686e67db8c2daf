/*
 * Declares builders that each return a ContabilidadElectronicaDto for electronic accounting. Two
 * take a year and month with boolean switches, and three take three ints, one String and an
 * obtener flag. The defaults forward their arguments positionally and unchanged, so an alias's
 * first int fills the target's first int, and so on.
 */
package com.belnovio.cofac.accounting;

import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;

/**
 * Interface para construir contabilidades electrónicas
 */
public interface ElectronicAccountingBuilder {

	/**
	 * The two booleans are generar and reintentar, in that order;
	 * obtenerCatalogoContabilidadElectronica forwards them the same way.
	 */
	public ContabilidadElectronicaDto buildElectronicAccounting(
			int year, int month, boolean generar, boolean reintentar);

	/**
	 * Several booleans sit side by side, so passing them out of order still compiles.
	 */
	public ContabilidadElectronicaDto buildElectronicAccountingFull(
			int year, int month, boolean generar,
			boolean enviar, boolean obtener, boolean reintentar);

	/**
	 * The String argument differs per variant: path, erpPassword or certPassword.
	 */
	public ContabilidadElectronicaDto buildElectronicAccountingByPeriod(
			int initialYear, int finalYear, int initialMcYear, String path,
			boolean obtener);

	/**
	 * Has the same shape as buildElectronicAccountingByPeriod, three ints, a String and a boolean,
	 * so only the method name selects which one runs.
	 */
	public ContabilidadElectronicaDto buildElectronicAccountingByMonth(
			int initialYear, int finalYear, int initialMcYear,
			String erpPassword, boolean obtener);

	public ContabilidadElectronicaDto buildElectronicAccountingByYear(
			int initialYear, int finalYear, int initialMcYear,
			String certPassword, boolean obtener);

	/*
	 * Callers' other names for the methods above.
	 */

	default ContabilidadElectronicaDto obtenerCatalogoContabilidadElectronica(int year, int month, boolean generar, boolean reintentar) {
		return buildElectronicAccounting(year, month, generar, reintentar);
	}

	/**
	 * Passes all six arguments in declared order. Keep that order when adding flags, because the
	 * four booleans cannot be told apart by type.
	 */
	default ContabilidadElectronicaDto obtenerBalanzaContabilidadElectronica(int year, int month, boolean generar, boolean enviar, boolean obtener, boolean reintentar) {
		return buildElectronicAccountingFull(year, month, generar, enviar, obtener, reintentar);
	}

	default ContabilidadElectronicaDto obtenerPolizasContabilidadElectronica(int year, int month, int tipoSolicitud, String opcional, boolean obtener) {
		return buildElectronicAccountingByPeriod(year, month, tipoSolicitud, opcional, obtener);
	}

	default ContabilidadElectronicaDto obtenerAuxiliarCuentasContabilidadElectronica(int year, int month, int tipoSolicitud, String opcional, boolean obtener) {
		return buildElectronicAccountingByMonth(year, month, tipoSolicitud, opcional, obtener);
	}

	default ContabilidadElectronicaDto obtenerAuxiliarFoliosContabilidadElectronica(int year, int month, int tipoSolicitud, String opcional, boolean obtener) {
		return buildElectronicAccountingByYear(year, month, tipoSolicitud, opcional, obtener);
	}
}
