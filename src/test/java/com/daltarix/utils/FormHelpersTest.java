/*
 * Tests the form helpers. FormValidator toasts only the first failing field. PromptSpinnerAdapter
 * puts a disabled prompt row in front of the adapter it wraps. PhoneUtils masks input as it is
 * typed and unmasks it. DelayedAutoCompleteTextView filters only after its delay and shows a
 * loading indicator in the meantime.
 */
package com.daltarix.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.*;

import com.daltarix.AppTest;
import com.daltarix.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

public class FormHelpersTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    EditText field(String hint, String text) {
        EditText e = new EditText(app);
        e.setHint(hint);
        e.setText(text);
        return e;
    }

    /**
     * The form must be refused with a toast starting "O campo ".
     */
    static void refused(boolean valid, String toast) {
        assertFalse(valid);
        assertEquals("O campo " + toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validatorToastsTheFirstFailure() {
        FormValidator v = new FormValidator(app);
        assertFalse(v.isValidEmail("a@") || v.isValidEmail(null));
        EditText name = field("Nome", "Ana"), mail = field("E-mail", "a.b@c.co"), pw = field("Senha", "x");
        assertTrue(v.validateSignupForm(name, mail, pw) && v.validateEmailForm(mail, pw) && v.validateRequired(pw));
        // Forms that pass raise no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        pw.setText("");
        refused(v.validateEmailForm(mail, pw), "senha é obrigatório");
        refused(v.validateSignupForm(name, mail, pw), "senha é obrigatório");
        refused(v.validateRequired(pw), "senha é obrigatório");
        mail.setText("ab.co");
        // A malformed email fails both forms with the same toast.
        assertFalse(v.validateSignupForm(name, mail, pw) || v.validateEmailForm(mail, pw));
        assertEquals("Digite um e-mail válido", ShadowToast.getTextOfLatestToast());
        mail.setText("");
        refused(v.validateEmailForm(mail, pw), "e-mail é obrigatório");
        // The signup form calls the field "email", while the email form says "e-mail".
        refused(v.validateSignupForm(name, mail, pw), "email é obrigatório");
        name.setText("");
        // With every field empty, the name is reported, so the checks run name first.
        refused(v.validateSignupForm(name, mail, pw), "nome é obrigatório");
    }

    @Test
    public void promptSpinnerAdapterShiftsRows() {
        ArrayAdapter<String> items = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("RN", "PB")));
        PromptSpinnerAdapter a = new PromptSpinnerAdapter(items, R.layout.nenhum_estado_selecionado, app);
        FrameLayout parent = new FrameLayout(app);
        // 2 items plus the prompt give 3. The prompt is null, disabled and has id -1. Position 2
        // maps to PB, the second item, and has id 1.
        assertEquals("3 null PB -1 1 false", a.getCount() + " " + a.getItem(0) + " " + a.getItem(2) + " " + a.getItemId(0) + " " + a.getItemId(2) + " " + a.isEnabled(0));
        TextView p0 = (TextView) a.getView(0, null, parent), p1 = (TextView) a.getView(1, null, parent);
        assertEquals("Selecione um estado RN", p0.getText() + " " + p1.getText());
        items.clear();
        // When the wrapped adapter is empty, the prompt row goes too and the count is 0.
        assertEquals(0, a.getCount());
    }

    @Test
    public void phoneMaskFollowsTyping() {
        EditText phone = new EditText(app);
        phone.addTextChangedListener(PhoneUtils.insertMask("(##)####-#####", phone));
        phone.append("8");
        assertEquals("(8", phone.getText().toString());
        // Non-digits are dropped, so "4a9" adds only 4 and 9, and the mask inserts ")".
        phone.append("4a9");
        assertEquals("(84)9", phone.getText().toString());
        // The mask has 11 digit slots, so digits past the eleventh are discarded.
        phone.append("98877665599");
        assertEquals("(84)9988-77665", phone.getText().toString());
        // unmask removes the mask characters and keeps the 11 digits.
        assertEquals("84998877665", PhoneUtils.unmask(phone.getText().toString()));
    }

    @Test
    public void autoCompleteFiltersAfterItsDelay() {
        DelayedAutoCompleteTextView t = new DelayedAutoCompleteTextView(app, null);
        ArrayAdapter<String> a = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Arrays.asList("Natal", "Nazaré", "Recife"));
        t.setAdapter(a);
        ProgressBar bar = new ProgressBar(app);
        bar.setVisibility(View.GONE);
        t.setLoadingIndicator(bar);
        t.setText("Na");
        idleFor(700);
        t.setText("Nat");
        idleFor(700);
        // 1400 ms after "Na" all 3 items remain, so no filter for "Na" ran (that would leave 2).
        // 700 ms after "Nat" the filter is still pending, and the indicator is already showing.
        assertTrue(a.getCount() == 3 && bar.getVisibility() == View.VISIBLE);
        idleFor(60);
        waitFor(() -> bar.getVisibility() == View.GONE);
        // Soon after, the filter runs, the indicator hides, and only Natal matches "Nat".
        assertEquals("Natal1", a.getItem(0) + a.getCount());
    }
}
