/*
 * Declares the start, stop and reset calls that drive a task's lifecycle.
 */
package miui.globalbrowser.download2.engine;

public interface TaskController {

    public void start();

    public void stop();

    public void reset();
}
