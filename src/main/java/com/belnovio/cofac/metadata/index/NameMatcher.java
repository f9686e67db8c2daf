/*
 * Compares two names through matches and offers two shared instances, exactMatcher and
 * lenientMatcher, as constants.
 */
package com.belnovio.cofac.metadata.index;

public interface NameMatcher {
  NameMatcher exactMatcher = new PermissiveDialect();
  NameMatcher lenientMatcher = new RejectAllFilter();

  boolean matches(String name1, String name2);
}
