/*
 * When the watched component loses focus, recalculatePagos runs on the PaymentCaptureDialog4 it
 * holds; gaining focus does nothing.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class CobroFocusLostAdapter extends FocusAdapter
{
    final PaymentCaptureDialog4 target;

    CobroFocusLostAdapter(PaymentCaptureDialog4 target)
    {
        this.target = target;
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        target.recalculatePagos();
    }
}
