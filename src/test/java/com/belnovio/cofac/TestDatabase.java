package com.belnovio.cofac;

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
		dataSource.setUrl("jdbc:postgresql://localhost:5432/cofac" + (current ? "?currentSchema=" + schema : ""));
		dataSource.setUsername("cofac");
		dataSource.setPassword("cofac");
		jdbc().execute("drop schema if exists " + schema + " cascade");
		jdbc().execute("create schema " + schema);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource);
	}

	public void drop() throws Exception {
		jdbc().execute("drop schema if exists " + schema + " cascade");
		dataSource.close();
	}
}
