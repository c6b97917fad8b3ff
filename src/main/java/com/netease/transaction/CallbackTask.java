/*
 * Transaction that reports results through the ResponseHandler assigned to it at submit. Its
 * perform only executes and does not remove the task, so it stays pending until handleResponse or
 * finish removes it from the engine.
 */
package com.netease.transaction;

/**
 * 此类为应答型任务.
 */
public abstract class CallbackTask extends Transaction {
    
    ResponseHandler handler;

    protected CallbackTask(TransactionEngine e, int flags) {
        super(e, flags);
    }

    protected void deliver(Object obj) {
        if (handler != null)
            handler.onResponse(obj, this);
    }

    public void cancel() {
        super.cancel();
    }

    protected void handleResponse(Object object) {
        engine.removeTransaction(this);
    }

    protected void finish() {
        engine.removeTransaction(this);
    }

    public final void perform() {
        this.execute();
    }
}
