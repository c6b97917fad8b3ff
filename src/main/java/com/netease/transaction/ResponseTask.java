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
        boolean hasResp = 0 == checkResult(object);
        boolean finished = hasResp;
        if (finished) {
            engine.removeTransaction(this);
        } else {
            TransactionEngine engine = this.engine;
            Short id = new Short(getId());
            synchronized (engine.pending) {
                if (engine.pending.containsKey(id)) {
                    Transaction transaction = (Transaction) engine.pending.get(id);
                    engine.queue.put(transaction);
                }
            }
        }
    }

    protected final void finish() {
        onFinish();
        engine.removeTransaction(this);
    }

}
