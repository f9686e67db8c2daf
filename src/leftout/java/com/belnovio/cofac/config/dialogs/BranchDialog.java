/*
 * Form for creating or editing a branch address (SucursalDto) and persisting it through
 * CrudFacade. buildContent lays out the fields and their focus chain. loadBranch fills or clears
 * the fields, records the branch id and shows the dialog. onAccept validates the required fields,
 * then either saves a new branch or updates the existing one. getBranchId afterwards reports the
 * id, including the one that saveSucursal returns for a new branch.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.payroll.catalog.CatalogLookup;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.gui.common.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class BranchDialog extends BaseDialog {

  /**
   * Used only by onAccept, to save or update the branch.
   */
  CrudFacade service;
  JTextField aliasField;
  JTextField streetField;
  JTextField exteriorNumberField;
  JTextField interiorNumberField;
  JTextField colonyField;
  JTextField localityField;
  JTextField referenceField;
  JTextField municipalityField;
  JComboBox stateCombo;
  JTextField postalCodeField;
  JTextField countryField;
  /**
   * Zero marks a new branch. loadBranch sets it, and after an insert it is replaced by the id that
   * saveSucursal returns.
   */
  int branchId;

  public BranchDialog(Window owner, CrudFacade service) {
    super(owner);
    this.service = service;
    setTitle("Sucursal");
    setHeaderTitle("displayName");
    setHeaderMessage("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent buildContent() {
    this.aliasField = GuiUtils.createTextField();
    this.streetField = GuiUtils.createTextField();
    this.exteriorNumberField = GuiUtils.createTextField();
    this.interiorNumberField = GuiUtils.createTextField();
    this.colonyField = GuiUtils.createTextField();
    this.localityField = GuiUtils.createTextField();
    this.referenceField = GuiUtils.createTextField();
    this.municipalityField = GuiUtils.createTextField();
    // The state choices come from the shared catalog lookup, so a loaded state shows only if the
    // catalog knows it.
    this.stateCombo = GuiUtils.createComboBox(CatalogLookup.getInstance().getEstados());
    this.postalCodeField = GuiUtils.createTextField();
    this.countryField = GuiUtils.createTextField();

    GuiUtils.makeAutocompletionComboBox(stateCombo);

    // Four columns: label, 170px field, label, 170px field. Labels are right-aligned with "r", and
    // "wrap" ends each row of two label/field pairs.
    var panel = new JPanel(new MigLayout("insets 10", "[]3[170!]3[]3[170!]"));

    panel.add(GuiUtils.createBoldLabel("Alias (*)"), "r");
    panel.add(aliasField, "span, growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Calle (*)"), "r");
    panel.add(streetField, "growx");
    panel.add(GuiUtils.createBoldLabel("No. Ext (*)"), "r");
    panel.add(exteriorNumberField, "w 80!, wrap");
    panel.add(GuiUtils.createSimpleLabel("No. Int"), "r");
    panel.add(interiorNumberField, "w 80!");
    panel.add(GuiUtils.createBoldLabel("Colonia (*)"), "r");
    panel.add(colonyField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Localidad"), "r");
    panel.add(localityField, "growx");
    panel.add(GuiUtils.createSimpleLabel("Referencia"), "r");
    panel.add(referenceField, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Municipio (*)"), "r");
    panel.add(municipalityField, "growx");
    panel.add(GuiUtils.createBoldLabel("Estado (*)"), "r");
    panel.add(stateCombo, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("C.P. (*)"), "r");
    panel.add(postalCodeField, "growx");
    panel.add(GuiUtils.createBoldLabel("País (*)"), "r");
    panel.add(countryField, "growx, wrap 15");

    panel.add(createButtonPanel(), "span, align center");

    // Focus order follows the visual layout row by row and ends at the accept button.
    chainFocus(aliasField, streetField);
    chainFocus(streetField, exteriorNumberField);
    chainFocus(exteriorNumberField, interiorNumberField);
    chainFocus(interiorNumberField, colonyField);
    chainFocus(colonyField, localityField);
    chainFocus(localityField, referenceField);
    chainFocus(referenceField, municipalityField);
    chainFocus(municipalityField, stateCombo);
    // Focus is chained from the combo's editor component, the part that receives keystrokes when
    // the combo is editable, rather than from the combo itself.
    chainFocus((JComponent) stateCombo.getEditor().getEditorComponent(), postalCodeField);
    chainFocus(postalCodeField, countryField);
    chainFocus(countryField, getAcceptButton());

    return panel;
  }

  public boolean loadBranch(SucursalDto branch) {
    // The reset comes before any field is filled, so the values loaded below are what the dialog
    // shows.
    resetDialog();
    this.branchId = 0;
    // With a null branch only the reset applies, and branchId stays zero for a new branch.
    if (branch != null) {
      this.branchId = branch.getId();
      aliasField.setText(branch.getAlias());
      streetField.setText(branch.getCalle());
      exteriorNumberField.setText(branch.getExterior());
      interiorNumberField.setText(branch.getInterior());
      colonyField.setText(branch.getColonia());
      localityField.setText(branch.getLocalidad());
      referenceField.setText(branch.getReferencia());
      municipalityField.setText(branch.getMunicipio());
      // only select the state if it exists in the catalog
      stateCombo.setSelectedItem(CatalogLookup.getInstance().findEstado(branch.getEstado()) != null ?branch.getEstado() : null);
      postalCodeField.setText(branch.getCodigoPostal());
      countryField.setText(branch.getPais());
    }
    streetField.requestFocus();
    // The boolean result is whatever showDialog returns.
    return showDialog();
  }

  /**
   * Zero for a new branch that has not been saved; otherwise the loaded id or the id assigned on
   * save.
   */
  public int getBranchId() {
    return branchId;
  }

  @Override
  public void onAccept() {
    // Every value is trimmed to empty, so null text or whitespace-only input counts as blank in
    // the checks below.
    String alias = StringUtils.trimToEmpty(aliasField.getText());
    String street = StringUtils.trimToEmpty(streetField.getText());
    String exterior = StringUtils.trimToEmpty(exteriorNumberField.getText());
    String interior = StringUtils.trimToEmpty(interiorNumberField.getText());
    String colony = StringUtils.trimToEmpty(colonyField.getText());
    String locality = StringUtils.trimToEmpty(localityField.getText());
    String reference = StringUtils.trimToEmpty(referenceField.getText());
    String municipality = StringUtils.trimToEmpty(municipalityField.getText());
    // The selected item is cast to String. A null selection becomes an empty string and fails the
    // state check.
    String state = StringUtils.trimToEmpty(((String) stateCombo.getSelectedItem()));
    String postalCode = StringUtils.trimToEmpty(postalCodeField.getText());
    String country = StringUtils.trimToEmpty(countryField.getText());

    // Checks run in field order and stop at the first missing value, whose message is thrown as a
    // RuntimeException. Interior number, locality and reference are optional.
    if (alias.length() == 0) {
      throw new RuntimeException("El alias para la sucursal es obligatorio");
    }
    if (street.length() == 0) {
      throw new RuntimeException("La calle es obligatoria");
    }
    if (exterior.length() == 0) {
      throw new RuntimeException("El no exterior es obligatorio");
    }
    if (colony.length() == 0) {
      throw new RuntimeException("La colonia es obligatoria");
    }
    if (municipality.length() == 0) {
      throw new RuntimeException("El municipio es obligatorio");
    }
    if (state.length() == 0) {
      throw new RuntimeException("El estado es obligatorio");
    }
    if (postalCode.length() == 0) {
      throw new RuntimeException("El código postal es obligatorio");
    }
    if (country.length() == 0) {
      throw new RuntimeException("El país es obligatorio");
    }
    // A new DTO is built from the trimmed values, so blank optional fields are stored as empty
    // strings rather than null.
    SucursalDto branch = new SucursalDto();
    branch.setId(branchId);
    branch.setAlias(alias);

    branch.setCalle(street);
    branch.setExterior(exterior);
    branch.setInterior(interior);
    branch.setColonia(colony);
    branch.setLocalidad(locality);
    branch.setReferencia(reference);
    branch.setMunicipio(municipality);
    branch.setEstado(state);
    branch.setCodigoPostal(postalCode);
    branch.setPais(country);
    // Id zero means insert: the new id from saveSucursal is kept so getBranchId reports it. Any
    // other id updates the existing branch and leaves branchId unchanged.
    if (branch.getId() == 0) {
      branchId = service.saveSucursal(branch);
    } else {
      service.updateSucursal(branch);
    }
  }

}
