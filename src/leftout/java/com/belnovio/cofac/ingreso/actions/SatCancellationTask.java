/*
 * Background job that connects to the SAT service, looks up pending cancellation requests and, if
 * any exist, lets the user pick requests and an action in a CancelCfdiDialog. The chosen requests
 * and action are then passed to executeAction. Progress goes to a text dialog, and the session
 * opened at the start is disconnected in the finally block whatever the outcome.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.core.ErrorMessages;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CancelCfdiDialog;

import java.util.List;

class SatCancellationTask implements Runnable{
    @Override
    public void run() {
        try{
            // A brief pause comes before connecting; an interrupt is only printed, and the task
            // continues.
            Thread.sleep(500l);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        // This is declared outside the try so the finally block can tell whether a session was
        // opened; if resolving it throws, it stays null and no disconnect is attempted.
        String sessionId = null;
        try{
            this.console.appendText("Conectando con el sitio del SAT...");
            sessionId = CfdiSatHelper.resolveSessionIdForCfdi(owner.getSatService(), this.console, "CFDI 4.0");
            console.appendText("Buscando solicitudes pendientes...");
            List cancelaciones2 = owner.getCancellationService().findPending(sessionId);
            // An empty result only logs a message and never opens the dialog.
            if (cancelaciones2.size() > 0) {
                console.appendText("Se han encontrado " + cancelaciones2.size() + " solicitudes pendientes...");
                CancelCfdiDialog dialogoc = new CancelCfdiDialog(owner.getOwnerWindow(), cancelaciones2);
                // The dialog's result gates execution; declining only logs that the action was
                // cancelled, and nothing is sent to SAT.
                boolean aproved = dialogoc.showDialog();
                if (aproved) {
                    List solicitudes = dialogoc.getSelectedSolicitudes();
                    String response = dialogoc.getSelectedAction();
                    console.appendText("Ejecutando acci\u00f3n: " + response);
                    owner.getSatService().executeAction(sessionId, solicitudes, response);
                    console.appendText("Proceso terminado.");
                } else {
                    console.appendText("Acci\u00f3n cancelada");
                }
            } else {
                console.appendText("No existen solicitudes de cancelaci\u00f3n pendientes");
            }
        }catch(Exception e){
            e.printStackTrace();
            console.appendText("ERROR: " + ErrorMessages.describe(e));
            return;
        }finally{
            if(sessionId != null){
                console.appendText("Desconectando del SAT ...");
                owner.getSatService().disconnect(sessionId);
            }
            console.clearArea();
        }
    }

    final TextDialog console;

    final ReceivedCfdis owner;

    SatCancellationTask(ReceivedCfdis outer, TextDialog console){
        this.owner = outer;
        this.console = console;
    }
}
