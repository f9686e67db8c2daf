/*
 * Callback for a change in one element validator's state.
 */
package com.belnovio.common.swing.validation;

/**
 * Told when an element validator's state changes.
 */
public interface ElementValidationListener {
	void elementValidationChanged(ElementValidator validator);
}
