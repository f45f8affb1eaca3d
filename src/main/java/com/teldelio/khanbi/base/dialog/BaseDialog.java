/*
 * Shows a title-less dialog built from a caller-supplied layout. The layout must contain the
 * header text, OK button, cancel button, content area, header and footer views under fixed ids,
 * because the constructor and setters look them up by id. The constructor wires only the cancel
 * button to this class's onClick, which dismisses the dialog. The OK button does nothing until
 * setOkButtonActionListener is called. The remaining setters change text, visibility or content
 * after construction.
 */
package com.teldelio.khanbi.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelio.khanbi.R;

public class BaseDialog extends Dialog implements View.OnClickListener {

    private int mDialogLayoutResId;

    private TextView mHeaderText;

    private ImageButton mOkButton;
    private ImageButton mCancelButton;

    public BaseDialog(Context pContext, int pDialogLayoutResId) {
        super(pContext);

        // Android requires the window feature to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialogLayoutResId = pDialogLayoutResId;
        setContentView(mDialogLayoutResId);

        mHeaderText = (TextView) findViewById(R.id.dialog_header_text);

        mOkButton = (ImageButton) findViewById(R.id.dialog_ok_button);
        mCancelButton = (ImageButton) findViewById(R.id.dialog_cancel_button);

        // Only the cancel button routes to onClick; the OK button's action comes solely from
        // setOkButtonActionListener.
        mCancelButton.setOnClickListener(this);

        this.setCanceledOnTouchOutside(false);

        // A transparent window background lets the layout's own background shapes be the only
        // visible frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    public void setHeaderText(String pHeaderText) {
        mHeaderText.setText(pHeaderText);
    }

    public void setContentLayout(int layoutResID) {
        RelativeLayout dialogContentLayout = (RelativeLayout) findViewById(R.id.dialog_content);
        // Inflating with attachToRoot false still applies the container's layout params, and
        // addView then attaches the view. Each call appends another child without removing earlier
        // content.
        View finalDialog = getLayoutInflater().inflate(layoutResID, dialogContentLayout, false);
        dialogContentLayout.addView(finalDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    public void setOkButtonActionListener(View.OnClickListener pListener) {
        mOkButton.setOnClickListener(pListener);
    }

    public void setVisibleOkButton(boolean isVisible) {
        // INVISIBLE keeps the button's space in the footer, unlike the GONE used by the header and
        // footer methods below.
        mOkButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHeaderInvisible() {
        findViewById(R.id.dialog_header).setVisibility(View.GONE);
    }

    public void setFooterInvisible() {
        findViewById(R.id.dialog_footer).setVisibility(View.GONE);
    }

    public void setHeaderEmailButtonVisible() {
        findViewById(R.id.dialog_header_email_button).setVisibility(View.VISIBLE);
    }
}
