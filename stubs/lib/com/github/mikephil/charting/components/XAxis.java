// MPAndroidChart stand-in (stubs/): the X axis; its labels go under the content (BOTTOM) or inside its
// bottom edge (BOTTOM_INSIDE), lines of a label ("\n") under each other.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM, BOTTOM_INSIDE }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
