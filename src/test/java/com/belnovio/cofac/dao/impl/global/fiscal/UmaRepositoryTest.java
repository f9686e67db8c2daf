/*
 * Checks the UMA repository against a global schema built from SchemaFactory. It first confirms
 * that every defined table exists. It then loads yearly values, with a repeated year that replaces
 * the earlier one. Finally it checks the value in force on dates around the period boundary, plus
 * counting, paging, deleting and the refusal of a zero value.
 */
package com.belnovio.cofac.dao.impl.global.fiscal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.TestDatabase;
import com.belnovio.cofac.ddl.SchemaFactory;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The global database as SchemaFactory defines it, created in a schema of its own, and the UMA
 * values that payroll reads from it through the query builder (save, update, the value in force on
 * a date, count and pages).
 */
class UmaRepositoryTest {

	TestDatabase db;
	UmaRepository umas;

	@BeforeEach
	void createGlobalDatabase() {
		db = new TestDatabase("test_global_uma", true).createGlobalTables();
		// as the global data context builds it
		umas = new UmaRepository();
		umas.setDataSource(db.getDataSource());
	}

	@AfterEach
	void dropGlobalDatabase() throws Exception {
		db.drop();
	}

	/**
	 * The year is the id; the monthly value is daily × 30.4 and the annual value is monthly × 12,
	 * for example 103.74 gives 3153.696 and 37844.352.
	 */
	static UmaDto uma(int year, String diario) {
		UmaDto dto = new UmaDto();
		dto.setId(year);
		dto.setDiario(new BigDecimal(diario));
		dto.setMensual(new BigDecimal(diario).multiply(new BigDecimal("30.4")));
		dto.setAnual(dto.getMensual().multiply(new BigDecimal("12")));
		return dto;
	}

	@Test
	void keepsTheUmaInForceOnEachDate() {
		// The table count in the schema must equal the number of tables SchemaFactory defines.
		assertEquals(SchemaFactory.buildSchema().getTables().size(), db.jdbc().queryForObject(
				"select count(*) from information_schema.tables where table_schema = ?", Integer.class, db.schema));
		umas.save(uma(2023, "103.74"));
		umas.save(uma(2024, "108.56"));
		// Saving 2024 again replaces its value rather than adding a row, as the later count and
		// the lookup of 108.57 show.
		umas.save(uma(2024, "108.57"));

		// On 31 January 2024 the 2023 value is still in force; the 2024 value starts on 1 February
		// and runs to 31 January 2025.
		assertEquals(2023, umas.findOn(LocalDate.of(2024, 1, 31)).getId());
		UmaDto vigente = umas.findOn(LocalDate.of(2024, 2, 1));
		assertEquals(0, new BigDecimal("108.57").compareTo(vigente.getDiario()));
		assertEquals(LocalDate.of(2025, 1, 31), vigente.getHasta());
		// A date before any loaded period gives null.
		assertNull(umas.findOn(LocalDate.of(2017, 1, 31)));
		// A date past the loaded periods throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> umas.findOn(LocalDate.of(2026, 3, 1)));

		// Only the single 2024 row has an id above 2023.
		assertEquals(1, umas.count(CollectionUtils.toList(FilterFactory.gt("e.id", 2023))));
		// In descending id order the rows are 2024 and 2023; this page of one returns the second
		// of them.
		List<UmaDto> page = umas.findPage(null, Order.toList(Order.desc("id")), 1, 1);
		assertEquals(1, page.size());
		assertEquals(2023, page.get(0).getId());
		umas.deleteById(2023);
		assertNull(umas.findOne(FilterBuilders.byId(2023)));
		// A daily value of zero is refused on save.
		assertThrows(IllegalArgumentException.class, () -> umas.save(uma(2025, "0")));
	}
}
