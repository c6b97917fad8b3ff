/*
 * Delivers a value to the pending task with the given id. When it runs, execute calls
 * dispatchResponse, and the inherited perform then removes this notifier.
 */
package com.netease.transaction;

/**
 * the task delivers the object to the transaction engine. 
 * 
 */
public final class NotifyTransaction extends Transaction
{

    private Short key;
    private Object value;

    public NotifyTransaction(TransactionEngine engine, Short key, Object value)
    {
        super(engine, -1);
        this.key = key;
        this.value = value;
    }

    public final void execute()
    {
        getEngine().dispatchResponse(key, value);
    }

    public final void onAbort()
    {
    }

}
