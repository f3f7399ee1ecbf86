/*
 * Tracks one post-processing job for a file path: its timestamps, status, failure message, the
 * task to run, its Future and an async progress result. getPercentage turns the status into a
 * progress value. setExecuteStatusEnum records the end time when the job finishes or fails. cancel
 * stops both the async result and the Future.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.ExecuteStatusEnum;
import com.obdavex.common.model.AsyncTaskResult;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;
import java.util.concurrent.Future;
import java.util.function.Consumer;

@Data
@Accessors(chain = true)
public class PostProcessorItem {

    private String absolutePath;
    private LocalDateTime scanTime;
    private LocalDateTime updateTime;
    private LocalDateTime executeSuccessOrFailTime;
    private ExecuteStatusEnum executeStatusEnum;
    private String failMessage;

    private Consumer<PostProcessorItem> executeTask;
    private Future<?> executeFuture;
    private AsyncTaskResult asyncTaskResult;

    /**
     * Returns 1 for finish, 0 for waiting and -1 for cancel or fail. Any other status takes the
     * async result's percentage, or 0 if none is set yet. A null status also falls through,
     * because equals is called on the constants.
     */
    public double getPercentage() {
        if (ExecuteStatusEnum.finish.equals(this.executeStatusEnum)) {
            return 1;
        }
        if (ExecuteStatusEnum.waiting.equals(this.executeStatusEnum)) {
            return 0;
        }
        if (ExecuteStatusEnum.cancel.equals(this.executeStatusEnum) || ExecuteStatusEnum.fail.equals(this.executeStatusEnum)) {
            return -1;
        }
        if (this.asyncTaskResult == null) {
            return 0;
        }
        return this.asyncTaskResult.getPercentage();
    }

    public void setExecuteStatusEnum(ExecuteStatusEnum executeStatusEnum) {
        this.executeStatusEnum = executeStatusEnum;
        // equals is called on the argument, so a null status throws NullPointerException after the
        // field is set. cancel records no end time.
        if (executeStatusEnum.equals(ExecuteStatusEnum.finish) || executeStatusEnum.equals(ExecuteStatusEnum.fail)) {
            this.setExecuteSuccessOrFailTime(LocalDateTime.now());
        }
    }

    public void cancel() {
        if (this.asyncTaskResult != null) {
            this.asyncTaskResult.cancel();
        }
        if (this.executeFuture != null) {
            // Passing true lets the thread running the task be interrupted.
            this.executeFuture.cancel(true);
        }
    }
}
