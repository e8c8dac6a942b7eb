// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.DialogBase: title, escape flag and inputs.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;

public interface DialogBase {
    Component title();
    Component externalTitle();
    boolean canCloseWithEscape();
    List<DialogInput> inputs();

    static Builder builder(Component title) { return new BaseBuilder(title); }

    /**
     * Paper's DialogBase.Builder also has setters for body, pause and after-action; this stub has
     * none, so those settings can't be set.
     */
    interface Builder {
        Builder externalTitle(Component externalTitle);
        Builder canCloseWithEscape(boolean canCloseWithEscape);
        Builder inputs(List<? extends DialogInput> inputs);
        DialogBase build();
    }
}

record BaseData(Component title, Component externalTitle, boolean canCloseWithEscape, List<DialogInput> inputs) implements DialogBase { }

final class BaseBuilder implements DialogBase.Builder {
    private final Component title;
    private Component externalTitle;
    private boolean canCloseWithEscape = true;
    private List<DialogInput> inputs = List.of();

    BaseBuilder(Component title) { this.title = title; }
    @Override public DialogBase.Builder externalTitle(Component value) { externalTitle = value; return this; }
    @Override public DialogBase.Builder canCloseWithEscape(boolean value) { canCloseWithEscape = value; return this; }
    @Override public DialogBase.Builder inputs(List<? extends DialogInput> value) { inputs = List.copyOf(new ArrayList<>(value)); return this; }
    @Override public DialogBase build() { return new BaseData(title, externalTitle, canCloseWithEscape, inputs); }
}
