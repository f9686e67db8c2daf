/*
 * Simpler activation dialog for a worker, covering the ingress date, a read-only seniority counted
 * up to today, the employee's periodicity shown read-only, and the salary for the period. mostrar
 * builds, preloads and opens the form. Ingress-date edits go to TrabajadorFechaIngresoListener,
 * and validar throws a RuntimeException for the first invalid value.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.ui.dialogs.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TrabajadorAltaDialog extends BaseDialog {

    EmpleadoNominaDto empleado;
    DateField fechaIngreso;
    JTextField antiguedad;
    /**
     * Filled from the employee in mostrar and never edited here, so neither validar nor any getter
     * uses it.
     */
    JTextField periodicidad;
    BigDecimalTextField sueldoPeriodo;

    public TrabajadorAltaDialog(Window dialog, EmpleadoNominaDto empleado) {
        super(dialog);
        this.empleado = empleado;
        setTitle("Activación");
        setEncabezado(empleado.getNumero() + " : " + empleado.getPersonaNombre());
        setMensaje("Ingrese la Alta para el Trabajador");
    }

    @Override
    protected JComponent crearContenido() {
        fechaIngreso = GuiUtils.createDateField();
        antiguedad = GuiUtils.createTextField();
        periodicidad = GuiUtils.createTextField();
        sueldoPeriodo = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2","[]5[150!]"));
        panel.add(GuiUtils.createSimpleLabel("Fecha de Ingreso"));
        panel.add(fechaIngreso, "growx");
        panel.add(GuiUtils.createSimpleLabel("Antigüedad"));
        panel.add(GuiUtils.setReadOnly(antiguedad), "growx");
        panel.add(GuiUtils.createSimpleLabel("Periodicidad"));
        panel.add(GuiUtils.setReadOnly(periodicidad), "growx");
        panel.add(GuiUtils.createSimpleLabel("Sueldo del Periodo"));
        // "wrap 15" ends the salary row with a 15-pixel gap before the centered button panel.
        panel.add(sueldoPeriodo, "growx, wrap 15");
        panel.add(crearPanelBotones(), "span, align center");

        // Listeners
        fechaIngreso.setUserInputListener(new TrabajadorFechaIngresoListener(this));
        // Navigation Order
        setSiguienteFoco(fechaIngreso, sueldoPeriodo);
        // Focus goes from the ingress date straight to the salary and then to accept, skipping
        // both read-only fields.
        setSiguienteFoco(sueldoPeriodo,  getBotonAceptar());
        return panel;
    }

    /**
     * Unlike the employee dialog, seniority runs up to the current date and nothing is
     * recalculated afterwards; a missing date, or one not after fechaMinima, clears it.
     */
    final void actualizarAntiguedad() {
        Date ingreso = fechaIngreso.getDate();
        if(ingreso == null || !DateUtils.gt(ingreso, AnioConfig.fechaMinima)) {
            antiguedad.setText(null);
            return;
        }
        int anios = AnioConfig.calcularAnios(ingreso, new Date());
        antiguedad.setText(Integer.toString(anios));
    }

    public boolean mostrar() {
        inicializar();
        fechaIngreso.setDate(empleado.getFechaIngreso());
        periodicidad.setText(empleado.getPeriodicidad());
        // The salary starts at zero, which validar rejects, so the user must enter a positive
        // amount.
        sueldoPeriodo.setValue(NumericUtils.ZERO);
        actualizarAntiguedad();
        // Focus is requested on the salary field because the only other editable value, the
        // ingress date, comes prefilled.
        sueldoPeriodo.requestFocusInWindow();
        return mostrarDialogo();
    }


    public Date getFechaIngreso() {
        return fechaIngreso.getDate();
    }

    public BigDecimal getSueldoPeriodo() {
        return (BigDecimal) sueldoPeriodo.getValue();
    }

    @Override
    public void validar() {
        if( getFechaIngreso() == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }
        if( DateUtils.lte(getFechaIngreso(), AnioConfig.fechaMinima)) {
            throw new RuntimeException("La fecha de ingreso debe ser mayor que 1900");
        }
        if( NumericUtils.lteZero(NumericUtils.safeBg(getSueldoPeriodo()))) {
            throw new RuntimeException("El salario del periodo debe ser mayor que cero");
        }
    }
}
