/*
 * Wraps single query filters from FilterFactory in a List through CollectionUtils.toList, for
 * callers that take a list of filters. eqOrIsNull and eqOrNull treat an id of 0 as "no value" and
 * ask for IS NULL instead of an equality test.
 */
package com.belnovio.cofac.util2;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

public class FilterBuilders {
  /**
   * Filters on the property path "e.id", so the query must name its root entity e.
   */
  public static List<Filter> byId(int id) {
    return CollectionUtils.toList(FilterFactory.eq("e.id", id));
  }

  public static List<Filter> eq(String property, Object value) {
    return CollectionUtils.toList(FilterFactory.eq(property,value));
  }
  public static List<Filter> gt(String property, Object value) {
    return CollectionUtils.toList(FilterFactory.gt(property,value));
  }

  public static List<Filter> lt(String property, Object value) {
    return CollectionUtils.toList(FilterFactory.lt(property,value));
  }

  /**
   * The list is handed to FilterFactory.in as given; its raw type lets any element type through.
   */
  public static List<Filter> in(String property, List list) {
    return CollectionUtils.toList(FilterFactory.in(property,list));
  }
  public static List<Filter> between(String property, Object valueFrom, Object valueTo) {
    return CollectionUtils.toList(FilterFactory.bw(property,valueFrom,valueTo));
  }

  public static List<Filter> startsWith(String property, Object value) {
    return CollectionUtils.toList(FilterFactory.sw(property,value));
  }

  // Helpers special fields with allowed NULL values (if id = 0 then IS NULL)
  public static List<Filter> eqOrNull(String property, int id) {
    return CollectionUtils.toList(eqOrIsNull(property, id));
  }
  /**
   * For id 0 this gives isNull(property); for id 7 it gives eq(property, 7), with the int boxed.
   */
  public static Filter eqOrIsNull(String property, int id) {
    return id == 0 ? FilterFactory.isNull(property) : FilterFactory.eq(property,id);
  }
}
