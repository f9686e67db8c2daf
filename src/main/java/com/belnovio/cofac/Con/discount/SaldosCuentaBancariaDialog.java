/*
 * Edits one bank account's monthly deposit and withdrawal totals for one year and shows the
 * running balances that follow from them. createContent builds the account and year selectors and
 * a twelve-row month grid, then cargarSaldos loads the account's stored JSON and carries earlier
 * years forward into that year's opening balance. Editing a deposit or withdrawal field triggers
 * recalcularSaldos, which recomputes the monthly balances from that opening balance. onConfirm
 * writes the edited year back into the same JSON object, keyed by year and month name, and stores
 * the whole object under the account's key.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.time.Month;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class SaldosCuentaBancariaDialog extends FormDialog implements ActionListener
{
   /**
    * Supplies the account list and reads the stored JSON of monthly movements; saves go through
    * saldosStore instead.
    */
   CatalogoDao cuentaBancariaService;
   RecordService saldosStore;
   JComboBox cuentaCombo;
   BigDecimalTextField saldoArranqueField;
   JComboBox anioCombo;
   BigDecimalTextField saldoInicialAnioField;
   /**
    * Holds one deposit field per Month, filled for all twelve months in createContent; retirosMap
    * mirrors it for withdrawals, and saldosMap holds each month's read-only running balance.
    */
   Map<Month, BigDecimalTextField> depositosMap;
   Map<Month, BigDecimalTextField> retirosMap;
   Map<Month, BigDecimalTextField> saldosMap;
   /**
    * Kept as a single shared instance so that cargarSaldos can detach and reattach the same
    * listener on every field each time it runs.
    */
   UserInputListener recalcListener;

   public SaldosCuentaBancariaDialog (Window parent, CatalogoDao cuentaBancariaService, RecordService saldosStore)
   {
      super(parent);

      this.cuentaBancariaService = cuentaBancariaService;
      this.saldosStore = saldosStore;

      setTitle("Saldos de Cuenta Bancaria");
      setFormTitle("Saldos de Cuenta Bancaria");
      setFormDescription("Capturar el total de dep\u00f3sitos y retiros mensuales por cuenta bancaria");
   }

   @Override
   protected JComponent createContent ()
   {
      // Only accounts with a null persona_id are listed, ordered by cuenta ascending.
      final List<CuentaBancariaDto> cuentas = this.cuentaBancariaService.findCuentasBancarias(CollectionUtils.toList(new Filter[] { FilterFactory.isNull("e.persona_id") }), CollectionUtils.toList(new Order[] { Order.asc("e.cuenta") }), -1, -1);
      this.cuentaCombo = GuiUtils.createComboBox();
      // The leading null entry lets the form start with no account chosen, which cargarSaldos
      // treats as a disabled state.
      this.cuentaCombo.addItem(null);
      for (CuentaBancariaDto dto : cuentas)
         this.cuentaCombo.addItem(new NamedObject(dto.getId(), dto.getBancoNombre() + "/" + dto.getCuenta(), dto));

      this.saldoArranqueField = GuiUtils.createBigDecimal();

      this.anioCombo = GuiUtils.createComboBox();
      FormUtils.fillYears(this.anioCombo, false);

      this.saldoInicialAnioField = GuiUtils.createBigDecimal();

      this.depositosMap = new HashMap<>();
      this.retirosMap = new HashMap<>();
      this.saldosMap = new HashMap<>();

      for (Month month : Month.values())
      {
         depositosMap.put(month, GuiUtils.createBigDecimal());
         retirosMap.put(month, GuiUtils.createBigDecimal());
         saldosMap.put(month, GuiUtils.createBigDecimal());
      }

      // Uses four columns: the labels, then three fixed 120-pixel columns for deposits,
      // withdrawals and balance.
      final JPanel master = new JPanel(new MigLayout("insets 10", "[]5[120!]5[120!]5[120!]"));
      master.add(GuiUtils.createBoldLabel("Cuenta Bancaria"), "al r");
      master.add(cuentaCombo, "span, growx, wrap");

      master.add(GuiUtils.createSimpleLabel("Saldo de Arranque"), "al r");
      master.add(GuiUtils.setReadOnly(saldoArranqueField), "growx");
      master.add(GuiUtils.createSimpleLabel("(saldo inicial en la cuenta)"), "span, wrap");

      master.add(GuiUtils.createBoldLabel("A\u00f1o"), "al r");
      master.add(anioCombo, "growx");
      master.add(GuiUtils.createBoldLabel("Saldo Inicial del A\u00f1o"), "al r");
      master.add(GuiUtils.setReadOnly(saldoInicialAnioField), "growx, wrap");

      master.add(GuiUtils.createBoldLabel("Dep\u00f3sitos"), "skip 1, al c");
      master.add(GuiUtils.createBoldLabel("Retiros"), "al c");
      master.add(GuiUtils.createBoldLabel("Saldo"), "al c, wrap");
      for (Month month : Month.values())
      {
         master.add(GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth(month)), "al r");
         master.add(depositosMap.get(month), "growx");
         master.add(retirosMap.get(month), "growx");
         // December's wrap adds a 15-pixel gap before the accept/cancel row.
         master.add(GuiUtils.setReadOnly(saldosMap.get(month)), "growx, " + ((month.equals(Month.DECEMBER)) ? "wrap 15" : "wrap"));
      }
      master.add(createAcceptCancelPanel(), "span, growx 0, center");

      // Enter walks the grid row by row, from a month's deposit to its withdrawal and from that
      // withdrawal to the next month's deposit; December's withdrawal leads to the accept button.
      // prevField holds the last withdrawal field bound.
      BigDecimalTextField prevField = null;

      for (Month month : Month.values())
      {
         if (prevField != null)
            bindEnterNavigation(prevField, depositosMap.get(month));

         bindEnterNavigation(depositosMap.get(month),
               prevField = retirosMap.get(month),
               null);
      }
      bindEnterNavigation(prevField, getAcceptButton());

      this.cuentaCombo.addActionListener(this);
      this.anioCombo.addActionListener(this);
      // This must be assigned before the cargarSaldos call below, because that call attaches this
      // listener to every month field.
      this.recalcListener = e -> recalcularSaldos();

      cargarSaldos();
      return master;
   }

   /**
    * Both combos route here, so changing either the account or the year reloads the whole form
    * from storage and replaces any unsaved edits.
    */
   @Override
   public void actionPerformed (ActionEvent evt)
   {
      cargarSaldos();
   }

   private void cargarSaldos ()
   {
      final NamedObject cuentaObject = (NamedObject) cuentaCombo.getSelectedItem();
      final NamedObject anioObject = (NamedObject) anioCombo.getSelectedItem();

      saldoArranqueField.setValue(null);
      saldoInicialAnioField.setValue(NumericUtils.ZERO);

      // Month fields are editable only when both an account and a year are selected; otherwise
      // they stay at zero.
      final boolean enabled = (cuentaObject != null && anioObject != null);
      for (Month month : Month.values())
      {
         // The listener is detached while this method writes the fields and reattached by the
         // final loop. This keeps recalculation out of the load and leaves each field with one
         // registration across repeated loads.
         this.depositosMap.get(month).removeUserInputListener(this.recalcListener);
         this.retirosMap.get(month).removeUserInputListener(this.recalcListener);

         this.depositosMap.get(month).setValue(NumericUtils.ZERO);
         this.depositosMap.get(month).setEditable(enabled);

         this.retirosMap.get(month).setValue(NumericUtils.ZERO);
         this.retirosMap.get(month).setEditable(enabled);

         this.saldosMap.get(month).setValue(NumericUtils.ZERO);
      }

      if (enabled)
      {
         CuentaBancariaDto cuenta = (CuentaBancariaDto) cuentaObject.getObject();
         int anio = anioObject.getId();

         // Built the same way as in onConfirm, so loading and saving address the same stored JSON
         // for the account.
         final String clave = CodeConstants.join("__150__", Integer.toString(cuenta.getId()));
         JSONObject saldos = this.cuentaBancariaService.jsonObjetoPorClave(clave);
         BigDecimal saldo;

         saldo = NumericUtils.safeBg(cuenta.getSaldoInicial());
         saldoArranqueField.setValue(saldo);

         // Acumula los movimientos de los años anteriores al seleccionado ("d" = depósitos, "r" = retiros)
         if (saldos.length() > 0)
         {
            // Year keys are parsed and sorted ascending so the loop can stop at the first year
            // that is not earlier than the selected one; a non-numeric key makes parseInt throw.
            // Example: a starting balance of 1000 and a 2023 entry with deposits totalling 500 and
            // withdrawals of 200 give 1300 as the opening balance for 2024.
            for (int anioJson : saldos.keySet().stream().map(key -> Integer.parseInt(key)).sorted().collect(Collectors.toList()))
            {
               if (anioJson < anio)
               {
                  JSONObject jsonAnio = saldos.getJSONObject(Integer.toString(anioJson));
                  for (Month month : Month.values())
                  {
                     // Each earlier year must hold all twelve month names, each with d and r, or
                     // getJSONObject and getBigDecimal throw a JSONException.
                     JSONObject jsonMes = jsonAnio.getJSONObject(month.name());
                     saldo = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(saldo, jsonMes.getBigDecimal("d")), jsonMes.getBigDecimal("r"));
                  }
               }
               else
                  break;
            }
         }
         saldoInicialAnioField.setValue(saldo);

         // If the selected year has no stored entry, the months keep the zeros set above.
         if (saldos.has(Integer.toString(anio)))
         {
            JSONObject jsonAnio = saldos.getJSONObject(Integer.toString(anio));
            BigDecimal dep, ret;
            JSONObject jsonMes;
            for (Month month : Month.values())
            {
               jsonMes = jsonAnio.getJSONObject(month.name());
               dep = jsonMes.getBigDecimal("d");
               ret = jsonMes.getBigDecimal("r");
               // saldo continues from the opening balance, so each month's balance is the previous
               // one plus deposits minus withdrawals. With an opening balance of 1300 and January
               // d=100, r=50, January shows 1350.
               saldo = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(saldo, dep), ret);

               depositosMap.get(month).setValue(dep);
               retirosMap.get(month).setValue(ret);
               saldosMap.get(month).setValue(saldo);
            }
         }
      }

      for (Month month : Month.values())
      {
         this.depositosMap.get(month).addUserInputListener(this.recalcListener);
         this.retirosMap.get(month).addUserInputListener(this.recalcListener);
      }
   }

   private void recalcularSaldos ()
   {
      // Repeats cargarSaldos' running balance, but from the values currently in the fields,
      // starting from the year's opening balance.
      BigDecimal saldo = saldoInicialAnioField.getValue();
      BigDecimal dep, ret;
      for (Month month : Month.values())
      {
         dep = NumericUtils.safeBg(depositosMap.get(month).getValue());
         ret = NumericUtils.safeBg(retirosMap.get(month).getValue());

         saldo = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(saldo, dep), ret);
         saldosMap.get(month).setValue(saldo);
      }
   }

   public void seleccionarCuenta (CuentaBancariaDto cuenta)
   {
      // The combo's action listener is removed before the match is selected, so setSelectedIndex
      // does not trigger a load. The account is then locked and loaded once explicitly; if no id
      // matches, the current selection stays. The listener is not added back.
      buildLayout();
      if (cuenta != null)
      {
         cuentaCombo.removeActionListener(this);
         for (int i = 0; i < cuentaCombo.getItemCount(); i++)
         {
            NamedObject item = (NamedObject) cuentaCombo.getItemAt(i);
            if (item != null && item.getId() == cuenta.getId())
            {
               cuentaCombo.setSelectedIndex(i);
               break;
            }
         }
         cuentaCombo.setEnabled(false);
         cargarSaldos();
      }
      showDialog();
   }

   @Override
   protected void onConfirm ()
   {
      final NamedObject cuentaObject = (NamedObject) cuentaCombo.getSelectedItem();
      final NamedObject anioObject = (NamedObject) anioCombo.getSelectedItem();

      // Without both selections there is no key or year to save under, so confirmation is refused
      // with an exception.
      if (cuentaObject == null || anioObject == null)
         throw new RuntimeException("Seleccione una cuenta y un a\u00f1o v\u00e1lidos");

      final String clave = CodeConstants.join("__150__", Integer.toString(cuentaObject.getId()));
      JSONObject saldos = this.cuentaBancariaService.jsonObjetoPorClave(clave);
      JSONObject nuevo = new JSONObject();
      // Each month is stored under its enum name, with d for deposits and r for withdrawals, the
      // shape cargarSaldos reads back.
      for (Month month : Month.values())
      {
         nuevo.put(
               month.name(),
               new JSONObject().put("d", NumericUtils.safeBg(depositosMap.get(month).getValue())).put("r", NumericUtils.safeBg(retirosMap.get(month).getValue())));
      }

      // Only the selected year's entry is replaced; other years in the loaded object are kept, and
      // the whole object is written back under the same key.
      saldos.put(Integer.toString(anioObject.getId()), nuevo);

      saldosStore.setConfiguracionObjeto(clave, saldos);
   }
}
