package com.miromex.cpufloat;

/**
 * Interpolator of the delete targets' slide-in: quick at first, then easing out to rest.
 */
final class SlideInInterpolator extends LookupInterpolator {

    SlideInInterpolator() {
        // Step gains shrink from 0.45 to 0.04, giving the ease-out.
        super(new float[]{0.0f, 0.45f, 0.72f, 0.88f, 0.96f, 1.0f});
    }
}
