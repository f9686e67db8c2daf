/*
 * Shows a sortable table of the line items of issued documents (PartidaIngresoDto), each with its
 * document's status, client, issue date, series, folio and UUID. createContent builds a one-column
 * JGoodies form with the scrolling table above a close-only button panel. loadLines lays out the
 * dialog, puts the count of selected documents in the description, sets the given list as the
 * table's data source and shows the dialog.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class EmittedLinesDialog extends FormDialog {

    PojoTable table;

    public EmittedLinesDialog(Window pWindow) {
        super(pWindow);

        setTitle("Partidas de Comprobantes Emitidos");
        setFormTitle("Partidas de Comprobantes Emitidos");
    }

    @Override
    protected JComponent createContent() {
        //Create layout
        FormLayout layout = new FormLayout("600dlu:grow",
                "150dlu:grow, 10dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        builder.setDefaultDialogBorder();

        // Each column names a bean property of PartidaIngresoDto and a header, plus an optional
        // tooltip and cell renderer. Quantity, price, discount and amount all use
        // FormatUtils.MillionFormatSixDigits, and the issue date uses a full date-time format with
        // seconds.
        List<PojoColumn> cols = new ArrayList<>();
        cols.add(new DefaultPojoColumn("status","Status","Status del CFDI"));
        cols.add(new DefaultPojoColumn("personaNombre","Cliente", "Nombre del Cliente"));
        cols.add(new DefaultPojoColumn("personaRfc","RFC", "RFC del Cliente"));
        cols.add(new DefaultPojoColumn("fechaExpedicion","Expedición", "Fecha de Expedición", CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)));

        cols.add(new DefaultPojoColumn("serie","Serie","Serie del comprobante"));
        cols.add(new DefaultPojoColumn("folio","Folio", "Folio del comprobante"));
        cols.add(new DefaultPojoColumn("uuid","UUID","Folio Fiscal del UUID"));
        cols.add(new DefaultPojoColumn("codigoSat","Código SAT", "Clave del catálogo del SAT para productos y servicios"));
        cols.add(new DefaultPojoColumn("unidadSat","Unidad SAT", "Clave del catálogo del SAT para unidades de medida"));
        cols.add(new DefaultPojoColumn("codigo","Código", "No. de identificación interno para el producto o servicio"));
        cols.add(new DefaultPojoColumn("unidad","Unidad", "Unidad de medida de uso interno"));
        cols.add(new DefaultPojoColumn("descripcion","Descripción"));
        cols.add(new DefaultPojoColumn("cantidad","Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        cols.add(new DefaultPojoColumn("costoUnitario","Precio", "Precio Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        cols.add(new DefaultPojoColumn("descuento","Descuento", "Descuento",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        cols.add(new DefaultPojoColumn("importe","Importe", "Importe total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        table = new PojoTable(PartidaIngresoDto.class, cols.toArray(new PojoColumn[cols.size()]), false, true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(50, 120));
        table.setSortingType(PojoTable.SORTING_ENABLED);
        table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);

        builder.add(new JScrollPane(table),cc.xy(1,1,"f, f"));
        builder.add(createCloseOnlyPanel(),cc.xy(1,3,"c, c"));

        // getParent returns the scroll pane's viewport only because the table was added inside the
        // JScrollPane above, so this line must stay after that add; it colours the area that the
        // rows do not fill.
        table.getParent().setBackground(Color.WHITE); // NOPMD white

        return builder.getPanel();
    }

    /**
     * pPrefacturas is used only as the count shown in the description. buildLayout is called
     * before anything touches table, because table stays null until createContent has run.
     */
    public void loadLines(int pPrefacturas, List<PartidaIngresoDto> pPartidasIngreso) {
        buildLayout();
        setFormDescription(pPrefacturas + " comprobantes seleccionados");
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(pPartidasIngreso));
        showDialog();
    }
}
