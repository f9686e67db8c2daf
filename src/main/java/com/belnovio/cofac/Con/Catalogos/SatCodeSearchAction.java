/*
 * Icon-only action: it sets a tooltip and a table icon but no NAME. When triggered, it asks the
 * owning AccountDialog to open its grouping-code table through showGroupingTable().
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class SatCodeSearchAction extends DefaultAction{
    /**
     * The dialog whose table this action opens. It is fixed when the action is built.
     */
    final AccountDialog owner;
    protected SatCodeSearchAction(AccountDialog owner){
        this.owner=owner;
    }

    @Override
    protected void init() {
        putValue(SHORT_DESCRIPTION, "Buscar código agrupador mediante una tabla con filtro");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    }

    @Override
    protected void doAction(ActionEvent evt) {
        owner.showGroupingTable();
    }

}
