/*
 * Opens a pooled connection to the local test database, recreates one schema for the caller, can
 * fill it with the global tables, and drops it again. Callers construct it, call
 * createGlobalTables if they need those tables, use jdbc() or getDataSource() in the meantime, and
 * call drop() last, which also closes the pool.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.ddl.Constraint;
import com.belnovio.cofac.ddl.CreateIndex;
import com.belnovio.cofac.ddl.CreateTable;
import com.belnovio.cofac.ddl.Schema;
import com.belnovio.cofac.ddl.SchemaFactory;
import com.belnovio.cofac.ddl.Sequence;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The test PostgreSQL (role, password and database cofac on localhost), pooled as the global data
 * context pools it, with one schema of the test's own that drop() removes.
 */
public class TestDatabase {

	public final String schema;
	public final BasicDataSource dataSource;

	/**
	 * @param schema a name no other test uses
	 * @param current whether unqualified names resolve in it (as the global tables do), or in public
	 *     (so that only names qualified with the company schema reach it)
	 */
	public TestDatabase(String schema, boolean current) {
		this.schema = schema;
		dataSource = new BasicDataSource();
		dataSource.setDriverClassName("org.postgresql.Driver");
		// When current is set, the currentSchema URL parameter makes unqualified names resolve in
		// the test schema; otherwise the connection's default search path applies.
		dataSource.setUrl("jdbc:postgresql://localhost:5432/cofac" + (current ? "?currentSchema=" + schema : ""));
		dataSource.setUsername("cofac");
		dataSource.setPassword("cofac");
		// Dropping first, with cascade, clears a schema left behind by a run that ended before
		// drop().
		jdbc().execute("drop schema if exists " + schema + " cascade");
		jdbc().execute("create schema " + schema);
	}

	/**
	 * The global database as SchemaFactory defines it: sequences, tables, foreign keys, indexes.
	 */
	public TestDatabase createGlobalTables() {
		// Statements run in dependency order: sequences, then tables, then constraints once every
		// table exists, then indexes.
		Schema global = SchemaFactory.buildSchema();
		for (Sequence sequence : global.getSequences()) {
			jdbc().execute(sequence.toSql());
		}
		for (CreateTable table : global.getTables()) {
			jdbc().execute(table.toSql());
		}
		for (Constraint constraint : global.getConstraints()) {
			jdbc().execute(constraint.toSql());
		}
		for (CreateIndex index : global.getIndexes()) {
			jdbc().execute(index.toSql());
		}
		// Returns this so the call can be chained onto the constructor.
		return this;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public JdbcTemplate jdbc() {
		// A new template on each call, over the same pool; the template holds no state of its own.
		return new JdbcTemplate(dataSource);
	}

	public void drop() throws Exception {
		jdbc().execute("drop schema if exists " + schema + " cascade");
		// The pool is closed after the schema is dropped, so the object can't be used afterwards.
		dataSource.close();
	}
}
