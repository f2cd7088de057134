package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Legend: only its enabled flag is used. */
public class Legend extends ComponentBase {
}
