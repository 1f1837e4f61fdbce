/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. XML attributes choose which
 * axes to adjust and can name an ancestor id with width and height fractions. The constructor
 * decodes those attributes once into final fields. onMeasure first may shrink the available
 * content size to a fraction of the matching ancestor. It then turns the drawable's intrinsic size
 * into exact measure specs and passes them to ImageView's own measuring.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Fractions of the matched ancestor's size, both defaulting to 1.0; when both stay 1.0 the
	 * ancestor lookup in onMeasure is skipped entirely.
	 */
	private final double heightRatio;
	/**
	 * -1 means no ancestor was named in XML.
	 */
	private final int matchViewId;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final boolean adjustWidth;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set. Bit 1 adjusts the width and bit 2 adjusts the height, so the
		// value 3 adjusts both.
		this.adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.matchViewId = array.getResourceId(R.styleable.AspectRatioImageView_matchViewId, -1);
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padding_sum_x = this.getPaddingLeft() + this.getPaddingRight();
		int padding_sum_y = this.getPaddingTop() + this.getPaddingBottom();
		// Sizes are worked out for the content box, so padding is removed here and added back when
		// the exact specs are built below.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_sum_x;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_sum_y;
		if (this.matchViewId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
			// limit the available size to a fraction of the matching ancestor's size
			View parent_view = (View)this.getParent();

			// Walks up the parents and stops at the first view whose id matches, even if it has no
			// layout params; if none matches, the sizes stay as the specs gave them.
			while(parent_view != null) {
				if (parent_view.getId() == this.matchViewId) {
					ViewGroup.LayoutParams layoutParams = parent_view.getLayoutParams();
					double x_scaled_with_padding;
					double y_scaled_with_padding;
					if (layoutParams != null) {
						// Takes the ancestor's fixed layout width when positive, otherwise its
						// last measured width, which may still be 0; e.g. width 400, ratio 0.5 and
						// padding 20 give 180.
						x_scaled_with_padding = (layoutParams.width > 0 ? layoutParams.width : parent_view.getMeasuredWidth()) * this.widthRatio - padding_sum_x;
						if (layoutParams.height > 0) {
							y_scaled_with_padding = layoutParams.height * this.heightRatio - padding_sum_y;
						}
						else {
							y_scaled_with_padding = parent_view.getMeasuredHeight() * this.heightRatio - padding_sum_y;
						}

						// The ancestor limit only ever shrinks the available size and is ignored
						// when it comes out zero or negative.
						if (x_scaled_with_padding > 0.0D && availableWidth > x_scaled_with_padding) {
							availableWidth = x_scaled_with_padding;
						}

						if (y_scaled_with_padding > 0.0D && availableHeight > y_scaled_with_padding) {
							availableHeight = y_scaled_with_padding;
						}
					}
					break;
				}
				parent_view = (View)parent_view.getParent();
			}
		}

		Drawable drawable = this.getDrawable();
		double intrinsicWidth;
		double intrinsicHeight;
		if (drawable != null) {
			intrinsicWidth = drawable.getIntrinsicWidth();
			intrinsicHeight = drawable.getIntrinsicHeight();
			if (this.adjustWidth && this.adjustHeight) {
				// Drawables without an intrinsic size report -1, so they fall through to plain
				// ImageView measuring.
				if (intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
					// Picks the smaller scale so the image fits both ways; e.g. 300x300 available
					// and a 600x400 drawable give min(0.5, 0.75) = 0.5, hence 300x200. Math.abs
					// keeps the scale non-negative when padding exceeds the spec size.
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int scaledWidth = (int)(intrinsicWidth * scale + 0.5D);
					final int scaledHeight = (int)(intrinsicHeight * scale + 0.5D);
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + padding_sum_x, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(scaledHeight + padding_sum_y, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustWidth) {
				if (intrinsicWidth > 0.0D) {
					// Height follows from the available width; e.g. width 300 and a 600x400
					// drawable give 200.5, cast to 200, while the width spec is passed on
					// unchanged.
					availableHeight = availableWidth * intrinsicHeight / intrinsicWidth + 0.5D;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)availableHeight + padding_sum_y, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustHeight) {
				if (intrinsicHeight > 0.0D) {
					availableWidth = availableHeight * intrinsicWidth / intrinsicHeight + 0.5D;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)availableWidth + padding_sum_x, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// An adjust value of 0 leaves the view measuring like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
