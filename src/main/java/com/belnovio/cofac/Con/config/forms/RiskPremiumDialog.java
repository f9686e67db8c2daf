/*
 * Enters the risk premium for a year. A year of 0 defaults to the current calendar year. A null
 * initial risk means a new entry: the year is editable and the premium starts at zero. A given
 * risk locks the year and shows that value. onConfirm checks the year range and that the premium
 * is positive before the caller reads getYear and getRisk.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class RiskPremiumDialog extends FormDialog {
    /**
     * Null marks a new entry; non-null marks an edit of an existing premium.
     */
    BigDecimal initialRisk;
    BigDecimalTextField riskField;
    JTextField yearField;
    int year;

    public RiskPremiumDialog(Window owner, int year, BigDecimal initialRisk) {
        super(owner);
        this.initialRisk = initialRisk; // Dato original
        this.year = year; // Dato original
        if (year==0) {
            Calendar cal = DateUtils.getCalendar(); // Valor predeterminado
            cal.setTime(new Date());
            this.year = cal.get(Calendar.YEAR);
        }
        setTitle("Prima de Riesgo");
        setFormTitle("Prima de Riesgo");
        setFormDescription("Proporcione la información");
    }
    
    @Override
    protected JComponent createContent() {
        yearField = GuiUtils.createTextField();
        riskField = GuiUtils.createBigDecimal(1, 6, FormatUtils.PercentNineDecimalsFormat);
        // Editing an existing premium keeps its year fixed.
        yearField.setEditable(initialRisk==null);
        yearField.setText(Integer.toString(year));
        riskField.setValue(initialRisk==null ? NumericUtils.ZERO : initialRisk);
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[120!]"));
        panel.add(GuiUtils.createSimpleLabel("Año"));
        panel.add(yearField, "grow");
        panel.add(GuiUtils.createSimpleLabel("Prima de Riesgo"));
        panel.add(riskField, "grow, wrap 10");
        panel.add(createAcceptCancelPanel(), "span, align center");
        yearField.addKeyListener(new SoloNumerosKeyListener());
        bindEnterNavigation(yearField, riskField);
        bindEnterNavigation(riskField, getAcceptButton());
        return panel;
    }
    
    public int getYear() {
        // An empty or non-numeric field makes parseInt throw a NumberFormatException, which also
        // stops onConfirm.
        return Integer.parseInt(yearField.getText().trim());
    }

    public BigDecimal getRisk() {
        return NumericUtils.safeBg(riskField.getValue());
    }

    @Override
    protected void onConfirm() {
        // Accepts only 2006 through 2029, since both 2005 and 2030 are refused.
        if (getYear()<=2005 || getYear()>=2030) {
            throw new RuntimeException("El año es inválido");
        }
        // Zero is refused along with negatives, unlike the annual income check, which allows zero.
        if (NumericUtils.lteZero(getRisk())) {
            throw new RuntimeException("La prima de riesgo debe ser mayor que cero");
        }
    }

}
