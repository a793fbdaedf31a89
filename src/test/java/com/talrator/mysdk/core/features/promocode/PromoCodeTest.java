/*
 * Tests the promo-code feature in three ways. The default dialog takes a code, checks it with the
 * backend, shows a result dialog and reports to its callback. The handler is called directly for
 * used, unknown and empty codes. Each ResultCode is mapped to a dialog title and text. Methods run
 * in name order; a_ starts the backend and enters the game, while b_ only reads resources.
 */
package com.talrator.mysdk.core.features.promocode;

import static com.talrator.mysdk.SdkTestSupport.app;
import static com.talrator.mysdk.SdkTestSupport.enterAndAccept;
import static com.talrator.mysdk.SdkTestSupport.idle;
import static com.talrator.mysdk.SdkTestSupport.latestDialog;
import static com.talrator.mysdk.SdkTestSupport.startBackend;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.CustomMsgDialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoCodeTest {

    /**
     * Holds the latest callback answer. It is reset to null before each request, so a non-null
     * value means this request has been answered.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    /**
     * Shows the default dialog with a callback that stores "code resultCode", types the code, and
     * presses the given AlertDialog button. After the answer it returns the dialog shown last,
     * which is the result dialog.
     */
    private CustomMsgDialog enterInDefaultDialog(String code, int button) {
        result.set(null);
        Features.PromoCode.getDefaultPromoCodeDialog().show((promoCode, resultCode) -> result.set(promoCode + " " + resultCode));
        AlertDialog input = (AlertDialog) latestDialog();
        ((EditText) shadowOf(input).getView()).setText(code);
        input.getButton(button).performClick();
        waitFor(() -> result.get() != null);
        return (CustomMsgDialog) latestDialog();
    }

    private Object check(String code) {
        result.set(null);
        // Calls the handler directly with no UI and returns just the ResultCode.
        Features.PromoCode.getPromoCodeHandler().checkPromoCode(code, (checked, resultCode) -> result.set(resultCode));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void a_defaultDialogChecksTheCodeWithTheBackendAndShowsTheResult() throws Exception {
        BackendStandIn backend = startBackend();
        enterAndAccept();
        backend.addPromoCode("GIFT", "VALID");
        CustomMsgDialog shown = enterInDefaultDialog(" GIFT ", AlertDialog.BUTTON_POSITIVE);
        // " GIFT " was typed with spaces but is reported as "GIFT VALID", so the code is trimmed
        // before the check and the callback.
        assertEquals("GIFT VALID", result.get());
        assertEquals(app().getString(R.string.my_label_promocode_dialog_success_title), shown.titleTextView.getText().toString());
        assertEquals(app().getString(R.string.my_label_promocode_dialog_success_text), shown.msgTextView.getText().toString());
        shown.confirmBtn.performClick();
        idle();
        // The result dialog's confirm button closes it; idle lets the dismissal run first.
        assertFalse(shown.isShowing());

        enterInDefaultDialog("GIFT", AlertDialog.BUTTON_NEGATIVE);
        // The negative button answers with a null code and CANCELLED, which concatenates to "null
        // CANCELLED".
        assertEquals("null CANCELLED", result.get());

        backend.addPromoCode("USED", "VALID");
        // The backend still holds USED as valid, but the local used mark makes the check answer
        // ALREADY_USED.
        Features.PromoCode.setPromoCodeUsed("USED");
        assertEquals(ResultCode.ALREADY_USED, check("USED"));
        assertEquals(ResultCode.INVALID, check("NOPE"));
        assertEquals(ResultCode.EMPTY_CODE, check(""));
        backend.stop();
    }

    @Test
    public void b_eachResultCodeHasItsTitleAndText() {
        // Indexed by ResultCode ordinal below, so the entries must follow the enum's declaration
        // order; the last two codes share the check-failed text.
        int[] texts = {R.string.my_label_promocode_dialog_success_text, R.string.my_label_promocode_dialog_cancel_text,
                R.string.my_label_promocode_dialog_error_empty_code_text, R.string.my_label_promocode_dialog_error_invalid_code_text,
                R.string.my_label_promocode_dialog_error_code_used_text, R.string.my_label_promocode_dialog_error_promo_over_text,
                R.string.my_label_promocode_dialog_error_max_uses_reached, R.string.my_label_promocode_dialog_error_check_failed_text,
                R.string.my_label_promocode_dialog_error_check_failed_text};
        for (ResultCode code : ResultCode.values()) {
            // VALID gets the success title, CANCELLED an empty title, and every other code the
            // error title.
            String title = code == ResultCode.VALID ? app().getString(R.string.my_label_promocode_dialog_success_title)
                    : code == ResultCode.CANCELLED ? "" : app().getString(R.string.my_label_promocode_dialog_error_title);
            // The code's name is the assertion message, so a failure shows which code mapped
            // wrongly.
            assertEquals(code.name(), title, Features.PromoCode.getPromoCodeDialogTitleForResultCode(code));
            assertEquals(code.name(), app().getString(texts[code.ordinal()]), Features.PromoCode.getPromoCodeDialogTextForResultCode(code));
        }
    }
}
