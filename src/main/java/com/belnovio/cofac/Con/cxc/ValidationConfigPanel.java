/*
 * Presents six import-validation options as check boxes bound to company settings. createComponent
 * reads each setting with existsByName and stacks the boxes in one JGoodies column below a
 * separator, with a save button last. saveValidations, fired by that button through
 * SaveValidationsAction, writes each box back with setFlag under the same key and then shows a
 * confirmation. Until the button is pressed, changes exist only in the check boxes.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Configuración de las validaciones.
 */
public class ValidationConfigPanel extends AbstractController {

    /**
     * Each box mirrors one boolean company setting. The settings are loaded when the panel is
     * created and written only by saveValidations.
     */
    JCheckBox validateCfdiBox;
    JCheckBox deleteXmlBox;
    JCheckBox validateCsdBox;
    JCheckBox validateFolioBox;
    JCheckBox validateSumBox;
    JCheckBox validateTotalBox;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected JComponent createComponent() {
        validateCfdiBox = GuiUtils.createCheckBox("Validar comprobantes CFDI al momento de importarlos");
        deleteXmlBox = GuiUtils.createCheckBox("Eliminar el archivo XML cuando se importen correctamente desde una carpeta");
        validateCsdBox = GuiUtils.createCheckBox("Validar CSD emitidos usando el catálogo");
        validateFolioBox = GuiUtils.createCheckBox("Validar folios CFD emitidos usando el catálogo");
        validateSumBox = GuiUtils.createCheckBox("Validar que la sumatoria de partidas coincidan con el Subtotal");
        validateTotalBox = GuiUtils.createCheckBox("Validar que el Subtotal menos el Descuento mas los Impuestos corresponda con el Total");

        // A box starts checked when existsByName reports its key. The key read here must match the
        // key that saveValidations writes for the same box.
        validateCfdiBox.setSelected(getCompanyService().existsByName("__057__"));
        deleteXmlBox.setSelected(getCompanyService().existsByName("__058__"));
        validateCsdBox.setSelected(getCompanyService().existsByName("__066__"));
        validateFolioBox.setSelected(getCompanyService().existsByName("__067__"));
        validateSumBox.setSelected(getCompanyService().existsByName("__068__"));
        validateTotalBox.setSelected(getCompanyService().existsByName("__069__"));

        // The layout has two columns: a fixed 300dlu column for the boxes and a growing column. It
        // has fifteen rows, with content on the odd rows 1 through 15. The even rows are gaps of
        // 5, 3 or 10 dlu, and the 10dlu gap sits just before the button.
        final FormLayout layout = new FormLayout("300dlu, p:grow", "p, 5dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 10dlu, p");
        final PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        final CellConstraints cc = new CellConstraints();
        // All content goes into column 1, and the yCoords values pick the odd content rows in
        // order.
        final int xCoords = 1;
        int yCoords1 = 1;
        int yCoords2 = 3;
        int yCoords3 = 5;
        int yCoords4 = 7;
        int yCoords5 = 9;
        int yCoords6 = 11;
        int yCoords7 = 13;
        int yCoords8 = 15;
        // The separator spans both columns (width 2) and fills its cell. The boxes and the button
        // are left-aligned and vertically centred.
        builder.addSeparator("Configuraciones para realizar validaciones durante la importación de comprobantes", cc.xyw(xCoords, yCoords1, 2, "f, f"));
        builder.add(validateCfdiBox, cc.xy(xCoords, yCoords2, "l, c"));
        builder.add(deleteXmlBox, cc.xy(xCoords, yCoords3, "l, c"));
        builder.add(validateCsdBox, cc.xy(xCoords, yCoords4, "l, c"));
        builder.add(validateFolioBox, cc.xy(xCoords, yCoords5, "l, c"));
        builder.add(validateSumBox, cc.xy(xCoords, yCoords6, "l, c"));
        builder.add(validateTotalBox, cc.xy(xCoords, yCoords7, "l, c"));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveValidationsAction(this))), cc.xy(xCoords, yCoords8, "l, c"));
        return builder.getPanel();
    }

    /**
     * Writes the six flags in the same order they were loaded, one service call each, and then
     * shows the confirmation. If a call throws, the later flags and the dialog are skipped.
     */
    final void saveValidations() {
        getCompanyService().setFlag("__057__", validateCfdiBox.isSelected());
        getCompanyService().setFlag("__058__", deleteXmlBox.isSelected());
        getCompanyService().setFlag("__066__", validateCsdBox.isSelected());
        getCompanyService().setFlag("__067__", validateFolioBox.isSelected());
        getCompanyService().setFlag("__068__", validateSumBox.isSelected());
        getCompanyService().setFlag("__069__", validateTotalBox.isSelected());
        JOptionPane.showMessageDialog(getWindow(), "Las configuraciones han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}
