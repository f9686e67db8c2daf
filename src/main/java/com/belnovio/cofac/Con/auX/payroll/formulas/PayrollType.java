/*
 * The four payroll kinds that can each have a formula. Each constant carries a lowercase label
 * that toString returns, and the editor panel uses that label to build storage keys.
 */
package com.belnovio.cofac.Con.auX.payroll.formulas;

/**
 * Representa el tipo de nomina para el cual se define una formula
 */
public enum PayrollType {
    
    NOMINA("nomina"),
    
    FINIQUITO("finiquito"),
    
    AGUINALDO("aguinaldo"),
    
    ASIMILABLES("asimilables");
    
    String valor;

    public static PayrollType[] allValues() {
        return values().clone();
    }
    
    /**
     * This looks up the constant name rather than the label: fromName("AGUINALDO") works, but
     * fromName("aguinaldo") throws IllegalArgumentException.
     */
    public static PayrollType fromName(String name){
        return Enum.valueOf(PayrollType.class, name);
    }

    private PayrollType(String valor) {
        this.valor = valor;
    }

    /**
     * Returns the lowercase label, so string concatenation such as tipo + ":" yields
     * "asimilables:" and not "ASIMILABLES:".
     */
    @Override
    public String toString() {
        return valor;
    }        
}
