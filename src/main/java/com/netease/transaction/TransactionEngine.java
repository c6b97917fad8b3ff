/*
 * Runs submitted transactions one at a time on a single worker thread, which the first submit
 * starts. Each transaction sits both in the WaitQueue the worker takes from and in the pending
 * table keyed by its id. The pending lock guards changes to both, and removal clears both.
 */
package com.netease.transaction;

import com.netease.http.socket.HttpLog;
import com.netease.util.WaitQueue;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 事务引擎.
 *
 */
public class TransactionEngine implements Runnable {
    private boolean stopped;
    private boolean busy;

    WaitQueue queue = new WaitQueue();
    Hashtable pending = new Hashtable();

    private Transaction current;
    private ResponseHandler handler;
    private Thread worker;

    /**
     * Cancels each pending transaction and removes it from both the table and the queue. A
     * transaction the worker is already running only gets its cancelled flag set and keeps
     * executing.
     */
    public final void cancelAll() {
        synchronized (pending) {
            Enumeration e = pending.keys();

            while (e.hasMoreElements()) {
                Short key = (Short) e.nextElement();
                Transaction t = (Transaction) pending.remove(key);
                t.cancel();

                queue.remove(t);
            }
        }
    }

    /**
     * 接受并管理事务.
     *
     * @param transaction
     */
    public void submit(Transaction transaction) {
        if (transaction != null) {
            transaction.setEngine(this);

            synchronized (pending) {
                if (transaction instanceof CallbackTask)
                    ((CallbackTask) transaction).handler = this.handler;

                queue.put(transaction);

                Short id = new Short(transaction.getId());
                pending.put(id, transaction);

                // There is only one worker: it is created here when none exists, and run clears
                // the field when it stops.
                if (worker == null) {
                    worker = new Thread(this);

                    stopped = false;
                    worker.start();
                }
            }
        }
    }

    /**
     * 设置事务的应答处理器.
     * 
     * @param handler
     */
    public final void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    /**
     * 根据唯一ID结束事务.
     *
     * @param id
     */
    public final void finishTransaction(Short id) {
        CallbackTask transaction = null;

        // The lookup happens under the lock, but finish runs after the lock is released. An
        // unknown id is ignored, and an id that belongs to a non-callback transaction fails the
        // cast.
        synchronized (pending) {
            if (pending.containsKey(id))
                transaction = (CallbackTask) pending.get(id);
        }

        if (transaction != null)
            transaction.finish();
    }

    public void dispatchResponse(Short id, Object object) {
        CallbackTask transaction = null;

        // Uses the same lookup as finishTransaction; the response is handed over outside the lock.
        synchronized (pending) {
            if (pending.containsKey(id))
                transaction = (CallbackTask) pending.get(id);
        }

        if (transaction != null)
            transaction.handleResponse(object);
    }

    public final void removeTransaction(Transaction t) {
        synchronized (pending) {
            Short id = new Short(t.getId());

            // Removes the stored instance from both the table and the queue. If the id is absent,
            // the queue is left unchanged.
            if (pending.containsKey(id)) {
                t = (Transaction) pending.remove(id);
                queue.remove(t);
            }
        }
    }

    /**
     * 启动事务线程，运行阻塞型队列，不断从队列中取出事务并执行.
     */
    public void run() {
        while (!stopped) {
            Object obj = queue.take();

            // take returns null when its wait is interrupted while the queue is empty.
            if (obj != null) {
                Transaction transaction = (Transaction) obj;

                this.current = transaction;
                busy = true;

                try{
                    transaction.perform();
                }catch(Exception ex){
                   ex.printStackTrace();
				   HttpLog.log("[Error]TransactionEngine Thread",ex.toString());
                   transaction.cancel();
                   transaction.onAbort();
                   removeTransaction(transaction);
                }
                busy = false;
                this.current = null;
            }
        }
        worker = null;
    }

}
