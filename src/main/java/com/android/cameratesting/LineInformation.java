package com.android.cameratesting;

/**
 * Detected edge lines handed to the corner detection; nothing is stored in it yet.
 */
public class LineInformation {
}
