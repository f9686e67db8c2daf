/*
 * Callback for a change in a form validator's combined result.
 */
package com.belnovio.common.swing.validation;

/**
 * Told when the combined state of a form validator changes.
 */
public interface FormValidatorListener {
	void formValidatedChanged(FormValidator validator);
}
