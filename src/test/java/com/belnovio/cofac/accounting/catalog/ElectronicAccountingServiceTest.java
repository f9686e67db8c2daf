/*
 * Builds a month's electronic accounting output through the builder bean on a test company and
 * checks the XML inside each zip. The test company has a small chart: 101, its subaccount 101-01,
 * and 401. Each test records journal entries through the RecordService and asks the builder for
 * the chart or the trial balance of a month counted from 0. xml() unpacks the result and also
 * checks the zip and entry names, and hijos() lists the accounts in document order. Setup and
 * teardown give every test a fresh company, so entries never carry over between tests.
 */
package com.belnovio.cofac.accounting.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.certs.TestCsd;
import com.belnovio.cofac.accounting.ElectronicAccountingBuilder;
import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.cofac.report.RecordService;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The electronic accounting files of a month as the electronic accounting screen generates them
 * (the ElectronicAccountingBuilder bean): the chart of accounts (CT) with the SAT grouping codes
 * and the trial balance (BN) of the month's journal entries, each zipped under the RFC, year and
 * month, and sealed with the company's CSD when asked.
 */
class ElectronicAccountingServiceTest {

	/**
	 * Holds the test company's contexts and records service; closed after every test by stop().
	 */
	TestInvoicing company;
	RecordService service;
	ElectronicAccountingBuilder contabilidad;
	/**
	 * Ids returned by saveCuentaContable, used both as parent ids and as the accounts of movement
	 * lines.
	 */
	int caja;
	int cajaGeneral;
	int ventas;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests4_contabilidad", 895_000);
		service = company.records;
		contabilidad = company.contexts.spring.getBean(ElectronicAccountingBuilder.class);
		// Parents are saved first because 101-01 takes caja's id as its parent; 0 marks an account
		// with no parent.
		caja = service.saveCuentaContable(PolizaManagerTest.cuenta("101", "Caja", 1, "Deudora", "Activo", true, 0));
		cajaGeneral = service.saveCuentaContable(PolizaManagerTest.cuenta("101-01", "Caja general", 2, "Deudora", "Activo", false, caja));
		ventas = service.saveCuentaContable(PolizaManagerTest.cuenta("401", "Ventas", 1, "Acreedora", "Resultados", true, 0));
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/** The zip's single XML document, and its name. */
	static Element xml(ContabilidadElectronicaDto dto, String nombre) throws Exception {
		// Fails before any bytes are read when the DTO's name is not the expected one with .zip
		// appended.
		assertEquals(nombre + ".zip", dto.getNombre());
		// Only the first entry is read; an empty zip would make getNextEntry return null and fail
		// on getName.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(dto.getContenido()))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals(nombre + ".xml", entry.getName());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets the tests compare getLocalName with the bare element name,
			// whatever prefix the document uses.
			factory.setNamespaceAware(true);
			// readAllBytes stops at the end of the current zip entry, so only that entry's XML is
			// parsed and its root element returned.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
		}
	}

	static List<Element> hijos(Element padre) {
		// getChildNodes also returns the whitespace text between elements, hence the filter to
		// Element; the list keeps document order, which the list comparisons rely on.
		NodeList nodes = padre.getChildNodes();
		return IntStream.range(0, nodes.getLength()).mapToObj(nodes::item)
				.filter(Element.class::isInstance).map(Element.class::cast).toList();
	}

	@Test
	void writesTheSealedChartOfAccountsAndTheTrialBalanceOfAMonth() throws Exception {
		// One balanced March entry: 1160 charged to 101-01 and credited to 401, with the póliza
		// totals equal to the line sums.
		service.savePolizaMovimientos(PolizaManagerTest.poliza(1, LocalDate.of(2024, 3, 15), "1160", "1160"),
				List.of(PolizaManagerTest.movimiento(1, cajaGeneral, "1160", "0"), PolizaManagerTest.movimiento(2, ventas, "0", "1160")));
		// Read from the company configuration and used only as the prefix of the expected file
		// names, followed by year, two-digit month counted from 1, and CT or BN.
		String rfc = company.contexts.empresa().configuracionDao().getValue("__004__");

		// March is month 2, counted from 0
		Element catalogo = xml(contabilidad.buildElectronicAccounting(2024, 2, true, true), rfc + "202403CT");
		// The month argument 2 comes back as Mes 03, and the expected name carries 202403: both
		// count the month from 1.
		assertEquals("Catalogo", catalogo.getLocalName());
		assertEquals("03", catalogo.getAttribute("Mes"));
		// These arguments give a sealed chart, so the certificate number is the test CSD's serial
		// and the seal is present; the seal is checked only by length.
		assertEquals(TestCsd.SERIE, catalogo.getAttribute("noCertificado"));
		assertTrue(catalogo.getAttribute("Sello").length() > 100);
		List<Element> cuentas = hijos(catalogo);
		// Accounts follow in the order 101, 101-01, 401, so index 1 is the subaccount and index 2
		// is 401.
		assertEquals(List.of("101", "101-01", "401"), cuentas.stream().map(c -> c.getAttribute("NumCta")).toList());
		assertEquals("101", cuentas.get(1).getAttribute("SubCtaDe"));
		assertEquals("2", cuentas.get(1).getAttribute("Nivel"));
		// 401 was saved with Acreedora nature and is written as A.
		assertEquals("A", cuentas.get(2).getAttribute("Natur"));

		// The trial balance of the same month, built without a seal; N is the TipoEnvio these
		// arguments yield.
		Element balanza = xml(contabilidad.buildElectronicAccountingFull(2024, 2, true, false, false, false), rfc + "202403BN");
		assertEquals("N", balanza.getAttribute("TipoEnvio"));
		// getAttribute returns an empty string for a missing attribute too, so this holds whether
		// Sello is absent or written empty.
		assertEquals("", balanza.getAttribute("Sello"));
		for (Element cuenta : hijos(balanza)) {
			// 401 is the only credited account; 101-01 is charged directly and 101 through its
			// subaccount, so each shows 1160.00 on its side and as SaldoFin, with two decimals
			// although the entry was saved as 1160.
			String saldo = cuenta.getAttribute("NumCta").equals("401") ? "Haber" : "Debe";
			// The third argument puts the account number into the failure message.
			assertEquals("1160.00", cuenta.getAttribute(saldo), cuenta.getAttribute("NumCta"));
			assertEquals("1160.00", cuenta.getAttribute("SaldoFin"), cuenta.getAttribute("NumCta"));
		}
		// the accounts of major, their subaccounts' movements included, and their first-level subaccounts
		assertEquals(List.of("101", "101-01", "401"), hijos(balanza).stream().map(c -> c.getAttribute("NumCta")).toList());
	}

	@Test
	@SuppressWarnings("unchecked")
	void theTrialBalanceListsTheCatalogNumbersWithTheAmountsOfTheTrialBalanceReport() throws Exception {
		int bancos = service.saveCuentaContable(PolizaManagerTest.cuenta("102-00-000", "Bancos", 1, "Deudora", "Activo", true, 0));
		int bancoUno = service.saveCuentaContable(PolizaManagerTest.cuenta("102-01-000", "Banco Uno", 2, "Deudora", "Activo", false, bancos));
		int bancoDos = service.saveCuentaContable(PolizaManagerTest.cuenta("102-02-000", "Banco Dos", 2, "Deudora", "Activo", false, bancos));
		int clientes = service.saveCuentaContable(PolizaManagerTest.cuenta("105-00-000", "Clientes", 1, "Deudora", "Activo", true, 0));
		int cliente = service.saveCuentaContable(PolizaManagerTest.cuenta("105-01-000", "Cliente Uno", 2, "Deudora", "Activo", false, clientes));
		int orden = service.saveCuentaContable(PolizaManagerTest.cuenta("801-00-000", "Mercancía en consignación", 1, "Deudora", "Orden", true, 0));
		int ordenAcreedora = service.saveCuentaContable(PolizaManagerTest.cuenta("802-00-000", "Consignantes", 1, "Acreedora", "Orden", true, 0));
		service.savePolizaMovimientos(PolizaManagerTest.poliza(1, LocalDate.of(2024, 11, 20), "5000", "5000"),
				List.of(PolizaManagerTest.movimiento(1, bancoUno, "5000", "0"), PolizaManagerTest.movimiento(2, ventas, "0", "5000")));
		service.savePolizaMovimientos(PolizaManagerTest.poliza(2, LocalDate.of(2024, 12, 5), "1160", "1160"),
				List.of(PolizaManagerTest.movimiento(1, cliente, "1160", "0"), PolizaManagerTest.movimiento(2, ventas, "0", "1160")));
		service.savePolizaMovimientos(PolizaManagerTest.poliza(3, LocalDate.of(2024, 12, 12), "1160", "1160"),
				List.of(PolizaManagerTest.movimiento(1, bancoUno, "1000", "0"), PolizaManagerTest.movimiento(2, bancoDos, "160", "0"),
						PolizaManagerTest.movimiento(3, cliente, "0", "1160")));
		service.savePolizaMovimientos(PolizaManagerTest.poliza(4, LocalDate.of(2024, 12, 20), "300", "300"),
				List.of(PolizaManagerTest.movimiento(1, orden, "300", "0"), PolizaManagerTest.movimiento(2, ordenAcreedora, "0", "300")));
		String rfc = company.contexts.empresa().configuracionDao().getValue("__004__");
		var reportes = company.contexts.empresa().reporteContabilidadDao();

		Element balanza = xml(contabilidad.buildElectronicAccountingFull(2024, 11, true, false, false, false), rfc + "202412BN");
		List<List<String>> filas = hijos(balanza).stream().map(c -> List.of(c.getAttribute("NumCta"), c.getAttribute("SaldoIni"),
				c.getAttribute("Debe"), c.getAttribute("Haber"), c.getAttribute("SaldoFin"))).toList();
		// Reportes » Balanza de Comprobación of December, mayor accounts and their subaccounts, without the Orden ones
		List<List<String>> reporte = ((List<CuentaBalanzaComprobacion>) reportes.buildTrialBalanceData(2024, 11, 11, 1, 3, 5).get("movs"))
				.stream().filter(c -> !c.getCuenta().startsWith("80")).map(c -> List.of(c.getCuenta(), c.getSaldoInicial().setScale(2).toPlainString(),
						c.getCargos().setScale(2).toPlainString(), c.getAbonos().setScale(2).toPlainString(), c.getSaldoActual().setScale(2).toPlainString()))
				.toList();
		assertEquals(reporte, filas);
		assertEquals(List.of("102-00-000", "102-01-000", "102-02-000", "105-00-000", "105-01-000", "401"),
				filas.stream().map(f -> f.get(0)).toList());
		// the SAT Balanza de Comprobación still gives the grouping codes
		assertEquals(List.of("102", "105", "401", "801", "802"), ((List<CuentaBalanzaComprobacion>) reportes
				.buildBalanceSheetData(2024, 11, 11, 1, 2, 5).get("movs")).stream().map(CuentaBalanzaComprobacion::getCuenta).toList());
	}

	@Test
	void refusesAccountsWithoutGroupingCodeAndMonthsWithoutEntries() {
		// the chart as registered in another month: nothing new to send
		assertNull(contabilidad.buildElectronicAccounting(2024, 2, false, false));
		// With no entries in March the trial balance has no mayor account to list and is refused
		// instead of being written empty.
		IllegalArgumentException vacio = assertThrows(IllegalArgumentException.class,
				() -> contabilidad.buildElectronicAccountingFull(2024, 2, true, false, false, false));
		assertEquals("No existe ninguna cuenta de mayor con información", vacio.getMessage());

		// A grouping code of a single space counts as missing; the chart is refused and the
		// message names 102, even though 101 and 401 have codes.
		var sinCodigo = PolizaManagerTest.cuenta("102", "Bancos", 1, "Deudora", "Activo", true, 0);
		sinCodigo.setCodigoAgrupador(" ");
		service.saveCuentaContable(sinCodigo);
		IllegalArgumentException codigo = assertThrows(IllegalArgumentException.class,
				() -> contabilidad.buildElectronicAccounting(2024, 2, true, false));
		assertEquals("La cuenta '102' no posee el código agrupador del SAT", codigo.getMessage());
	}
}
