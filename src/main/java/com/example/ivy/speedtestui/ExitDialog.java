/*
 * Shows an exit prompt with the dialog theme and passes the user's choice to an ExitListener. The
 * layout is inflated when the dialog is created, and one shared click handler sends the confirm
 * button to onConfirm and both the cancel button and the close image to onCancel. Closing the
 * dialog is left to the listener, since onClick never dismisses it.
 */
package com.example.ivy.speedtestui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.neuntech.speed.test.R;

public class ExitDialog extends Dialog {

    private Context context;
    private ExitListener listener;

    public ExitDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    public void setupViews() {
        // Inflated with a null parent, so the dialog window supplies the layout; it runs from
        // onCreate, so the views exist only once the dialog has been created.
        View view = LayoutInflater.from(context).inflate(R.layout.exit, null);
        this.setContentView(view);
        Button sureExit = view.findViewById(R.id.yes_exit);
        Button cancel = view.findViewById(R.id.no_exit);
        ImageView closeImage = view.findViewById(R.id.exit_dia);
        sureExit.setOnClickListener(new ExitClickListener());
        cancel.setOnClickListener(new ExitClickListener());
        closeImage.setOnClickListener(new ExitClickListener());
    }

    public void setListener(ExitListener listener) {
        this.listener = listener;
    }

    public interface ExitListener {
        void onConfirm();

        void onCancel();
    }

    private class ExitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // setListener must have been called before any tap, because each case calls listener
            // without a null check.
            switch (v.getId()) {
                case R.id.yes_exit:
                    listener.onConfirm();
                    break;
                case R.id.no_exit:
                    listener.onCancel();
                    break;
                case R.id.exit_dia:
                    listener.onCancel();
                    break;
            }
        }
    }
}
