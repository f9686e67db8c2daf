/*
 * Keeps validity in step with a JList's selection, rechecked on every selection event and after
 * setObject.
 */
package com.belnovio.common.swing.validation;

import javax.swing.JList;

/**
 * Valid while the list has a selected value.
 */
public class ListSelectionValidator extends AbstractValidator<JList> {

	public ListSelectionValidator(JList component) {
		super(component);
		getComponent().addListSelectionListener(e -> doValidate());
	}

	private void doValidate() {
		setValidated(getObject() != null);
	}

	/**
	 * Selects the given value, or clears the selection for null.
	 */
	public void setObject(Object object) {
		if (object == null)
			getComponent().clearSelection();
		else
			getComponent().setSelectedValue(object, true);
		// Runs even when nothing changed, because a value missing from the list leaves the
		// selection as it was and fires no event.
		doValidate();
	}

	public Object getObject() {
		return getComponent().getSelectedValue();
	}
}
