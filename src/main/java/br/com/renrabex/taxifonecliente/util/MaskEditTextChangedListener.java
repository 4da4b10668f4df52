package br.com.renrabex.taxifonecliente.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats an EditText's text with a mask in which '#' stands for one typed character and every
 * other character is a literal. For example, the mask "## / ##" turns "0729" into "07 / 29".
 * Literals are written only between typed characters, so deleting never gets stuck on one, and
 * characters beyond the mask are cut.
 */
public class MaskEditTextChangedListener implements TextWatcher {

    private static final char PLACEHOLDER = '#';

    private final String mask;
    private final EditText editText;
    /**
     * Set while this listener replaces the text itself. The replacement comes back through the
     * watchers at once, also through any watcher that forwards to this one, and is ignored then.
     */
    private boolean isUpdating;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        this.mask = mask;
        this.editText = editText;
    }

    /**
     * Removes the mask's literal characters, keeping only what was typed.
     */
    private String unmask(String text) {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == PLACEHOLDER || mask.indexOf(c) < 0) {
                raw.append(c);
            }
        }
        return raw.toString();
    }

    private String applyMask(String raw) {
        StringBuilder masked = new StringBuilder();
        int rawIndex = 0;
        for (int i = 0; i < mask.length() && rawIndex < raw.length(); i++) {
            char m = mask.charAt(i);
            if (m == PLACEHOLDER) {
                masked.append(raw.charAt(rawIndex));
                rawIndex++;
            } else {
                masked.append(m);
            }
        }
        return masked.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isUpdating) {
            return;
        }

        String current = s.toString();
        String masked = applyMask(unmask(current));
        if (!masked.equals(current)) {
            isUpdating = true;
            try {
                editText.setText(masked);
                editText.setSelection(masked.length());
            } finally {
                isUpdating = false;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
