package com.teldelio.khanbi.dialogs;

import android.content.Context;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.dialog.BaseDialog;

/**
 * The e-mail form (recipients, message, days until the link expires) in the dialog template; the
 * header's e-mail button sends, the footer's cancel button closes.
 */
public class EmailDialog extends BaseDialog {

    /**
     * Uses the shared template. The OK button is hidden because the header's e-mail button does
     * the sending.
     */
    public EmailDialog(Context context) {
        super(context, R.layout.dialog_template);
        setHeaderText(context.getString(R.string.info_dialog_email));
        setContentLayout(R.layout.dialog_email);
        setHeaderEmailButtonVisible();
        setVisibleOkButton(false);
    }
}
