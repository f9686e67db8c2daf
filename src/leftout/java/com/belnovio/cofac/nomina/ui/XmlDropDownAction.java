/*
 * Drop-down action that groups a show-XML action and a save-XML action for the selected
 * settlements. It follows the same enabling rule as StampAction: an editable session with at least
 * one selected row, checked again on observer updates and row-selection events.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class XmlDropDownAction 
    extends ShowDropDownMenuAction 
    implements Observer {    
    
    final SettlementCalcView owner;
    
    public XmlDropDownAction(SettlementCalcView owner) {
        super(new Action[]{ 
            new ShowXmlAction2(owner), 
            new SaveXmlAction2(owner) });
        this.owner = owner;
    }

    /**
     * The constructor only builds the menu; init must be called to set the name, icon, observer
     * and listener.
     */
    public void init() {
        this.setEnabled(checkEnabled());
        this.owner.addObserver(this);
        this.putValue(Action.NAME, "XML");
        this.putValue(SHORT_DESCRIPTION, "Acciones con los archivos XML");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage(
                "com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        this.owner.addListener(
            "TABLE_ROW_SELECTION", 
                new DropDownStateListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getSession().isEditable() && 
            this.owner.getTable() != null && 
                this.owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(checkEnabled());
    }

}
