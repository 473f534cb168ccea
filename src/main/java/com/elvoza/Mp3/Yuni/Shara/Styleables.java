package com.elvoza.Mp3.Yuni.Shara;

/**
 * Attribute sets read with obtainStyledAttributes; each lists its attributes in the order its
 * reader takes them by index.
 */
final class Styleables {

    static final class Attrs {
        /** 0 the match flags, 1 heightRatio, 2 the ancestor's id, 3 widthRatio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectMatch, R.attr.heightRatio, R.attr.ratioAncestor, R.attr.widthRatio
        };
    }
}
