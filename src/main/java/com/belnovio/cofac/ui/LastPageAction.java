/*
 * Jumps to the report's last page and stays enabled only while the current page comes before it.
 * init sets the starting state. It then registers a PageStateListener for "PaginaCambiada" on the
 * controller, so the state is recomputed each time the page changes.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class LastPageAction extends DefaultAction {
	final PagedPanel controller;

	protected LastPageAction(PagedPanel controller) {
		// init() uses the controller, so it is set before the super constructor runs
		this.controller = controller;
		super();
	}

	protected void init() {
		setEnabled(checkEnabled());
		putValue("Name", "");
		putValue("ShortDescription", "Ir a la Última Página");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/resultset_last.png"));
		controller.addPropertyChangeListener("PaginaCambiada", new PageStateListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Pages are zero-based. With 5 pages, current page 3 gives 3 < 4, so the action is
		// enabled; page 4 gives 4 < 4, so it is disabled. With no pages the limit is -1, so it is
		// disabled.
		return controller.getCurrentPage() < controller.report.getPages().size() - 1;
	}

	protected void doAction(ActionEvent event) {
		controller.goToLastPage();
	}
}
