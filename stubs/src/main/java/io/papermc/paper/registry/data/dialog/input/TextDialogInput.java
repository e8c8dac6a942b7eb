// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.input.TextDialogInput.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface TextDialogInput extends DialogInput {
    int width();
    Component label();
    boolean labelVisible();
    String initial();
    int maxLength();
    MultilineOptions multiline();

    /**
     * Paper's MultilineOptions also gives maxLines; this stub has only height.
     */
    interface MultilineOptions {
        Integer height();
    }
}
