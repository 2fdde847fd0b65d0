/*
 * Text view that draws its text with an outline by keeping a second, private TextView built from
 * the same attributes, giving its paint a white stroke 4 pixels wide and drawing it under its own
 * text. Layout params, measuring and layout are all copied to the outline view, and onMeasure
 * copies this view's text into it whenever the two differ.
 */
package com.obronex.nhbx.mi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class StorkeTextView extends TextView {
    private TextView outlineTextView = null;

    public StorkeTextView(Context context){
        super(context);
        outlineTextView = new TextView(context);
        init();
    }

    public StorkeTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        outlineTextView = new TextView(context,attrs);
        init();
    }

    public StorkeTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        outlineTextView = new TextView(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Changes only the outline copy, so the text color of this view stays as set.
     */
    public void init(){
        TextPaint tp = outlineTextView.getPaint();
        tp.setStrokeWidth(4);
        tp.setStyle(Paint.Style.STROKE);
        outlineTextView.setTextColor(Color.WHITE);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        outlineTextView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence text = outlineTextView.getText();
        if (text == null || !text.equals(this.getText())){
            outlineTextView.setText(this.getText());
            // The outline copy has just changed, so a redraw is scheduled to show the new text.
            this.postInvalidate();
        }

        outlineTextView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The outline copy is given the same bounds so both texts line up.
        outlineTextView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first so the normal text paints over it, leaving only the stroke's
        // outer edge visible.
        outlineTextView.draw(canvas);
        super.onDraw(canvas);
    }
}
