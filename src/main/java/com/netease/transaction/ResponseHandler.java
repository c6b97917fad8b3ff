package com.netease.transaction;

/**
 * 应答事务句柄.
 *
 */
public abstract class ResponseHandler{

    protected TransactionEngine engine;

    public ResponseHandler(TransactionEngine engine){
        this.engine=engine;
    }

    /**
     * 获得后台事务执行结果.
     *
     * @param object the object from a response
     * @param resp the transaction that delivers it
     */
    public abstract void onResponse(Object object,Transaction resp);
    
}
