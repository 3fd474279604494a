/*
 * Handles the toolbar clicks and owns the ViewFlipper that shows either the edit page (0) or the
 * tools page (1). On construction it builds its controller over the model it was given. It also
 * registers a state listener that flips back to the edit page only when the reported state is 0.
 * Edit sets DRAW_EDIT and shows the tools page, colour and eraser only set the state, and close
 * sets DRAW_CLOSE and then hands the event to the controller. A capture click does nothing here.
 */
package com.dradania.annotation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.telverel.wifidocutil.PaletteConfig;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class AnnotationView implements View.OnClickListener {
    private Context mContext;
    private AnnotationController mController;
    private AnnotationModel mModel;
    private ViewFlipper mViewFlipper;

    public static final int DRAW_EDIT_PAGE = 0;
    public static final int DRAW_TOOLS_PAGE = 1;

    private static final int BLACK = 0;
    private static final int WHITE = 1;
    private static final int RED = 2;
    private static final int BLUE = 3;
    private static final int GREEN = 4;
    private static final int YELLOW = 5;
    private static final int MAGENTA = 6;
    private static final int CYAN = 7;

    public AnnotationView(ViewFlipper view, AnnotationModel model) {
        mContext = view.getContext();
        mViewFlipper = view;
        mModel = model;
        initialize();
    }

    public void initialize() {
        mController = makeController();
        // States other than 0 are ignored; for example, the model's cancel button reports 4 after
        // a close click, and the tools page stays.
        mController.setOnStateChangedListener(new AnnotationModel.OnStateChangedListener() {

            @Override
            public void onStateChanged(int state) {
                if (state == DRAW_EDIT_PAGE) {
                    mViewFlipper.setDisplayedChild(DRAW_EDIT_PAGE);
                }
            }
        });
    }

    private AnnotationController makeController() {
        return new AnnotationController(this, mModel);
    }

    public AnnotationController getController() {
        return mController;
    }

    public AnnotationModel getModel() {
        return mModel;
    }

    public int getDisplayedChild() {
        return mViewFlipper.getDisplayedChild();
    }

    /**
     * Maps a PaletteConfig colour number to an icon index, with 0 (black) for unknown numbers.
     * imagelist must hold the colour button at index DRAW_COLOR (1), and iconlist must follow the
     * BLACK..CYAN order; for example, COLOR_BLUE_NUM gives iconlist.get(3).
     */
    public void changeUIColors(ArrayList<ImageButton> imagelist, ArrayList<Drawable> iconlist, int colorIndex) {
        int index = 0;

        if (PaletteConfig.COLOR_BLACK_NUM == colorIndex) {
            index = BLACK;
        } else if (PaletteConfig.COLOR_WHITE_NUM == colorIndex) {
            index = WHITE;
        } else if (PaletteConfig.COLOR_RED_NUM == colorIndex) {
            index = RED;
        } else if (PaletteConfig.COLOR_BLUE_NUM == colorIndex) {
            index = BLUE;
        } else if (PaletteConfig.COLOR_GREEN_NUM == colorIndex) {
            index = GREEN;
        } else if (PaletteConfig.COLOR_YELLOW_NUM == colorIndex) {
            index = YELLOW;
        } else if (PaletteConfig.COLOR_MAGENTA_NUM == colorIndex) {
            index = MAGENTA;
        } else if (PaletteConfig.COLOR_CYAN_NUM == colorIndex) {
            index = CYAN;
        }
        imagelist.get(AnnotationController.DRAW_COLOR).setImageDrawable(iconlist.get(index));
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Only this case changes the page here; switching back to the edit page happens
            // through the state listener.
            case R.id.btn_draw_edit:
                mController.setState(AnnotationController.DRAW_EDIT);
                mViewFlipper.setDisplayedChild(DRAW_TOOLS_PAGE);
                break;

            case R.id.btn_draw_color:
                mController.setState(AnnotationController.DRAW_COLOR);
                break;

            case R.id.btn_draw_eraser:
                mController.setState(AnnotationController.DRAW_ERASER);
                break;

            case R.id.btn_draw_capture:
                break;

            case R.id.btn_draw_close:
                // The state is set before handleEvent so the model's close check sees DRAW_CLOSE
                // (4), which is neither capture nor -1; any strokes therefore bring up the
                // confirmation prompt.
                mController.setState(AnnotationController.DRAW_CLOSE);
                mController.handleEvent(v, AnnotationController.DRAW_CLOSE);
                break;

            default:
                break;
        }
    }

}
