/*
 * Form for creating or editing a service order type: name, series, default description and four
 * flags. A caller uses load, which builds the layout, copies a non-null TipoOrdenServicioDto into
 * the fields and id, then shows the dialog and returns its result. On accept, onConfirm rejects a
 * blank name or a form with neither split option checked, then builds a fresh dto from the fields;
 * when id is zero that dto is saved and the returned id is kept for getId.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Permite al usuario capturar los {@link TipoOrdenServicioDto}.
 */
public class TipoOrdenServicioDialog extends FormDialog {

  RecordService service;

  JTextField nameField;
  JTextField serieField;
  JTextField descriptionField;
  JCheckBox repairCheckBox;
  JCheckBox splitServiceCheckBox;
  JCheckBox splitMaterialCheckBox;
  JCheckBox disabledCheckBox;

  /**
   * Zero until load receives a dto or a save returns a new id; onConfirm treats zero as a record
   * that was never saved.
   */
  int id;

  /**
   * Crea una nueva instancia.
   * 
   * @param parent ventana padre.
   * @param service referencia a servicio.
   */
  public TipoOrdenServicioDialog(final Window parent, final RecordService service) {
    super(parent);
    this.service = service;
    setTitle("Tipo de Orden de Servicio");
    setFormTitle("displayName");
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    nameField = GuiUtils.createTextField();
    serieField = GuiUtils.createTextField();
    descriptionField = GuiUtils.createTextField();
    repairCheckBox = GuiUtils.createCheckBox("Es Reparación");
    splitServiceCheckBox = GuiUtils.createCheckBox("Desglosar Servicio");
    splitMaterialCheckBox = GuiUtils.createCheckBox("Desglosar Materiales");
    disabledCheckBox = GuiUtils.createCheckBox("Deshabilitado");
    // Three columns: right-aligned labels, a 150-pixel field column and a column for the
    // explanatory notes; rows below the name use skip 1 to line up under the fields.
    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]3[]"));
    panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
    panel.add(nameField, "span, w 250!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Serie"), "r");
    panel.add(serieField, "growx");
    panel.add(GuiUtils.createSimpleLabel("(serie que se asignará a la orden de servicio sin poderse modificar)"),
      "al l, wrap");
    panel.add(GuiUtils.createSimpleLabel("Descripción"), "r");
    panel.add(descriptionField, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("(descripción predeterminada para la orden de servicio)"), "skip 1, wrap");
    panel.add(repairCheckBox, "skip 1, al l");
    panel.add(GuiUtils.createSimpleLabel("(indica que será una reparación y se deberá captura reporte del cliente y diagnóstico del responsable)"),
      "wrap");
    panel.add(splitServiceCheckBox, "skip 1, al l");
    panel.add(GuiUtils.createSimpleLabel("(indica que al convertirse en venta/factura, se mostrará el concepto de servicio y se tendrá que capturar el precio)"),
      "wrap");
    panel.add(splitMaterialCheckBox, "skip 1, al l");
    panel.add(GuiUtils.createSimpleLabel("(indica que a convertirse en venta/factura, se mostrarán los materiales con su precio según el catálogo)"),
      "wrap");
    panel.add(disabledCheckBox, "skip 1, al l");
    panel.add(GuiUtils.createSimpleLabel("(indica que el tipo no estará disponible para crear nuevas ordenes)"), "wrap");
    panel.add(createAcceptCancelPanel(), "span, align center");
    // Enter moves focus down the form in visual order, from the name through each checkbox to the
    // accept button.
    bindEnterNavigation(nameField, serieField);
    bindEnterNavigation(serieField, descriptionField);
    bindEnterNavigation(descriptionField, repairCheckBox);
    bindEnterNavigation(repairCheckBox, splitServiceCheckBox);
    bindEnterNavigation(splitServiceCheckBox, splitMaterialCheckBox);
    bindEnterNavigation(splitMaterialCheckBox, disabledCheckBox);
    bindEnterNavigation(disabledCheckBox, getAcceptButton());
    return panel;
  }

  /**
   * Edita el objeto recibido como parámetro.
   * 
   * @param dto tipo de orden de servicio a editar.
   * @return resultado de mostrar el diálogo
   */
  public boolean load(final TipoOrdenServicioDto dto) {
    // Runs before any field is touched, because the fields are created in createContent and stay
    // null until the layout exists.
    buildLayout();
    // With null the fields keep their empty defaults and id stays as it was, zero for a fresh
    // dialog, so the form captures a new type.
    if (dto != null) {
      id = dto.getId();
      nameField.setText(dto.getNombre());
      serieField.setText(dto.getSerie());
      descriptionField.setText(dto.getDescripcion());
      repairCheckBox.setSelected(dto.isReparacion());
      splitServiceCheckBox.setSelected(dto.isDesglosarServicio());
      splitMaterialCheckBox.setSelected(dto.isDesglosarMaterial());
      disabledCheckBox.setSelected(dto.isDeshabilitado());
    }
    nameField.requestFocus();
    return showDialog();
  }

  /**
   * Devuelve el identificador del tipo de orden de servicio.
   * 
   * @return identificador del tipo de orden de servicio.
   */
  public int getId() {
    return id;
  }

  @Override
  public void onConfirm() {
    // trimToNull turns a name made only of spaces, such as "   ", into null, so it fails the
    // required check just like an empty one.
    final String name = StringUtils.trimToNull(nameField.getText());
    if (name == null) {
      throw new RuntimeException("El nombre es requerido");
    }
    // At least one of the two split options must be on; repair and disabled do not count. With
    // both unchecked this throws before any dto is built.
    if (!splitServiceCheckBox.isSelected() && !splitMaterialCheckBox.isSelected()) {
      throw new RuntimeException(
        "Debe seleccionar al menos una opción a desglosar: servicio, materiales o ambos");
    }
    final TipoOrdenServicioDto dto = new TipoOrdenServicioDto();
    dto.setId(id);
    dto.setNombre(name);
    // Series and description are trimmed but may be stored as empty strings; unlike the name they
    // are optional.
    dto.setSerie(serieField.getText().trim());
    dto.setDescripcion(descriptionField.getText().trim());
    dto.setReparacion(repairCheckBox.isSelected());
    dto.setDesglosarServicio(splitServiceCheckBox.isSelected());
    dto.setDesglosarMaterial(splitMaterialCheckBox.isSelected());
    dto.setDeshabilitado(disabledCheckBox.isSelected());
    // The id returned by saveTipoOrdenServicio replaces zero, so the caller can read it through
    // getId once load returns.
    if (dto.getId() == 0) {
      this.id = service.saveTipoOrdenServicio(dto);
    } else {
      service.deleteTipoOrdenServicio(dto);
    }
  }
}
