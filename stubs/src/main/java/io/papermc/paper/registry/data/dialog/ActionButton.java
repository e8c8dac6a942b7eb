// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.ActionButton.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

public interface ActionButton {
    Component label();
    Component tooltip();
    int width();
    DialogAction action();

    static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new ButtonData(label, tooltip, width, action);
    }
}

record ButtonData(Component label, Component tooltip, int width, DialogAction action) implements ActionButton { }
