/*
 * Base class for this package's DAOs that runs Query objects through the JdbcTemplate of Spring's
 * JdbcDaoSupport, passing the query's SQL, arguments and types on each call. Single-value helpers
 * turn an empty result into 0, zero or null, and the single-row helpers return null for no rows
 * and throw for more than one. It also translates generic Filter and Order lists into Query
 * restrictions and orderings, and exposes the injected AppContext whose company id subclasses pass
 * when building each Query. A few helpers convert SQL date and time values to java.time types.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restriction;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public abstract class QueryDaoSupport extends JdbcDaoSupport {
    /**
     * Injected context; subclasses read the company id from it to scope the tables they query.
     */
    @Autowired
    private AppContext queryContext;

    /**
     * Adds one restriction per filter, in list order; a null or empty list leaves the query
     * unchanged.
     */
    protected void applyFilters(Query query, List<Filter> filters) {
        if (filters != null && filters.size() > 0) {
            for (Filter filtro : filters) {
                Restriction restriction = toRestriction(filtro);

                query.add(restriction);
            }
        }
    }

    /**
     * Maps the filter's numeric operator to a Restrictions call, then wraps the result in not when
     * the filter is inverted. A code outside these branches leaves the restriction null.
     */
    private Restriction toRestriction(Filter filter) {
        Restriction restriction = null;

        if (0 == filter.getOperator()) {
            restriction = Restrictions.eq(filter.getProperty(), filter.getValue());
        } else if (1 == filter.getOperator()) {
            restriction = Restrictions.gt(filter.getProperty(), filter.getValue());
        } else if (2 == filter.getOperator()) {
            restriction = Restrictions.ge(filter.getProperty(), filter.getValue());
        } else if (3 == filter.getOperator()) {
            restriction = Restrictions.lt(filter.getProperty(), filter.getValue());
        } else if (4 == filter.getOperator()) {
            restriction = Restrictions.le(filter.getProperty(), filter.getValue());
        } else if (5 == filter.getOperator()) {
            restriction = Restrictions.likeSt(filter.getProperty(), filter.getValue());
        } else if (6 == filter.getOperator()) {
            restriction = Restrictions.likeEnd(filter.getProperty(), filter.getValue());
        } else if (7 == filter.getOperator()) {
            restriction = Restrictions.likeAny(filter.getProperty(), filter.getValue());
        } else if (8 == filter.getOperator()) {
            restriction = Restrictions.in(filter.getProperty(), filter.getValue());
        } else if (9 == filter.getOperator()) {
            // Code 9 expects the value to be an array whose first two elements are the lower and
            // upper bounds passed to bw.
            Object[] range = (Object[]) filter.getValue();

            restriction = Restrictions.bw(filter.getProperty(), range[0], range[1]);
        } else if (10 == filter.getOperator()) {
            restriction = Restrictions.isNull(filter.getProperty());
        } else if (11 == filter.getOperator()) {
            restriction = Restrictions.isNotNull(filter.getProperty());
        } else if (12 == filter.getOperator()) {
            restriction = Restrictions.anyEq(filter.getProperty(), filter.getValue());
        } else if (13 == filter.getOperator()) {
            restriction = Restrictions.anyGt(filter.getProperty(), filter.getValue());
        } else if (14 == filter.getOperator()) {
            restriction = Restrictions.anyGe(filter.getProperty(), filter.getValue());
        } else if (15 == filter.getOperator()) {
            restriction = Restrictions.anyLt(filter.getProperty(), filter.getValue());
        } else if (16 == filter.getOperator()) {
            restriction = Restrictions.anyLe(filter.getProperty(), filter.getValue());
        }

        else if (20 == filter.getOperator()) {
            // Codes 20 to 24 take the value as the name of another property, so the value must be
            // a String or the cast throws ClassCastException.
            restriction = Restrictions.eqProp(filter.getProperty(), (String) filter.getValue());
        } else if (21 == filter.getOperator()) {
            restriction = Restrictions.gtProp(filter.getProperty(), (String) filter.getValue());
        } else if (22 == filter.getOperator()) {
            restriction = Restrictions.geProp(filter.getProperty(), (String) filter.getValue());
        } else if (23 == filter.getOperator()) {
            restriction = Restrictions.ltProp(filter.getProperty(), (String) filter.getValue());
        } else if (24 == filter.getOperator()) {
            restriction = Restrictions.leProp(filter.getProperty(), (String) filter.getValue());
        } else if (100 == filter.getOperator()) {
            // Code 100 folds a list of nested filters left to right: filters A, B, C become
            // or(or(A, B), C). Each nested filter is converted recursively, so it may be a group
            // too, and the list needs at least two entries since get(1) is read unconditionally.
            List<Filter> filters = (List<Filter>) filter.getValue();

            restriction = Restrictions.or(toRestriction(filters.get(0)), toRestriction(filters.get(1)));

            if (filters.size() > 2) {
                for (int i = 2; i < filters.size(); i++) {
                    restriction = Restrictions.or(restriction, toRestriction(filters.get(i)));
                }
            }
        } else if (101 == filter.getOperator()) {
            // Code 101 builds the same left fold with and, so A, B, C become and(and(A, B), C).
            List<Filter> filters = (List<Filter>) filter.getValue();

            restriction = Restrictions.and(toRestriction(filters.get(0)), toRestriction(filters.get(1)));

            if (filters.size() > 2) {
                for (int i = 2; i < filters.size(); i++) {
                    restriction = Restrictions.and(restriction, toRestriction(filters.get(i)));
                }
            }
        }

        // Inversion is applied after grouping, so an inverted code 100 filter negates the whole
        // or.
        if (filter.isInverted()) {
            restriction = Restrictions.not(restriction);
        }

        return restriction;
    }

    /**
     * Applies orders in list order, so earlier entries sort first. A property starting with '#'
     * loses the mark and is passed with alias false, so "#e.desde" becomes e.desde with alias
     * false; the property must be non-empty because its first character is read.
     */
    protected void applyOrders(Query query, List<Order> orders) {
        if (orders != null && orders.size() > 0) {
            for(Order order: orders) {
                boolean alias = true;
                String property = order.getProperty();
                if (property.charAt(0) == '#') {
                    alias = false;
                    property = property.substring(1);
                }
                // Any type other than Order.ASC sorts descending.
                if (order.getType() == Order.ASC) {
                    query.orderAsc(property, alias);
                } else {
                    query.orderDesc(property, alias);
                }
            }            
        }
    }

    protected AppContext getQueryContext() {
        return queryContext;
    }

    protected int executeUpdate(Query query) {
        // Returns the affected row count reported by JdbcTemplate.update.
        return getJdbcTemplate().update(query.getSql(), query.getArgs(), query.getTypes());
    }

    /**
     * No row, or a SQL null in the single column, gives 0; more than one row still raises Spring's
     * IncorrectResultSizeDataAccessException.
     */
    protected int queryInt(Query query) {
        try {
            final Integer value = getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Integer.class);
            return value != null ? value : 0;
        } catch (EmptyResultDataAccessException ex) {
            return 0;
        }
    }

    /**
     * No row gives null, as does a SQL null value.
     */
    protected String queryString(Query query) {
        try {
            return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), String.class);
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    /**
     * No row gives NumericUtils.ZERO; a found value, null included, goes through
     * NumericUtils.safeBg.
     */
    protected BigDecimal queryBigDecimal(Query query) {
        try {
            return NumericUtils.safeBg(getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), BigDecimal.class));
        } catch (EmptyResultDataAccessException ex) {
            return NumericUtils.ZERO;
        }
    }

    protected Date queryDate(Query query) {
        try {
            return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Date.class);
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    protected LocalDate queryLocalDate(Query query) {
        try {
            // Reads the first column as a SQL date; a null column and an empty result both give
            // null.
            return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), (rs, rowNum) -> {
                return rs.getDate(1) != null ? rs.getDate(1).toLocalDate() : null;
            });
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    protected LocalDateTime queryLocalDateTime(Query query) {
        try {
            // Same as queryLocalDate but reads the first column as a timestamp.
            return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), (rs, rowNum) -> {
                return rs.getTimestamp(1) != null ? rs.getTimestamp(1).toLocalDateTime() : null;
            });
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    /**
     * Runs the query and applies the same rule as singleOrNull: null for no rows, the row for one,
     * RuntimeException for more. The mapper is raw, so the result is cast unchecked to whatever T
     * the caller expects.
     */
    protected <T> T queryOne(Query query, RowMapper rowMapper) {
        List<T> list = getJdbcTemplate().query(query.getSql(), query.getArgs(), query.getTypes(), rowMapper);

        if (list.size() > 1) {
            throw new RuntimeException("No se está devolviendo una sola instancia");
        }

        if (list.size() == 1) {
           return list.get(0);
        }

        return null;
    }

    /**
     * Applies the at-most-one rule to a list that is already loaded.
     */
    protected <T> T singleOrNull(List<T> list) {
        if (list.size() > 1) {
            throw new RuntimeException("No se está devolviendo una sola instancia");
        }

        if (list.size() == 1) {
           return list.get(0);
        }

        return null;
    }

    // Obtiene una lista
    protected <T> List<T> queryList(Query query, RowMapper<T> rowMapper) {
        return getJdbcTemplate().query(query.getSql(), query.getArgs(), query.getTypes(), rowMapper);
    }


    protected List<String> queryStrings(Query query) {
        // Returns one String per row, taken from the single selected column.
        return getJdbcTemplate().queryForList(query.getSql(), query.getArgs(), query.getTypes(), String.class);
    }

    protected List<Integer> queryIntegers(Query query) {
        return getJdbcTemplate().queryForList(query.getSql(), query.getArgs(), query.getTypes(), Integer.class);
    }

    /**
     * Devuelve el nombre del tenant
     */
    protected String getTenant() {
        // The tenant is the current user's name as given by Roles.
        return Roles.getCurrentUserName();
    }

    protected LocalDate toLocalDate2(java.sql.Date date) {
        // Null in gives null out, as in the two converters below.
        return date != null ? date.toLocalDate() : null;
    }

    protected LocalDateTime toLocalDateTime2(Timestamp timestamp) {
        return timestamp != null ? timestamp.toLocalDateTime() : null;
    }

    protected LocalTime toLocalTime(java.sql.Time time) {
        return time != null ? time.toLocalTime() : null;
    }

    protected Duration toDuration(long duracion, boolean esCero) {
        // esCero true gives null whatever duracion holds; otherwise duracion counts seconds, so 90
        // gives PT1M30S.
        return esCero ? null : Duration.ofSeconds(duracion);
    }

}
