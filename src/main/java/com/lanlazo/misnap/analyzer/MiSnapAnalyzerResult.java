/*
 * Holds its own copy of the passed checks, so later changes to the caller's set are not seen by
 * getCheckPassed.
 */
package com.lanlazo.misnap.analyzer;

import java.util.EnumSet;
import java.util.Set;

/**
 * The document analyzer's verdict on a frame: which checks it passed.
 */
public class MiSnapAnalyzerResult {
    public enum FrameChecks {
        FOUR_CORNER_CONFIDENCE, MIN_PADDING, HORIZONTAL_MINFILL, MAX_BRIGHTNESS, MIN_BRIGHTNESS, WRONG_DOCUMENT
    }

    private final Set<FrameChecks> passed;

    public MiSnapAnalyzerResult(Set<FrameChecks> passed) {
        // EnumSet.copyOf throws IllegalArgumentException for an empty set that is not itself an
        // EnumSet, and NullPointerException for null.
        this.passed = EnumSet.copyOf(passed);
    }

    public boolean getCheckPassed(FrameChecks check) {
        return passed.contains(check);
    }
}
