// Stand-in for the petrov.kristiyan.colorpicker library, written for this project:
// a dialog with a grid of colour buttons.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

public class ColorPicker {

    /** Told of the choice, or of a cancel. */
    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    // Used when no colour array was given.
    private static final int[] DEFAULT_COLORS = new int[]{
            0xFF000000, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFFFC107, 0xFF795548
    };

    private final Activity activity;
    private int[] colors = DEFAULT_COLORS;
    private int defaultColor;
    private boolean hasDefault;
    private int columns = 5;
    private boolean round;
    private OnChooseColorListener listener;
    private AlertDialog dialog;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    /** Sets the colours from a colour array resource. */
    public ColorPicker setColors(int arrayRes) {
        TypedArray array = activity.getResources().obtainTypedArray(arrayRes);
        try {
            int[] read = new int[array.length()];
            for (int i = 0; i < read.length; i++) {
                read[i] = array.getColor(i, 0);
            }
            colors = read;
        } finally {
            array.recycle();
        }
        return this;
    }

    /** Marks the default colour. */
    public ColorPicker setDefaultColor(int color) {
        defaultColor = color;
        hasDefault = true;
        return this;
    }

    /** Number of columns. */
    public ColorPicker setColumns(int columns) {
        this.columns = Math.max(1, columns);
        return this;
    }

    /** Round buttons when true. */
    public ColorPicker setRoundButtons(boolean round) {
        this.round = round;
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the dialog. */
    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(buildGrid());
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    private View buildGrid() {
        float density = activity.getResources().getDisplayMetrics().density;
        int margin = Math.round(4 * density);
        int pad = Math.round(12 * density);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(pad, pad, pad, pad);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setWeightSum(columns);
                rows.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Equal cells per row; the button is a square centred in its cell.
            FrameLayout cell = new FrameLayout(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL);
            lp.setMargins(margin, margin, margin, margin);
            cell.addView(colorButton(i, colors[i], density), lp);
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        return scroll;
    }

    private Button colorButton(final int position, final int color, float density) {
        boolean selected = hasDefault && color == defaultColor;
        int contrast = isLight(color) ? 0xFF000000 : 0xFFFFFFFF;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        if (!round) {
            shape.setCornerRadius(4 * density);
        }
        shape.setColor(color);
        if (selected) {
            shape.setStroke(Math.round(4 * density), contrast);
        } else {
            // A thin grey edge keeps white-ish colours visible.
            shape.setStroke(Math.max(1, Math.round(density)), 0x33000000);
        }

        Button button = new SquareButton(activity, Math.round(48 * density));
        button.setBackground(shape);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= 21) {
            button.setStateListAnimator(null);
        }
        button.setContentDescription(String.format(Locale.US, "#%08X", color));
        if (selected) {
            button.setText("\u2713");
            button.setTextColor(contrast);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        // In this stub a tap closes the dialog and reports the colour at once, and the dialog has
        // no OK button; in the library, an OnChooseColorListener is told of the choice only when
        // OK is pressed, and an immediate pick on tap comes from its separate fast-choose
        // listener.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onChooseColor(position, color);
                }
            }
        });
        return button;
    }

    /** A square button as wide as its cell, up to a cap. */
    private static class SquareButton extends Button {
        private final int maxSide;

        SquareButton(Context context, int maxSide) {
            super(context);
            this.maxSide = maxSide;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int side = maxSide;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                side = Math.min(side, MeasureSpec.getSize(widthMeasureSpec));
            }
            int exact = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
            super.onMeasure(exact, exact);
        }
    }

    private static boolean isLight(int color) {
        double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return lum > 160;
    }
}
