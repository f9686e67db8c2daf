/*
 * Modal form that captures a bank transfer payment: origin and destination bank and account, date,
 * beneficiary, RFC, amount, and which vouchers back it. createContent builds the widgets and
 * listeners once. loadPayment is the entry point: it stores the lookup maps and refills the bank
 * and beneficiary combos with their listeners detached. It then either restores an existing
 * payment or applies defaults, reattaches the listeners, loads the voucher table and shows the
 * dialog. The refresh methods narrow the account and RFC combos from the stored maps, the mark
 * methods toggle voucher flags and recompute the amount, and callers read the entered values
 * through the public getters.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.catalog.sat.bancos.BancoCatalog;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaComprobanteDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaPagoTransferenciaDto;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class TransferPaymentDialog extends BaseDialog {
  /**
   * Lookup maps supplied by loadPayment. Two map a bank key, matched against
   * NamedDescription.getName, to account numbers for origin and destination; the third maps a
   * beneficiary name to its RFCs. They are null until loadPayment runs, and the refresh methods
   * read them.
   */
  Map<String, List<String>>
    cuentasOrigen,
    cuentasDestino,
    rfcsPorBeneficiario;
  JComboBox
    bancoOrigenNacional;
  JTextField
    bancoOrigenExtranjero;
  JComboBox
    cuentaOrigen;
  JComboBox
    bancoDestinoNacional;
  JTextField
    bancoDestinoExtranjero;
  JComboBox
    cuentaDestino;
  JXDatePicker
    fecha;
  JComboBox
    beneficiario;
  JComboBox
    rfc;
  BigDecimalTextField
    monto;
  PojoTable
    comprobantesTable;
  /**
   * Created in createContent but attached to the combos only at the end of loadPayment, so
   * repopulating the combos does not fire them.
   */
  ActionListener
    bancoOrigenListener,
    bancoDestinoListener,
    beneficiarioListener;
  public TransferPaymentDialog(Window window) {
    super(window);
    setTitle("Pago con Transferencia");
    setHeaderTitle("Pago con Transferencia");
    setHeaderDescription("Indique la información requerida");
  }
  @Override
  protected JComponent createContent() {
    bancoOrigenNacional = GuiUtils.createAutocompletionComboBox();
    bancoOrigenExtranjero = GuiUtils.createTextField();
    cuentaOrigen = GuiUtils.createEditableAutocompletableComboBox();
    bancoDestinoNacional = GuiUtils.createAutocompletionComboBox();
    bancoDestinoExtranjero = GuiUtils.createTextField();
    cuentaDestino = GuiUtils.createEditableAutocompletableComboBox();
    fecha = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat,null);
    beneficiario = GuiUtils.createEditableAutocompletableComboBox();
    rfc = GuiUtils.createEditableAutocompletableComboBox();
    monto = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    comprobantesTable = new PojoTable(PolizaComprobanteDto.class,
      new PojoColumn[] {
        new DefaultPojoColumn("seleccionado","Seleccionado", "Indica que el CFDI se va a relacionar con este pago"),
        new DefaultPojoColumn("personaNombre","Nombre","Nombre del Cliente, Proveedor o Empleado"),
        new DefaultPojoColumn("personaRfc","RFC","RFC del Cliente, Proveedor o Empleado"),
        new DefaultPojoColumn("fechaExpedicion", "Fecha Expedición", "Fecha de Expedición del Comprobante",FormatUtils.TimestampSatFormat),
        new DefaultPojoColumn("total", "Total", "Importe total del Comprobante",FormatUtils.MillionFormatSixDigits)
      },
      false,
      true);
    comprobantesTable.setSortingType(PojoTable.SORTING_ENABLED);
    comprobantesTable.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
    JScrollPane comprobantesScrollPane = new JScrollPane(comprobantesTable);
    // Once wrapped in the JScrollPane, the table's parent is the scroll pane's viewport, so this
    // paints the empty area below the rows white; it must come after the scroll pane is created.
    comprobantesTable.getParent().setBackground(Color.white);
    comprobantesTable.getPreferredScrollableViewportSize().setSize(new Dimension(100,50));
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
    buttonPanel.add(GuiUtils.createButton(new MarkAllAction(this)));
    buttonPanel.add(GuiUtils.createButton(new UnselectAllAction(this)),"gapleft 5");
    buttonPanel.add(GuiUtils.createButton(new MarkSelectedAction2(this)),"gapleft 5");
    // Eight columns: label, gap, 120dlu field, 1dlu gap, find-bank button, gap, 180dlu
    // foreign-bank field and a growing margin. Content sits in odd rows 1 to 27, with gap rows
    // between; row 25 is the growing 100dlu voucher table and row 27 the button bar.
    FormLayout layout = new FormLayout(
      "p, 2dlu, 120dlu, 1dlu, p, 5dlu, 180dlu, 5dlu:grow",
      "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, " +
        "p, 5dlu, " +
        "p, 2dlu, " +
        "p, 2dlu, 100dlu:grow, 5dlu, p");
    PanelBuilder b = new PanelBuilder(layout);
    CellConstraints c = new CellConstraints();
    b.setDefaultDialogBorder();
    // The foreign-bank labels sit in column 7 one row above their fields, since column 1 of the
    // field rows already holds the national bank label.
    b.addLabel("Banco Origen Extranjero",c.xy(7,1));
    b.addLabel("Banco Origen Nacional",c.xy(1,3));
    b.add(bancoOrigenNacional,c.xy(3,3));
    b.add(GuiUtils.createButton(new FindBankAction(this)),c.xy(5,3));
    b.add(bancoOrigenExtranjero,c.xy(7,3));
    b.addLabel("Cuenta Origen",c.xy(1,5));
    b.add(cuentaOrigen,c.xy(3,5));
    b.addLabel("Banco Destino Extranjero",c.xy(7,7));
    b.addLabel("Banco Destino Nacional",c.xy(1,9));
    b.add(bancoDestinoNacional,c.xy(3,9));
    b.add(GuiUtils.createButton(new FindDestinationBankAction(this)),c.xy(5,9));
    b.add(bancoDestinoExtranjero,c.xy(7,9));
    b.addLabel("Cuenta Destino",c.xy(1,11));
    b.add(cuentaDestino,c.xy(3,11));
    b.addLabel("Fecha",c.xy(1,13));
    b.add(fecha,c.xy(3,13));
    b.addLabel("Beneficiario",c.xy(1,15));
    b.add(beneficiario,c.xy(3,15));
    b.addLabel("RFC",c.xy(1,17));
    b.add(rfc,c.xy(3,17));
    b.addLabel("Monto",c.xy(1,19));
    b.add(monto,c.xy(3,19));
    {
      b.add(GuiUtils.createBoldSizedLabel("Marque los comprobantes que amparan éste pago",20),c.xyw(1,21,8, "l, c"));
      b.add(buttonPanel, c.xyw(1, 23, 8, "l, c"));
      b.add(comprobantesScrollPane, c.xyw(1, 25, 8, "f, f"));
      b.add(createButtonBar(),c.xyw(1,27,8,"c, c"));
    }
    // Listeners are created only after every widget they act on exists; loadPayment attaches them.
    bancoOrigenListener = new SelectionActionListener(this);
    bancoDestinoListener = new DestinoSelectionActionListener(this);
    beneficiarioListener = new ReloadActionListener(this);
    return b.getPanel();
  }
  /**
   * Rebuilds the origin account list for the selected origin bank, looked up by its name key in
   * cuentasOrigen, so loadPayment must already have stored the map. If no bank is selected or the
   * bank has no entry, the list stays empty. Exactly one account is preselected; otherwise index
   * -1 leaves none chosen, so a bank with accounts A and B shows both with nothing selected.
   */
  final void refreshCuentasOrigen() {
    NamedDescription bo = getBancoOrigenNacional();
    cuentaOrigen.removeAllItems();
    if (bo != null) {
      List<String> cuentas = cuentasOrigen.get(bo.getName());
      if (cuentas != null) {
        for (String cuenta : cuentas) {
          cuentaOrigen.addItem(cuenta);
        }
        cuentaOrigen.setSelectedIndex((cuentas.size() == 1) ? 0 : -1);
      }
    }
  }
  /**
   * Same rule as for the origin accounts, applied to the destination bank and cuentasDestino.
   */
  final void refreshCuentasDestino() {
    NamedDescription bo = getBancoDestinoNacional();
    cuentaDestino.removeAllItems();
    if (bo != null) {
      List<String> cuentas = cuentasDestino.get(bo.getName());
      if (cuentas != null) {
        for (String cuenta : cuentas) {
          cuentaDestino.addItem(cuenta);
        }
        cuentaDestino.setSelectedIndex((cuentas.size() == 1) ? 0 : -1);
      }
    }
  }
  /**
   * Same rule, keyed by the trimmed beneficiary text in rfcsPorBeneficiario; a blank beneficiary
   * yields null and leaves the RFC list empty.
   */
  final void refreshRfcs() {
    String b = getBeneficiario();
    rfc.removeAllItems();
    if (b != null) {
      List<String> rfcs = rfcsPorBeneficiario.get(b);
      if (rfcs != null) {
        for (String item : rfcs) {
          rfc.addItem(item);
        }
        rfc.setSelectedIndex((rfcs.size() == 1) ? 0 : -1);
      }
    }
  }
  /**
   * Sums the totals of vouchers whose seleccionado flag is set, which is independent of which rows
   * are highlighted, and overwrites the monto field. For example, totals 100, 50 and 25 with the
   * first and third flagged give 125; none flagged gives zero.
   */
  private void updateMontoTotal() {
    BigDecimal total = NumericUtils.ZERO;
    for(int i = 0 ; i < comprobantesTable.getRowCount() ; i++) {
      PolizaComprobanteDto com = (PolizaComprobanteDto) comprobantesTable.getPojoModel().getPojo(i);
      if (com.isSeleccionado())
        total = NumericUtils.bgAdd(total,com.getTotal());
    }
    monto.setValue(total);
  }
  /**
   * The maps and the voucher list must be non-null, because keySet and the data source use them
   * directly. Returns the result of showDialog.
   */
  public boolean loadPayment(PolizaPagoTransferenciaDto payment,Map<String, List<String>> cuentasOrigen,
                             Map<String, List<String>> cuentasDestino,
                             Map<String, List<String>> rfcsPorBeneficiario,
                             List<PolizaComprobanteDto> comprobantes) {
    reset();
    this.cuentasOrigen = cuentasOrigen;
    this.cuentasDestino = cuentasDestino;
    this.rfcsPorBeneficiario = rfcsPorBeneficiario;
    // Detaching the listener first keeps removeAllItems and addItem from firing it while the list
    // is rebuilt.
    bancoOrigenNacional.removeActionListener(bancoOrigenListener);
    bancoOrigenNacional.removeAllItems();
    List<NamedDescription> bancosOrigen = new ArrayList<>();
    // Each map key is turned into a catalog bank through BancoCatalog.getBanco, so the combos hold
    // NamedDescription objects rather than keys.
    for(String name : cuentasOrigen.keySet()) {
      bancosOrigen.add(BancoCatalog.getBanco(name));
    }
    Collections.sort(bancosOrigen, new BancoOrigenComparator(this));
    for(NamedDescription bo: bancosOrigen)
      bancoOrigenNacional.addItem(bo);
    bancoDestinoNacional.removeActionListener(bancoDestinoListener);
    bancoDestinoNacional.removeAllItems();
    List<NamedDescription> bancosDestino = new ArrayList<>();
    for(String name : cuentasDestino.keySet()) {
      bancosDestino.add(BancoCatalog.getBanco(name));
    }
    Collections.sort(bancosDestino, new DescriptionComparator(this));
    for(NamedDescription bo: bancosDestino)
      bancoDestinoNacional.addItem(bo);
    beneficiario.removeActionListener(beneficiarioListener);
    beneficiario.removeAllItems();
    // Beneficiaries are listed in natural String order.
    List<String> beneficiarios = rfcsPorBeneficiario.keySet().stream()
      .collect(Collectors.toList());
    Collections.sort(beneficiarios);
    for(String bb: beneficiarios)
      beneficiario.addItem(bb);
    if (payment != null) {
      NamedDescription bo = null;
      // Looks for the listed bank whose name equals the stored key. If none matches, the catalog
      // entry is looked up and appended, so the stored bank can still be shown even without
      // accounts in the map.
      for(int i = 0 ; i < bancoOrigenNacional.getItemCount() ; i++) {
        NamedDescription b = (NamedDescription) bancoOrigenNacional.getItemAt(i);
        if (b.getName().equals(payment.getClaveBancoOrigenNacional())) {
          bo = b;
          break;
        }
      }
      if (bo == null) {
        bo = BancoCatalog.getBanco(payment.getClaveBancoOrigenNacional());
        bancoOrigenNacional.addItem(bo);
      }
      bancoOrigenNacional.setSelectedItem(bo);
      // The account combo is not refilled on this path, so the stored account is set directly as
      // the selected value.
      cuentaOrigen.setSelectedItem(payment.getCuentaOrigen());
      bancoOrigenExtranjero.setText(payment.getBancoOrigenExtranjero());
      NamedDescription bd = null;
      for(int i = 0 ; i < bancoDestinoNacional.getItemCount() ; i++) {
        NamedDescription b = (NamedDescription) bancoDestinoNacional.getItemAt(i);
        if (b.getName().equals(payment.getClaveBancoDestinoNacional())) {
          bd = b;
          break;
        }
      }
      if (bd == null) {
        bd = BancoCatalog.getBanco(payment.getClaveBancoDestinoNacional());
        bancoDestinoNacional.addItem(bd);
      }
      bancoDestinoNacional.setSelectedItem(bd);
      cuentaDestino.setSelectedItem(payment.getCuentaDestino());
      bancoDestinoExtranjero.setText(payment.getBancoDestinoExtranjero());
      fecha.setDate(payment.getFecha());
      beneficiario.setSelectedItem(payment.getBeneficiario());
      rfc.setSelectedItem(payment.getRfc());
      monto.setValue(payment.getMonto());
    } else {
      // For a new payment, a bank is preselected only when exactly one is available. Its accounts
      // are loaded explicitly here because the listeners are still detached.
      bancoOrigenNacional.setSelectedIndex((bancosOrigen.size() == 1) ? 0 : -1);
      refreshCuentasOrigen();
      bancoOrigenExtranjero.setText(null);
      bancoDestinoNacional.setSelectedIndex((bancosDestino.size() == 1) ? 0 : -1);
      refreshCuentasDestino();
      bancoDestinoExtranjero.setText(null);
      fecha.setDate(null);
      beneficiario.setSelectedIndex((beneficiarios.size() == 1) ? 0 : -1);
      refreshRfcs();
      monto.setValue(null);
    }
    // Listeners are reattached only after all selections are settled.
    bancoOrigenNacional.addActionListener(bancoOrigenListener);
    bancoDestinoNacional.addActionListener(bancoDestinoListener);
    beneficiario.addActionListener(beneficiarioListener);
    comprobantesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(comprobantes));
    // Derives monto from the flags of the vouchers in the newly set data source.
    updateMontoTotal();
    return showDialog();
  }
  @Override
  protected void validateInput() {
    if (getBancoOrigenNacional() == null)
      throw new RuntimeException("El banco origen nacional es inválido");
    if (getBancoDestinoNacional() == null)
      throw new RuntimeException("El banco destino nacional es inválido");
    if (getCuentaDestino() == null)
      throw new RuntimeException("La cuenta destino es inválida");
    if (getFecha() == null)
      throw new RuntimeException("La fecha es inválida");
    if (getBeneficiario() == null)
      throw new RuntimeException("El beneficiario es inválido");
    if (getRfc() == null)
      throw new RuntimeException("El RFC es inválido");
    // gtZero rejects zero and negative amounts, so 0.00 fails.
    if (!NumericUtils.gtZero(getMonto()))
      throw new RuntimeException("El monto es inválido");
    // without any selected voucher the user must confirm, otherwise the dialog stays open
    if (getSelectedComprobanteIds().size() == 0)
      if (JOptionPane.showConfirmDialog(this,
          "No seleccionó ningún comprobante que ampare el pago, ¿Continuar?",
          "Confirmación",
          JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        setKeepOpen(true);
  }
  /**
   * Returns the selected NamedDescription, or null when nothing is selected.
   */
  public NamedDescription getBancoOrigenNacional() {
    return (NamedDescription) bancoOrigenNacional.getSelectedItem();
  }
  /**
   * The account, beneficiary and RFC getters trim and turn blank text into null. The foreign-bank
   * getters instead turn null or blank text into an empty string.
   */
  public String getCuentaOrigen() {
    return StringUtils.trimToNull((String) cuentaOrigen.getSelectedItem());
  }
  public String getBancoOrigenExtranjero() {
    return StringUtils.trimToEmpty(bancoOrigenExtranjero.getText());
  }
  public NamedDescription getBancoDestinoNacional() {
    return (NamedDescription) bancoDestinoNacional.getSelectedItem();
  }
  public String getCuentaDestino() {
    return StringUtils.trimToNull((String) cuentaDestino.getSelectedItem());
  }
  public String getBancoDestinoExtranjero() {
    return StringUtils.trimToEmpty(bancoDestinoExtranjero.getText());
  }
  public Date getFecha() {
    return fecha.getDate();
  }
  public String getBeneficiario() {
    return StringUtils.trimToNull((String) beneficiario.getSelectedItem());
  }
  public String getRfc() {
    return StringUtils.trimToNull((String) rfc.getSelectedItem());
  }
  public BigDecimal getMonto() {
    return NumericUtils.safeBg((BigDecimal) monto.getValue());
  }
  /**
   * Collects the ids of flagged vouchers in table row order; an empty list makes validateInput ask
   * the user to confirm.
   */
  public List<Integer> getSelectedComprobanteIds() {
    List<Integer> comprobanteIds = new ArrayList<>();
    for(int i = 0 ; i < comprobantesTable.getRowCount() ; i++) {
      PolizaComprobanteDto com = (PolizaComprobanteDto) comprobantesTable.getPojoModel().getPojo(i);
      if (com.isSeleccionado())
        comprobanteIds.add(com.getId());
    }
    return comprobanteIds;
  }
  final void selectBancoOrigen() {
    selectBanco(bancoOrigenNacional);
  }
  final void selectBancoDestino() {
    selectBanco(bancoDestinoNacional);
  }
  /**
   * Opens a selector over the full bank catalog. On acceptance, the chosen bank is selected in the
   * given combo by matching name, or appended and then selected if absent. Changing the selection
   * fires the combo's action listeners once loadPayment has attached them; cancelling leaves the
   * combo untouched.
   */
  private void selectBanco(JComboBox bancoCombo) {
    PojoColumn[] columns = new PojoColumn[]{
      new DefaultPojoColumn("name", "Clave"),
      new DefaultPojoColumn("description", "Descripción")
    };
    AccountSelectorDialog2<NamedDescription> dialog = new AccountSelectorDialog2<>(this,
      BancoCatalog.getBancos(), NamedDescription.class, columns);
    dialog.setTitle("Selector de Banco");
    dialog.setHeaderTitle("Selector de Banco");
    dialog.setHeaderDescription("Indique el banco requerido");
    dialog.reset();
    dialog.setSize(500, 400);
    if (dialog.showSelector()) {
      NamedDescription b = (NamedDescription) dialog.getSelection();
      int index = -1;
      for (int i = 0; i < bancoCombo.getItemCount(); i++) {
        NamedDescription item = (NamedDescription) bancoCombo.getItemAt(i);
        if (item.getName().equals(b.getName())) {
          index = i;
          break;
        }
      }
      if (index > -1) {
        bancoCombo.setSelectedIndex(index);
      } else {
        bancoCombo.addItem(b);
        bancoCombo.setSelectedItem(b);
      }
    }
  }
  /**
   * Flags every row and pushes each change through updatePojo so the table shows it, then
   * recomputes monto.
   */
  final void selectAll() {
    for(int i = 0 ; i < comprobantesTable.getRowCount() ; i++) {
      PolizaComprobanteDto com = (PolizaComprobanteDto) comprobantesTable.getPojoModel().getPojo(i);
      com.setSeleccionado(true);
      comprobantesTable.getPojoModel().updatePojo(com);
    }
    updateMontoTotal();
  }
  /**
   * Clears every flag the same way, so monto becomes zero afterwards.
   */
  final void deselectAll() {
    for(int i = 0 ; i < comprobantesTable.getRowCount() ; i++) {
      PolizaComprobanteDto com = (PolizaComprobanteDto) comprobantesTable.getPojoModel().getPojo(i);
      com.setSeleccionado(false);
      comprobantesTable.getPojoModel().updatePojo(com);
    }
    updateMontoTotal();
  }
  /**
   * Flags only the rows currently highlighted in the table; flags on other rows are kept, so this
   * adds to earlier marks.
   */
  final void selectHighlighted() {
    List<PolizaComprobanteDto> comprobantes = comprobantesTable.getSelectedPojos();
    for(PolizaComprobanteDto com : comprobantes) {
      com.setSeleccionado(true);
      comprobantesTable.getPojoModel().updatePojo(com);
    }
    updateMontoTotal();
  }
}
