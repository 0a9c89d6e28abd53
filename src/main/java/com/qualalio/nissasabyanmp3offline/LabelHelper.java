/*
 * Supplies the app name's string resource as the default label id, and turns any label id into its
 * text through the given Context.
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.Context;

/** The label that share texts fall back to: the app's name. */
final class LabelHelper {
  private LabelHelper() {
  }

  static int getDefaultLabelId(Context context) {
    return R.string.app_name;
  }

  static String getLabel(Context context, int id) {
    return context.getString(id);
  }
}
