package com.garrivik.widget.pageindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A support ViewPager that animates page changes with the TransitionEffect set by
 * setTransitionEffect (Standard: none).
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut,
		RotateUp, RotateDown, Accordion
	}

	private TransitionEffect effect = TransitionEffect.Standard;

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect;
		if (effect == TransitionEffect.Standard) {
			setPageTransformer(false, null);
		} else {
			setPageTransformer(effect == TransitionEffect.Stack, new EffectTransformer());
		}
	}

	/**
	 * position is the page's offset from the current one: 0 centred, -1 one page left, 1 one page
	 * right.
	 */
	private class EffectTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			float width = page.getWidth();
			float height = page.getHeight();
			// start from the plain state, then apply the effect
			page.setPivotX(width / 2);
			page.setPivotY(height / 2);
			page.setRotation(0);
			page.setRotationX(0);
			page.setRotationY(0);
			page.setScaleX(1);
			page.setScaleY(1);
			page.setTranslationX(0);
			page.setAlpha(1);
			if (position <= -1 || position >= 1) {
				return;
			}
			float abs = Math.abs(position);
			switch (effect) {
			case Tablet:
				page.setRotationY(30 * position);
				break;
			case CubeIn:
				page.setPivotX(position > 0 ? 0 : width);
				page.setRotationY(-90 * position);
				break;
			case CubeOut:
				page.setPivotX(position > 0 ? 0 : width);
				page.setRotationY(90 * position);
				break;
			case FlipVertical:
				page.setTranslationX(-width * position);
				page.setRotationX(180 * position);
				page.setAlpha(abs < 0.5f ? 1 : 0);
				break;
			case FlipHorizontal:
				page.setTranslationX(-width * position);
				page.setRotationY(180 * position);
				page.setAlpha(abs < 0.5f ? 1 : 0);
				break;
			case Stack:
				if (position > 0) {
					page.setTranslationX(-width * position);
				}
				break;
			case ZoomIn:
				page.setScaleX(1 - abs / 2);
				page.setScaleY(1 - abs / 2);
				break;
			case ZoomOut:
				page.setScaleX(1 + abs);
				page.setScaleY(1 + abs);
				page.setAlpha(1 - abs);
				break;
			case RotateUp:
				page.setPivotY(0);
				page.setRotation(-15 * position);
				break;
			case RotateDown:
				page.setPivotY(height);
				page.setRotation(15 * position);
				break;
			case Accordion:
				page.setPivotX(position > 0 ? 0 : width);
				page.setScaleX(1 - abs);
				break;
			default:
				break;
			}
		}
	}
}
