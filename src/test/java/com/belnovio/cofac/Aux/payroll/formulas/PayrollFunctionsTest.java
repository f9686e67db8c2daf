/*
 * Evaluates payroll formulas in Groovy against fixed period tables: ISR tariffs, a UMA value, a
 * concept catalog and daily salaries. Each evaluate call builds fresh tables and a fresh
 * PayrollFunctions. It wraps the functions' methods as closures in the binding from createBinding,
 * and ties them to a new receipt for employee 7. The closures return values to the script and
 * append concept entries to the shared entries list. The tests check both the computed result and
 * those entries, and also the errors raised for invalid formulas.
 */
package com.belnovio.cofac.Aux.payroll.formulas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.nomina.calculo.Accion;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.calculo.RegistroConcepto;
import com.belnovio.cofac.util.function.ClosureWrapper;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An employee's payroll formula evaluated with Groovy as the payroll calculation runs it: the
 * binding of createBinding, the tables of the period, and the PayrollFunctions closures that read
 * them and record the perceptions and deductions of the receipt.
 */
class PayrollFunctionsTest {

	/**
	 * Shared by every evaluate call in a test, so entries accumulate: each call adds its receipt
	 * first, then one entry per concept recorded.
	 */
	final List<Accion> entries = new ArrayList<>();

	static IsrRetencionesDto row(String li, String ls, String cuota, String pct) {
		IsrRetencionesDto dto = new IsrRetencionesDto();
		dto.setLimiteInferior(new BigDecimal(li));
		dto.setLimiteSuperior(new BigDecimal(ls));
		dto.setCuotaFija(new BigDecimal(cuota));
		dto.setPorcentajeExcedente(new BigDecimal(pct));
		return dto;
	}

	static ConceptoNominaDto concepto(String tipo, String clave) {
		ConceptoNominaDto dto = new ConceptoNominaDto();
		dto.setTipo(tipo);
		dto.setClave(clave);
		return dto;
	}

	Object evaluate(String formula) {
		Map<String, List<IsrRetencionesDto>> isr = new HashMap<>();
		// Each row holds a lower limit, an upper limit, a fixed fee and a percent over the lower
		// limit. Only the Quincenal and Diaria tables exist.
		isr.put("Quincenal", List.of(row("0.01", "368.10", "0", "1.92"), row("368.11", "3124.35", "7.05", "6.40"),
				row("3124.36", "5490.75", "183.45", "10.88"), row("5490.76", "6382.80", "441.00", "16.00")));
		isr.put("Diaria", List.of(row("0.01", "24.54", "0", "1.92"), row("24.55", "208.29", "0.47", "6.40"),
				row("208.30", "366.05", "12.23", "10.88"), row("366.06", "425.52", "29.40", "16.00")));
		UmaDto uma = new UmaDto();
		uma.setDiario(new BigDecimal("108.57"));
		Map<String, Map<String, ConceptoNominaDto>> conceptos = new HashMap<>();
		conceptos.put("Percepcion", Map.of("P001", concepto("Percepcion", "P001"), "038", concepto("Percepcion", "038")));
		conceptos.put("Deduccion", Map.of("D002", concepto("Deduccion", "D002")));
		Map<String, Object> tables = new HashMap<>();
		tables.put(PayrollFormulas.ISR_RETENCIONES_KEY, isr);
		tables.put(PayrollFormulas.UMA_KEY, uma);
		tables.put(PayrollFormulas.CONCEPTO_KEY, conceptos);
		// Daily salary is keyed by employee id, then by a formatted date. Employee 7 and the
		// period end date set below both match this entry.
		tables.put(PayrollFunctions.SALARIO_DIARIO, Map.of(7, Map.of("15/06/2024", new BigDecimal("350.50"))));

		// The closures share the tables and the entries list. setEmpleado later binds them to
		// employee 7 and the receipt.
		PayrollFunctions p = new PayrollFunctions(null, tables, entries);
		Binding binding = PayrollFormulas.createBinding(LocalDateTime.of(2024, 6, 15, 9, 0));
		binding.setVariable("tarifaIsr", new ClosureWrapper(p::getIsrTariff));
		binding.setVariable("uma", new ClosureWrapper(p::getUma));
		binding.setVariable("sd", new ClosureWrapper(p::getSueldoDiario));
		binding.setVariable("agregarPercepcion", new ClosureWrapper(p::addPercepcion));
		binding.setVariable("agregarDeduccion", new ClosureWrapper(p::addDeduccion));
		binding.setVariable("$Periodicidad", "Quincenal");
		binding.setVariable("$FechaTerminoPeriodo", LocalDate.of(2024, 6, 15));

		EmpleadoNominaDto empleado = new EmpleadoNominaDto();
		empleado.setId(7);
		ReciboNomina recibo = new ReciboNomina(empleado);
		entries.add(recibo);
		p.setEmpleado(empleado, recibo);
		// Names the script does not define itself, such as $15 or $Periodicidad, are looked up in
		// this binding.
		return new GroovyShell(binding).evaluate(formula);
	}

	/**
	 * With sd at 350.50, sueldo is 350.50 × 15 = 5257.50. That falls in the Quincenal row from
	 * 3124.36, giving 183.45 + 10.88% of 2133.14 = 415.535632, rounded to 415.54. The script
	 * returns 5257.50 − 415.54 = 4841.96.
	 */
	static final String NOMINA = "def sueldo = multiply(sd($FechaTerminoPeriodo), $15)\n"
			+ "agregarPercepcion('P001', sueldo, $0)\n"
			+ "def t = tarifaIsr($Periodicidad, sueldo, DIAS)\n"
			+ "def isr = round(sum(t.cuotaFija, amountOfPercent(del(sueldo, t.limiteInferior), t.porcentajeExcedente)), 2)\n"
			+ "agregarDeduccion('D002', isr)\n"
			+ "del(sueldo, isr)";

	@Test
	void calculatesAFortnightReceipt() {
		assertEquals(new BigDecimal("4841.96"), evaluate(NOMINA.replace("DIAS", "$0")));
		// The receipt, then P001, then D002. This is checked before the later evaluate calls
		// append more entries.
		assertEquals(3, entries.size());
		RegistroConcepto sueldo = (RegistroConcepto) entries.get(1);
		assertEquals("P001", sueldo.getConcepto().getClave());
		assertEquals(new BigDecimal("5257.50"), sueldo.getImporteGravado());
		RegistroConcepto isr = (RegistroConcepto) entries.get(2);
		assertEquals(new BigDecimal("415.54"), isr.getImporteExento().add(isr.getImporteGravado()));

		// the daily table scaled to the days paid gives the same tariff
		assertEquals(new BigDecimal("4841.96"), evaluate(NOMINA.replace("DIAS", "$15")));
		// 108.57 × 30 = 3257.10. Next, 100/3 truncated to two places is 33.33, which is above
		// 33.32. Two days apart is 48 hours.
		assertEquals(new BigDecimal("3257.10"), evaluate("round(multiply(uma('Diario'), $30), 2)"));
		assertEquals(Boolean.TRUE, evaluate("gt(truncate(divide($100, $3), 2), newBg('33.32'))"));
		assertEquals(new BigDecimal("48"), evaluate("fechaDiff('hora', $FechaTerminoPeriodo.minusDays(2), $FechaTerminoPeriodo)"));
	}

	@Test
	void refusesFormulasThatBreakTheRules() {
		// A base of zero is refused, and the message says it must be greater than zero.
		IllegalArgumentException base = assertThrows(IllegalArgumentException.class,
				() -> evaluate("tarifaIsr('Quincenal', $0, $0)"));
		assertTrue(base.getMessage().contains("mayor que cero"), base.getMessage());
		// There is no Semanal table, so that periodicity is refused.
		assertThrows(IllegalArgumentException.class, () -> evaluate("tarifaIsr('Semanal', $100, $0)"));
		// the SAT key 038 takes only taxed amounts
		assertEquals(new BigDecimal("100"), evaluate("agregarPercepcion('038', $100, $0)"));
		// With the 100 in the third, exempt argument, key 038 is refused.
		assertThrows(IllegalArgumentException.class, () -> evaluate("agregarPercepcion('038', $0, $100)"));
		// A key missing from the Deduccion catalog fails, and the message names the key.
		RuntimeException unknown = assertThrows(RuntimeException.class, () -> evaluate("agregarDeduccion('D999', $1)"));
		assertTrue(unknown.getMessage().contains("D999"), unknown.getMessage());
		assertThrows(RuntimeException.class, () -> evaluate("sum($1)"));
		// One argument alone fails, and a plain Groovy integer beside $1 is refused as an illegal
		// argument.
		assertThrows(IllegalArgumentException.class, () -> evaluate("sum($1, 2)"));
	}
}
