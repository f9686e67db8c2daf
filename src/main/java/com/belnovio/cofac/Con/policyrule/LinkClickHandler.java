/*
 * Mouse listener for the keyword links that passes the clicked LinkLabel to
 * PolicyRuleDialog.onKeywordLink. The event source must be a LinkLabel, or the cast throws.
 */
package com.belnovio.cofac.Con.policyrule;

import com.belnovio.common.swing.components.LinkLabel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LinkClickHandler extends MouseAdapter {

	final PolicyRuleDialog dialog;

	LinkClickHandler(PolicyRuleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		PolicyRuleDialog.onKeywordLink(this.dialog, (LinkLabel) e.getSource());
	}

}
