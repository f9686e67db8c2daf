/*
 * Dialog that collects an ejercicio, a month, a poliza type and a user-ordered list of sort
 * fields, then passes them to RecordService on confirm. The constructor only stores the initial
 * values. createContent() builds the combos and the field table and preselects from those values.
 * moveCamposUp() reorders the fields. onConfirm() validates the three selections and calls the
 * service with a YearMonth, the type id and the field names in table order.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ResetearNumeracionDialog extends FormDialog {

    RecordService service;
    /**
     * Only "Periodo" offers a month choice; any other value, null included, gets the single-entry
     * month combo.
     */
    String tipoPeriodo;
    int tipo;
    int ejercicio;
    int periodo;

    JComboBox<NamedObject> tipoPolizaCombo;
    JComboBox<NamedObject> ejercicioCombo;
    JComboBox<NamedObject> mesCombo;
    PojoTable<NamedDescription> camposTable;

    public ResetearNumeracionDialog(Window parent, RecordService service, String tipoPeriodo, int tipo, int ejercicio,
            int periodo) {
        super(parent);
        this.service = service;
        this.tipoPeriodo = tipoPeriodo;
        this.tipo = tipo;
        this.ejercicio = ejercicio;
        this.periodo = periodo;

        setTitle("Resetear Numeración");
        setFormTitle("Resetear Numeración");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // Ids 1 to 3 sit at positions 0 to 2, which the tipo preselection below relies on.
        tipoPolizaCombo = GuiUtils.createComboBox(CollectionUtils.toList( //
                new NamedObject(1, "Ingreso"), //
                new NamedObject(2, "Egreso"), //
                new NamedObject(3, "Diario")));
        ejercicioCombo = GuiUtils.createComboBox();
        FormUtils.fillYears(ejercicioCombo, false);
        if ("Periodo".equals(tipoPeriodo)) {
            mesCombo = GuiUtils.createComboBox(CatalogConstants.addMonthItems(new ArrayList<>()));
        } else {
            mesCombo = GuiUtils.createComboBox(CollectionUtils.toList( //
                    new NamedObject(Month.JANUARY.getValue(), "Todos")));
        }
        // The service receives these names; their order here is the default priority: fecha, then
        // monto, then concepto.
        List<NamedDescription> items = new ArrayList<>();
        items.add(new NamedDescription("e.fecha", "Fecha", false));
        items.add(new NamedDescription("e.totalcargo", "Monto", false));
        items.add(new NamedDescription("e.concepto", "Concepto", false));
        camposTable = new PojoTable<>(NamedDescription.class, new PojoColumn[] { new DefaultPojoColumn("description", "Campo") }, false, false);
        camposTable.setTableHeader(null);
        camposTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(items));
        camposTable.setPreferredScrollableViewportSize(new Dimension(50, 50));
        camposTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(camposTable);
        // This must follow the JScrollPane creation, because only then is the viewport the table's
        // parent and getParent() non-null. Painting it white fills the space below the rows.
        camposTable.getParent().setBackground(Color.white);

        // tipo 1 selects Ingreso at index 0. tipo 0 gives -1 and leaves no type selected. Values
        // above 3 make JComboBox throw IllegalArgumentException.
        tipoPolizaCombo.setSelectedIndex(tipo - 1);
        ejercicioCombo.setSelectedItem(ejercicio == 0 ? -1 : new NamedObject(ejercicio, Integer.toString(ejercicio)));
        if ("Periodo".equals(tipoPeriodo)) {
            // periodo is a 1-based position, so periodo 3 selects index 2.
            mesCombo.setSelectedIndex(periodo - 1);
        } else {
            mesCombo.setSelectedIndex(0);
        }
        GuiUtils.makeAutocompletionComboBox(tipoPolizaCombo);
        GuiUtils.makeAutocompletionComboBox(ejercicioCombo);
        GuiUtils.makeAutocompletionComboBox(mesCombo);

        // Four columns: labels, 100-pixel combos, the 120-pixel field table and the move-up
        // button.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!] 10 [120!] 5 []"));

        panel.add(GuiUtils.createSimpleLabel("Ordenar las pólizas con las"), "skip 2, span 2, al c, wrap");
        panel.add(GuiUtils.createSimpleLabel("siguientes prioridades"), "skip 2, span 2, al c, wrap");

        panel.add(GuiUtils.createBoldLabel("Ejercicio (*)"), "al r");
        panel.add(ejercicioCombo, "growx");
        panel.add(scrollPane, "grow, spany 3");
        panel.add(GuiUtils.createButton(new MoveUpAction2(this)), "spany 3, aligny c, wrap");

        panel.add(GuiUtils.createBoldLabel("Mes (*)"), "al r");
        panel.add(mesCombo, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Tipo de Póliza (*)"), "al r");
        panel.add(tipoPolizaCombo, "growx, wrap 15");

        panel.add(createAcceptCancelPanel(), "span, al c");

        return panel;
    }

    public boolean openDialog() {
        return showDialog();
    }

    /**
     * Moves the selected field up one row, which changes its place in the sort list that
     * onConfirm() reads.
     */
    final void moveCamposUp() {
        SwingHelper.moveRowUp(camposTable);
    }

    @Override
    protected void onConfirm() {
        // Each missing choice throws before the service is called, so no partial selection is
        // sent.
        int tipoPolizaIndex = tipoPolizaCombo.getSelectedIndex();
        if (tipoPolizaIndex == -1) {
            throw new RuntimeException("El tipo de póliza es requerido");
        }
        int ejercicioIndex = ejercicioCombo.getSelectedIndex();
        if (ejercicioIndex == -1) {
            throw new RuntimeException("El ejercicio es requerido");
        }
        int mesIndex = mesCombo.getSelectedIndex();
        if (mesIndex == -1) {
            throw new RuntimeException("El mes es requerido");
        }
        NamedObject t = tipoPolizaCombo.getItemAt(tipoPolizaIndex);
        NamedObject e = ejercicioCombo.getItemAt(ejercicioIndex);
        NamedObject m = mesCombo.getItemAt(mesIndex);
        // Names are read in the model's current row order; untouched, this is [e.fecha,
        // e.totalcargo, e.concepto].
        List<String> sortFields = camposTable.getPojoModel().getPojos().stream().map(item -> item.getName()).collect(Collectors.toList());
        // The ejercicio id is the year and the month id the month. A month id outside 1 to 12
        // makes YearMonth.of throw DateTimeException.
        service.countPeriodoRegistros(YearMonth.of(e.getId(), m.getId()), t.getId(), sortFields);
    }

}
