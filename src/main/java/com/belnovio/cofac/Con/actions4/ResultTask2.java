/*
 * Runnable that shows the captcha dialog for the given image bytes and stores the value returned
 * by promptCaptcha under the key "result" in the map it was given.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dialogs.CaptchaDialog;

import java.util.Map;

class ResultTask2 implements Runnable {
    final Map result;

    final CaptchaDialog converter;

    final byte[] data;

    final ConstanciaDownloadTask owner;

    ResultTask2(ConstanciaDownloadTask owner, Map result, CaptchaDialog converter, byte[] data) {
        this.owner = owner;
        this.result = result;
        this.converter = converter;
        this.data = data;
    }

    @Override
    public void run() {
        result.put("result", converter.promptCaptcha(data));
    }
}
