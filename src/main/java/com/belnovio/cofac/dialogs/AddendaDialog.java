/*
 * Modal form for attaching an addenda to one income CFDI (ingreso). createContent builds an
 * AddendaPanel that reads the ingreso and its related CFDIs through suppliers, filters addendas by
 * the customer name, and preloads the panel from the "addenda" key of the ingreso's extra JSON.
 * validateInput lays out and shows the dialog. On confirm, the panel's JSON is validated and then
 * written back through the record service for the same ingreso id.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.Transporte.AddendaPanel;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;

import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class AddendaDialog extends FormDialog {
  DataAccess addendaService;
  RecordService cfdiStore;
  CatalogoDao addendaProvider;
  IngresoDto ingreso;
  AddendaPanel addendaPanel;

  public AddendaDialog(Window owner, DataAccess addendaService, RecordService cfdiStore, CatalogoDao addendaProvider, IngresoDto ingreso) {
    super(owner);
    this.addendaService = addendaService;
    this.cfdiStore = cfdiStore;
    this.addendaProvider = addendaProvider;
    this.ingreso = ingreso;
    setTitle("Addenda");
    setFormTitle("Integrar Addenda al CFDI " + CfdiReportUtils.ingresoLabel(ingreso));
    setFormDescription("Seleccione los datos para la DIOT");
  }

  @Override
  protected JComponent createContent() {
    // The lambdas are evaluated only when the panel calls get, so the related CFDIs are queried at
    // that point, and every call repeats the lookup.
    Supplier ingresoSupplier = () -> ingreso;
    Supplier cfdisRelacionadosSupplier = () -> addendaProvider.findCfdisRelacionados(ingreso.getId());
    addendaPanel = new AddendaPanel(this, addendaService, ingresoSupplier, cfdisRelacionadosSupplier, null);
    addendaPanel.filterAddendas(ingreso.getPersonaNombre());
    final JPanel panel = new JPanel(new MigLayout("insets 10", "[800,fill,grow]", "[500,fill,grow][15][]"));
    panel.add(addendaPanel, "grow, wrap");
    panel.add(createAcceptCancelPanel(), "growx 0, al c");
    // When the stored extra JSON has an "addenda" object, the panel is restored from it; otherwise
    // the panel starts from a placeholder object with a single "p" key.
    final JSONObject ingresoJson = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
    if (ingresoJson.has("addenda")) {
      addendaPanel.fromJson(ingresoJson.getJSONObject("addenda"));
    }else {
      addendaPanel.fromJson(new JSONObject().put("p","..."));
    }
    return panel;
  }

  /**
   * buildLayout must run before showDialog because it creates addendaPanel; getAddendaJson and
   * onConfirm dereference that field. The return value is whatever showDialog reports.
   */
  public boolean validateInput() {
    buildLayout();
    return showDialog();
  }

  public JSONObject getAddendaJson() {
    return addendaPanel.toJson();
  }

  @Override
  public void onConfirm() {
    // Validation runs before the store update, so an exception thrown here skips the update.
    addendaPanel.validateAddenda();
    cfdiStore.updateIngresoJson(ingreso.getId(), getAddendaJson());
  }

}
