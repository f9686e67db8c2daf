/*
 * Shows a modal picker that asks for one company from a supplied list. populate fills the editable
 * autocomplete combo with NamedObject wrappers holding each company's id, alias and the EmpresaDto
 * itself, clears the selection and shows the dialog, returning its result. getSelectedCompany is
 * read afterwards, and onConfirm refuses to accept while nothing is selected.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CompanyDialog extends FormDialog {
    JComboBox companyCombo;

    public CompanyDialog(Window parent) {
        super(parent);
        setTitle("Agregar Empresa");
        setFormTitle("Agregar Empresa");
        setFormDescription("Seleccione la empresa");
    }

    @Override protected JComponent createContent() {
        companyCombo = GuiUtils.createEditableAutocompletableComboBox();
        FormLayout layout = new FormLayout("p, 3dlu, 200dlu", "p, 10dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints constraints = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.addLabel("Empresa", constraints.xy(1, 1));
        builder.add(companyCombo, constraints.xy(3, 1));
        builder.add(createAcceptCancelPanel(), constraints.xyw(1, 3, 3, "c, c"));
        return builder.getPanel();
    }

    /**
     * Every call rebuilds the list from scratch, and buildLayout runs before companyCombo is
     * touched because createContent is where the combo is assigned. An empty list leaves the combo
     * empty, so confirming can only fail.
     */
    public boolean populate(List<EmpresaDto> companies) {
        buildLayout();
        companyCombo.removeAllItems();
        for (EmpresaDto company : companies) {
            companyCombo.addItem(new NamedObject(company.getId(), company.getAlias(), company));
        }
        // Starting with no selection forces an explicit choice instead of defaulting to the first
        // company.
        companyCombo.setSelectedItem(null);
        return showDialog();
    }

    public NamedObject getSelectedCompany() {
        return (NamedObject) companyCombo.getSelectedItem();
    }

    @Override protected void onConfirm() {
        // Throwing with the user-facing message is how this form rejects the accept action, and a
        // null selection is the only case it rejects.
        if (getSelectedCompany() == null) {
            throw new RuntimeException("Seleccione una empresa válida");
        }
    }
}
