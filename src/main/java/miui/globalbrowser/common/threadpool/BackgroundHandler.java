/*
 * Forwards general tasks to BrowserExecutorManager's single-thread executor and database tasks to
 * its database pool.
 */
package miui.globalbrowser.common.threadpool;

public class BackgroundHandler  {

    public static void execute(Runnable runnable) {
        BrowserExecutorManager.postForSingleThreadTask(runnable);
    }

    public static void postForDbTasks(Runnable task) {
        BrowserExecutorManager.postForDbTasks(task);
    }

}
