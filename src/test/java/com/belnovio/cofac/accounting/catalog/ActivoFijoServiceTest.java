/*
 * Creates a company, saves a 30,000 computer asset and activates it, so that its monthly
 * depreciation schedule is stored. It checks the amounts of the first month, a December, the
 * following January and the last month. It then books February's entry from the two proposed
 * movements once the user-picked accounts are set, and checks that March proposes the same
 * accounts. open() must start the isolated call before any service call, and consultas reads back
 * what service stored. The test ends by checking that a booked month blocks cancelling the
 * schedule and booking that month again.
 */
package com.belnovio.cofac.accounting.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A fixed asset registered and activated as the fixed assets screen does it (RecordService
 * "### crearActivoFijo", "### activarActivoFijo"), its monthly depreciations read as the
 * depreciations dialog reads them, and a month's entry ("### crearPolizaActivoFijoDepreciacion").
 */
class ActivoFijoServiceTest {

	/**
	 * Rebuilt per test in open(); close() ends the isolated call before closing them.
	 */
	TestDataContexts contexts;
	RecordService service;
	CatalogoDao consultas;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests7_af", 902_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("ACTIVOS");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		int id = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		contexts.appContext().startIsolatedCall(id);
		service = contexts.recordService();
		consultas = contexts.spring.getBean(CatalogoDao.class);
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
	 * Computer equipment bought on 2024-01-15 for 30,000 at 30% a year, depreciated from February.
	 * The amounts are those the asset dialog derives: 30% of 30,000 = 9,000.00 a year, 9,000 / 12 =
	 * 750.00 a month; 30 / 12 = 2.5% a month, 100 / 2.5 = 40 months, February 2024 to May 2027.
	 */
	static ActivoFijoDto computadora() {
		ActivoFijoDto dto = new ActivoFijoDto();
		dto.setFolio("AF-001");
		dto.setDescripcion("tests7_af Equipo de cómputo");
		dto.setTipoBien("Equipo de cómputo");
		dto.setFechaAdquisicion(LocalDateUtils.fromLocalDate(LocalDate.of(2024, 1, 15)));
		dto.setInicioDepreciacion(LocalDateUtils.fromLocalDate(LocalDate.of(2024, 2, 1)));
		dto.setFinDepreciacion(LocalDateUtils.fromLocalDate(LocalDate.of(2027, 5, 1)));
		dto.setPorcentajeDepreciacion(new BigDecimal("30"));
		dto.setMoi(new BigDecimal("30000"));
		dto.setDepreciacionAnualContable(new BigDecimal("9000.00"));
		dto.setDepreciacionMensualContable(new BigDecimal("750.00"));
		dto.setDepreciacionAnualFiscal(dto.getDepreciacionAnualContable());
		dto.setDepreciacionMensualFiscal(dto.getDepreciacionMensualContable());
		return dto;
	}

	static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so 750 matches 750.00 where equals would not. The actual value
		// becomes the failure message.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), actual::toString);
	}

	List<ActivoFijoDepreciacionDto> depreciaciones(int activoId) {
		// Filters to one asset's rows and sorts them by ascending date, so index 0 is February
		// 2024 and index 39 is May 2027.
		return consultas.findActivosFijosDepreciacion(FilterBuilders.eq("e.activofijo_id", activoId),
				CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
	}

	/** The two lines the depreciations dialog proposes, with the accounts it has learned. */
	@SuppressWarnings("rawtypes")
	List<PolizaMovimientoDto> asientos(int activoId, ActivoFijoDepreciacionDto dep) {
		// Reads the learned account relations that have no persona, entry type 3 and the
		// depreciacion grouping. On a fresh company none exist, so the proposed movements carry
		// account 0.
		Map relaciones = PolizaUtils.indexRelaciones(consultas.findRelacionesPolizaSimple(CollectionUtils.toList(
				FilterFactory.isNull("e.persona_id"), FilterFactory.eq("e.tipopoliza", 3),
				FilterFactory.eq("e.agrupacion", "depreciacion")), null, -1, -1));
		return List.of(
				PolizaUtils.depreciacionMovimiento(relaciones, dep.getId(), "__Depreciacion__" + activoId, 1,
						dep.getDepreciacionContable()),
				PolizaUtils.depreciacionComplementariaMovimiento(relaciones, dep.getId(),
						"__DepreciacionComplementaria__" + activoId, 2, dep.getDepreciacionContable()));
	}

	/** A journal (Diario) entry of February 2024, as the dialog fills it. */
	static PolizaDto poliza(ActivoFijoDepreciacionDto dep, int numero) {
		PolizaDto dto = new PolizaDto();
		dto.setFecha(dep.getFecha());
		dto.setEjercicio(2024);
		dto.setPeriodo(2);
		// Type 3 is the same entry type that asientos filters the relations by.
		dto.setTipo(3);
		dto.setNumero(numero);
		dto.setConcepto("Depreciación AF-001");
		dto.setTotalCargo(dep.getDepreciacionContable());
		// Charges and credits both equal the month's depreciation, 750.00 each, matching the two
		// movements.
		dto.setTotalAbono(dep.getDepreciacionContable());
		return dto;
	}

	@Test
	void depreciatesMonthlyAndBooksTheEntry() {
		// saveActivoFijo returns the new id. The status read back after closeActivoFijo must be
		// Activo before the schedule is read.
		int id = service.saveActivoFijo(computadora());
		service.closeActivoFijo(id);
		assertEquals("Activo", consultas.findActivoFijo(FilterBuilders.byId(id)).getStatus());

		List<ActivoFijoDepreciacionDto> deps = depreciaciones(id);
		// 40 rows, one a month from February 2024 through May 2027, as the asset's start and end
		// dates set them.
		assertEquals(40, deps.size());
		// February 2024: 750 of the month, 750 in the year, 30,000 - 750 = 29,250 left
		ActivoFijoDepreciacionDto feb = deps.get(0);
		assertEquals(LocalDate.of(2024, 2, 1), LocalDateUtils.toLocalDate(feb.getFecha()));
		assertAmount("750", feb.getDepreciacionContable());
		assertAmount("750", feb.getDepreciacionContableAcumAnio());
		assertAmount("29250", feb.getDepreciacionContableSaldoTotal());
		// December 2024: 11 months, 8,250 in the year, 21,750 left; January 2025 starts a new year
		assertAmount("8250", deps.get(10).getDepreciacionContableAcumAnio());
		assertAmount("21750", deps.get(10).getDepreciacionContableSaldoTotal());
		assertAmount("750", deps.get(11).getDepreciacionContableAcumAnio());
		// May 2027, the 40th month: 30,000 - 39 x 750 = 750, five months (3,750) in 2027, nothing left
		ActivoFijoDepreciacionDto ultimo = deps.get(39);
		assertAmount("750", ultimo.getDepreciacionContable());
		assertAmount("3750", ultimo.getDepreciacionContableAcumAnio());
		assertAmount("0", ultimo.getDepreciacionContableSaldoTotal());
		// The fiscal amount matches because computadora() sets the fiscal depreciation equal to
		// the accounting one.
		assertAmount("750", ultimo.getDepreciacionFiscal());

		// the February entry: the user picks the two accounts the dialog could not propose
		int gasto = service.saveCuentaContable(PolizaManagerTest.cuenta("613", "Depreciación", 1, "Deudora", "Resultados", true, 0));
		int acumulada = service.saveCuentaContable(PolizaManagerTest.cuenta("171", "Dep. acumulada", 1, "Acreedora", "Activo", true, 0));
		List<PolizaMovimientoDto> movs = asientos(id, feb);
		// Account 0 shows that no relation has been learned yet, so the user's choice is needed
		// before saving.
		assertEquals(0, movs.get(0).getCuentaContableId());
		movs.get(0).setCuentaContableId(gasto);
		movs.get(1).setCuentaContableId(acumulada);
		// Saving the entry against the depreciation id links the two: the booked row then carries
		// the entry's id and its number, 1.
		int polizaId = service.savePolizaEjercicio(feb.getId(), poliza(feb, 1), movs);
		ActivoFijoDepreciacionDto booked = consultas.findActivoFijoDepreciacion(FilterBuilders.byId(feb.getId()));
		assertEquals(polizaId, booked.getPolizaId());
		assertEquals(1, booked.getPolizaNumero());
		// March: the accounts chosen in February are proposed again
		List<PolizaMovimientoDto> marzo = asientos(id, deps.get(1));
		// March proposes the accounts chosen in February, so the February booking left relations
		// that asientos reads back.
		assertEquals(gasto, marzo.get(0).getCuentaContableId());
		assertEquals(acumulada, marzo.get(1).getCuentaContableId());

		// with a booked month the schedule can't be dropped, nor the month booked twice
		assertThrows(IllegalArgumentException.class, () -> service.cancelDepreciacion(id));
		// poliza(feb, 2) uses a new number, so the rejection comes from the month already being
		// booked, not from a repeated number.
		assertThrows(IllegalArgumentException.class, () -> service.savePolizaEjercicio(feb.getId(), poliza(feb, 2), movs));
	}
}
