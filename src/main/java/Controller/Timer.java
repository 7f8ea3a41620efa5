/*
 * Wall-clock stopwatch: elapsedTime() returns milliseconds since the latest start().
 */
package Controller;

class Timer {
    private long startTime;

    void start() {
        startTime = System.currentTimeMillis();
    }

    long elapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
