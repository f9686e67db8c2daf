/*
 * Exercises the catalog save, edit, deactivate and query calls against a test data context that is
 * opened before each test for a newly saved company and closed after it. Each test writes through
 * RecordService or the global DataAccess, then reads back through CatalogoDao or the same
 * DataAccess to check what a screen would list or count. Duplicate or invalid entries are expected
 * to throw IllegalArgumentException. The last three tests call CurpGenerator directly, and their
 * expected CURPs show that its month argument is counted from zero.
 */
package com.belnovio.cofac.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CurpGenerator;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.DefaultPojoTableModel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.model.PojoColumn;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Catalog screens through the calls their dialogs and panels make: a company's product attributes
 * and their groups, its trailers (Remolques y Semirremolques), operators with their addresses and
 * locations (Ubicaciones), its assimilated employees, and the exchange rates and payroll concepts under
 * Global.
 */
class CatalogScreensTest {

	/**
	 * Created in open and closed in close around every test.
	 */
	TestDataContexts contexts;
	RecordService records;
	CatalogoDao queries;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("t26_catalogos", 982_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("Catalogos");
		empresa.setRfc("AAA010101AAA");
		empresa.setNombre("Catálogos SA");
		// The company is saved through the global service first, because startIsolatedCall takes
		// its id; close ends this call.
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		records = contexts.recordService();
		queries = contexts.spring.getBean(CatalogoDao.class);
	}

	@AfterEach
	void close() throws Exception {
		// endIsolatedCall runs before contexts.close, and the finally still closes the contexts if
		// ending the call throws.
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/**
	 * Builds an attribute whose valores is a JSON object mapping each value name to a number. Id 0
	 * is passed for a new attribute, and the id returned by the save is passed for an edit.
	 */
	AtributoProductoDto attribute(int id, String nombre, String valores) {
		AtributoProductoDto dto = new AtributoProductoDto();
		dto.setId(id);
		dto.setNombre(nombre);
		dto.setValores(valores);
		return dto;
	}

	@Test
	void keepsAttributesAndTheirGroups() {
		// saveAtributoProducto returns the new id, which is kept for the edit and the deactivation
		// below.
		int color = records.saveAtributoProducto(attribute(0, "Color", "{\"Rojo\":1}"));
		int talla = records.saveAtributoProducto(attribute(0, "Talla", "{\"Chica\":1}"));
		// the attribute dialog saves an edit through this call
		records.deleteAtributoProducto(attribute(color, "Color", "{\"Rojo\":1,\"Verde\":2}"));
		// The cache holds the value names joined by a comma and a space, here rebuilt from the
		// edited valores as "Rojo, Verde".
		assertEquals("Rojo, Verde", queries.findAtributoProducto(FilterBuilders.byId(color)).getCache());

		GrupoAtributoProductoDto group = new GrupoAtributoProductoDto();
		group.setNombre("Ropa");
		// atributos maps each attribute id, written as a string key, to a position; the edit below
		// swaps the two positions.
		group.setAtributos("{\"" + talla + "\":1,\"" + color + "\":2}");
		group.setId(records.saveGrupoAtributoProducto(group));
		group.setAtributos("{\"" + color + "\":1,\"" + talla + "\":2}");
		records.deleteGrupoAtributoProducto(group);
		assertEquals("Color, Talla", queries.findGrupoAtributoProducto(FilterBuilders.byId(group.getId())).getCache());

		// Only one group exists, Ropa, so the filter on "Rop" counts 1.
		assertEquals(1, queries.countGruposAtributoProducto(List.of(FilterFactory.con("e.nombre", "Rop"))));

		// an attribute a group holds stays until the group goes
		assertThrows(IllegalArgumentException.class, () -> records.deactivateAtributoProducto(talla));
		records.deactivateGrupoAtributoProducto(group.getId());
		records.deactivateAtributoProducto(talla);
		// Once the group and Talla are deactivated, null filters count no group and list only
		// Color.
		assertEquals(0, queries.countGruposAtributoProducto(null));
		assertEquals(List.of("Color"), queries.findAtributosProducto(null, null, -1, -1).stream().map(AtributoProductoDto::getNombre).toList());
	}

	/**
	 * Fills every field the trailer dialog sets, with a fixed subtype and fixed axle and tire
	 * counts; only the name, type and plate vary.
	 */
	TransporteDto trailer(String nombre, String tipo, String placa) {
		TransporteDto dto = new TransporteDto();
		dto.setNombre(nombre);
		dto.setTipo(tipo);
		dto.setSubtipo("CTR002/Caja Seca");
		dto.setPlaca(placa);
		dto.setModelo("");
		dto.setEjes(2);
		dto.setLlantas(8);
		return dto;
	}

	@Test
	void keepsTrailers() {
		TransporteDto caja = trailer("Caja 1", "Remolque", "ABC1234");
		caja.setId(records.saveTransporte(caja));
		int tolva = records.saveTransporte(trailer("Tolva", "Semirremolque", "XYZ987"));
		// A second trailer named Caja 1 is refused even though it has another plate.
		assertThrows(IllegalArgumentException.class, () -> records.saveTransporte(trailer("Caja 1", "Remolque", "DEF456")));

		// the trailer dialog saves an edit through this call
		caja.setEjes(3);
		records.deleteTransporte(caja);
		// The id set on caja at its save lets the edit reach the stored row, so the re-read gives
		// 3 axles.
		assertEquals(3, queries.findTransporte(FilterBuilders.byId(caja.getId())).getEjes());

		records.cancelTransporte(tolva);
		// After cancelTransporte the Tolva no longer appears in a list filtered on both trailer
		// types.
		List<TransporteDto> left = queries.findTransportes(List.of(FilterFactory.in("e.tipo", List.of("Remolque", "Semirremolque"))), null, -1, -1);
		assertEquals(List.of("Caja 1"), left.stream().map(TransporteDto::getNombre).toList());
	}

	/**
	 * The factor is parsed from text so its scale is kept; for example, "21.30" keeps two
	 * decimals.
	 */
	TipoCambioDto rate(String divisa, int day, String factor) {
		TipoCambioDto dto = new TipoCambioDto();
		dto.setDivisa(divisa);
		dto.setFecha(LocalDate.of(2025, 1, day));
		dto.setFactor(new BigDecimal(factor));
		return dto;
	}

	@Test
	void keepsExchangeRates() {
		DataAccess global = contexts.globalService();
		int usd = global.saveTipoCambio(rate("USD", 15, "20.5123"));
		int eur = global.saveTipoCambio(rate("EUR", 15, "21.30"));
		// A zero factor is refused.
		assertThrows(IllegalArgumentException.class, () -> global.saveTipoCambio(rate("USD", 16, "0")));

		// the dialog saves an edit, or a rate of a currency and date already held, through the same call
		assertEquals(usd, global.saveTipoCambio(rate("USD", 15, "19.90")));
		// compareTo is used because BigDecimal.equals also compares scale, so 19.90 and 19.9 would
		// not be equal.
		assertEquals(0, new BigDecimal("19.90").compareTo(global.findTipoCambio(FilterBuilders.byId(usd)).getFactor()));

		global.deleteTipoCambio(eur);
		assertEquals(1, global.countTiposCambio(null));
		// After EUR is deleted, only the USD rate is counted, and a divisa filter on EUR finds
		// nothing.
		assertEquals(0, global.countTiposCambio(List.of(FilterFactory.con("e.divisa", "EUR"))));
	}

	/**
	 * Sets the fields the currency table needs; only the code and the enteros text vary.
	 */
	static MonedaDto currency(String codigo, String enteros) {
		MonedaDto dto = new MonedaDto();
		dto.setCodigo(codigo);
		dto.setEnteros(enteros);
		dto.setDecimales("CENTAVOS");
		dto.setAlias("");
		dto.setVariacion(BigDecimal.ZERO);
		return dto;
	}

	@Test
	void showsAnEditedCurrencyAtOnce() {
		DataAccess global = contexts.globalService();
		global.saveMoneda(currency("EUR", "EUROS"));
		global.saveMoneda(currency("USD", "DOLARES"));
		// The table is filled from listMonedas, which gives EUR then USD in the order asserted
		// below, and has one column for enteros.
		DefaultPojoTableModel<MonedaDto> table = new DefaultPojoTableModel<>(MonedaDto.class,
				new LocalListPojoDataSource(global.listMonedas()), new PojoColumn[] { new DefaultPojoColumn("enteros", "Enteros") });
		// Modificar saves the dialog's currency, then puts the stored one re-read by its code in its row
		global.updateMoneda(currency("USD", "DOLARES AMERICANOS"));
		// updatePojo replaces the matching row in place, so USD stays second and shows its new
		// enteros without the list being reloaded.
		table.updatePojo(global.findMonedaByCode("USD"));
		assertEquals(List.of("EUROS", "DOLARES AMERICANOS"), table.getPojos().stream().map(MonedaDto::getEnteros).toList());
	}

	/**
	 * Returns the same dto so it can be built inline; personaId 0 is used for an address saved
	 * together with a new persona.
	 */
	static <T extends DomicilioBaseDto> T address(T dto, int personaId, String calle) {
		// as the address dialogs save them: country and state as their "code/name" text
		dto.setPersonaId(personaId);
		dto.setPais("MEX/México");
		dto.setEstado("AGU/Aguascalientes");
		dto.setMunicipio("001/Aguascalientes");
		dto.setCodigoPostal("20000");
		dto.setCalle(calle);
		return dto;
	}

	/**
	 * extra holds a JSON object with a numlic entry, which the edit below replaces; curp is left
	 * empty.
	 */
	OperadorDto operator(String nombre, String rfc) {
		OperadorDto dto = new OperadorDto();
		dto.setNombre(nombre);
		dto.setRfc(rfc);
		dto.setCurp("");
		dto.setOperador(true);
		dto.setExtra("{\"numlic\":\"LIC12345\"}");
		return dto;
	}

	@Test
	void keepsOperatorsAndLocations() {
		OperadorDto juan = operator("Juan Pérez López", "PELJ800101AB1");
		juan.setId(records.savePersona(juan, List.of(address(new DomicilioFiscalDto(), 0, "Reforma"))));
		// A second persona with the same RFC is refused.
		assertThrows(IllegalArgumentException.class, () -> records.savePersona(operator("Otro", "PELJ800101AB1"), List.of()));
		// the operator dialog edits the stored operator with its addresses
		PersonaDto stored = queries.findPersona(FilterBuilders.byId(juan.getId()));
		stored.setExtra("{\"numlic\":\"LIC999\"}");
		// The fiscal addresses are re-read by persona_id, so the edit works on the stored rows
		// rather than on the ones first passed in.
		List<DomicilioFiscalDto> addresses = queries.findDomiciliosFiscales(List.of(FilterFactory.eq("e.persona_id", juan.getId())), null);
		addresses.get(0).setCalle("Paseo de la Reforma");
		records.updatePersona(stored, addresses);
		assertEquals("{\"numlic\":\"LIC999\"}", queries.findPersona(FilterBuilders.byId(juan.getId())).getExtra());
		assertEquals("Paseo de la Reforma", queries.findDomiciliosFiscales(List.of(FilterFactory.eq("e.persona_id", juan.getId())), null).get(0).getCalle());

		DomicilioCartaPorteDto location = address(new DomicilioCartaPorteDto(), juan.getId(), "");
		location.setNumero(1);
		// The returned id lets the later edit, the printDomicilio call and the list checks reach
		// this location.
		location.setId(records.saveDomicilioCartaPorte(location));
		// the Ubicaciones catalog's count takes its locations only, not Juan's fiscal address
		assertEquals(1, queries.countDomiciliosCartaPorte(null));
		// the location dialog saves an edit through this call
		location.setCalle("Av Juarez");
		records.deleteDomicilioCartaPorte(location);
		// The filter is on p.nombre with a part of the operator's name, so the edited location is
		// found through its operator.
		List<DomicilioCartaPorteDto> listed = queries.findDomiciliosCartaPorteLista(List.of(FilterFactory.con("p.nombre", "Juan")), null, -1, -1);
		assertEquals(List.of("Av Juarez"), listed.stream().map(DomicilioCartaPorteDto::getCalle).toList());

		// After printDomicilio the location is gone from the unfiltered list, and after
		// printEtiquetaPersona the operator is no longer found by id.
		records.printDomicilio(location.getId());
		assertEquals(0, queries.findDomiciliosCartaPorteLista(null, null, -1, -1).size());
		records.printEtiquetaPersona(juan.getId());
		assertNull(queries.findPersona(FilterBuilders.byId(juan.getId())));
	}

	/**
	 * Builds a payroll concept whose description repeats its clave; extra is either a JSON text or
	 * null.
	 */
	ConceptoNominaDto concept(String clave, String tipo, String satClave, String extra) {
		ConceptoNominaDto dto = new ConceptoNominaDto();
		dto.setClave(clave);
		dto.setDescripcion(clave);
		dto.setTipo(tipo);
		dto.setSatClave(satClave);
		dto.setSatDescripcion("");
		dto.setExtra(extra);
		return dto;
	}

	@Test
	void keepsGlobalPayrollConcepts() {
		DataAccess global = contexts.globalService();
		ConceptoNominaDto sueldo = concept("P001", "Percepcion", "001", "{\"nomina\":{\"formu\":\"SALARIO_DIARIO * DIAS_PAGADOS\",\"pos\":1}}");
		sueldo.setId(global.saveConceptoNomina(sueldo));
		int isr = global.saveConceptoNomina(concept("D001", "Deduccion", "002", null));
		// A concept with an empty satClave is refused.
		assertThrows(IllegalArgumentException.class, () -> global.saveConceptoNomina(concept("D002", "Deduccion", "", null)));

		sueldo.setCapturable(true);
		sueldo.setExtra("{\"nomina\":{\"formu\":\"SALARIO_DIARIO * 15\",\"pos\":1}}");
		global.updateConceptoNomina(sueldo);
		// Only the edited concept is capturable, so the filter returns a single extra, the one
		// with the new formula.
		List<ConceptoNominaDto> capturable = global.findConceptosNomina(List.of(FilterFactory.eq("e.capturable", true)), null, -1, -1);
		assertEquals(List.of(sueldo.getExtra()), capturable.stream().map(ConceptoNominaDto::getExtra).toList());

		global.deleteConceptoNomina(isr);
		// Deleting the deduction leaves one concept.
		assertEquals(1, global.countConceptosNomina(null));
	}

	@Test
	void keepsAssimilatedEmployees() {
		// The persona carries the RFC and CURP, while the EmpleadoNominaDto carries the split
		// names and the payroll fields.
		PersonaDto persona = new PersonaDto();
		persona.setNombre("María López Hernández");
		persona.setRfc("LOHM850315AB1");
		persona.setCurp("LOHM850315MASPRR01");
		persona.setEmpleado(true);
		EmpleadoNominaDto dto = new EmpleadoNominaDto();
		dto.setNombre("María");
		dto.setPaterno("López");
		dto.setMaterno("Hernández");
		dto.setNumero(101);
		dto.setSexo("Mujer");
		dto.setEstadoNacimiento("Aguascalientes");
		dto.setFechaNacimiento(LocalDate.of(1985, 3, 15));
		dto.setFechaIngreso(LocalDate.of(2025, 1, 1));
		dto.setRegimenFiscalEmpresa("601");
		dto.setRegimenFiscal("09");
		dto.setTipoContrato("09");
		dto.setPeriodicidad("Mensual");
		dto.setDiaDescanso("Domingo");
		dto.setZonaEconomica("A");
		dto.setPuesto("Consultor");
		dto.setTablaVacaciones("Vigente en LFT");
		// The returned id is set on dto, but the edit below works on the row re-read by name.
		dto.setId(records.saveEmpleadoNomina(dto, persona, List.of()));
		EmpleadoNominaDto stored = queries.findEmpleadosNomina(List.of(FilterFactory.con("p.nombre", "María")), null, -1, -1).get(0);
		stored.setPuesto("Consultor Senior");
		// The update takes the edited employee together with the persona re-read through the
		// employee's personaId.
		records.updateEmpleadoNomina(stored, queries.findPersona(FilterBuilders.byId(stored.getPersonaId())), List.of());
		assertEquals("Consultor Senior", queries.findEmpleadosNomina(null, null, -1, -1).get(0).getPuesto());

		// deleting asks for a replacement only when the persona has issued payroll CFDIs
		assertEquals(0, queries.countIngresos(List.of(FilterFactory.eq("e.persona_id", stored.getPersonaId()), FilterFactory.notNull("e.nomina_id"))));
		// The count above is zero, so no replacement is needed; after setEmpleadoJornada with 0
		// the employee no longer counts.
		records.setEmpleadoJornada(stored.getId(), 0);
		assertEquals(0, queries.countEmpleadosNomina(null));
	}

	@Test
	void givesTheCurpStateOfEveryBirthStateOffered() {
		// the employee dialogs offer these birth states and make the CURP of the one chosen
		for (String estado : GeographyCatalog.mexicanStatesDifCatalog().getDescriptions()) {
			// Only checks that every offered state is accepted without throwing; the results are
			// not compared.
			CurpGenerator.generate("María", "López", "Hernández", "Mujer", 15, 2, 1985, estado);
		}
		// Characters 12 and 13 of a CURP are the birth state code, which substring(11, 13) takes.
		assertEquals("DF", CurpGenerator.generate("María", "López", "Hernández", "Mujer", 15, 2, 1985, "Ciudad de México").substring(11, 13));
	}

	@Test
	void takesAnAccentedVowelAsAVowelInTheCurp() {
		// "Díaz": its internal consonant is Z, not the accented I
		assertEquals("TODA921122MJCRZN", CurpGenerator.generate("Ana", "Torres", "Díaz", "Mujer", 22, 10, 1992, "Jalisco"));
		// Traced: LO comes from the first surname's initial and its first internal vowel, H from
		// the second surname, and M from the given name. 850315 is year, month and day, with month
		// argument 2 giving 03. M is for Mujer and DF for the state. P, R and R are the first
		// internal consonants of the two surnames and the given name.
		assertEquals("LOHM850315MDFPRR", CurpGenerator.generate("María", "López", "Hernández", "Mujer", 15, 2, 1985, "Ciudad de México"));
	}

	@Test
	void endsTheCurpInXWhenTheFirstGivenNameHasNoInternalConsonant() {
		// "Leo Miguel": the name's internal consonant is looked for in "Leo" only
		assertEquals("TODL921122HJCRZX", CurpGenerator.generate("Leo Miguel", "Torres", "Díaz", "Hombre", 22, 10, 1992, "Jalisco"));
	}
}
