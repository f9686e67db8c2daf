/*
 * Runnable that passes the given bytes to CaptchaDialog.promptCaptcha and puts its return value
 * into the shared map under the key "result", where the caller reads it after run finishes.
 */
package com.belnovio.cofac.util2;

import java.util.Map;

import com.belnovio.cofac.dialogs.CaptchaDialog;

final class ResultPutTask implements Runnable {

    final Map resultMap;
    final CaptchaDialog converter;
    final byte[] data;

    ResultPutTask(Map resultMap, CaptchaDialog converter, byte[] data) {
        this.resultMap = resultMap;
        this.converter = converter;
        this.data = data;
    }

    @Override
    public void run() {
        resultMap.put("result", converter.promptCaptcha(data));
    }
}
