// Stand-in for MPAndroidChart's YAxis: a vertical axis's settings (kept, not drawn).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
