/*
 * Helpers for masked digit entry: unmask keeps only digits, and insertMask returns a watcher that
 * rewrites its field to fit the mask after every edit.
 */
package com.daltarix.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneUtils {

    public static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    // Lays the typed digits into the mask, where each '#' takes one digit.
    public static TextWatcher insertMask(final String mask, final EditText field) {
        return new TextWatcher() {
            boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) {
                    return;
                }
                // Rebuilding from bare digits each time means typed or deleted separators have no
                // effect. With mask "(##) ####" and digits "119" the loop gives "(11) 9". It stops
                // when the digits run out, so no trailing literal is added, and digits beyond the
                // last '#' are dropped.
                String digits = unmask(s.toString());
                StringBuilder masked = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i == digits.length()) {
                        break;
                    }
                    masked.append(m == '#' ? digits.charAt(i++) : m);
                }
                // setText fires afterTextChanged again; the flag makes that nested call return at
                // once.
                updating = true;
                field.setText(masked);
                field.setSelection(masked.length());
                updating = false;
            }
        };
    }
}
