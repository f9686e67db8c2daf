package com.belnovio.cofac.accounting.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.certs.TestCsd;
import com.belnovio.cofac.accounting.ElectronicAccountingBuilder;
import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;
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

	TestInvoicing company;
	RecordService service;
	ElectronicAccountingBuilder contabilidad;
	int caja;
	int cajaGeneral;
	int ventas;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests4_contabilidad", 895_000);
		service = company.records;
		contabilidad = company.contexts.spring.getBean(ElectronicAccountingBuilder.class);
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
		assertEquals(nombre + ".zip", dto.getNombre());
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(dto.getContenido()))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals(nombre + ".xml", entry.getName());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
		}
	}

	static List<Element> hijos(Element padre) {
		NodeList nodes = padre.getChildNodes();
		return IntStream.range(0, nodes.getLength()).mapToObj(nodes::item)
				.filter(Element.class::isInstance).map(Element.class::cast).toList();
	}

	@Test
	void writesTheSealedChartOfAccountsAndTheTrialBalanceOfAMonth() throws Exception {
		service.savePolizaMovimientos(PolizaManagerTest.poliza(1, LocalDate.of(2024, 3, 15), "1160", "1160"),
				List.of(PolizaManagerTest.movimiento(1, cajaGeneral, "1160", "0"), PolizaManagerTest.movimiento(2, ventas, "0", "1160")));
		String rfc = company.contexts.empresa().configuracionDao().getValue("__004__");

		// March is month 2, counted from 0
		Element catalogo = xml(contabilidad.buildElectronicAccounting(2024, 2, true, true), rfc + "202403CT");
		assertEquals("Catalogo", catalogo.getLocalName());
		assertEquals("03", catalogo.getAttribute("Mes"));
		assertEquals(TestCsd.SERIE, catalogo.getAttribute("noCertificado"));
		assertTrue(catalogo.getAttribute("Sello").length() > 100);
		List<Element> cuentas = hijos(catalogo);
		assertEquals(List.of("101", "101-01", "401"), cuentas.stream().map(c -> c.getAttribute("NumCta")).toList());
		assertEquals("101", cuentas.get(1).getAttribute("SubCtaDe"));
		assertEquals("2", cuentas.get(1).getAttribute("Nivel"));
		assertEquals("A", cuentas.get(2).getAttribute("Natur"));

		Element balanza = xml(contabilidad.buildElectronicAccountingFull(2024, 2, true, false, false, false), rfc + "202403BN");
		assertEquals("N", balanza.getAttribute("TipoEnvio"));
		assertEquals("", balanza.getAttribute("Sello"));
		for (Element cuenta : hijos(balanza)) {
			String saldo = cuenta.getAttribute("NumCta").equals("401") ? "Haber" : "Debe";
			assertEquals("1160.00", cuenta.getAttribute(saldo), cuenta.getAttribute("NumCta"));
			assertEquals("1160.00", cuenta.getAttribute("SaldoFin"), cuenta.getAttribute("NumCta"));
		}
		// the accounts of major, their subaccounts' movements included
		assertEquals(List.of("101", "401"), hijos(balanza).stream().map(c -> c.getAttribute("NumCta")).toList());
	}

	@Test
	void refusesAccountsWithoutGroupingCodeAndMonthsWithoutEntries() {
		// the chart as registered in another month: nothing new to send
		assertNull(contabilidad.buildElectronicAccounting(2024, 2, false, false));
		IllegalArgumentException vacio = assertThrows(IllegalArgumentException.class,
				() -> contabilidad.buildElectronicAccountingFull(2024, 2, true, false, false, false));
		assertEquals("No existe ninguna cuenta de mayor con información", vacio.getMessage());

		var sinCodigo = PolizaManagerTest.cuenta("102", "Bancos", 1, "Deudora", "Activo", true, 0);
		sinCodigo.setCodigoAgrupador(" ");
		service.saveCuentaContable(sinCodigo);
		IllegalArgumentException codigo = assertThrows(IllegalArgumentException.class,
				() -> contabilidad.buildElectronicAccounting(2024, 2, true, false));
		assertEquals("La cuenta '102' no posee el código agrupador del SAT", codigo.getMessage());
	}
}
