/*
 * Holds one node of the account tree, built from raw account values. The constructor puts dashes
 * into the code and the parent code at the positions given in levels. It maps a one-letter nature
 * code to both a balance side and a category, and it starts the node with an empty child list.
 * natureOf and categoryOf accept the same twelve letters, A to L, taken in pairs. Both letters of
 * a pair share one category; the first letter of each pair is Deudora and the second is Acreedora.
 * Any other letter throws a RuntimeException, so the node is never built.
 */
package com.belnovio.cofac.Con.actions5;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class AccountNode {
    String code;
    String name;
    String parentCode;
    String nature;
    String category;
    boolean isEditable;
    boolean isDetail;
    Date creationDate;
    String parentName;
    List<AccountNode> children;
    
    final AccountCatalogPanel owner;
    
    AccountNode(AccountCatalogPanel owner, List<Integer> levels, String code, String name, String parentCode, 
        String nature, boolean isEditable, int isDetail, Date creationDate, String parentName) {
        this.owner=owner;
        this.code=formatCode(levels, code);
        this.name=name;
        // A null parent code is kept as null instead of being passed to formatCode, which reads
        // the code's length and would throw.
        this.parentCode=parentCode!=null? formatCode(levels, parentCode): null;
        // Both lookups read the same raw letter. An unknown letter throws at this point, and a
        // null nature throws NullPointerException from equalsIgnoreCase.
        this.nature=natureOf(nature);
        this.category=categoryOf(nature);
        this.isEditable=isEditable;
        // The detail flag arrives as an int, and only exactly 1 counts as true, so 0, 2 or -1 all
        // give false.
        this.isDetail=1==isDetail;
        this.creationDate=creationDate;
        this.parentName=parentName;
        this.children=new ArrayList<>();
    }
    
    /***
     * Da formato al código agregando guiones de acuerdo al nivel.
     * 
     * @param parentLevels List<Integer>
     * @param code String
     * 
     * @return String
     */
    String formatCode(List<Integer> parentLevels, String code) {
        // A dash goes after the character at each zero-based index listed in parentLevels. For
        // example, code 1101001 with levels [0, 2] gives 1-10-1001. Indexes past the end of the
        // code add nothing.
        StringBuilder builder=new StringBuilder();
        for(int i=0; i<code.length(); i++) {
            builder.append(code.charAt(i));
            if(parentLevels.contains(i)) {
                builder.append('-');
            }
        }
        return builder.toString();
    }
    
    /**
     * Obtiene el nombre de la naturaleza de la cuenta.
     * 
     * @param nature String
     * 
     * @return String
     */
    String natureOf(String nature) {
        // Matching ignores case, so 'a' maps the same way as 'A'.
        if(nature.equalsIgnoreCase("A")) {
            return "Deudora";
        } else if(nature.equalsIgnoreCase("B")) {
            return "Acreedora";
        } else if(nature.equalsIgnoreCase("C")) {
            return "Deudora";
        } else if(nature.equalsIgnoreCase("D")) {
            return "Acreedora";
        } else if(nature.equalsIgnoreCase("E")) {
            return "Deudora";
        } else if(nature.equalsIgnoreCase("F")) {
            return "Acreedora";
        } else if(nature.equalsIgnoreCase("G")) {
            return "Deudora";
        } else if(nature.equalsIgnoreCase("H")) {
            return "Acreedora";
        } else if(nature.equalsIgnoreCase("I")) {
            return "Deudora";
        } else if(nature.equalsIgnoreCase("J")) {
            return "Acreedora";
        } else if(nature.equalsIgnoreCase("K")) {
            return "Deudora";
        } else if(nature.equalsIgnoreCase("L")) {
            return "Acreedora";
        }
        throw new RuntimeException("No se reconoce el tipo de cuenta: "+nature);
    }
    
    /**
     * Obtiene la clasificación de la cuenta.
     * 
     * @param nature String
     * 
     * @return String
     */
    String categoryOf(String nature) {
        // The pairs map as follows: A/B to Activo, C/D to Pasivo, E/F to Capital, G/H to
        // Resultados, I/J to Complementaria, and K/L to Orden.
        if(nature.equalsIgnoreCase("A")) {
            return "Activo";
        } else if(nature.equalsIgnoreCase("B")) {
            return "Activo";
        } else if(nature.equalsIgnoreCase("C")) {
            return "Pasivo";
        } else if(nature.equalsIgnoreCase("D")) {
            return "Pasivo";
        } else if(nature.equalsIgnoreCase("E")) {
            return "Capital";
        } else if(nature.equalsIgnoreCase("F")) {
            return "Capital";
        } else if(nature.equalsIgnoreCase("G")) {
            return "Resultados";
        } else if(nature.equalsIgnoreCase("H")) {
            return "Resultados";
        } else if(nature.equalsIgnoreCase("I")) {
            return "Complementaria";
        } else if(nature.equalsIgnoreCase("J")) {
            return "Complementaria";
        } else if(nature.equalsIgnoreCase("K")) {
            return "Orden";
        } else if(nature.equalsIgnoreCase("L")) {
            return "Orden";
        }
        throw new RuntimeException("No se reconoce el tipo de cuenta: "+nature);
    }
}
