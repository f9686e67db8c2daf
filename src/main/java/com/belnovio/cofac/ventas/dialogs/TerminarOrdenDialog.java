/*
 * Collects what is needed to finish a service order and passes it to
 * RecordService.addOrdenServicioLinea. createContent loads the order type, and its flags decide
 * the rest of the form. desglosarServicio enables the service picker and price, reparacion makes
 * the diagnosis editable, and desglosarMaterial decides whether the materials amount is added to
 * the order total. Editing the service price recomputes the total through updateTotal.
 * focusFirstField builds and shows the dialog, and onConfirm checks the required inputs, throwing
 * a RuntimeException with a message at the first missing one, before submitting.
 */
package com.belnovio.cofac.ventas.dialogs;

import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.common.util.FormatUtils.MillionFormatSixDigits;
import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.createTextArea;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;

public class TerminarOrdenDialog extends FormDialog {
  CatalogoDao facade;
  RecordService listener;

  OrdenServicioDto orden;
  /**
   * Assigned only in createContent. updateTotal, focusFirstField and onConfirm all read it, so
   * they depend on that step having run.
   */
  TipoOrdenServicioDto tipoOrden;

  AutoCompletePanel<ProductoDto> productoTable;
  BigDecimalTextField totalServicio;
  BigDecimalTextField totalMateriales;
  BigDecimalTextField totalOrden;

  JFormattedTextField horaRetorno;
  JTextArea diagnostico;
  JTextArea observaciones;

  public TerminarOrdenDialog(
      Window parent, final CatalogoDao facade,
      final RecordService listener,
      final OrdenServicioDto orden) {
    super(parent);

    this.facade = facade;
    this.listener = listener;
    this.orden = orden;

    this.setTitle("Terminar Orden de Servicio");
    this.setFormTitle("Terminar Orden de Servicio: "
        + CfdiReportUtils.ordenServicioLabel(orden));
    this.setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    // Fetches the order type by the order's type id. Every layout and validation choice below
    // depends on its flags.
    tipoOrden = facade.findTipoOrdenServicio(FilterBuilders.byId(orden.getTipoId()));

    // Only an itemised-service type gets a catalogue: products whose tipo is Servicio, sorted by
    // description, with -1 for both trailing arguments. Otherwise the list is empty, and the
    // picker is disabled further down.
    final List<ProductoDto> products = tipoOrden.isDesglosarServicio()
        ? facade.findProductos(FilterBuilders.eq("e.tipo", "Servicio"),
        CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1)
        : Collections.emptyList();

    this.productoTable = new AutoCompletePanel<>(
        ProductoDto.class,
        products,
        new PojoColumn[]{
            new DefaultPojoColumn("codigo", "Código").setSize("100"),
            new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
        }, new ProductoRenderer(this));

    this.totalServicio = createBigDecimal(10, 6, MillionFormatSixDigits);
    this.totalMateriales = createBigDecimal(10, 6, MillionFormatSixDigits);
    this.totalOrden = createBigDecimal(10, 6, MillionFormatSixDigits);
    this.horaRetorno = new JFormattedTextField();
    this.diagnostico = createTextArea();
    this.observaciones = createTextArea();

    // The mask allows digits only in day/month/year hour:minute slots and shows underscores in
    // empty slots. MaskFormatter throws ParseException only for a bad mask pattern, so it is
    // rethrown unchecked.
    try {
      final var hhmmss = new MaskFormatter("##/##/#### ##:##");
      hhmmss.setPlaceholderCharacter('_');
      horaRetorno.setFormatterFactory(
          new DefaultFormatterFactory(hhmmss));
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }

    // HTML summary of the three type flags, each shown in bold as SI or NO. For example, a repair
    // type that itemises nothing reads SI | NO | NO.
    final var sb = new StringBuilder("<html>");
    sb.append("¿Es Reparación? ")
        .append("<b>").append(tipoOrden.isReparacion() ? "SI" : "NO").append("</b>");
    sb.append(" | ");
    sb.append("¿Desglosa el Servicio? ")
        .append("<b>").append(tipoOrden.isDesglosarServicio() ? "SI" : "NO").append("</b>");
    sb.append(" | ");
    sb.append("¿Desglosa los Materiales? ")
        .append("<b>").append(tipoOrden.isDesglosarMaterial() ? "SI" : "NO").append("</b>");
    sb.append("</html>");

    final var panel = new JPanel(new MigLayout("insets 10", "[]3[100!][500!]"));

    panel.add(createBoldLabel(tipoOrden.getNombre()), "r");
    panel.add(createSimpleLabel(sb.toString()), "span, al l, wrap");

    // Bold labels with an asterisk mark the fields required for this type. When the service is not
    // itemised, the price field is added read-only rather than editable.
    panel.add(tipoOrden.isDesglosarServicio()
        ? createBoldLabel("Servicio (del catálogo) (*)")
        : createSimpleLabel("Servicio (del catálogo)"), "r");
    panel.add(productoTable, "span, growx, wrap");

    panel.add(tipoOrden.isDesglosarServicio()
        ? createBoldLabel("Precio del Servicio (*)")
        : createSimpleLabel("Precio del Servicio"), "r");
    panel.add(tipoOrden.isDesglosarServicio()
        ? totalServicio : setReadOnly(totalServicio), "growx");
    panel.add(createSimpleLabel(
        "(importe total con impuestos incluidos solo del servicio realizado)"), "span, wrap");

    panel.add(createSimpleLabel("Precio de los Materiales"), "r");
    panel.add(setReadOnly(totalMateriales), "growx");
    panel.add(createSimpleLabel("(importe total con impuestos incluidos solo de los materiales)"),
        "span, wrap");

    panel.add(createSimpleLabel("Precio Total de la Orden"), "r");
    panel.add(setReadOnly(totalOrden), "growx");
    panel.add(createSimpleLabel("(indica el importe total de la orden de servicio," +
        " el que aparecerá en la venta o factura)"), "span, wrap");

    panel.add(createBoldLabel("Hora de Retorno (*)"), "r");
    panel.add(horaRetorno, "growx, wrap");

    panel.add(tipoOrden.isReparacion()
        ? createBoldLabel("Diagnóstico (*)")
        : createSimpleLabel("Diagnóstico"), "r");
    panel.add(new JScrollPane(tipoOrden.isReparacion()
        ? diagnostico : setReadOnly(diagnostico)), "span, h 60!, grow, wrap");

    panel.add(createSimpleLabel("Observaciones"), "r");
    panel.add(new JScrollPane(observaciones), "span, h 60!, grow, wrap 15");

    panel.add(createAcceptCancelPanel(), "span, align center");

    // Enter moves focus in a fixed chain: service search, service price, return time, diagnosis,
    // notes and finally the accept button.
    bindEnterNavigation(productoTable.getSearchField(), totalServicio);
    bindEnterNavigation(totalServicio, horaRetorno);
    bindEnterNavigation(horaRetorno, diagnostico);
    bindEnterNavigation(diagnostico, observaciones);
    bindEnterNavigation(observaciones, getAcceptButton());

    if(!tipoOrden.isDesglosarServicio()) {
      productoTable.setEnabled(false);
    }

    // The materials field always shows the order's materials amount. The order total starts at
    // that same amount when materials are itemised and at zero otherwise, which is what
    // updateTotal gives for a zero service price.
    totalMateriales.setValue(orden.getTotalMateriales());
    totalOrden.setValue(tipoOrden.isDesglosarMaterial()
        ? orden.getTotalMateriales() : ZERO);
    // Prefills the return time with the current moment, as text in the same full date-time format
    // that onConfirm parses.
    horaRetorno.setValue(FormatUtils.FullDateTimeFormat.format(new Date()));

    // Each edit of the service price recomputes the order total.
    totalServicio.addUserInputListener(c -> updateTotal());

    return panel;
  }

  /**
   * The service price, passed through safeBg, plus the order's materials total only when materials
   * are itemised. For example, a service of 150 with materials of 50 gives 200 when the flag is
   * set and 150 when it is not.
   */
  private void updateTotal() {
    var total = safeBg(totalServicio.getValue());
    if(tipoOrden.isDesglosarMaterial()) {
      total = sumAmounts(total, orden.getTotalMateriales());
    }
    totalOrden.setValue(total);
  }

  /**
   * Builds the layout before reading tipoOrden. It then focuses the service search for itemised
   * types, or the return time otherwise, and returns showDialog's result.
   */
  public boolean focusFirstField() {
    buildLayout();
    if(tipoOrden.isDesglosarServicio()) {
      this.productoTable.getSearchField().requestFocus();
    } else {
      this.horaRetorno.requestFocus();
    }
    return showDialog();
  }

  @Override
  public void onConfirm() {
    // Checks run in order: product, then a nonzero amount (both only for itemised-service types),
    // then the return time. The first failure throws and stops the confirmation.
    var producto = productoTable.getValue();

    if (tipoOrden.isDesglosarServicio() && (producto == null)) {
      throw new RuntimeException(
          "El servicio seleccionado del catálogo de productos y servicios es requerido");
    }

    final var amount = safeBg(totalServicio.getValue());

    if (tipoOrden.isDesglosarServicio() && eqZero(amount)) {
      throw new RuntimeException("El monto total del servicio es requerido");
    }

    // Commits any typed text into the value. If the text does not parse against the mask, the
    // value is cleared so the check below reports the return time as missing.
    try {
      if (horaRetorno.getValue() != null)
        horaRetorno.commitEdit();
    } catch (ParseException e) {
      horaRetorno.setValue(null);
    }

    // The committed value is the masked string, parsed back with the format used to prefill it. A
    // null result is treated as a missing return time.
    final var hora = FormatUtils.parse(FormatUtils.FullDateTimeFormat,
        (String) horaRetorno.getValue());
    if (hora == null) {
      throw new RuntimeException("La fecha y hora de retorno es requerida");
    }

    // Blank diagnosis or notes are sent as null rather than empty strings.
    final var diag = StringUtils.trimToNull(diagnostico.getText());
    final var obs = StringUtils.trimToNull(observaciones.getText());

    // When no product was picked, as happens for non-itemised types, 0 goes as the product id.
    listener.addOrdenServicioLinea(orden.getId(),
        producto != null ? producto.getId() : 0, amount, hora, diag, obs);
  }
}
