/*
 * Builds the launcher list from SCREENS. Each name is both the key of its title resource
 * "<name>_activity_title" and the class name of an activity in this package, so list positions and
 * SCREENS indices line up.
 */
package com.qualalio.nissasabyanmp3offline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the screens by title and opens the one tapped. */
public class MainActivity extends ListActivity {
  static final String[] SCREENS = {
      "Audio252320", "Audio252322", "Audio252323", "Audio252331",
      "Audio252333", "Audio252334", "Audio252338", "Audio252340"
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] titles = new String[SCREENS.length];
    for (int i = 0; i < SCREENS.length; i++) {
      // The title is looked up by name at run time, so each screen needs a string resource named
      // after it.
      titles[i] = getString(getResources().getIdentifier(SCREENS[i] + "_activity_title", "string",
          getPackageName()));
    }
    setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // Position 0 opens <package>.Audio252320. Each class must be declared as an activity in the
    // manifest.
    startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
  }
}
