/*
 * A report panel listing product movements up to a chosen expiry limit. createButtonPanel builds a
 * date picker that defaults to seven days ahead and wires its date changes to FilterResetListener.
 * loadPojos queries the catalog DAO with that date alone. The datePicker field is set only in
 * createButtonPanel, so reloadData and loadPojos rely on the button panel having been built first.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class ExpiringProductsReport extends PojoPagedPanel<ProductoMovimientoDto> {

  JXDatePicker datePicker;

  public ExpiringProductsReport() {
    super(false, false);
  }

  @Override
  public String getTitle() {
    return "Punto de Venta » Productos por Caducar";
  }

  @Override
  public String getDescription() {
    return "Listado de los productos perecederos que están por caducar";
  }

  @Override
  protected JPanel createButtonPanel(JPanel other) {

    // The default limit is now plus seven days. add() carries over month and year boundaries, so a
    // late-December start yields a January limit.
    Calendar calendar = DateUtils.getCalendar();
    calendar.setTime(new Date());
    calendar.add(Calendar.DAY_OF_YEAR, 7);

    // The picker is stored in a field because reloadData() toggles it and loadPojos() reads its
    // date.
    datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, calendar.getTime());

    JPanel datePanel = new JPanel(new MigLayout("insets 0", "[]"));
    datePanel.add(GuiUtils.createBoldLabel("Límite de Caducidad"), "wrap");
    datePanel.add(datePicker, "growx");

    JPanel formPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]push[]"));
    formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    formPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    formPanel.add(datePanel);
    // The listener is attached after the picker already holds its default date, so building the
    // panel fires no filter reset.
    datePicker.addPropertyChangeListener("date", new FilterResetListener(this));

    return formPanel;
  }

  @Override
  protected PojoTable createTable() {
    // The columns bind by property name to ProductoMovimientoDto. fecha renders as a full
    // date-time and caducidad as a plain date, while costo and cantidad use the six-digit numeric
    // format.
    return new PojoTable(ProductoMovimientoDto.class, new PojoColumn[]{
        new DefaultPojoColumn("fecha", "Ingreso", "Fecha en que ingresó el producto",
            CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
        new DefaultPojoColumn("productoCodigo", "Código", "Código del producto"),
        new DefaultPojoColumn("productoDescripcion", "Producto", "Descripción del producto"),
        new DefaultPojoColumn("entidadDescripcion", "Atributos", "Atributos del producto"),
        new DefaultPojoColumn("productoCategoria", "Categoría", "Categoría del producto"),
        new DefaultPojoColumn("productoSeccion", "Sección", "Sección del producto"),
        new DefaultPojoColumn("productoFamilia", "Familia", "Familia del producto"),
        new DefaultPojoColumn("caducidad", "Caducidad", "Fecha de caducidad de los productos",
            CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
        new DefaultPojoColumn("costo", "Costo Unitario", "Costo unitario al que ingresó el producto",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
        new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad que está pendiente por vencer",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
    }, false, true);
  }

  @Override
  protected void reloadData() {
    // The picker is re-enabled or disabled by edit permission on every reload, before the parent
    // reloads the rows.
    datePicker.setEnabled(getPermissions().canEdit());
    super.reloadData();
  }

  @Override
  protected List<ProductoMovimientoDto> loadPojos(final List<Filter> filters,
      final List<Order> orders, int firstResult, int maxResults) {
    // The filters, orders, firstResult and maxResults arguments are not used here; the whole
    // result for the picker's current date is returned in one call, and a cleared picker passes
    // its null date through as is.
    return getCatalogoDao().findMovimientosProductoPorFecha(datePicker.getDate());
  }
}
