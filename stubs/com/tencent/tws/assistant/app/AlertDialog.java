// Stand-in for the host UI framework's AlertDialog: hands on to the platform AlertDialog.
package com.tencent.tws.assistant.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Builder gathers the title, message and two buttons into a platform builder, and create() wraps
 * the dialog that builder makes. The wrapper passes on only isShowing, show and dismiss.
 */
public class AlertDialog
{
    private final android.app.AlertDialog dialog;

    private AlertDialog(android.app.AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public boolean isShowing()
    {
        return dialog.isShowing();
    }

    public void show()
    {
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public static class Builder
    {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context)
        {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId)
        {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public AlertDialog create()
        {
            return new AlertDialog(builder.create());
        }
    }
}
