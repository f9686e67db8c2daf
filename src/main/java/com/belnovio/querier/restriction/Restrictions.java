/*
 * Every factory returns a lambda that writes nothing until the query calls toSql. Each call
 * appends its values to args in the same left-to-right order as the "?" marks in the text it
 * returns. Compound forms render their children inline, so nesting keeps that order.
 */
package com.belnovio.querier.restriction;

import com.belnovio.querier.Query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Factory of the restrictions that Query writes into its WHERE clause. Values always go as
 * parameters; property names and SQL fragments are written as given.
 */
public class Restrictions {

	private Restrictions() {
	}

	/**
	 * A Collection is routed to in, so eq("e.id", List.of(3, 7)) writes "e.id in (?, ?)"; any
	 * other value, arrays included, is compared with = as one parameter.
	 */
	public static Restriction eq(String property, Object value) {
		// Callers pass a list of ids to match any of them.
		return value instanceof Collection ? in(property, value) : compare(property, "=", value);
	}

	public static Restriction gt(String property, Object value) {
		return compare(property, ">", value);
	}

	public static Restriction ge(String property, Object value) {
		return compare(property, ">=", value);
	}

	public static Restriction lt(String property, Object value) {
		return compare(property, "<", value);
	}

	public static Restriction le(String property, Object value) {
		return compare(property, "<=", value);
	}

	/**
	 * Case-insensitive equality: the value is compared with ilike as given.
	 */
	public static Restriction ilikeEq(String property, Object value) {
		return compare(property, "ilike", value);
	}

	/**
	 * Starts with: "402." matches "402.01".
	 */
	public static Restriction likeSt(String property, Object value) {
		// The % goes into the parameter, not into the SQL, so the text stays "property like ?".
		return compare(property, "like", value + "%");
	}

	public static Restriction likeEnd(String property, Object value) {
		return compare(property, "like", "%" + value);
	}

	public static Restriction likeAny(String property, Object value) {
		return compare(property, "like", "%" + value + "%");
	}

	/**
	 * The value is a Collection or an array; each element goes as one parameter. An empty list
	 * matches nothing.
	 */
	public static Restriction in(String property, Object values) {
		return (query, args) -> {
			List<Object> list = toList(values);
			// An empty IN list is invalid SQL, so an always-false condition is written instead and
			// no parameters are added.
			if (list.isEmpty()) {
				return "1 = 0";
			}
			args.addAll(list);
			return property + " in (" + marks(list.size()) + ")";
		};
	}

	public static Restriction in(String property, Object... values) {
		// The cast makes the whole array a single argument, so the call resolves to the Object
		// overload; without it, this method would call itself.
		return in(property, (Object) values);
	}

	/**
	 * Adds from and then to, matching the two marks, as the inclusive bounds of SQL between.
	 */
	public static Restriction bw(String property, Object from, Object to) {
		return (query, args) -> {
			args.add(from);
			args.add(to);
			return property + " between ? and ?";
		};
	}

	public static Restriction isNull(String property) {
		return (query, args) -> property + " is null";
	}

	public static Restriction isNotNull(String property) {
		return (query, args) -> property + " is not null";
	}

	public static Restriction anyEq(String property, Object values) {
		return any(property, "=", values);
	}

	public static Restriction anyGt(String property, Object values) {
		return any(property, ">", values);
	}

	public static Restriction anyGe(String property, Object values) {
		return any(property, ">=", values);
	}

	public static Restriction anyLt(String property, Object values) {
		return any(property, "<", values);
	}

	public static Restriction anyLe(String property, Object values) {
		return any(property, "<=", values);
	}

	/**
	 * Compares two columns: both names are written into the SQL and nothing is added to args.
	 */
	public static Restriction eqProp(String property, String otherProperty) {
		return (query, args) -> property + " = " + otherProperty;
	}

	public static Restriction gtProp(String property, String otherProperty) {
		return (query, args) -> property + " > " + otherProperty;
	}

	public static Restriction geProp(String property, String otherProperty) {
		return (query, args) -> property + " >= " + otherProperty;
	}

	public static Restriction ltProp(String property, String otherProperty) {
		return (query, args) -> property + " < " + otherProperty;
	}

	public static Restriction leProp(String property, String otherProperty) {
		return (query, args) -> property + " <= " + otherProperty;
	}

	/**
	 * The parentheses keep the pair from binding with neighbouring terms: or(a, b) renders "(a or
	 * b)".
	 */
	public static Restriction or(Restriction r1, Restriction r2) {
		return join(" or ", r1, r2);
	}

	public static Restriction and(Restriction r1, Restriction r2) {
		return join(" and ", r1, r2);
	}

	public static Restriction not(Restriction restriction) {
		return (query, args) -> "not (" + restriction.toSql(query, args) + ")";
	}

	/**
	 * Free SQL; "[]" stands for the query's schema and each "?" takes the next value.
	 */
	public static Restriction sql(String sql, Object... values) {
		return (query, args) -> {
			if (values != null) {
				args.addAll(Arrays.asList(values));
			}
			// The parentheses let free SQL be combined with and or or without changing its
			// meaning.
			return "(" + query.resolveSchema(sql) + ")";
		};
	}

	/**
	 * Every single-value operator renders as property, operator and one mark; gt("e.monto", 5)
	 * gives "e.monto > ?" with 5 appended.
	 */
	private static Restriction compare(String property, String operator, Object value) {
		return (query, args) -> {
			args.add(value);
			return property + " " + operator + " ?";
		};
	}

	/**
	 * The values are written as an array of parameters, so the comparison holds against any of
	 * them. An empty list matches nothing, as "any" of no element does.
	 */
	private static Restriction any(String property, String operator, Object values) {
		return (query, args) -> {
			List<Object> list = toList(values);
			if (list.isEmpty()) {
				return "1 = 0";
			}
			args.addAll(list);
			// anyGe("e.x", new int[]{1, 2}) renders "e.x >= any (array[?, ?])" and adds 1 and 2.
			return property + " " + operator + " any (array[" + marks(list.size()) + "])";
		};
	}

	private static Restriction join(String operator, Restriction r1, Restriction r2) {
		// r1 renders before r2, so its values come before r2's in args, matching their marks in
		// the text.
		return (query, args) -> "(" + r1.toSql(query, args) + operator + r2.toSql(query, args) + ")";
	}

	/**
	 * Flattens the values into a new list: a Collection gives its elements, any array gives each
	 * element (Array.get boxes primitive ones), any other value gives one entry, and null gives an
	 * empty list.
	 */
	static List<Object> toList(Object values) {
		List<Object> list = new ArrayList<>();
		if (values instanceof Collection) {
			list.addAll((Collection<?>) values);
		} else if (values != null && values.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(values); i++) {
				list.add(Array.get(values, i));
			}
		} else if (values != null) {
			list.add(values);
		}
		return list;
	}

	/**
	 * marks(3) gives "?, ?, ?"; marks(0) would give an empty string, which in and any avoid by
	 * checking for an empty list first.
	 */
	static String marks(int count) {
		return Collections.nCopies(count, "?").stream().collect(Collectors.joining(", "));
	}
}
