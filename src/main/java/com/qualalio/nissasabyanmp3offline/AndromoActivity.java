/*
 * Gives each screen a common start. onCreate calls the subclass's setContentView() hook first,
 * then makes the layout's R.id.toolbar the action bar if the subclass enables it, shows the Up
 * arrow when isParentReachable() says so, and colours the status bar unless the subclass handles
 * window colour itself. Once the views are laid out, onToolbarSwatchReady is called one time with
 * -1 for both colours. Up (android.R.id.home) goes to the first parent class name and then always
 * ends this screen.
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view through the setContentView() hook, makes the
 * layout's toolbar the action bar, and takes Up back to the first parent class.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  public static class ActivityHelper {
    public ActivityHelper() {
    }

    /**
     * The app's screens all use the material theme, the only one with an Up arrow.
     */
    public boolean isParentReachable(Context context, String themeName) {
      // Matches only the exact string "material", so null or a name in another case gives false.
      return "material".equals(themeName);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before findViewById below, because the toolbar only exists once the layout is
    // set.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) setSupportActionBar(toolbar);
    }
    // Read after setSupportActionBar, so the Up flag lands on the toolbar when one was installed;
    // with no action bar nothing is set.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    // This runs only on API 21 and up, where Window.setStatusBarColor exists; a subclass returning
    // true from getHandleCustomWindowColor keeps its own colour.
    if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
    }
    // No album art is read, so the swatch carries no colours (-1) once the views exist.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        // The call is skipped if the screen is already finishing when the posted task runs.
        if (!isFinishing()) onToolbarSwatchReady(-1, -1);
      }
    });
  }

  protected abstract void setContentView();

  protected void setToolbarTitle(int stringRes) {
    setTitle(stringRes);
  }

  /**
   * This is not an override of Activity.onCreateOptionsMenu; it inflates nothing and returns true.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      if (!isDetailActivity()) {
        String[] parents = getParentClassNamesArray();
        if (parents != null && parents.length > 0) {
          // Only the first name is used; CLEAR_TOP with SINGLE_TOP brings an existing parent
          // instance forward instead of stacking a new one.
          Intent up = new Intent().setClassName(this, parents[0]);
          up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(up);
        }
      }
      // This also runs for detail screens and when no parent is given, so Up always closes this
      // screen.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();
}
