/*
 * Form dialog that collects the options for a savings fund or savings box calculation and, when it
 * is confirmed with the pre-calculation box ticked, runs that calculation in the background. The
 * fund type given at construction picks the titles, the note text and which loan-type box starts
 * ticked. createContent() also builds a non-modal PtuReportDialog as the result view. onConfirm()
 * validates the inputs, clears that view, starts a SavingsCalculationTask on its own thread and
 * shows the view, while the task reads the date, checkboxes and employee list back through the
 * public getters.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Window;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SavingsFundCalculationDialog extends FormDialog {

    CatalogoDao payrollContext;
    RecordService payrollCalculator;
    EmpresaDto company;
    /**
     * Compared with "Fondo" and "Caja"; any other value gets the savings box titles and leaves
     * both fund checkboxes unticked.
     */
    String fundType;

    DatePickerField deliveryDateField;

    JCheckBox runPreCalcCheckBox;
    JCheckBox companyCheckBox;
    JCheckBox savingsFundCheckBox;
    JCheckBox savingsBoxCheckBox;
    JCheckBox limitEmployeesCheckBox;
    JTextField employeeNumbersField;

    /**
     * Result view shared with the background task; it is assigned only in createContent().
     */
    PtuReportDialog calcResultPanel;

    public SavingsFundCalculationDialog(
            Window parent, CatalogoDao payrollContext, RecordService payrollCalculator, EmpresaDto company, String fundType) {
        super(parent);
        this.payrollContext = payrollContext;
        this.payrollCalculator = payrollCalculator;
        this.company = company;
        this.fundType = fundType;

        if ("Fondo".equals(fundType)) {
            setTitle("Cálculo de Fondo de Ahorro para Timbrado");
            setFormTitle("Cálculo de Fondo de Ahorro para Timbrado");
            setFormDescription("Indique las opciónes para el cálculo del fondo de ahorro");
        } else {
            setTitle("Cálculo de Caja de Ahorro para Timbrado");
            setFormTitle("Cálculo de Caja de Ahorro para Timbrado");
            setFormDescription("Indique las opciónes para el cálculo de la caja de ahorro");
        }
    }

    @Override
    protected JComponent createContent() {
        // The result view takes its titles from the fund type and the company from this dialog
        // before its layout is built.
        calcResultPanel = new PtuReportDialog(this, payrollContext);

        if ("Fondo".equals(fundType)) {
            calcResultPanel.setTitle("Cálculo de Fondo de Ahorro");
            calcResultPanel.setFormTitle("Cálculo de Fondo de Ahorro");
        } else {
            calcResultPanel.setTitle("Cálculo de Caja de Ahorro");
            calcResultPanel.setFormTitle("Cálculo de Caja de Ahorro");
        }
        calcResultPanel.setModal(false);
        calcResultPanel.setEmpresa(company);
        calcResultPanel.buildLayout();

        deliveryDateField = new DatePickerField();
        runPreCalcCheckBox = GuiUtils.createCheckBox("Ejecutar PRE-CÁLCULO");
        companyCheckBox = GuiUtils.createCheckBox("De la Empresa");
        savingsFundCheckBox = GuiUtils.createCheckBox("Del Fondo de Ahorro");
        savingsBoxCheckBox = GuiUtils.createCheckBox("De la Caja de Ahorro");
        limitEmployeesCheckBox =
                GuiUtils.createCheckBox(
                        "Habilitar el cálculo para algunos empleados (números separados por coma)");
        employeeNumbersField = GuiUtils.createTextField();

        // Three fixed 150-pixel columns, matching the three loan-type checkboxes placed on one row
        // below.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]10[150!]10[150!]"));

        if ("Fondo".equals(fundType)) {
            panel.add(
                    GuiUtils.createSimpleLabel(
                            "Nota: antes de realizar el cálculo de fondo de ahorro, debe capturar"),
                    "wrap");
            panel.add(
                    GuiUtils.createSimpleLabel(
                            " la entrega en Nómina -> Fondo de Ahorro, asignando la misma fecha de entrega"),
                    "wrap 15");
        } else {
            panel.add(
                    GuiUtils.createSimpleLabel(
                            "Nota: antes de realizar el cálculo de caja de ahorro, debe capturar"),
                    "wrap");
            panel.add(
                    GuiUtils.createSimpleLabel(
                            " la entrega en Nómina -> Caja de Ahorro, asignando la misma fecha de entrega"),
                    "wrap 15");
        }

        panel.add(GuiUtils.createSimpleLabel("Indique la Fecha de Entrega"));
        panel.add(deliveryDateField, "w 100!, wrap 10");
        panel.add(runPreCalcCheckBox, "span, growx, wrap 10");
        panel.add(
                GuiUtils.createSimpleLabel(
                        "Realizar descuento a los siguientes tipos de préstamos: "),
                "span, gapleft 20, wrap");
        panel.add(companyCheckBox);
        panel.add(savingsFundCheckBox);
        panel.add(savingsBoxCheckBox, "wrap 10");
        panel.add(limitEmployeesCheckBox, "span, wrap");
        panel.add(employeeNumbersField, "span, growx, wrap 20");
        panel.add(createAcceptCancelPanel(), "span, align center");

        // Defaults: pre-calculation ticked, and only the loan box matching the fund type ticked;
        // the company box starts unticked.
        limitEmployeesCheckBox.addActionListener(new ForwardingActionListener(this));
        runPreCalcCheckBox.setSelected(true);
        savingsFundCheckBox.setSelected("Fondo".equals(fundType));
        savingsBoxCheckBox.setSelected("Caja".equals(fundType));

        return panel;
    }

    /**
     * The employee-number field is usable only while the limit checkbox is ticked.
     */
    final void updateEmployeeNumbersState() {
        employeeNumbersField.setEnabled(limitEmployeesCheckBox.isSelected());
    }

    /**
     * Each run clears the delivery date and syncs the employee field's enabled state before
     * showing the dialog; the boolean comes straight from showDialog().
     */
    public boolean runCalculation() {
        buildLayout();

        deliveryDateField.setLocalDate(null);
        deliveryDateField.setEditable(true);
        updateEmployeeNumbersState();

        return showDialog();
    }

    public LocalDate getDeliveryDate() {
        return deliveryDateField.getLocalDate();
    }

    public boolean isCompanyIncluded() {
        return companyCheckBox.isSelected();
    }

    public boolean isSavingsFundIncluded() {
        return savingsFundCheckBox.isSelected();
    }

    public boolean isSavingsBoxIncluded() {
        return savingsBoxCheckBox.isSelected();
    }

    /**
     * Splits the field on commas, skips blank pieces and parses the rest after trimming; for
     * example " 12, 7,,30 " gives [12, 7, 30]. A non-numeric piece such as "7a" makes
     * Integer.parseInt throw NumberFormatException. When the checkbox is unticked or no number is
     * found, null is returned instead of an empty list.
     */
    public List<Integer> getEmployeeNumbers() {
        List<Integer> result = new ArrayList<>();
        if (limitEmployeesCheckBox.isSelected()) {
            String[] tokens = StringUtils.split(employeeNumbersField.getText(), ',');
            for (String number : tokens) {
                if (StringUtils.trim(number).length() > 0) {
                    result.add(Integer.parseInt(StringUtils.trim(number)));
                }
            }
        }
        return result.size() == 0 ? null : result;
    }

    @Override
    public void onConfirm() {
        // Validation failures are raised as RuntimeException carrying the message for the user;
        // the date is checked first, so a missing date is reported even if the employee list is
        // also empty.
        if (getDeliveryDate() == null) {
            throw new RuntimeException("Indique la fecha de entrega del ahorro");
        }
        if (limitEmployeesCheckBox.isSelected()
                && (getEmployeeNumbers() == null || getEmployeeNumbers().size() == 0)) {
            throw new RuntimeException("Indique al menos un número de empleado");
        }
        // Without the pre-calculation box nothing is started and keep-open is not requested.
        if (runPreCalcCheckBox.isSelected()) {
            startCalculation();
            setKeepOpen(true);
        }
    }

    private void startCalculation() {
        // Results from a previous run are cleared before the new thread starts, so the view holds
        // no stale data while the task works.
        calcResultPanel.setCalculo(null);
        calcResultPanel.setCfdis(null);
        calcResultPanel.setRegistros(null);
        calcResultPanel.setMetadatos(null);
        calcResultPanel.setIdentificaciones(null);

        LocalDate deliveryDate = getDeliveryDate();

        calcResultPanel.setFormDescription(
                String.format("Para la fecha de entrega: %s", LocalDateUtils.SimpleDateFormat.format(deliveryDate)));

        // The task gets the date read here, but it reads the employee list and loan flags from
        // this dialog's controls when it runs, about half a second later.
        Thread calcThread = new Thread(new SavingsCalculationTask(this, deliveryDate));
        calcThread.setName("CalculoAhorroThread");
        calcThread.start();

        calcResultPanel.showText(null, true);
    }
}
