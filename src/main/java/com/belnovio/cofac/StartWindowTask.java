/*
 * Calls autoLogin on the main frame when run; StartupLauncher queues it right after
 * ShowWindowTask.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.ui2.MainFrame;

final class StartWindowTask implements Runnable {
    final MainFrame window;

    StartWindowTask(MainFrame window) {
        this.window = window;
    }

    @Override
    public void run() {
        window.autoLogin();
    }
}
