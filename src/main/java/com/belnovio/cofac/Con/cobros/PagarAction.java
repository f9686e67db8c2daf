/*
 * Defines a drop-down Pay button whose menu holds the single-account, bulk and single-payment
 * actions. Its enabled state is recomputed from two sources: table selection events through a
 * listener, and owner notifications through Observer.update. Both call checkEnabled, which needs
 * permission and a selection with nothing unpayable in it.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class PagarAction extends ShowDropDownMenuAction 
implements 
Observer
{
    final PayableAccountsPanel owner;

    PagarAction(PayableAccountsPanel owner) {
        // The owner is set before super() so that it is in place if the superclass constructor
        // reaches init or checkEnabled.
        this.owner=owner;
        super(
            new Action[] { 
                new PayPayableAction(owner),
                new BulkPayPayableAction(owner),
                null,
                new UnicoPagoAction(owner)
            }
        );        
    }

    public void init() {
        
        putValue(NAME,"Pagar");
        putValue(SHORT_DESCRIPTION,"Crear pago sobre las cuentas seleccionadas");
        putValue(SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/money.png"));
        
        setEnabled(checkEnabled());
        // Registering as an observer lets changes the owner announces, such as those outside the
        // selection, re-enable or disable the button.
        owner.registerObserver(this);
        owner.getTable().getSelectionModel().addListSelectionListener(
           new SelectionEnableListenerF(this));        
    }

    protected boolean checkEnabled() {
    	// Without permission, or with no row selected, the result is false before any DTO is read.
    	if (owner.getPermissions().isAllowed() &&
    		    owner.getTable().getSelectedRowCount() > 0) {
    		// no se permite pagar notas de crédito (egreso) ni cuentas ya pagadas
    		Iterator it = owner.getSelectedDtos().iterator();
    		while (it.hasNext()) {
    			CuentaPorPagarDto dto = (CuentaPorPagarDto) it.next();
    			// The literals are compared first, so a null type or status simply does not match.
    			// One egreso or Pagada row among five selected disables the whole action.
    			if ("egreso".equals(dto.getCfdiTipoComprobante()) || 
    				"Pagada".equals(dto.getStatus())) return false;
    		}
    		return true;
    	} else {
    		return false;
    	}
    }

	
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
