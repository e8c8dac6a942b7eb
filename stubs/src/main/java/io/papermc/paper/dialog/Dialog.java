// Stand-in for the Paper API type io.papermc.paper.dialog.Dialog: create() keeps what the builder set (read it through DialogRegistryEntry).
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;

public interface Dialog {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        StandInDialog dialog = new StandInDialog();
        value.accept(() -> dialog);
        if (dialog.base() == null || dialog.type() == null) throw new IllegalStateException("Dialog needs a base and a type");
        return dialog;
    }
}

/** Stand-in implementation: the dialog is its own builder; the host reads it as a DialogRegistryEntry. */
final class StandInDialog implements Dialog, DialogRegistryEntry.Builder {
    private DialogBase base;
    private DialogType type;

    @Override public DialogBase base() { return base; }
    @Override public DialogType type() { return type; }
    @Override public DialogRegistryEntry.Builder base(DialogBase base) { this.base = base; return this; }
    @Override public DialogRegistryEntry.Builder type(DialogType type) { this.type = type; return this; }
    @Override public String toString() { return "Dialog[" + base + ", " + type + "]"; }
}
