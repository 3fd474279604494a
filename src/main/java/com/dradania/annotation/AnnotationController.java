/*
 * Routes toolbar events from AnnotationView to AnnotationModel. handleEvent acts only on capture,
 * which saves a snapshot, and on close, which runs the close check; other options do nothing. The
 * state, listener and drawing queries are handed straight to the model. The DRAW_* codes are the
 * values stored as model state, and the page constants are ViewFlipper child indices.
 */
package com.dradania.annotation;

import android.view.View;

public class AnnotationController {
    private AnnotationView mAnnotationView;
    private AnnotationModel mAnnotationModel;
    public static final int DRAW_EDIT_PAGE = 0;
    public static final int DRAW_TOOLS_PAGE = 1;

    public static final int DRAW_EDIT = 0;
    public static final int DRAW_COLOR = 1;
    public static final int DRAW_ERASER = 2;
    public static final int DRAW_CAPTUER = 3;
    public static final int DRAW_CLOSE = 4;

    public AnnotationController(AnnotationView view, AnnotationModel model) {
        mAnnotationView = view;
        mAnnotationModel = model;
        initialize();
    }

    public void initialize() {

    }

    public void update() {

    }

    /**
     * An option outside the five DRAW_* codes matches no case and is ignored.
     */
    public void handleEvent(View v, int option) {
        switch (option) {
            case DRAW_EDIT:
                break;

            case DRAW_COLOR:
                break;

            case DRAW_ERASER:
                break;

            case DRAW_CAPTUER:
                mAnnotationModel.captureAndSavePhotos();
                break;

            case DRAW_CLOSE:
                mAnnotationModel.closeDrawTool();
                break;
        }
    }

    public void setOnStateChangedListener(AnnotationModel.OnStateChangedListener listener) {
        mAnnotationModel.setOnStateChangedListener(listener);
    }

    public void setState(int state) {
        mAnnotationModel.setState(state);
    }

    public boolean isDrawing() {
        return mAnnotationModel.isDrawing();
    }
}
