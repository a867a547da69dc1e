/*
 * Implements ExtMidiDrv by returning two fixed device path strings, one from each getter, with no
 * state or checks.
 */
package gogo.gogomusic.mid;

import gogo.gogomusic.dsp.drv.ExtMidiDrv;

public class Driver implements ExtMidiDrv {
    static final String SND_DEV_SYS_PORT1 = "/dev/snd/midiC3D0";
    static final String SND_DEV_SYS_PORT2 = "/dev/snd/midiC4D0";
    
    public String getDevicePort1() {
        return SND_DEV_SYS_PORT1;
    }

    public String getDevicePort2() {
        return SND_DEV_SYS_PORT2;
    }
    
}
