package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.aux.catalog.PaymentCatalog;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción que muestra un menú para pagar/abonar CFDI's.
 */
public final class PaymentMenuAction extends ShowDropDownMenuAction implements Observer {
	/**
	 * Controlador de esta acción.
	 */
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Controlador de esta acción.
	 */
	PaymentMenuAction(final ComprobantesRecibidosPanel owner) {
		// The child actions share this owner; the array order, including the null slot, goes
		// unchanged to the drop-down base class.
		super(new Action[]{
				new PaymentPerCfdiAction(owner),
				new SinglePaymentAction(owner),
				new MultiPaymentSingleCfdiAction(owner),
				null,
				new BulkPaymentAction2(owner)
		});
		controller = owner;
	}

	/**
	 * Inicialización de esta acción.
	 */
	public void init() {
		setEnabled(checkEnabled());
		controller.registerObserver(this);
		putValue(Action.NAME, "Pagar");
		putValue(Action.SHORT_DESCRIPTION, "Crear movimiento de pago directo sobre el CFDI (sin pasar por una CxP)");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money.png"));
		controller.addListener("TABLE_ROW_SELECTION", new PaymentMenuListener(this));
	}

	protected boolean checkEnabled() {
		final var s = controller.getSession();
		// Checked first so that get(0) below always has a selected row to read.
		if (!s.isConnected() || (controller.getTable() == null || controller.getTable().getSelectedRowCount() == 0))
			return false;
		final var selected = controller.getSelectedDtos();
		//Si el primero es un recibo de pago, todos deben serlo.
		if ("pago".equals(selected.get(0).getTipoComprobante())) {
			for (final var e : selected) {
				//Solo recibos de pago no cancelados y sin movimiento bancario
				if ("Cancelado".equals(e.getStatus()) || e.getStatusBanco() != null || !"pago".equals(e.getTipoComprobante())){
					return false;
				}
			}
		} else {
			//Resto de comprobantes
			for (final var e : selected) {
				if ("Cancelado".equals(e.getStatus()) ||  //No cancelados
						(e.getStatusBanco() != null && !"Abonada".equals(e.getStatusBanco())) ||  //Sin movimiento bancario o abonadas
						"egreso".equals(e.getTipoComprobante()) ||  //No egresos
						"nomina".equals(e.getTipoComprobante()) || //No nominas
						e.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName()) //No para pagar después
				) {
					return false;
				}
			}
		}
		// Reached only when every selected row passed the rule for its mode; a single failing row
		// disables the whole menu.
		return true;
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
