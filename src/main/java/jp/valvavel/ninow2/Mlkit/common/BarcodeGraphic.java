package jp.valvavel.ninow2.Mlkit.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.common.Barcode;

/** A read barcode's box, with its value, in the colour given. */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Barcode barcode;
    private final Paint box = new Paint();
    private final Paint text = new Paint();

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode, int color) {
        super(overlay);
        this.barcode = barcode;
        box.setColor(color);
        box.setStyle(Paint.Style.STROKE);
        box.setStrokeWidth(4f);
        text.setColor(color);
        text.setTextSize(48f);
    }

    @Override
    public void draw(Canvas canvas) {
        if (barcode.getBoundingBox() == null) return;
        RectF rect = translate(new RectF(barcode.getBoundingBox()));
        canvas.drawRect(rect, box);
        if (barcode.getRawValue() != null) canvas.drawText(barcode.getRawValue(), rect.left, rect.bottom + text.getTextSize(), text);
    }
}
