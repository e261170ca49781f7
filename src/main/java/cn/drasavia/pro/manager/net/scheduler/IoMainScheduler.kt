/*
 * Passes the IO pool and then the Android main thread to BaseScheduler, for any element type.
 */
package cn.drasavia.pro.manager.net.scheduler

import cn.drasavia.pro.manager.base.BaseScheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class IoMainScheduler<T> : BaseScheduler<T>(Schedulers.io(),AndroidSchedulers.mainThread()){

}
