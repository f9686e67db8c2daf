/*
 * Builds one company's invoices for today and checks the sales summary report that ReportService2
 * returns for that day. The test saves and stamps two valid invoices and a third that it then
 * cancels. It then asks for the day's period and reads the client, product and agent arrays of the
 * returned JSON. The amounts it expects are subtotals, so the taxes that TestInvoicing puts on
 * each invoice are not part of them. A fresh company is created in its own schema before each test
 * and closed after it.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.report.ReportService2;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reportes > Resumen de Ventas ("### obtenerIngresosVentas") for one day, as the screen asks for it
 * by day: the valid invoices of that day summed by client, by product and by sales agent.
 */
class SalesSummaryTest {

	/**
	 * Recreated for every test, so invoices from one test never reach the report of another.
	 */
	TestInvoicing company;

	@BeforeEach
	void start() {
		// The schema name and first id keep this test's rows apart from the other suites that use
		// TestInvoicing.
		company = new TestInvoicing("t23_resumen", 953_000);
	}

	@AfterEach
	void stop() throws Exception {
		// Closing ends the isolated call on this thread and then closes the data contexts.
		company.close();
	}

	/** An invoice of these lines, saved and stamped. */
	int emitida(Date fecha, PartidaIngresoDto... lineas) {
		// The invoice is saved first and stamped by its returned id, so generarXmlCfdi always
		// works on a stored record.
		List<PartidaIngresoDto> partidas = List.of(lineas);
		int id = company.records.saveIngreso(company.factura(partidas, fecha), partidas, null);
		company.records.generarXmlCfdi(id);
		return id;
	}

	static String ventas(JSONArray rows, int i) {
		// setScale(2) with no rounding mode throws if the amount has more than two nonzero
		// decimals, so an unexpected fraction fails the test instead of being rounded away;
		// toPlainString makes 1750 compare as "1750.00".
		return rows.getJSONObject(i).getBigDecimal("ventas").setScale(2).toPlainString();
	}

	@Test
	void sumsTheDaysValidInvoicesByClientProductAndAgent() {
		Date ahora = new Date();
		emitida(ahora, TestInvoicing.partida("2", "500", "Colegiatura"), TestInvoicing.partida("1", "250", "Inscripción"));
		// Each invoice is one second after the previous one, so the three issue times are distinct
		// and all fall on today.
		emitida(new Date(ahora.getTime() + 1000), TestInvoicing.partida("1", "500", "Colegiatura"));
		// The third invoice (900) is issued and stamped, then cancelled, so the summary must leave
		// it out.
		company.records.cancelIngresoMotivo(emitida(new Date(ahora.getTime() + 2000), TestInvoicing.partida("1", "900", "Colegiatura")), "02", "", true);

		LocalDate hoy = LocalDate.now();
		JSONObject json = company.contexts.spring.getBean(ReportService2.class).getJsonPeriodo(hoy, hoy, false, 2, false, 2, 2, 0);

		// subtotals before taxes; the cancelled invoice is left out
		JSONArray clientes = json.getJSONArray("clientes");
		assertEquals(1, clientes.length());
		// 2×500 + 1×250 from the first invoice plus 1×500 from the second gives 1750; the
		// cancelled 900 is not added.
		assertEquals("1750.00", ventas(clientes, 0));
		JSONArray productos = json.getJSONArray("productos");
		assertEquals(2, productos.length());
		assertEquals("Colegiatura", productos.getJSONObject(0).getString("descripcion"));
		// Colegiatura sums the quantity over both valid invoices, 2 + 1 = 3; compareTo ignores the
		// scale the report returns.
		assertEquals(0, new BigDecimal("3").compareTo(productos.getJSONObject(0).getBigDecimal("cantidad")));
		// 1000 + 500 for Colegiatura, and 250 for Inscripción in the next row.
		assertEquals("1500.00", ventas(productos, 0));
		assertEquals("250.00", ventas(productos, 1));
		JSONArray agentes = json.getJSONArray("agentes");
		assertEquals(1, agentes.length());
		// Only the two valid invoices are counted for the single agent.
		assertEquals(2, agentes.getJSONObject(0).getInt("facturas"));
		assertEquals("1750.00", ventas(agentes, 0));
	}
}
