/*
 * Collects the settings for an ABC classification run: a valuation basis, the percentage share of
 * classes A, B and C, and a source year and period. createContent pre-fills the form from settings
 * read through the catalog service. onConfirm validates the percentages and writes the same four
 * configuration keys back through the record service. After openDialog returns, callers read the
 * chosen period with getPeriods or getPeriodsAsLocalDateTimes.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AbcClassificationDialog extends FormDialog {
    public AbcClassificationDialog(Window owner, CatalogoDao service, RecordService repository) {
        super(owner);
        this.service = service;
        this.repository = repository;
        setTitle("Clasificaci\u00f3n ABC");
        setFormTitle("Ejecutar Clasificaci\u00f3n ABC");
        setFormDescription("Los campos con asterisco (*) son requeridos");
    }

    @Override
    protected JComponent createContent() {
        // A blank stored valuation falls back to "Demanda", the first entry of the valuation
        // combo.
        String valuation = service.nombrePorClave("__900__");
        if (StringUtils.isBlank(valuation)) {
            valuation = "Demanda";
        }
        // A stored percentage of zero counts as unset, so a class deliberately saved as 0 reopens
        // with its default. The fallbacks 80, 15 and 5 add up to 100, so an untouched form passes
        // the check in onConfirm.
        BigDecimal classAPercent = service.montoPorClave("__901__");
        if (NumericUtils.eqZero(classAPercent)) {
            classAPercent = NumericUtils.newBg(80);
        }
        BigDecimal classBPercent = service.montoPorClave("__902__");
        if (NumericUtils.eqZero(classBPercent)) {
            classBPercent = NumericUtils.newBg(15);
        }
        BigDecimal classCPercent = service.montoPorClave("__903__");
        if (NumericUtils.eqZero(classCPercent)) {
            classCPercent = NumericUtils.newBg(5);
        }
        valuationCombo = GuiUtils.createComboBox(CollectionUtils.toList("Demanda", "Costo", "Utilidad"));
        this.classAPercent = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        this.classBPercent = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        this.classCPercent = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        // These combos are the source that getPeriods later turns into dates.
        FormUtils.fillYears(yearCombo, false);
        FormUtils.fillMonthPeriods(periodCombo, true);
        valuationCombo.setSelectedItem(valuation);
        this.classAPercent.setValue(classAPercent);
        this.classBPercent.setValue(classBPercent);
        this.classCPercent.setValue(classCPercent);
        JPanel form = new JPanel(new MigLayout("insets 15, wrap 2", "[]5[]"));
        form.add(GuiUtils.createBoldLabel("Valorizaci\u00f3n por (*)"), "al r");
        form.add(valuationCombo, "w 100!");
        form.add(GuiUtils.createBoldLabel("% Clase A (*)"), "al r");
        form.add(this.classAPercent, "w 100!");
        form.add(GuiUtils.createBoldLabel("% Clase B (*)"), "al r");
        form.add(this.classBPercent, "w 100!");
        form.add(GuiUtils.createBoldLabel("% Clase C (*)"), "al r");
        form.add(this.classCPercent, "w 100!");
        form.add(GuiUtils.createSimpleLabel("Indique el periodo de tiempo fuente para los datos"), "skip 1");
        form.add(GuiUtils.createBoldLabel("A\u00f1o (*)"), "al r");
        form.add(yearCombo, "w 100!");
        form.add(GuiUtils.createBoldLabel("Periodo (*)"), "al r");
        form.add(periodCombo, "w 200!, wrap 15");
        form.add(createAcceptCancelPanel(), "span, al c");
        // The Enter bindings go on the combos' editor components, where typing happens. Enter
        // moves from year to period and then to the accept button.
        bindEnterNavigation((JComponent) yearCombo.getEditor().getEditorComponent(), periodCombo);
        bindEnterNavigation((JComponent) periodCombo.getEditor().getEditorComponent(), getAcceptButton());
        return form;
    }

    public boolean openDialog() {
        return showDialog();
    }

    public Date[] getPeriods() {
        return FormUtils.selectedDates(yearCombo, periodCombo);
    }

    /**
     * The selected period is converted to local date-times in the system default time zone. Only
     * indexes 0 and 1 of the returned array are read, so the selection must yield at least two
     * dates.
     */
    public LocalDateTime[] getPeriodsAsLocalDateTimes() {
        Date[] days = FormUtils.selectedDates(yearCombo, periodCombo);
        return new LocalDateTime[]{days[0].toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(), days[1].toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()};
    }

    @Override
    protected void onConfirm() {
        String valuation = (String) valuationCombo.getSelectedItem();
        BigDecimal classAPercent = NumericUtils.safeBg(this.classAPercent.getValue());
        BigDecimal classBPercent = NumericUtils.safeBg(this.classBPercent.getValue());
        BigDecimal classCPercent = NumericUtils.safeBg(this.classCPercent.getValue());
        // the three class percentages must add up to exactly 100
        BigDecimal total = CfdiReportUtils.sumAmounts(classAPercent, classBPercent, classCPercent);
        // For example, 70 + 20 + 10 passes, while 80 + 15 + 4 = 99 is rejected. The throw comes
        // before any write, so a rejected form stores nothing.
        if (!NumericUtils.eq(total, NumericUtils.ONE_HUNDRED)) {
            throw new RuntimeException("La sumatoria de las clases A, B y C debe ser 100%");
        }
        // These keys are the ones createContent reads, so the next opening shows what is saved
        // here. The year and period are not stored; callers read them from the combos.
        repository.setConfiguracionTexto("__900__", valuation);
        repository.setConfiguracionDecimal("__901__", classAPercent);
        repository.setConfiguracionDecimal("__902__", classBPercent);
        repository.setConfiguracionDecimal("__903__", classCPercent);
    }

    /**
     * In this class the service is only read from, and the repository is only written to.
     */
    CatalogoDao service;
    RecordService repository;
    JComboBox valuationCombo;
    BigDecimalTextField classAPercent;
    BigDecimalTextField classBPercent;
    BigDecimalTextField classCPercent;
    JComboBox yearCombo;
    JComboBox periodCombo;
}
