/*
 * Runnable that calls initSession on the given frame; the launcher queues it right after the show
 * task.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.main.MainFrame;

final class StartFrameTask implements Runnable
{
    final MainFrame frame;

    StartFrameTask(MainFrame frame)
    {
        this.frame = frame;
    }

    public void run()
    {
        frame.initSession();
    }

}
