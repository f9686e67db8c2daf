/*
 * Refreshes CofacContext twice on one fresh schema, with the test's pool registered as dataSource
 * ahead of the configuration. Each time it checks that refresh ends in a BeanCreationException
 * from licenciaHolder, and that the schema still holds the full table set and the configuracion
 * rows the updater writes. A failed refresh destroys the singletons it made, so no context is
 * closed here. The finally block drops the schema whatever the outcome.
 */
package com.belnovio.cofac.spring.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.TestDatabase;
import com.belnovio.cofac.ddl.SchemaFactory;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.NestedExceptionUtils;

/**
 * The program's start: CofacContext refreshed as StartupLauncher registers it, on a new database (a
 * schema of the test's own standing in for the dataSource bean). The startup updater creates the
 * global tables at the schema's version, with nothing left to update or correct; then, with no
 * licence stored, the licence check stops the start, the next time as well.
 */
class CofacContextTest {

	@Test
	void createsTheGlobalTablesThenRefusesToStartWithoutLicence() throws Exception {
		TestDatabase db = new TestDatabase("test_start", true);
		try {
			// The second pass runs on the tables the first one left behind. The updater must keep
			// their count and version as they are, and the licence check must refuse again.
			for (int start = 1; start <= 2; start++) {
				AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
				// the test's pool outlives the context, which closes what it made
				ctx.registerBean("dataSource", DataSource.class, () -> db.dataSource, bean -> bean.setDestroyMethodName(""));
				ctx.register(CofacContext.class);
				BeanCreationException refused = assertThrows(BeanCreationException.class, ctx::refresh);
				assertEquals("licenciaHolder", refused.getBeanName());
				// The root cause's message must match exactly, doubled spaces included.
				assertEquals("Instalación  inválida  #1", NestedExceptionUtils.getMostSpecificCause(refused).getMessage());
				assertEquals(SchemaFactory.buildSchema().getTables().size(), db.jdbc().queryForObject(
						"select count(*) from information_schema.tables where table_schema = ?", Integer.class, db.schema));
				assertEquals(SchemaFactory.VERSION, value(db, "__000__"));
				assertEquals("true", value(db, "__999__"));
				assertTrue(value(db, "__136__|Def_CFDI").contains("fo:root"));
			}
		} finally {
			db.drop();
		}
	}

	static String value(TestDatabase db, String nombre) {
		// queryForObject throws unless exactly one row matches, so a missing entry fails the test
		// instead of being compared as null.
		return db.jdbc().queryForObject("select valor from configuracion where nombre = ?", String.class, nombre);
	}
}
