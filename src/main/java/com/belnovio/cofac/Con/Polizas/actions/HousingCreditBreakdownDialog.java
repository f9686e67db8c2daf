/*
 * Builds housing-credit charge movements, one for each row the data access returns for a chosen
 * regime and two-month period. createContent fills the regime, year and period combos and
 * preselects them from the given date. onConfirm reads the choices and takes the first deduction
 * concept found for the key. It then resolves an account for each returned triple through cached
 * account relations and collects the movements. Callers show the dialog through isAccepted and
 * read the lines through getMovements.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Triple;

public class HousingCreditBreakdownDialog extends FormDialog {

    CatalogoDao dataAccess;
    LocalDate date;
    String personKey;
    List<String> regimes;
    JComboBox<String> calculationCombo;
    JComboBox<NamedObject> yearCombo;
    JComboBox<NamedObject> periodCombo;
    String companyRfc;
    Boolean confirmed;
    Boolean cancelled;

    /**
     * Looked up first by the triple's left integer and then by the deduction description. It is
     * loaded on the first confirm and reused on every later one.
     */
    Map<Integer, Map<String, RelacionPolizaSimpleDto>> accountRelations;
    /**
     * Null until a confirm runs. Each confirm replaces it with a new list.
     */
    List<PolizaMovimientoDto> movements;

    public HousingCreditBreakdownDialog(Window parent, CatalogoDao dataAccess, Date date, String personKey, List<String> regimes) {
        super(parent);
        this.dataAccess = dataAccess;
        // The date only sets the year range and the default year and period.
        this.date = LocalDateUtils.toLocalDate(date);
        this.personKey = personKey;
        this.regimes = regimes;

        setTitle("Insertar Pago de Crédito o Préstamo de Vivienda");
        setFormTitle("Insertar Desglose por Empleado de Pago de Crédito o Préstamo de Vivienda");
        setFormDescription("Seleccione el régimen y periodo para extraer la información");
    }

    @Override
    protected JComponent createContent() {

        calculationCombo = GuiUtils.createComboBox(regimes);
        new ComboBoxAutoCompletion(calculationCombo);

        yearCombo = GuiUtils.createComboBox();
        new ComboBoxAutoCompletion(yearCombo);
        FormUtils.fillYears(yearCombo, date.getYear() - 10, false, false);

        periodCombo = GuiUtils.createComboBox();
        new ComboBoxAutoCompletion(periodCombo);
        // The id of each period is the number of its first month (1, 3, 5, 7, 9, 11). onConfirm
        // uses that id as the month of the YearMonth.
        periodCombo.addItem(new NamedObject(Month.JANUARY.getValue(), "Enero - Febrero"));
        periodCombo.addItem(new NamedObject(Month.MARCH.getValue(), "Marzo - Abril"));
        periodCombo.addItem(new NamedObject(Month.MAY.getValue(), "Mayo - Junio"));
        periodCombo.addItem(new NamedObject(Month.JULY.getValue(), "Julio - Agosto"));
        periodCombo.addItem(new NamedObject(Month.SEPTEMBER.getValue(), "Septiembre - Octubre"));
        periodCombo.addItem(new NamedObject(Month.NOVEMBER.getValue(), "Noviembre - Diciembre"));

        JPanel content = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
        content.add(GuiUtils.createSimpleLabel("Cálculo de"), "al r");
        content.add(calculationCombo, "growx, wrap");

        content.add(GuiUtils.createSimpleLabel("Año"), "al r");
        content.add(yearCombo, "w 170!, wrap");

        content.add(GuiUtils.createSimpleLabel("Periodo"), "al r");
        content.add(periodCombo, "w 170!, wrap 15");

        content.add(createAcceptCancelPanel(), "span, growx 0, al c");

        // From March to December the first year entry is preselected. In January and February the
        // second entry is preselected.
        yearCombo.setSelectedIndex(date.getMonthValue() > 2 ? 0 : 1);
        // An empty regime list leaves no regime and no period selected, so onConfirm rejects the
        // form at once.
        calculationCombo.setSelectedIndex(regimes.size() > 0 ? 0 : -1);
        if (regimes.size() > 0) {
            int period = PayrollReport.periodOfMonth(date.getMonth());
            // Period 1 selects index 5 (Noviembre - Diciembre), and any other period p selects
            // index p-2. For example, period 4 selects index 2 (Mayo - Junio).
            periodCombo.setSelectedIndex(period == 1 ? 5 : period - 2);
        }

        return content;
    }

    /**
     * Returns the result of FormDialog.showDialog. After it returns, getMovements holds the lines
     * built by the confirm.
     */
    public boolean isAccepted() {
        return super.showDialog();
    }

    public List<PolizaMovimientoDto> getMovements() {
        return movements;
    }

    @Override
    protected void onConfirm() {

        // Validation errors are thrown as RuntimeException with a message for the user.
        if (calculationCombo.getSelectedIndex() == -1)
            throw new RuntimeException("Seleccione una opción válida");

        if (periodCombo.getSelectedIndex() == -1)
            throw new RuntimeException("Seleccione un periodo válido");

        String regimen = (String) calculationCombo.getSelectedItem();

        NamedObject nO = (NamedObject) yearCombo.getSelectedItem();
        NamedObject no2 = (NamedObject) periodCombo.getSelectedItem();
        // The year item's id becomes the year and the period id becomes the month. For example,
        // ids 2023 and 5 give 2023-05, the Mayo - Junio period.
        YearMonth ymo = YearMonth.of(nO.getId(), no2.getId());

        if (companyRfc == null)
            companyRfc = dataAccess.nombrePorClave("__004__");

        // Only the first matching deduction is used. If none matches, the confirm aborts with a
        // message that names the key.
        List<DeduccionConsultaDto> deducciones = dataAccess.findDeduccionesConsulta(Filters.on().eq("e.clave", personKey).get(), null, 1, -1);
        if (deducciones.isEmpty())
            throw new RuntimeException("No se encontraron conceptos de deducci\u00f3n de Pago de Vivienda para el periodo seleccionado de la clave: " + personKey);

        DeduccionConsultaDto deduccion = deducciones.get(0);

        // The filter depends on the description of the deduction found on the first confirm. It
        // keeps relations of types 3 and 2 whose cargo flag is false.
        if (accountRelations == null) {
            Filters filters = Filters.on().in("e.tipopoliza", Arrays.asList(3, 2)).eq("e.descripcion", deduccion.getDescripcion()).eq("e.cargo", Boolean.FALSE);
            accountRelations = PolizaUtils.indexRelaciones(dataAccess.findRelacionesPolizaSimple(filters.get(), null, -1, -1));
        }

        // Each triple gives an integer key into the relations (left), a label for the
        // missing-account prompt (middle) and the amount charged (right).
        List<Triple<Integer, String, BigDecimal>> pairs = dataAccess.listTripletasImpuestosAlternas(regimen, ymo);

        movements = new ArrayList<>();
        for (Triple<Integer, String, BigDecimal> par : pairs) {

            PolizaMovimientoDto gdo = new PolizaMovimientoDto();
            // Each line is a pure charge: the amount goes to cargo, abono is zero, and the number
            // is 0 with an empty reference.
            gdo.setNumero(0);
            gdo.setCargo(par.getRight());
            gdo.setAbono(NumericUtils.ZERO);
            gdo.setReferencia("");
            gdo.setConcepto(deduccion.getDescripcion());

            Map<String, RelacionPolizaSimpleDto> accountsPorPeriodo = accountRelations.get(par.getLeft());
            // A missing relation map and a missing description both fall through to the else
            // branch.
            if (accountsPorPeriodo != null && accountsPorPeriodo.containsKey(deduccion.getDescripcion())) {
                RelacionPolizaSimpleDto relation = accountsPorPeriodo.get(deduccion.getDescripcion());

                gdo.setCuentaContableId(relation.getCuentaContableId());
                gdo.setCuentaContable(relation.getCuentaContable());
                gdo.setCuentaContableNombre(relation.getCuentaContableNombre());
                gdo.setCuentaContableNaturaleza(relation.getCuentaContableNaturaleza());

            } else {
                // The account id, number and nature stay unset. The name field holds a prompt that
                // names the concept and the triple's label.
                gdo.setCuentaContableNombre(String.format("Doble clic para asignar cuenta de %s para %s", deduccion.getDescripcion(), par.getMiddle()));
            }

            movements.add(gdo);
        }
    }

}
