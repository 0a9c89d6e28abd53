/*
 * Checks how AspectRatioImageView sizes itself. measure builds the view from attributes that name
 * an ancestor by id and gives it a square 96x96 drawable. It places the view full-width and
 * wrap-content inside a 400x300 FrameLayout carrying that id, measures the layout exactly, and
 * reads back the view's measured size as "WxH".
 */
package com.qualalio.nissasabyanmp3offline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control's size from a 96x96 px drawable inside a 400x300 px ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  @Test
  public void sizeFollowsDrawableWithinAncestorLimit() {
    // width: the full width, and the height derived from it; the height cap is not read.
    assertEquals("400x400", measure("width", "1.0"));
    // width|height with half the ancestor each way: the square that fits in 200x150.
    assertEquals("150x150", measure("width|height", "0.5"));
  }

  /**
   * The drawable is square, so both cases expect equal width and height; only fitMode and
   * widthRatio change between them, while heightRatio stays 0.5.
   */
  private static String measure(String fitMode, String widthRatio) {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fitMode, fitMode)
            .addAttribute(R.attr.parentId, "@id/recycler")
            .addAttribute(R.attr.widthRatio, widthRatio)
            .addAttribute(R.attr.heightRatio, "0.5")
            .build());
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(96);
    image.setIntrinsicHeight(96);
    view.setImageDrawable(image);
    FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
    // The id must match the parentId attribute's @id/recycler for the view to find this layout as
    // the one that limits it.
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
    ancestor.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Exact specs make the ancestor's measured size 400x300, the same as its layout params, so
    // either source of the limit gives the same numbers.
    ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }
}
