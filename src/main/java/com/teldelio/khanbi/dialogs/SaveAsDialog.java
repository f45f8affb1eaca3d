/*
 * Offers PNG and PDF as save formats and reports the choice, together with the multi mode flag, to
 * a listener. In multi mode the PNG button is hidden, so PDF or cancel are the only choices. The
 * mode and listener are set through chained setters before showing. A recreated instance closes
 * itself in onCreate.
 */
package com.teldelio.khanbi.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;
import com.teldelio.khanbi.logging.Logger;

public class SaveAsDialog extends RoundedCornerDialog {

    private static final String TAG = SaveAsDialog.class.getSimpleName();

    /**
     * Format codes passed to onSaveMethodSelected.
     */
    public static final int METHOD_PNG = 1;
    public static final int METHOD_PDF = 2;

    /**
     * Read once in onCreateView, so it must be set before the view is built.
     */
    private boolean mMultiMode = false;

    private SaveMethodListener mSaveMethodListener;

    public static SaveAsDialog newInstance() {
        Bundle args = new Bundle();
        SaveAsDialog fragment = new SaveAsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this for chaining; a later change does not affect an already built view.
     */
    public SaveAsDialog setMultiMode(boolean multiMode) {
        this.mMultiMode = multiMode;
        Logger.d(TAG, "MultiMode is: "+mMultiMode);
        return this;
    }

    public SaveAsDialog setSaveMethodListener(SaveMethodListener listener) {
        this.mSaveMethodListener = listener;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode and the listener come from the caller and are not restored with the fragment, so
        // a recreated dialog closes; Save opens a new one.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_save_as, container, false);

        // In multi mode the PNG button gets no listener and is hidden.
        if(!mMultiMode) {
            view.findViewById(R.id.png_buton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener a tap does nothing and the dialog stays open.
                    if (mSaveMethodListener != null) {

                        // The dialog is dismissed before the listener runs.
                        dismiss();

                        mSaveMethodListener.onSaveMethodSelected(METHOD_PNG, mMultiMode);
                    }
                }
            });
        } else {
            view.findViewById(R.id.png_buton).setVisibility(View.GONE);
        }

        view.findViewById(R.id.pdf_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSaveMethodListener != null) {

                    dismiss();

                    // mMultiMode is passed on, so the listener sees whether a PDF save is for the
                    // multi case.
                    mSaveMethodListener.onSaveMethodSelected(METHOD_PDF, mMultiMode);
                }
            }
        });

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Receives METHOD_PNG or METHOD_PDF and the multi mode flag in force when the dialog was
     * built.
     */
    public interface SaveMethodListener {
        void onSaveMethodSelected(int method, boolean isMultiSaveMode);
    }

}
