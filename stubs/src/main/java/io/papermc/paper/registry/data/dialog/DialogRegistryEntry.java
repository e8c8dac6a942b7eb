// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.DialogRegistryEntry and its Builder.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilder;
import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    DialogBase base();
    DialogType type();

    interface Builder extends DialogRegistryEntry, RegistryBuilder<Dialog> {
        Builder base(DialogBase base);
        Builder type(DialogType type);
    }
}
