/*
 * Swing action labelled "Cerrar" with an anchor icon; when fired it calls close on the owning
 * CalculoNominaDialog and keeps no state besides that reference.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CloseAction
    extends DefaultAction
{

    final CalculoNominaDialog owner;

    CloseAction(CalculoNominaDialog owner)
    {
        super();
        this.owner = owner;
    }

    protected void init()
    {
        this.putValue(DefaultAction.NAME, "Cerrar");
        this.putValue(DefaultAction.SHORT_DESCRIPTION, "Cerrar");
        this.putValue(DefaultAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/anchor.png"));
    }

    /**
     * The event is ignored, so the owner alone decides how closing happens.
     */
    protected void doAction(ActionEvent e)
    {
        this.owner.close();
    }

}
