// Stand-in for a Layer message: its parts.
package com.layer.sdk.messaging;

import java.util.List;

public abstract class Message {
    public abstract List<MessagePart> getMessageParts();
}
