package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para mostrar los menú relacionado con los archivos PDF de una cotización.
 */
final class PdfMenuAction2 extends ShowDropDownMenuAction implements Observer {
	/**
	 * Controlador de esta acción.
	 */
	final QuotationPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Controlador de esta acción.
	 */
	public PdfMenuAction2(final QuotationPanel owner) {
		// The three child actions share this owner; the array order, including the null slot, is
		// handed unchanged to the drop-down base class.
		super(new Action[]{
				new ShowQuotePdfAction(owner),
				new PrintPdfAction(owner),
				null,
				new DeletePdfAction(owner)
		});
		controller = owner;
	}

	/**
	 * Inicialización de esta acción.
	 */
	public void init() {
		this.setEnabled(checkEnabled());
		controller.registerObserver(this);
		this.putValue(Action.NAME, "PDF");
		this.putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
		controller.addListener("TABLE_ROW_SELECTION", new SelectionRefreshListenerA(this));
	}

	/**
	 * Indica si esta acción se encuentra habilitada.
	 *
	 * @return {@code true} Si hay conexión y al menos un renglón seleccionado.
	 */
	protected boolean checkEnabled() {
			final var s = controller.getSession();
			// Needs a connected session and at least one selected row; each child action still
			// applies its own enabled check.
			return s.isConnected() && (controller.getTable() != null && controller.getTable().getSelectedRowCount() > 0);
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
