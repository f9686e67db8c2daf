/*
 * Builds one Swing row of right-aligned numeric fields for a single month's ISR figures and their
 * accumulated counterparts, with two status labels that show the calculation state. The
 * constructor creates every field, binds Enter on taxPaid to this object, colours the labels
 * through applyCalcStatus, and only then copies values in from the given JSONObject with
 * fillFields. toJson reads the same fields back out under the same keys, so loading and saving
 * form a round trip. The calcState and lockedByMonth values decide the label colours; the owner
 * decides what happens when the row is submitted with Enter.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.time.Month;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.json.JSONObject;

/**
 * Holds one month's ISR values and their accumulated counterparts (the Acc fields). They are
 * loaded from JSON and written back under the same keys. The class is also the Enter action of the
 * taxPaid field, which hands the row to the owner for saving.
 */
final class MonthForm extends AbstractAction {
    /**
     * Set once in the constructor; actionPerformed passes this whole row to its saveIsrPaid method
     * each time Enter is pressed in taxPaid.
     */
    final MoralCoefficientPanel owner;
    /**
     * Used both as the key into lockedByMonth and as the source of the statusLabel text. The label
     * text is set only in the constructor, so assigning a new month later changes the lock lookup
     * but not the label.
     */
    Month month;
    /**
     * There must be an entry for month whenever calcState is positive, because applyCalcStatus
     * unboxes the value. A missing key yields null and a NullPointerException.
     */
    Map<Month, Boolean> lockedByMonth;
    /**
     * A positive value means the calculation was done; zero or a negative value shows it as not
     * done.
     */
    int calcState;
    /**
     * Its text is the month name, fixed at construction; applyCalcStatus changes only its colour
     * and tooltip.
     */
    JLabel statusLabel;
    /**
     * Always coloured and given a tooltip together with statusLabel, so the monthly and
     * accumulated views show the same state.
     */
    JLabel statusLabelAlt;
    /**
     * Fields created with true are shown in blue: totalIncome, totalIncomeAcc, fiscalUtility,
     * taxableBase, determinedIsr, payable, netSalaries and netSalariesAcc.
     */
    BigDecimalTextField publicIncome , clientIncome, exchangeGain ,
            yieldIncome , otherIncome , totalIncome;
    /**
     * Read from "isrInventarioAcumulable", "isrPerdidasFiscales" and "isrEstimuloFiscalPorPtu";
     * their accumulated values are inventoryAcc, fiscalLossesAcc and ptuStimulusAcc, declared
     * further down.
     */
    BigDecimalTextField accumulableInventory  , fiscalLosses , ptuStimulus ;
    /**
     * Credits and compensations for the month; each has an Acc twin whose JSON key adds the suffix
     * "Acum", for example "isrPagosProvisionales" and "isrPagosProvisionalesAcum".
     */
    BigDecimalTextField provisionalPayments  , employmentSubsidy , otherCredits ,
            isrCompensation , ivaCompensation, otherCompensations;

    /**
     * Each Acc field uses its monthly field's key plus "Acum": publicIncome is read from
     * "isrIngresosPublico" and publicIncomeAcc from "isrIngresosPublicoAcum". yieldAcc pairs with
     * yieldIncome through "isrRendimientosAcum".
     */
    BigDecimalTextField publicIncomeAcc, clientIncomeAcc, exchangeGainAcc,
            yieldAcc, otherIncomeAcc, totalIncomeAcc;

    /**
     * It has no accumulated twin and is read and written under "isrCoeficiente". Its six-digit
     * format lets it show a fractional value that the default no-decimals format would round away.
     */
    BigDecimalTextField coefficient;

    /**
     * Blue, with no accumulated twin; read and written under "isrUtilidadFiscal".
     */
    BigDecimalTextField fiscalUtility;
    /**
     * The accumulated twin of accumulableInventory, stored under "isrInventarioAcumulableAcum",
     * although its name does not follow the pattern of the other Acc fields.
     */
    BigDecimalTextField inventoryAcc;
    BigDecimalTextField fiscalLossesAcc;
    BigDecimalTextField ptuStimulusAcc;
    /**
     * None of these three has an accumulated twin. taxRate is the only one given a format with
     * decimals, and taxableBase and determinedIsr are shown in blue.
     */
    BigDecimalTextField taxableBase, taxRate, determinedIsr;

    /**
     * Accumulated twins of the credit and compensation fields declared above, in the same order,
     * each keyed with the "Acum" suffix.
     */
    BigDecimalTextField provisionalPaymentsAcc, employmentSubsidyAcc, otherCreditsAcc,
            isrCompensationAcc, ivaCompensationAcc, otherCompensationsAcc;

    /**
     * Only payable and netSalaries are blue. payable has no accumulated twin, while the other five
     * have matching fields in the withheldAcc group.
     */
    BigDecimalTextField payable, withheld, salaries, reinstated,
            compensated, netSalaries;

    /**
     * Unlike most keys, these are stored without the "isr" prefix, for example "imss",
     * "subsidioEmpleo" and "perExentasTrabajadorDedAl47".
     */
    BigDecimalTextField subsidy, imss, infonavit, fonacot,
            exemptWorker, exemptWorkerDed47, exemptWorkerDed53;

    /**
     * The only field that responds to Enter; its value is stored under "impuestoPagado".
     */
    BigDecimalTextField taxPaid;

    /**
     * Accumulated twins of withheld through netSalaries, each keyed with "Acum"; netSalariesAcc is
     * the blue one.
     */
    BigDecimalTextField withheldAcc, salariesAcc, reinstatedAcc,
    compensatedAcc, netSalariesAcc;

    /**
     * Accumulated twins of subsidy through exemptWorkerDed53, each keyed with "Acum", for example
     * "imssAcum".
     */
    BigDecimalTextField subsidyAcc, imssAcc, infonavitAcc, fonacotAcc,
            exemptWorkerAcc, exemptWorkerDed47Acc, exemptWorkerDed53Acc;

    /**
     * Stored under "impuestoPagadoAcum"; unlike taxPaid, it has no Enter binding.
     */
    BigDecimalTextField taxPaidAcc;

    /**
     * The raw byMonth map is stored unchecked as Map<Month, Boolean>. Its values must be Boolean,
     * or the unboxing in applyCalcStatus fails. fields must carry the keys that fillFields reads.
     */
    public MonthForm(MoralCoefficientPanel owner, Month month, Map byMonth, int calcState, JSONObject fields) {
        this.owner = owner;
        this.month = month;
        // The map reference is stored as it is, so changes made through any other reference to the
        // same map affect the next applyCalcStatus call.
        this.lockedByMonth = byMonth;
        // Both labels always get the same colour and tooltip; only their text differs (the month
        // name versus "Acumulado").
        statusLabel = GuiUtils.createSimpleLabel( monthName() );
        statusLabelAlt = GuiUtils.createSimpleLabel( "Acumulado" );

        // The order in which the fields are created does not matter, as long as every field exists
        // before the Enter binding and fillFields use them.
        publicIncome = createField(false);
        clientIncome = createField(false);
        exchangeGain = createField(false);
        yieldIncome = createField(false);
        otherIncome = createField(false);
        totalIncome = createField(true);

        accumulableInventory = createField(false);
        fiscalLosses = createField(false);
        ptuStimulus = createField(false);

        provisionalPayments = createField(false);
        employmentSubsidy = createField(false);
        otherCredits = createField(false);
        isrCompensation = createField(false);
        ivaCompensation = createField(false);
        otherCompensations = createField(false);

        publicIncomeAcc = createField(false);
        clientIncomeAcc = createField(false);
        exchangeGainAcc = createField(false);
        yieldAcc = createField(false);
        otherIncomeAcc = createField(false);
        totalIncomeAcc = createField(true);

        // Only the coefficient and the tax rate have their own formats; every other field uses
        // MillionNoDecimalsFormat through createField.
        coefficient = createFieldWithFormat(false, FormatUtils.MillionFormatSixDigits);

        fiscalUtility = createField(true);
        inventoryAcc = createField(false);
        fiscalLossesAcc = createField(false);
        ptuStimulusAcc = createField(false);
        taxableBase = createField(true);
        // The rate uses MillionFormat, not the six-digit format given to the coefficient.
        taxRate = createFieldWithFormat(false, FormatUtils.MillionFormat); // different format here
        determinedIsr = createField(true);
        provisionalPaymentsAcc = createField(false);
        employmentSubsidyAcc = createField(false);
        otherCreditsAcc = createField(false);
        isrCompensationAcc = createField(false);
        ivaCompensationAcc = createField(false);
        otherCompensationsAcc = createField(false);

        payable = createField(true);

        withheld = createField(false);
        salaries = createField(false);
        reinstated = createField(false);
        compensated = createField(false);
        netSalaries = createField(true);

        subsidy = createField(false);
        imss = createField(false);
        infonavit = createField(false);
        fonacot = createField(false);
        exemptWorker = createField(false);
        exemptWorkerDed47 = createField(false);
        exemptWorkerDed53 = createField(false);

        taxPaid = createField(false);

        withheldAcc = createField(false);
        salariesAcc = createField(false);
        reinstatedAcc = createField(false);
        compensatedAcc = createField(false);
        netSalariesAcc = createField(true);

        subsidyAcc = createField(false);
        imssAcc = createField(false);
        infonavitAcc = createField(false);
        fonacotAcc = createField(false);
        exemptWorkerAcc = createField(false);
        exemptWorkerDed47Acc = createField(false);
        exemptWorkerDed53Acc = createField(false);

        taxPaidAcc = createField(false);

        // add enter to be able to save all information
        KeyStroke enter = KeyStroke.getKeyStroke( "pressed ENTER" );
        // The binding uses WHEN_FOCUSED, so Enter saves only from the taxPaid field, not from the
        // others. The "enterGuardar" key must match between the input map and the action map.
        taxPaid.getInputMap( JComponent.WHEN_FOCUSED ).put( enter, "enterGuardar" );
        // This registers the form itself as the action, so pressing Enter in taxPaid runs
        // actionPerformed below.
        taxPaid.getActionMap().put( "enterGuardar", this );

        // This call needs month, lockedByMonth and both labels set first. fillFields comes last
        // because it calls setValue on every field, and a field not yet created would throw a
        // NullPointerException.
        applyCalcStatus(calcState);

        // Runs after the labels are coloured, so the status colours are in place even if filling
        // from the JSON fails.
        fillFields(fields);
    }

    final String monthName() {
        // The result becomes the statusLabel text once, in the constructor.
        return CatalogConstants.monthNameByMonth(this.month);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The event is ignored; the owner receives the whole row and decides what to save.
        owner.saveIsrPaid(this);
    }

    /**
     * This is the default for money fields: no decimals are shown.
     */
    private BigDecimalTextField createField(boolean important) {
        // A field created with createField(true), such as totalIncome, gets this same no-decimals
        // format and is also shown in blue.
        return createFieldWithFormat(important, FormatUtils.MillionNoDecimalsFormat);
    }
    private BigDecimalTextField createFieldWithFormat(boolean important, DecimalFormat format) {
        // Each call makes a new field, so no two members share a text field or its state. Only the
        // format argument differs between calls.
        BigDecimalTextField bd = GuiUtils.createBigDecimal(10,6, format);
        // Right alignment keeps the digits of stacked rows lined up in their columns.
        bd.setHorizontalAlignment( JTextField.RIGHT );
        // Highlighting only changes the text colour; the field stays editable like the others.
        if(important) {
            // Color.blue is the only highlight the class uses; fields created with false keep the
            // component's default foreground.
            bd.setForeground( Color.blue);
        }
        return bd;
    }

    /**
     * Applies the calculation state and updates the status labels.
     * @param newCalcState state; positive when the calculation was done.
     */
    public void applyCalcStatus(int newCalcState) {
        // The state is stored before the labels are coloured, so calcState always matches what the
        // labels show.
        this.calcState = newCalcState;

        // Positive means done: green when the month is locked, amber when it is not. Anything else
        // is red.
        if( calcState > 0 ) {
            // The value is unboxed here, so a null or missing entry for month throws.
            if( lockedByMonth.get(this.month) ) {
                // green
                Color green = new Color(0x08900A);
                statusLabel.setForeground( green );
                statusLabelAlt.setForeground( green );
                statusLabel.setToolTipText( "Cálculo realizado y bloqueado" );
                statusLabelAlt.setToolTipText( "Cálculo realizado y bloqueado" );
            } else {
                // Amber marks a calculation that was done but is not yet locked.
                Color amber = new Color(0xE0B423);
                statusLabel.setForeground( amber );
                statusLabelAlt.setForeground( amber );
                statusLabel.setToolTipText( "Cálculo realizado pero no bloqueado" );
                statusLabelAlt.setToolTipText( "Cálculo realizado pero no bloqueado" );
            }
        } else {
            // Zero and every negative value end up here alike; the code does not tell them apart.
            statusLabel.setForeground( Color.red );
            statusLabelAlt.setForeground( Color.red );
            statusLabel.setToolTipText( "Cálculo no realizado" );
            statusLabelAlt.setToolTipText( "Cálculo no realizado" );
        }
    }

    /**
     * Each key must match the one toJson writes for the same field, so a saved row reloads into
     * the same fields. Note that "isrSubsidioEmpleo" feeds employmentSubsidy while
     * "subsidioEmpleo" feeds subsidy; they are separate fields.
     */
    private void fillFields( JSONObject fields ) {
        // Every field is overwritten, so a form filled again from new JSON keeps nothing from its
        // earlier values. The order follows toJson, which makes the two lists easy to compare line
        // by line.
        publicIncome.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrIngresosPublico" ) );
        clientIncome.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrIngresosClientes" ) );
        exchangeGain.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrGananciaCambiaria" ) );
        yieldIncome.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrRendimientos" ) );
        otherIncome.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrOtrosIngresos" ) );
        totalIncome.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrTotalIngresos" ) );
        accumulableInventory.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrInventarioAcumulable" ) );
        fiscalLosses.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrPerdidasFiscales" ) );
        ptuStimulus.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrEstimuloFiscalPorPtu" ) );
        provisionalPayments.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrPagosProvisionales" ) );
        employmentSubsidy.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrSubsidioEmpleo" ) );
        otherCredits.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrOtrosAcreditamientos" ) );
        isrCompensation.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrCompensacionIsr" ) );
        ivaCompensation.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrCompensacionIva" ) );
        otherCompensations.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrOtrasCompensaciones" ) );
        publicIncomeAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrIngresosPublicoAcum" ) );
        clientIncomeAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrIngresosClientesAcum" ) );
        exchangeGainAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrGananciaCambiariaAcum" ) );
        yieldAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrRendimientosAcum" ) );
        otherIncomeAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrOtrosIngresosAcum" ) );
        totalIncomeAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrTotalIngresosAcum" ) );
        // Loaded into the six-digit field, so decimal places stored in the JSON stay visible here
        // even though most fields hide them.
        coefficient.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrCoeficiente" ) );
        fiscalUtility.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrUtilidadFiscal" ) );
        inventoryAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrInventarioAcumulableAcum" ) );
        fiscalLossesAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrPerdidasFiscalesAcum" ) );
        ptuStimulusAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrEstimuloFiscalPorPtuAcum" ) );
        taxableBase.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrBaseGravable" ) );
        // The rate goes into the only field formatted with MillionFormat.
        taxRate.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrTasaImpuesto" ) );
        determinedIsr.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrDeterminado" ) );
        provisionalPaymentsAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrPagosProvisionalesAcum" ) );
        employmentSubsidyAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrSubsidioEmpleoAcum" ) );
        otherCreditsAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrOtrosAcreditamientosAcum" ) );
        isrCompensationAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrCompensacionIsrAcum" ) );
        ivaCompensationAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrCompensacionIvaAcum" ) );
        otherCompensationsAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrOtrasCompensacionesAcum" ) );
        payable.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrPorPagar" ) );
        withheld.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrQueRetuve" ) );
        salaries.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrSueldos" ) );
        reinstated.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrReintegrado" ) );
        compensated.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrCompensado" ) );
        netSalaries.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrSueldosNeto" ) );
        // These keys have no "isr" prefix; a renamed key here must also be renamed in toJson at
        // the matching put.
        subsidy.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"subsidioEmpleo" ) );
        imss.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"imss" ) );
        infonavit.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"infonavit" ) );
        fonacot.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"fonacot" ) );
        exemptWorker.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"perExentasTrabajador" ) );
        exemptWorkerDed47.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"perExentasTrabajadorDedAl47" ) );
        exemptWorkerDed53.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"perExentasTrabajadorDedAl53" ) );
        // taxPaid is filled like any other field; its Enter binding does not affect loading.
        taxPaid.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"impuestoPagado" ) );
        withheldAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrQueRetuveAcum" ) );
        salariesAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrSueldosAcum" ) );
        reinstatedAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrReintegradoAcum" ) );
        compensatedAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrCompensadoAcum" ) );
        netSalariesAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"isrSueldosNetoAcum" ) );
        subsidyAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"subsidioEmpleoAcum" ) );
        imssAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"imssAcum" ) );
        infonavitAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"infonavitAcum" ) );
        fonacotAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"fonacotAcum" ) );
        exemptWorkerAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"perExentasTrabajadorAcum" ) );
        exemptWorkerDed47Acc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"perExentasTrabajadorDedAl47Acum" ) );
        exemptWorkerDed53Acc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"perExentasTrabajadorDedAl53Acum" ) );
        // Last of the accumulated values; the key again is the monthly key "impuestoPagado" plus
        // "Acum".
        taxPaidAcc.setValue( CfdiReportUtils.getJsonBigDecimal(fields,"impuestoPagadoAcum" ) );
    }
    /**
     * The key set mirrors fillFields. Values are written as strings, not JSON numbers. toString is
     * called on every getValue() result, so any field holding null makes this throw a
     * NullPointerException.
     */
    public JSONObject toJson()  {
        // A new object is built on every call, and the form keeps no reference to it, so later
        // edits to the fields do not change a JSON object already returned.
        JSONObject json = new JSONObject();
        // Writing values as strings means anything that reads this JSON gets text that must be
        // parsed back into numbers; fillFields does this through
        // CfdiReportUtils.getJsonBigDecimal.
        json.put("isrIngresosPublico",publicIncome.getValue().toString());
        json.put("isrIngresosClientes",clientIncome.getValue().toString());
        json.put("isrGananciaCambiaria",exchangeGain.getValue().toString());
        json.put("isrRendimientos",yieldIncome.getValue().toString());
        json.put("isrOtrosIngresos",otherIncome.getValue().toString());
        json.put("isrTotalIngresos",totalIncome.getValue().toString());
        json.put("isrInventarioAcumulable",accumulableInventory.getValue().toString());
        json.put("isrPerdidasFiscales",fiscalLosses.getValue().toString());
        json.put("isrEstimuloFiscalPorPtu",ptuStimulus.getValue().toString());
        json.put("isrPagosProvisionales",provisionalPayments.getValue().toString());
        // Paired with "isrSubsidioEmpleo" in fillFields; the unprefixed "subsidioEmpleo" belongs
        // to the subsidy field further down.
        json.put("isrSubsidioEmpleo",employmentSubsidy.getValue().toString());
        json.put("isrOtrosAcreditamientos",otherCredits.getValue().toString());
        json.put("isrCompensacionIsr",isrCompensation.getValue().toString());
        json.put("isrCompensacionIva",ivaCompensation.getValue().toString());
        json.put("isrOtrasCompensaciones",otherCompensations.getValue().toString());
        json.put("isrIngresosPublicoAcum",publicIncomeAcc.getValue().toString());
        json.put("isrIngresosClientesAcum",clientIncomeAcc.getValue().toString());
        json.put("isrGananciaCambiariaAcum",exchangeGainAcc.getValue().toString());
        json.put("isrRendimientosAcum",yieldAcc.getValue().toString());
        json.put("isrOtrosIngresosAcum",otherIncomeAcc.getValue().toString());
        json.put("isrTotalIngresosAcum",totalIncomeAcc.getValue().toString());
        // The coefficient is written from its stored value, not from the six-digit text shown on
        // screen.
        json.put("isrCoeficiente",coefficient.getValue().toString());
        json.put("isrUtilidadFiscal",fiscalUtility.getValue().toString());
        json.put("isrInventarioAcumulableAcum",inventoryAcc.getValue().toString());
        json.put("isrPerdidasFiscalesAcum",fiscalLossesAcc.getValue().toString());
        json.put("isrEstimuloFiscalPorPtuAcum",ptuStimulusAcc.getValue().toString());
        json.put("isrBaseGravable",taxableBase.getValue().toString());
        json.put("isrTasaImpuesto",taxRate.getValue().toString());
        json.put("isrDeterminado",determinedIsr.getValue().toString());
        json.put("isrPagosProvisionalesAcum",provisionalPaymentsAcc.getValue().toString());
        json.put("isrSubsidioEmpleoAcum",employmentSubsidyAcc.getValue().toString());
        json.put("isrOtrosAcreditamientosAcum",otherCreditsAcc.getValue().toString());
        json.put("isrCompensacionIsrAcum",isrCompensationAcc.getValue().toString());
        json.put("isrCompensacionIvaAcum",ivaCompensationAcc.getValue().toString());
        json.put("isrOtrasCompensacionesAcum",otherCompensationsAcc.getValue().toString());
        json.put("isrPorPagar",payable.getValue().toString());
        json.put("isrQueRetuve",withheld.getValue().toString());
        json.put("isrSueldos",salaries.getValue().toString());
        json.put("isrReintegrado",reinstated.getValue().toString());
        json.put("isrCompensado",compensated.getValue().toString());
        json.put("isrSueldosNeto",netSalaries.getValue().toString());
        json.put("subsidioEmpleo",subsidy.getValue().toString());
        json.put("imss",imss.getValue().toString());
        json.put("infonavit",infonavit.getValue().toString());
        json.put("fonacot",fonacot.getValue().toString());
        json.put("perExentasTrabajador",exemptWorker.getValue().toString());
        json.put("perExentasTrabajadorDedAl47",exemptWorkerDed47.getValue().toString());
        json.put("perExentasTrabajadorDedAl53",exemptWorkerDed53.getValue().toString());
        // The value in the field that triggers saving is written like every other value; nothing
        // in this method marks it apart.
        json.put("impuestoPagado",taxPaid.getValue().toString());
        json.put("isrQueRetuveAcum",withheldAcc.getValue().toString());
        json.put("isrSueldosAcum",salariesAcc.getValue().toString());
        json.put("isrReintegradoAcum",reinstatedAcc.getValue().toString());
        json.put("isrCompensadoAcum",compensatedAcc.getValue().toString());
        json.put("isrSueldosNetoAcum",netSalariesAcc.getValue().toString());
        json.put("subsidioEmpleoAcum",subsidyAcc.getValue().toString());
        json.put("imssAcum",imssAcc.getValue().toString());
        json.put("infonavitAcum",infonavitAcc.getValue().toString());
        json.put("fonacotAcum",fonacotAcc.getValue().toString());
        json.put("perExentasTrabajadorAcum",exemptWorkerAcc.getValue().toString());
        json.put("perExentasTrabajadorDedAl47Acum",exemptWorkerDed47Acc.getValue().toString());
        json.put("perExentasTrabajadorDedAl53Acum",exemptWorkerDed53Acc.getValue().toString());
        json.put("impuestoPagadoAcum",taxPaidAcc.getValue().toString());
        // The object holds exactly the keys that fillFields reads, 62 in all, so passing it back
        // into a new MonthForm restores every field.
        return json;
    }
}
