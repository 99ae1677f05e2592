/*
 * A Button that paints a horizontal stroke across its middle, with an optional arrowhead at the
 * left or right end, grey normally and darker while pressed or focused.
 */
package com.galrovan.androidapp.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Button;

public class SymbolButton extends Button {    
    /**
     * Paint and both rectangles are allocated once in the constructor and reused on every draw.
     */
    private Paint paint;
    private RectF rect;
	private RectF bounds;
    private symbol buttonSymbol;
    
    /**
     * none skips all extra drawing, including the centre line; each arrow adds two strokes at one
     * end of that line.
     */
    public enum symbol {
    	none,
    	arrowLeft,
    	arrowRight
    }
    
    /**
     * Works inside rect inset 15 px horizontally and 5 px vertically. For a 100x48 button, rect is
     * 0..100 by 4..40 and bounds 15..85 by 9..35, so the right arrow joins (85, 22) to (79, 9) and
     * (79, 35).
     */
    private void drawSymbol(Canvas canvas) {
		bounds.set(rect);
		bounds.inset(15,5);
    	// horizontal line through the middle
        canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), paint);
    	if (buttonSymbol == symbol.arrowRight) {
            canvas.drawLine(bounds.right, bounds.centerY(), bounds.right-6, bounds.top, paint);
            canvas.drawLine(bounds.right, bounds.centerY(), bounds.right-6, bounds.bottom, paint);
    	}
    	if (buttonSymbol == symbol.arrowLeft) {
            canvas.drawLine(bounds.left, bounds.centerY(), bounds.left+6, bounds.top, paint);
            canvas.drawLine(bounds.left, bounds.centerY(), bounds.left+6, bounds.bottom, paint);
    	}
    }
    
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

		paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        rect.set(0, 0, this.getWidth(),this.getHeight());
        // Trims 4 px from the top and 8 px from the bottom before the symbol is placed.
        rect.top+=4;
        rect.bottom-=8;

        // With no symbol, only what super.onDraw painted remains.
        if (buttonSymbol == symbol.none) return;
        
        paint.setStrokeWidth(5);
		paint.setColor(0xffaaaaaa);
		if (this.isPressed() || this.isFocused())
			paint.setColor(0xff442200);

        drawSymbol(canvas);
	}
    
    /**
     * The symbol is chosen only here; nothing in this class changes it afterwards.
     */
    public SymbolButton(Context context, symbol buttonSymbol) {
		super(context);
		paint = new Paint();
		rect = new RectF();
		bounds = new RectF();
    	this.buttonSymbol = buttonSymbol;
	}

}
