/*
 * Placeholder controller whose component is a blank JPanel and which returns null for both its
 * title and its description.
 */
package com.belnovio.cofac.Con.actions;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EmptyPanel extends AbstractController {

	@Override
	protected JComponent createComponent() {
		return new JPanel();
	}
	@Override
	public String getTitle() {
		return null;
	}
	@Override
	public String getDescription() {
		return null;
	}

}
