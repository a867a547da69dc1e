/*
 * Stand-in for the box's MIDI driver layer (gogo.gogomusic.dsp.drv), which is a device: the
 * output receiver prints each message it is sent, and the input reads 3-byte messages from the
 * driver's port 1 and hands them to the receivers added.
 */
package gogo.gogomusic.dsp.drv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MidiSystem {
    private static ExtMidiDrv driver;
    private static final Vector<Receiver> transmitterReceivers = new Vector<Receiver>();

    public static void setExtMidiDriver(ExtMidiDrv drv) {
        driver = drv;
    }

    public static Receiver getReceiver() {
        return new Receiver() {
            public void send(MidiMessage m, long timeStamp) {
                System.out.println("midi out " + (m.getCommand() & 0xFF) + " " + m.getData1() + " " + m.getData2());
            }

            public void close() {
                System.out.println("midi out closed");
            }
        };
    }

    public static boolean openDevice() {
        if (driver == null) {
            return false;
        }
        final InputStream port;
        try {
            port = new FileInputStream(driver.getDevicePort1());
        } catch (IOException e) {
            return false;
        }
        new Thread() {
            public void run() {
                byte[] b = new byte[3];
                try {
                    while (port.readNBytes(b, 0, 3) == 3) {
                        MidiMessage m = new MidiMessage();
                        m.setCommand(b[0] & 0xFF);
                        m.setData1(b[1]);
                        m.setData2(b[2]);
                        for (Receiver r : transmitterReceivers.toArray(new Receiver[0])) {
                            r.send(m, System.currentTimeMillis());
                        }
                    }
                    port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return true;
    }

    public static void addTransmitterReceiver(Receiver r) {
        transmitterReceivers.addElement(r);
    }

    public static void removeTransmitterReceiver(Receiver r) {
        transmitterReceivers.removeElement(r);
    }
}
