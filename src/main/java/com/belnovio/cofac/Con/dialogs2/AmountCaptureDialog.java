/*
 * Captures one decimal amount in a BigDecimalTextField and checks it against sign, zero and
 * upper-limit rules when the user confirms. Constructors only store settings, and createContent
 * builds the field and layout. showWithAmount builds the layout, preloads a value and shows the
 * dialog, and getAmount reads the result afterwards. onConfirm rejects a value by throwing a
 * RuntimeException whose Spanish message names the broken rule.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AmountCaptureDialog extends FormDialog {

        /**
         * Shorthand for a dialog that is not mandatory and has no upper limit (mandatory false,
         * maxValue null).
         */
        public AmountCaptureDialog(
          Window owner,
          String label,
          int precision,
          int scale,
          NumberFormat format,
          boolean allowNegative,
          boolean allowZero
        ){
            this(owner,label,precision,scale,format,allowNegative,allowZero,false,null);
        }

        public AmountCaptureDialog(
          Window owner,
          String label,
          int precision,
          int scale,
          NumberFormat format,
          boolean allowNegative,
          boolean allowZero,
          boolean mandatory
        ){
            this(owner,label,precision,scale,format,allowNegative,allowZero,mandatory,null);
        }

        public AmountCaptureDialog(
          Window owner,
          String label,
          int precision,
          int scale,
          NumberFormat format,
          boolean allowNegative,
          boolean allowZero,
          boolean mandatory,
          BigDecimal maxValue
        ){
            super(owner);
            this.label=label;
            this.precision=precision;
            this.scale=scale;
            this.format=format;
            this.allowNegative=allowNegative;
            this.allowZero=allowZero;
            this.mandatory=mandatory;
            this.maxValue=maxValue;
            setTitle("Capturar Cantidad");
        }

        @Override
        protected JComponent createContent() {
            // The field is created here rather than in the constructor, so it exists only after
            // the layout has been built.
            amountField=GuiUtils.createBigDecimal(precision, scale, format);

            // There are two columns: the label, then a field fixed at 150 pixels. The
            // accept/cancel row spans both and is centered.
            JPanel panel=new JPanel(new MigLayout("insets 10","[]3[150!]"));
            // A mandatory label is bold and suffixed, e.g. "Importe" becomes "Importe (*)".
            panel.add((mandatory)?
              GuiUtils.createBoldLabel(String.format("%s (*)",label)):
              GuiUtils.createSimpleLabel(label)
            );
            panel.add(amountField,"growx, wrap 15");
            panel.add(createAcceptCancelPanel(),"span, al c");
            bindEnterNavigation(amountField,getAcceptButton());
            return panel;
        }

        public boolean showWithAmount(BigDecimal amount){
            // amountField is assigned only in createContent, so the layout is built before the
            // value is set.
            buildLayout();
            amountField.setValue(amount);
            amountField.requestFocus();
            return showDialog();
        }

        public BigDecimal getAmount(){
            // onConfirm also reads the amount through this getter, so validation sees exactly what
            // callers get back.
            return NumericUtils.safeBg(amountField.getValue());
        }

        @Override
        protected void onConfirm(){
            // Rules run in this order and the first failure wins: with allowNegative and allowZero
            // both false, -5 reports the negative-value message.
            BigDecimal amount=getAmount();
            if(!allowNegative){
                if(NumericUtils.ltZero(amount)) {
                    throw new RuntimeException("El valor negativo no es permitido");
                }
            }
            if(!allowZero){
                if(NumericUtils.eqZero(amount)) {
                    throw new RuntimeException("El valor cero no es permitido");
                }
            }
            // A null maxValue disables the cap; otherwise the amount is compared against it with
            // NumericUtils.gt.
            if(maxValue!=null){
                if(NumericUtils.gt(amount,maxValue)) {
                    throw new RuntimeException("El valor capturado no puede ser mayor al tope");
                }
            }
        }

	//DATA

	String label;
	/**
	 * Total digits and decimal places handed to GuiUtils.createBigDecimal when the field is built.
	 */
	int precision;
	int scale;
	NumberFormat format;
	boolean allowNegative;
	boolean allowZero;
	boolean mandatory;
	/**
	 * Optional upper limit checked in onConfirm; null means no cap.
	 */
	BigDecimal maxValue;
	BigDecimalTextField amountField;
}
