/*
 * A single callback that receives the instrument it reports a button press for.
 */
package com.welnemex.bluetooth;

public interface OnButtonPressListener {

    void onButtonPress(ColorInstrument instrument);
}
