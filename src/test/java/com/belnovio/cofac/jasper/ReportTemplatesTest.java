/*
 * Builds a small company inside an isolated call, saves accounts and a balanced póliza through
 * RecordService, then fills three reports through ReportService2 and checks each two ways. The
 * first check is on the strings the filled pages carry, gathered by texts and collect. The second
 * is a PDF export checked by assertPdf. open must run before any helper, since cuenta and the
 * tests use the service and reports it sets, and close ends the isolated call before closing the
 * contexts. Amounts are compared as DecimalFormat text, so they follow the default locale's
 * separators.
 */
package com.belnovio.cofac.jasper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasGrupoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Printing from the run folder's templates (data/global/reportes/NAME.jrxml), which
 * JasperTemplateLoader compiles and ReportFillerBase fills with the job's parameters: the pólizas
 * and the trial balance of the accounting reports (ReportService2 "### obtenerPolizas" and
 * "### obtenerReportesDeContabilidad") and the sales summary with its chart ("### obtenerVentas"),
 * each saved as PDF the way the report viewer saves it.
 */
public class ReportTemplatesTest {

	/**
	 * Test database and Spring contexts, rebuilt for every test by open and released by close.
	 */
	TestDataContexts contexts;
	RecordService service;
	ReportService2 reports;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests_jrxml", 877_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("REPORTES");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		// The company is saved with its flag set and its id opens the isolated call, so every
		// later RecordService and ReportService2 call works on this company; its alias is the
		// REPORTES that the sales summary must print.
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		service = contexts.recordService();
		reports = contexts.spring.getBean(ReportService2.class);
	}

	@AfterEach
	void close() throws Exception {
		// Ends the call before closing the contexts, the reverse of the order open set them up in.
		contexts.appContext().endIsolatedCall();
		contexts.close();
	}

	/**
	 * Saves an account and returns its id; padre is the parent account id, 0 for a top-level one
	 * as the tests use it. The grouping code is the number's first three characters, so 101-01
	 * gets 101, and a number shorter than three characters throws StringIndexOutOfBoundsException.
	 */
	int cuenta(String numero, String nombre, int nivel, String naturaleza, String tipo, boolean mayor, int padre) {
		CuentaContableDto dto = new CuentaContableDto();
		dto.setCuenta(numero);
		dto.setNombre(nombre);
		dto.setNivel(nivel);
		dto.setNaturaleza(naturaleza);
		dto.setTipo(tipo);
		dto.setMayor(mayor);
		dto.setSubcuentaDeId(padre);
		dto.setRegistro(new Date());
		dto.setCodigoAgrupador(numero.substring(0, 3));
		dto.setCodigoAgrupadorNombre(nombre);
		return service.saveCuentaContable(dto);
	}

	/**
	 * Amounts arrive as strings so the BigDecimal keeps them exact; concept and reference are
	 * fixed, which is why the póliza print is searched for Venta mostrador.
	 */
	public static PolizaMovimientoDto movimiento(int numero, int cuentaId, String cargo, String abono) {
		PolizaMovimientoDto dto = new PolizaMovimientoDto();
		dto.setNumero(numero);
		dto.setCuentaContableId(cuentaId);
		dto.setCargo(new BigDecimal(cargo));
		dto.setAbono(new BigDecimal(abono));
		dto.setConcepto("Venta mostrador");
		dto.setReferencia("T-15");
		return dto;
	}

	static Date date(int year, int month, int day) {
		// Midnight in the system zone, so a range built from these covers whole days, e.g. the
		// first of March up to the first of April for the March pólizas.
		return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** Every text the filled pages show, frames and list rows included. */
	public static List<String> texts(JasperPrint print) {
		List<String> texts = new ArrayList<>();
		for (JRPrintPage page : print.getPages()) {
			collect(page.getElements(), texts);
		}
		return texts;
	}

	/**
	 * Walks frames depth-first so texts nested in them come out in page order; only text elements
	 * add a string, and images and other elements are passed over.
	 */
	static void collect(List<JRPrintElement> elements, List<String> texts) {
		for (JRPrintElement element : elements) {
			if (element instanceof JRPrintFrame) {
				collect(((JRPrintFrame) element).getElements(), texts);
			} else if (element instanceof JRPrintText) {
				texts.add(((JRPrintText) element).getFullText());
			}
		}
	}

	static void assertPdf(JasperPrint print) throws Exception {
		// Checked first because an empty print would still export to a PDF.
		assertFalse(print.getPages().isEmpty());
		byte[] pdf = JasperExportManager.exportReportToPdf(print);
		// The first five bytes read as ISO-8859-1 must be the PDF header, and the size must pass
		// 1000 bytes; the length is only built into a message if the assertion fails.
		assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-") && pdf.length > 1000, () -> pdf.length + " bytes");
	}

	@Test
	void printsThePolizasAndTheTrialBalance() throws Exception {
		// A level-1 major account with one level-2 child, plus a second level-1 account of the
		// other nature, so the trial balance has both levels and both natures.
		int caja = cuenta("101", "Caja", 1, "Deudora", "Activo", true, 0);
		int cajaGeneral = cuenta("101-01", "Caja general", 2, "Deudora", "Activo", false, caja);
		int ventas = cuenta("401", "Ventas", 1, "Acreedora", "Resultados", true, 0);
		PolizaDto poliza = new PolizaDto();
		poliza.setEjercicio(2024);
		poliza.setPeriodo(3);
		poliza.setFecha(date(2024, 3, 15));
		poliza.setTipo(1);
		poliza.setNumero(7);
		poliza.setConcepto("Venta de contado");
		poliza.setTotalCargo(new BigDecimal("1160"));
		poliza.setTotalAbono(new BigDecimal("1160"));
		// One cargo line and one abono line of 1160 each, matching the totals set above so the
		// póliza balances.
		service.savePolizaMovimientos(poliza, List.of(movimiento(1, cajaGeneral, "1160", "0"), movimiento(2, ventas, "0", "1160")));
		// The amount as the reports should print it, e.g. 1,160.00 under an English default
		// locale.
		String importe = new DecimalFormat("#,##0.00").format(1160);

		// Pólizas dated from the first of March up to the first of April; the póliza dated the
		// fifteenth falls inside.
		JasperPrint polizas = reports.printFechas(date(2024, 3, 1), date(2024, 4, 1), false);
		List<String> texts = texts(polizas);
		assertTrue(texts.contains("Escuela Kemper Urgate") && texts.contains("Caja general") && texts.contains("Venta mostrador"), texts::toString);
		// each line's amount, the póliza's sums and the total of the pólizas
		assertTrue(texts.stream().filter(importe::equals).count() >= 6, texts::toString);
		assertTrue(texts.stream().anyMatch(t -> t.contains("Venta de contado")), texts::toString);
		assertPdf(polizas);

		// March (months counted from 0), accounts at every level, every account
		Map<String, Object> balanza = new HashMap<>(Map.of("reporte", "BalanzaComprobacion", "ejercicio", 2024, "mesDesde", 2,
				"mesHasta", 2, "tipoPol", 1, "aNivel", 1, "tipoMov", 1));
		// Map.of is immutable, so the parameters sit in a HashMap copy; the same map fills the
		// report a second time for the PDF check.
		texts = texts(reports.printMapReport(balanza));
		assertTrue(texts.containsAll(List.of("101", "Caja", "101-01", "Caja general", "401", "Ventas", "Totales")), texts::toString);
		assertTrue(texts.stream().filter(importe::equals).count() >= 4, texts::toString);
		assertFalse(texts.stream().anyMatch(t -> t.startsWith("Error")), texts::toString);
		assertPdf(reports.printMapReport(balanza));
	}

	@Test
	void printsTheSalesSummaryWithItsChart() throws Exception {
		List<ReporteVentasGrupoDto> grupos = new ArrayList<>();
		// Nine monthly groups worth 100, 200 up to 900, which sum to 4,500 for the total checked
		// below.
		for (int mes = 1; mes <= 9; mes++) {
			grupos.add(new ReporteVentasGrupoDto("Mes " + mes, "M" + mes, date(2024, mes, 1), date(2024, mes, 28), BigDecimal.ONE,
					new BigDecimal(100 * mes)));
		}
		JasperPrint print = reports.printVentas(new ReporteVentasInfoDto("Ventas por mes", "2024", grupos, List.of(), Map.of()));
		List<String> texts = texts(print);
		// eight groups a row, so the ninth opens a second one
		assertTrue(texts.containsAll(List.of("REPORTES", "Ventas por mes", "Mes 1", "Mes 8", "Mes 9")), texts::toString);
		assertTrue(texts.contains("Total: " + new DecimalFormat("#,##0.00").format(4500)), texts::toString);
		// Only the first page's top-level elements are searched, so the chart image must sit there
		// and not inside a frame.
		assertTrue(print.getPages().get(0).getElements().stream().anyMatch(JRPrintImage.class::isInstance));
		assertPdf(print);
	}
}
