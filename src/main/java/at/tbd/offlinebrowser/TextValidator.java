/*
 * Runs the subclass's validate after each edit of one EditText and, when the message is not empty,
 * shows it as the field's error. An empty string means valid; isValid runs validate again on the
 * current text, and getTextView lets callers set the error themselves.
 */
package at.tbd.offlinebrowser;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Objects;

public abstract class TextValidator implements TextWatcher {
    private final EditText mEditText;

    public TextValidator(EditText editText) {
        this.mEditText = editText;
    }

    public abstract String validate(String text);

    public boolean isValid() {
        // Reads the text at call time, so it also reports text that has not been edited since the
        // watcher was attached.
        return Objects.equals(validate(mEditText.getText().toString()), "");
    }

    public EditText getTextView() {
        return mEditText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Don't need this, so don't do anything
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        //Don't need this, so don't do anything
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Validate
        String text = mEditText.getText().toString();
        String error = validate(text);

        // Set text field to hold error
        if (!Objects.equals(error, "")) {
            // Sets an error only; an empty result leaves whatever error the field already shows.
            mEditText.setError(error);
        }
    }
}
