/*
 * Lets code that holds only a QueryExecutor run raw SQL or built Query objects, getting back
 * nothing, rows mapped by a caller's RowMapper, or one value of a fixed type.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dao2.QueryExecutor;
import com.belnovio.querier.Query;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Exposes BaseQueryDao's query helpers through QueryExecutor. Each method delegates with its
 * arguments and result unchanged.
 */
public class QueryRunner extends BaseQueryDao implements QueryExecutor {


    @Override
    public void execute(String query) {
        // Runs the SQL text as given through JdbcTemplate, without building a Query.
        getJdbcTemplate().execute(query);
    }

    @Override
    public void executeUpdate(Query query) {
        // executeUpdate2 is the same helper ConfigStore uses for its inserts, updates and deletes
        // on the configuracion table.
        executeUpdate2(query);
    }

    @Override
    public <T> T queryForObject(Query query, RowMapper<T> mapper) {
        // ConfigStore.loadConfig checks queryOne's result for null to detect a name with no row.
        return queryOne(query, mapper);
    }

    @Override
    public <T> List<T> queryForList(Query query, RowMapper<T> mapper) {
        // ConfigStore.findAll calls the same queryList helper, passing a ConfiguracionRowMapper to
        // turn each row into a DTO.
        return queryList(query, mapper);
    }

    @Override
    public int queryForInt(Query query) {
        // ConfigStore.init passes queryInt a count(*) projection, so a single numeric column is
        // what this reads.
        return queryInt(query);
    }

    @Override
    public String queryForString(Query query) {
        return queryString(query);
    }

    @Override
    public boolean queryForBoolean(Query query) {
        return queryBoolean(query);
    }

    @Override
    public Date queryForDate(Query query) {
        return queryDate(query);
    }

    @Override
    public LocalDate queryForLocalDate(Query query) {
        return queryLocalDate(query);
    }

    @Override
    public LocalDateTime queryForLocalDateTime(Query query) {
        return queryLocalDateTime(query);
    }

    @Override
    public LocalTime queryForLocalTime(Query query) {
        return queryLocalTime(query);
    }

    @Override
    public Duration queryForDuration(Query query) {
        return queryDuration(query);
    }
}
