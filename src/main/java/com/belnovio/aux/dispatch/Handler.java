/*
 * Receiver-side callback that accepts or rejects a pending cancellation request for one CFDI.
 */
package com.belnovio.aux.dispatch;

import java.util.Map;

import com.belnovio.aux.base.NodeAccessors;

/**
 * Answers, as the receiver, a request to cancel a CFDI: accepts or rejects it.
 */
public interface Handler {

    void answerCancelRequest(NodeAccessors cfdi, String decision, Map<String, Object> cerKeyMap);
}
