// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.action.DialogAction: only customClick, which OmniPanel uses.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickData(callback, options);
    }

    interface CustomClickAction extends DialogAction {
        DialogActionCallback callback();
        ClickCallback.Options options();
    }
}

record CustomClickData(DialogActionCallback callback, ClickCallback.Options options) implements DialogAction.CustomClickAction { }
