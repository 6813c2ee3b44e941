/*
 * Draws an interactive circular chart as an Android view from two computation results held in
 * static fields: an inner one always, and an outer one in dual chart mode. Every instance shares
 * these two results. onSizeChanged derives the ring radii and bounding rectangles from the view
 * size. onDraw stores the canvas in mCanvas and runs the helpers in a fixed order: static rings,
 * ascendant offset, houses, sign sectors, sign icons, aspect chords, planet icons and the info
 * box. Each helper writes the screen box of what it draws back onto the item, getObject hit-tests
 * those boxes, and handleObjectTouch turns a hit into the current selection, whose details the
 * next draw rebuilds through the static ObjectInfo.Builder.
 */
package com.pelnedor.AstroTab.base.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pelnedor.AstroTab.base.R;
import com.pelnedor.AstroTab.base.Script.Aspect;
import com.pelnedor.AstroTab.base.Script.House;
import com.pelnedor.AstroTab.base.Script.Planet;
import com.pelnedor.AstroTab.base.Script.Sign;
import com.pelnedor.AstroTab.base.Script.ZodiaCompute;
import com.pelnedor.AstroTab.base.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.base.Services.cPrefsManager;
import com.pelnedor.AstroTab.base.util.DisplayHelper;
import com.pelnedor.AstroTab.base.util.ModeManager;

import java.util.ArrayList;

public class ZodiaComputeEngine extends View implements ZodiaCompute.OnComputationDoneListener {
    private static final String TAG = ZodiaComputeView.class.getName();
    
    /**
     * Zoom factor. Line widths, info text size and corner radius are divided by it, and the 2°
     * tick marks appear only when it is above 1.
     */
    protected float mScaleFactor = 1;
    protected House currentHouse;
    protected Sign currentSign;
    protected Planet currentPlanet;
    protected Rect viewRect;
    /**
     * Static, so all instances share the inner result and each construction overwrites it. A
     * container whose getBuilder() is null is treated as not ready.
     */
    private static ZodiaCompute.ResultContainer ZC_int = null;
    /**
     * Outer result, drawn only in dual chart mode. It is shared and overwritten the same way as
     * the inner one.
     */
    private static ZodiaCompute.ResultContainer ZC_ext = null;
    private int x_center, y_center;
    /**
     * Ring radii in pixels, all set in onSizeChanged. From the centre outward the order is
     * int_homcircle, int_zodcircle, ext_zodcircle, ext_homcircle.
     */
    private int int_zodcircle;
    private int ext_zodcircle;
    /**
     * Icon radii sit midway inside rings: radius_int for inner planets, radius_zod for sign icons,
     * radius_ext for outer planets.
     */
    private int radius_ext;
    private int radius_zod;
    private int radius_int;
    private int int_homcircle;
    private int ext_homcircle;
    /**
     * Square bounds of the four circles, as Path.arcTo needs.
     */
    private RectF exthomRect;
    private RectF inthomRect;
    private RectF extzodRect;
    private RectF intzodRect;
    /**
     * Side of every icon and label box, equal to the width of the ring between int_homcircle and
     * int_zodcircle.
     */
    private int pictSize;
    private Paint transparentFill;
    private Paint darkZodiacFill;
    private Paint lightZodiacFill;
    private Paint homFocus;
    private Paint minor_aspect;
    private Paint major_aspect;
    private Paint aspectFocus;
    private Paint yellow_line;
    private Paint red_line;
    private Paint normalLine;
    private Paint hom;
    private Paint ASC;
    private Paint MC;
    private int padding;
    /**
     * One display line width scaled down by zoom, recomputed at the start of each onDraw.
     */
    private float pixelSize;
    /**
     * House list chosen by the last drawHouses, or null when houses are hidden. drawPlanet and
     * getObject skip house logic on null.
     */
    private ArrayList<House> houses;
    /**
     * Scratch path shared by most helpers. Each helper resets it after drawing, so the next one
     * starts from an empty path.
     */
    private Path path;
    private int mCanvasWidth = 1;
    private int mCanvasHeight = 1;
    ArrayList<Sign> signs = new ArrayList<>(12);
    /**
     * Compute time of the latest finished computation, added to render time for the lag dot.
     */
    private int computationtime;
    /**
     * Canvas of the current onDraw call. The draw helpers use it, so they are only valid while
     * onDraw runs.
     */
    private Canvas mCanvas;
    private long mLastRendering;
    private final float pi = (float)Math.PI;
    private cPrefsManager preference;
    private ModeManager mode;
    /**
     * Ascendant longitude in degrees, subtracted from every longitude. This puts the chosen
     * ascendant at angle 0, left of centre, where the bright horizon line is drawn.
     */
    private double ASCD = 0;
    /**
     * Overlay built by the helper that draws the selected item. It is shown at the end of onDraw
     * and then cleared.
     */
    private ObjectInfo info;
    
    public ZodiaComputeEngine(Context context) {
        super(context);
        initDraw();
        // initDraw needs only resources, so it also runs in the layout editor. The computation
        // setup is skipped there, and onDraw then draws only the static rings.
        if (!isInEditMode()) {
            initZC(context);
        }
    }
    
    public ZodiaComputeEngine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDraw();
        if (!isInEditMode()) {
            initZC(context);
        }
    }
    
    /**
     * Detaches this view from both builders' completion callbacks; createListeners below
     * reattaches it. Both skip a container that is null or has no builder.
     */
    public void removeListeners() {
        if (ZC_int != null && ZC_int.getBuilder() != null) {
            ZC_int.getBuilder().setOnComputationDoneListener(null);
        }
        if (ZC_ext != null && ZC_ext.getBuilder() != null) {
            ZC_ext.getBuilder().setOnComputationDoneListener(null);
        }
    }
    
    public void createListeners(){
        if(ZC_int != null && ZC_int.getBuilder() != null)
            ZC_int.getBuilder().setOnComputationDoneListener(this);
        if(ZC_ext !=null && ZC_ext.getBuilder() != null)
            ZC_ext.getBuilder().setOnComputationDoneListener(this);
    }
    
    /**
     * Draws a chord on the inner house circle between the two planets' positions. When both
     * planets are focused, a wide blurred stroke in the aspect colour is drawn first as a glow
     * under the line. Minor aspects then get the dashed paint and major ones the solid paint.
     */
    private void drawAspect(Aspect aspect) {
        double angle_rad_1 = Math.toRadians(
                aspect.getFirstPlanet().getLongitude() - ASCD);
        double angle_rad_2 = Math.toRadians(
                aspect.getSecondPlanet().getLongitude() - ASCD);
        
        // The same ASCD shift and inner house circle are used for planet markers, so chord ends
        // meet the dots drawn by drawPlanet.
        float x_pos1 = GetX(angle_rad_1, int_homcircle, x_center);
        float y_pos1 = GetY(angle_rad_1, int_homcircle, y_center);
        float x_pos2 = GetX(angle_rad_2, int_homcircle, x_center);
        float y_pos2 = GetY(angle_rad_2, int_homcircle, y_center);
        
        final Paint paint;
        
        path.moveTo(x_pos1, y_pos1);
        path.lineTo(x_pos2, y_pos2);
        path.close();
        
        if (aspect.getFirstPlanet().isFocused() && aspect.getSecondPlanet().isFocused()) {
            aspectFocus.setColor(aspect.getColor());
            mCanvas.drawPath(path, aspectFocus);
        }
        
        if (aspect.isMinor()) {
            paint = minor_aspect;
        } else {
            paint = major_aspect;
        }
        
        paint.setColor(aspect.getColor());
        
        mCanvas.drawPath(path, paint);
        path.reset();
    }
    
    /**
     * Draws one radial divider per house, from the inner house circle to one icon size past the
     * outer one. It labels each house and records the label box as its bound for hit-testing, then
     * draws the midheaven axis as two opposite lines. A NullPointerException from any step ends
     * house drawing for the frame with no message.
     */
    private void drawHouses() {
        // House display 2 uses the outer chart's houses, but only in dual chart mode, and 1 uses
        // the inner chart's. Any other case clears houses, which drawPlanet and getObject read,
        // and returns.
        try {
            if (ZC_ext.getBuilder() != null
                    && preference.getHouseDisplay() == 2
                    && mode.isDualChart()) {
                houses = ZC_ext.getHouses();
            } else if (ZC_int.getBuilder() != null
                    && preference.getHouseDisplay() == 1) {
                houses = ZC_int.getHouses();
            } else {
                houses = null;
                return;
            }
            final Path path_hom = new Path();
            for (House house : houses) {
                Rect pictRect;
                // The same ASCD shift as planets, so a house beginning at the ascendant gets its
                // divider at angle 0.
                final double angle_rad = Math.toRadians(house.getBegin()) - Math.toRadians(ASCD);
                path_hom.rewind();
                path_hom.moveTo(GetX(angle_rad, int_homcircle, x_center),
                        GetY(angle_rad, int_homcircle, y_center));
                path_hom.lineTo(GetX(angle_rad, ext_homcircle + pictSize, x_center),
                        GetY(angle_rad, ext_homcircle + pictSize, y_center));
                mCanvas.drawPath(path_hom, hom);
                // The label sits pi/24 (7.5°) past the divider, padding beyond the outer house
                // circle, so it is not drawn on the line itself.
                int x_pos = GetX(angle_rad + pi/24f, ext_homcircle + padding, x_center);
                int y_pos = GetY(angle_rad + pi/24f, ext_homcircle + padding, y_center);
                int centeredPict = pictSize / 2;
                
                if (house.getBound() == null) {
                    pictRect = new Rect(
                            x_pos - centeredPict,
                            y_pos - centeredPict,
                            x_pos + centeredPict,
                            y_pos + centeredPict);
                } else {
                    // An existing bound Rect is reused and updated in place, so the house keeps
                    // one Rect across frames.
                    pictRect = house.getBound();
                }
                
                pictRect.set(
                        x_pos - centeredPict,
                        y_pos - centeredPict,
                        x_pos + centeredPict,
                        y_pos + centeredPict);
                house.setBound(pictRect);
                
                // With centred alignment, moving the baseline down by half the text size roughly
                // centres the label vertically on its box.
                mCanvas.drawText(house.getName(), x_pos, y_pos + hom.getTextSize()/2f,
                        house.isFocused() ? homFocus : hom);
                
                // Only the selected house builds the overlay: its title, begin and end lines.
                if (currentHouse != null
                        && currentHouse.equals(house)) {
                    // Create House Information Object
                    ObjectInfo.Builder.init(getResources(), mScaleFactor, viewRect);
                    ObjectInfo.Builder.setObject(currentHouse);
                    ObjectInfo.Builder.displayHouseBegin();
                    ObjectInfo.Builder.displayHouseEnd();
                    info = ObjectInfo.Builder.build();
                }
            }
            
            // The midheaven source follows the horizon alignment preference, not house display. 2
            // with dual chart uses the outer result, 1 the inner one, and anything else draws no
            // axis.
            final double MD;
            
            if (ZC_ext.getBuilder() != null
                    && preference.getHorizonAlignment() == 2
                    && mode.isDualChart()) {
                MD = Math.toRadians(ZC_ext.getMC().getLongitude()
                        - ASCD);
            } else if (ZC_int.getBuilder() != null
                    && preference.getHorizonAlignment() == 1) {
                MD = Math.toRadians(ZC_int.getMC().getLongitude()
                        - ASCD);
            } else {
                return;
            }
            
            final Path path_MC = new Path();
            path_MC.moveTo(GetX(MD, int_homcircle, x_center),
                    GetY(MD, int_homcircle, y_center));
            path_MC.lineTo(GetX(MD, ext_homcircle + pictSize, x_center),
                    GetY(MD, ext_homcircle + pictSize, y_center));
            
            // The second segment at MD + pi draws the opposite end of the axis through the centre.
            path_MC.moveTo(GetX(MD + pi, int_homcircle, x_center),
                    GetY(MD + pi, int_homcircle, y_center));
            path_MC.lineTo(GetX(MD + pi, ext_homcircle + pictSize, x_center),
                    GetY(MD + pi, ext_homcircle + pictSize, y_center));
            
            mCanvas.drawPath(path_MC, MC);
        } catch (NullPointerException e) {
            return;
        }
    }
    
    /**
     * Places the planet icon on the given ring and marks its longitude with a dot on the inner
     * house circle, joined partway to the icon. It then sets the planet's focus from the focus of
     * its sign and house. The radius argument also tells which chart the planet is from:
     * radius_int for inner, radius_ext for outer.
     */
    private void drawPlanet(Planet planet, Paint paint, int radius) {
        Rect pictRect;
        final double angle_rad = Math.toRadians(planet.getLongitude()- ASCD);
        final double angle_rad_corr =Math.toRadians(planet.getCorrectedLongitude()- ASCD);
        // Offsetting the centre by half pictSize makes x_pos, y_pos the icon's top-left corner, so
        // the icon is centred on the ring point. The icon uses getCorrectedLongitude while the
        // marker uses getLongitude, so the two can differ, and the connector shows which marker an
        // icon belongs to.
        int x_pos = GetX(angle_rad_corr, radius, x_center - pictSize / 2);
        int y_pos = GetY(angle_rad_corr, radius, y_center - pictSize / 2);
        int x_rep = GetX(angle_rad, int_homcircle, x_center);
        int y_rep = GetY(angle_rad, int_homcircle, y_center);
        
        if (planet.getBound() == null) {
            pictRect = new Rect(x_pos,y_pos,x_pos
                            + pictSize, y_pos+pictSize);
        } else {
            pictRect = planet.getBound();
        }
        // An existing Rect is reused and updated in place, so the planet keeps one bound object.
        pictRect.set(x_pos, y_pos, x_pos + pictSize, y_pos + pictSize);
        planet.setBound(pictRect);
        
        path.moveTo(x_rep, y_rep);
        // The connector ends halfway between marker and icon centre. Example: marker (100,100) and
        // icon centre (140,180) give an end point of (120,140).
        path.lineTo((pictRect.centerX() + x_rep)/2, (pictRect.centerY() + y_rep)/2);
        path.close();
        mCanvas.drawPath(path, paint);
        mCanvas.drawCircle(x_rep, y_rep, pixelSize * 3.0f, paint);
        path.reset();
        
        final boolean wasFocused = planet.isFocused();
        // When the house list comes from the other chart (inner planets with outer houses, or
        // outer planets with inner houses), the planet's house is recomputed against that list
        // before its house number is read.
        if (houses != null) {
            if (radius ==  radius_int
                    && preference.getHouseDisplay() == 2) {
                planet.setHouse(houses);
            } else if (radius == radius_ext
                    && preference.getHouseDisplay() == 1) {
                planet.setHouse(houses);
            }
            
            final boolean signFocused = signs.get(planet.getSignInt()).isFocused();
            // House numbers are 1-based here, hence the -1. Sign indexes are used directly as
            // 0-based.
            final boolean houseFocused = houses.get(planet.getHouseInt() - 1).isFocused();
            planet.setFocus(houseFocused | signFocused);
        } else {
            final boolean signFocused = signs.get(planet.getSignInt()).isFocused();
            planet.setFocus(signFocused);
        }
        // Aspects were drawn before this focus change, so their glow needs another frame.
        if (planet.isFocused() != wasFocused) {
            invalidate();
        }
        
        Bitmap bitmap = DisplayHelper.getPlanetDrawable(getResources(), planet);
        // The bitmap is stretched into pictRect and drawn with the planet's own paint.
        mCanvas.drawBitmap(bitmap, null, pictRect, planet.getPaint());
        
        // Only the selected planet builds the overlay: name, longitude, house and aspect lines, in
        // that order.
        if (currentPlanet != null
                && currentPlanet.equals(planet)) {
            // Create Planet Information Object
            ObjectInfo.Builder.init(getResources(), mScaleFactor, viewRect);
            ObjectInfo.Builder.setObject(currentPlanet);
            ObjectInfo.Builder.displayPlanetLongitude();
            ObjectInfo.Builder.displayPlanetHouse();
            ObjectInfo.Builder.displayAspectList();
            info = ObjectInfo.Builder.build();
        }
    }
    
    /**
     * Places one icon per sign on the middle zodiac ring, starting at pi/12 (15°) and stepping
     * pi/6 (30°). With ASCD = 0 the first icon sits at 15° and the fifth at 15° + 4·30° = 135°.
     * Spacing is fixed at 30° and does not read getSpan, unlike drawZodiac. Each icon's box
     * becomes the sign's bound for hit-testing.
     */
    private void drawSigns() {
        Rect pictRect;
        double angle_rad = pi/12f -  Math.toRadians(ASCD);
        for (final Sign sign : signs) {
            int x_pos = GetX(angle_rad, radius_zod, x_center - pictSize/2);
            int y_pos = GetY(angle_rad, radius_zod, y_center - pictSize/2);
            
            if (sign.getBound() == null) {
                pictRect = new Rect(x_pos,y_pos,x_pos + pictSize, y_pos+pictSize);
            } else {
                pictRect = sign.getBound();
            }
            
            pictRect.set(x_pos, y_pos, x_pos + pictSize, y_pos + pictSize);
            sign.setBound(pictRect);
            
            Bitmap bitmap = DisplayHelper.getSignDrawable(getResources(), sign);
            mCanvas.drawBitmap(bitmap, null, pictRect, sign.updated().getPaint());
            
            angle_rad = angle_rad + pi/6f;
            
            // The selected sign builds an overlay holding only its title line.
            if (currentSign != null
                    && currentSign.equals(sign)) {
                // Create Sign Information Object
                ObjectInfo.Builder.init(getResources(), mScaleFactor, viewRect);
                ObjectInfo.Builder.setObject(currentSign);
                info = ObjectInfo.Builder.build();
            }
        }
    }
    
    /**
     * Fills the house ring between int_homcircle and ext_homcircle in quarter pieces, turning the
     * canvas 90° after each, so four turns bring it back to its start. It then outlines both
     * circles and draws the horizontal horizon line outward from the inner house circle, bright on
     * the left and faint on the right.
     */
    private void drawStatic() {
        for (int i = 0; i < 4; i++) {
            path.arcTo(inthomRect, 0, 90f);
            path.arcTo(exthomRect, 90f, -90f);
            path.close();
            mCanvas.drawPath(path, transparentFill);
            mCanvas.rotate(90f, x_center, y_center);
        }
        path.reset();
        
        mCanvas.drawCircle(x_center, y_center, ext_homcircle, normalLine);
        mCanvas.drawCircle(x_center, y_center, int_homcircle, normalLine);
        
        path.moveTo(x_center - int_homcircle, y_center);
        path.lineTo(0, y_center);
        mCanvas.drawPath(path, ASC);
        // path is emptied so the right half alone is drawn at alpha 50. Alpha goes back to 200
        // afterwards because ASC is reused on every frame.
        path.reset();
        ASC.setAlpha(50);
        path.moveTo(x_center + int_homcircle, y_center);
        path.lineTo(mCanvasWidth, y_center);
        mCanvas.drawPath(path, ASC);
        ASC.setAlpha(200);
        path.reset();
    }
    
    /**
     * Fills and outlines one ring sector per sign between the zodiac circles, light for
     * TYPE_POSITIVE and dark otherwise. After each sector the canvas turns back by its span, so
     * the next sector reuses the same angles. Later helpers draw on this canvas, so the spans must
     * add up to a full turn for it to end unrotated.
     */
    private void drawZodiac() {
        for (final Sign sign : signs) {
            final int span = sign.getSpan();
            // Arc angles run clockwise from the right, so the first sector, Aries at chart angle
            // 0 to span, lies at 180 - span to 180, and each next sign turns back by span.
            path.arcTo(extzodRect, 180f + (float) ASCD, -span);
            path.arcTo(intzodRect, 180f - span + (float) ASCD, span);
            path.close();
            
            if (sign.isType(Sign.TYPE_POSITIVE)) {
                mCanvas.drawPath(path, lightZodiacFill);
            } else {
                mCanvas.drawPath(path, darkZodiacFill);
            }
            mCanvas.drawPath(path, normalLine);
            mCanvas.rotate(-span, x_center, y_center);
        }
        path.reset();
        
        // Degree ticks appear only when zoomed in. The canvas turns by ASCD to match the sign
        // sectors. It then draws 180 ticks 2° apart on both house circles, each pointing into the
        // ring, and turns back by ASCD. 180 × 2° is a full turn, so the net rotation is zero.
        if (mScaleFactor > 1) {
            mCanvas.rotate((float) ASCD, x_center, y_center);
            for (int i = 0; i < 180; i++) {
                // Tick length is min(3·scale, 10)·pixelSize, doubled every 10° and doubled again
                // every 30°. Example at scale 2: base 6·pixelSize, 12·pixelSize at i = 5, and
                // 24·pixelSize at i = 0 or 15.
                float size = Math.min(3 * mScaleFactor, 10f) * pixelSize;
                if (i % 5 == 0) size *= 2;
                if (i % 15 == 0) size *= 2;
                
                path.moveTo(x_center - ext_homcircle, y_center);
                path.lineTo(x_center - ext_homcircle + size, y_center);
                path.moveTo(x_center - int_homcircle, y_center);
                path.lineTo(x_center - int_homcircle - size, y_center);
                mCanvas.drawPath(path, normalLine);
                
                mCanvas.rotate(2f, x_center, y_center);
                path.reset();
            }
            mCanvas.rotate((float) -ASCD, x_center, y_center);
        }
    }
    
    /**
     * Chooses the ascendant longitude that turns the chart: 2 with dual chart takes the outer
     * result, 1 the inner one. Every other case returns 0, including 2 outside dual chart mode and
     * any NullPointerException on the way, so the chart stays unrotated.
     */
    private double getAscendant() {
        double asc = 0;
        try {
            /* Calcul de l'Ascendant */
            if (ZC_ext.getBuilder() != null
                    && preference.getHorizonAlignment() == 2
                    && mode.isDualChart()) {
                asc = ZC_ext.getASC().getLongitude();
            } else if (ZC_int.getBuilder() != null
                    && preference.getHorizonAlignment() == 1) {
                asc = ZC_int.getASC().getLongitude();
            } else if (preference.getHorizonAlignment() == 0) {
                asc = 0;
            }
        } catch (NullPointerException e) {
        }
        return asc;
    }
    
    /**
     * Turns a chart angle in radians and a radius into a screen x. Angle 0 lands left of the
     * centre (x = x_centre - radius), and angles grow counterclockwise on screen. Example:
     * radius=100, x_centre=200 gives x=100 at angle_rad=0 and x=200 at angle_rad=π/2. The cast
     * truncates toward zero.
     */
    private int GetX(double angle_rad, int radius, int x_centre) {
        return (int)(-radius * Math.cos(-angle_rad) + x_centre);
    }
    
    /**
     * Screen y for the same angle is y_centre + radius·sin(angle_rad), so angle_rad=π/2 lies
     * radius pixels below the centre. Keep this paired with GetX so both describe one point.
     */
    private int GetY(double angle_rad, int radius, int y_centre) {
        return (int)(-radius * Math.sin(-angle_rad) + y_centre);
    }
    
    /**
     * Builds every Paint once. onDraw only updates their stroke widths each frame, and drawStatic
     * changes the ASC alpha only for the length of one line.
     */
    private void initDraw() {
        path = new Path();
        
        transparentFill = new Paint();
        transparentFill.setStyle(Paint.Style.FILL);
        transparentFill.setColor(Color.argb(100, 75, 25, 0));
        
        /* Set line status */
        normalLine = new Paint();
        normalLine.setStyle(Paint.Style.STROKE);
        normalLine.setAntiAlias(true);
        normalLine.setColor(Color.argb(200, 216, 98, 68));
        
        /* Set ASC line */
        ASC = new Paint();
        ASC.setStyle(Paint.Style.STROKE);
        ASC.setColor(Color.argb(200, 48, 209, 201));
        
        /* Set light Zodiac color */
        lightZodiacFill = new Paint();
        lightZodiacFill.setStyle(Paint.Style.FILL);
        lightZodiacFill.setColor(Color.argb(200, 114, 36, 0));
        
        /* Set dark Zodiac color */
        darkZodiacFill = new Paint();
        darkZodiacFill.setStyle(Paint.Style.FILL);
        darkZodiacFill.setColor(Color.argb(200, 85, 25, 0));
        
        /* Set major aspect color */
        major_aspect = new Paint();
        major_aspect.setStyle(Paint.Style.STROKE);
        major_aspect.setAntiAlias(true);
        major_aspect.setDither(true);
        major_aspect.setStrokeJoin(Paint.Join.ROUND);
        major_aspect.setStrokeCap(Paint.Cap.ROUND);
        
        /* Set minor aspect color */
        minor_aspect = new Paint();
        // Minor aspects copy the major paint and add a dash pattern of 10 on, 20 off.
        minor_aspect.set(major_aspect);
        minor_aspect.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        
        /* Set aspectFocus color */
        aspectFocus = new Paint();
        // The focus paint is a thicker, blurred copy of the major paint. drawAspect draws it under
        // the normal line to form a glow.
        aspectFocus.set(major_aspect);
        aspectFocus.setStrokeWidth(10);
        aspectFocus.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        
        /* Set Midheaven */
        MC = new Paint();
        MC.setStyle(Paint.Style.STROKE);
        MC.setColor(Color.argb(200, 60, 190, 0));
        
        /* Set hom color */
        hom = new Paint();
        hom.setStyle(Paint.Style.STROKE);
        hom.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
        hom.setTextAlign(Paint.Align.CENTER);
        hom.setColor(Color.argb(200, 39, 124, 56));
        
        /* Set homFocus color */
        homFocus = new Paint();
        homFocus.setStyle(Paint.Style.FILL_AND_STROKE);
        homFocus.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
        homFocus.setTextAlign(Paint.Align.CENTER);
        homFocus.setColor(Color.GREEN);
        
        /* Set Yellow Line */
        yellow_line = new Paint();
        yellow_line.setStyle(Paint.Style.STROKE);
        yellow_line.setAntiAlias(true);
        yellow_line.setColor(Color.YELLOW);
        
        /* Set Red Line */
        red_line = new Paint();
        red_line.setStyle(Paint.Style.STROKE);
        red_line.setAntiAlias(true);
        red_line.setColor(Color.RED);
        
        /* Set padding */
        padding = getResources().getDimensionPixelSize(R.dimen.list_padding);
    }
    
    /**
     * Loads the signs and the preference and mode singletons. It then gets the inner
     * (getInstance(false)) and outer (getInstance(true)) builders, registers this view for their
     * completion callbacks and keeps their result containers in the static fields.
     */
    private void initZC(Context context) {
        /* Instantiate the signs */
        signs = Sign.getSignsArray(context);
        /* Instantiate the preferences */
        preference = cPrefsManager.getInstance(context);
        /* Instantiate the mode manager */
        mode = ModeManager.getInstance(context);
        
        /* Builder */
        ZodiaCompute.Builder zodiaComputeBuilder = ZodiaCompute.Builder.getInstance(false);
        
        zodiaComputeBuilder.setOnComputationDoneListener(this);
        // The result container is kept rather than the builder, which is later reached through
        // getBuilder().
        ZC_int = zodiaComputeBuilder.getResult();
        
        ZodiaCompute.Builder zodiaComputeBuilder_ext = ZodiaCompute.Builder.getInstance(true);
        zodiaComputeBuilder_ext.setOnComputationDoneListener(this);
        ZC_ext = zodiaComputeBuilder_ext.getResult();
    }
    
    /**
     * Set layer type to hardware acceleration
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setLayerToHW(View v) {
        // Does nothing in the layout editor or below API 11. The edit-mode check reads v, but the
        // layer type is set on this view.
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }
    
    /**
     * Set layer type to software acceleration
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setLayerToSW(View v) {
        // Same checks as setLayerToHW, with a software layer.
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    /**
     * Hit-test order decides overlaps: inner planets, then outer planets (dual chart only), then
     * signs, then houses. Only planets with FLAG_DRAWN are tested, matching those onDraw draws.
     * Bounds come from the last draw, so a sign without a bound yet throws.
     */
    protected Object getObject(float cX, float cY) {
        for (Planet planet : ZC_int.getPlanets()) {
            if (planet.getFlag(Planet.FLAG_DRAWN) && planet.getBound().contains((int) cX, (int) cY)) {
                return planet;
            }
        }
        if (ZC_ext.getBuilder() != null && mode.isDualChart()) {
            for (Planet planet : ZC_ext.getPlanets()) {
                if (planet.getFlag(Planet.FLAG_DRAWN) && planet.getBound().contains((int) cX, (int) cY)) {
                    return planet;
                }
            }
        }
        for (Sign sign : signs) {
            if (sign.getBound().contains((int)cX, (int)cY)) {
                return sign;
            }
        }
        // Houses are tested only when the last drawHouses kept a list.
        if (houses != null) {
            for (House house : houses) {
                if (house.getBound().contains((int)cX, (int)cY)) {
                    return house;
                }
            }
        }
        return null;
    }
    
    /**
     * Updates the selection from a hit-test result. Tapping the current planet again toggles both
     * its fixed and focused states, and tapping the current sign or house again toggles its focus.
     * Selecting any kind clears the other two, and null or any other type clears all three. The
     * redraw then rebuilds the overlay for the new selection.
     */
    protected void handleObjectTouch(Object object) {
        if (object instanceof Planet) {
            if (currentPlanet != null
                    && currentPlanet.equals(object)) {
                currentPlanet.toggleFixed();
                currentPlanet.toggleFocused();
            }
            currentPlanet = (Planet) object;
            if (currentPlanet != null) {
                currentHouse = null;
                currentSign = null;
            }
        } else if (object instanceof Sign) {
            if (currentSign != null
                    && currentSign.equals(object)) {
                currentSign.toggleFocus();
            }
            currentSign = (Sign) object;
            if (currentSign != null) {
                currentHouse = null;
                currentPlanet = null;
            }
        } else if (object instanceof House) {
            if (currentHouse != null
                    && currentHouse.equals(object)) {
                currentHouse.toggleFocus();
            }
            currentHouse = (House) object;
            if (currentHouse != null) {
                currentSign = null;
                currentPlanet = null;
            }
        } else {
            currentHouse = null;
            currentSign = null;
            currentPlanet = null;
        }
        invalidate();
    }
    
    @Override
    public void onComputationDone(ZodiaCompute.Builder zodiaComputeBuilder) {
        computationtime = zodiaComputeBuilder.getComputeTime();
        Log.v(TAG, "received rendering request");
        postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.v(TAG, "start rendering");
        int time;
        mCanvas = canvas;
        mLastRendering = System.currentTimeMillis();
        // Line width shrinks with zoom. Example: density 2.0 at scale 1 gives 1.2, and at scale 2
        // gives 0.6. At 0.6 normalLine falls to width 0, which Android draws as a one-pixel
        // hairline.
        pixelSize = getResources().getDisplayMetrics().density * 0.6f / mScaleFactor;
        normalLine.setStrokeWidth(pixelSize < 1f ? 0f : pixelSize);
        hom.setStrokeWidth(pixelSize * 2f);
        red_line.setStrokeWidth(pixelSize * 2f);
        yellow_line.setStrokeWidth(pixelSize * 2f);
        minor_aspect.setStrokeWidth(pixelSize * 2f);
        major_aspect.setStrokeWidth(pixelSize * 2f);
        ASC.setStrokeWidth(pixelSize * 4f);
        MC.setStrokeWidth(pixelSize * 4f);
        drawStatic();
        
        if (!isInEditMode() && ZC_int.getBuilder() != null) {
            // ASCD must be set first, because houses, zodiac, signs, aspects and planets all shift
            // by it.
            ASCD = getAscendant();
            drawHouses();
            drawZodiac();
            drawSigns();
            
            // Transit aspects in dual chart mode, natal aspects otherwise
            if (ZC_ext.getBuilder() != null && mode.isDualChart()) {
                for (Aspect transit: ZC_ext.getTransitAspects()) {
                    // Both planets must carry the transit flag here, while the natal loop below
                    // needs the natal flag on both.
                    if (transit.getFirstPlanet().getFlag(Planet.FLAG_TRANSIT_ASPECTS)
                            && transit.getSecondPlanet().getFlag(Planet.FLAG_TRANSIT_ASPECTS)) {
                        drawAspect(transit);
                    }
                }
            } else {
                for (Aspect aspect : ZC_int.getNatalAspects()) {
                    if (aspect.getFirstPlanet().getFlag(Planet.FLAG_NATAL_ASPECTS)
                            && aspect.getSecondPlanet().getFlag(Planet.FLAG_NATAL_ASPECTS)) {
                        drawAspect(aspect);
                    }
                }
            }
            
            // Holds each container's monitor while its planets are drawn, so any other code
            // locking the same object waits until the loop ends.
            synchronized (ZC_int) {
                for (final Planet planet : ZC_int.getPlanets()) {
                    if (planet.getFlag(Planet.FLAG_DRAWN)) {
                        drawPlanet(planet, yellow_line, radius_int);
                    }
                }
            }
            // Both render times are measured from the start of onDraw, so the outer time includes
            // the inner one.
            time = (int)(System.currentTimeMillis() - mLastRendering);
            ZC_int.getBuilder().setRenderTime(time);
            
            synchronized (ZC_ext) {
                if (ZC_ext.getBuilder() != null && mode.isDualChart()) {
                    for (final Planet planet : ZC_ext.getPlanets()) {
                        if (planet.getFlag(Planet.FLAG_DRAWN)) {
                            drawPlanet(planet, red_line, radius_ext);
                        }
                    }
                    time =  (int)(System.currentTimeMillis() - mLastRendering);
                    ZC_ext.getBuilder().setRenderTime(time);
                }
            }
            
            // Display information Layer
            if (this.info != null && this.info.object != null) {
                this.info.show(mCanvas);
            }
            this.info = null;
            
            Log.v(TAG, "rendering done in " + time + " milliseconds");
            
            // Display red dot for rendering lagging statistic
            if (computationtime + time > ZodiaComputeService.getFPS()) {
                canvas.drawCircle(mCanvasWidth - 5, mCanvasHeight - 5, 2f, red_line);
            }
            
        } else {
            // No data yet: asking for another frame makes drawing retry until the inner builder
            // exists.
            invalidate();
        }
    }
    
    @Override
    protected void onSizeChanged(final int w,final int h,final int oldw,final int oldh) {
        mCanvasHeight = h;
        mCanvasWidth = w;
        x_center = w/2;
        y_center = h/2;
        
        int chartBound = (int) ((h / 1.2) > w ? w : (h / 1.2));
        
        ext_zodcircle = (int)(chartBound / 2.45);
        int_zodcircle = (int)(chartBound / 3.05);
        ext_homcircle = (int)(chartBound / 2.1);
        int_homcircle = chartBound / 4;
        radius_int = int_homcircle + (int_zodcircle - int_homcircle) / 2;
        radius_zod = int_zodcircle + (ext_zodcircle - int_zodcircle) / 2;
        radius_ext = ext_zodcircle + (ext_homcircle - ext_zodcircle) / 2;
        pictSize = int_zodcircle - int_homcircle;
        
        exthomRect = new RectF(x_center - ext_homcircle,
                y_center - ext_homcircle, x_center + ext_homcircle,
                y_center + ext_homcircle);
        inthomRect =new RectF( x_center - int_homcircle,
                y_center - int_homcircle, x_center + int_homcircle,
                y_center + int_homcircle);
        extzodRect =new RectF( x_center - ext_zodcircle,
                y_center - ext_zodcircle, x_center + ext_zodcircle,
                y_center + ext_zodcircle);
        intzodRect  =new RectF( x_center - int_zodcircle,
                y_center - int_zodcircle, x_center + int_zodcircle,
                y_center + int_zodcircle);
        
        // viewRect bounds the info overlay. ObjectInfo moves the box to the left of its item when
        // it would pass the right edge.
        viewRect = new Rect(0, 0, mCanvasWidth, mCanvasHeight);
    }
    
    public void UpdateZodiaComputeData() {
        // Requests a redraw, and postInvalidate makes this usable off the UI thread.
        postInvalidate();
    }
    
    /**
     * Holds one information box: its text lines, the anchor box of the item it describes and the
     * paints used to draw it. Its fields are filled through the static Builder.
     */
    static class ObjectInfo {
        
        private Paint infoTextPaint;
        private Paint infoBackground;
        private RectF infoRect;
        private float roundCorner;
        ArrayList<String> content = new ArrayList<>();
        private Rect viewRectContent;
        private Rect pictRect;
        private Object object;

        /**
         * Places the box at the item's top, to the right of its bound, or to its left if the right
         * edge would pass viewRectContent. Width is at least the initial box width and grows to
         * the longest line; height is one font spacing per line plus one. Example: three lines
         * with spacing 20 give height 80 and baselines 20, 40 and 60 below the top.
         */
        public void show(Canvas canvas) {
            infoRect.offsetTo(pictRect.right, pictRect.top);
            if (infoRect.right > viewRectContent.right) {
                infoRect.offsetTo((int)(pictRect.left - infoRect.width()), pictRect.top);
            }
            int maximumWidth = (int) infoRect.width();
            for (String line : content) {
                float width = infoTextPaint.measureText(line);
                if (width > maximumWidth) {
                    maximumWidth = (int) width;
                }
            }
            float right = infoRect.left + maximumWidth;
            float bottom = infoRect.top + infoTextPaint.getFontSpacing() * (content.size() + 1);
            infoRect.set(infoRect.left, infoRect.top, right, bottom);

            canvas.drawRoundRect(infoRect, roundCorner, roundCorner, infoBackground);
            int textHeight = (int) infoRect.top;
            for (final String line : content) {
                textHeight = (int) (textHeight + infoTextPaint.getFontSpacing());
                canvas.drawText(line, infoRect.left, textHeight, infoTextPaint);
            }
        }

        /**
         * Static builder holding one ObjectInfo at a time. init must come first and replaces it,
         * setObject adds the title line and anchor, and the display methods append lines only when
         * the object has the matching type. build returns that instance.
         */
        @SuppressLint("DefaultLocale")
        static class Builder {
            private static Resources mResources;
            private static ObjectInfo objectInfo;

            /**
             * The box starts at half the view width and a third of its height. Corner radius and
             * text size are divided by scaleFactor, like the chart lines.
             */
            public static void init(Resources resources, float scaleFactor, Rect viewRect) {
                mResources = resources;
                objectInfo = new ObjectInfo();
                objectInfo.viewRectContent = viewRect;
                objectInfo.roundCorner = 10 / scaleFactor;
                if (objectInfo.infoRect == null) {
                    objectInfo.infoRect = new RectF();
                }
                objectInfo.infoRect.set(0, 0, objectInfo.viewRectContent.width()/2, objectInfo.viewRectContent.height()/3);
                if (objectInfo.infoBackground == null) {
                    objectInfo.infoBackground = new Paint();
                    objectInfo.infoBackground.setARGB(127, 0, 0, 0);
                }
                if (objectInfo.infoTextPaint == null) {
                    objectInfo.infoTextPaint = new Paint();
                    objectInfo.infoTextPaint.setStyle(Paint.Style.STROKE);
                    objectInfo.infoTextPaint.setAntiAlias(true);
                    objectInfo.infoTextPaint.setColor(Color.WHITE);
                    objectInfo.infoTextPaint.setTextAlign(Paint.Align.LEFT);
                    objectInfo.infoTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.text_size_small) / scaleFactor);
                }
            }

            /**
             * Adds the title line and takes the item's bound as the box anchor. show reads that
             * bound, so the item must have been drawn first.
             */
            public static void setObject(Object object) {
                objectInfo.object = object;
                if (object instanceof Planet) {
                    Planet planet = (Planet) object;
                    objectInfo.content.add(planet.getName());
                    objectInfo.pictRect = planet.getBound();
                } else if (object instanceof Sign) {
                    Sign sign = (Sign) object;
                    objectInfo.content.add(mResources.getString(R.string.sign_selection_text, sign.getName()));
                    objectInfo.pictRect = sign.getBound();
                } else if (object instanceof House){
                    House house = (House) object;
                    objectInfo.content.add(mResources.getString(R.string.house_selection_text, house.getName()));
                    objectInfo.pictRect = house.getBound();
                }
            }

            public static void displayPlanetLongitude() {
                if (objectInfo.object != null && objectInfo.object instanceof Planet) {
                    Planet planet = (Planet) objectInfo.object;
                    // One line: the longitude from DisplayLongitude and, in parentheses, from
                    // DisplaySexadecimal, both called with 2.
                    final String text = String.format("%1s (%1s)",
                                        DisplayHelper.DisplayLongitude(mResources, planet.getLongitude(), 2),
                                        DisplayHelper.DisplaySexadecimal(planet.getLongitude(), 2));
                    objectInfo.content.add(text);
                }
            }

            public static void displayPlanetHouse() {
                if (objectInfo.object != null && objectInfo.object instanceof Planet) {
                    Planet planet = (Planet) objectInfo.object;
                    final double house = planet.getHouse();
                    // The house number is truncated for the label, and the full value is shown
                    // with four decimals. Example: 3.4567 gives the label for house 3, then
                    // (3.4567).
                    final String text = String.format("%1s (%.4f)", mResources.getString(R.string.house_selection_text, (int) house), house);
                    objectInfo.content.add(text);
                }
            }

            public static void displayAspectList() {
                if (objectInfo.object != null && objectInfo.object instanceof Planet) {
                    Planet planet = (Planet) objectInfo.object;
                    // Adds the lines DisplayHelper builds from the planet's aspect list after
                    // orbSort().
                    final String[] text = DisplayHelper.DisplayShortAspectList(mResources, planet.getAspectList().orbSort(), planet);
                    for (String line: text) {
                        objectInfo.content.add(line);
                    }
                }
            }

            public static void displayHouseBegin() {
                if (objectInfo.object != null && objectInfo.object instanceof House) {
                    House house = (House) objectInfo.object;
                    // Same format as the planet longitude line, for the house's begin;
                    // displayHouseEnd does the same for its end.
                    final String text = String.format("%1s (%1s)",
                                        DisplayHelper.DisplayLongitude(mResources, house.getBegin(), 2),
                                        DisplayHelper.DisplaySexadecimal(house.getBegin(), 2));
                    objectInfo.content.add(text);
                }
            }

            public static void displayHouseEnd() {
                if (objectInfo.object != null && objectInfo.object instanceof House) {
                    House house = (House) objectInfo.object;
                    final String text = String.format("%1s (%1s)",
                                        DisplayHelper.DisplayLongitude(mResources, house.getEnd(), 2),
                                        DisplayHelper.DisplaySexadecimal(house.getEnd(), 2));
                    objectInfo.content.add(text);
                }
            }

            /**
             * Returns the shared instance. A later init makes a new one, so callers keep the
             * reference returned here.
             */
            public static ObjectInfo build() {
                return objectInfo;
            }
        }
    }
}
