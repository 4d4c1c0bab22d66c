/*
 * Drawable that tiles lines of watermark text across its bounds on a rotated canvas. draw() sets
 * the color and size, measures the widest line to set the horizontal spacing, and then fills rows
 * with staggered blocks of all the lines. setAlpha and setColorFilter have empty bodies.
 */
package com.selravel.office;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.List;

public class WatermarkDrawable extends Drawable {

    private Paint paint = new Paint();
    private List<String> texts;
    private Context context;
    /**
     * Degrees passed to canvas.rotate, which turns around the canvas origin.
     */
    private int rotation;
    /**
     * In sp; draw converts it to pixels.
     */
    private int textSize;
    private String textColor;

    public WatermarkDrawable(Context context, List<String> texts, int rotation, int textSize, String textColor) {
        super();
        this.texts = texts;
        this.context = context;
        this.rotation = rotation;
        this.textSize =  textSize;
        this.textColor = textColor;
    }

    /**
     * Rounds to the nearest pixel: 14 sp at scaledDensity 3 gives (int)(42 + 0.5) = 42.
     */
    public static int sp2px(Context context,float sp){
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    @Override
    public void draw(Canvas canvas) {

        int right = getBounds().right;
        int bottom = getBounds().bottom;

        //设置文本颜色
        String color = TextUtils.isEmpty(textColor) ? "#AEAEAE" : textColor;
        paint.setColor(Color.parseColor(color));
        paint.setAntiAlias(true);
        paint.setTextSize(sp2px(context, textSize));

        //反复利用画布状态，通过旋转画布，反复绘制,还可以设置绘制间距
        canvas.save();
        canvas.rotate(rotation);

        // Vertical step in pixels between lines inside one block.
        float textEveryLineHeight = 50;
        float eachWidth = 0;

        //forEach遍历
        for (String content : texts) {
            float textWidth = paint.measureText(content);

            if(textWidth > eachWidth) {
                eachWidth = textWidth;
            }
        }

        // Example: bottom 1000 gives yGap 100 and rows at 100, 280, 460, 640, 820 and 1000, since
        // each row steps yGap + 80.
        int yGap = bottom / 10; // 行间距
        //每行字之间间隔50，奇数行错开一个文字宽度
        for (int offsetHeight = yGap, j = 0; offsetHeight <= bottom; j++, offsetHeight += yGap + 80) {
            // x starts at -right so the rotated canvas is still covered; odd rows shift by one
            // widest-line width and blocks step by twice that width.
            for (float xOffset = -right + j % 2 * eachWidth; xOffset < right; xOffset += 2 * eachWidth) {
                for (int n = 0; n < texts.size(); n++) {
                    canvas.drawText(texts.get(n),xOffset,offsetHeight + n * textEveryLineHeight,paint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // UNKNOWN tells the platform nothing about this drawable's transparency.
        return PixelFormat.UNKNOWN;
    }
}
