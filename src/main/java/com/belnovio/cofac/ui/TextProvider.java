/*
 * Single-method converter from a value to its display string, so a lambda can serve as one.
 */
package com.belnovio.cofac.ui;

/**
 * Gives the text that shows a value in a field or list, for example a branch by its alias.
 */
public interface TextProvider<T> {

	String text(T value);
}
