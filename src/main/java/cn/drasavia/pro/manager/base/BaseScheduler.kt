/*
 * Reusable transformer for compose(): the upstream subscription runs on the subscribeOn scheduler,
 * while items, errors and completion reach downstream on the observeOn scheduler.
 */
package cn.drasavia.pro.manager.base

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler

/**
 * 在 subscribeOn 上执行请求, 在 observeOn 上回调结果
 */
open class BaseScheduler<T>(private val subscribeOn: Scheduler, private val observeOn: Scheduler) : ObservableTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> =
        upstream.subscribeOn(subscribeOn).observeOn(observeOn)
}
