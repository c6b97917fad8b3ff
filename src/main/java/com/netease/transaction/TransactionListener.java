/*
 * Callbacks that a Transaction fires through reportProgress and reportSuccess.
 */
package com.netease.transaction;

/**
 * 事务监听接口.
 * <p/>
 * 可通过监听器提供事务执行过程中不断变化的数据，比如进度、事件等.
 * <p/>
 *
 */
public interface TransactionListener
{

    public void onProgress(int percentage, int startCount, int endCount);

    public void onEvent(int eventId, int extra1, int extra2, Object extra);
    

}
