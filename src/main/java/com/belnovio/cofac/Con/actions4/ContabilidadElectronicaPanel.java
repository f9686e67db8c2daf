/*
 * Swing form that generates electronic accounting files for a chosen year and month: account
 * catalog, trial balance, journal entries, account auxiliary and folio auxiliary.
 * createFormContent builds and lays out the controls, sets the defaults and registers listener
 * objects on the section checkboxes and radio groups. reloadData and the update methods turn
 * radios and number fields on or off from the context state and each section's checkbox.
 * generarArchivos checks the selections, asks for a directory and builds every requested file
 * through the ElectronicAccountingBuilder bean. Only after all of them are built does it write
 * each one, asking before it overwrites an existing file.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;
import com.belnovio.cofac.accounting.ElectronicAccountingBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class ContabilidadElectronicaPanel extends AbstractFormPanel {

    /**
     * Year and month selectors. Their items are NamedObject instances, and the ids of the selected
     * items become the ejercicio and periodo passed to every builder call.
     */
    JComboBox ejercicioBox;
    JComboBox periodoBox;
    /**
     * Read once in generarArchivos and passed as the same sellos flag to every file that is built.
     */
    JCheckBox sellosCheck;
    JCheckBox catalogoCheck;
    /**
     * The catalog group holds this single radio, which is selected by default. Its state goes to
     * buildElectronicAccounting as a boolean.
     */
    ButtonGroup catalogoGroup;
    JRadioButton cuentasMayorRadio;
    JCheckBox balanzaCheck;
    ButtonGroup balanzaGroup;
    JRadioButton normalRadio;
    JRadioButton complementariaRadio;
    /**
     * When ticked, the balance is requested with period -1 instead of the chosen month. The other
     * files still use the chosen month.
     */
    JCheckBox balanzaAnualCheck;
    JCheckBox cuentasOrdenCheck;
    JCheckBox cuentasComplementariasCheck;
    /**
     * Polizas section: its four radios share one group. Acto and compulsa take their number from
     * polizasOrdenField, devolución and compensación from polizasTramiteField.
     */
    JCheckBox polizasCheck;
    ButtonGroup polizasGroup;
    JRadioButton polizasActoRadio;
    JRadioButton polizasCompulsaRadio;
    JTextField polizasOrdenField;
    JRadioButton polizasDevolucionRadio;
    JRadioButton polizasCompensacionRadio;
    JTextField polizasTramiteField;
    /**
     * Account auxiliary section, built the same way as the polizas section with its own group and
     * its own two number fields.
     */
    JCheckBox auxCuentasCheck;
    ButtonGroup auxCuentasGroup;
    JRadioButton auxCuentasActoRadio;
    JRadioButton auxCuentasCompulsaRadio;
    JTextField auxCuentasOrdenField;
    JRadioButton auxCuentasDevolucionRadio;
    JRadioButton auxCuentasCompensacionRadio;
    JTextField auxCuentasTramiteField;
    /**
     * Folio auxiliary section, built the same way again. AuxFoliosListener keeps its number fields
     * in step with the selected radio.
     */
    JCheckBox auxFoliosCheck;
    ButtonGroup auxFoliosGroup;
    JRadioButton auxFoliosActoRadio;
    JRadioButton auxFoliosCompulsaRadio;
    JTextField auxFoliosOrdenField;
    JRadioButton auxFoliosDevolucionRadio;
    JRadioButton auxFoliosCompensacionRadio;
    JTextField auxFoliosTramiteField;
    /**
     * Link-styled label for the tax mailbox. Its clicks go to a MouseClickForwarder built with
     * this panel.
     */
    LinkLabel buzonLink;

    // The SAT files are built by the electronic accounting service bean.
    ElectronicAccountingBuilder getContabilidadService() {
        // The bean is looked up again on each call. generarArchivos calls this once for each file
        // it builds.
        return getBean(ElectronicAccountingBuilder.class);
    }

    @Override
    public String getTitle() {
        return "Contabilidad » Contabilidad Electrónica";
    }

    @Override
    public String getDescription() {
        return "Generar los archivos de contabilidad electrónica requeridos por el SAT";
    }

    /**
     * Assigns every control field, so the update methods, reloadData and generarArchivos all
     * depend on this having run first. It fills the combos, groups the radios, places everything
     * in a seven-column grid, sets the defaults, registers the listeners and returns the grid
     * inside a scroll pane.
     */
    @Override
    protected JComponent createFormContent() {
        this.ejercicioBox = GuiUtils.createComboBox();
        this.periodoBox = GuiUtils.createComboBox();
        this.sellosCheck =
                GuiUtils.createCheckBox("Incluir sellos digitales (firma electrónica) en los archivos usando un CSD");
        this.catalogoCheck = GuiUtils.createCheckBox("Generar Catálogo de Cuentas Contables");
        this.catalogoGroup = new ButtonGroup();
        this.cuentasMayorRadio = GuiUtils.createRadioButton("Cuentas de mayor y su primer nivel");
        this.balanzaCheck = GuiUtils.createCheckBox("Generar Balanza de Comprobación");
        this.balanzaGroup = new ButtonGroup();
        this.normalRadio = GuiUtils.createRadioButton("Normal");
        this.complementariaRadio = GuiUtils.createRadioButton("Complementaria");
        this.balanzaAnualCheck = GuiUtils.createCheckBox("Generar balanza anual (del ejercicio)");
        this.cuentasOrdenCheck = GuiUtils.createCheckBox("Incluir cuentas de orden");
        this.cuentasComplementariasCheck = GuiUtils.createCheckBox("Incluir cuentas complementarias");
        this.polizasCheck = GuiUtils.createCheckBox("Generar Pólizas");
        this.polizasGroup = new ButtonGroup();
        this.polizasActoRadio = GuiUtils.createRadioButton("Acto de Fiscalización");
        this.polizasCompulsaRadio = GuiUtils.createRadioButton("Fiscalización Compulsa");
        this.polizasOrdenField = GuiUtils.createTextField();
        this.polizasDevolucionRadio = GuiUtils.createRadioButton("Devolución");
        this.polizasCompensacionRadio = GuiUtils.createRadioButton("Compensación");
        this.polizasTramiteField = GuiUtils.createTextField();
        this.auxCuentasCheck = GuiUtils.createCheckBox("Generar Reporte Auxiliar de Cuentas");
        this.auxCuentasGroup = new ButtonGroup();
        this.auxCuentasActoRadio = GuiUtils.createRadioButton("Acto de Fiscalización");
        this.auxCuentasCompulsaRadio = GuiUtils.createRadioButton("Fiscalización Compulsa");
        this.auxCuentasOrdenField = GuiUtils.createTextField();
        this.auxCuentasDevolucionRadio = GuiUtils.createRadioButton("Devolución");
        this.auxCuentasCompensacionRadio = GuiUtils.createRadioButton("Compensación");
        this.auxCuentasTramiteField = GuiUtils.createTextField();
        this.auxFoliosCheck = GuiUtils.createCheckBox("Generar Reporte Auxiliar de Folios");
        this.auxFoliosGroup = new ButtonGroup();
        this.auxFoliosActoRadio = GuiUtils.createRadioButton("Acto de Fiscalización");
        this.auxFoliosCompulsaRadio = GuiUtils.createRadioButton("Fiscalización Compulsa");
        this.auxFoliosOrdenField = GuiUtils.createTextField();
        this.auxFoliosDevolucionRadio = GuiUtils.createRadioButton("Devolución");
        this.auxFoliosCompensacionRadio = GuiUtils.createRadioButton("Compensación");
        this.auxFoliosTramiteField = GuiUtils.createTextField();
        buzonLink = new LinkLabel(Color.blue, Color.blue, Color.red);
        buzonLink.setBold(true);
        buzonLink.setUnderline(true);
        buzonLink.setText("Clic para ir al Buzón Tributario");
        // Puts one year past PayrollReport.currentYear first, ahead of whatever fillYears appends.
        ejercicioBox.addItem(new NamedObject(PayrollReport.currentYear + 1, Integer.toString(PayrollReport.currentYear + 1)));
        FormUtils.fillYears(ejercicioBox, false);
        // Index 1 selects the first item added by fillYears rather than the next-year item
        // inserted above it.
        ejercicioBox.setSelectedIndex(1);
        GuiUtils.makeAutocompletionComboBox(ejercicioBox);
        CatalogConstants.fillMonthComboFixed(periodoBox);
        GuiUtils.makeAutocompletionComboBox(periodoBox);
        // Each section has its own group, so the radios inside a section exclude each other but a
        // choice in one section never clears another.
        catalogoGroup.add(cuentasMayorRadio);
        balanzaGroup.add(normalRadio);
        balanzaGroup.add(complementariaRadio);
        polizasGroup.add(polizasActoRadio);
        polizasGroup.add(polizasCompulsaRadio);
        polizasGroup.add(polizasDevolucionRadio);
        polizasGroup.add(polizasCompensacionRadio);
        auxFoliosGroup.add(auxFoliosActoRadio);
        auxFoliosGroup.add(auxFoliosCompulsaRadio);
        auxFoliosGroup.add(auxFoliosDevolucionRadio);
        auxFoliosGroup.add(auxFoliosCompensacionRadio);
        auxCuentasGroup.add(auxCuentasActoRadio);
        auxCuentasGroup.add(auxCuentasCompulsaRadio);
        auxCuentasGroup.add(auxCuentasDevolucionRadio);
        auxCuentasGroup.add(auxCuentasCompensacionRadio);
        catalogoCheck.setFont(new Font(null, Font.BOLD, 12));
        balanzaCheck.setFont(new Font(null, Font.BOLD, 12));
        polizasCheck.setFont(new Font(null, Font.BOLD, 12));
        auxCuentasCheck.setFont(new Font(null, Font.BOLD, 12));
        auxFoliosCheck.setFont(new Font(null, Font.BOLD, 12));
        // Five columns, then a 70-pixel gap, then two more. Left-hand sections skip column 0 and
        // span the next four; right-hand sections span the last two.
        JPanel body = new JPanel(new MigLayout("insets 10", "[][][][][]70[][]"));
        // First row: year label and box, month label and box, then the sellos checkbox across
        // three cells. "wrap 20" leaves a 20-pixel gap below it.
        body.add(GuiUtils.createSimpleLabel("Ejercicio"));
        body.add(ejercicioBox, "width 50!");
        body.add(GuiUtils.createSimpleLabel("Periodo"), "gapleft 10");
        body.add(periodoBox, "width 100!");
        body.add(sellosCheck, "gapleft 10, span 3, wrap 20");
        body.add(
                DefaultComponentFactory.getInstance().createSeparator("Indique los archivos que desea generar y el tipo de cada uno"),
                "span 7, growx, wrap");
        body.add(catalogoCheck, "skip 1, align left, span 4");
        body.add(polizasCheck, "span 2, align left, wrap");
        body.add(cuentasMayorRadio, "skip 1, gapleft 15, span 4");
        body.add(polizasActoRadio, "gapleft 15, align left, span 2, wrap");
        body.add(GuiUtils.createSimpleLabel("(La primera vez y después en cada cambio de cuentas)"),
                "skip 1, gapleft 15, align left, span 4");
        body.add(polizasCompulsaRadio, "gapleft 15, align left, span 2, wrap");
        // The left side of this row is empty, so "skip 5" moves the label into the right-hand
        // column pair and puts its field in the last column.
        body.add(GuiUtils.createSimpleLabel("Número de Orden"), "skip 5, gapleft 15");
        body.add(polizasOrdenField, "width 200!, wrap");
        body.add(balanzaCheck, "skip 1, align left, span 4");
        body.add(polizasDevolucionRadio, "gapleft 15, align left, span 2, wrap");
        body.add(normalRadio, "skip 1, gapleft 15, align left, span 4");
        body.add(polizasCompensacionRadio, "gapleft 15, align left, span 2, wrap");
        body.add(complementariaRadio, "skip 1, gapleft 15, align left, span 4");
        // complementariaRadio already fills the left four columns of this row, so the Trámite
        // label and field need no skip to land on the right.
        body.add(GuiUtils.createSimpleLabel("Número de Trámite"), "gapleft 15, align left");
        body.add(polizasTramiteField, "width 200!, wrap");
        body.add(balanzaAnualCheck, "skip 1, gapleft 15, align left, span 4");
        // The generate button spans two rows on the right. Its action is a GenerarAction built
        // with this panel.
        body.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarAction(this))), "skip 2, spany 2, wrap");
        body.add(cuentasOrdenCheck, "skip 1, gapleft 15, align left, span 4, wrap");
        body.add(cuentasComplementariasCheck, "skip 1, gapleft 15, align left, span 4");
        body.add(buzonLink, "span 2, al r, wrap");
        body.add(auxCuentasCheck, "skip 1, align left, span 4");
        body.add(auxFoliosCheck, "span 2, align left, wrap");
        body.add(auxCuentasActoRadio, "skip 1, gapleft 15, align left, span 4");
        body.add(auxFoliosActoRadio, "gapleft 15, align left, span 2, wrap");
        body.add(auxCuentasCompulsaRadio, "skip 1, gapleft 15, align left, span 4");
        body.add(auxFoliosCompulsaRadio, "gapleft 15, align left, span 2, wrap");
        // In the lower block the left label and field each span two cells to fill the four left
        // columns. The right side uses one cell for each.
        body.add(GuiUtils.createSimpleLabel("Número de Orden"), "skip 1, gapleft 15, span 2");
        body.add(auxCuentasOrdenField, "width 200!, span 2");
        body.add(GuiUtils.createSimpleLabel("Número de Orden"), "gapleft 15");
        body.add(auxFoliosOrdenField, "width 200!, wrap");
        body.add(auxCuentasDevolucionRadio, "skip 1, gapleft 15, align left, span 4");
        body.add(auxFoliosDevolucionRadio, "gapleft 15, align left, span 2, wrap");
        body.add(auxCuentasCompensacionRadio, "skip 1, gapleft 15, align left, span 4");
        body.add(auxFoliosCompensacionRadio, "gapleft 15, align left, span 2, wrap");
        body.add(GuiUtils.createSimpleLabel("Número de Trámite"), "skip 1, gapleft 15, span 2");
        body.add(auxCuentasTramiteField, "width 200!, span 2");
        body.add(GuiUtils.createSimpleLabel("Número de Trámite"), "gapleft 15");
        body.add(auxFoliosTramiteField, "width 200!, wrap");
        // Defaults: the first radio of every group is selected and only the balance checkbox is
        // ticked. Unless the user changes something, a fresh panel generates just the normal
        // balance for the chosen month.
        cuentasMayorRadio.setSelected(true);
        normalRadio.setSelected(true);
        polizasActoRadio.setSelected(true);
        auxCuentasActoRadio.setSelected(true);
        auxFoliosActoRadio.setSelected(true);
        catalogoCheck.setSelected(false);
        balanzaCheck.setSelected(true);
        polizasCheck.setSelected(false);
        auxCuentasCheck.setSelected(false);
        auxFoliosCheck.setSelected(false);
        // Each section checkbox gets its own listener instance, built with this panel.
        catalogoCheck.addActionListener(new ActionForwarder2(this));
        balanzaCheck.addActionListener(new ForwardingActionListener(this));
        polizasCheck.addActionListener(new ConActionForwarderB(this));
        auxCuentasCheck.addActionListener(new ConnectButtonListener(this));
        auxFoliosCheck.addActionListener(new ActionForwarder(this));
        // One listener instance is shared by all four radios of a group, so any change of
        // selection within the polizas section reaches the same handler.
        AddAssetListener assetListener = new AddAssetListener(this);
        polizasActoRadio.addActionListener(assetListener);
        polizasCompulsaRadio.addActionListener(assetListener);
        polizasDevolucionRadio.addActionListener(assetListener);
        polizasCompensacionRadio.addActionListener(assetListener);
        ConActionForwarder forwarder = new ConActionForwarder(this);
        auxCuentasActoRadio.addActionListener(forwarder);
        auxCuentasCompulsaRadio.addActionListener(forwarder);
        auxCuentasDevolucionRadio.addActionListener(forwarder);
        auxCuentasCompensacionRadio.addActionListener(forwarder);
        AuxFoliosListener listener = new AuxFoliosListener(this);
        auxFoliosActoRadio.addActionListener(listener);
        auxFoliosCompulsaRadio.addActionListener(listener);
        auxFoliosDevolucionRadio.addActionListener(listener);
        auxFoliosCompensacionRadio.addActionListener(listener);
        buzonLink.addMouseListener(new MouseClickForwarder(this));
        return SwingHelper.createScrollPane(body);
    }

    /**
     * The dependent radio is enabled only while the context is active and the section checkbox is
     * ticked. The other update methods follow the same rule.
     */
    final void updateCatalogoFields() {
        cuentasMayorRadio.setEnabled(getContext().isActive() && catalogoCheck.isSelected());
    }

    /**
     * Both balance radios follow the balance checkbox together. The annual, order-account and
     * complementary checkboxes are not touched here or in reloadData.
     */
    final void updateBalanzaFields() {
        normalRadio.setEnabled(getContext().isActive() && balanzaCheck.isSelected());
        complementariaRadio.setEnabled(getContext().isActive() && balanzaCheck.isSelected());
    }

    /**
     * Enables the four radios from the checkbox and the context state. The editable flags set here
     * for the two number fields are then overwritten by updatePolizasNumberFields, which decides
     * them from the checkbox and radios alone, without consulting getContext().isActive().
     */
    final void updatePolizasFields() {
        polizasActoRadio.setEnabled(getContext().isActive() && polizasCheck.isSelected());
        polizasCompulsaRadio.setEnabled(getContext().isActive() && polizasCheck.isSelected());
        polizasOrdenField.setEditable(
                getContext().isActive() && polizasCheck.isSelected() && (polizasActoRadio.isSelected() || polizasCompulsaRadio.isSelected()));
        polizasDevolucionRadio.setEnabled(getContext().isActive() && polizasCheck.isSelected());
        polizasCompensacionRadio.setEnabled(getContext().isActive() && polizasCheck.isSelected());
        polizasTramiteField.setEditable(
                getContext().isActive() && polizasCheck.isSelected() && (polizasDevolucionRadio.isSelected() || polizasCompensacionRadio.isSelected()));
        updatePolizasNumberFields();
    }

    /**
     * While the section is ticked, exactly one number field is editable. Selecting Devolución, for
     * example, makes polizasTramiteField editable and polizasOrdenField read-only, and selecting
     * Acto does the reverse. When the section is unticked, both fields are read-only.
     */
    final void updatePolizasNumberFields() {
        if (!polizasCheck.isSelected()) {
            polizasOrdenField.setEditable(false);
            polizasTramiteField.setEditable(false);
        } else if (!polizasActoRadio.isSelected() && !polizasCompulsaRadio.isSelected()) {
            polizasOrdenField.setEditable(false);
            polizasTramiteField.setEditable(true);
        } else {
            polizasOrdenField.setEditable(true);
            polizasTramiteField.setEditable(false);
        }
    }

    /**
     * Same steps as updatePolizasFields for the account auxiliary section: enable the radios, then
     * let updateAuxCuentasNumberFields decide the final editable flags.
     */
    final void updateAuxCuentasFields() {
        auxCuentasActoRadio.setEnabled(getContext().isActive() && auxCuentasCheck.isSelected());
        auxCuentasCompulsaRadio.setEnabled(getContext().isActive() && auxCuentasCheck.isSelected());
        auxCuentasOrdenField.setEditable(getContext().isActive() && auxCuentasCheck.isSelected() &&
                (auxCuentasActoRadio.isSelected() || auxCuentasCompulsaRadio.isSelected()));
        auxCuentasDevolucionRadio.setEnabled(getContext().isActive() && auxCuentasCheck.isSelected());
        auxCuentasCompensacionRadio.setEnabled(getContext().isActive() && auxCuentasCheck.isSelected());
        auxCuentasTramiteField.setEditable(getContext().isActive() && auxCuentasCheck.isSelected() &&
                (auxCuentasDevolucionRadio.isSelected() || auxCuentasCompensacionRadio.isSelected()));
        updateAuxCuentasNumberFields();
    }

    /**
     * Same branches as updatePolizasNumberFields: the order field for acto or compulsa, the
     * procedure field for devolución or compensación, and neither while the checkbox is unticked.
     */
    final void updateAuxCuentasNumberFields() {
        if (!auxCuentasCheck.isSelected()) {
            auxCuentasOrdenField.setEditable(false);
            auxCuentasTramiteField.setEditable(false);
        } else if (!auxCuentasActoRadio.isSelected() && !auxCuentasCompulsaRadio.isSelected()) {
            auxCuentasOrdenField.setEditable(false);
            auxCuentasTramiteField.setEditable(true);
        } else {
            auxCuentasOrdenField.setEditable(true);
            auxCuentasTramiteField.setEditable(false);
        }
    }

    /**
     * Same steps as updatePolizasFields for the folio auxiliary section. The number-field call at
     * the end sets the final editable state.
     */
    final void updateAuxFoliosFields() {
        auxFoliosActoRadio.setEnabled(getContext().isActive() && auxFoliosCheck.isSelected());
        auxFoliosCompulsaRadio.setEnabled(getContext().isActive() && auxFoliosCheck.isSelected());
        auxFoliosOrdenField.setEditable(getContext().isActive() && auxFoliosCheck.isSelected() &&
                (auxFoliosActoRadio.isSelected() || auxFoliosCompulsaRadio.isSelected()));
        auxFoliosDevolucionRadio.setEnabled(getContext().isActive() && auxFoliosCheck.isSelected());
        auxFoliosCompensacionRadio.setEnabled(getContext().isActive() && auxFoliosCheck.isSelected());
        auxFoliosTramiteField.setEditable(getContext().isActive() && auxFoliosCheck.isSelected() &&
                (auxFoliosDevolucionRadio.isSelected() || auxFoliosCompensacionRadio.isSelected()));
        updateAuxFoliosNumberFields();
    }

    /**
     * Also called on its own by AuxFoliosListener whenever a folio radio fires, so a change of
     * radio swaps the editable field without re-enabling the radios.
     */
    final void updateAuxFoliosNumberFields() {
        if (!auxFoliosCheck.isSelected()) {
            auxFoliosOrdenField.setEditable(false);
            auxFoliosTramiteField.setEditable(false);
        } else if (!auxFoliosActoRadio.isSelected() && !auxFoliosCompulsaRadio.isSelected()) {
            auxFoliosOrdenField.setEditable(false);
            auxFoliosTramiteField.setEditable(true);
        } else {
            auxFoliosOrdenField.setEditable(true);
            auxFoliosTramiteField.setEditable(false);
        }
    }

    /**
     * Enables the year and month combos, the sellos checkbox and the five section checkboxes only
     * while the context is active. It then refreshes every section so that its radios and number
     * fields match.
     */
    @Override
    protected void reloadData() {
        ejercicioBox.setEnabled(getContext().isActive());
        periodoBox.setEnabled(getContext().isActive());
        sellosCheck.setEnabled(getContext().isActive());
        catalogoCheck.setEnabled(getContext().isActive());
        balanzaCheck.setEnabled(getContext().isActive());
        polizasCheck.setEnabled(getContext().isActive());
        auxCuentasCheck.setEnabled(getContext().isActive());
        auxFoliosCheck.setEnabled(getContext().isActive());
        updateCatalogoFields();
        updateBalanzaFields();
        updatePolizasFields();
        updateAuxCuentasFields();
        updateAuxFoliosFields();
    }

    /**
     * Works in three phases. Validation can throw before any dialog opens. Cancelling the
     * directory choice returns without effect. Every requested file is then built before any is
     * written, so a builder exception leaves nothing written by this call. Problems reach the
     * caller as RuntimeException, or as IllegalArgumentException from Spring's Assert.
     */
    final void generarArchivos() {
        if (!catalogoCheck.isSelected() && !balanzaCheck.isSelected() && !polizasCheck.isSelected() &&
                !auxCuentasCheck.isSelected() && !auxFoliosCheck.isSelected()) {
            throw new RuntimeException(
                    "Seleccione alguna opción para la generación de los archivos de la contabilidad electrónica");
        }
        // validaciones
        int polizasType = 0;
        String polizasNumber = null;
        // Maps the selected radio to a type: 1 acto, 2 compulsa, 3 devolución, 4 compensación. If
        // no radio is selected, the else branch gives type 4.
        if (polizasCheck.isSelected()) {
            if (polizasActoRadio.isSelected()) {
                polizasType = 1;
                // trimToNull turns blank or whitespace-only text into null, so a field holding
                // only spaces fails the check below just like an empty one.
                polizasNumber = StringUtils.trimToNull(polizasOrdenField.getText());
            } else if (polizasCompulsaRadio.isSelected()) {
                polizasType = 2;
                polizasNumber = StringUtils.trimToNull(polizasOrdenField.getText());
            } else if (polizasDevolucionRadio.isSelected()) {
                polizasType = 3;
                polizasNumber = StringUtils.trimToNull(polizasTramiteField.getText());
            } else {
                polizasType = 4;
                polizasNumber = StringUtils.trimToNull(polizasTramiteField.getText());
            }
            // Assert.notNull throws IllegalArgumentException with this message, which stops the
            // run before the directory is chosen.
            Assert.notNull(polizasNumber, "Indique el número para la generación de pólizas");
        }
        int auxCuentasType = 0;
        String auxCuentasNumber = null;
        // Same type mapping and number check as the polizas section, using the account auxiliary
        // fields.
        if (auxCuentasCheck.isSelected()) {
            if (auxCuentasActoRadio.isSelected()) {
                auxCuentasType = 1;
                auxCuentasNumber = StringUtils.trimToNull(auxCuentasOrdenField.getText());
            } else if (auxCuentasCompulsaRadio.isSelected()) {
                auxCuentasType = 2;
                auxCuentasNumber = StringUtils.trimToNull(auxCuentasOrdenField.getText());
            } else if (auxCuentasDevolucionRadio.isSelected()) {
                auxCuentasType = 3;
                auxCuentasNumber = StringUtils.trimToNull(auxCuentasTramiteField.getText());
            } else {
                auxCuentasType = 4;
                auxCuentasNumber = StringUtils.trimToNull(auxCuentasTramiteField.getText());
            }
            Assert.notNull(auxCuentasNumber, "Indique el número para la generación del auxiliar de cuentas");
        }
        int auxFoliosType = 0;
        String auxFoliosNumber = null;
        // Same type mapping and number check again, using the folio auxiliary fields.
        if (auxFoliosCheck.isSelected()) {
            if (auxFoliosActoRadio.isSelected()) {
                auxFoliosType = 1;
                auxFoliosNumber = StringUtils.trimToNull(auxFoliosOrdenField.getText());
            } else if (auxFoliosCompulsaRadio.isSelected()) {
                auxFoliosType = 2;
                auxFoliosNumber = StringUtils.trimToNull(auxFoliosOrdenField.getText());
            } else if (auxFoliosDevolucionRadio.isSelected()) {
                auxFoliosType = 3;
                auxFoliosNumber = StringUtils.trimToNull(auxFoliosTramiteField.getText());
            } else {
                auxFoliosType = 4;
                auxFoliosNumber = StringUtils.trimToNull(auxFoliosTramiteField.getText());
            }
            Assert.notNull(auxFoliosNumber, "Indique el número para la generación del auxiliar de folios");
        }
        // Returns null when the user cancels, and the method then ends with nothing built and no
        // message.
        File file = FileChooserHelper.chooseDirectory(getWindow(), "ContabilidadElectronicaContabilidadView-Generar");
        if (file == null) {
            return;
        }
        // Casts the selected items to NamedObject and uses their ids as the year and the month.
        int ejercicio = ((NamedObject) ejercicioBox.getSelectedItem()).getId();
        int periodo = ((NamedObject) periodoBox.getSelectedItem()).getId();
        boolean sellos = sellosCheck.isSelected();
        ContabilidadElectronicaDto catalogoDto = null;
        ContabilidadElectronicaDto balanzaDto = null;
        ContabilidadElectronicaDto polizasDto = null;
        ContabilidadElectronicaDto auxCuentasDto = null;
        ContabilidadElectronicaDto auxFoliosDto = null;
        // Only the catalog build receives the cuentasMayorRadio flag. It shares the year, month
        // and sellos values with the other builds.
        if (catalogoCheck.isSelected()) {
            catalogoDto = getContabilidadService().buildElectronicAccounting(ejercicio, periodo, cuentasMayorRadio.isSelected(), sellos);
        }
        if (balanzaCheck.isSelected()) {
            // For example, with month 5 chosen and the annual box ticked, the balance is built for
            // period -1 while the polizas and auxiliaries still use 5.
            int balanzaPeriodo = periodo;
            if (balanzaAnualCheck.isSelected()) {
                balanzaPeriodo = -1;
            }
            // Because the two balance radios share a group, false here means the complementary
            // balance was selected.
            boolean normal = normalRadio.isSelected();
            boolean cuentasOrden = cuentasOrdenCheck.isSelected();
            boolean cuentasComplementarias = cuentasComplementariasCheck.isSelected();
            balanzaDto = getContabilidadService().buildElectronicAccountingFull(ejercicio, balanzaPeriodo, normal, cuentasOrden,
                    cuentasComplementarias, sellos);
        }
        // The three remaining reports each pass their own type (1–4) and trimmed number together
        // with the same year, month and sellos values.
        if (polizasCheck.isSelected()) {
            polizasDto = getContabilidadService().buildElectronicAccountingByPeriod(ejercicio, periodo, polizasType, polizasNumber, sellos);
        }
        if (auxCuentasCheck.isSelected()) {
            auxCuentasDto = getContabilidadService().buildElectronicAccountingByMonth(ejercicio, periodo, auxCuentasType, auxCuentasNumber, sellos);
        }
        if (auxFoliosCheck.isSelected()) {
            auxFoliosDto = getContabilidadService().buildElectronicAccountingByYear(ejercicio, periodo, auxFoliosType, auxFoliosNumber, sellos);
        }
        // Writes in a fixed order: catalog, balance, polizas, account auxiliary, folio auxiliary.
        // A write failure throws and skips the files after it, while files already written stay on
        // disk. The success message appears only after every file has been written or declined.
        if (catalogoDto != null) {
            escribirArchivo(file, catalogoDto);
        }
        if (balanzaDto != null) {
            escribirArchivo(file, balanzaDto);
        }
        if (polizasDto != null) {
            escribirArchivo(file, polizasDto);
        }
        if (auxCuentasDto != null) {
            escribirArchivo(file, auxCuentasDto);
        }
        if (auxFoliosDto != null) {
            escribirArchivo(file, auxFoliosDto);
        }
        JOptionPane.showMessageDialog(getWindow(), "Los archivos han sido generados", "Información",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Places each file in the chosen directory under the name from dto.getNombre(). Declining an
     * overwrite skips only that file; the rest are still written.
     */
    private void escribirArchivo(File file, ContabilidadElectronicaDto dto) {
        File outFile = new File(file, dto.getNombre());
        boolean write = true;
        // Anything other than OK, including closing the dialog, counts as declining the overwrite.
        if (outFile.exists()) {
            int answer = JOptionPane.showConfirmDialog(getWindow(),
                    "El archivo '" + dto.getNombre() + "' ya existe ¿Desea reemplazarlos?", "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                write = false;
            }
        }
        // IO failures are printed and rethrown unchecked, which ends generarArchivos before any
        // later file is written.
        if (write) {
            try {
                FileUtils.writeByteArrayToFile(outFile, dto.getContenido());
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Opens the tax mailbox page in the system browser. It throws RuntimeException when Desktop is
     * unsupported, when browsing is unsupported, or when building the URI or browsing fails.
     */
    final void abrirBuzonTributario() {
        if (!Desktop.isDesktopSupported()) {
            throw new RuntimeException("La clase Desktop no es soportada");
        }
        Desktop desktop = Desktop.getDesktop();
        // Desktop may exist but still lack BROWSE, so both checks are needed before browse is
        // called.
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
        }
        try {
            URI uri = new URI("https://www.siat.sat.gob.mx/PTSC/index.jsp");
            desktop.browse(uri);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
