/*
 * Requests the parcel history list. Common parameters go into the caller's map, the service call
 * is composed with SchedulerUtils.ioToMain(), and the Observable is returned without being
 * subscribed.
 */
package cn.drasavia.pro.manager.model

import cn.drasavia.pro.manager.base.BaseModel
import cn.drasavia.pro.manager.entity.DeliveryListInfo
import cn.drasavia.pro.manager.net.BaseResponse
import cn.drasavia.pro.manager.net.RetrofitManager
import cn.drasavia.pro.manager.net.scheduler.SchedulerUtils

import io.reactivex.Observable

class DeliveryModel : BaseModel() {

    /**
     * 获取包裹列表
     * @return Observable<BaseResponse<DeliveryListInfo>>
     */
    fun getHistoryList(params: HashMap<String, String>): Observable<BaseResponse<DeliveryListInfo>>{
        // The same map object is then passed to the service, so whatever addCommonParams puts into
        // it is sent with the request and remains in the caller's map.
        addCommonParams(params)
        return RetrofitManager.service
                .getHistoryList(params)
                .compose(SchedulerUtils.ioToMain())
    }
}
