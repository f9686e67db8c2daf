/*
 * Creates payroll employees and receipts in a fresh company, stamps them, and reads back the
 * stored XML to check the payroll complement. start stores the text Nuevo León under __014__, the
 * employer registration Y5412345105 with its risk data under __070__, and a Nómina range for serie
 * N with folios 1 to 99, which every receipt draws on. empleado saves an employee with one fiscal
 * address and returns its persona id. recibo passes that id to buildNominaCfdi with fixed dates
 * and totals, and the first element of the returned array is the receipt id that generarXmlCfdi
 * stamps. The four tests cover a plain receipt, a Decenal periodicity, overtime carried by two
 * percepciones, and an employee without a default address.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.cfdi.CfdiMapper;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Comprobantes > Crear CFDI de Nóminas (Importación): each row of the sheet becomes a payroll
 * receipt ("### crearIngresoNomina") for the employee of that number, then it is stamped by the
 * program's stand-in stamper ("### crearIngresoXml"), as NominaStampingTask does.
 */
class NominaImportacionTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("t22_nomina", 941_000);
		company.records.setConfiguracionTexto("__014__", "Nuevo León");
		// the employer registration with its risk class, as Empresa > Configuraciones > IMSS stores it
		company.contexts.empresa().configuracionDao().setJsonObject("__070__",
				new JSONObject().put("Y5412345105", new JSONObject().put("clave_sub", "12").put("clase_riesgo", "2")));
		// Receipts are built with serie N, which this range supplies with folios 1 to 99.
		FoliosCfdiDto folios = new FoliosCfdiDto();
		folios.setCategoria("Nómina");
		folios.setSerie("N");
		folios.setFolioInicial(1);
		folios.setFolioFinal(99);
		company.records.saveFoliosCfdi(folios);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/** An employee as the employee import stores it, with its fiscal address (default or not). */
	int empleado(int numero, boolean domicilioPredeterminado) {
		// Quincenal matches the 15 paid days of recibo.
		return empleado(numero, domicilioPredeterminado, "Quincenal");
	}

	int empleado(int numero, boolean domicilioPredeterminado, String periodicidad) {
		PersonaDto persona = new PersonaDto();
		persona.setNombre("Juan Pérez López");
		// Appending the employee number makes the RFC and the CURP differ per employee.
		persona.setRfc("PELJ900515AB" + numero);
		persona.setCurp("PELJ900515HNLRPN0" + numero);
		persona.setEmpleado(true);
		EmpleadoNominaDto dto = new EmpleadoNominaDto();
		dto.setNombre("Juan");
		dto.setPaterno("Pérez");
		dto.setMaterno("López");
		dto.setNumero(numero);
		dto.setSexo("Hombre");
		dto.setEstadoNacimiento("Nuevo León");
		dto.setFechaNacimiento(LocalDate.of(1990, 5, 15));
		dto.setFechaIngreso(LocalDate.of(2024, 1, 1));
		dto.setRegimenFiscalEmpresa("601/General de Ley Personas Morales");
		dto.setRegimenFiscal("02");
		dto.setTipoContrato("01");
		dto.setRegistroPatronal("Y5412345105");
		dto.setImss("12345678901");
		dto.setPeriodicidad(periodicidad);
		dto.setTablaVacaciones("Vigente en LFT");
		dto.setDiasAguinaldo(15);
		dto.setDiaDescanso("Domingo");
		dto.setZonaEconomica("A");
		// The series value is passed as it stands.
		dto.setCfdiSerie("<Usar Predeterminado>");
		DomicilioFiscalDto domicilio = new DomicilioFiscalDto();
		domicilio.setCodigoPostal("64000");
		domicilio.setPais("México");
		// With false, building a receipt fails with the message checked in the last test.
		domicilio.setPredeterminado(domicilioPredeterminado);
		int id = company.records.saveEmpleadoNomina(dto, persona, new ArrayList<>(List.of(domicilio)));
		// saveEmpleadoNomina returns the employee record's id, and the persona id that recibo
		// needs is looked up from it through CatalogoDao.
		return company.contexts.spring.getBean(CatalogoDao.class).findEmpleadoNomina(FilterBuilders.byId(id)).getPersonaId();
	}

	/** The receipt of a row: a fortnight of 5,000 in salary with 500 of ISR withheld. */
	Object[] recibo(int personaId) {
		// A single taxed salary percepcion of 5000 matches the 5000 of percepciones passed in the
		// totals.
		return recibo(personaId, List.of(percepcion("001", "Sueldos, Salarios Rayas y Jornales", "001", "5000")), List.of());
	}

	static PercepcionDto percepcion(String clave, String descripcion, String satClave, String gravado) {
		PercepcionDto percepcion = new PercepcionDto();
		percepcion.setClave(clave);
		percepcion.setDescripcion(descripcion);
		percepcion.setSatClave(satClave);
		percepcion.setImporteGravado(new BigDecimal(gravado));
		// With the exempt amount at zero, the whole amount is taxed.
		percepcion.setImporteExento(BigDecimal.ZERO);
		return percepcion;
	}

	/** The same receipt with the given percepciones (5,000 in all) and overtime. */
	Object[] recibo(int personaId, List<PercepcionDto> percepciones, List<HoraExtraDto> horasExtras) {
		NominaDto nomina = new NominaDto();
		nomina.setTipo(PayrollTypeCatalog.ordinary.getDescription());
		nomina.setRegistroPatronal("Y5412345105");
		nomina.setFechaPago(LocalDate.of(2024, 6, 15));
		nomina.setFechaInicialPago(LocalDate.of(2024, 6, 1));
		nomina.setFechaFinalPago(LocalDate.of(2024, 6, 15));
		// 1 to 15 June inclusive is 15 days.
		nomina.setDiasPagados(new BigDecimal("15"));
		// the weeks since the hiring date, as the import computes them
		nomina.setAntiguedad(new BigDecimal("23"));
		nomina.setSalarioDiarioIntegrado(new BigDecimal("350"));
		nomina.setSalarioBaseCotizacion(new BigDecimal("350"));
		DeduccionDto isr = new DeduccionDto();
		isr.setClave("002");
		isr.setDescripcion("ISR");
		isr.setSatClave("002");
		isr.setImporteGravado(BigDecimal.ZERO);
		isr.setImporteExento(new BigDecimal("500"));
		// The totals are 5000 in percepciones, 500 in deductions and 4500 net, since 5000 − 500 =
		// 4500.
		return company.records.buildNominaCfdi(personaId, "N", new Date(), "64000", new BigDecimal("5000"), new BigDecimal("500"),
				new BigDecimal("4500"), nomina, percepciones, List.of(isr), List.of(), horasExtras, null, null);
	}

	@Test
	void createsAndStampsThePayrollReceiptOfARow() {
		Object[] creado = recibo(empleado(7, true));
		// The first element of the array holds the receipt id as a Number.
		CrearXmlCfdi timbrado = company.records.generarXmlCfdi(((Number) creado[0]).intValue());
		Comprobante cfdi = (Comprobante) CfdiXml.readCfdi(new String(
				company.contexts.empresa().archivoDao().getArchivoData(timbrado.getXmlId()), StandardCharsets.UTF_8));
		assertEquals("N", cfdi.getTipoDeComprobante());
		// 5000 in percepciones less 500 of ISR leaves 4500.
		assertEquals("4500.00", cfdi.getTotal());
		Nomina12 nomina = cfdi.getComplemento().getNominas().get(0);
		assertEquals("2024-06-15", nomina.getFechaPago());
		assertEquals("2024-06-01", nomina.getFechaInicialPago());
		assertEquals("5000.00", nomina.getTotalPercepciones());
		assertEquals("7", nomina.getReceptor().getNumEmpleado());
		// the seniority attribute, whose name carries a diaeresis, is written and read back
		assertEquals("P5M15D", nomina.getReceptor().getAntiguedad());
	}

	/** Stamps a created receipt and reads back the XML that the program stored. */
	Comprobante timbrar(Object[] creado) {
		CrearXmlCfdi timbrado = company.records.generarXmlCfdi(((Number) creado[0]).intValue());
		return (Comprobante) CfdiXml.readCfdi(new String(
				company.contexts.empresa().archivoDao().getArchivoData(timbrado.getXmlId()), StandardCharsets.UTF_8));
	}

	@Test
	void reportsADecenalEmployeeWithOtherPeriodicity() {
		Comprobante cfdi = timbrar(recibo(empleado(9, true, "Decenal")));
		// The Decenal periodicity is written as 99 in the complement.
		assertEquals("99", cfdi.getComplemento().getNominas().get(0).getReceptor().getPeriodicidadPago());
	}

	@Test
	void importsTheOvertimeOfTwoOvertimePercepciones() {
		HoraExtraDto dobles = new HoraExtraDto();
		dobles.setTipo("Dobles");
		dobles.setDias(1);
		dobles.setHoras(2);
		// One entry of double overtime: one day, two hours, 200.
		dobles.setImporte(new BigDecimal("200"));
		// both overtime percepciones carry the receipt's overtime, as the program writes them
		Comprobante cfdi = timbrar(recibo(empleado(6, true), List.of(
				percepcion("001", "Sueldos, Salarios Rayas y Jornales", "001", "4700"),
				percepcion("019", "Horas extra", "019", "200"),
				percepcion("119", "Horas extra festivo", "019", "100")), List.of(dobles)));
		// Reading the stamped XML back yields one overtime entry with 4 hours, the 2 hours carried
		// by each of the two overtime percepciones, and Dobles comes back as 01.
		FacturacionIngresoDto importado = CfdiMapper.toIngresoDto(cfdi);
		assertEquals(1, importado.getHorasExtras().size());
		assertEquals("01", importado.getHorasExtras().get(0).getTipo());
		assertEquals(4, importado.getHorasExtras().get(0).getHoras());
	}

	@Test
	void refusesAnEmployeeWithoutADefaultAddress() {
		// The employee's only address is not the default, so the receipt is refused before it is
		// built.
		int personaId = empleado(8, false);
		assertEquals("El empleado no tiene domicilios predeterminados o tiene mas de 1",
				assertThrows(IllegalArgumentException.class, () -> recibo(personaId)).getMessage());
	}
}
