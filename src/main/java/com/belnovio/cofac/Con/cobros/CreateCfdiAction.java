/*
 * Defines the "Crear CFDI" action of the receipts editor, which calls emitCfdi to build a payment
 * CFDI from the selected collections. Enablement requires a licensed model and at least one
 * selected row, and the rules differ for one row versus several. The check is rerun on editor
 * notifications and on selection changes through CfdiSelectionListener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para la creación el CFDI de pago para el cobro.
 * <p>
 * </p>
 *
 */
final class CreateCfdiAction extends DefaultAction implements Observer {
    final CobroRealizadoEditor owner;

    CreateCfdiAction(CobroRealizadoEditor owner) {
        this.owner = owner;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.addObserver(this);
        putValue(Action.NAME, "Crear CFDI");
        putValue(Action.SHORT_DESCRIPTION, "Crear un CFDI de Pago con los cobros seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/star.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(new CfdiSelectionListener(this));
    }

    protected void doAction(ActionEvent actionevent) {
        owner.emitCfdi();
    }

    @Override
    protected boolean checkEnabled() {
        if (!owner.getCalculoModel().isLicensed() || owner.getTable().getSelectedRowCount() <= 0) {
            return false;
        }
        List<CobroRealizadoDto> models = owner.getSelectedDtos();
        // A single row may be CxC or Factoraje, but it must have no emitted CFDI, that is, an
        // emitidoId equal to 0.
        if (models.size() == 1) {
            CobroRealizadoDto model = models.get(0);
            return ("CxC".equals(model.getTipoDocumento()) || "Factoraje".equals(model.getTipoDocumento())) && model.getEmitidoId() == 0;
        }

        // No permitir si más de una selección es de diferente cliente,
        // no son cobros de CxC o ya tienen CFDI emitido
        int clienteId = models.get(0).getClienteId();
        // With several rows, every row must share the first row's client, be CxC and have an
        // emitidoId not above 0. Factoraje is accepted only when it is selected alone, so one CxC
        // row and one Factoraje row of the same client disable the action.
        for (CobroRealizadoDto model : models) {
            if (clienteId != model.getClienteId()) {
                return false;
            }
            if (!"CxC".equals(model.getTipoDocumento()) || model.getEmitidoId() > 0)
                return false;
        }
        return true;
    }

    public void update(Observable obs, Object obj) {
        setEnabled(checkEnabled());
    }
}
