// Stand-in for the Paper API type io.papermc.paper.dialog.DialogResponseView: the values a player submitted in a dialog.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
    Boolean getBoolean(String key);
}
