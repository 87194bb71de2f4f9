package com.garvivex.android.buyerapp.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.larvalabs.svgandroid.SVGParser;

import java.util.Calendar;

/**
 * Draws the animation using a canvas.
 */
public class AnimationSurfaceView extends BaseAnimationSurfaceView {


    /**
     * circle1 draws the arc that grows to end_angle and circle2 the full ring behind it. Their
     * colors swap after each revolution in onDraw.
     */
    private Paint circle1_painter;
    private Paint circle2_painter;
    private Paint arrow_painter;
    private Paint clock_painter;
    private Paint logo_painter;

    /**
     * Sizes are in pixels. x_offset is recomputed from the view width in onSurfaceCreated, so this
     * value is only a starting point.
     */
    private float x_offset = 0;
    private float y_offset = 50;
    private float circle_width = 250;
    private float circle_height = 250;
    private float padding = 10;
    private float circle_line_width = 8;
    /**
     * Degrees added to end_angle per frame: 360 / 12 = 30 frames per revolution.
     */
    private float movement_speed = 12;
    private PointF center_point;
    private RectF bounding_box_rect;

    private float arrow_x;
    private float arrow_y;
    private float arrow_height = 25;
    private float arrow_width = 10;
    private float end_angle = 0;
    private Path arrow_path;
    private Path arc_path_1;
    private Path arc_path_2;

    private Paint bar_empty_painter;
    private Paint bar_filled_painter;
    /**
     * Spacing between bar arrows. Each move counter wraps near this value, so the pattern shifts
     * by about one arrow and the loop looks continuous.
     */
    private float bar_arrow_width = 35;
    private Path bar_empty_path;
    private Path bar_filled_path;
    private float arrow_count;
    private float bar_empty_first_arrow_offset;
    private float bar_empty_arrow_move = 0;
    private float bar_empty_movement_speed = 5;
    private float bar_filled_first_arrow_offset;
    private float bar_filled_arrow_move = 0;
    private float bar_filled_movement_speed = 3;
    private PointF bar_empty_offset;
    private PointF bar_filled_offset;
    /**
     * Height of each bar strip. Arrows are centered at half of it (45) within their strip.
     */
    private int bar_height = 90;

    private Calendar calendar;
    private PointF clock_offset;
    private Path tl_logo_path;
    private Path tl_logo_small_path;
    private PointF logo_position;
    private String tl_logo_small_path_str;
    private String tl_logo_path_str;
    private Matrix arrow_rotate_matrix;
    private Matrix logo_scale_matrix;
    private Matrix arrow_flip_matrix;
    private Matrix arrow_scale_matrix;

    private static final String TWELVE_HOUR_FORMAT = "hh:mm:ss aa";
    private static final String TWENTY_FOUR_HOUR_FORMAT = "kk:mm:ss";
    private enum DigitalClockDisplayFormat {
        TwentyFourHour (0),
        TwelveHour (1);
        private DigitalClockDisplayFormat(int value) {
            this.value = value;
        }
        private int value;
    }

    private DigitalClockDisplayFormat display_format = DigitalClockDisplayFormat.TwentyFourHour;
    private String datetime_format;
    



    public AnimationSurfaceView(Context context, int color1, int color2) {
        super(context, color1, color2);
        init(context, color1, color2);
    }

    public AnimationSurfaceView(Context context, AttributeSet attrs, int color1, int color2) {
        super(context, attrs, color1, color2);
        init(context, color1, color2);
    }

    public AnimationSurfaceView(Context context, AttributeSet attrs, int defStyle, int color1, int color2) {
        super(context, attrs, defStyle, color1, color2);
        init(context, color1, color2);
    }

    /**
     * Runs twice per construction. The first run comes from the base constructor, before this
     * class's field initializers, so circle_line_width and the other sizes are still 0. The second
     * run comes from this class's constructor and rebuilds every object, so only its state
     * remains.
     */
    @Override
    protected void init(Context context, int color1, int color2) {
        super.init(context, color1, color2);
        this.center_point = new PointF();
        this.bounding_box_rect = new RectF();
        this.calendar = Calendar.getInstance();
        this.arc_path_1 = new Path();
        this.arc_path_2 = new Path();
        this.arrow_path = new Path();

        // The circle
        this.circle2_painter = new Paint();
        this.circle2_painter.setStyle(Paint.Style.STROKE);
        this.circle2_painter.setStrokeWidth(circle_line_width);
        this.circle2_painter.setStrokeCap(Paint.Cap.ROUND);
        this.circle2_painter.setStrokeJoin(Paint.Join.ROUND);
        this.circle2_painter.setColor(color2);
        this.circle2_painter.setAlpha(200);
        this.circle2_painter.setAntiAlias(true);

        // The moving portion of the circle.
        this.circle1_painter = new Paint();
        this.circle1_painter.setStyle(Paint.Style.STROKE);
        this.circle1_painter.setStrokeWidth(circle_line_width);
        this.circle1_painter.setStrokeCap(Paint.Cap.ROUND);
        this.circle1_painter.setStrokeJoin(Paint.Join.ROUND);
        this.circle1_painter.setColor(color1);
        this.circle1_painter.setAlpha(200);
        this.circle1_painter.setAntiAlias(true);


        // Paint of the arrow at the end of the circle.
        this.arrow_painter = new Paint();
        this.arrow_painter.setStyle(Paint.Style.STROKE);
        this.arrow_painter.setStrokeWidth(circle_line_width);
        this.arrow_painter.setColor(color1);
        this.arrow_painter.setAlpha(200);
        this.arrow_painter.setStrokeCap(Paint.Cap.ROUND);
        this.arrow_painter.setStrokeJoin(Paint.Join.ROUND);
        this.arrow_painter.setAntiAlias(true);



        // Paint of the digital clock inside the circle.
        this.clock_painter = new Paint();
        this.clock_painter.setTextSize(32);
        this.clock_painter.setColor(color1);
        // Alpha is set after setColor so it is kept; setColor sets all four channels.
        this.clock_painter.setAlpha(200);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/museosans500.otf");
        this.clock_painter.setTypeface(font);
        this.clock_offset = new PointF();

        this.logo_painter = new Paint();
        this.logo_painter.setStyle(Paint.Style.FILL);
        this.logo_painter.setStrokeCap(Paint.Cap.ROUND);
        this.logo_painter.setStrokeJoin(Paint.Join.ROUND);
        this.logo_painter.setColor(color1);
        this.logo_painter.setAlpha(200);
        this.logo_painter.setAntiAlias(true);
        this.tl_logo_path = new Path();
        this.logo_position = new PointF();
        this.arrow_rotate_matrix = new Matrix();
        this.logo_scale_matrix = new Matrix();



        // Bottom bar
        this.bar_empty_path = new Path();
        this.bar_filled_path = new Path();
        this.bar_empty_painter = new Paint();
        this.bar_empty_painter.setStyle(Paint.Style.FILL);
        this.bar_empty_painter.setColor(color1);
        this.bar_empty_painter.setAlpha(200);
        this.bar_empty_painter.setAntiAlias(true);
        this.bar_filled_painter = new Paint();
        this.bar_filled_painter.setStyle(Paint.Style.FILL);
        this.bar_filled_painter.setColor(color2);
        this.bar_filled_painter.setAlpha(200);
        this.bar_filled_painter.setAntiAlias(true);
        this.bar_empty_offset = new PointF();
        this.bar_filled_offset = new PointF();
        this.tl_logo_small_path = new Path();
        // Holds only relative SVG commands. getArrowAtPosition prefixes an absolute "m x,y", so
        // the same shape can be placed anywhere.
        this.tl_logo_small_path_str = "l-10.098,10.233c-0.739,0.746,-1.952,0.753,-2.698,0.015l-1.431,-1.419"
                + "c-0.747,-0.739,-0.753,-1.956,-0.016,-2.705l7.383,-7.467l-1.354,-1.357l-5.841,-5.881"
                + "c-0.74,-0.745,-0.74,-1.962,0.004,-2.702l1.426,-1.427c0.742,-0.737,1.956,-0.737,2.696,0.008"
                + "l9.925,9.989c0.742,0.744,0.743,1.964,0.004,2.713z";
       this.arrow_flip_matrix = new Matrix();
       this.arrow_scale_matrix = new Matrix();

    }

    /**
     * Draws the view.
     *
     * Draws the background of the circle, the end_angle of the circle, and the revolving arrow.
     *
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {

        //  Draw the background circle and the moving arc.
        updateCircles(canvas);

        //  Update the arrow position and draw.
        updateArrow(canvas);

        //  Draw the time in the circle.
        calendar.setTimeInMillis(System.currentTimeMillis());
        // datetime_format is set only by setFormat, which onSurfaceCreated calls. The clock
        // therefore depends on the surface having been created first.
        String time_string = DateFormat.format(this.datetime_format, calendar).toString();
        canvas.drawText(time_string, clock_offset.x, clock_offset.y, clock_painter);

        //  Draw the logo.
        canvas.drawPath(tl_logo_path, logo_painter);

        //  Draw the bottom bar.
        updateFilledBar(canvas);
        // The filled bar is drawn before the empty bar, so the empty bar paints over it.
        updateEmptyBar(canvas);



        // State advances after drawing, so each frame shows the previous step's values. Empty bar:
        // 0, 5, …, 35, then 0 (8 frames). Filled bar: 0, 3, …, 36, then 0 (13 frames).
        if (bar_empty_arrow_move >= bar_arrow_width) {
            bar_empty_arrow_move = 0;
        } else {
            bar_empty_arrow_move += bar_empty_movement_speed;
        }

        if (bar_filled_arrow_move >= bar_arrow_width) {
            bar_filled_arrow_move = 0;
        } else {
            bar_filled_arrow_move += bar_filled_movement_speed;
        }

        // end_angle reaches exactly 360 after 30 frames (12 × 30). That frame draws the full ring,
        // and the angle then restarts at 0.
        if (end_angle >= 360) {
            end_angle = 0;

            // After each full revolution the two colors swap.
            int arc_color = color1;
            // Each circle paint flips to whichever of color1/color2 it does not hold now (compared
            // without alpha). Arrow, clock and logo follow circle1's new color; the bar paints keep
            // theirs. setColor resets alpha, so each paint gets its 200 back.
            if ((circle1_painter.getColor() & 0xFFFFFF) == (color1 & 0xFFFFFF)) {
                arc_color = color2;
            }
            circle1_painter.setColor(arc_color);
            circle1_painter.setAlpha(200);

            int ring_color = color2;
            if ((circle2_painter.getColor() & 0xFFFFFF) == (color2 & 0xFFFFFF)) {
                ring_color = color1;
            }
            circle2_painter.setColor(ring_color);
            circle2_painter.setAlpha(200);

            arrow_painter.setColor(arc_color);
            arrow_painter.setAlpha(200);
            clock_painter.setColor(arc_color);
            clock_painter.setAlpha(200);
            logo_painter.setColor(arc_color);
            logo_painter.setAlpha(200);

        } else {
            end_angle += movement_speed;
        }

        super.onDraw(canvas);
    }

    /**
     * Updates the position and rotation of the arrow and draws it.
     *
     * Builds the arrow at its start position and rotates it by the end angle
     * around the center of the circle.
     *
     * @param canvas
     */

    private void updateArrow(Canvas canvas) {
        // The path is rebuilt each frame because transform changes it in place. The chevron's tip
        // is at arrow_x and points left, at the bottom of the ring where the arcs start. Rotating
        // by end_angle around the center keeps it on the arc's moving end, tip leading the
        // clockwise sweep. Example: arrow_y = y_offset + 250 − 8 − 12.5 − 10 = y_offset + 219.5,
        // so the chevron spans 219.5–244.5 and its middle, 232, is the bottom edge of
        // bounding_box_rect.
        arrow_path.reset();
        arrow_path.moveTo(arrow_x + arrow_width, arrow_y);
        arrow_path.lineTo(arrow_x, arrow_y + arrow_height / 2);
        arrow_path.lineTo(arrow_x + arrow_width, arrow_y + arrow_height);
        arrow_rotate_matrix.setRotate(end_angle, center_point.x, center_point.y);
        arrow_path.transform(arrow_rotate_matrix);
        canvas.drawPath(arrow_path, arrow_painter);
    }

    /**
     * Draws the background of the circle, and the end_angle of the circle.
     *
     * @param canvas
     */
    private void updateCircles(Canvas canvas) {

        // Arcs start at 90°, the bottom, since Android angles run clockwise from 3 o'clock. An
        // end_angle of 0 draws nothing; 360 draws a full ring over the background.
        arc_path_2.reset();
        arc_path_1.reset();

        // Add and draw the background of the circle.
        arc_path_2.addArc(bounding_box_rect, 90, 360);
        canvas.drawPath(arc_path_2, circle2_painter);

        // Add and draw the arc up to the end angle.
        arc_path_1.addArc(bounding_box_rect, 90, end_angle);
        canvas.drawPath(arc_path_1, circle1_painter);
    }

    /**
     * Draws the triangles on the empty bar at the bottom.
     *
     * Adds them to a path and draws the empty bar.
     *
     * @param canvas
     */
    private void updateEmptyBar(Canvas canvas) {
        bar_empty_path.reset();
        // Empty-bar arrows are mirrored and slide left by bar_empty_arrow_move, spaced 35 px apart
        // starting at the view's left edge.
        for (int x = 0; x < arrow_count; x++) {
            bar_empty_path.addPath(getArrowAtPosition(
                    bar_empty_first_arrow_offset + bar_arrow_width * x - bar_empty_arrow_move,
                    bar_empty_offset.y + bar_height / 2, true));
        }
        canvas.drawPath(bar_empty_path, bar_empty_painter);
    }

    /**
     * Draws the filled bar at the bottom and the small triangles.
     *
     * The triangles are cut out of the filled bar using the even-odd fill rule.
     *
     * @param canvas
     */
    private void updateFilledBar(Canvas canvas) {
        bar_filled_path.reset();
        // With EVEN_ODD, each arrow inside the rectangle becomes a hole in the filled bar.
        bar_filled_path.setFillType(Path.FillType.EVEN_ODD);
        bar_filled_path.moveTo(bar_filled_offset.x, bar_filled_offset.y);
        bar_filled_path.rLineTo(getWidth(), 0);
        bar_filled_path.rLineTo(0, bar_height);
        bar_filled_path.rLineTo(-this.getWidth(), 0);
        bar_filled_path.rLineTo(0, -bar_height);
        // Arrows start one spacing left of the bar and slide right, so the left edge stays covered
        // through shifts of up to 36 px.
        for (int x = 0; x < arrow_count; x++) {
            bar_filled_path.addPath(getArrowAtPosition(
                    bar_filled_first_arrow_offset + bar_arrow_width * x + bar_filled_arrow_move,
                    bar_filled_offset.y + bar_height / 2, false));
        }
        canvas.drawPath(bar_filled_path, bar_filled_painter);
    }

    /**
     * Parses a svg triangle of a certain size and position and returns as a Path.
     *
     * It is then added to the filled/empty bar path and drawn.
     *
     * @param x             The x coordinate.
     * @param y             The y coordinate.
     * @param flip          Whether to mirror the triangle horizontally.
     *
     * @return              The triangle path.
     */
    private Path getArrowAtPosition(float x, float y, boolean flip) {
        // Each call parses a new Path into tl_logo_small_path and resets the object returned by
        // the previous call. Callers must add the result to their own path at once.
        tl_logo_small_path.reset();
        tl_logo_small_path = SVGParser.parsePath("m" + x + "," + y + tl_logo_small_path_str);
        this.arrow_scale_matrix.reset();
        // Scaling 1.5× and mirroring both pivot on (x, y), the shape's start point, so that point
        // stays fixed. The flip mirrors across the vertical line through x, so the arrow faces the
        // other way.
        this.arrow_scale_matrix.setScale(1.5f, 1.5f, x, y);
        tl_logo_small_path.transform(this.arrow_scale_matrix);
        if (flip) {
            this.arrow_flip_matrix.reset();
            this.arrow_flip_matrix.setScale(-1.0f, 1.0f, x, y);
            tl_logo_small_path.transform(this.arrow_flip_matrix);
        }
        return tl_logo_small_path;
    }

    @Override
    protected void onSurfaceCreated() {

        // Places the circle against the right edge: x_offset = width − 268. For width 1080:
        // x_offset 812, ring rect x 830–1062, y 68–282, diameter 214, center (937, 175).
        x_offset = getWidth() - (circle_width + circle_line_width + padding);
        bounding_box_rect.set(x_offset + circle_line_width + padding, y_offset + circle_line_width + padding, x_offset + (circle_width - circle_line_width - padding), y_offset + (circle_height - circle_line_width - padding));
        center_point.set(x_offset + circle_width / 2f, y_offset + circle_height / 2f);
        arrow_x = x_offset + circle_width / 2f;
        arrow_y = y_offset + circle_height - circle_line_width - (arrow_height / 2) - padding;
        // The clock baseline sits about 59.5 px left of and 62.5 px below the center (250 / 4.2
        // and 250 / 4).
        clock_offset.set(center_point.x - this.circle_width / 4.2f, center_point.y + this.circle_width / 4f);
        this.setFormat();

        // The logo starts 25 px left of and about 20.8 px below the center. Scaling 1.1× about
        // that start point keeps it anchored there.
        logo_position.set(center_point.x - this.circle_width / 10f, center_point.y + this.circle_width / 12f);
        tl_logo_path_str = "m" + logo_position.x + "," + logo_position.y +
                "c0,2.931,-2.399,5.327,-5.323,5.327h-5.624c-2.928,0,-5.326,-2.396,-5.326,-5.327v-46.077h-19.27"
                + "c-2.924,0,-5.317,-2.398,-5.317,-5.33v-5.615c0,-2.932,2.394," +
                "-5.328,5.317,-5.328h30.22c2.924,0,5.323,2.396,5.323,5.328v57.022zm53.677," +
                "-25.08c2.062,-2.084,2.06,-5.488,-0.011,-7.555l-27.71,-27.835" +
                "c-2.067,-2.068,-5.458,-2.074,-7.53,-0.014l-3.981,3.967c-2.075,2.069,-2.081," +
                "5.458,-0.013,7.534l16.312,16.38l3.786,3.789l-20.617,20.802" +
                "c-2.058,2.084,-2.04,5.467,0.039,7.531l3.996,3.951c2.079,2.062,5.475,2.041,7.532,-0.04" +
                "l28.197,-28.51zm42.226,0.004c2.061,-2.088,2.054,-5.487,-0.012,-7.559l-27.713,-27.828" +
                "c-2.068,-2.076,-5.458,-2.079,-7.53,-0.021l-3.983,3.974" +
                "c-2.075,2.062,-2.08,5.451,-0.012,7.528l16.312,16.384l3.782,3.783l-20.614,20.802" +
                "c-2.061,2.084,-2.045,5.475,0.044,7.535l3.993,3.954c2.082,2.055,5.472,2.037,7.534,-0.044" +
                "l28.199,-28.508z";

        this.logo_scale_matrix.reset();
        this.logo_scale_matrix.setScale(1.1f, 1.1f, logo_position.x, logo_position.y);
        tl_logo_path.reset();
        tl_logo_path.addPath(SVGParser.parsePath(tl_logo_path_str));
        tl_logo_path.transform(this.logo_scale_matrix);

        // An int divided by a float gives float division. For width 1080: 1080 / 35 = 30.86, ceil
        // 31, + 2 = 33 arrows, covering the width plus the arrows shifted in.
        arrow_count = (float) (Math.ceil(getWidth() / bar_arrow_width) + 2);
        // The canvas is the view's own, so the bars are placed from its top-left corner (0, 0), not
        // from its position in the parent.
        bar_filled_first_arrow_offset = -bar_arrow_width;
        bar_empty_first_arrow_offset = 0;
        // The filled strip spans height − 180 to height − 90, and the empty strip lies directly
        // above it.
        bar_filled_offset.set(0, this.getHeight() - (bar_height * 2));
        bar_empty_offset.set(0, bar_filled_offset.y - bar_height);
    }

    /**
     * Check to see if the time is formatted in the 24 hour format or not.
     *
     * @return true if the 24 hour format is used.
     */
    private boolean get24HourMode() {
        return this.display_format == DigitalClockDisplayFormat.TwentyFourHour;
    }

    /**
     * Picks the pattern that onDraw passes to DateFormat.format; runs on each surface creation.
     */
    private void setFormat() {
        if (this.get24HourMode()) {
            this.datetime_format = TWENTY_FOUR_HOUR_FORMAT;
        } else {
            this.datetime_format = TWELVE_HOUR_FORMAT;
        }
    }





}
