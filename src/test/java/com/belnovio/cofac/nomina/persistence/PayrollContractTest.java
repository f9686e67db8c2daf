/*
 * Checks the employment contract generated for a hired employee. open saves a peso currency and a
 * company, then opens an isolated call for that company before fetching the record service.
 * contratar saves an employee with an indefinite contract at 500 a day, and contrato pulls the
 * body text out of the generated .docx. The test hires twice in the same company, once plainly and
 * once as a remote worker, and compares the two bodies.
 */
package com.belnovio.cofac.nomina.persistence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The employment contract the employee catalog generates ("### obtenerContratoNomina"): the run
 * folder's data/global/reportes/ContratoTiempoIndeterminado.docx, or its Distancia variant for a
 * remote worker, filled with the company, the employee and the salary of the hiring.
 */
class PayrollContractTest {

	TestDataContexts contexts;
	RecordService service;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests_contrato", 874_000);
		MonedaDto mxn = new MonedaDto();
		mxn.setCodigo("MXN");
		mxn.setAlias("Pesos");
		mxn.setEnteros("PESOS");
		mxn.setDecimales("M.N.");
		// Two decimals give the 500.00 that the salary assertion expects. The enteros and
		// decimales texts reappear as PESOS and M.N. in the amount written out in words.
		mxn.setNoDecimales(2);
		mxn.setVariacion(new BigDecimal("35"));
		contexts.globalService().saveMoneda(mxn);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("CONTRATOS");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		// The company saved here is the one whose name and RFC the contract must carry. The
		// service is fetched only after the isolated call is opened for that company.
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		service = contexts.recordService();
	}

	@AfterEach
	void close() throws Exception {
		// The isolated call is ended before the contexts are closed, which reverses the order in
		// which open set them up.
		contexts.appContext().endIsolatedCall();
		contexts.close();
	}

	/** An employee hired for an indefinite time on a salary of 500 a day, as the employee screens save it. */
	int contratar(int numero, String extra) {
		PersonaDto persona = new PersonaDto();
		persona.setNombre("Ana López Ruiz " + numero);
		persona.setRfc("LORA800101" + (100 + numero));
		persona.setEmpleado(true);
		DomicilioFiscalDto domicilio = new DomicilioFiscalDto();
		domicilio.setCalle("Hidalgo");
		domicilio.setCodigoPostal("64000");
		domicilio.setPais("México");
		domicilio.setPredeterminado(true);
		EmpleadoNominaDto dto = new EmpleadoNominaDto();
		dto.setNombre("Ana");
		dto.setPaterno("López");
		dto.setMaterno("Ruiz");
		dto.setNumero(numero);
		dto.setSexo("Mujer");
		dto.setEstadoNacimiento("Nuevo León");
		dto.setFechaNacimiento(LocalDate.of(1980, 1, 1));
		dto.setFechaIngreso(LocalDate.of(2024, 1, 1));
		dto.setRegimenFiscalEmpresa("601");
		dto.setRegimenFiscal("02");
		dto.setTipoContrato("01");
		dto.setPuesto("Maestra");
		dto.setPeriodicidad("Quincenal");
		dto.setTablaVacaciones("Vigente en LFT");
		dto.setDiasAguinaldo(15);
		dto.setDiaDescanso("Domingo");
		dto.setZonaEconomica("B");
		dto.setSindicalizado(false);
		dto.setCalculoAnual(false);
		dto.setCalcularSubsidio(false);
		dto.setMinistroCulto(false);
		// A null extra yields the plain contract. An extra of {"trabajador_a_distancia": true}
		// yields the variant containing TELETRABAJO, as the last assertion of the test shows.
		dto.setExtra(extra);
		int id = service.saveEmpleadoNomina(dto, persona, List.of(domicilio));
		// The contract row supplies the salary the document prints: a daily 500, a factor of
		// 1.0493, and 524.65 (500 × 1.0493) as both integrated and contribution salary.
		service.saveContratoNomina(id, LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 1), 15, "Vigente en LFT",
				new BigDecimal("500"), new BigDecimal("1.0493"), new BigDecimal("524.65"), new BigDecimal("524.65"), "Fijo",
				"Quincenal", BigDecimal.ZERO, 0, BigDecimal.ZERO);
		return id;
	}

	/** The text of the contract's body. */
	String contrato(int empleadoId) throws IOException {
		byte[] docx = contexts.spring.getBean(ReportService2.class).getArchivoBytes(empleadoId, null);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
			// Walks the zip entries in order and returns the first one named word/document.xml,
			// decoded as UTF-8. The stream is closed both on return and when the scan runs out.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals("word/document.xml")) {
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		// Reached only when the archive has no body part, so a malformed document fails with a
		// message instead of returning null.
		throw new AssertionError("sin word/document.xml");
	}

	@Test
	void fillsTheContractOfAnEmployee() throws IOException {
		String contrato = contrato(contratar(1, null));
		assertTrue(contrato.contains("por una parte, Escuela Kemper Urgate, con RFC EKU9003173C9"), contrato);
		assertTrue(contrato.contains("y por la otra, Ana López Ruiz 1,"), contrato);
		assertTrue(contrato.contains("con el puesto de Maestra"), contrato);
		// The amount is printed with two decimals and spelled out using the currency words saved
		// in open.
		assertTrue(contrato.contains("salario diario de $ 500.00 (QUINIENTOS PESOS 00/100 M.N.)"), contrato);
		assertFalse(contrato.contains("TELETRABAJO"), contrato);
		// No leftover ${ marker means every placeholder in the template was filled.
		assertFalse(contrato.contains("${"), contrato);

		// Number 2 gives the second hire its own name and RFC suffix (102).
		assertTrue(contrato(contratar(2, "{\"trabajador_a_distancia\": true}")).contains("TELETRABAJO"));
	}
}
