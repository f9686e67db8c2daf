/*
 * Mutable fluent builder for one SQL statement. Factory methods fix the kind and the target, and
 * the other setters fill lists and column maps that build reads. build runs anew on every getSql,
 * getArgs and getTypes call and appends each parameter to args in the order its ? appears in the
 * text. Subqueries build into the same args list, and restrictions, projections and joins write
 * their own SQL through toSql. The query must not change between getSql and getArgs, or the text
 * and the parameters stop matching.
 */
package com.belnovio.querier;

import com.belnovio.querier.projection.Projection;
import com.belnovio.querier.restriction.Restriction;
import com.belnovio.querier.table.JoinTable;
import com.belnovio.querier.value.ValueParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * Builds one SQL statement (select, insert, update, delete or the next value of a sequence) and
 * its parameters, to be run by a JdbcTemplate as getSql(), getArgs() and getTypes().
 *
 * The table is named "nombre", "nombre alias" or "nombre as alias", inside the schema given; "[]"
 * inside free SQL stands for that schema. Values always go as parameters.
 */
public class Query {

	/**
	 * Picks the branch of build; SEQUENCE and INSERT never write a where clause.
	 */
	private enum Kind {
		SELECT, INSERT, UPDATE, DELETE, SEQUENCE
	}

	private final Kind kind;
	private final String schema;
	private final String targetName;
	private final String targetAlias;
	/**
	 * Set only by the subquery constructor: the inner select of a select, or the row source of an
	 * insert-select.
	 */
	private final Query from;
	private Projection projection;
	private final List<JoinTable> joins = new ArrayList<>();
	private final List<Restriction> restrictions = new ArrayList<>();
	private final List<Restriction> havings = new ArrayList<>();
	/**
	 * The three column maps share keys and insertion order, so column names, placeholders and args
	 * line up; adding a column again replaces its entry at its first position.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, String> valueSql = new LinkedHashMap<>();
	private final Map<String, List<Object>> valueArgs = new LinkedHashMap<>();
	private final List<String> groups = new ArrayList<>();
	private final List<String> orders = new ArrayList<>();
	/**
	 * -1 means unset; build pages only when pageSize is above 0.
	 */
	private int pageSize = -1;
	private int pageNumber = -1;
	private String versionColumn;
	private int version;

	private Query(Kind kind, String schema, String table) {
		this.kind = kind;
		this.schema = schema;
		// "factura f" and "factura as f" both give the name factura and the alias f, the last
		// word; "factura" alone has no alias.
		String[] parts = table.trim().split("\\s+");
		this.targetName = parts[0];
		this.targetAlias = parts.length > 1 ? parts[parts.length - 1] : null;
		this.from = null;
	}

	/**
	 * A select from a subquery read under an alias, or an insert of the rows a select gives.
	 */
	private Query(Kind kind, String schema, String table, Query from) {
		this.kind = kind;
		this.schema = schema;
		this.targetName = table;
		// A derived table needs an alias, so a select uses the given name as its alias; an insert
		// target takes none.
		this.targetAlias = kind == Kind.SELECT ? table : null;
		this.from = from;
	}

	/**
	 * The schema of a company's tables: empresa 12 keeps them in "cofac_12".
	 */
	public static String buildEmpresaSchema(int empresaId) {
		return "cofac_" + empresaId;
	}

	public static Query select(String table) {
		return new Query(Kind.SELECT, null, table);
	}

	public static Query select(String schema, String table) {
		return new Query(Kind.SELECT, schema, table);
	}

	public static Query select(int empresaId, String table) {
		return new Query(Kind.SELECT, buildEmpresaSchema(empresaId), table);
	}

	/**
	 * Selects from the rows of another query: select(subquery, "cxc") reads "(...) as cxc".
	 */
	public static Query select(Query subquery, String alias) {
		// The outer query inherits the subquery's schema.
		return new Query(Kind.SELECT, subquery.schema, alias, subquery);
	}

	public static Query select(String schema, Query subquery, String alias) {
		return new Query(Kind.SELECT, schema, alias, subquery);
	}

	/**
	 * Inserts into the table the rows that the select gives.
	 */
	public static Query insert(String schema, String table, Query select) {
		return new Query(Kind.INSERT, schema, table, select);
	}

	public static Query insert(String table) {
		return new Query(Kind.INSERT, null, table);
	}

	public static Query insert(String schema, String table) {
		return new Query(Kind.INSERT, schema, table);
	}

	public static Query insert(int empresaId, String table) {
		return new Query(Kind.INSERT, buildEmpresaSchema(empresaId), table);
	}

	public static Query update(String table) {
		return new Query(Kind.UPDATE, null, table);
	}

	public static Query update(String schema, String table) {
		return new Query(Kind.UPDATE, schema, table);
	}

	public static Query update(int empresaId, String table) {
		return new Query(Kind.UPDATE, buildEmpresaSchema(empresaId), table);
	}

	public static Query delete(String table) {
		return new Query(Kind.DELETE, null, table);
	}

	public static Query delete(String schema, String table) {
		return new Query(Kind.DELETE, schema, table);
	}

	public static Query delete(int empresaId, String table) {
		return new Query(Kind.DELETE, buildEmpresaSchema(empresaId), table);
	}

	/**
	 * Selects the next value of a sequence.
	 */
	public static Query fromSequence(String sequence) {
		return new Query(Kind.SEQUENCE, null, sequence);
	}

	public static Query fromSequence(String schema, String sequence) {
		return new Query(Kind.SEQUENCE, schema, sequence);
	}

	public static Query fromSequence(int empresaId, String sequence) {
		return new Query(Kind.SEQUENCE, buildEmpresaSchema(empresaId), sequence);
	}

	public String getTargetName() {
		return targetName;
	}

	/**
	 * The alias of the table, or its name when it has none, to qualify its columns.
	 */
	public String getTargetAlias() {
		return targetAlias != null ? targetAlias : targetName;
	}

	public Projection getProjection() {
		return projection;
	}

	public Query setProjection(Projection projection) {
		this.projection = projection;
		return this;
	}

	public Query add(Restriction restriction) {
		restrictions.add(restriction);
		return this;
	}

	public Query join(JoinTable join) {
		joins.add(join);
		return this;
	}

	/**
	 * Joins table ("nombre as alias") on target = source.
	 */
	public Query leftJoin(String table, String target, String source) {
		return join(new JoinTable(table, JoinTable.TYPE.LEFT).addCondition(target, source));
	}

	/**
	 * A column of an insert or update and its value.
	 */
	public Query addValue(String column, Object value) {
		// The singleton list also carries a null value, which becomes a null parameter.
		return putValue(column, value, "?", Collections.singletonList(value));
	}

	/**
	 * Same as addValue, with the value cast to an SQL type, e.g. addCastValue("extra", "jsonb", json).
	 */
	public Query addCastValue(String column, String type, Object value) {
		return putValue(column, value, "cast(? as " + type + ")", Collections.singletonList(value));
	}

	/**
	 * Sets a column to a function of plain SQL and values: addFunctionValue("cuenta", "concat",
	 * ValueParam.plain("cuenta"), ValueParam.param(sufijo)) writes cuenta = concat(cuenta, ?).
	 */
	public Query addFunctionValue(String column, String function, ValueParam... params) {
		List<Object> args = new ArrayList<>();
		StringBuilder sb = new StringBuilder(function).append('(');
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			if (params[i].isPlain()) {
				sb.append(params[i].getSql());
			} else {
				sb.append('?');
				args.add(params[i].getValue());
			}
		}
		// getValues shows the args list for this column, not a single value.
		return putValue(column, args, sb.append(')').toString(), args);
	}

	private Query putValue(String column, Object value, String sql, List<Object> args) {
		values.put(column, value);
		valueSql.put(column, sql);
		valueArgs.put(column, args);
		return this;
	}

	/**
	 * Sets a column to the value of an SQL expression, e.g. a subselect; "[]" stands for the
	 * schema, and each ? takes the next of args: addSqlValue("impresiones", "impresiones+?", 1).
	 */
	public Query addSqlValue(String column, String sql, Object... args) {
		// getValues keeps the raw SQL text here; the parentheses keep the expression whole inside
		// the set list.
		return putValue(column, sql, "(" + resolveSchema(sql) + ")", Arrays.asList(args));
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Query addGroupBy(String property) {
		groups.add(property);
		return this;
	}

	/**
	 * A condition on the groups of a select.
	 */
	public Query addHaving(Restriction restriction) {
		havings.add(restriction);
		return this;
	}

	public Query sortAsc(String property) {
		orders.add(property + " asc");
		return this;
	}

	public Query sortDesc(String property) {
		orders.add(property + " desc");
		return this;
	}

	public Query orderAsc(String property) {
		return sortAsc(property);
	}

	public Query orderDesc(String property) {
		return sortDesc(property);
	}

	/**
	 * With alias true a bare property is a column of the target table and is qualified with its
	 * alias ("serie" sorts by "e.serie"); with false it is written as given.
	 */
	public Query orderAsc(String property, boolean alias) {
		return sortAsc(qualifyProperty(property, alias));
	}

	public Query orderDesc(String property, boolean alias) {
		return sortDesc(qualifyProperty(property, alias));
	}

	private String qualifyProperty(String property, boolean alias) {
		// A property with a dot is taken as already qualified, so "c.nombre" stays as given.
		return alias && property.indexOf('.') == -1 ? getTargetAlias() + "." + property : property;
	}

	/**
	 * Rows per page; -1 (or 0) reads every row.
	 */
	public Query setPageSize(int pageSize) {
		this.pageSize = pageSize;
		return this;
	}

	/**
	 * Page to read, from 0; -1 reads from the first row.
	 */
	public Query setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
		return this;
	}

	/**
	 * Optimistic locking: an update writes version + 1 into the column and, like a delete, only
	 * touches the row while the column still holds version.
	 */
	public Query setVersioning(String column, int version) {
		this.versionColumn = column;
		this.version = version;
		return this;
	}

	public boolean isVersioning() {
		return versionColumn != null;
	}

	public int getNewVersion() {
		return version + 1;
	}

	/**
	 * Writes free SQL for this query's schema: "[]" becomes the schema, or is dropped with its dot
	 * when the query has none.
	 */
	public String resolveSchema(String sql) {
		// Example: schema cofac_12 turns "[].facturas" into "cofac_12.facturas"; without a schema
		// it becomes "facturas".
		return schema != null ? sql.replace("[]", schema) : sql.replace("[].", "");
	}

	private String qualify(String table) {
		// A dotted name already carries its schema and is left alone.
		return schema != null && table.indexOf('.') == -1 ? schema + "." + table : table;
	}

	private String target(List<Object> args) {
		if (from != null) {
			// The subquery writes into the same args list, so its parameters fall between those
			// written before and after it, as they do in the text.
			return "(" + from.build(args) + ") as " + targetAlias;
		}
		return qualify(targetName) + (targetAlias != null ? " as " + targetAlias : "");
	}

	public String getSql() {
		// Uses a throwaway args list; getArgs builds again to collect the args.
		return build(new ArrayList<>());
	}

	public Object[] getArgs() {
		List<Object> args = new ArrayList<>();
		build(args);
		return args.toArray();
	}

	/**
	 * The java.sql.Types of the args, from their classes; a null arg leaves the type to the
	 * driver.
	 */
	public int[] getTypes() {
		// Another full build, through getArgs.
		return Arrays.stream(getArgs())
				.mapToInt(a -> a == null ? SqlTypeValue.TYPE_UNKNOWN : StatementCreatorUtils.javaTypeToSqlParameterType(a.getClass()))
				.toArray();
	}

	private String build(List<Object> args) {
		StringBuilder sb = new StringBuilder();
		switch (kind) {
			case SEQUENCE:
				// The sequence name travels as a parameter and the cast to regclass resolves it,
				// so the name is never spliced into the text.
				args.add(qualify(targetName));
				return "select nextval(cast(? as regclass))";
			case INSERT:
				if (from != null) {
					// No column list is written, so the select's columns fill the table's columns
					// in table order.
					return "insert into " + qualify(targetName) + " " + from.build(args);
				}
				sb.append("insert into ").append(qualify(targetName)).append(" (")
						.append(String.join(", ", values.keySet())).append(") values (")
						.append(String.join(", ", valueSql.values())).append(')');
				// Args follow map order, the same order as the placeholders just joined.
				valueArgs.values().forEach(args::addAll);
				return sb.toString();
			case UPDATE:
				// Placeholders run target, set list, version, then where, and the args are
				// appended in that same order.
				sb.append("update ").append(target(args)).append(" set ");
				sb.append(valueSql.entrySet().stream().map(e -> e.getKey() + " = " + e.getValue()).collect(Collectors.joining(", ")));
				valueArgs.values().forEach(args::addAll);
				if (isVersioning()) {
					// With no other column the version assignment starts the set list, so no comma
					// goes before it.
					sb.append(values.isEmpty() ? "" : ", ").append(versionColumn).append(" = ?");
					args.add(getNewVersion());
				}
				appendWhere(sb, args);
				return sb.toString();
			case DELETE:
				sb.append("delete from ").append(target(args));
				appendWhere(sb, args);
				return sb.toString();
			default:
				// The projection goes first because its placeholders come before the from clause.
				sb.append("select ").append(projection != null ? projection.toSql(this, args) : "*");
				sb.append(" from ").append(target(args));
				for (JoinTable join : joins) {
					// Join tables get the schema through qualify, as the target does.
					sb.append(' ').append(join.toSql(qualify(join.getTable())));
				}
				appendWhere(sb, args);
				if (!groups.isEmpty()) {
					sb.append(" group by ").append(String.join(", ", groups));
				}
				if (!havings.isEmpty()) {
					sb.append(" having ").append(havings.stream().map(h -> h.toSql(this, args)).collect(Collectors.joining(" and ")));
				}
				if (!orders.isEmpty()) {
					sb.append(" order by ").append(String.join(", ", orders));
				}
				// Example: pageSize 20 and pageNumber 3 give limit 20 offset 60; page 0 or -1 adds
				// no offset.
				if (pageSize > 0) {
					sb.append(" limit ?");
					args.add(pageSize);
					if (pageNumber > 0) {
						sb.append(" offset ?");
						args.add(pageNumber * pageSize);
					}
				}
				return sb.toString();
		}
	}

	private void appendWhere(StringBuilder sb, List<Object> args) {
		List<String> conditions = new ArrayList<>();
		for (Restriction restriction : restrictions) {
			conditions.add(restriction.toSql(this, args));
		}
		// The version test and its arg follow the restrictions; selects ignore versioning.
		if (isVersioning() && kind != Kind.SELECT) {
			conditions.add(versionColumn + " = ?");
			args.add(version);
		}
		if (!conditions.isEmpty()) {
			// All conditions must hold; with none, no where is written and the statement covers
			// every row.
			sb.append(" where ").append(String.join(" and ", conditions));
		}
	}
}
