/*
 * Runs the panel's associateCfdiPago for the selected payment row. The action enables itself only
 * when the session is editable, exactly one row is selected and that row's document type is "CxC".
 * Once init has run, it re-checks this rule on table selection changes through a listener and on
 * panel notifications through Observer.update.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class AssociateAction extends BaseAction implements Observer {
    final CobroPanel owner;

    AssociateAction(CobroPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.register(this);
        putValue(Action.NAME, "Asociar");
        putValue(Action.SHORT_DESCRIPTION, "Asociar o eliminar la asociación del cobro realizado al cliente con el CFDI de Pago generado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(new AssociateSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.associateCfdiPago();
    }

    @Override
    protected boolean checkEnabled() {
        if(!owner.getSession().isEditable()) return false;
        // The row-count check comes first, so the selected DTO is fetched and cast only when
        // exactly one row is selected.
        if(owner.getTable().getSelectedRowCount()!=1) return false;
        return "CxC".equals(((CobroRealizadoDto) owner.getSelectedDto()).getTipoDocumento());
    }

    @Override
    public void update(Observable o, Object arg) {
        // The panel calls this after init registers the action, so changes the panel announces
        // re-check the same rule that selection changes use.
        setEnabled(checkEnabled());
    }

}
