/*
 * Swing action that asks the owning Carta Porte editor panel to add a destination location. It
 * starts disabled and is enabled only while the locations table has rows and its first row's type
 * equals SatUtil.TIPO_ORIGEN. It re-evaluates that rule each time rows are inserted into or
 * deleted from the table model.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.cfdi.SatUtil;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.TableModelEvent;

final class AddDestinoAction extends DefaultAction{

    final CartaPorteEditorPanel owner;

    AddDestinoAction(CartaPorteEditorPanel owner){
        super();
        this.owner = owner;
    }

    @Override
    public void init(){
        putValue(NAME, "Agregar Destino");
        putValue(SHORT_DESCRIPTION, "Agregar ubicación de tipo destino");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/contrast_decrease.png"));
        this.setEnabled(false);
        // Only INSERT and DELETE events trigger a re-check, so an UPDATE that changes the first
        // row's type leaves the enabled state as it was.
        owner.ubicacionesTable.getModel().addTableModelListener((TableModelEvent event) -> {
            if(event.getType()==TableModelEvent.INSERT || event.getType() == TableModelEvent.DELETE){
                setEnabled(checkEnabled());
            }
        });
    }

    // A destination can only be added once the first location has the required type
    @Override
    protected boolean checkEnabled(){
        // The row-count test runs first, so getPojo(0) is never reached on an empty table.
        return (this.owner.ubicacionesTable.getRowCount() > 0) && SatUtil.TIPO_ORIGEN.equals(((CartaPorte20UbicacionExtra)this.owner.ubicacionesTable.getPojoModel().getPojo(0)).getTipo());
    }

    @Override
    protected void doAction(ActionEvent ae){
        owner.agregarDestino();
    }
}
