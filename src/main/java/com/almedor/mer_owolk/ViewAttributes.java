package com.almedor.mer_owolk;

/**
 * The styleables of the app's own controls.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        /**
         * 0 fitTo (the match flags), 1 heightRatio, 2 parentViewId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
