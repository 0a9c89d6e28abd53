// Stand-in for the support library's shrunk MenuItem helper "g", which support-28 does not publish
// under this name: it expands (b) and collapses (a) the item's action view, the refresh spinner.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
  private g() {
  }

  public static void b(MenuItem item) {
    item.expandActionView();
  }

  public static void a(MenuItem item) {
    item.collapseActionView();
  }
}
