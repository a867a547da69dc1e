/*
 * Stand-in for the box's MIDI driver layer (gogo.gogomusic.dsp.drv): a message as the driver
 * carries it.
 */
package gogo.gogomusic.dsp.drv;

public class MidiMessage {
    private int command;
    private int status;
    private int data1;
    private int data2;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getData1() {
        return data1;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public int getData2() {
        return data2;
    }

    public void setData2(int data2) {
        this.data2 = data2;
    }
}
