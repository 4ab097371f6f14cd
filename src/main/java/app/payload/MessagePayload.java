/*
 * Holds one web message value and an int tag for its kind, so callers read it back through a
 * checked accessor or step through a list payload.
 */
package app.payload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public final class MessagePayload {
    public final Object data;
    // Payload kind (0 = string, 1 = array buffer); also serves as the read index over a list payload
    public int type;

    public MessagePayload(byte[] arrayBuffer) {
        Objects.requireNonNull(arrayBuffer);
        this.data = arrayBuffer;
        this.type = 1;
    }

    public MessagePayload(Serializable value) {
        this.data = value;
        this.type = 0;
    }

    public MessagePayload(ArrayList arrayList) {
        this.data = arrayList;
    }

    public MessagePayload() {
        this.type = 1;
        this.data = Collections.singletonList(null);
    }

    public String getString() {
        int current = this.type;
        // Only a tag of 0, as set by the Serializable constructor, passes; the array-buffer and
        // no-argument constructors set 1, so getString on those payloads throws
        // IllegalStateException.
        if (current != 0) {
            throw new IllegalStateException(new StringBuilder("Wrong data accessor type detected. ")
                    .append(current != 0 ? current != 1 ? "Unknown" : "ArrayBuffer" : "String").append(" expected, but got ")
                    .append("String").toString());
        }
        return (String) this.data;
    }

    public boolean hasMore() {
        // Compares the read index held in type with the list size, so data must be an ArrayList;
        // for example, type 2 on a three-item list gives true.
        return this.type < ((ArrayList) this.data).size();
    }
}
