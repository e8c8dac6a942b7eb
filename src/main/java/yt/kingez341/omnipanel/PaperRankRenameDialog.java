/*
 * Shows a Paper dialog with one text field for renaming a rank and passes the typed text to a
 * caller-supplied callback. show builds the input, a save button bound to a single-use click
 * callback and a cancel button, then wraps them in a confirmation dialog that Escape can close.
 * Nothing is stored here; any rank change happens only inside onSave.
 */
package yt.kingez341.omnipanel;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;

final class PaperRankRenameDialog {
    private PaperRankRenameDialog() {}

    static void show(Player player, String title, String currentName, Consumer<String> onSave) {
        // The key rank_name must match the one read back in the click callback; a null current
        // name starts the field empty.
        TextDialogInput input = DialogInput.text(
            "rank_name",
            300,
            Component.text("New display name"),
            true,
            currentName == null ? "" : currentName,
            48,
            null
        );

        // uses(1) means the callback is not run again after its first use; onSave gets the raw
        // field text, only when the clicker is a Player, so trimming and validation are left to
        // it.
        DialogAction.CustomClickAction action = DialogAction.customClick((view, audience) -> {
            String value = view.getText("rank_name");
            if (audience instanceof Player clicker) {
                onSave.accept(value);
            }
        }, ClickCallback.Options.builder().uses(1).build());

        ActionButton save = ActionButton.create(
            Component.text("Save name"),
            Component.text("Keep the stable rank key and save only this display label."),
            150,
            action
        );
        // With a null action this button just closes the dialog.
        ActionButton cancel = ActionButton.create(
            Component.text("Cancel"),
            Component.text("Close without changing the rank."),
            100,
            null
        );

        // A null title falls back to Rename rank.
        player.showDialog(Dialog.create(builder -> builder.empty()
            .base(DialogBase.builder(Component.text(title == null ? "Rename rank" : title))
                .canCloseWithEscape(true)
                .inputs(List.of(input))
                .build())
            .type(DialogType.confirmation(save, cancel))));
    }
}
