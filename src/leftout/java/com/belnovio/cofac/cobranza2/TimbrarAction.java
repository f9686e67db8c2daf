/*
 * Stamps the selected cobros of a CobroPanel through owner.stampSelected. It observes the panel
 * and listens to its table selection, and after either kind of change it recomputes whether the
 * action is enabled.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class TimbrarAction extends DefaultAction implements Observer
{
    final CobroPanel owner;

    TimbrarAction(CobroPanel owner)
    {
        this.owner = owner;
        super();
    }

    public void init()
    {
        setEnabled(checkEnabled());
        owner.addObserver(this);
        putValue(Action.NAME, "Timbrar");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el timbrado de los cobros seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(new PreCalculoHost(this));
    }

    protected void doAction(ActionEvent e)
    {
        owner.stampSelected();
    }

    protected boolean checkEnabled()
    {
        // Enabled only when the accumulable toggle is selected and every selected cobro is of type
        // CxC, is linked to an emitido (emitidoId not 0) and has no emitido XML (emitidoXmlId not
        // above 0). For example, one CxC with emitidoXmlId 55 disables it.
        if (owner.getShowAccumulable().isSelected() && owner.getTable().getSelectedRowCount() > 0)
        {
            List<CobroRealizadoDto> selectedCobros = owner.getSelectedCobros();
            for (CobroRealizadoDto cd : selectedCobros)
                if (!"CxC".equals(cd.getTipoDocumento()) || cd.getEmitidoId() == 0 || cd.getEmitidoXmlId() > 0)
                    return false;
            return true;
        }
        return false;
    }

    public void update(Observable o, Object arg)
    {
        setEnabled(checkEnabled());
    }
}
