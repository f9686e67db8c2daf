package com.belnovio.cofac.Aux.payroll.formulas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.util.function.ClosureWrapper;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A payroll formula evaluated with Groovy as the payroll calculation runs it: the binding of
 * createBinding plus the table lookups (ISR tariff, UMA) bound as closures.
 */
class PayrollFormulasTest {

	static IsrRetencionesDto row(String li, String ls, String cuota, String pct) {
		IsrRetencionesDto dto = new IsrRetencionesDto();
		dto.setLimiteInferior(new BigDecimal(li));
		dto.setLimiteSuperior(new BigDecimal(ls));
		dto.setCuotaFija(new BigDecimal(cuota));
		dto.setPorcentajeExcedente(new BigDecimal(pct));
		return dto;
	}

	static Object evaluate(String formula) {
		Map<String, List<IsrRetencionesDto>> isr = new HashMap<>();
		isr.put("Quincenal", List.of(row("0.01", "368.10", "0", "1.92"), row("368.11", "3124.35", "7.05", "6.40"),
				row("3124.36", "5490.75", "183.45", "10.88"), row("5490.76", "6382.80", "441.00", "16.00")));
		isr.put("Diaria", List.of(row("0.01", "24.54", "0", "1.92"), row("24.55", "208.29", "0.47", "6.40"),
				row("208.30", "366.05", "12.23", "10.88"), row("366.06", "425.52", "29.40", "16.00")));
		UmaDto uma = new UmaDto();
		uma.setDiario(new BigDecimal("108.57"));
		Map<String, Object> tables = new HashMap<>();
		tables.put(PayrollFormulas.ISR_RETENCIONES_KEY, isr);
		tables.put(PayrollFormulas.UMA_KEY, uma);
		PayrollFormulas<EntryConsumer> p = new PayrollFormulas<EntryConsumer>(null, tables, new ArrayList<>()) {
		};
		Binding binding = PayrollFormulas.createBinding(LocalDateTime.of(2024, 6, 15, 9, 0));
		binding.setVariable("tarifaIsr", new ClosureWrapper(p::getIsrTariff));
		binding.setVariable("uma", new ClosureWrapper(p::getUma));
		binding.setVariable("$Periodicidad", "Quincenal");
		return new GroovyShell(binding).evaluate(formula);
	}

	static final String ISR = "def sueldo = multiply(newBg('350.50'), $15)\n"
			+ "def t = tarifaIsr($Periodicidad, sueldo, DIAS)\n"
			+ "round(sum(t.cuotaFija, amountOfPercent(del(sueldo, t.limiteInferior), t.porcentajeExcedente)), 2)";

	@Test
	void calculatesTheIsrOfAFortnight() {
		assertEquals(new BigDecimal("415.54"), evaluate(ISR.replace("DIAS", "$0")));
		// the daily table scaled to the days paid gives the same tariff
		assertEquals(new BigDecimal("415.54"), evaluate(ISR.replace("DIAS", "$15")));
		assertEquals(new BigDecimal("3257.10"), evaluate("round(multiply(uma('Diario'), $30), 2)"));
		assertEquals(Boolean.TRUE, evaluate("gt(truncate(divide($100, $3), 2), newBg('33.32'))"));
	}

	@Test
	void refusesFormulasThatBreakTheRules() {
		IllegalArgumentException base = assertThrows(IllegalArgumentException.class,
				() -> evaluate("tarifaIsr('Quincenal', $0, $0)"));
		assertTrue(base.getMessage().contains("mayor que cero"), base.getMessage());
		assertThrows(IllegalArgumentException.class, () -> evaluate("tarifaIsr('Semanal', $100, $0)"));
		assertThrows(RuntimeException.class, () -> evaluate("sum($1)"));
		assertThrows(IllegalArgumentException.class, () -> evaluate("sum($1, 2)"));
	}
}
