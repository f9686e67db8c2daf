/*
 * Runs SalarioMinimoServiceImpl directly on a throwaway global database that TestDatabase creates
 * with its global tables before each test and drops after it. resolveId stores a new period for a
 * zone and refuses periods that clash with stored ones. save updates a period by id. The read
 * methods return the wage of the period that holds a given date.
 */
package com.belnovio.cofac.fiscal.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.TestDatabase;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The minimum wage periods of each zone in the global database, and the wage in force on each day
 * that payroll asks for.
 */
class SalarioMinimoServiceImplTest {

	TestDatabase db;
	SalarioMinimoServiceImpl salarios;

	@BeforeEach
	void createGlobalDatabase() {
		db = new TestDatabase("test_global_salariominimo", true).createGlobalTables();
		salarios = new SalarioMinimoServiceImpl();
		salarios.setDataSource(db.getDataSource());
	}

	@AfterEach
	void dropGlobalDatabase() throws Exception {
		db.drop();
	}

	/**
	 * Every period is for zone A, and anio is taken from the year of desde.
	 */
	static SalarioMinimoDto periodo(String desde, String hasta, String salario) {
		SalarioMinimoDto dto = new SalarioMinimoDto();
		dto.setZona("A");
		dto.setDesde(LocalDate.parse(desde));
		dto.setHasta(LocalDate.parse(hasta));
		dto.setAnio(dto.getDesde().getYear());
		dto.setSalario(new BigDecimal(salario));
		return dto;
	}

	@Test
	void givesTheWageInForceOnEachDay() {
		salarios.resolveId(periodo("2023-01-01", "2023-12-31", "207.44"));
		int id2024 = salarios.resolveId(periodo("2024-01-01", "2024-12-31", "248.93"));
		// June to December 2024 lies inside the stored 2024 period, so it is refused.
		assertThrows(IllegalArgumentException.class, () -> salarios.resolveId(periodo("2024-06-01", "2024-12-31", "260")));
		// A period running from 2025 into 2026 is refused as well, though it overlaps no stored
		// period.
		assertThrows(IllegalArgumentException.class, () -> salarios.resolveId(periodo("2025-01-01", "2026-01-31", "260")));

		SalarioMinimoDto cambio = periodo("2024-01-01", "2024-12-31", "248.94");
		cambio.setId(id2024);
		// With the id set, save changes the stored 2024 period in place. The count of 2 below
		// shows that no row was added.
		salarios.save(cambio);

		assertEquals(0, new BigDecimal("248.94").compareTo(salarios.getAmountOnLocalDate("A", LocalDate.of(2024, 3, 1))));
		// The Date overload gives the same lookup. The last day of 2023 still reads the 2023 wage,
		// so a period's end day is inclusive.
		assertEquals(0, new BigDecimal("207.44").compareTo(salarios.getAmountOnDate("A", Date.valueOf("2023-12-31"))));
		// Zone B has no period at all, so the lookup throws.
		assertThrows(IllegalArgumentException.class, () -> salarios.getAmountOnLocalDate("B", LocalDate.of(2024, 3, 1)));

		// 30 December 2023 to 2 January 2024 inclusive gives 4 days: two at 207.44 and two at the
		// edited 248.94.
		Map<String, BigDecimal> diarios = salarios.getDailyWages("A", LocalDate.of(2023, 12, 30), LocalDate.of(2024, 1, 2));
		assertEquals(4, diarios.size());
		assertEquals(2, diarios.values().stream().filter(s -> s.compareTo(new BigDecimal("207.44")) == 0).count());
		assertEquals(2, salarios.count(null));
	}

	@Test
	void refusesAPeriodThatEnclosesAStoredOne() {
		// A June 2024 period is stored first. The whole-year period below would enclose it.
		salarios.resolveId(periodo("2024-06-01", "2024-06-30", "248.93"));
		IllegalArgumentException contiene = assertThrows(IllegalArgumentException.class,
				() -> salarios.resolveId(periodo("2024-01-01", "2024-12-31", "260")));
		assertEquals("El periodo contiene otro periodo registrado para la zona", contiene.getMessage());
		// July to December starts after the stored June period, so it is accepted, and 1 August
		// reads 260.
		salarios.resolveId(periodo("2024-07-01", "2024-12-31", "260"));
		assertEquals(0, new BigDecimal("260").compareTo(salarios.getAmountOnLocalDate("A", LocalDate.of(2024, 8, 1))));
	}
}
