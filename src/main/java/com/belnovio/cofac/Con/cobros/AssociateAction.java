/*
 * Associates a selected collection with its payment CFDI, or removes that association, by
 * delegating to the editor's linkPaymentCfdi. The action is enabled only when the calculation
 * model is licensed and exactly one row is selected whose document type is CxC or Factoraje. The
 * check is repeated on editor notifications and on selection changes through
 * EliminarSelectionListener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Una acción de asociar cobro con el pago
 * <p/>
 * </p>
 */
public final class AssociateAction extends LicensedAction implements Observer {
    final CobroRealizadoEditor owner;

    /**
     * Constructor de la acción de asociar el CFDI de pago con los cobros realizados
     *
     * @param owner Editor con la acción requerida
     */
    AssociateAction(CobroRealizadoEditor owner) {
        // owner is assigned ahead of the super call, so it is already set before any superclass
        // constructor code runs.
        this.owner = owner;
        super(owner.getLicenseManager().getLicense());
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.addObserver(this);
        this.putValue(Action.NAME, "Asociar");
        this.putValue(Action.SHORT_DESCRIPTION, "Asociar o eliminar la asociación del cobro realizado al cliente con el CFDI de Pago generado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(new EliminarSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.linkPaymentCfdi();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Requiring exactly one row keeps getSelectedDto unambiguous. For example, with two CxC
        // rows selected the action is still disabled.
        if (!owner.getCalculoModel().isLicensed() || owner.getTable().getSelectedRowCount() != 1) {
            return false;
        }
        CobroRealizadoDto model = owner.getSelectedDto();
        return ("CxC".equals(model.getTipoDocumento()) || "Factoraje".equals(model.getTipoDocumento()));
    }

    public void update(Observable obs, Object obj) {
        setEnabled(isEnabledAfterAction());
    }

}
