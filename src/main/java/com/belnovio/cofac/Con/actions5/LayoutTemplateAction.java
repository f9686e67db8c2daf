/*
 * Action that asks a ProductoCatalogo to generate an Excel template for imports. It is enabled
 * while the catalog's permissions are editable and is checked again each time the catalog notifies
 * observers.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class LayoutTemplateAction extends DefaultAction
        implements Observer {
    final ProductoCatalogo owner;

    LayoutTemplateAction(ProductoCatalogo prod) {
        this.owner = prod;
        super();
    }

    /**
     * The enabled state is computed before the action registers as an observer, so it starts out
     * correct even if no notification ever arrives.
     */
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue("Name", "Layout");
        putValue("ShortDescription", "Genera una plantilla en excel para la importación");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.createImportTemplate();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().isEditable();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
