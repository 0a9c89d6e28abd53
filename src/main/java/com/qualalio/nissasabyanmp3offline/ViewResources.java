package com.qualalio.nissasabyanmp3offline;

final class ViewResources {
  static final class Styleable {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
