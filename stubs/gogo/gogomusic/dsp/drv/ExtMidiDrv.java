/*
 * Stand-in for the box's MIDI driver layer (gogo.gogomusic.dsp.drv): the device files of a
 * driver's two ports.
 */
package gogo.gogomusic.dsp.drv;

public interface ExtMidiDrv {
    public String getDevicePort1();

    public String getDevicePort2();
}
