/*
 * A form that collects how payments are classified: the regimen they apply to, a linked income or
 * deduction type, a payment form and an optional bank account. createContent loads bank accounts
 * whose persona_id is null and the payment form catalog, fills four combos and lays them out. The
 * applies-to combo drives what refreshLinkedAccounts loads into the linked-account combo.
 * isAccumulable switches both the labels and whether income or deduction types are loaded. The
 * getters read the final selections, turning blank strings into null and the empty bank entry into
 * id 0.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RegimenSelectorDialog extends FormDialog {
  CatalogoDao repository;
  String rfcEmisor;
  List<String> applicableItems;
  boolean isAccumulable;
  JComboBox appliesToCombo;
  JComboBox linkedAccountCombo;
  JComboBox paymentFormCombo;
  JComboBox bankAccountCombo;

  public RegimenSelectorDialog(Window window, CatalogoDao repositorio, String empresa, List<String> colecaregimen, boolean accumulable) {
    super(window);
    this.repository = repositorio;
    this.rfcEmisor = empresa;
    this.applicableItems = colecaregimen;
    this.isAccumulable = accumulable;
    setTitle("Selector de Régimen");
    setFormTitle("Indique el Régimen al que Aplicarán los Pagos");
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    // Only accounts with a null persona_id are fetched, sorted ascending by account.
    List<CuentaBancariaDto> cuentas = repository.findCuentasBancarias(
        CollectionUtils.toList(new Filter[]{
            FilterFactory.isNull("e.persona_id")
        }), 
        CollectionUtils.toList(new Order[]{
            Order.asc("e.cuenta")
        }), -1, -1);
    appliesToCombo = GuiUtils.createAutocompletionComboBox();
    linkedAccountCombo = GuiUtils.createAutocompletionComboBox();
    paymentFormCombo = GuiUtils.createComboBox();
    bankAccountCombo = GuiUtils.createComboBox();

    // A leading blank item lets the regimen stay unset, so real options start at index 1.
    appliesToCombo.addItem("");
    for(String item : applicableItems) {
      appliesToCombo.addItem(item);
    }

    // With items [A], index 1 selects A; with [A, B] or with no items, the blank stays selected.
    appliesToCombo.setSelectedIndex(
        applicableItems.size() == 1 ? 1 : 0);

    PaymentFormCatalog.listPaymentForms()
    .forEach((formapago) -> paymentFormCombo.addItem(DescriptionCatalog.toKey(formapago)));

    new ComboBoxAutoCompletion(paymentFormCombo);
    // Id 0 with an empty label means no account; getBankAccountId also returns 0 when nothing is
    // selected.
    bankAccountCombo.addItem(new NamedObject(0, ""));
    for(CuentaBancariaDto cuenta : cuentas) {
      // Labels read bank/account; for example, bank X with account 1234 shows as X/1234, and the
      // DTO is kept with the item.
      bankAccountCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
    }

    JPanel panelInferior = new JPanel(new MigLayout("insets 10", "[]5[400!]"));
    panelInferior.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
    panelInferior.add(appliesToCombo, "growx, wrap");
    panelInferior.add(GuiUtils.createSimpleLabel(isAccumulable ? "Acumulable Por" : "Deducible Por"), "right");
    panelInferior.add(linkedAccountCombo, "growx, wrap");
    panelInferior.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
    panelInferior.add(paymentFormCombo, "growx, wrap");
    panelInferior.add(GuiUtils.createSimpleLabel(isAccumulable ? "Cuenta Receptora" : "Cuenta Emisora"), "right");
    panelInferior.add(bankAccountCombo, "growx, wrap 15");
    panelInferior.add(createAcceptCancelPanel(), "span, center");
    addWindowListener(new WindowActivationListener(this));
    // For the two autocompletion combos, Enter is bound on their editor components; the plain
    // combos take the binding directly, and the chain ends at the accept button.
    bindEnterNavigation((JComponent)appliesToCombo.getEditor().getEditorComponent(), linkedAccountCombo);
    bindEnterNavigation((JComponent)linkedAccountCombo.getEditor().getEditorComponent(), paymentFormCombo);
    bindEnterNavigation(paymentFormCombo, bankAccountCombo);
    bindEnterNavigation(bankAccountCombo, getAcceptButton());
    // This explicit fill is needed because the preselection above happened before the item
    // listener was attached.
    refreshLinkedAccounts();
    // An ItemListener fires on both deselect and select, so the list may be rebuilt twice per
    // change; each rebuild starts from scratch.
    appliesToCombo.addItemListener((evt) -> refreshLinkedAccounts());
    return panelInferior;
  }

  private void refreshLinkedAccounts() {
    // Clearing first drops types left over from the previous regimen, and the blank item lets the
    // field stay empty.
    linkedAccountCombo.removeAllItems();
    linkedAccountCombo.addItem("");
    // A blank or whitespace-only regimen becomes null, which leaves only the blank item in the
    // list.
    String comboItem = StringUtils.stripToNull((String)appliesToCombo.getSelectedItem());
    if(comboItem != null) {
      if(isAccumulable) {
        TaxUtils.fillIncomeTypeItems(rfcEmisor, comboItem, linkedAccountCombo);
      } else {
        TaxUtils.fillDeductionTypeItems(rfcEmisor, comboItem, linkedAccountCombo);
      }
    }
  }

  final void focusAppliesTo() {
    appliesToCombo.requestFocus();
  }

  public String getAppliesTo() {
    // Blank selections, including the leading empty item, are returned as null.
    return StringUtils.trimToNull((String)appliesToCombo.getSelectedItem());
  }

  public String getLinkedAccount() {
    return StringUtils.trimToNull((String)linkedAccountCombo.getSelectedItem());
  }

  public String getPaymentForm() {
    return (String)paymentFormCombo.getSelectedItem();
  }

  public int getBankAccountId() {
    return bankAccountCombo.getSelectedItem() != null ? ((NamedObject)bankAccountCombo.getSelectedItem()).getId() : 0;
  }

  @Override
  public void onConfirm() {
    // Only a null selection is rejected; any catalog key passes.
    if (paymentFormCombo.getSelectedItem() == null) 
      throw new RuntimeException("Seleccione una forma de pago válida");
  }
}
