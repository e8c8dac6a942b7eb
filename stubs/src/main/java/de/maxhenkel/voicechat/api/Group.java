// Stand-in for the Simple Voice Chat API type de.maxhenkel.voicechat.api.Group and its builder.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    String getName();

    UUID getId();

    interface Builder {
        Builder setName(String name);

        Builder setPersistent(boolean persistent);

        Group build();
    }
}
