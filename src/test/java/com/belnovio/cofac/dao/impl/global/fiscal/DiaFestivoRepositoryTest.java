/*
 * Checks the holiday repository against a throwaway global schema by following a screen's steps in
 * order. It adds two holidays and sees a repeated date refused, then updates one holiday and sees
 * a change of company refused. Last, it deletes the other holiday and lists what remains for the
 * company.
 */
package com.belnovio.cofac.dao.impl.global.fiscal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.TestDatabase;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A company's holidays as its catalog screen (Empresa > Catálogo de Días Festivos) keeps them: added,
 * edited and deleted through the calls its dialog and panel make.
 */
class DiaFestivoRepositoryTest {

	TestDatabase db;
	DiaFestivoRepository holidays;

	@BeforeEach
	void createGlobalDatabase() {
		db = new TestDatabase("t26_festivos", true).createGlobalTables();
		holidays = new DiaFestivoRepository();
		// The repository is wired with only a data source.
		holidays.setDataSource(db.getDataSource());
	}

	@AfterEach
	void dropGlobalDatabase() throws Exception {
		db.drop();
	}

	/**
	 * Every holiday falls in 2025; only the month, day, reason and company vary.
	 */
	static DiaFestivoDto holiday(int month, int day, String motivo, int empresaId) {
		DiaFestivoDto dto = new DiaFestivoDto();
		dto.setFecha(LocalDate.of(2025, month, day));
		dto.setMotivo(motivo);
		dto.setEmpresaId(empresaId);
		return dto;
	}

	@Test
	void addsEditsAndDeletesACompanysHolidays() {
		DiaFestivoDto independencia = holiday(9, 16, "Independencia", 7);
		// The returned id is stored on the DTO because later updates find the row by it.
		independencia.setId(holidays.saveDiaFestivo(independencia));
		int navidad = holidays.saveDiaFestivo(holiday(12, 25, "Navidad", 7));
		// A second holiday on a date the company already has is refused, even with a different
		// reason.
		assertThrows(IllegalArgumentException.class, () -> holidays.saveDiaFestivo(holiday(12, 25, "Otra", 7)));

		// accepted with nothing changed, then with a new reason
		holidays.updateDiaFestivo(independencia);
		independencia.setMotivo("Día de la Independencia");
		holidays.updateDiaFestivo(independencia);
		// Moving a holiday to another company is refused with this exact message.
		independencia.setEmpresaId(0);
		assertEquals("El id de la empresa cambió",
				assertThrows(IllegalArgumentException.class, () -> holidays.updateDiaFestivo(independencia)).getMessage());

		holidays.deleteDiaFestivo(navidad);
		// After the delete, only the Independencia row, with its edited reason, is listed for
		// company 7.
		List<DiaFestivoDto> left = holidays.findDiasFestivos(CollectionUtils.toList(FilterFactory.eq("e.empresaid", 7)), null, -1, -1);
		assertEquals(1, left.size());
		assertEquals("Día de la Independencia", left.get(0).getMotivo());
	}
}
