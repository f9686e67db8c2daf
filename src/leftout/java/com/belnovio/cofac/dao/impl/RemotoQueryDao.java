/*
 * Gives callers of the QueryDao interface the inherited QueryDaoSupport helpers for raw SQL,
 * updates, row-mapped lists and integer counts, all on one JDBC template.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.dao.api.global.QueryDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.querier.Query;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class RemotoQueryDao extends QueryDaoSupport implements QueryDao {


	@Override
	public void executeSql(final String sql) {
		// The statement runs exactly as given, with no parameter binding.
		getJdbcTemplate().execute(sql);
	}

	@Override
	public void executeUpdate2(Query query) {
		executeUpdate(query);
	}

	@Override
	public <T> List<T> queryList2(Query query, RowMapper<T> rowMapper) {
		return queryList(query, rowMapper);
	}

	@Override
	public int countQuery(Query query) {
		return queryInt(query);
	}

}
