/*
 * Builds a March 2024 ledger and checks the figures that the company's report generator produces
 * for the Balance General and auxiliary accounts reports. A third test checks a second import of
 * SAT grouping codes. Setup creates an asset tree four levels deep plus capital, income and
 * expense accounts, keeping each saved DTO by number so that pólizas and child accounts can refer
 * to it. It then records four two-line entries. The expected amounts follow from those entries:
 * banks 100000 − 20000 + 5000 = 85000, fixed assets 20000 − 500 = 19500, and a year's profit of
 * 5000 − 500 = 4500.
 */
package com.belnovio.cofac.accounting.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.accounting.AccountingReportGenerator;
import com.belnovio.cofac.catalog.CodigoAgrupadorCatalog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.jasper.BalanceGeneralColumn;
import com.belnovio.cofac.jasper.BalanceGeneralGrupo;
import com.belnovio.cofac.jasper.MovimientoAuxiliar;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CofacCatalogSync;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The accounting reports of the Reportes menu on a month of journal entries, with the data the
 * report screens ask the company's report generator for (Balance General, Movimientos de Cuentas
 * Auxiliares), and the SAT grouping codes imported from a file as SAT » Catálogo de Códigos
 * Agrupadores imports them.
 */
class ReportesContabilidadTest {

	TestDataContexts contexts;
	RecordService service;
	AccountingReportGenerator reportes;
	/**
	 * Saved accounts by number, each with its id set; cuenta() and poliza() look accounts up here.
	 */
	Map<String, CuentaContableDto> cuentas = new HashMap<>();

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("t25_reportes", 970_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("CONTA");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		service = contexts.recordService();
		reportes = contexts.empresa().reporteContabilidadDao();
		// Parents must be saved before their children, because cuenta() reads the parent's id from
		// this map; the mayor accounts sit at level 3 under the two asset groups.
		cuenta("100", "Activo", 1, "Deudora", "Activo", false, null);
		cuenta("100-01", "Activo circulante", 2, "Deudora", "Activo", false, "100");
		cuenta("102", "Bancos", 3, "Deudora", "Activo", true, "100-01");
		cuenta("102-01", "Banco Uno", 4, "Deudora", "Activo", false, "102");
		cuenta("100-02", "Activo fijo", 2, "Deudora", "Activo", false, "100");
		cuenta("156", "Equipo de cómputo", 3, "Deudora", "Activo", true, "100-02");
		cuenta("171", "Depreciación acumulada", 3, "Acreedora", "Activo", true, "100-02");
		cuenta("301", "Capital social", 1, "Acreedora", "Capital", true, null);
		cuenta("401", "Ingresos", 1, "Acreedora", "Resultados", true, null);
		cuenta("613", "Depreciación contable", 1, "Deudora", "Resultados", true, null);
		// Capital into the bank, equipment paid from the bank, income into the bank, and
		// depreciation charged to 613 against 171.
		poliza(1, "102-01", "301", "100000");
		poliza(2, "156", "102-01", "20000");
		poliza(3, "102-01", "401", "5000");
		poliza(4, "613", "171", "500");
	}

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/**
	 * Saves the account and stores the DTO with its new id. A null parent becomes 0, and an
	 * unknown parent number makes cuentas.get return null, so the call fails.
	 */
	void cuenta(String numero, String nombre, int nivel, String naturaleza, String tipo, boolean mayor, String padre) {
		CuentaContableDto dto = PolizaManagerTest.cuenta(numero, nombre, nivel, naturaleza, tipo, mayor,
				padre == null ? 0 : cuentas.get(padre).getId());
		dto.setId(service.saveCuentaContable(dto));
		cuentas.put(numero, dto);
	}

	/** A March 2024 entry charging one account and crediting another with the same amount. */
	void poliza(int numero, String cargo, String abono, String importe) {
		// Both totals and both lines carry the same amount, so every entry balances.
		service.savePolizaMovimientos(PolizaManagerTest.poliza(numero, LocalDate.of(2024, 3, 10), importe, importe),
				List.of(PolizaManagerTest.movimiento(1, cuentas.get(cargo).getId(), importe, "0"),
						PolizaManagerTest.movimiento(2, cuentas.get(abono).getId(), "0", importe)));
	}

	static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so 85000 matches 85000.00; the supplier builds the message only
		// when the check fails.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	@Test
	@SuppressWarnings("unchecked")
	void balanceSheetGroupsSubtractTheAccountsOfTheOtherNature() {
		// March (month 2 counted from 0) with the result of the year, all accounts
		Map<String, Object> balance = reportes.buildSummaryData(2024, 2, 1, 1);
		// The first asset column holds the groups under 100, named after its level-2 accounts.
		BalanceGeneralColumn activo = ((List<BalanceGeneralColumn>) balance.get("activos")).get(0);
		List<BalanceGeneralGrupo> grupos = activo.getGrupos();
		assertEquals(List.of("Activo circulante", "Activo fijo"), grupos.stream().map(BalanceGeneralGrupo::getNombre).toList());
		assertAmount("85000", grupos.get(0).getTotal());
		// 171 is Acreedora inside a Deudora group, so its 500 is subtracted: 20000 − 500 = 19500.
		assertAmount("19500", grupos.get(1).getTotal());
		assertAmount("104500", (BigDecimal) balance.get("sumaActivo"));
		// capital 100000 and the year's profit 4500
		assertAmount("104500", (BigDecimal) balance.get("sumaPasivoCapital"));
		// No warnings, with 104500 on each side.
		assertEquals(List.of(), balance.get("avisos"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void subsidiaryAccountsTotalsFollowTheNatureOfTheParent() {
		// Rebuilds the account tree by hand: one node per account, then each account with a parent
		// id attached to its parent's node; accounts with 0 stay roots.
		Map<Integer, CuentaContableTreeDto> nodos = new HashMap<>();
		cuentas.values().forEach(c -> nodos.put(c.getId(), CuentaContableTreeDto.toNormal(c)));
		cuentas.values().stream().filter(c -> c.getSubcuentaDeId() > 0)
				.forEach(c -> nodos.get(c.getSubcuentaDeId()).agregarHijo(nodos.get(c.getId())));
		// Start of March to start of April in the system zone, the same zone used for the pólizas'
		// dates.
		Date desde = Date.from(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
		Date hasta = Date.from(LocalDate.of(2024, 4, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());

		// Only the tree under 100 is passed, so 301, 401 and 613 stay out of these totals.
		Map<String, Object> auxiliares = reportes.buildAccountTreeData(desde, hasta, 1,
				List.of(nodos.get(cuentas.get("100").getId())));
		Map<String, BigDecimal> totales = new HashMap<>();
		for (MovimientoAuxiliar fila : (List<MovimientoAuxiliar>) auxiliares.get("movs")) {
			// Rows of tipo 4 are the ones whose descriptions are the "Total …:" keys read below;
			// all other rows are skipped.
			if (fila.getTipo() == 4) {
				totales.put(fila.getDescripcion1(), fila.getSaldoActual());
			}
		}
		// equipment 20000 less its depreciation 500
		assertAmount("19500", totales.get("Total Activo fijo:"));
		// 85000 in banks plus 19500 of fixed assets.
		assertAmount("104500", totales.get("Total Activo:"));
	}

	@Test
	void groupingCodesImportedAgainUpdateAndAddCodes() {
		CodigoAgrupadorCatalog catalogo = new CodigoAgrupadorCatalog(contexts.globalService());
		// Each record reads level|code|name|parent, as the assertions on 102.02 bear out; the
		// lambda discards whatever the import passes to it.
		CofacCatalogSync.importCatalogRecords(List.of("0|100|Activo|", "1|102|Bancos|100", "2|102.01|Bancos nacionales|102"),
				catalogo, m -> { });
		// the second file renames a code and brings a new one
		CofacCatalogSync.importCatalogRecords(List.of("0|100|Activo|", "1|102|Bancos e inversiones|100",
				"2|102.01|Bancos nacionales|102", "2|102.02|Bancos extranjeros|102"), catalogo, m -> { });
		Map<String, CodigoAgrupadorSatDto> codigos = catalogo.loadIndex();
		// Four codes, not seven: the second import updated 100, 102 and 102.01 in place and added
		// only 102.02.
		assertEquals(4, codigos.size());
		assertEquals("Bancos e inversiones", codigos.get("102").getNombre());
		assertEquals("102", codigos.get("102.02").getSubcuentaDe());
		assertEquals(2, codigos.get("102.02").getNivel());
	}
}
