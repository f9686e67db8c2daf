/*
 * Form dialog titled "Procesar DIOT" that asks which vouchers to process. It offers a check box
 * for choosing specific suppliers and three mutually exclusive radio buttons that map to the scope
 * constants. confirmSelection shows the dialog and returns showDialog's result.
 * isSpecificSuppliers and getScope read components that only exist once createContent has run.
 */
package com.belnovio.cofac.diot.ui.process;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AccountRow extends FormDialog
{
    public final static int PENDING_ONLY=1;

    public final static int PROCESSED_ONLY=2;
    
    public final static int ALL_VOUCHERS=3;
    
    JCheckBox specificSuppliersBox;

    ButtonGroup scopeGroup;

    JRadioButton pendingRadio;

    JRadioButton processedRadio;

    JRadioButton allRadio;

    public AccountRow(Window parent)
    {
        super(parent);
        this.setTitle("Procesar DIOT");
        this.setFormTitle("Procesar DIOT");
        this.setFormDescription("Indicar los comprobantes a procesar");
    }
    
    @Override
    protected JComponent createContent()
    {
        this.specificSuppliersBox=GuiUtils.createCheckBox("Seleccionar proveedores específicos");
        // The button group makes the three radios exclusive, and pending is preselected so
        // getScope has a definite answer even if the user changes nothing.
        this.scopeGroup=new ButtonGroup();
        this.pendingRadio=GuiUtils.createRadioButton("Solo comprobantes pendientes de procesar");
        this.processedRadio=GuiUtils.createRadioButton("Solo comprobantes procesados");
        this.allRadio=GuiUtils.createRadioButton("Todos los comprobantes");
        this.scopeGroup.add(this.pendingRadio);
        this.scopeGroup.add(this.processedRadio);
        this.scopeGroup.add(this.allRadio);
        this.pendingRadio.setSelected(true);
        JPanel panel=new JPanel(new MigLayout("insets 15"));
        panel.add(this.specificSuppliersBox,"wrap 20px");
        panel.add(this.pendingRadio,"wrap");
        panel.add(this.processedRadio,"wrap");
        panel.add(this.allRadio,"wrap 20px");
        // The accept/cancel panel from FormDialog goes last, centred under the options.
        panel.add(this.createAcceptCancelPanel(),"align center");
        return panel;
    }    
    
    public boolean confirmSelection()
    {
        return this.showDialog();
    }

    public boolean isSpecificSuppliers()
    {
        return this.specificSuppliersBox.isSelected();
    }

    /**
     * Pending is checked first, then processed; any other state, including none selected, counts
     * as ALL_VOUCHERS. Example: with only allRadio selected, both checks fail and 3 is returned.
     */
    public int getScope()
    {
        if(this.pendingRadio.isSelected())
            return PENDING_ONLY;
        if(this.processedRadio.isSelected())
            return PROCESSED_ONLY;
        return ALL_VOUCHERS;
    }    
}
