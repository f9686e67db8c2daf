/*
 * Makes every key release in a field of a PaymentCaptureDialog2 call that dialog's
 * recalculateVatAmount, so the amount follows each keystroke.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DialogFieldKeyListener extends KeyAdapter {
    
    final PaymentCaptureDialog2 dialog;
    
    DialogFieldKeyListener(final PaymentCaptureDialog2 dialog) {
        this.dialog = dialog;
    }


    @Override
    public void keyReleased(final KeyEvent evt) {
        dialog.recalculateVatAmount();
    }
}
