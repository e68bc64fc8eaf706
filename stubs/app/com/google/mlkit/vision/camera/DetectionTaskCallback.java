// Stand-in for com.google.mlkit:camera (not served): the callback that receives each frame's
// detection task.
package com.google.mlkit.vision.camera;

import com.google.android.gms.tasks.Task;

public interface DetectionTaskCallback<DetectionResultT> {
    void onDetectionTaskReceived(Task<DetectionResultT> task);
}
