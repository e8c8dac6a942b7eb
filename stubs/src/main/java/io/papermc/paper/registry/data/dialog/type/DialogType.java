// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.type.DialogType: only confirmation, which OmniPanel uses.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface DialogType {
    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new ConfirmationData(yesButton, noButton);
    }
}

record ConfirmationData(ActionButton yesButton, ActionButton noButton) implements ConfirmationType { }
