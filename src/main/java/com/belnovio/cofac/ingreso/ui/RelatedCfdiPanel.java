/*
 * Dialog that edits a set of related CFDIs: one relation type plus a table of target invoices.
 * loadRelations builds the layout, fills the combo and table from a CfdiRelacionadosDtoSupport and
 * shows the dialog. addInvoices and removeSelected, reached through the add and remove buttons,
 * edit the table rows. onConfirm validates the input and writes the type, the rows and a UUID
 * summary back into the same support object, which getRelations then returns. New rows get
 * negative temporary ids from nextTempId, so they never collide with ids of rows that were loaded.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiRelacionadosDtoSupport;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dialogs.CfdiSearchDialog;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class RelatedCfdiPanel extends FormDialog {
    Supplier<CatalogCache> parentSupplier;
    PojoTable cfdiTable;
    JComboBox relationCombo;
    /**
     * The object given to loadRelations; onConfirm mutates it in place, or creates one if it was
     * null.
     */
    CfdiRelacionadosDtoSupport relations;
    /**
     * Counter for the temporary ids of added rows. It is decremented before each use, so new rows
     * get ids below every loaded id and never above 0.
     */
    int nextTempId;

    public RelatedCfdiPanel(Window parent, Supplier<CatalogCache> parentSupplier) {
        super(parent);
        this.parentSupplier = parentSupplier;
        setTitle("CFDI's Relacionados");
        setFormTitle("CFDI's Relacionados");
        setFormDescription("Proporcione la informaci\u00f3n de los CFDI's relacionados");
    }

    @Override
    protected JComponent createContent() {
        relationCombo = GuiUtils.createComboBox();
        // The combo holds the keys of the returnable relation types. The null at index 0 gives an
        // empty choice, which onConfirm rejects.
        RelationTypeCatalog.returnableRelations().forEach(descr -> relationCombo.addItem(DescriptionCatalog.toKey(descr)));
        relationCombo.insertItemAt(null, 0);
        new ComboBoxAutoCompletion(relationCombo);

        List<DefaultPojoColumn> column = new ArrayList<>();
        column.add(new DefaultPojoColumn("destinoFechaExpedicion", "Fecha Expedici\u00f3n", CellRendererFactory.of(FormatUtils.TimestampSatFormat)));
        column.add(new DefaultPojoColumn("destinoSerieFolio", "Serie/Folio"));
        column.add(new DefaultPojoColumn("destinoStatus", "Status"));
        column.add(new DefaultPojoColumn("destinoUuid", "UUID"));
        cfdiTable = new PojoTable(CfdiRelacionadoDto.class, column.toArray(new PojoColumn[column.size()]), false, false);
        cfdiTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        cfdiTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        cfdiTable.setSortingType(PojoTable.SORTING_DISABLED);
        // Starts with an empty local list; loadRelations replaces this data source when it
        // receives relations.
        cfdiTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));

        JScrollPane cfdiScrollPane = new JScrollPane(cfdiTable);
        // This must follow creating the scroll pane: only then is the table's parent the viewport,
        // whose background is painted white behind short tables.
        cfdiTable.getParent().setBackground(Color.white);

        Color canceledBackcolor = new Color(0x00ffff99);
        Color canceledFontColor = new Color(0x00ff9999);
        Color selectableBackcolor = new Color(0x009999ff);
        Color outdatedBackcolor = new Color(0x00ccffcc);
        Color substitutedBackcolor = new Color(0x0066ff66);

        // The five colors are handed to CfdiRowColorer, which decides per row which of them
        // applies.
        cfdiTable.setCellColorer(new CfdiRowColorer(this, canceledBackcolor, canceledFontColor, selectableBackcolor, outdatedBackcolor, substitutedBackcolor));

        JPanel p = new JPanel(new MigLayout("insets 10", "[][][600!]", "[][][][450!]15[]"));

        p.add(GuiUtils.createSimpleLabel("Indique el motivo para la relaci\u00f3n de los siguientes UUID"), "span, al l, wrap");
        p.add(relationCombo, "span, gapleft 20, w 420!, wrap 10");
        p.add(GuiUtils.createButton(new AddCfdiRelacionadoAction(this)));
        p.add(GuiUtils.createButton(new RemoveCfdiAction(this)), "wrap");
        p.add(cfdiScrollPane, "span, grow");
        p.add(createAcceptCancelPanel(), "span, growx 0, al c");

        // Reset state
        relationCombo.setSelectedItem(null);
        return p;
    }

    public boolean loadRelations(CfdiRelacionadosDtoSupport relations) {
        // The layout is built first so relationCombo and cfdiTable exist before the loaded values
        // are pushed into them.
        buildLayout();
        this.relations = relations;
        // With null relations the dialog opens empty and nextTempId keeps its value; onConfirm
        // then creates a new support object.
        if (relations != null) {
            relationCombo.setSelectedItem(relations.getTipoRelacion());
            LocalListPojoDataSource dataSource = new LocalListPojoDataSource(relations.getCfdis());
            cfdiTable.getPojoModel().setDataSource(dataSource);
            // The minimum existing id is capped at 0. For example, ids {5, 8} give min 5, reset to
            // 0, so the next row gets -1. Ids {-2, 7} give -2, so the next row gets -3. An empty
            // list gives 0.
            nextTempId = relations.getCfdis()
                    .stream()
                    .mapToInt(CfdiRelacionadoDto::getId)
                    .min()
                    .orElse(0);
            if (nextTempId > 0) {
                // If min is greater than 0 start on 0 again
                nextTempId = 0;
            }
        }
        return showDialog();
    }

    public CfdiRelacionadosDtoSupport getRelations() {
        return relations;
    }

    @Override
    public void onConfirm() {
        // Validation failures are thrown as RuntimeExceptions carrying the user-facing message,
        // before relations is modified.
        String tipo = (String) relationCombo.getSelectedItem();
        if (tipo == null) {
            throw new RuntimeException("Seleccione un tipo de relaci\u00f3n");
        }
        if (cfdiTable.getRowCount() == 0) {
            throw new RuntimeException("Agregue al menos 1 cfdi relacionado");
        }
        if (relations == null) {
            relations = new CfdiRelacionadosDtoSupport();
        }
        relations.setTipoRelacion((String) relationCombo.getSelectedItem());
        // The cfdi list is rebuilt from the table rows in display order. Each row is stamped with
        // the chosen type, so rows added earlier under another type take the new one.
        relations.setCfdis(new ArrayList<>());
        for (int i = 0; i < cfdiTable.getRowCount(); i++) {
            CfdiRelacionadoDto relacionado = (CfdiRelacionadoDto) cfdiTable.getPojoModel().getPojo(i);
            relacionado.setTipoRelacion(tipo);
            relations.getCfdis().add(relacionado);
        }
        // A display summary of the target UUIDs joined by ", ". For example, rows with UUIDs A and
        // B give "A, B"; a single row gives just its UUID.
        relations.setCfdisRelacionados(relations
                .getCfdis()
                .stream()
                .map(CfdiRelacionadoDto::getDestinoUuid)
                .collect(Collectors.joining(", "))
        );
    }

    protected void addInvoices() {
        // The search is restricted by a not-null filter on e.xml_id.
        CfdiSearchDialog dialog = new CfdiSearchDialog(this, parentSupplier.get().getConfigService(), null,
                CollectionUtils.toList(new Filter[]{FilterFactory.notNull("e.xml_id")}),
                true);
        if (dialog.openWithFilter((String) null)) {
            List<IngresoDto> invoices = dialog.getSelectedIngresos();
            // Check for duplicates
            Set<String> currentUuids = new HashSet<>();
            for (int i = 0; i < cfdiTable.getRowCount(); i++) {
                CfdiRelacionadoDto pojo = (CfdiRelacionadoDto) cfdiTable.getPojoModel().getPojo(i);
                currentUuids.add(pojo.getDestinoUuid());
            }
            for (IngresoDto invoice : invoices) {
                // currentUuids is not updated inside this loop, so only rows already in the table
                // count as duplicates. On a match the exception stops the loop, and invoices
                // inserted earlier in the loop stay in the table.
                if (currentUuids.contains(invoice.getUuid())) {
                    throw new RuntimeException("El UUID " + invoice.getUuid() + " ya fu\u00e9 agregado");
                }
                CfdiRelacionadoDto pojo = new CfdiRelacionadoDto();
                // Pre-decrement: with nextTempId at 0, the added rows get -1, -2 and so on.
                pojo.setId(--nextTempId);
                pojo.setDestinoId(invoice.getId());
                pojo.setDestinoFechaExpedicion(invoice.getFechaExpedicion());
                pojo.setDestinoSerieFolio(CfdiReportUtils.ingresoLabel(invoice));
                pojo.setDestinoStatus(invoice.getStatus());
                pojo.setDestinoUuid(invoice.getUuid());
                cfdiTable.getPojoModel().insertPojo(pojo);
            }
        }
    }

    protected void removeSelected() {
        // Deletes every selected row; with no selection nothing changes.
        for (CfdiRelacionadoDto pojo : (List<CfdiRelacionadoDto>) cfdiTable.getSelectedPojos()) {
            cfdiTable.getPojoModel().deletePojo(pojo);
        }
    }
}
