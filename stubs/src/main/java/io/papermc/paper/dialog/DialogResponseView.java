// Stand-in for Paper's DialogResponseView (not Paper's code): the text of each input when a button was clicked.
package io.papermc.paper.dialog;

import java.util.Map;

public class DialogResponseView {
    private final Map<String, String> texts;

    public DialogResponseView(Map<String, String> texts) { this.texts = texts; }

    public String getText(String key) { return texts.get(key); }
}
