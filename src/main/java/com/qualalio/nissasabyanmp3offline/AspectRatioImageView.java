/*
 * Sizes an ImageView from its drawable's aspect ratio. The constructor reads the fit mode bits, an
 * optional ancestor id and two ratio factors from XML attributes. onMeasure first shrinks the
 * available width and height to a fraction of that ancestor's size. It then forces one or both
 * dimensions from the drawable's intrinsic proportions and hands the resulting specs to
 * ImageView's own measurement. With no drawable, a fit mode of zero or a non-positive intrinsic
 * size, the incoming specs pass through unchanged.
 */
package com.qualalio.nissasabyanmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView
{
	private final boolean fitHeight;
	private final boolean fitWidth;
	private final double heightRatio;
	private final int parentId;
	private final double widthRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 0 keeps the width and derives the height, bit 1 the other way round
		this.fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x1) == 1;
		// With both bits set (mode 3), both flags are true and onMeasure fits the whole image
		// inside both limits.
		this.fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x2) == 2;
		// A value of -1 means no ancestor, and the limiting step in onMeasure is then skipped.
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// The ratios default to 1.0. When both stay at 1.0, the ancestor lookup is skipped even if
		// parentId is set.
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// These are content sizes: padding is subtracted here and added back when the forced specs
		// are built.
		double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// limit the available size to a fraction of the ancestor view with the given id
		if ((this.parentId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
		{
			// Walks up the parent chain until it leaves the View hierarchy. Only the nearest
			// ancestor with a matching id is used, and the loop stops there even if that
			// ancestor's layout params are null.
			for (ViewParent viewParent = getParent(); viewParent instanceof View; viewParent = viewParent.getParent())
			{
				View parentView = (View)viewParent;
				if (parentView.getId() == this.parentId)
				{
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null)
					{
						double limitWidth;
						// A fixed layout size in pixels is preferred. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's last
						// measured size, which is zero before its first measure pass.
						if (layoutParams.width > 0) {
							limitWidth = layoutParams.width * this.widthRatio - horizontalPadding;
						} else {
							limitWidth = parentView.getMeasuredWidth() * this.widthRatio - horizontalPadding;
						}
						double limitHeight;
						if (layoutParams.height > 0) {
							limitHeight = layoutParams.height * this.heightRatio - verticalPadding;
						} else {
							limitHeight = parentView.getMeasuredHeight() * this.heightRatio - verticalPadding;
						}
						// A limit only tightens the size, and a non-positive limit is ignored.
						// Example: an ancestor height of 800, heightRatio 0.5 and 20 pixels of
						// vertical padding give a limit of 380.
						maxHeight = (limitHeight > 0.0D) && (maxHeight > limitHeight) ? limitHeight : maxHeight;
						maxWidth = (limitWidth > 0.0D) && (maxWidth > limitWidth) ? limitWidth : maxWidth;
					}
					break;
				}
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if ((this.fitWidth) && (this.fitHeight))
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
				{
					// One uniform scale is taken from the tighter side. Example: maxWidth 300,
					// maxHeight 200 and a 200x100 image give min(1.5, 2.0) = 1.5, so the view
					// measures 300x150 plus padding.
					double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					// Both sizes are rounded to the nearest pixel by adding 0.5 before truncating,
					// and both are made EXACTLY.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(scale * intrinsicHeight + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0.0D)
				{
					// The width spec keeps its mode but takes maxWidth, so an ancestor limit caps it,
					// and only the height is forced. Example: maxWidth 300 and a 200x100 image give
					// height 150 plus padding.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(maxWidth + 0.5D)
						+ horizontalPadding, View.MeasureSpec.getMode(widthMeasureSpec)),
						View.MeasureSpec.makeMeasureSpec((int)(maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0D)
				{
					// Mirrors the fitWidth case with the axes swapped. Example: maxHeight 150 and
					// a 200x100 image give a width of 300 plus padding. The height spec is passed
					// on as received, so only the derived width reflects an ancestor limit.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * maxHeight / intrinsicHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
