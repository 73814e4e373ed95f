/*
 * Wraps a native time axis widget, passing most properties straight through and converting Android
 * bitmaps, colours, fonts, sizes, margins and rectangles with NChartTypesConverter. Tick-title
 * font, tick-title colour and tick colour are also cached in Java fields, seeded from the native
 * axis in the constructor, so their getters never query it; every other getter reads the native
 * axis each time. Timestamps are pulled from a weakly held data source and turned into a native
 * string array. Resource-ID overloads decode bitmaps with BitmapFactory and delegate to the bitmap
 * setters.
 */
package com.quanotec.NChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quanotec.NFoundation.NArray;
import com.quanotec.NFoundation.NMutableArray;
import com.quanotec.NFoundation.NRect;
import com.quanotec.NFoundation.NString;
import com.quanotec.NWidgets.NWTimeAxis;

import java.lang.ref.WeakReference;

public class NChartTimeAxis extends NChartAxis {
    private final NWTimeAxis timeAxis3D;
    /**
     * Held weakly, so the caller must keep its own reference or the axis finds no timestamps once
     * the source is collected.
     */
    private WeakReference<NChartTimeAxisDataSource> dataSource;

    NChartTimeAxis(NWTimeAxis axis3D, NChart chart) {
        super();
        timeAxis3D = axis3D;
        setChart(chart);
        // Step-by-step playback is switched off for every new axis.
        timeAxis3D.setPlayTimelineStepByStep(false);
        this.tickTitlesFont = NChartTypesConverter.convertFont(timeAxis3D.font());
        this.tickTitlesColor = NChartTypesConverter.convertColor(timeAxis3D.labelsColor());
        this.tickColor = NChartTypesConverter.convertColor(timeAxis3D.tickColor());
    }

    public boolean isVisible() {
        return timeAxis3D.visible();
    }

    public void setVisible(boolean visible) {
        timeAxis3D.setVisible(visible);
    }

    /**
     * Returns null when there is no source, it has been collected, or it yields null or an empty
     * array; otherwise copies the strings in order into a new native array.
     */
    NArray timestampsFromDataSource() {
        String[] strings = null;
        if (dataSource != null && dataSource.get() != null) {
            strings = dataSource.get().timestamps(this);
        }

        if (strings == null || strings.length == 0)
            return null;

        NMutableArray result = NMutableArray.mutableArray();
        int length = strings.length;
        for (int i = 0; i < length; i++) {
            String obj = strings[i]; 
            result.addObject(NString.stringWithJString(obj));   
        }

        return result;   
    }

    public void setBeginButtonStateImages(Bitmap imageEnabled, Bitmap imagePressed) {
        timeAxis3D.setBeginButtonBitmaps(NChartTypesConverter.convertBitmap(imageEnabled), NChartTypesConverter.convertBitmap(imagePressed));
    }

    public void setEndButtonStateImages(Bitmap imageEnabled, Bitmap imagePressed) {
        timeAxis3D.setEndButtonBitmaps(NChartTypesConverter.convertBitmap(imageEnabled), NChartTypesConverter.convertBitmap(imagePressed));
    }
    
    /**
     * Package-private; public callers use the resource-ID overload below, which decodes both
     * images first.
     */
    void setPlayButtonStateImages(Bitmap imageEnabled, Bitmap imagePressed) {
        timeAxis3D.setPlayButtonBitmaps(NChartTypesConverter.convertBitmap(imageEnabled), NChartTypesConverter.convertBitmap(imagePressed));
    }

    /**
     * BitmapFactory.decodeResource returns null for a resource it cannot decode, and both results
     * are passed on as they come.
     */
    public void setPlayButtonStateImages(Context context, int playEnabledResID, int playPressedResID) {
        Bitmap playEnableBitmap = BitmapFactory.decodeResource(context.getResources(), playEnabledResID);
        Bitmap playPressedBitmap = BitmapFactory.decodeResource(context.getResources(), playPressedResID);

        setPlayButtonStateImages(playEnableBitmap, playPressedBitmap);
    }
    
    void setPauseButtonStateImages(Bitmap imageEnabled, Bitmap imagePressed) {
        timeAxis3D.setPauseButtonBitmaps(NChartTypesConverter.convertBitmap(imageEnabled), NChartTypesConverter.convertBitmap(imagePressed));
    }

    public void setPauseButtonStateImages(Context context, int pauseEnabledResID, int pausePressedResID) {
        Bitmap pauseEnableBitmap = BitmapFactory.decodeResource(context.getResources(), pauseEnabledResID);
        Bitmap pausePressedBitmap = BitmapFactory.decodeResource(context.getResources(), pausePressedResID);

        setPauseButtonStateImages(pauseEnableBitmap, pausePressedBitmap);
    }

    public void setHandlerImage(Bitmap image) {
        timeAxis3D.setHandlerBitmap(NChartTypesConverter.convertBitmap(image));
    }

    public void setHandlerImage(Context context, int handlerResID) {
        Bitmap handlerBitmap = BitmapFactory.decodeResource(context.getResources(), handlerResID);

        setHandlerImage(handlerBitmap);
    }

    /**
     * Offsets are in pixels and become fractions of the image width, each passed twice to the
     * texture-coordinate setter. Example: width 200, offsetLeft 20, offsetRight 50 give 0.1 and
     * 0.25.
     */
    public void setSliderImage(Bitmap image, float offsetLeft, float offsetRight) {
        
        float dLeft = offsetLeft/image.getWidth();
        float dRight = offsetRight/image.getWidth();

        timeAxis3D.setBarBitmapWithTexCoord(NChartTypesConverter.convertBitmap(image), dLeft, dLeft, dRight, dRight);
    }

    public void setSliderImage(Context context, int sliderResID, float offsetLeft, float offsetRight) {
        Bitmap sliderBitmap = BitmapFactory.decodeResource(context.getResources(), sliderResID);

        setSliderImage(sliderBitmap, offsetLeft, offsetRight);
    }

    /**
     * Sets all ten images in one native call, in the same order as the parameters.
     */
    public void setImages(Bitmap beginButtonEnabled, Bitmap beginButtonPressed, Bitmap endButtonEnabled,
                                 Bitmap endButtonPressed, Bitmap playButtonEnabled, Bitmap playButtonPressed,
                                 Bitmap pauseButtonEnabled, Bitmap pauseButtonPressed, Bitmap slider,
                                 Bitmap handler) {
        timeAxis3D.setBitmaps(NChartTypesConverter.convertBitmap(beginButtonEnabled), NChartTypesConverter.convertBitmap(beginButtonPressed),
                              NChartTypesConverter.convertBitmap(endButtonEnabled), NChartTypesConverter.convertBitmap(endButtonPressed),
                              NChartTypesConverter.convertBitmap(playButtonEnabled), NChartTypesConverter.convertBitmap(playButtonPressed),
                              NChartTypesConverter.convertBitmap(pauseButtonEnabled), NChartTypesConverter.convertBitmap(pauseButtonPressed),
                              NChartTypesConverter.convertBitmap(slider), NChartTypesConverter.convertBitmap(handler));
    }

    public void goToNextTick() {
        timeAxis3D.goToNextTick();
    }

    public void goToPreviousTick() {
        timeAxis3D.goToPreviousTick();
    }

    public void goToFirstTick() {
        timeAxis3D.goToFirstTick();
    }

    public void goToLastTick() {
        timeAxis3D.goToLastTick();
    }

    public void play() {
        timeAxis3D.startPlaying();
    }
    
    public void stop() {
        timeAxis3D.stopPlaying();
    }
    
    public int getCurrentIndex() {
        return timeAxis3D.currentIndex();
    }

    public void setCurrentIndex(int index) {
        timeAxis3D.setCurrentIndex(index);
    }

    /**
     * Returns null both when no source was set and when the weakly held one has been collected.
     */
    public NChartTimeAxisDataSource getDataSource () {
        return dataSource == null ? null : dataSource.get();
    }

    /**
     * Replaces any earlier source; null is accepted and makes timestampsFromDataSource return
     * null.
     */
    public void setDataSource (NChartTimeAxisDataSource new_value) {
        dataSource = new WeakReference<NChartTimeAxisDataSource>(new_value);
    }

    /**
     * Kept so getTooltip returns the same wrapper that was set; the native axis only receives its
     * inner tooltip, or null.
     */
    private NChartTimeAxisTooltip tooltip;
    public NChartTimeAxisTooltip getTooltip() {
        return tooltip;
    }
    
    public void setTooltip(NChartTimeAxisTooltip new_value) {
        tooltip = new_value;
        timeAxis3D.setTooltip(tooltip == null ? null : tooltip.getTooltip3D());
    }

    /**
     * Cached copy returned by the getter; the setter writes both this field and the native axis.
     */
    private NChartFont tickTitlesFont;
    public NChartFont getTickTitlesFont() {
        return tickTitlesFont;
    }

    public void setTickTitlesFont(NChartFont new_value) {
        tickTitlesFont = new_value;
        timeAxis3D.setFont(NChartTypesConverter.convertFont(new_value));
    }

    /**
     * Int colour, cached the same way as tickTitlesFont.
     */
    private int tickTitlesColor;
    public int getTickTitlesColor() {
        return tickTitlesColor;
    }

    public void setTickTitlesColor(int new_value) {
        this.tickTitlesColor = new_value;
        timeAxis3D.setLabelsColor(NChartTypesConverter.convertColor(new_value));
    }

    /**
     * Int colour, cached the same way as tickTitlesFont.
     */
    private int tickColor;
    public int getTickColor() {
        return tickColor;
    }

    public void setTickColor(int new_value) {
        this.tickColor = new_value;
        timeAxis3D.setTickColor(NChartTypesConverter.convertColor(new_value));
    }
    
    public PointF getTickSize() {
        return NChartTypesConverter.convertSize(timeAxis3D.tickSize());
    }
    
    public void setTickSize(PointF new_value) {
        timeAxis3D.setTickSize(NChartTypesConverter.convertSize(new_value));
    }
    
    public float getTickOffset() {
        return timeAxis3D.tickOffset();
    }
    
    public void setTickOffset(float new_value) {
        timeAxis3D.setTickOffset(new_value);
    }

    public float getTickTitlesOffset () {
        return timeAxis3D.labelsOffset();
    }

    public void setTickTitlesOffset (float new_value) {
        timeAxis3D.setLabelsOffset(new_value);
    }
    
    /**
     * The native value indexes values(), so the constant order of NChartTimeAxisTickShape must
     * match the native numbering, and a value outside it throws ArrayIndexOutOfBoundsException;
     * the setter sends the ordinal back the same way.
     */
    public NChartTimeAxisTickShape getTickShape() {
        return NChartTimeAxisTickShape.values()[(int)timeAxis3D.tickShape()];
    }
    
    public void setTickShape(NChartTimeAxisTickShape new_value) {
        timeAxis3D.setTickShape(new_value.ordinal());
    }

    /**
     * Same ordinal mapping as getTickShape, for NChartTimeAxisLabelsLayout.
     */
    public NChartTimeAxisLabelsLayout getTickTitlesLayout () {
        return NChartTimeAxisLabelsLayout.values()[(int)timeAxis3D.labelsLayout()];
    }

    public void setTickTitlesLayout (NChartTimeAxisLabelsLayout new_value) {
        timeAxis3D.setLabelsLayout(new_value.ordinal());
    }

    /**
     * Same ordinal mapping as getTickShape, for NChartTimeAxisLabelsPosition.
     */
    public NChartTimeAxisLabelsPosition getTickTitlesPosition () {
        return NChartTimeAxisLabelsPosition.values()[(int)timeAxis3D.labelsPosition()];
    }

    public void setTickTitlesPosition (NChartTimeAxisLabelsPosition new_value) {
        timeAxis3D.setLabelsPosition(new_value.ordinal());
    }

    public float getMinTickSpacing () {
        return timeAxis3D.minTickSpacing();
    }

    public void setMinTickSpacing (float new_value) {
        timeAxis3D.setMinTickSpacing(new_value);
    }

    public NChartMargin getMargin() {
        return NChartTypesConverter.convertMargin(timeAxis3D.margin());
    }

    public void setMargin (NChartMargin new_value) {
        // The native setter takes the sides in left, right, bottom, top order.
        timeAxis3D.setMarginDouble(new_value.left, new_value.right, new_value.bottom, new_value.top);
    }

    public boolean isAutohideTooltip() {
        return timeAxis3D.autohideTooltip();
    }

    public void setAutohideTooltip(boolean new_value) {
        timeAxis3D.setAutohideTooltip(new_value);
    }

    public float getAnimationTime() {
        return timeAxis3D.animationTime();
    }

    public void setAnimationTime(float new_value) {
        timeAxis3D.setAnimationTime(new_value);
    }

    public NChartMargin getPadding() {
        return NChartTypesConverter.convertMargin(timeAxis3D.padding());
    }

    public void setPadding(NChartMargin new_value) {
        // Same left, right, bottom, top order as setMargin.
        timeAxis3D.setPaddingDouble(new_value.left, new_value.right, new_value.bottom, new_value.top);
    }

    /**
     * Flips the vertical origin: y becomes screen height minus the native frame's far edge (y plus
     * height). Example: screen height 800, native y 50, height 100 give y 650; x, width and height
     * are kept.
     */
    public RectF getFrame() {
        NRect thisRect = timeAxis3D.frame();
        double y = timeAxis3D.delegateChartSettings().chartSettingsRenderManager().deviceScreenRect().height() - (thisRect.y() + thisRect.height());
        NRect newFrame = new NRect(thisRect.x(), y, thisRect.width(), thisRect.height());
        
        return NChartTypesConverter.convertRect(newFrame);
    }
}
