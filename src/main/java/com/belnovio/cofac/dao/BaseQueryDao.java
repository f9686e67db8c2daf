/*
 * Base class for JDBC data-access objects that turns generic filter and order lists into
 * restrictions and sort clauses on a Query, then runs the Query's SQL, arguments and types through
 * the inherited JdbcTemplate. Subclasses build a Query, call applyFilters and applyOrders as
 * needed, and pass it to one of the execute or query helpers. Every property name from a filter or
 * order goes through checkPropertyName before mapPropertyName. The scalar query helpers return a
 * default (0, false, NumericUtils.ZERO or null) instead of throwing when no row comes back. The
 * toXxx helpers convert nullable JDBC temporal values and seconds counts into java.time types.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restriction;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public abstract class BaseQueryDao extends JdbcDaoSupport {
  /**
   * Injected by Spring; getConnectionProvider and getDatabase both return this same instance.
   */
  @Autowired
  private AppContext connectionProvider;

  protected AppContext getConnectionProvider() {
    return this.connectionProvider;
  }

  protected AppContext getDatabase() {
    return this.connectionProvider;
  }

  /**
   * Returns the current user name from Roles unchanged, so the schema follows whoever is logged in
   * at the time of each call.
   */
  protected String getSchemaName() {
    return Roles.getCurrentUserName();
  }

  /**
   * Identity hook that subclasses may override to rename properties; callers always validate with
   * checkPropertyName first, so an override only ever receives accepted names (or null).
   */
  protected String mapPropertyName(String property) {
    return property;
  }

  /**
   * A null or empty list adds nothing; otherwise each filter adds exactly one restriction, in list
   * order.
   */
  protected void applyFilters(final Query query, final List<Filter> filters) {
    if (filters != null && filters.size() > 0) {
      for (final Filter filter : filters) {
        query.add(toRestriction(filter));
      }
    }
  }

  // Translates the numeric operator code of a filter into a query restriction
  private Restriction toRestriction(final Filter filter) {
    // The name is validated before the operator is examined, so a bad property fails with
    // IllegalArgumentException before any restriction is built.
    final String property = mapPropertyName(checkPropertyName(filter.getProperty()));
    // Operator codes not handled below leave this null.
    Restriction restriction = null;
    if (0 == filter.getOperator()) {
      restriction = Restrictions.eq(property, filter.getValue());
    } else if (1 == filter.getOperator()) {
      restriction = Restrictions.gt(property, filter.getValue());
    } else if (2 == filter.getOperator()) {
      restriction = Restrictions.ge(property, filter.getValue());
    } else if (3 == filter.getOperator()) {
      restriction = Restrictions.lt(property, filter.getValue());
    } else if (4 == filter.getOperator()) {
      restriction = Restrictions.le(property, filter.getValue());
    } else if (5 == filter.getOperator()) {
      restriction = Restrictions.likeSt(property, filter.getValue());
    } else if (6 == filter.getOperator()) {
      restriction = Restrictions.likeEnd(property, filter.getValue());
    } else if (7 == filter.getOperator()) {
      restriction = Restrictions.likeAny(property, filter.getValue());
    } else if (8 == filter.getOperator()) {
      restriction = Restrictions.in(property, filter.getValue());
    } else if (9 == filter.getOperator()) {
      // Operator 9 takes its two operands from either a List or an Object[]; only the first two
      // elements are used, and fewer than two throws an index exception.
      if (filter.getValue() instanceof List) {
        final List<Object> inputs = (List<Object>) filter.getValue();
        restriction = Restrictions.bw(property, inputs.get(0), inputs.get(1));
      } else {
        final Object[] inputs = (Object[]) filter.getValue();
        restriction = Restrictions.bw(property, inputs[0], inputs[1]);
      }
    } else if (10 == filter.getOperator()) {
      restriction = Restrictions.isNull(property);
    } else if (11 == filter.getOperator()) {
      restriction = Restrictions.isNotNull(property);
    } else if (12 == filter.getOperator()) {
      restriction = Restrictions.anyEq(property, filter.getValue());
    } else if (13 == filter.getOperator()) {
      restriction = Restrictions.anyGt(property, filter.getValue());
    } else if (14 == filter.getOperator()) {
      restriction = Restrictions.anyGe(property, filter.getValue());
    } else if (15 == filter.getOperator()) {
      restriction = Restrictions.anyLt(property, filter.getValue());
    } else if (16 == filter.getOperator()) {
      restriction = Restrictions.anyLe(property, filter.getValue());
    } else if (20 == filter.getOperator()) {
      // For codes 20 to 24 the value is a second property name, validated and mapped like the
      // first, so the restriction compares two columns instead of a column and a bound value.
      restriction = Restrictions.eqProp(property, mapPropertyName(checkPropertyName((String) filter.getValue())));
    } else if (21 == filter.getOperator()) {
      restriction = Restrictions.gtProp(property, mapPropertyName(checkPropertyName((String) filter.getValue())));
    } else if (22 == filter.getOperator()) {
      restriction = Restrictions.geProp(property, mapPropertyName(checkPropertyName((String) filter.getValue())));
    } else if (23 == filter.getOperator()) {
      restriction = Restrictions.ltProp(property, mapPropertyName(checkPropertyName((String) filter.getValue())));
    } else if (24 == filter.getOperator()) {
      restriction = Restrictions.leProp(property, mapPropertyName(checkPropertyName((String) filter.getValue())));
    } else if (100 == filter.getOperator()) {
      // Codes 100 and 101 need a List of at least two Filters, folded from the left: [a, b, c]
      // becomes or(or(a, b), c); each element goes through toRestriction again, so groups can nest
      // and carry their own inversion.
      final List<Filter> orFilters = (List<Filter>) filter.getValue();
      restriction = Restrictions.or(toRestriction(orFilters.get(0)), toRestriction(orFilters.get(1)));
      if (orFilters.size() > 2) {
        for (int i = 2; i < orFilters.size(); i++) {
          restriction = Restrictions.or(restriction, toRestriction(orFilters.get(i)));
        }
      }
    } else if (101 == filter.getOperator()) {
      final List<Filter> orFilters = (List<Filter>) filter.getValue();
      // Same left fold as code 100, joined with and.
      restriction = Restrictions.and(toRestriction(orFilters.get(0)), toRestriction(orFilters.get(1)));
      if (orFilters.size() > 2) {
        for (int i = 2; i < orFilters.size(); i++) {
          restriction = Restrictions.and(restriction, toRestriction(orFilters.get(i)));
        }
      }
    }
    // Inversion wraps whatever was built, so an inverted group negates the whole combined
    // restriction.
    if (filter.isInverted()) {
      restriction = Restrictions.not(restriction);
    }
    return restriction;
  }

  // Accepts only plain identifiers, optionally qualified with dots
  private static String checkPropertyName(final String name) {
    if (name != null) {
      // start is true while a new segment is expected; a digit may not open a segment, and a dot
      // is accepted only after a non-empty segment.
      boolean start = true;
      for (int i = 0; i < name.length(); i++) {
        final char c = name.charAt(i);
        if (c == '.' && !start) {
          start = true;
        } else if (Character.isLetter(c) || c == '_' || (!start && Character.isDigit(c))) {
          start = false;
        } else {
          throw new IllegalArgumentException("Nombre de propiedad inválido: " + name);
        }
      }
      // Rejects an empty name and a trailing dot: "a.b1" passes, while "", "a.", "a..b" and "1a"
      // all throw.
      if (start) {
        throw new IllegalArgumentException("Nombre de propiedad inválido: " + name);
      }
    }
    // A null name is returned as null without checks.
    return name;
  }

  protected void applyOrders(final Query query, List<Order> orders) {
    if (orders != null && orders.size() > 0) {
      for (Order order : orders) {
        // A leading '#' keeps the property from being qualified with the target alias
        boolean table = true;
        String property = order.getProperty();
        // The property must be non-empty, because charAt(0) is read before any check.
        if (property.charAt(0) == '#') {
          table = false;
          property = property.substring(1);
        }
        property = mapPropertyName(checkPropertyName(property));
        // With target alias "t", "nombre" becomes "t.nombre", while "#total" stays "total" and
        // "c.nombre" is left as written.
        if (table && StringUtils.indexOf(property, '.') == -1) {
          property = String.format("%s.%s", query.getTargetAlias(), property);
        }
        // Any type other than Order.ASC sorts descending.
        if (order.getType() == Order.ASC) {
          query.sortAsc(property);
        } else {
          query.sortDesc(property);
        }
      }
    }
  }

  protected int executeUpdate2(final Query query) {
    // Returns the affected-row count from JdbcTemplate.update; executeUpdate runs the same
    // statement and discards the count.
    return getJdbcTemplate().update(query.getSql(), query.getArgs(), query.getTypes());
  }

  protected void executeUpdate(final Query query) {
    executeUpdate2(query);
  }

  protected int queryInt(final Query query) {
    try {
      // Both no row and an SQL NULL give 0; more than one row still makes queryForObject throw
      // IncorrectResultSizeDataAccessException.
      final Integer value = getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Integer.class);
      return value != null ? value : 0;
    } catch (final EmptyResultDataAccessException ex) {
      return 0;
    }
  }

  protected String queryString(Query query) {
    try {
      return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), String.class);
    } catch (final EmptyResultDataAccessException ex) {
      return null;
    }
  }

  protected boolean queryBoolean(final Query query) {
    try {
      // A NULL value, false and no row all give false.
      return Boolean.TRUE.equals(getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Boolean.class));
    } catch (final EmptyResultDataAccessException ex) {
      return false;
    }
  }

  protected BigDecimal queryBigDecimal(final Query query) {
    try {
      // No row gives NumericUtils.ZERO; any fetched value goes through NumericUtils.safeBg.
      return NumericUtils.safeBg(getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), BigDecimal.class));
    } catch (final EmptyResultDataAccessException ex) {
      return NumericUtils.ZERO;
    }
  }

  protected java.util.Date queryDate(Query query) {
    try {
      // This helper and the next four date and time helpers return null when no row comes back.
      return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Date.class);
    } catch (final EmptyResultDataAccessException ex) {
      return null;
    }
  }

  protected LocalDate queryLocalDate(Query query) {
    try {
      return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), LocalDate.class);
    } catch (final EmptyResultDataAccessException ex) {
      return null;
    }
  }

  protected LocalDateTime queryLocalDateTime(Query query) {
    try {
      return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), LocalDateTime.class);
    } catch (final EmptyResultDataAccessException ex) {
      return null;
    }
  }

  protected LocalTime queryLocalTime(Query query) {
    try {
      return getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), LocalTime.class);
    } catch (final EmptyResultDataAccessException ex) {
      return null;
    }
  }

  protected Duration queryDuration(Query query) {
    try {
      // The column is read as a whole number of seconds, so 90 becomes a 90-second Duration; NULL
      // or no row gives null.
      final Long sec = getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(), Long.class);
      return (sec != null) ? Duration.ofSeconds(sec) : null;
    } catch (final EmptyResultDataAccessException ex) {
      return null;
    }
  }

  protected <T> T queryOne(final Query query, final RowMapper<T> rowMapper) {
    // All matching rows are fetched before the count is checked: zero rows give null, one row
    // gives that object, two or more throw RuntimeException.
    final List<T> list = getJdbcTemplate().query(query.getSql(), query.getArgs(), query.getTypes(), rowMapper);
    if (list.size() > 1) {
      throw new RuntimeException("No se está devolviendo una sola instancia");
    }
    if (list.size() == 1) {
      return list.get(0);
    }
    return null;
  }

  protected <T> T singleOrNull(List<T> list) {
    // Applies the same zero, one or many rule as queryOne to a list that was already fetched.
    if (list.size() > 1) {
      throw new RuntimeException("No se está devolviendo una sola instancia");
    }
    if (list.size() == 1) {
      return list.get(0);
    }
    return null;
  }

  /**
   * The first element of a list already fetched, or null when it is empty; unlike singleOrNull,
   * more elements are allowed.
   */
  protected <T> T firstOrNull(List<T> list) {
    return list.isEmpty() ? null : list.get(0);
  }

  protected <T> List<T> queryList(final Query query, final RowMapper<T> rowMapper) {
    return getJdbcTemplate().query(query.getSql(), query.getArgs(), query.getTypes(), rowMapper);
  }

  protected List<String> queryStrings(final Query query) {
    return getJdbcTemplate().queryForList(query.getSql(), query.getArgs(), query.getTypes(), String.class);
  }

  protected List<Integer> queryIntegers(final Query query) {
    return getJdbcTemplate().queryForList(query.getSql(), query.getArgs(), query.getTypes(), Integer.class);
  }

  /**
   * This conversion and the next two return null for a null input instead of throwing.
   */
  public LocalDate toLocalDate2(final java.sql.Date date) {
    return (date != null) ? date.toLocalDate() : null;
  }

  protected LocalDateTime toLocalDateTime(final Timestamp value) {
    return (value != null) ? value.toLocalDateTime() : null;
  }

  protected LocalTime toLocalTime(final Time value) {
    return (value != null) ? value.toLocalTime() : null;
  }

  /**
   * A primitive long cannot hold null, so the caller passes isNull to mark a NULL column.
   */
  protected Duration toDuration(final long value, boolean isNull) {
    return isNull ? null : Duration.ofSeconds(value);
  }
}
