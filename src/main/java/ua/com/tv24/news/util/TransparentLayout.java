/*
 * A LinearLayout that fills its whole measured area with an opaque, near-black rectangle, then
 * draws its children over it.
 */
package ua.com.tv24.news.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentLayout extends LinearLayout{
	
	private Paint innerPaint = new Paint();

	public TransparentLayout(Context context) {
		super(context);
		
		innerPaint.setARGB(255, 1, 1, 1);
	}
	
	public TransparentLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		
		innerPaint.setARGB(255, 1, 1, 1);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF r = new RectF();
		r.set(0, 0, getMeasuredWidth(), getMeasuredHeight());		
		// Drawing the rectangle before super.dispatchDraw keeps it underneath the children.
		canvas.drawRect(r, innerPaint);
		
		super.dispatchDraw(canvas);
	}
	
}
