/*
 * Declares tax-calculation operations: recording a tax declaration and its note, deleting and
 * scheduling calculations, reading and searching stored CalculoImpuestosDto results, and running
 * monthly direct calculations for a YearMonth and annual ones for an int year. It also registers a
 * certificate and lists tax balances as Integer, String and BigDecimal triples. Every monthly
 * calculation takes an actualizar flag alongside the period. The defaults at the bottom are
 * aliases, and each forwards its arguments unchanged to one abstract method.
 */
package com.belnovio.cofac.tax;

import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoSimplificadoDeConfianzaDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRegimenDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoIncorporacionFiscalDirectoDto;
import com.belnovio.common.querier.Filter;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Interface para cálculo de impuestos
 */
public interface TaxCalculator {

	/**
	 * Five of the six parameters are Strings, so the compiler does not check their order.
	 */
	public int submitTaxDeclaration(
			String rfc, String claveInterna, int empresaId, String paths,
			String status, String user);

	/**
	 * setEjercicioNota forwards both arguments here unchanged.
	 */
	public void setTaxDeclarationNote(int id, String notes);

	/**
	 * Takes an empresaId, not the id of one calculation.
	 */
	public void deleteTaxCalculation(int empresaId);

	/**
	 * calendario is a LocalDateTime, so the schedule carries a time of day as well as a date.
	 */
	public void scheduleTaxCalculation(LocalDateTime calendario, boolean retener);

	/**
	 * Returns one CalculoImpuestosDto for an int, while searchTaxCalculations returns a list for
	 * filters.
	 */
	public CalculoImpuestosDto getTaxCalculation(int finalPeriod);

	/**
	 * Four aliases, obtenerCalculos, find, findAll and findByFilters, forward the filter list here
	 * unchanged, so all four return the same list.
	 */
	public List<CalculoImpuestosDto> searchTaxCalculations(List<Filter> filterGroups);

	/**
	 * Monthly calculations take a YearMonth with no day part. The annual ones take a plain int
	 * year.
	 */
	public CalculoDirectoDto calculateDirectTaxes(YearMonth period, boolean actualizar);

	/**
	 * calculateDirectTaxes and the variants below share the signature (YearMonth, boolean), so
	 * only the method name chooses which calculation runs.
	 */
	public CalculoDirectoDto calculateDirectTaxesPreview(YearMonth period, boolean actualizar);

	public CalculoDirectoDto calculateDirectTaxesFinal(YearMonth period, boolean actualizar);

	public CalculoIncorporacionFiscalDirectoDto calculateIncorporacionFiscal(YearMonth period, boolean actualizar);

	public CalculoSimplificadoDeConfianzaDirectoDto calculateSimplifiedTrust(YearMonth period, boolean actualizar);

	public CalculoDirectoDto calculateDirectTaxesSummary(YearMonth period, boolean actualizar);

	public CalculoDirectoDto calculateDirectTaxesDetail(YearMonth period, boolean actualizar);

	public CalculoDirectoDto calculateDirectTaxesTotals(YearMonth period, boolean actualizar);

	/**
	 * calculateIvaDirect, calculateIepsDirect and calculateIshDirect each return their own DTO
	 * type: CalculoDirectoIvaDto, CalculoDirectoIepsDto and CalculoDirectoIshDto.
	 */
	public CalculoDirectoIvaDto calculateIvaDirect(YearMonth period, boolean actualizar);

	public CalculoDirectoIepsDto calculateIepsDirect(YearMonth period, boolean actualizar);

	public CalculoDirectoIshDto calculateIshDirect(YearMonth period, boolean actualizar);

	/**
	 * Annual calculations take only a year and no actualizar flag, unlike the monthly ones.
	 */
	public CalculoDirectoAnualDto calculateAnnualDirect(int year);

	/**
	 * Returns CalculoDirectoAnualRegimenDto, a different type from the CalculoDirectoAnualDto of
	 * calculateAnnualDirect.
	 */
	public CalculoDirectoAnualRegimenDto calculateAnnualByRegime(int year);

	/**
	 * Both arguments are Strings, so claveDePago and forma can be swapped without a compile error;
	 * applyEjercicioClave forwards concepto and descripcion in that order.
	 */
	public void registerTaxCertificate(String claveDePago, String forma);

	/**
	 * year is a String here, unlike the int year elsewhere. Each Triple holds an Integer, a String
	 * and a BigDecimal, read as left, middle and right.
	 */
	public List<Triple<Integer, String, BigDecimal>> listTaxBalances(String year, YearMonth period);

	/**
	 * Shares the signature of listTaxBalances. obtenerDesglosePagoVivienda forwards here, and
	 * obtenerDesgloseIsrRetenidoSalarios forwards to listTaxBalances.
	 */
	public List<Triple<Integer, String, BigDecimal>> listTaxBalancesPreview(String year,
			YearMonth period);

	/*
	 * Callers' other names for the methods above.
	 */

	default int saveEjercicioCodigo(String tipo, String aplicaPara, int anio, String periodo, String json, String status) {
		return submitTaxDeclaration(tipo, aplicaPara, anio, periodo, json, status);
	}

	default void setEjercicioNota(int id, String notes) {
		setTaxDeclarationNote(id, notes);
	}

	default void cancelEjercicioClave(int id) {
		deleteTaxCalculation(id);
	}

	/**
	 * recalcular and recalculate are two names for scheduleTaxCalculation and pass the time and
	 * the retener flag unchanged.
	 */
	default void recalcular(LocalDateTime fecha, boolean retener) {
		scheduleTaxCalculation(fecha, retener);
	}

	default void recalculate(LocalDateTime fecha, boolean retener) {
		scheduleTaxCalculation(fecha, retener);
	}

	default List<CalculoImpuestosDto> obtenerCalculos(List<Filter> filters) {
		return searchTaxCalculations(filters);
	}

	default List<CalculoImpuestosDto> find(List<Filter> filters) {
		return searchTaxCalculations(filters);
	}

	default List<CalculoImpuestosDto> findAll(List<Filter> filters) {
		return searchTaxCalculations(filters);
	}

	default List<CalculoImpuestosDto> findByFilters(List<Filter> filters) {
		return searchTaxCalculations(filters);
	}

	/**
	 * From here on each calculation has one or two aliases, and each alias returns its target's
	 * DTO type, for example CalculoDirectoDto for calculateDirectTaxes.
	 */
	default CalculoDirectoDto realizarCalculoActividadEmpresarial(YearMonth period, boolean actualizar) {
		return calculateDirectTaxes(period, actualizar);
	}

	default CalculoDirectoDto calculoDirecto(YearMonth period, boolean actualizar) {
		return calculateDirectTaxes(period, actualizar);
	}

	/**
	 * realizarCalculoServiciosProfesionales and calculoDirectoResumen both reach
	 * calculateDirectTaxesPreview.
	 */
	default CalculoDirectoDto realizarCalculoServiciosProfesionales(YearMonth period, boolean actualizar) {
		return calculateDirectTaxesPreview(period, actualizar);
	}

	default CalculoDirectoDto calculoDirectoResumen(YearMonth period, boolean actualizar) {
		return calculateDirectTaxesPreview(period, actualizar);
	}

	/**
	 * realizarCalculoArrendamiento and calculoDirectoDetalle both reach calculateDirectTaxesFinal.
	 */
	default CalculoDirectoDto realizarCalculoArrendamiento(YearMonth period, boolean actualizar) {
		return calculateDirectTaxesFinal(period, actualizar);
	}

	default CalculoDirectoDto calculoDirectoDetalle(YearMonth period, boolean actualizar) {
		return calculateDirectTaxesFinal(period, actualizar);
	}

	/**
	 * Returns CalculoIncorporacionFiscalDirectoDto rather than CalculoDirectoDto;
	 * calcularIncorporacionFiscalDirecto is the second name for it.
	 */
	default CalculoIncorporacionFiscalDirectoDto realizarCalculoIncorporacionFiscal(YearMonth period, boolean actualizar) {
		return calculateIncorporacionFiscal(period, actualizar);
	}

	default CalculoIncorporacionFiscalDirectoDto calcularIncorporacionFiscalDirecto(YearMonth period, boolean actualizar) {
		return calculateIncorporacionFiscal(period, actualizar);
	}

	/**
	 * Returns CalculoSimplificadoDeConfianzaDirectoDto rather than CalculoDirectoDto;
	 * getCalculoSimplificadoDeConfianzaDirecto is the second name for it.
	 */
	default CalculoSimplificadoDeConfianzaDirectoDto realizarCalculoSimplificadoDeConfianza(YearMonth period, boolean actualizar) {
		return calculateSimplifiedTrust(period, actualizar);
	}

	default CalculoSimplificadoDeConfianzaDirectoDto getCalculoSimplificadoDeConfianzaDirecto(YearMonth period, boolean actualizar) {
		return calculateSimplifiedTrust(period, actualizar);
	}

	default CalculoDirectoDto realizarCalculoPersonaMoralCoeficiente(YearMonth period, boolean actualizar) {
		// realizarCalculoPersonaMoralCoeficiente and calculoDirectoCoeficiente both reach
		// calculateDirectTaxesSummary.
		return calculateDirectTaxesSummary(period, actualizar);
	}

	default CalculoDirectoDto calculoDirectoCoeficiente(YearMonth period, boolean actualizar) {
		return calculateDirectTaxesSummary(period, actualizar);
	}

	default CalculoDirectoDto realizarCalculoPersonaMoral(YearMonth period, boolean actualizar) {
		// Only this alias reaches calculateDirectTaxesDetail.
		return calculateDirectTaxesDetail(period, actualizar);
	}

	default CalculoDirectoDto realizarCalculoPersonaMoralSimplificadoDeConfianza(YearMonth period, boolean actualizar) {
		// realizarCalculoPersonaMoralSimplificadoDeConfianza and calcularDirecto both reach
		// calculateDirectTaxesTotals.
		return calculateDirectTaxesTotals(period, actualizar);
	}

	default CalculoDirectoDto calcularDirecto(YearMonth period, boolean actualizar) {
		return calculateDirectTaxesTotals(period, actualizar);
	}

	default CalculoDirectoIvaDto realizarCalculoIva(YearMonth period, boolean actualizar) {
		// IVA has two aliases, while IEPS and ISH below have one each.
		return calculateIvaDirect(period, actualizar);
	}

	default CalculoDirectoIvaDto calcularDirectoIva(YearMonth period, boolean actualizar) {
		return calculateIvaDirect(period, actualizar);
	}

	default CalculoDirectoIepsDto realizarCalculoIeps(YearMonth period, boolean actualizar) {
		return calculateIepsDirect(period, actualizar);
	}

	default CalculoDirectoIshDto realizarCalculoIsh(YearMonth period, boolean actualizar) {
		return calculateIshDirect(period, actualizar);
	}

	default CalculoDirectoAnualDto realizarDeterminacionAnual(int year) {
		// The annual aliases take the plain int year and forward it unchanged.
		return calculateAnnualDirect(year);
	}

	default CalculoDirectoAnualRegimenDto realizarDeterminacionAnualSimplificadoDeConfianza(int year) {
		return calculateAnnualByRegime(year);
	}

	default void applyEjercicioClave(String concepto, String descripcion) {
		registerTaxCertificate(concepto, descripcion);
	}

	default List<Triple<Integer, String, BigDecimal>> obtenerDesgloseIsrRetenidoSalarios(String aplicaPara, YearMonth period) {
		return listTaxBalances(aplicaPara, period);
	}

	default List<Triple<Integer, String, BigDecimal>> obtenerDesglosePagoVivienda(String aplicaPara, YearMonth period) {
		return listTaxBalancesPreview(aplicaPara, period);
	}
}
