package com.belnovio.cofac.accounting;

import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;

/**
 * Interface para construir contabilidades electrónicas
 */
public interface ElectronicAccountingBuilder {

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

	public ContabilidadElectronicaDto buildElectronicAccountingByMonth(
			int initialYear, int finalYear, int initialMcYear,
			String erpPassword, boolean obtener);

	public ContabilidadElectronicaDto buildElectronicAccountingByYear(
			int initialYear, int finalYear, int initialMcYear,
			String certPassword, boolean obtener);

}
