/*
 * Plays a parsed MIDI file in real time through a receiver from MidiSystem. All playback state
 * except tick0 is static, so every instance shares one sequence, receiver, per-track cursor and
 * tick clock. play and skipAndPlay call init, which stops anything playing and starts a thread
 * that calls syn every 20 ms; setType then parses the data and sets tempo and cursors. syn sends
 * each track's due events and advances the tick count by elapsed wall-clock time, and stop
 * silences all channels and clears the receiver, which ends the thread.
 */
package gogo.gogomusic.mid.player;

import com.jalrevex.ring.ss.Player;

import gogo.gogomusic.dsp.drv.MidiSystem;
import gogo.gogomusic.dsp.drv.Receiver;
import gogo.gogomusic.mid.base.MidiEvent;
import gogo.gogomusic.mid.base.MidiMessage;
import gogo.gogomusic.mid.base.MidiSequence;
import gogo.gogomusic.mid.base.MidiTrack;
import gogo.gogomusic.mid.io.IO;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class USBMIDIPlayer implements Player {
    public static final int MAX_VOLUME = 127;
    private static MidiSequence sequence;
    /**
     * Ticks per quarter note from the file, used to turn microseconds per quarter into tempo.
     */
    private static double resolution;
    private static volatile Receiver receiver;
    private static int volume = 70;
    /**
     * Ticks per millisecond, the rate at which syn advances tick.
     */
    private static double tempo;
    /**
     * Current playback position in ticks; events at or before it are due.
     */
    private static double tick;
    /**
     * One next-event index per track, in the sequence's track order; null while no file is set up.
     */
    private static Vector<Integer> cursor; //track, idx
    /**
     * Per channel row and note column, true after a note-on with nonzero velocity until a
     * note-off; channels past 19 are not recorded.
     */
    private static boolean[][] NOTE_TEMP = new boolean[20][200];
    /**
     * Wall-clock milliseconds of the last tick update.
     */
    private double tick0 = 0;
    
    public USBMIDIPlayer() {
    }
    
    @Override
    public void setVolume(int v) {
        // Takes effect at the next note-on as a percentage of full velocity; no controller message
        // is sent.
        volume = v;
    }
    
    public void syn() {
        // Returns without work until setType has filled sequence and cursor and a receiver is
        // open.
        if (sequence != null && receiver != null && cursor != null) {
            for (int t = 0;sequence != null && t < sequence.countTracks(); t++) {
                MidiTrack track = sequence.getTrack(t);
                int idx = cursor.elementAt(t);
                int last = track.size();
                // Sends events from the cursor on while they are due, which relies on each track's
                // events being in tick order.
                for(int e = idx;e < last; e++) {
                    MidiEvent event = track.get(e);
                    if (event.getTick() <= tick) {
                        MidiMessage midiMessage = event.getMessage();
                        int command = midiMessage.getCommand();
                        // Commands of 128 and up go to the receiver; below that only SET_TEMPO
                        // acts, and other events are passed over.
                        if (command >= 128) {
                            byte[] data = midiMessage.getData();
                            int status = data.length > 0? data[0]:0;
                            int data1 = data.length > 1? data[1]:0;
                            int data2 = data.length > 2? data[2]:0;
                            gogo.gogomusic.dsp.drv.MidiMessage m = new gogo.gogomusic.dsp.drv.MidiMessage();
                            long timeStamp = -1;
                            m.setCommand(status);
                            m.setData1(data1);
                            if ((command & 0xF0) == 0x90) {
                                // Note-on velocity ignores the file and uses the volume setting as
                                // a percentage, e.g. 70 gives 88, capped at 127; a velocity of 0
                                // stays, as it ends the note.
                                if (data2 != 0) {
                                    data2 = volume * 127 / 100;
                                    if (data2 > 127) {
                                        data2 = 127;
                                    }
                                }
                                // Events of the third track are moved to channel 6, whatever their
                                // own channel.
                                if (t == 2) {
                                    command = 0x96;
                                    m.setCommand(command);
                                }
                                int ch = command - 0x90;
                                if (ch < 20) {
                                    NOTE_TEMP[ch][data1] = data2 != 0;
                                }
                            }
                            if ((command & 0xF0) == 0x80) {//128
                                if (t == 2) {
                                    command = 0x86;
                                    m.setCommand(command);
                                }
                                int ch = command - 0x80;
                                if (ch < 20) {
                                    NOTE_TEMP[ch][data1] = false;
                                }
                            }
                            // Set after the note-on branch, so the replaced velocity is the one
                            // sent.
                            m.setData2(data2);
                            if (receiver != null) {
                                receiver.send(m, timeStamp);
                            }
                        } else if (command == MIDIMetaMessage.SET_TEMPO) {
                            countTempo(event.getMessage());
                        }
                    }else {
                        // The first event not yet due becomes the track's cursor, so the next call
                        // resumes there.
                        last = e;
                        break;
                    }
                }
                // Once every event is sent, the cursor equals track.size() and the track stays
                // silent.
                cursor.setElementAt(last, t);
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Ticks grow by elapsed milliseconds times tempo, e.g. 20 ms at 0.96 adds 19.2; a
            // tempo change read above already applies to this whole interval.
            tick += tempo * (currentTimeMillis - tick0);
            tick0 = currentTimeMillis;
        }
    }
    
    /**
     * Reads the three-byte big-endian microseconds per quarter note and turns it into ticks per
     * millisecond: resolution 480 with 500000 gives 480 / 500 = 0.96. Shorter data leaves tempo
     * unchanged.
     */
    public void countTempo(MidiMessage message) {
        byte[] dat = message.getData();
        if (dat.length >= 3) {
            int d1 = dat[0] & 0xFF;
            int d2 = dat[1] & 0xFF;
            int d3 = dat[2] & 0xFF;
            double v = (d1 << 16) | (d2 << 8) | d3;
            tempo = resolution / (v / 1000);
        }
    }
    
    public void setType(byte[] data) {
       // On a parse failure sequence becomes null, which keeps syn idle.
       sequence = IO.getSequenceFromMIDIFile(new ByteArrayInputStream(data));
       if (sequence != null) {
           System.out.println("sequence Division Type " + sequence.getDivisionType());
           System.out.println("sequence Resolution " + sequence.getResolution());
           System.out.println("sequence Tracks " + sequence.countTracks());
           resolution = sequence.getResolution();
           // a file that sets no tempo plays at 120 beats a minute, 500000 microseconds a quarter note
           tempo = resolution / 500;
           cursor = new Vector<Integer>(sequence.countTracks());
           for (int i = 0;i < sequence.countTracks();i++) {
               cursor.addElement(0);
           }
           // Only the first set-tempo event of the first track sets the starting tempo; later ones
           // are applied by syn as they fall due.
           MidiTrack track = sequence.getTrack(0);
           int last = track.size();
           for(int e = 0;e < last; e++) {
               MidiEvent event = track.get(e);
               if (event.getMessage().getCommand() == MIDIMetaMessage.SET_TEMPO) {
                   countTempo(event.getMessage());
                   break;
               }
           }
       }
    }
  

    /**
     * Stops what plays, then starts the timer thread before the sequence loads; syn does nothing
     * until sequence and cursor are set, and the thread ends once receiver is no longer its own.
     */
    private void init() {
        stop();
        // Cleared so syn stays idle until setType builds cursors for the new file.
        cursor = null;
        tick = 0;
        // Starting the clock here makes the first syn step count from the start of the session.
        tick0 = System.currentTimeMillis();
        // The thread keeps this receiver to tell its own session from a later one; receiver is
        // volatile so the loop sees the change.
        final Receiver own = MidiSystem.getReceiver();
        receiver = own;
        new Thread() {
            public void run() {
                while (receiver == own) {
                    try {
                        Thread.sleep(20);
                        syn();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    
    @Override
    public void play(byte[] mididata) {
        // init must come first: it closes the old receiver and clears cursor before the new file
        // is set up.
        init();
        setType(mididata);
    }
    
    @Override
    public void stop() {
        // Sends controller 120 (all sound off) and 121 (reset all controllers) on each channel
        // before closing.
        if (receiver != null) {  
            // One message object is reused for all 32 sends.
            gogo.gogomusic.dsp.drv.MidiMessage m = new gogo.gogomusic.dsp.drv.MidiMessage();
            for (int ch = 0; ch < 16; ch++) {
                m.setCommand(176 + ch);
                m.setData1(120);
                m.setData2(0);
                receiver.send(m, -1);  
                m.setData1(121);
                m.setData2(0);
                receiver.send(m, -1);  
            }
            if (receiver != null) {
                receiver.close();  
            }
            sequence = null;
            // Clearing receiver ends the timer thread, whose loop compares it with its own.
            receiver = null;
            System.gc();
        }
    }

    @Override
    public void skipAndPlay(byte[] mididata, long ms) {
        init();
        setType(mididata);
        // Reset after parsing so parse time is not counted as played time.
        tick0 = System.currentTimeMillis();
        // The skip is turned into ticks at the starting tempo only: 10000 ms at 0.96 ticks per ms
        // gives 9600, with no regard for tempo changes before that point.
        tick = tempo * ms;
        for(int t = 0;sequence != null && t < sequence.countTracks(); t++) {
            MidiTrack track = sequence.getTrack(t);
            int last = track.size();
            for(int e = 0;e < last; e++) {
                MidiEvent event = track.get(e);
                // Events before tick are skipped without being sent; an event exactly at tick
                // stays, and syn plays it on its first step.
                if (!(event.getTick() < tick)) {
                    last = e;
                    break;
                }
            }
            cursor.setElementAt(last, t);
        }
    }
    
    @Override
    public void playNote(gogo.gogomusic.dsp.drv.MidiMessage message) {
        // Opens a receiver if none is set, with no timer thread; the next init's stop sends resets
        // to it and closes it.
        if (receiver == null) {
            receiver = MidiSystem.getReceiver();
        }
        if (receiver != null) {
            receiver.send(message, -1);
        }
    }

}
