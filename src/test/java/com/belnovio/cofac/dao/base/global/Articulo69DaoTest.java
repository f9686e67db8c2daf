/*
 * Checks the global DAO for the article 69 list against a throwaway global schema. Two saveAll
 * imports run, and the second one repeats an RFC, so the test can confirm that rows are keyed by
 * RFC and a repeat changes its status. The rows are then read by RFC, and by a list of ids in RFC
 * order.
 */
package com.belnovio.cofac.dao.base.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belnovio.cofac.TestDatabase;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tax authority's article 69 list in the global database: the import keeps one row per RFC
 * (new RFCs inserted, known ones updated), and the rows of a list of ids are read back the way
 * findByPeriod reads them (an id list given to an equality filter).
 */
class Articulo69DaoTest {

	TestDatabase db;
	Articulo69Dao dao;

	@BeforeEach
	void createGlobalDatabase() {
		// A dedicated schema holding only the global tables, dropped after each test.
		db = new TestDatabase("test_global_articulo69", true).createGlobalTables();
		// as the global data context builds it
		dao = new Articulo69Dao();
		// The DAO gets just a data source, with no Spring context.
		dao.setDataSource(db.getDataSource());
	}

	@AfterEach
	void dropGlobalDatabase() throws Exception {
		db.drop();
	}

	static Articulo69Dto row(String rfc, String nombre, String situacion) {
		Articulo69Dto dto = new Articulo69Dto();
		dto.setRfc(rfc);
		dto.setNombre(nombre);
		dto.setSituacion(situacion);
		return dto;
	}

	@Test
	void importsTheListByRfcAndReadsRowsById() {
		// The RFCs are inserted out of alphabetical order, so the ordered read at the end proves
		// the sort rather than the insertion order.
		dao.saveAll(CollectionUtils.toList(row("BBB010101AAA", "Beta", "Presunto"), row("AAA010101AAA", "Alfa", "Presunto"),
				row("CCC010101AAA", "Gama", "Definitivo")));
		// A second import that repeats a known RFC updates that row instead of adding one.
		dao.saveAll(CollectionUtils.toList(row("AAA010101AAA", "Otro nombre", "Desvirtuado")));

		// Three rows, not four: the repeated RFC was not duplicated.
		assertEquals(3, dao.count(null));
		Articulo69Dto alfa = dao.findOne(FilterBuilders.eq("e.rfc", "AAA010101AAA"));
		assertEquals("Desvirtuado", alfa.getSituacion());
		// The update changed the situation but kept the first name, "Alfa", even though the import
		// carried another name.
		assertEquals("Alfa", alfa.getNombre());
		// An RFC that is not in the list gives null rather than an exception.
		assertNull(dao.findOne(FilterBuilders.eq("e.rfc", "ZZZ010101AAA")));

		Articulo69Dto gama = dao.findOne(FilterBuilders.eq("e.rfc", "CCC010101AAA"));
		// A list value in the equality filter matches any of the ids; with -1, -1 both matching
		// rows come back.
		List<Articulo69Dto> rows = dao.findPage(FilterBuilders.eq("e.id", CollectionUtils.toList(gama.getId(), alfa.getId())),
				CollectionUtils.toList(Order.asc("e.rfc")), -1, -1);
		assertEquals(2, rows.size());
		assertEquals("AAA010101AAA", rows.get(0).getRfc());
		assertEquals("CCC010101AAA", rows.get(1).getRfc());
	}
}
