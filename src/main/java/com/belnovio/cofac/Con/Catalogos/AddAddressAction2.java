/*
 * Button action labeled "Agregar" with a book-add icon. Triggering it calls addDomicilio() on the
 * owning OperadorDialog, which does the rest.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class AddAddressAction2 extends DefaultAction {
    /**
     * The dialog that receives each add request. It is fixed when the action is built.
     */
    final OperadorDialog owner;

    protected AddAddressAction2(OperadorDialog owner) {
        this.owner=owner;
    }

    @Override
    protected void init() {
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar Domicilio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_add.png"));
    }

    @Override
    protected void doAction(ActionEvent ev) {
        owner.addDomicilio();
    }

}
