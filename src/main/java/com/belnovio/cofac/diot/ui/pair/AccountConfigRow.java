/*
 * Builds one account-configuration row from a JSON object, holding its code, level and config
 * together with either a sign combo box and amount field or, for manual rows, only a label.
 * Picking a sign writes it back into the same JSON under "o". computeBalance walks the config's
 * per-account entries and looks each one up in the rule map and the balance map. It adds or
 * subtracts the flagged balance components and shows the total in the amount field. Rows order by
 * level.
 */
package com.belnovio.cofac.diot.ui.pair;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.json.JSONObject;

public class AccountConfigRow implements ItemListener,Comparable
{
    String code;
    int level;
    JSONObject config;
    int index;
    JComboBox signBox;
    BigDecimalTextField amountField;
    JLabel manualLabel;

    /**
     * A missing "p" gives level 0 and a missing "o" defaults to "+". When "o" is "m" the row is
     * manual: only manualLabel is created, so call getSign, getAmountValue and computeBalance only
     * on non-manual rows, since they use signBox or amountField.
     */
    public AccountConfigRow(int index,String key,JSONObject json)
    {
        this.code=key;
        this.level=json.has("p") ? json.getInt("p") : 0;
        this.config=json;
        this.index=index;
        String beta=json.has("o") ? json.getString("o") : "+";
        if(!"m".equals(beta))
        {
            this.signBox=GuiUtils.createComboBox();
            this.signBox.addItem("+");
            this.signBox.addItem("-");
            this.signBox.setSelectedItem(beta);
            // The listener is attached after the stored sign is selected, so restoring it does not
            // write it back into the config.
            this.signBox.addItemListener(this);
            this.amountField=GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
            this.amountField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.amountField.setValue(NumericUtils.ZERO);
        }else this.manualLabel=GuiUtils.createSimpleLabel("<Manual>");        
    }

    

    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        // Switching signs fires DESELECTED for the old item and SELECTED for the new one; handling
        // only the latter writes "o" once per change.
        if(evt.getStateChange()==ItemEvent.SELECTED)
        {
            String beta=this.getSign();
            // This changes the JSON object passed to the constructor in place, so any other holder
            // of that object sees the new sign.
            this.config.put("o",beta);
        }
    }

    /**
     * Every key other than "p" and "o" must parse as an integer id into rules, and its value must
     * be an object with integer "c", "a" and "t" flags and optional "si" and "sa". A non-numeric
     * key or a missing c, a or t throws. Entries with no rule or no balance are skipped, and flag
     * values other than 1 or 2 add nothing. Example: si=1 and c=2, with an opening balance of 100
     * and charges of 30, gives 70.
     */
    public void computeBalance(Map<Integer,CuentaContableDto> rules,Map<String,CuentaBalanzaComprobacion> balances)
    {
        BigDecimal total=NumericUtils.ZERO;

        if(this.config.length()>0)
        {
            Set<String> keys=this.config.keySet();
            CuentaBalanzaComprobacion balance;
            JSONObject json;
            CuentaContableDto rule;
            int si,c,a,t,sa;
            for(String key:keys)
            {
                if ("p".equals(key))
                    continue;
                if("o".equals(key))
                    continue;
                json=this.config.getJSONObject(key);
                rule=rules.get(Integer.parseInt(key));
                if(rule==null)
                    continue;
                // Balances are looked up by the rule's account (getCuenta), not by the config key
                // itself.
                balance=balances.get(rule.getCuenta());
                if(balance==null)
                    continue;
                // each flag: 1 adds the amount, 2 subtracts it
                si=json.has("si") ? json.getInt("si") : 0;
                c=json.getInt("c");
                a=json.getInt("a");
                t=json.getInt("t");
                sa=json.has("sa") ? json.getInt("sa") : 0;
                if(1==si)
                    total=NumericUtils.bgAdd(total,balance.getSaldoInicial());
                else if (2==si)
                    total=NumericUtils.bgDel(total,balance.getSaldoInicial());
                if(1==c)
                    total=NumericUtils.bgAdd(total,balance.getCargos());
                else if (2==c)
                    total=NumericUtils.bgDel(total,balance.getCargos());
                if(1==a)
                    total=NumericUtils.bgAdd(total,balance.getAbonos());
                else if (2==a)
                    total=NumericUtils.bgDel(total,balance.getAbonos());
                // For "t" the amount comes from balanceByNature, which is given the rule's nature
                // together with the charges and credits.
                if(1==t)
                    total=NumericUtils.bgAdd(total,
                        CfdiReportUtils.balanceByNature(rule.getNaturaleza(),balance.getCargos(),balance.getAbonos()));
                else if (2==t)
                    total=NumericUtils.bgDel(total,
                        CfdiReportUtils.balanceByNature(rule.getNaturaleza(),balance.getCargos(),balance.getAbonos()));
                if(1==sa)
                    total=NumericUtils.bgAdd(total,balance.getSaldoActual());
                else if (2==sa)
                    total=NumericUtils.bgDel(total,balance.getSaldoActual());
            }
        }                
        // The field is overwritten on each call rather than accumulated; with no usable entries it
        // shows zero.
        this.amountField.setValue(total);
    }

    public void setLevel(int level)
    {
        this.level=level;
    }
    
    public void setCode(String code)
    {
        this.code=code;
    }
    
    public void setConfig(JSONObject config)
    {
        this.config=config;
    }
    
    public int getIndex()
    {
        return this.index;
    }
    
    public String getCode()
    {
        return this.code;
    }

    public int getLevel()
    {
        return this.level;
    }

    public String getSign()
    {
        return (String)this.signBox.getSelectedItem();
    }

    public BigDecimal getAmountValue()
    {
        return this.amountField.getValue();
    }

    public JSONObject getConfig()
    {
        return this.config;
    }

    public JComboBox getSignBox()
    {
        return this.signBox;
    }

    public BigDecimalTextField getAmountField()
    {
        return this.amountField;
    }

    public JLabel getManualLabel()
    {
        return this.manualLabel;
    }  
    
    /**
     * Negative when this row's level is lower, so sorting puts lower levels first. Rows on the
     * same level compare equal whatever their codes.
     */
    public int compareLevel(AccountConfigRow other) 
    {
        return this.level-other.level;
    }

    @Override
    public int compareTo(Object o)
    {
        // The cast is unchecked, so comparing against anything other than an AccountConfigRow
        // throws ClassCastException.
        return compareLevel((AccountConfigRow)o);
    }    
}
