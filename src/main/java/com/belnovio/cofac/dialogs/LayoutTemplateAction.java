/*
 * Binds a PaymentsDialog to a Swing action: init sets the name, tooltip and icon, and doAction
 * forwards each trigger to that dialog.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action labelled "Layout" that delegates template export to the owner's exportTemplate().
 */
final class LayoutTemplateAction extends DefaultAction {
	final PaymentsDialog owner;

	LayoutTemplateAction(PaymentsDialog owner) {
		this.owner = owner;
	}

		public void init() {
			putValue(NAME, "Layout");
			putValue(SHORT_DESCRIPTION, "Genera una plantilla en excel para carga masiva");
			putValue(SMALL_ICON, ResourceUtils
					.getImage("com/famfamfam/silk/layout.png"));
		}

		/**
		 * The event itself is ignored, so every trigger exports the same template.
		 */
		protected void doAction(ActionEvent ev) {
			owner.exportTemplate();
		}
}
