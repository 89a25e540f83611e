/*
 * Receives either a parsed result with its raw packet, or a failure code.
 */
package com.core.net;

import com.core.net.codec.MessageParser;

public interface ResultCallback {

    void onResult(Object result, MessageParser.Packet packet);

    void onFailure(Integer code);
}
