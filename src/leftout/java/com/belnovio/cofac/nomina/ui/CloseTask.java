/*
 * Runnable that, when run, closes the CalculoTask it was built with; it also holds the
 * StampSeveranceTask it was given.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dialogs2.CalculoTask;

class CloseTask implements Runnable
{

    CloseTask( StampSeveranceTask stampSeveranceTask, CalculoTask session )
    {
        this.owner = stampSeveranceTask;
        this.session = session;
    }


    @Override
    public void run()
    {
        session.close();
    }


    final CalculoTask session;
    final StampSeveranceTask owner;


}
