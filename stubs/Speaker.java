/*
 * Stand-in for the phone's speaker, which these machines lack: a Java Sound mixer provider whose
 * one mixer gives SourceDataLines. A line takes the signed PCM that the MIDI synthesizer writes,
 * discards it at the pace of its format and counts the frames that are not silent (loudFrames):
 * those with a sample above the lowest 1/128 of its range, so that a fading echo soon counts as silence.
 * The mixer and its lines answer only the calls that Java Sound makes of them.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class Speaker extends MixerProvider implements InvocationHandler {
    public static long loudFrames;
    private static final Mixer.Info info = new Mixer.Info("Speaker", "Highway Racer", "Stand-in for the phone's speaker", "1.0") {};
    private final Mixer mixer = (Mixer) Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class[] {Mixer.class}, this);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {info};
    }

    public Mixer getMixer(Mixer.Info wanted) {
        if (wanted != null && wanted != info) {
            throw new IllegalArgumentException("no mixer " + wanted);
        }
        return mixer;
    }

    /** The mixer: any number of source data lines. */
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String name = method.getName();
        if (name.equals("isLineSupported")) {
            return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
        } else if (name.equals("getMaxLines")) {
            return AudioSystem.NOT_SPECIFIED;
        } else if (name.equals("getLine") && ((Line.Info) args[0]).getLineClass() == SourceDataLine.class) {
            return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class[] {SourceDataLine.class}, new Output());
        }
        throw new UnsupportedOperationException(name);
    }

    /** One source data line. */
    static class Output implements InvocationHandler {
        private AudioFormat format;
        private int bufferSize;
        private boolean open, active;
        private long startTime, frames;

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (name.equals("open") && args.length == 2) {
                format = (AudioFormat) args[0];
                bufferSize = ((Integer) args[1]).intValue();
                open = true;
            } else if (name.equals("isOpen")) {
                return open;
            } else if (name.equals("close")) {
                open = active = false;
            } else if (name.equals("start")) {
                active = true;
                startTime = System.currentTimeMillis();
                frames = 0;
            } else if (name.equals("isActive")) {
                return active;
            } else if (name.equals("getBufferSize")) {
                return bufferSize;
            } else if (name.equals("write")) {
                return write((byte[]) args[0], ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
            } else {
                throw new UnsupportedOperationException(name);
            }
            return null;
        }

        /** Counts the frames that a listener would hear and blocks until they would have been played. */
        private int write(byte[] data, int offset, int length) throws InterruptedException {
            int frameSize = format.getFrameSize();
            int sampleSize = (format.getSampleSizeInBits() + 7) / 8;
            int high = format.isBigEndian() ? 0 : sampleSize - 1;
            int loud = 0;
            for (int frame = offset; frame + frameSize <= offset + length; frame += frameSize) {
                for (int i = frame + high; i < frame + frameSize; i += sampleSize) {
                    if (data[i] != 0 && data[i] != -1) {
                        loud++;
                        break;
                    }
                }
            }
            synchronized (Speaker.class) {
                loudFrames += loud;
            }
            frames += length / frameSize;
            long wait = startTime + (long) (frames * 1000 / format.getFrameRate()) - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
            return length;
        }
    }
}
