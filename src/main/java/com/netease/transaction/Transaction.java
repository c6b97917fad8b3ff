/*
 * Base unit of work for TransactionEngine. Each instance takes an id from a shared counter, and
 * the engine keys it by that id. By default it is removed as soon as execute returns, and a
 * listener receives its progress and success events.
 */
package com.netease.transaction;

/**
 * 事务执行抽象类.
 *
 */
public abstract class Transaction {

    private boolean cancelled;

    private int flags;
    private short id;
    private TransactionListener listener;
    private static short lastId=0;

    /**
     * Package-visible, so subclasses in this package call engine.removeTransaction directly.
     */
    TransactionEngine engine;

    public final void reportProgress(int percentage, int start, int end) {
        if (listener != null)
            listener.onProgress(percentage, start, end);
    }

    /**
     * 分配事务处理ID, 达到999后从0重新开始.
     */
    private synchronized static short allocateId() {
        // Ids run from 0 to 998. After 998 is returned, lastId is 999, so the next call resets it
        // and returns 0.
        if (lastId >= 999) {
            lastId = 0;
        }
        return lastId++;
    }

    public final void setEngine(TransactionEngine engine) {
        this.engine = engine;
    }
    
    /**
     * 设置事件监听.
     */
    public final void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    protected Transaction(TransactionEngine engine, int flags) {
        this.flags = flags;
        this.id = allocateId();
        this.engine = engine;
    }

    public abstract void execute();

    public void cancel() {
        this.cancelled = true;
    }

    public abstract void onAbort();

    public void perform() {
        execute();
        engine.removeTransaction(this);
    }

    public final TransactionEngine getEngine() {
        return engine;
    }

    public final short getId() {
        return id;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    protected final void reportSuccess() {
        if (listener != null)
            listener.onEvent(1001, -1, -1, null);
    }
}
// class Transaction
