/*
 * Static entry points for running code on the Swing event thread. Every method routes to one of
 * two primitives: invokeAndWait, which blocks until the task has run, or invokeLater, which only
 * queues it. The many aliases differ only in name, so the choice between them decides nothing
 * beyond which primitive runs. aux is the one method that leaves the event thread, starting a
 * plain background thread.
 */
package com.belnovio.cofac.util2;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Hands work to the Swing event thread. The "later" forms queue the task and return at once; the
 * "wait" forms return only after the task has run, so a caller may read what the task left behind.
 * Called on the event thread, the waiting forms run the task in place.
 */
public class SwingInvoker {

    /**
     * Only static methods, so no instances.
     */
    private SwingInvoker() {
    }

    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Runs the task on the event thread and waits for it. An exception thrown by the task is
     * rethrown here unchecked.
     */
    public static void invokeAndWait(Runnable task) {
        // SwingUtilities.invokeAndWait throws an Error when called on the event thread itself.
        // Running the task in place avoids that and gives the same wait-until-done result.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InvocationTargetException e) {
            // The task's own exception is unwrapped so callers see it directly. Only a checked
            // Throwable ends up wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs in place on the event thread, or queues the task from any other thread.
     */
    public static void runSafely(Runnable task) {
        // Unlike invokeLater, on the event thread the task has already run when this returns. From
        // other threads it has not.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Runs the task on a new background thread with the given name.
     */
    public static void aux(String threadName, Runnable task) {
        // Returns immediately. An exception in the task ends only that thread and goes to its
        // uncaught-exception handler.
        new Thread(task, threadName).start();
    }

    /**
     * This and the six aliases below it all block until the task has run.
     */
    public static void invoke(Runnable task) {
        invokeAndWait(task);
    }

    public static void invokeNow(Runnable task) {
        invokeAndWait(task);
    }

    public static void computeAndWait(Runnable task) {
        invokeAndWait(task);
    }

    public static void runAndWait(Runnable task) {
        invokeAndWait(task);
    }

    public static void runOnEdt(Runnable task) {
        invokeAndWait(task);
    }

    public static void runOnEdtWait(Runnable task) {
        invokeAndWait(task);
    }

    public static void runOnEventThread(Runnable task) {
        invokeAndWait(task);
    }

    /**
     * This and execute only queue the task.
     */
    public static void runLater(Runnable task) {
        invokeLater(task);
    }

    public static void execute(Runnable task) {
        invokeLater(task);
    }
}
