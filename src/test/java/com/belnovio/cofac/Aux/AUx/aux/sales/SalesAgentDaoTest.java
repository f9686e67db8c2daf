/*
 * Checks the sales agents catalog DAO against a real company schema. The test database is opened
 * on the schema that Query.buildEmpresaSchema gives for EMPRESA, and the sequence and agent table
 * are created there. A Spring context then supplies AppContext and the DAO, and an isolated call
 * for the same company is started. Each test runs inside that call. Teardown ends the call before
 * closing Spring and dropping the schema.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.TestDatabase;
import com.belnovio.cofac.ddl.Column;
import com.belnovio.cofac.ddl.CreateTable;
import com.belnovio.cofac.ddl.PrimaryKeyColumn;
import com.belnovio.cofac.ddl.Sequence;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Query;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A company DAO as the company data context wires it: the query builder writes into the schema of
 * the company selected in AppContext (cofac_N). Covers the sales agents catalog.
 */
class SalesAgentDaoTest {

	/**
	 * Company id used both to name the schema and to start the isolated call, so the DAO writes
	 * where the table was created.
	 */
	static final int EMPRESA = 990_001;

	TestDatabase db;
	AnnotationConfigApplicationContext spring;
	AppContext appContext;
	SalesAgentDao agents;

	@BeforeEach
	void openCompany() {
		db = new TestDatabase(Query.buildEmpresaSchema(EMPRESA), false);
		// the company's table as the company schema declares it
		db.jdbc().execute(new Sequence(db.schema + ".cofac_sequence").toSql());
		db.jdbc().execute(new CreateTable(db.schema + ".agenteventas")
				.addColumn(new PrimaryKeyColumn("id", "integer"))
				.addColumn(new Column("nombre", "text"))
				.addColumn(new Column("alias", "text"))
				.addColumn(new Column("deshabilitado", "boolean"))
				.toSql());
		spring = new AnnotationConfigApplicationContext();
		spring.registerBean(AppContext.class);
		// The DAO is built by a supplier so that it already has the test database's data source
		// when refresh creates the beans.
		spring.registerBean(SalesAgentDao.class, () -> {
			SalesAgentDao dao = new SalesAgentDao();
			dao.setDataSource(db.getDataSource());
			return dao;
		});
		spring.refresh();
		appContext = spring.getBean(AppContext.class);
		agents = spring.getBean(SalesAgentDao.class);
		// Selects the company for every DAO call that follows; it must come after refresh, because
		// the AppContext bean only exists from then on.
		appContext.startIsolatedCall(EMPRESA);
	}

	@AfterEach
	void closeCompany() throws Exception {
		// The isolated call is ended first, while AppContext is still alive, then Spring is closed
		// and only then the schema dropped.
		appContext.endIsolatedCall();
		spring.close();
		db.drop();
	}

	static AgenteVentasDto agent(String nombre, String alias) {
		AgenteVentasDto dto = new AgenteVentasDto();
		dto.setNombre(nombre);
		dto.setAlias(alias);
		return dto;
	}

	@Test
	void keepsTheSalesAgentsOfTheCompany() {
		int ana = agents.insertSalesAgent(agent("Ana López", "ANA"));
		int beto = agents.insertSalesAgent(agent("Beto Ruiz", "BETO"));
		assertTrue(beto > ana);
		// A name already present is refused even when the alias differs.
		assertThrows(IllegalArgumentException.class, () -> agents.insertSalesAgent(agent("Ana López", "AL")));

		AgenteVentasDto cambio = agent("Beto Ruiz", "BR");
		cambio.setId(beto);
		cambio.setDeshabilitado(true);
		agents.updateSalesAgent(cambio);
		// Read back by id to see that the update changed the alias and the disabled flag, and not
		// the name.
		AgenteVentasDto leido = agents.findAgent(CollectionUtils.toList(FilterFactory.eq("e.id", beto)));
		assertEquals("BR", leido.getAlias());
		assertTrue(leido.isDeshabilitado());

		// Only the first agent is still enabled, because the update above disabled the second one.
		assertEquals(1, agents.countAgents(CollectionUtils.toList(FilterFactory.eq("e.deshabilitado", false))));
		// Sorted by name descending, the name later in sort order comes first.
		List<AgenteVentasDto> porNombre = agents.listAgents(null, Order.toList(Order.desc("nombre")), 1, 0);
		assertEquals("Beto Ruiz", porNombre.get(0).getNombre());
		assertEquals("Ana López", agents.listAgents(
				CollectionUtils.toList(FilterFactory.sw("e.nombre", "An")), null, -1, -1).get(0).getNombre());
		// A raw count that bypasses the DAO finds two rows, so the refused insert left nothing
		// behind and the update added no row.
		assertEquals(2, db.jdbc().queryForObject("select count(*) from " + db.schema + ".agenteventas", Integer.class));
	}
}
