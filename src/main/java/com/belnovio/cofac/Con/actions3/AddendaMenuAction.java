package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Contains actions pertaining to the addenda.
 */
final class AddendaMenuAction extends ShowDropDownMenuAction implements Observer
{
    final IngresosEmitidosPanel owner;

    /**
     * Owner is assigned before super() so init() can use it if the base constructor calls it.
     */
    AddendaMenuAction(final IngresosEmitidosPanel owner)
    {
        this.owner = owner;
        super(new Action[]{new AddendaAction(owner), new RemoverAddendaAction(owner)});
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    public void init()
    {
        // Requires both the observer and the row-selection listener so it tracks data and
        // selection changes.
        this.setEnabled(this.checkEnabled());
        // Register to get notified when the data changes.
        this.owner.registerObserver(this);
        // Set it's properties.
        this.putValue(Action.NAME, "Addenda");
        this.putValue(Action.SHORT_DESCRIPTION, "Integrar Addenda al CFDI");
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/script_code_red.png"));
        // Add listeners.
        owner.addListener("TABLE_ROW_SELECTION", new CancelEnabledListener(this));
    }

    protected boolean checkEnabled()
    {
        // Checks short-circuit in order: the table must exist and exactly one row be selected
        // before the selected DTO is cast. Only stamped invoices (xmlId > 0) qualify.
        return (this.owner.getSession().isActive()
        && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() == 1
        && this.owner.getSelectedDto().getXmlId() > 0);
    }

    /**
     * @see Observer#update(Observable, Object)
     */
    @Override
    public void update(Observable o, Object arg)
    {
        this.setEnabled(this.checkEnabled());
    }
}
