// Stand-in for the support library's shrunk name "c" (an AlertDialog) and its builder "c.a", which
// support-28 does not publish under these names: it hands on to the real AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
  c(Context context) {
    super(context);
  }

  public static class a {
    private final Context context;
    private String message;
    private View view;
    private DialogInterface.OnClickListener positive;
    private DialogInterface.OnClickListener negative;
    private DialogInterface.OnCancelListener cancel;

    public a(Context context) {
      this.context = context;
    }

    /** Its argument was lost in the shrinking; nothing to set. */
    public a a() {
      return this;
    }

    public a a(View view) {
      this.view = view;
      return this;
    }

    public a a(DialogInterface.OnClickListener listener) {
      this.positive = listener;
      return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
      this.cancel = listener;
      return this;
    }

    public a b(String message) {
      this.message = message;
      return this;
    }

    public a b(DialogInterface.OnClickListener listener) {
      this.negative = listener;
      return this;
    }

    public c b() {
      c dialog = new c(context);
      if (message != null) dialog.setMessage(message);
      if (view != null) dialog.setView(view);
      if (positive != null) {
        dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
      }
      if (negative != null) {
        dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
      }
      dialog.setOnCancelListener(cancel);
      return dialog;
    }
  }
}
