/*
 * Dialog that asks which of the given regimes the payments apply to, and then for a regime
 * labelled accumulable or deductible according to the constructor flag. The apply-to combo lists
 * the regimes after a blank entry, and each change to it refills the regime combo from TaxUtils
 * using the RFC, the chosen entry and the flag. Both getters return null while a blank entry is
 * selected.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RegimeSelectorDialog extends FormDialog {
    String rfc;
    List<String> regimes;
    boolean accumulable;

    JComboBox applyToCombo;
    JComboBox regimeCombo;

    public RegimeSelectorDialog(Window pWindow, String pRfc, List<String> pRegimes, boolean pIsAccumulable) {
        super(pWindow);

        this.rfc = pRfc;
        this.regimes = pRegimes;
        this.accumulable = pIsAccumulable;

        setTitle("Selector de Régimen");
        setFormTitle("Indique el Régimen al que Aplicarán los Pagos");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        //Create components
        applyToCombo = GuiUtils.createAutocompletionComboBox();
        regimeCombo = GuiUtils.createAutocompletionComboBox();

        //Fill combos
        applyToCombo.addItem("");
        for(String r: regimes) {
            applyToCombo.addItem(r);
        }
        // With exactly one regime, index 1 preselects it; otherwise the blank entry at index 0 is
        // chosen. An empty list leaves only the blank entry.
        applyToCombo.setSelectedIndex(regimes.size() == 1 ? 1 : 0);

        //Create layout
        JPanel panel = new JPanel(new MigLayout("insets 10","[]5[400!]"));
        panel.add( GuiUtils.createSimpleLabel("Aplica Para"), "right");
        panel.add( applyToCombo, "growx, wrap");

        panel.add( GuiUtils.createSimpleLabel(accumulable ? "Acumulable Por" : "Deducible Por"), "right");
        panel.add( regimeCombo, "growx, wrap 15");

        panel.add( createAcceptCancelPanel(), "span, center");

        addWindowListener(new WindowActivationListener2(this));
        bindEnterNavigation( (JComponent)applyToCombo.getEditor().getEditorComponent(), regimeCombo);
        bindEnterNavigation( (JComponent)regimeCombo.getEditor().getEditorComponent(), getAcceptButton());

        //Attach listeners
        refreshRegimeItems();
        // An item listener receives both the deselect and the select event, so each change
        // rebuilds the regime list twice and ends with the new selection.
        this.applyToCombo.addItemListener( event -> refreshRegimeItems());

        return panel;
    }

    /**
     * The list always starts with a blank entry. It is filled only when apply-to is not blank:
     * with income types when accumulable, and deduction types otherwise.
     */
    private void refreshRegimeItems() {
        regimeCombo.removeAllItems();
        regimeCombo.addItem("");
        String applyTo = StringUtils.stripToNull((String)applyToCombo.getSelectedItem());
        if (applyTo != null) {
            if (this.accumulable) {
                TaxUtils.fillIncomeTypeItems(rfc,applyTo,regimeCombo);
            } else {
                TaxUtils.fillDeductionTypeItems(rfc,applyTo,regimeCombo);
            }
        }
    }

    final void focusApplyTo() {
        applyToCombo.requestFocus();
    }

    public String getSelectedApplyTo() {
        return StringUtils.trimToNull((String)applyToCombo.getSelectedItem());
    }

    public String getSelectedRegime() {
        return StringUtils.trimToNull((String)regimeCombo.getSelectedItem());
    }
}
