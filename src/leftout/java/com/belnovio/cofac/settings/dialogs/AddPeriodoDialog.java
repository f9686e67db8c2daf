/*
 * Shows a form for adding the payroll period that follows an existing one, and hands the result to
 * a callback. The caller first runs loadPeriodo, which fills read-only fields from the given
 * period, computes the next date range and fills the month combo. Choosing a month sets the
 * bimester field through updateBimestre. When the dialog is accepted, commit reads every field
 * back into a new PeriodoNominaDto and passes it to onAccept as a one-element list.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class AddPeriodoDialog extends BaseDialog {
    /**
     * Receives the new period from commit, wrapped in a list that always has exactly one element.
     */
    Consumer<List<PeriodoNominaDto>> onAccept;
    JTextField periodicidadField;
    JTextField anioField;
    JTextField periodoField;
    JXDatePicker inicioPicker;
    JXDatePicker terminoPicker;
    JComboBox mesCombo;
    JTextField bimestreField;

    public AddPeriodoDialog(Window owner, Consumer<List<PeriodoNominaDto>> onAccept) {
        super(owner);
        this.onAccept = onAccept;
        setTitle("Agregar Periodo");
        setSubtitle("Agrgegar Siguiente Periodo de Nómina");
        setHint("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        periodicidadField = GuiUtils.createTextField();
        anioField = GuiUtils.createTextField();
        periodoField = GuiUtils.createTextField();
        inicioPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        terminoPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        mesCombo = GuiUtils.createComboBox();
        bimestreField = GuiUtils.createTextField();

        JPanel jPanel1 = new JPanel(new MigLayout("insets 10", "[][100!]"));
        jPanel1.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
        jPanel1.add(GuiUtils.setReadOnly(periodicidadField), "growx, wrap");
        jPanel1.add(GuiUtils.createBoldLabel("Año (*)"), "r");
        jPanel1.add(GuiUtils.setReadOnly(anioField), "growx, wrap");
        jPanel1.add(GuiUtils.createBoldLabel("Periodo (*)"), "r");
        jPanel1.add(GuiUtils.setReadOnly(periodoField), "growx, wrap");
        jPanel1.add(GuiUtils.createBoldLabel("Fecha de Inicio (*)"), "r");
        jPanel1.add(inicioPicker, "growx, wrap");
        jPanel1.add(GuiUtils.createBoldLabel("Fecha de Término (*)"), "r");
        jPanel1.add(terminoPicker, "growx, wrap");
        jPanel1.add(GuiUtils.createBoldLabel("Mes (*)"), "r");
        jPanel1.add(mesCombo, "growx, wrap");
        jPanel1.add(GuiUtils.createBoldLabel("Bimestre (*)"), "r");
        jPanel1.add(GuiUtils.setReadOnly(bimestreField), "w 100!, wrap 15");
        jPanel1.add(createButtonPanel(), "span, c");

        // Registered here so that the items loadPeriodo adds, and later selection changes, keep
        // the bimester field in step with the month.
        mesCombo.addActionListener(ae -> updateBimestre());
        // The dates are computed by loadPeriodo and only displayed, so the user cannot edit them.
        inicioPicker.setEnabled(false);
        terminoPicker.setEnabled(false);
        return jPanel1;
    }

    // Bimestre derives from the zero-based month index
    private void updateBimestre() {
        NamedObject mes = ((NamedObject) mesCombo.getSelectedItem());
        if (mes != null) {
            // Integer division pairs the months: ids 0 and 1 give 1, ids 10 and 11 give 6.
            bimestreField.setText(Integer.toString((mes.getId() / 2) + 1));
        } else {
            bimestreField.setText(null);
        }
    }

    /**
     * Returns whatever showDialog returns. periodo must be non-null and must have both a start and
     * an end date.
     */
    public boolean loadPeriodo(PeriodoNominaDto periodo) {
        resetFields();
        periodicidadField.setText(periodo.getPeriodicidad());
        anioField.setText(Integer.toString(periodo.getAnio()));
        // The new period number is the given one plus one, so period 5 is followed by period 6.
        periodoField.setText(Integer.toString(periodo.getPeriodo() + 1));

        // The next period starts the day after the current one ends and has the same length
        LocalDate inicio = LocalDateUtils.toLocalDate(periodo.getInicio());
        LocalDate termino = LocalDateUtils.toLocalDate(periodo.getTermino());
        // dias is the span without the end day. For a period from day 1 to day 15, dias is 14, so
        // the new period runs from day 16 to day 30, again 15 days inclusive.
        long dias = ChronoUnit.DAYS.between(inicio, termino);
        LocalDate nuevoInicio = termino.plusDays(1);
        LocalDate nuevoTermino = nuevoInicio.plusDays(dias);
        inicioPicker.setDate(LocalDateUtils.fromLocalDate(nuevoInicio));
        terminoPicker.setDate(LocalDateUtils.fromLocalDate(nuevoTermino));

        Month mesInicio = nuevoInicio.getMonth();
        Month mesTermino = nuevoTermino.getMonth();
        // Month ids are zero-based, so the ids stored by commit match the ones updateBimestre
        // divides.
        mesCombo.addItem(new NamedObject(mesInicio.getValue() - 1, MonthNames.getName(mesInicio)));
        // A range that crosses a month boundary offers both months, and the user picks which one
        // the period belongs to.
        if (mesInicio != mesTermino) {
            mesCombo.addItem(new NamedObject(mesTermino.getValue() - 1, MonthNames.getName(mesTermino)));
        }
        if (mesCombo.getItemCount() == 0) {
            mesCombo.setSelectedIndex(0);
        }
        return showDialog();
    }

    @Override
    protected void commit() {
        // validate
        String periodicidad = periodicidadField.getText();
        // Año and Periodo are read-only, so these values come from loadPeriodo, with the period
        // already incremented.
        int anio = CofacUtils.parseIntField(anioField);
        int periodo = CofacUtils.parseIntField(periodoField);
        Date inicio = inicioPicker.getDate();
        Date termino = terminoPicker.getDate();
        NamedObject mes = ((NamedObject) mesCombo.getSelectedItem());
        // Throwing a RuntimeException is how commit reports a validation failure; the callback is
        // never reached in that case.
        if (mes == null) {
            throw new RuntimeException("El mes al que pertenece el periodo es requerido");
        }
        int bimestre = CofacUtils.parseIntField(bimestreField);
        PeriodoNominaDto periodoNomina = new PeriodoNominaDto();
        periodoNomina.setPeriodicidad(periodicidad);
        periodoNomina.setAnio(anio);
        periodoNomina.setPeriodo(periodo);
        periodoNomina.setInicio(inicio);
        periodoNomina.setTermino(termino);
        // Both the zero-based month id and its display name are copied into the DTO.
        periodoNomina.setMes(mes.getId());
        periodoNomina.setMesString(mes.getName());
        periodoNomina.setBimestre(bimestre);
        onAccept.accept(Arrays.asList(periodoNomina));
    }

}
