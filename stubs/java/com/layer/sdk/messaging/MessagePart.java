// Stand-in for a Layer message part: MIME type and bytes.
package com.layer.sdk.messaging;

public abstract class MessagePart {
    public abstract String getMimeType();

    public abstract byte[] getData();
}
