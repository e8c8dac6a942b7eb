// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.input.DialogInput: only the text input, which OmniPanel uses.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    static TextDialogInput text(String key, int width, Component label, boolean labelVisible, String initial, int maxLength, TextDialogInput.MultilineOptions multilineOptions) {
        return new TextInputData(key, width, label, labelVisible, initial, maxLength, multilineOptions);
    }
}

record TextInputData(String key, int width, Component label, boolean labelVisible, String initial, int maxLength,
                     TextDialogInput.MultilineOptions multiline) implements TextDialogInput { }
