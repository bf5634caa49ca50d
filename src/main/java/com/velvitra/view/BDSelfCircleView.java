/*
 * Draws a half-capsule: a semicircle whose diameter equals the view height at one end, joined to a
 * rectangle that reaches the opposite edge. The shape is filled with fillColor and outlined in
 * gray. Direction 1 puts the round end on the left, and any other value puts it on the right. The
 * setters do not invalidate, so a change shows on the next redraw.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BDSelfCircleView extends View {

    private int circleDirection = 1;
    private int fillColor = Color.WHITE;

    public BDSelfCircleView(Context context) {
        super(context);
    }

    public BDSelfCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param direction  1->left circle  other->right circle
     */
    public void setCircleDirection(int direction){
        circleDirection = direction;
    }

    public  void setFillColor(int color){
        fillColor = color;
    }

    @Override
    public void onDraw(Canvas canvas){

        Paint paint = new Paint();
        Path path = new Path();
        //获得控件的宽度和高度
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // A height-by-height box gives an arc radius of height / 2; for example, height 40 puts
        // the arc in x 0..40 with radius 20.
        RectF oval = new RectF(0,0,height,height);      //用于定义的圆弧的形状和大小的界限

        //设置画笔的颜色和样式
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        if(circleDirection == 1){
            // Starting at 90 degrees (the bottom) and sweeping 180 clockwise traces the left half
            // through the leftmost point to the top.
            path.addArc(oval, 90, 180);
            // The straight part starts at the arc's center x; for width 200 and height 40 the
            // rectangle spans x 20..200.
            path.moveTo(height/2, 0);
            path.lineTo(width, 0);
            path.lineTo(width, height);
            path.lineTo(height/2, height);
        }else{
            // The arc box moves to the right edge; starting at -90 degrees sweeps through the right
            // side, and the rectangle extends leftward from width - height / 2.
            oval.offset(width - height, 0);
            path.addArc(oval, -90, 180);
            path.moveTo(width - height/2, 0);
            path.lineTo(0, 0);
            path.lineTo(0, height);
            path.lineTo(width - height/2, height);
        }

        // The same path is drawn twice, first filled and then stroked 1 px gray, so the outline
        // sits on top of the fill.
        canvas.drawPath(path,paint);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }
}
