package com.belnovio.cofac.metadata.index;

/**
 * Permissive dialect used when nothing specific matches. Accepts any name.
 */
final class PermissiveDialect implements NameMatcher {
	/**
	 * Ignores both arguments, so every column and type pair matches.
	 */
	@Override
	public boolean matches(String columnName, String typeName) {
		return true;
	}
}
