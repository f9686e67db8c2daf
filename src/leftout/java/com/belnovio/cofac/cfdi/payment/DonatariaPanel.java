/*
 * A CfdiDialog for donation receipts that adds an "Objeto Social" combo to the base form.
 * buildPanel fills the combo from the objetosSociales list before building the base panel, then
 * appends the label and combo to it. loadValues selects the entry whose id equals the income's
 * donataria objeto social id. saveValues requires a selection and stores its id on the income.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DonatariaPanel extends CfdiDialog{

    /**
     * Each item is a NamedObject that pairs an objeto social id with its text; loadValues and
     * saveValues read the id back.
     */
    JComboBox objetoSocialCombo;
    List<DonatariaObjetoSocialDto> objetosSociales;

    public DonatariaPanel(Window owner, CatalogoCache catalogoCache, IngresoDto ingreso, List<PartidaIngresoDto> partidas,
                          Map<String, Object> extras, List<SucursalDto> sucursales,List<PersonaDto> clientes,List<ImpuestoDto> impuestos,
                          List<String> tiposSustitucion,
                          List<String> cuentas, List<DonatariaObjetoSocialDto> objetosSociales) {
        super(owner, catalogoCache, ingreso, partidas, extras, sucursales, clientes,null,impuestos, tiposSustitucion, cuentas);
        this.objetosSociales = objetosSociales;
    }

    @Override
    protected JPanel buildPanel() {
        objetoSocialCombo = GuiUtils.createComboBox();
        for (DonatariaObjetoSocialDto os : objetosSociales) {
            objetoSocialCombo.addItem(new NamedObject(os.getId(), os.getObjetoSocial()));
        }
        // Adds type-ahead completion to the combo once all items are in it.
        new ComboBoxAutoCompletion(objetoSocialCombo);

        JPanel panel =  super.buildPanel();
        panel.add(GuiUtils.createSimpleLabel("Objeto Social"), "right");
        // "span 5, growx, wrap" gives the combo the rest of the row and starts a new row after it.
        panel.add(objetoSocialCombo, "span 5, growx, wrap");

        return panel;
    }
    @Override
    public void loadValues() {
        super.loadValues();

        // Stays -1 when no item matches, and setSelectedIndex(-1) leaves the combo with nothing
        // selected, so saveValues later rejects the form.
        int objetoSocialIndex = -1;
        for (int i = 0; i < objetoSocialCombo.getItemCount(); i++) {
            NamedObject no = (NamedObject) objetoSocialCombo.getItemAt(i);
            if(no.getId() == ingreso.getDonatariaObjetoSocialId()){
                objetoSocialIndex = i;
                break;
            }
        }
        objetoSocialCombo.setSelectedIndex(objetoSocialIndex);
    }

    @Override
    protected boolean saveValues() {
        super.saveValues();

        // With no selection, saving stops with a RuntimeException that carries the message for the
        // user.
        if(objetoSocialCombo.getSelectedItem() == null){
            throw new RuntimeException("Seleccione un objeto social para el donativo");
        }

        NamedObject no = (NamedObject) objetoSocialCombo.getSelectedItem();

        ingreso.setDonatariaObjetoSocialId(no.getId());
        return true;
    }
}
