/*
 * Captures a worker's hire date and period salary, showing the years of service up to today and
 * the employee's pay periodicity as read-only context. load seeds the form from the employee,
 * focuses the salary field and blocks in showDialog. onConfirm only validates and never saves; the
 * caller reads the results afterwards through getFechaIngreso and getSueldoPeriodo.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AltaTrabajadorDialog extends FormDialog {

    EmpleadoNominaDto empleado;
    DateField fechaIngreso;
    JTextField antiguedad;
    JTextField periodicidad;
    BigDecimalTextField sueldoPeriodo;

    public AltaTrabajadorDialog(Window owner, EmpleadoNominaDto empleado) {
        super(owner);
        this.empleado = empleado;
        setTitle("Activación");
        setFormTitle(empleado.getNumero() + " : " + empleado.getPersonaNombre());
        setFormDescription("Ingrese la Alta para el Trabajador");
    }

    @Override
    protected JComponent createContent() {
        fechaIngreso = GuiUtils.createDateField();
        antiguedad = GuiUtils.createTextField();
        periodicidad = GuiUtils.createTextField();
        sueldoPeriodo = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);

        // Two columns, wrapped every two components: a label and a field fixed at 150 pixels.
        JPanel content = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[150!]"));
        content.add(GuiUtils.createSimpleLabel("Fecha de Ingreso"));
        content.add(fechaIngreso, "growx");
        content.add(GuiUtils.createSimpleLabel("Antigüedad"));
        content.add(GuiUtils.setReadOnly(antiguedad), "growx");
        content.add(GuiUtils.createSimpleLabel("Periodicidad"));
        content.add(GuiUtils.setReadOnly(periodicidad), "growx");
        content.add(GuiUtils.createSimpleLabel("Sueldo del Periodo"));
        content.add(sueldoPeriodo, "growx, wrap 15");
        content.add(createAcceptCancelPanel(), "span, align center");

        // Hire-date edits go to a listener object that receives this dialog.
        fechaIngreso.setUserInputListener(new UserInputUpdater(this) );
        
        // Enter skips the read-only fields and moves from the hire date to the salary and then to
        // the accept button.
        bindEnterNavigation(fechaIngreso, sueldoPeriodo);
        bindEnterNavigation(sueldoPeriodo, getAcceptButton());
        return content;
    }

    /**
     * Blank when the date is missing or not after PayrollReport.defaultDate. Otherwise it shows
     * whole years from the hire date to the current date.
     */
    final void actualizarAntiguedad() {
        Date fechaIngresoValue = fechaIngreso.getDate();
        if (fechaIngresoValue == null || !DateUtils.gt(fechaIngresoValue, PayrollReport.defaultDate)) {
            antiguedad.setText(null);
        } else {
            int antiguedadEnAnos = PayrollReport.yearsBetweenDates(fechaIngresoValue, new Date());
            antiguedad.setText(Integer.toString(antiguedadEnAnos));
        }
    }

    public boolean load() {
        buildLayout();

        fechaIngreso.setLocalDate(empleado.getFechaIngreso());
        periodicidad.setText(empleado.getPeriodicidad());
        sueldoPeriodo.setValue(NumericUtils.ZERO);
        actualizarAntiguedad();

        // Focus is requested before showing, so the salary field is the first one active.
        sueldoPeriodo.requestFocusInWindow();
        return showDialog();
    }

    public LocalDate getFechaIngreso() {
        return fechaIngreso.getLocalDate();
    }

    public BigDecimal getSueldoPeriodo() {
        return sueldoPeriodo.getValue();
    }

    @Override
    public void onConfirm() {
        if (getFechaIngreso() == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }
        if (LocalDateUtils.lte(getFechaIngreso(), LocalDate.of(1950, Month.JANUARY, 1))) {
            throw new RuntimeException("La fecha de ingreso debe ser mayor que 1950");
        }
        if (NumericUtils.lteZero(NumericUtils.safeBg(getSueldoPeriodo()))) {
            throw new RuntimeException("El salario del periodo debe ser mayor que cero");
        }
    }
}
