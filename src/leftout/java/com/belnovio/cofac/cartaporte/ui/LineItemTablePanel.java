/*
 * Edits an income document whose line items are tuition entries, each tied to a student of the
 * selected client and to an education level and RVOE key. The constructor hands most data to
 * IngresoEditorPanel and keeps the RVOE list for the line dialogs. crearPanelPartidas builds the
 * line table and its buttons, and stores the table in the inherited partidas field that every
 * other method here reads. Adding and modifying a line follow the same path: query the client's
 * students, open a StudentLineItemDialog, copy its values into the PartidaIngresoDto, push the row
 * into the table model and recalculate totals.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Income editor whose line items carry education data (student, level, RVOE) for students of the
 * selected client.
 */
public class LineItemTablePanel
extends IngresoEditorPanel {
    /**
     * Set once by the constructor and passed unchanged to every StudentLineItemDialog this panel
     * opens.
     */
    List<RvoeDto> rvoes;

    public LineItemTablePanel(final Window parent, final CatalogoCache dataSource, final IngresoDto ingreso, final List<PartidaIngresoDto> partidas, final Map<String, Object> jsonExtras, final List<SucursalDto> sucursales, final List<PersonaDto> clientes, final List<ImpuestoDto> impuestos, final List<String> regimenesFiscales, final List<String> tiposRelacion, final List<RvoeDto> rvoes, boolean permitirCambiarExtras, boolean habilitarIne, boolean habilitarPagoResidenteEnElExtranjero) {
        // The superclass gets null in the slot after the client list, and takes the three flags
        // before the tax, regime and relation-type lists; rvoes is not passed up.
        super(parent, dataSource, ingreso, partidas, jsonExtras, sucursales, clientes, null, permitirCambiarExtras, habilitarIne, habilitarPagoResidenteEnElExtranjero, impuestos, regimenesFiscales, tiposRelacion);
        this.rvoes = rvoes;
    }
    
    @Override
    protected JPanel crearPanelPartidas() {
        // The array passed to PojoTable keeps this list's order, so the order of the add calls is
        // the column order on screen.
        final List<PojoColumn> columns = new ArrayList<>();
        // One JSON-backed column per tax, keyed by nombreUnico under "impuestos", placed ahead of
        // the fixed columns.
        for (final ImpuestoDto dto : this.impuestos) {
            columns.add(new JsonMapColumn("impuestos", dto.getNombreUnico(), dto.getDescripcion(), dto.getNombreUnico()));
        }
        // Dotted paths point into the line's IeduDto, which the dialog methods fill; the student's
        // CURP is stored there too but has no column.
        columns.add(new DefaultPojoColumn("ieduDto.alumno", "Alumno", "Nombre del alumno"));
        columns.add(new DefaultPojoColumn("ieduDto.nivelEducativo", "Nivel", "Nivel educativo del alumno"));
        columns.add(new DefaultPojoColumn("ieduDto.rvoe", "RVOE", "Clave RVOE"));
        columns.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columns.add(new DefaultPojoColumn("unidad", "Unidad"));
        columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
        // Quantity and all money columns share the MillionFormatSixDigits format.
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("importe", "Importe", "Importe Total", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado al importe total", FormatUtils.MillionFormatSixDigits));
        columns.add(new DefaultPojoColumn("comentarios", "Comentarios", "Comentarios"));
        // The table is assigned to the inherited partidas field, which cargarCatalogosCliente,
        // abrirDialogoPartida and modificarPartida reach through getPojoModel or getSelectedPojo.
        this.partidas = new PojoTable(PartidaIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        // 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, so several rows can be selected at
        // once.
        this.partidas.setSelectionMode(2);
        // A small preferred viewport, so the real size comes from the MigLayout row below, which
        // is at least 150 high and grows.
        this.partidas.setPreferredScrollableViewportSize(new Dimension(120, 20));
        // Sorting is off, so header clicks do not reorder the line items.
        this.partidas.setSortingType(PojoTable.SORTING_DISABLED);
        final JScrollPane scrollPane = new JScrollPane(this.partidas);
        // getParent() is the scroll pane's viewport only after the table is wrapped, so this must
        // follow the JScrollPane creation.
        this.partidas.getParent().setBackground(Color.white);
        // Three button columns, then a growing column at least 500 wide; the table row is at least
        // 150 high.
        final JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][500,fill,grow]", "[][150,fill,grow]"));
        // Buttons appear in this order: JSON extras, configuration, delete line, and each action
        // receives this panel.
        panel.add(GuiUtils.createButton(new JsonExtrasHelper(this)));
        panel.add(GuiUtils.createButton(new ConfigView(this)));
        // The wrap ends the button row, so the scroll pane starts a new row that spans all four
        // layout columns.
        panel.add(GuiUtils.createButton(new DeleteLineItemAction(this)), "wrap");
        panel.add(scrollPane, "span, grow");
        return panel;
    }
    
    /**
     * Lines are emptied after the client's catalogs reload, since their students belong to the
     * previously selected client.
     */
    @Override
    protected void cargarCatalogosCliente(final boolean update) {
        // The superclass reload runs first; the line list is replaced by an empty local list only
        // after it returns.
        super.cargarCatalogosCliente(update);
        this.partidas.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));
    }
    
    /**
     * Requires a selected client, whose students are listed by persona_id in name order. The line
     * is inserted only when fillFromItem returns true.
     */
    @Override
    protected void abrirDialogoPartida(final PartidaIngresoDto dto, final Boolean agregandoPartida, final boolean b) {
        // Both the student query and the dialog use this client's id.
        final PersonaDto cliente = this.clienteSelector.getSelectedCliente();
        // Students are filtered on e.persona_id equal to the client id and sorted by nombre
        // ascending; the same query appears in modificarPartida, so changing one means changing
        // both.
        final List<AlumnoDto> list = this.catalogos.getParametros()
            .listAlumnos(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.persona_id", cliente.getId()) }), Order.toList(new Order[] { Order.asc("nombre") }), -1, -1);
        // The dialog gets the active taxes, the voucher type, the student list, the RVOE list, the
        // default tax-inclusion flag and the edit mode.
        final StudentLineItemDialog studentLineItemDialog = new StudentLineItemDialog(this, this.catalogos, cliente.getId(), this.impuestosActivosDto, this.ingreso.getTipoComprobante(), list, this.rvoes, this.incluyeImpuestosPorDefecto, this.modoEdicion);
        studentLineItemDialog.setTitle("Agregar Partida");
        studentLineItemDialog.setHeaderTitle("Agregar Partida");
        studentLineItemDialog.setHeaderDescription("Rellene la información requerida");
        // Each new line takes the current temporary id and then decrements it, so unsaved lines
        // never share an id.
        dto.setId(this.tempIdPartidas--);
        // These defaults are set before fillFromItem, so the dialog starts from unit NA, quantity
        // 1 and unit price 0.
        dto.setUnidad("NA");
        dto.setCantidad(NumericUtils.ONE);
        dto.setCostoUnitario(NumericUtils.ZERO);
        // Default importe is quantity 1 × unit price 0 = 0.
        dto.setImporte(NumericUtils.bgMuliply(dto.getCantidad(), dto.getCostoUnitario()));
        // The id was taken and the counter decremented before this call, so a cancelled dialog
        // still uses up an id: with the counter at -1, the line gets -1 and the next one -2.
        if (studentLineItemDialog.fillFromItem(dto, b)) {
            // Selections are read only after fillFromItem returns true.
            final AlumnoDto student = studentLineItemDialog.getSelectedStudent();
            final String s = studentLineItemDialog.getSelectedLevel();
            final RvoeDto rvoe = studentLineItemDialog.getSelectedRvoe();
            // Each dialog value overwrites the defaults above; for example, the dialog's amount
            // replaces the default importe of 0.
            dto.setCodigoSat(studentLineItemDialog.getProductKey());
            dto.setUnidadSat(studentLineItemDialog.getUnitKey());
            dto.setUnidad(studentLineItemDialog.getUnitText());
            dto.setDescripcion(studentLineItemDialog.getDescription());
            dto.setCantidad(studentLineItemDialog.getQuantity());
            dto.setCostoUnitario(studentLineItemDialog.getUnitPrice());
            dto.setImporte(studentLineItemDialog.getAmount());
            dto.setDescuento(studentLineItemDialog.getDiscount());
            dto.setImpuestos(studentLineItemDialog.getTaxesJson());
            dto.setComentarios(studentLineItemDialog.getComments());
            // A fresh IeduDto is built for every new line, and RfcPago is always left null.
            dto.setIeduDto(new IeduDto());
            dto.getIeduDto().setAlumno(student.getNombre());
            dto.getIeduDto().setCurp(student.getCurp());
            dto.getIeduDto().setNivelEducativo(s);
            // Only the RVOE key is stored on the line, not the RvoeDto.
            dto.getIeduDto().setRvoe(rvoe.getClave());
            dto.getIeduDto().setRfcPago(null);
            // The new row is added to the table model before the totals are recomputed.
            this.partidas.getPojoModel().insertPojo(dto);
            // Totals are recomputed after every insert so they match the rows.
            this.recalcularTotales();
        }
    }

    /**
     * Edits the selected row in place, then refreshes it. Requires a selected client and row. The
     * row must already carry an IeduDto, which every line added by abrirDialogoPartida has.
     */
    @Override
    protected void modificarPartida() {
        // The client and the selected row are read before anything else, and both are used without
        // a check.
        final PersonaDto cliente = this.clienteSelector.getSelectedCliente();
        // The setters below act on the object getSelectedPojo returns, and that same object is
        // then passed to updatePojo.
        final PartidaIngresoDto dto = (PartidaIngresoDto)this.partidas.getSelectedPojo();
        final List<AlumnoDto> list = this.catalogos.getParametros().listAlumnos(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.persona_id", cliente.getId()) }), Order.toList(new Order[] { Order.asc("nombre") }), -1, -1);
        // Built with the same arguments as in abrirDialogoPartida; only the titles differ.
        final StudentLineItemDialog studentLineItemDialog = new StudentLineItemDialog(this, this.catalogos, cliente.getId(), this.impuestosActivosDto, this.ingreso.getTipoComprobante(), list, this.rvoes, this.incluyeImpuestosPorDefecto, this.modoEdicion);
        studentLineItemDialog.setTitle("Modificar Partida");
        studentLineItemDialog.setHeaderTitle("Modificar Partida");
        studentLineItemDialog.setHeaderDescription("Rellene la información requerida");
        // Unlike adding, no id or default values are set, and false is passed where
        // abrirDialogoPartida forwards its own flag.
        if (studentLineItemDialog.fillFromItem(dto, false)) {
            final AlumnoDto student = studentLineItemDialog.getSelectedStudent();
            final String s = studentLineItemDialog.getSelectedLevel();
            final RvoeDto rvoe = studentLineItemDialog.getSelectedRvoe();
            dto.setCodigoSat(studentLineItemDialog.getProductKey());
            dto.setUnidadSat(studentLineItemDialog.getUnitKey());
            dto.setUnidad(studentLineItemDialog.getUnitText());
            dto.setDescripcion(studentLineItemDialog.getDescription());
            dto.setCantidad(studentLineItemDialog.getQuantity());
            dto.setCostoUnitario(studentLineItemDialog.getUnitPrice());
            dto.setImporte(studentLineItemDialog.getAmount());
            dto.setDescuento(studentLineItemDialog.getDiscount());
            dto.setImpuestos(studentLineItemDialog.getTaxesJson());
            dto.setComentarios(studentLineItemDialog.getComments());
            // The row's existing IeduDto is updated in place rather than replaced, and RfcPago is
            // cleared again just as on insert.
            dto.getIeduDto().setAlumno(student.getNombre());
            dto.getIeduDto().setCurp(student.getCurp());
            dto.getIeduDto().setNivelEducativo(s);
            dto.getIeduDto().setRvoe(rvoe.getClave());
            dto.getIeduDto().setRfcPago(null);
            // updatePojo makes the table show the changed row; totals are then recomputed so they
            // include the new amounts.
            this.partidas.getPojoModel().updatePojo(dto);
            this.recalcularTotales();
        }
    }
}
