/*
 * Calls generateCurp on the owning PayrollEmployeeDialog after each released key whose key code is
 * an alphabetic character, which includes every letter key.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AlphaKeyReleaseListener extends KeyAdapter {
    final PayrollEmployeeDialog owner;
    
    AlphaKeyReleaseListener(PayrollEmployeeDialog parent){
        this.owner = parent;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (Character.isAlphabetic(e.getKeyCode())) {
            owner.generateCurp();
        }
    }    
}
