/*
 * An ImageView that can size itself to keep its drawable's intrinsic aspect ratio inside the space
 * it is offered. The constructor reads the adjust flags, two ratios and an optional ancestor id
 * once. onMeasure may first shrink the available content box to a fraction of that ancestor's
 * size. It then turns the drawable's proportions into EXACTLY specs and hands them to ImageView's
 * own measuring.
 */
package com.mivomex.laguthomasarya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth, adjustHeight;

	private final double widthRatio, heightRatio;
	/**
	 * If not -1, this is the id of the ancestor View whose actual size to adjust this ImageView's 
	 * optimal size to.
	 */
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x01 of attribute 0 turns on width adjustment and bit 0x02 turns on height
		// adjustment, so a value of 3 sets both and 0 keeps plain ImageView measuring.
		adjustWidth = (array.getInt(0, 0) & 0x01) == 1;
		adjustHeight = (array.getInt(0, 0) & 0x02) == 2;
		targetViewId = array.getResourceId(2, -1);
		// Both ratios default to 1, and when both are 1 onMeasure skips ancestor clamping even if
		// a target id is set.
		widthRatio = array.getFloat(3, 1f);
		heightRatio = array.getFloat(1, 1f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight(),
				paddingV = getPaddingTop() + getPaddingBottom();
		// This is the content size available, e.g. a 300 px spec with 10 px padding on each side
		// gives 280.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingH,
				height = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		if ((targetViewId != -1) && (widthRatio != 1f || heightRatio != 1f)) {
			View target = null;
			ViewParent parent = getParent();
			// Walks up the parent chain; if no ancestor has the id, target ends at the topmost
			// parent and the id check below rejects it.
			while (parent != null) {
				target = (View) parent;
				if (target.getId() == targetViewId) break;
				parent = target.getParent();
			}
			if (target != null && target.getId() == targetViewId) {
				ViewGroup.LayoutParams params = target.getLayoutParams();
				if (params != null) {
					// A positive layout param, which is a fixed pixel size, is used before the
					// measured size; MATCH_PARENT and WRAP_CONTENT are negative and fall back to
					// it. E.g. measured width 400 with ratio 0.5 and 20 px padding gives 180.
					double targetWidth = ((params.width > 0) ? params.width 
							: target.getMeasuredWidth()) * widthRatio - paddingH,
							targetHeight = ((params.height > 0) ? params.height 
									: target.getMeasuredHeight()) * heightRatio - paddingV;
					// The target can only shrink the available size, and a non-positive target
					// size is ignored.
					if (targetWidth > 0 && width > targetWidth) width = targetWidth;
					if (targetHeight > 0 && height > targetHeight) height = targetHeight;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// The smaller factor makes the image fit both ways, e.g. 280x200 space and a
					// 100x50 drawable give min(2.8, 4) = 2.8, so 280x140 plus padding; adding 0.5
					// rounds.
					double factor = Math.min(Math.abs(width/w), Math.abs(height/h));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(factor*w+0.5) + paddingH, 
									MeasureSpec.EXACTLY), 
									MeasureSpec.makeMeasureSpec((int)(factor*h+0.5) + paddingV, 
											MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustWidth) {
				double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
				// Keeps the incoming width spec and derives the height from the available width,
				// e.g. 280 wide with a 100x50 drawable gives 140 plus vertical padding.
				if (w > 0) {
					super.onMeasure(widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int)(width*h/w+0.5) + paddingV, 
									MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustHeight) {
				double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
				// Mirrors the width case, deriving the width from the available height. A missing
				// drawable or a non-positive intrinsic size falls back to the incoming specs.
				if (h > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(height*w/h+0.5) + paddingH, 
									MeasureSpec.EXACTLY), 
									heightMeasureSpec);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
