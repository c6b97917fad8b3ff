/*
 * Callback task that can run several times. checkResult judges each response: zero removes the
 * task, and any nonzero result puts it back on the queue, so the worker runs its execute again.
 */
package com.netease.transaction;

/**
 * 需要应答的关联任务.
 * <p/>
 * 收到应答后通过checkResult方法判定任务是否结束.
 * <p/>
 *
 *
 */
public abstract class ResponseTask extends CallbackTask {

    protected ResponseTask(TransactionEngine engine, int flags) {
        super(engine, flags);
    }

    public abstract short onFinish();

    public abstract short checkResult(Object object);

    protected final void handleResponse(Object object) {
        if (checkResult(object) == 0) {
            engine.removeTransaction(this);
        } else {
            Short id = new Short(getId());
            synchronized (engine.pending) {
                if (engine.pending.containsKey(id)) {
                    engine.queue.put(engine.pending.get(id));
                }
            }
        }
    }

    protected final void finish() {
        // The code returned by onFinish is ignored; the task is removed either way.
        onFinish();
        engine.removeTransaction(this);
    }

}
