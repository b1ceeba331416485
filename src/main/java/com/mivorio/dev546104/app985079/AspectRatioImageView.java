package com.mivorio.dev546104.app985079;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that can resize itself to keep its drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read the custom attribute for this class
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x01 of the first attribute turns on width adjustment and bit 0x02 turns on height
		// adjustment, so a value of 3 enables both.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		// A value of -1 means no ancestor was named, and onMeasure then skips the cap.
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
		int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
		// The sizes worked on below exclude padding, and the padding is added back when the new
		// measure specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

		// now check if need to adjust this view to max sizes set on a parent
		// view...
		if (this.parentViewId != View.NO_ID && !(this.widthRatio == 1.0 && this.heightRatio == 1.0)) {
			// go up the view hierarchy until the parent view is found...
			ViewParent parent = this.getParent();
			// Walks up through every ancestor, not only the direct parent, and stops at the first
			// one whose id matches, or at the root, whose parent is not a View.
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == this.parentViewId) {
					// found the matching parent view...
					ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
					if (parentLayout != null) {
						// get width of parent view
						double parentWidth;
						// A fixed layout size is preferred. For match_parent or wrap_content,
						// which are not positive, the ancestor's last measured size is used, which
						// may still be zero on the first pass.
						if (parentLayout.width > 0 ) {
							parentWidth = parentLayout.width;
						} else {
							parentWidth = parentView.getMeasuredWidth();
						}
						// adjust parent width by ratio and subtract any
						// padding this view has
						double maxWidth = (parentWidth * this.widthRatio) - widthPadding;
						double maxHeight;
						if (parentLayout.height > 0) {
							// get the height of the parent
							maxHeight = parentLayout.height;
							// adjust for ratio and padding...
							maxHeight = (maxHeight * this.heightRatio) - heightPadding;
						} else {
							// get the height of the parent
							maxHeight = parentView.getMeasuredHeight();
							// adjust for ratio and padding...
							maxHeight = (maxHeight * this.heightRatio) - heightPadding;							
						}
						// set new width and height of this view...
						if (maxWidth > 0 && width > maxWidth) {
							width = maxWidth;
						}
						// A cap of zero or less is ignored, so an unmeasured ancestor never
						// shrinks this view to nothing.
						if (maxHeight > 0 && height > maxHeight) {
							height = maxHeight;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		// size the view to keep the aspect ratio of the drawable...
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			// When both flags are set, the drawable is scaled uniformly to fit inside width x
			// height.
			if (this.adjustWidth && this.adjustHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// check to make sure that the intrinsic width and height are
				// real values...
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double widthResizeRatio = width / intrinsicWidth;
					double heightResizeRatio = height / intrinsicHeight;
					// use the ratios that reduces the size the most...
					double usableResizeRatio = Math.min(Math.abs(widthResizeRatio), Math.abs(heightResizeRatio));
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					width = (intrinsicWidth * usableResizeRatio) + 0.5;
					height = (intrinsicHeight * usableResizeRatio) + 0.5;
	
					// add any padding back...
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)width + widthPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)height + heightPadding, MeasureSpec.EXACTLY);
		
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				// check to make sure that the intrinsic width is a real value...
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// Only the height is derived and the incoming width spec is kept. Example: a
					// width of 300 and a 200x100 image give a height of 150.
					height = (width * intrinsicHeight) / intrinsicWidth;
					// round to nearest int and add padding back...
					height += 0.5;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)height + heightPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// check to make sure that the intrinsic height is a real value...
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Only the width is derived and the incoming height spec is kept.
					width = (height * intrinsicWidth) / intrinsicHeight;
					// round to nearest int and add padding back...
					width += 0.5;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)width + widthPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
