/*
 * Runnable that reads a result from the given file through the CaptchaDialog and stores it in the
 * shared map under "result", where the caller can read it once run has finished.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.dialogs2.CaptchaDialog;

import java.io.File;
import java.util.Map;

final class FileResultTask implements Runnable {
    final Map resultMap;
    final CaptchaDialog producer;
    final File file;

    FileResultTask(Map resultMap, CaptchaDialog producer, File file) {
        this.resultMap = resultMap;
        this.producer = producer;
        this.file = file;
    }

    @Override
    public void run() {
        this.resultMap.put("result", this.producer.readResult(this.file));
    }
}
