/*
 * Builds an accounting settings screen, loads its values from catalog keys and writes them back
 * through the record service. createComponent creates the checkboxes and text fields and lays them
 * out. reloadData fills them from getCatalogoDao(), reading flags with existePorClave and text
 * with nombrePorClave, and enables nine upper controls only when getAccess().canEdit() is true.
 * saveValues, run by the SaveSettingsAction3 button, checks the payroll keys and then stores each
 * control under the same key that reloadData reads it from. The seven report-date checkboxes
 * depend on the override checkbox: updateDateOptionsState enables them only while it is selected
 * and otherwise clears and disables them.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

import com.belnovio.cofac.Con.actions.SessionAwarePanel;

/**
 * Panel to modify configuration settings for accounting
 */
@SuppressWarnings( "serial" )
public class AccountingSettingsPanel extends SessionAwarePanel {

    /** Should the retentions of journal vouchers from receivables/payables be posted to their own accounts */
    JCheckBox retentionsSeparateCheck;
    /** Should all transferred taxes of expense vouchers be sent as expense/purchase */
    JCheckBox shipmentTaxesAsExpenseCheck;
    /** Should the voucher concept be shown in the auxiliary movements report? */
    JCheckBox showEntryConceptCheck;
    /** Exclude complementary account when accounting in foreign currency movements? */
    JCheckBox noComplementaryAccountCheck;
    /** Payroll perception concept keys to account by employee (separated by comma) */
    JTextField payrollPerceptionKeysField;
    /** Payroll deduction concept keys to account by employee (separated by comma) */
    JTextField payrollDeductionKeysField;
    /** Concept for ISR Retenido to the employee - this should be one of the deductions*/
    JTextField isrRetainedKeyField;
    /** Concept for the employee's home loan payment - this should be one of the deductions*/
    JTextField loanPaymentKeyField;
    /** Override global options for accounting reports */
    JCheckBox overrideGlobalOptionsCheck;
    /** Hide the date in vouchers */
    JCheckBox noDateVouchersCheck;
    /** Hide the date in ledger report */
    JCheckBox noDateLedgerCheck;
    /** Hide the date in auxiliary movements */
    JCheckBox noDateAuxMovementsCheck;
    /** Hide the date in the trial balance report */
    JCheckBox noDateTrialBalanceCheck;
    /** Hide the date in the income statement (resultados) report */
    JCheckBox noDateIncomeStatementCheck;
    /** Hide the date in the balance sheet report */
    JCheckBox noDateBalanceSheetCheck;
    /** Hide the date in the SAT balance report */
    JCheckBox noDateSatTrialBalanceCheck;

    public AccountingSettingsPanel( ) {
        super( );
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * Assigns every control field that reloadData, saveValues and updateDateOptionsState
     * dereference, so those methods can only run after this one.
     */
    @Override
    protected JComponent createComponent() {
        retentionsSeparateCheck = GuiUtils.createCheckBox( "En pólizas de diario desde cuentas por cobrar/pagar, las retenciones contabilizarlas en sus propias cuentas" );
        shipmentTaxesAsExpenseCheck = GuiUtils.createCheckBox("En pólizas de egresos realizados, enviar todos los impuestos trasladados como si fuera gasto/compra" );
        showEntryConceptCheck = GuiUtils.createCheckBox("Mostrar el concepto de la póliza en el reporte de movimientos auxiliares" );
        noComplementaryAccountCheck = GuiUtils.createCheckBox("Al contabilizar movimientos en moneda extranjera, No utilizar cuenta complementaria" );
        payrollPerceptionKeysField = GuiUtils.createTextField( );
        payrollDeductionKeysField = GuiUtils.createTextField( );
        isrRetainedKeyField = GuiUtils.createTextField( );
        loanPaymentKeyField = GuiUtils.createTextField( );
        overrideGlobalOptionsCheck = GuiUtils.createCheckBox( "Sobreescribir opciones globales" );
        noDateVouchersCheck = GuiUtils.createCheckBox( "No imprimir fecha en las pólizas" );
        noDateLedgerCheck = GuiUtils.createCheckBox( "No imprimir fecha en el libro mayor" );
        noDateAuxMovementsCheck = GuiUtils.createCheckBox( "No imprimir fecha en los movimientos auxiliares" );
        noDateTrialBalanceCheck = GuiUtils.createCheckBox( "No imprimir fecha en la balanza de comprobación" );
        noDateIncomeStatementCheck = GuiUtils.createCheckBox( "No imprimir fecha en el estado de resultados" );
        noDateBalanceSheetCheck = GuiUtils.createCheckBox( "No imprimir fecha en el balance general" );
        noDateSatTrialBalanceCheck = GuiUtils.createCheckBox( "No imprimir fecha en la balanza de comprobación del SAT" );
        // Five columns: one of natural width, two fixed at 200 and 80 pixels, another of natural
        // width, and a last one that takes any extra space; "insets 10" pads the panel edge by 10
        // pixels.
        final JPanel panel = new JPanel( new MigLayout( "insets 10", "[][200!][80!][][grow]" ) );
        // A bare "span" takes the rest of the row, and "wrap 10" ends the row with a 10-pixel gap
        // before the next one.
        panel.add( DefaultComponentFactory.getInstance().createSeparator( "Configuraciones para el manejo de la contabilidad" ), "span, growx, wrap 10" );
        // The checkbox spans four columns, which leaves the fifth column free for the save button
        // added next in the same row.
        panel.add( retentionsSeparateCheck, "span 4, align left" );
        // "span 1 2" makes the save button's cell one column wide and two rows tall, so it sits
        // beside the first two checkboxes; the button runs SaveSettingsAction3, which calls
        // saveValues.
        panel.add( GuiUtils.reporteForm( GuiUtils.createButton( new SaveSettingsAction3( this ) ) ), "span 1 2, gapleft 20, wrap" );
        panel.add( shipmentTaxesAsExpenseCheck, "span 4, align left, wrap" );
        panel.add( showEntryConceptCheck, "span 4, align left, wrap" );
        panel.add( noComplementaryAccountCheck, "span 4, align left, wrap" );
        // Each label takes a row of its own, and its field goes on the next row, indented by 20
        // pixels.
        panel.add( GuiUtils.createSimpleLabel( "(Nómina) Claves de conceptos de percepciones para contabilizar por empleado (separadas por coma)" ), "span 4, align left, wrap" );
        panel.add( payrollPerceptionKeysField, "gapleft 20, span 4, growx, wrap" );
        panel.add( GuiUtils.createSimpleLabel( "(Nómina) Claves de conceptos de deducciones para contabilizar por empleado (separadas por coma)" ), "span 4, align left, wrap" );
        panel.add( payrollDeductionKeysField, "gapleft 20, span 4, growx, wrap" );
        panel.add( GuiUtils.createSimpleLabel( "(Nómina) Clave de concepto de deducción de ISR Retenido al empleado" ), "span 4, align left, wrap" );
        // The single-key fields are fixed at 80 pixels wide, while the comma-separated lists above
        // grow across the four spanned columns.
        panel.add( isrRetainedKeyField, "gapleft 20, span 4, w 80!, wrap" );
        panel.add( GuiUtils.createSimpleLabel( "(Nómina) Clave de concepto de deducción de Pago de Crédito o Préstamo de Vivienda del empleado" ), "span 4, align left, wrap" );
        panel.add( loanPaymentKeyField, "gapleft 20, span 4, w 80!, wrap" );
        // From here on, every row spans the full width of the panel.
        panel.add( GuiUtils.createBoldLabel( "Opciones para reportes" ), "span, wrap" );
        panel.add( overrideGlobalOptionsCheck, "span, wrap" );
        panel.add( noDateVouchersCheck, "span, wrap" );
        panel.add( noDateLedgerCheck, "span, wrap" );
        panel.add( noDateAuxMovementsCheck, "span, wrap" );
        panel.add( noDateTrialBalanceCheck, "span, wrap" );
        panel.add( noDateIncomeStatementCheck, "span, wrap" );
        panel.add( noDateBalanceSheetCheck, "span, wrap" );
        // "wrap 15" leaves a 15-pixel gap after the last checkbox.
        panel.add( noDateSatTrialBalanceCheck, "span, wrap 15" );
        // Bind listeners.
        overrideGlobalOptionsCheck.addActionListener( new ReloadActionListener2(this ) );
        return panel;
    }

    /**
     * Enables the report date options only while the global options are overridden; otherwise clears and disables them.
     */
    final void updateDateOptionsState() {
        // Turning the options on keeps whatever each box already shows; only the other branch
        // resets them.
        if ( this.overrideGlobalOptionsCheck.isSelected() ) {
            this.noDateVouchersCheck.setEnabled( true );
            this.noDateLedgerCheck.setEnabled( true );
            this.noDateAuxMovementsCheck.setEnabled( true );
            this.noDateTrialBalanceCheck.setEnabled( true );
            this.noDateIncomeStatementCheck.setEnabled( true );
            this.noDateBalanceSheetCheck.setEnabled( true );
            this.noDateSatTrialBalanceCheck.setEnabled( true );
        } else {
            // The boxes are cleared before they are disabled. As long as the override stays off,
            // saveValues therefore writes false for all seven date flags.
            this.noDateVouchersCheck.setSelected( false );
            this.noDateLedgerCheck.setSelected( false );
            this.noDateAuxMovementsCheck.setSelected( false );
            this.noDateTrialBalanceCheck.setSelected( false );
            this.noDateIncomeStatementCheck.setSelected( false );
            this.noDateBalanceSheetCheck.setSelected( false );
            this.noDateSatTrialBalanceCheck.setSelected( false );
            this.noDateVouchersCheck.setEnabled( false );
            this.noDateLedgerCheck.setEnabled( false );
            this.noDateAuxMovementsCheck.setEnabled( false );
            this.noDateTrialBalanceCheck.setEnabled( false );
            this.noDateIncomeStatementCheck.setEnabled( false );
            this.noDateBalanceSheetCheck.setEnabled( false );
            this.noDateSatTrialBalanceCheck.setEnabled( false );
        }
    }

    /**
     * Without edit rights, every checkbox is cleared. With edit rights, each control is loaded
     * from its catalog key.
     */
    @Override
    protected void reloadData() {
        // Only these nine controls follow the edit right directly; the date checkboxes are
        // switched through updateDateOptionsState or left as they are.
        retentionsSeparateCheck.setEnabled( this.getAccess().canEdit() );
        shipmentTaxesAsExpenseCheck.setEnabled( this.getAccess().canEdit() );
        showEntryConceptCheck.setEnabled( this.getAccess().canEdit() );
        noComplementaryAccountCheck.setEnabled( this.getAccess().canEdit() );
        payrollPerceptionKeysField.setEnabled( this.getAccess().canEdit() );
        payrollDeductionKeysField.setEnabled( this.getAccess().canEdit() );
        isrRetainedKeyField.setEnabled( this.getAccess().canEdit() );
        loanPaymentKeyField.setEnabled( this.getAccess().canEdit() );
        overrideGlobalOptionsCheck.setEnabled( this.getAccess().canEdit() );
        if ( this.getAccess().canEdit() ) {
            // existePorClave gives a flag (is the key present) and nombrePorClave gives the stored
            // text. Each key here is the one saveValues writes for the same control, so changing a
            // key in one method means changing it in the other.
            final boolean separadas = getCatalogoDao().existePorClave( "__038__" );
            final boolean transferidos = getCatalogoDao().existePorClave( "__050__" );
            final boolean showConcepto = getCatalogoDao().existePorClave( "__039__" );
            final boolean isEntryWithoutComplementaryAccount = getCatalogoDao().existePorClave( "__140__" );
            final String perceptionKeys = getCatalogoDao().nombrePorClave( "__143__" );
            final String deductionKeys = getCatalogoDao().nombrePorClave( "__144__" );
            final String isrRetainedKey = getCatalogoDao().nombrePorClave( "__145__" );
            final String loanPaymentKey = getCatalogoDao().nombrePorClave( "__146__" );
            // __032__ is the override flag; it decides below whether the seven date flags are read
            // at all.
            final boolean useAccountingSettings = getCatalogoDao().existePorClave( "__032__" );
            this.retentionsSeparateCheck.setSelected( separadas );
            this.shipmentTaxesAsExpenseCheck.setSelected( transferidos );
            this.showEntryConceptCheck.setSelected( showConcepto );
            this.noComplementaryAccountCheck.setSelected( isEntryWithoutComplementaryAccount );
            this.payrollPerceptionKeysField.setText( perceptionKeys );
            this.payrollDeductionKeysField.setText( deductionKeys );
            this.isrRetainedKeyField.setText( isrRetainedKey );
            this.loanPaymentKeyField.setText( loanPaymentKey );
            this.overrideGlobalOptionsCheck.setSelected( useAccountingSettings );
            // With the override on, each date box shows its own stored flag, for example __142__
            // for vouchers and __141__ for the ledger.
            if ( useAccountingSettings ) {
                this.noDateVouchersCheck.setSelected( getCatalogoDao().existePorClave( "__142__" ) );
                this.noDateLedgerCheck.setSelected( getCatalogoDao().existePorClave( "__141__" ) );
                this.noDateAuxMovementsCheck.setSelected( getCatalogoDao().existePorClave( "__033__" ) );
                this.noDateTrialBalanceCheck.setSelected( getCatalogoDao().existePorClave( "__034__" ) );
                this.noDateIncomeStatementCheck.setSelected( getCatalogoDao().existePorClave( "__035__" ) );
                this.noDateBalanceSheetCheck.setSelected( getCatalogoDao().existePorClave( "__036__" ) );
                this.noDateSatTrialBalanceCheck.setSelected( getCatalogoDao().existePorClave( "__037__" ) );
            } else {
                // With the override off, the stored date flags are ignored, and the boxes are
                // cleared and disabled instead.
                this.updateDateOptionsState();
            }
        } else {
            // Without edit rights, the checkboxes are reset to false; the four text fields are
            // only disabled by the lines above and keep their text.
            this.retentionsSeparateCheck.setSelected( false );
            this.shipmentTaxesAsExpenseCheck.setSelected( false );
            this.showEntryConceptCheck.setSelected( false );
            this.noComplementaryAccountCheck.setSelected( false );
            // The override is cleared first, so that updateDateOptionsState takes its disabling
            // branch and all seven date boxes end up cleared and disabled.
            this.overrideGlobalOptionsCheck.setSelected( false );
            this.updateDateOptionsState();
        }
    }

    /**
     * Guardar los valores de configuración.
     */
    final void saveValues() {
        // Both single keys are trimmed, with null text turned into an empty string, and these
        // trimmed values are what gets stored.
        final String isrRetAcct = StringUtils.trimToEmpty( isrRetainedKeyField.getText() );
        final String loanPayAcct = StringUtils.trimToEmpty( loanPaymentKeyField.getText() );
        // The cross-check runs only when an ISR key is given; an empty ISR key skips both checks.
        if ( StringUtils.isNotBlank( isrRetAcct ) ) { // the ISR Retenido and Loan Payment keys must appear among the deduction keys
            // Splits the deduction list on commas and trims each token. StringUtils.split drops
            // empty tokens, so " 001, 002 ,,003 " gives [001, 002, 003], and an ISR key of "002"
            // passes.
            final List< String > keys = Arrays.asList( StringUtils.split( StringUtils.trimToEmpty( payrollDeductionKeysField.getText() ), "," ) ).stream().map( tok -> tok.trim() ).collect( Collectors.toList() );
            if ( !keys.contains( isrRetAcct ) ) {
                // Throws before any setConfiguracion call, so a rejected save writes nothing and
                // shows no confirmation dialog.
                throw new RuntimeException( "La 'Clave de concepto de deducción de ISR Retenido al empleado' debe aparecer en el desglose de deducciones" );
            }
            // The loan key is compared exactly after trimming, so it must equal one of the listed
            // deduction tokens character for character.
            if ( !keys.contains( loanPayAcct ) ) {
                throw new RuntimeException( "La 'Clave de concepto de deducción de Pago de Crédito o Préstamo de Vivienda del empleado' debe aparecer en el desglose de deducciones" );
            }
        }
        // Each control is written under the key that reloadData reads for it: booleans through
        // setConfiguracionBoolean and texts through setConfiguracionTexto.
        getRecordService().setConfiguracionBoolean("__038__", this.retentionsSeparateCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__050__", this.shipmentTaxesAsExpenseCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__039__", this.showEntryConceptCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__140__", this.noComplementaryAccountCheck.isSelected());
        // Unlike the single keys, the two lists are stored as trimmed raw text, with their commas
        // and inner spaces kept.
        getRecordService().setConfiguracionTexto("__143__", this.payrollPerceptionKeysField.getText().trim());
        getRecordService().setConfiguracionTexto("__144__", this.payrollDeductionKeysField.getText().trim());
        getRecordService().setConfiguracionTexto("__145__", isrRetAcct);
        getRecordService().setConfiguracionTexto("__146__", loanPayAcct);
        // The date flags are written even when the override is off, so they store whatever the
        // boxes currently show.
        getRecordService().setConfiguracionBoolean("__032__", this.overrideGlobalOptionsCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__142__", this.noDateVouchersCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__141__", this.noDateLedgerCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__033__", this.noDateAuxMovementsCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__034__", this.noDateTrialBalanceCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__035__", this.noDateIncomeStatementCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__036__", this.noDateBalanceSheetCheck.isSelected());
        getRecordService().setConfiguracionBoolean("__037__", this.noDateSatTrialBalanceCheck.isSelected());
        // The confirmation appears only after every write has returned.
        JOptionPane.showMessageDialog( this.getWindow(), "Los cambios han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE );
    }

}
