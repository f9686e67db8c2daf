/*
 * Edits one operator persona in a modal form. loadOperador builds the layout, copies the dto into
 * the fields and a local address table, then blocks in showDialog. onConfirm checks the name and
 * RFC, writes the fields back into that same dto and saves it together with every row of the
 * table. The add, edit, delete and default methods change only the in-memory table, and
 * personService is reached only from onConfirm. Addresses added in the form get negative ids from
 * tempIdCounter, and setPredeterminado finds rows by id, so these ids must be distinct. The id
 * field holds the dto's id until a new persona's save returns one.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

/**
 * Form for a transport operator: a persona flagged as operador, with its licence number and
 * validity (stored in the persona's extra JSON as "numlic" and "viglic") and its fiscal
 * addresses. onConfirm saves it through personService; getId returns the saved persona id.
 */
public class OperadorDialog extends FormDialog {

  /**
   * Passed on to each DomicilioFiscalPanel opened from this dialog.
   */
  DataAccess service;
  /**
   * Used only in loadOperador, to fetch the stored addresses of an existing persona.
   */
  CatalogoDao catalogService;
  /**
   * Saves or updates the persona and its address list in onConfirm.
   */
  RecordService personService;
  JTextField nameField;
  JTextField rfcField;
  JTextField curpField;
  JTextField licenseNumberField;
  JXDatePicker licenseExpiryPicker;
  PojoTable domicilioTable;
  /**
   * The dto given to loadOperador. onConfirm writes into it, so the caller's object is changed.
   */
  OperadorDto operador;
  /**
   * Last temporary id handed out. It is reset to -1 on every load, so the first address added gets
   * -2.
   */
  int tempIdCounter;
  /**
   * The persona id: the dto's id on load, which is 0 for a new operator until onConfirm stores the
   * id that savePersona returns.
   */
  int id;

  public OperadorDialog(Window window, DataAccess service, CatalogoDao catalogService, RecordService personService) {
    super(window);
    this.service = service;
    this.catalogService = catalogService;
    this.personService = personService;
    setTitle("Operador");
    setFormTitle("Operador");
    setFormDescription("Rellene la información del operador");
  }

  @Override
  protected JComponent createContent() {
    nameField = GuiUtils.createTextField();
    rfcField = GuiUtils.createTextField();
    curpField = GuiUtils.createTextField();
    licenseNumberField = GuiUtils.createTextField();
    licenseExpiryPicker = GuiUtils.createDatePicker();

    // Column keys name DomicilioFiscalDto properties, and the first column shows the default flag
    // that setPredeterminado maintains.
    domicilioTable = new PojoTable(
            DomicilioFiscalDto.class,
            new PojoColumn[]{
                    new DefaultPojoColumn("predeterminado", "Pred.", "Indica si el domicilio es el predeterminado de la persona"),
                    new DefaultPojoColumn("calle", "Calle"),
                    new DefaultPojoColumn("exterior", "No. Ext"),
                    new DefaultPojoColumn("interior", "No. Int"),
                    new DefaultPojoColumn("colonia", "Colonia"),
                    new DefaultPojoColumn("localidad", "Localidad"),
                    new DefaultPojoColumn("municipio", "Municipio"),
                    new DefaultPojoColumn("estado", "Estado"),
                    new DefaultPojoColumn("pais", "País"),
                    new DefaultPojoColumn("codigoPostal", "C.P.", "Código Postal")
            },
            false,
            true
    );
    JScrollPane scrollPane = new JScrollPane(domicilioTable);
    domicilioTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // getParent returns the viewport only because the table was put into the scroll pane on the
    // line above. Called earlier, it would return null.
    domicilioTable.getParent().setBackground(Color.white);

    JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]5[]"));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAddressAction2(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditarDomicilioInmuebleAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAddressAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MarcarPredeterminadoAction(this))));

    // Four columns: label, a fixed 250px field, a 20px gap, label, and a fixed 205px field. The
    // name field spans the three columns to the right of its label.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[250!]20[]3[205!]"));
    panel.add(GuiUtils.createSimpleLabel("Nombre"), "r");
    panel.add(nameField, "span 3, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("RFC"), "r");
    panel.add(rfcField, "growx");
    panel.add(GuiUtils.createSimpleLabel("CURP"), "r");
    panel.add(curpField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Número de Licencia"), "r");
    panel.add(licenseNumberField, "growx");
    panel.add(GuiUtils.createSimpleLabel("Vigencia de Licencia"), "r");
    panel.add(licenseExpiryPicker, "w 120!, wrap 10");
    panel.add(buttonPanel, "span, left, wrap");
    panel.add(scrollPane, "span, growx, h 200!, wrap 10");
    panel.add(createAcceptCancelPanel(), "span, al c");

    // Focus events of the RFC field go to an AttributeFocusAdapter built with this dialog.
    rfcField.addFocusListener(new AttributeFocusAdapter(this));
    // Enter moves from name to RFC, then CURP, then licence number, then the accept button. The
    // date picker and the table are not part of this chain.
    bindEnterNavigation(nameField, rfcField);
    bindEnterNavigation(rfcField, curpField);
    bindEnterNavigation(curpField, licenseNumberField);
    bindEnterNavigation(licenseNumberField, getAcceptButton());
    return panel;
  }

  /**
   * Fills the form from the operator and its stored addresses (none for a new one, id 0), then
   * returns the result of showDialog. The other persona data of the dto are kept and saved back.
   */
  public boolean loadOperador(OperadorDto dto) {
    // Must come first, because every field set below is created in createContent.
    buildLayout();
    operador = dto;
    id = dto.getId();
    nameField.setText(dto.getNombre());
    rfcField.setText(dto.getRfc());
    curpField.setText(dto.getCurp());
    licenseNumberField.setText(dto.getNumeroLicencia());
    // A missing validity date clears the picker, so no date is left over from an earlier load.
    licenseExpiryPicker.setDate(dto.getVigenciaLicencia() != null ? LocalDateUtils.fromLocalDate(dto.getVigenciaLicencia()) : null);

    List<DomicilioFiscalDto> domicilios = new ArrayList<>();
    // Only a stored persona (id above 0) has addresses to fetch, sorted by street. A new one
    // starts with an empty list.
    if (dto.getId() > 0) {
      domicilios = catalogService.findDomiciliosFiscales(
              CollectionUtils.toList(FilterFactory.eq("e.persona_id", dto.getId())),
              CollectionUtils.toList(Order.asc("e.calle")));
    }
    // Reset before the table is filled, so temporary ids start again at -2 on each load.
    tempIdCounter = -1;
    // The table works on its own list source. Edits stay local until onConfirm reads the rows
    // back.
    domicilioTable.getPojoModel().setDataSource(new LocalListPojoDataSource(domicilios));
    nameField.requestFocus();
    // Blocks until the dialog closes. Afterwards the caller can read getId.
    return showDialog();
  }

  public int getId() {
    return id;
  }

  final PojoTable getDomicilioTable() {
    return domicilioTable;
  }

  // Ids negativos para los domicilios que aun no se han guardado
  private int nextTempId() {
    // Pre-decrement: -1 becomes -2, then -3, and so on. Temporary ids therefore stay below -1 and
    // never repeat within one load.
    return --tempIdCounter;
  }

  /**
   * Warns when the RFC typed so far has no valid format. A blank field is left for onConfirm.
   */
  final void validateRfc() {
    // trimToNull turns an all-blank field into null, which skips the check.
    String rfc = StringUtils.trimToNull(rfcField.getText());
    if (rfc != null && !RfcValidator.isValid(rfc)) {
      JOptionPane.showMessageDialog(this, "El RFC '" + rfc + "' tiene formato inválido", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void onConfirm() {
    String name = StringUtils.trimToEmpty(nameField.getText());
    if (name.length() == 0) {
      // Thrown before any field of operador is written, so a rejected confirm leaves the dto as it
      // was loaded.
      throw new RuntimeException("El nombre es inválido");
    }
    String rfc = StringUtils.trimToEmpty(rfcField.getText());
    // Unlike validateRfc, this check also runs on a blank field, which reaches the validator as an
    // empty string.
    if (!RfcValidator.isValid(rfc)) {
      throw new RuntimeException("El RFC es inválido");
    }
    if (getDomicilioTable().getRowCount() == 0) {
      // Any answer other than OK, including closing the prompt, keeps the form open and returns
      // before anything is saved.
      if (JOptionPane.showConfirmDialog(this, "No se asignó ningún domicilio al operador, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
        setKeepOpen(true);
        return;
      }
    }

    operador.setNombre(name);
    operador.setRfc(rfc);
    operador.setCurp(StringUtils.trimToEmpty(curpField.getText()));
    // Always set, so saving through this form flags the persona as operador.
    operador.setOperador(true);

    // The licence goes into the persona's extra JSON, keeping whatever else it holds.
    JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(operador.getExtra());
    // Both keys are removed first, so a cleared field also drops the stored value while other keys
    // stay. Example: extra {"a":1,"numlic":"X"} with an empty licence field becomes {"a":1}.
    extra.remove("numlic");
    extra.remove("viglic");
    if (licenseNumberField.getText().trim().length() > 0) {
      extra.put("numlic", licenseNumberField.getText().trim());
    }
    if (licenseExpiryPicker.getDate() != null) {
      // The picker's Date is converted to a local date and stored as its text.
      extra.put("viglic", LocalDateUtils.toLocalDate(licenseExpiryPicker.getDate()).toString());
    }
    // An object left with no keys is saved as null rather than as "{}".
    operador.setExtra(extra.length() > 0 ? extra.toString() : null);

    List<DomicilioFiscalDto> list = new ArrayList<>();
    // Rows are read in model order with their current ids, negative temporary ids included.
    for (int x = 0; x < getDomicilioTable().getRowCount(); x++) {
      list.add((DomicilioFiscalDto) getDomicilioTable().getPojoModel().getPojo(x));
    }

    // Id 0 means a new persona, and savePersona returns the id it was given. An existing persona
    // keeps its id.
    if (operador.getId() == 0) {
      id = personService.savePersona(operador, list);
    } else {
      personService.updatePersona(operador, list);
      id = operador.getId();
    }
  }

  final void addDomicilio() {
    DomicilioFiscalPanel panel = new DomicilioFiscalPanel(this, service, true);
    panel.setFormTitle("Agregar Domicilio");
    DomicilioFiscalDto doa = new DomicilioFiscalDto();
    // The id and the default flag are set only after the user accepts. A cancelled form inserts
    // nothing and uses up no temporary id.
    if (panel.loadDomicilio(doa)) {
      doa.setId(nextTempId());
      // The first address added to an empty table becomes the default.
      if (getDomicilioTable().getRowCount() == 0) {
        doa.setPredeterminado(true);
      }
      getDomicilioTable().getPojoModel().insertPojo(doa);
    }
  }

  final void editDomicilio() {
    // The selected object is passed to the panel, and on accept the same object goes to updatePojo
    // to refresh its row.
    DomicilioFiscalDto doa = (DomicilioFiscalDto) getDomicilioTable().getSelectedPojo();
    DomicilioFiscalPanel panel = new DomicilioFiscalPanel(this, service, true);
    panel.setFormTitle("Modificar Domicilio");
    if (panel.loadDomicilio(doa)) {
      getDomicilioTable().getPojoModel().updatePojo(doa);
    }
  }

  final void deleteDomicilio() {
    Object doa = getDomicilioTable().getSelectedPojo();
    // Removes the row from the table model only. Nothing is stored until onConfirm.
    getDomicilioTable().getPojoModel().deletePojo(doa);
  }

  final void setPredeterminado() {
    DomicilioFiscalDto selected = (DomicilioFiscalDto) getDomicilioTable().getSelectedPojo();
    // Already the default: nothing to change.
    if (selected.isPredeterminado()) {
      return;
    }
    // One pass clears every default flag and sets the flag on the row whose id matches the
    // selection, so that row ends up the only default. Example: with A as default and B selected,
    // A is cleared and B is set.
    for (int x = 0; x < getDomicilioTable().getRowCount(); x++) {
      DomicilioFiscalDto doa = (DomicilioFiscalDto) getDomicilioTable().getPojoModel().getPojo(x);
      if (doa.isPredeterminado()) {
        doa.setPredeterminado(false);
        getDomicilioTable().getPojoModel().updatePojo(doa);
      }
      if (doa.getId() == selected.getId()) {
        doa.setPredeterminado(true);
        getDomicilioTable().getPojoModel().updatePojo(doa);
      }
    }
  }
}
