package io.zentevan.ipvm;

import android.graphics.Bitmap;

/**
 * Engine callback of one effect task. Ipvm and NNManager report through it; EffectTask passes
 * every call on to its own callback, the EffectTaskManager, which relays the outcome to the screen.
 * Each method receives the caller's task id.
 */
public interface EffectCallback {

    /**
     * The engine created its task.
     *
     * @param task_id     caller's task id
     * @param engine_task engine task id, -1 when the launch failed
     */
    void onTaskCreated(int task_id, long engine_task);

    /**
     * Progress of the task, from 0 to 1.
     */
    void onProgress(int task_id, float progress);

    /**
     * The task was cancelled or interrupted before it produced a result.
     */
    void onCancelled(int task_id);

    /**
     * The task failed. Ipvm: 1 script error, 2 out of memory, 3 unknown. NNManager: 1 engine
     * error, 2 unknown, 3 out of memory. EffectTask adds 2 terminated, 3 photo creation failed and
     * 4 resource download failed; the manager 5 (Lua version) and 6 (CV version).
     */
    void onError(int task_id, int error_code);

    /**
     * The task finished with a result kept in memory.
     */
    void onFinished(int task_id, Bitmap result);

    /**
     * The task finished with a result written to a file.
     */
    void onFinishedFile(int task_id, String output_path);
}
