/*
 * Detects the soft keyboard by comparing the screen height with the bottom of the window's visible
 * frame on each global layout pass, and reports the result to a KeyboardListener. The layout
 * listener is added when the view attaches to a window and removed when it detaches. keyboardShown
 * and keyboardHeight keep the latest result for callers.
 */
package com.obdarel.filemanager.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class KeyboardLayout extends FrameLayout {
	public interface KeyboardListener {
		public void onKeyboardChanged(boolean shown, int keyboardHeight);
	}
	
	/**
	 * Written only when the keyboard is judged shown, so after it hides this keeps the last shown
	 * height.
	 */
	public int keyboardHeight = 0;
	public boolean keyboardShown;
	public GlobalLayoutListener globalLayoutListener = new GlobalLayoutListener();
	public KeyboardListener keyboardListener;
	
	public KeyboardLayout(Context context) {
		this(context, null);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered while attached to a window, so it fires on every layout pass, not only on
		// keyboard changes.
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
		super.onDetachedFromWindow();
	}

	public int getKeyboardHeight() {
		return keyboardHeight;
	}
	
	public KeyboardListener getKeyboardListener() {
		return keyboardListener;
	}

	public void setKeyboardListener(KeyboardListener keyboardListener) {
		this.keyboardListener = keyboardListener;
	}

	public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		public Rect visibleFrame = new Rect();
		/**
		 * Filled on the first lookup and reused for the life of the listener.
		 */
		public int screenHeight = 0;
		
		@Override
		public void onGlobalLayout() {
			KeyboardLayout.this.getWindowVisibleDisplayFrame(visibleFrame);
			int screenHeight = getScreenHeight();
			// The gap below the visible frame; e.g. a 2000px screen with frame bottom 1200 gives
			// 800.
			int currentKeyboardHeight = screenHeight - visibleFrame.bottom;
			int delta = Math.abs(currentKeyboardHeight);
			boolean shown = false;
			// A gap of more than a fifth of the screen counts as a keyboard: with 2000px, 800 >
			// 400 means shown, while a 100px gap does not.
			if (delta > screenHeight / 5) {
				shown = true;
				currentKeyboardHeight = screenHeight - visibleFrame.bottom;
				KeyboardLayout.this.keyboardHeight = currentKeyboardHeight;
			}
			KeyboardLayout.this.keyboardShown = shown;
			
			// Called on every layout pass, even when shown has not changed, and is passed the raw
			// gap even when the keyboard is not shown.
			if (KeyboardLayout.this.getKeyboardListener() != null) {
				KeyboardLayout.this.getKeyboardListener().onKeyboardChanged(shown, currentKeyboardHeight);
			}
		}

		public final int getScreenHeight() {
			if (screenHeight > 0) {
				return screenHeight;
			}
			
			WindowManager wm = (WindowManager)KeyboardLayout.this.getContext().getSystemService(Context.WINDOW_SERVICE);  
			Display display = wm.getDefaultDisplay();
			screenHeight = display.getHeight();
			return screenHeight;
		}
	}
}
