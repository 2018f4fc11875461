/*
 * Records wall-clock start and stop times in milliseconds along with a running flag.
 */
package phone.util;

public class Stopwatch {

    private long startTime;
    private long endTime;
    private boolean running;


    public Stopwatch() {
        this.startTime = 0;
        this.endTime = 0;
        this.running = false;
    }

    public void start() {
        this.startTime = System.currentTimeMillis();
        this.running = true;
    }

    public void stop() {
        this.endTime = System.currentTimeMillis();
        this.running = false;
    }
}
