/*
 * Resolves theme attributes to colours or resource ids, with 0 meaning unresolved, and derives the
 * two tints from them: the active tint is colorPrimary, and the inactive one is the secondary text
 * colour, falling back to the active tint.
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The colour a theme attribute resolves to, or 0 when it is not set. */
  static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With references followed, a literal colour lands in data; otherwise a colour resource id is
    // read through ContextCompat.getColor.
    if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return value.data;
    }
    return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
  }

  /** The resource a theme attribute refers to, or 0 when it is not set. */
  static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With references not followed, a reference attribute keeps its target id in data.
    if (!context.getTheme().resolveAttribute(attr, value, false)) return 0;
    return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
  }

  static Context getThemedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The active tint: the themed colorPrimary. */
  static int getForegroundColor(Context themed) {
    return resolveColor(themed, R.attr.colorPrimary);
  }

  /** The inactive tint: the themed secondary text colour, else the active one. */
  static int getSecondaryColor(Context themed, int active) {
    int color = resolveColor(themed, android.R.attr.textColorSecondary);
    // A resolved colour of 0, fully transparent, is also treated as unset and replaced by the
    // active tint.
    return color != 0 ? color : active;
  }
}
