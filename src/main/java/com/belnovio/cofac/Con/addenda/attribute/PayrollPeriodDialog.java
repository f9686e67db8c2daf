/*
 * Proposes the payroll period that follows a given one and hands it to a callback on confirm. edit
 * copies the periodicity and year, numbers the new period one higher, and gives it the same span
 * starting the day after the old one ends. The months its dates touch become the month choices.
 * Picking a month fills the bimestre, and onConfirm reads every field into a new period that goes
 * to onAdd as a one-element list.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PayrollPeriodDialog extends FormDialog {
    
    /**
     * Receives the new period on confirm; the dialog saves nothing itself.
     */
    Consumer<List<PeriodoNominaDto>> onAdd;
    JTextField periodicityField;
    JTextField yearField;
    JTextField periodField;
    DatePickerField startPicker;
    DatePickerField endPicker;
    JComboBox monthCombo;
    JTextField bimestreField;
    
    public PayrollPeriodDialog(Window parent, Consumer<List<PeriodoNominaDto>> onAdd) {
        super(parent);
        this.onAdd = onAdd;
        setTitle("Agregar Periodo");
        setFormTitle("Agregar Siguiente Periodo de Nómina");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }
    
    @Override
    protected JComponent createContent() {
        periodicityField = GuiUtils.createTextField();
        yearField = GuiUtils.createTextField();
        periodField = GuiUtils.createTextField();
        startPicker = new DatePickerField();
        endPicker = new DatePickerField();
        monthCombo = GuiUtils.createComboBox();
        bimestreField = GuiUtils.createTextField();
        JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!]"));
        panel.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
        panel.add(GuiUtils.setReadOnly(periodicityField), "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
        panel.add(GuiUtils.setReadOnly(yearField), "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Periodo (*)"), "r");
        panel.add(GuiUtils.setReadOnly(periodField), "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha de Inicio (*)"), "r");
        panel.add(startPicker, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha de Término (*)"), "r");
        panel.add(endPicker, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Mes (*)"), "r");
        panel.add(monthCombo, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Bimestre (*)"), "r");
        panel.add(GuiUtils.setReadOnly(bimestreField), "w 100!, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, c");
        monthCombo.addActionListener((e) -> updateBimestre());
        // The dates are computed in edit and the user cannot change them.
        startPicker.setEnabled(false);
        endPicker.setEnabled(false);
        return panel;
    }
    
    /**
     * Month ids are zero-based, so id/2+1 gives the two-month block: January (0) and February (1)
     * give 1, March (2) gives 2, December (11) gives 6. With no selection the field is blanked.
     */
    private void updateBimestre() {
        NamedObject no = (NamedObject) monthCombo.getSelectedItem();
        if(no != null) {
            bimestreField.setText(Integer.toString(no.getId()/2 + 1));
        } else {
            bimestreField.setText(null);
        }
    }
    
    /**
     * periodo must not be null, because its dates and numbers are read directly.
     */
    public boolean edit(PeriodoNominaDto periodo) {
        buildLayout();
        periodicityField.setText(periodo.getPeriodicidad());
        yearField.setText(Integer.toString(periodo.getAnio()));
        // The new period number is the previous one plus one.
        periodField.setText(Integer.toString(periodo.getPeriodo() + 1));
        LocalDate start = periodo.getInicio();
        LocalDate end =  periodo.getTermino();
        // the next period has the same length and starts the day after the current one ends
        long days = ChronoUnit.DAYS.between(start, end);
        // Example: 1 to 15 January gives days = 14, so the next period runs 16 to 30 January.
        LocalDate nextStart = end.plusDays(1);
        LocalDate nextEnd = nextStart.plusDays(days);
        startPicker.setDate(LocalDateUtils.fromLocalDate(nextStart));
        endPicker.setDate(LocalDateUtils.fromLocalDate(nextEnd));
        // Only the months the new period touches are offered: one item when it fits inside a
        // month, two when it crosses a boundary, for example 24 January to 7 February.
        Month startMonth = nextStart.getMonth();
        Month endMonth = nextEnd.getMonth();
        // Ids are stored zero-based, which matches the bimestre formula in updateBimestre.
        monthCombo.addItem(new NamedObject(startMonth.getValue() - 1, CatalogConstants.monthNameByMonth(startMonth)));
        if(startMonth != endMonth) {
            monthCombo.addItem(new NamedObject(endMonth.getValue() - 1, CatalogConstants.monthNameByMonth(endMonth)));
        }
        if(monthCombo.getItemCount() == 0) {
            monthCombo.setSelectedIndex(0);
        }
        return showDialog();
    }
    
    @Override
    protected void onConfirm() {
        String periodicity = periodicityField.getText();
        int year = FormUtils.parseIntField(yearField);
        int period = FormUtils.parseIntField(periodField);
        LocalDate start = startPicker.getLocalDate();
        LocalDate end = endPicker.getLocalDate();
        NamedObject month = (NamedObject) monthCombo.getSelectedItem();
        // Without a month the period is rejected before anything is built or sent.
        if(month == null) {
            throw new RuntimeException("El mes al que pertenece el periodo es requerido");
        }
        int bimestre = FormUtils.parseIntField(bimestreField);
        PeriodoNominaDto newPeriod = new PeriodoNominaDto();
        newPeriod.setPeriodicidad(periodicity);
        newPeriod.setAnio(year);
        newPeriod.setPeriodo(period);
        newPeriod.setInicio(start);
        newPeriod.setTermino(end);
        // The stored month is the zero-based id from the combo, and its name is stored alongside
        // it.
        newPeriod.setMes(month.getId());
        newPeriod.setMesString(month.getName());
        newPeriod.setBimestre(bimestre);
        // Wraps the single new period in a list for the callback.
        onAdd.accept(CollectionUtils.toList(new PeriodoNominaDto[]{newPeriod}));
    }
}
