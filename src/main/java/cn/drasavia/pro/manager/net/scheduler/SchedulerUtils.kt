/*
 * Returns a new IoMainScheduler on each call, typed to the caller's stream.
 */
package cn.drasavia.pro.manager.net.scheduler

object SchedulerUtils {
    fun <T> ioToMain(): IoMainScheduler<T> {
        return IoMainScheduler()
    }
}
